package com.meldaro.kids.stopmotion.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Where the app keeps its frames and videos, and whether it is the full version.
 */
public final class AppUtils {
    private static final String APP_FOLDER = "StopMotion";
    private static final Pattern SEGMENT_NUMBER = Pattern.compile("(\\d+)\\.");

    private AppUtils() {
    }

    /** This build is the free version; nothing here makes it the full one. */
    public static boolean isFullVersion(Context context) {
        return false;
    }

    /** The folder that holds the frame images, which Frame.name names. */
    public static String getFrameFilePath(Context context) {
        return context.getExternalFilesDir(null) + File.separator + "frames";
    }

    /** The video of a project, e.g. .../StopMotion/video_7.mp4 for project 7. */
    public static String getVideoFilePath(long projectId) {
        File folder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
        folder.mkdirs();
        return folder + File.separator + "video_" + projectId + ".mp4";
    }

    public static void deleteExternalFolder(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** The names of the files in a folder; empty when it does not exist. */
    public static String[] getFilesList(String folder) {
        String[] names = new File(folder).list();
        return names == null ? new String[0] : names;
    }

    /**
     * Full paths of the segment files, in the order their numbers give: output_video2.mp4 comes
     * before output_video10.mp4.
     */
    public static String[] getSortedVideoPaths(String folder, String[] fileNames) {
        String[] sorted = fileNames.clone();
        Arrays.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return Integer.compare(segmentNumber(lhs), segmentNumber(rhs));
            }
        });
        String[] paths = new String[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            paths[i] = folder + File.separator + sorted[i];
        }
        return paths;
    }

    private static int segmentNumber(String fileName) {
        Matcher matcher = SEGMENT_NUMBER.matcher(fileName);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }
}
