/*
 * Renders real videos from start to end under Robolectric. launch stores the render_delay
 * preference before the activity starts. render drives the GL surface by hand with GlThread and
 * records each WriteStrategy state with the progress values seen in it, until the progress dialog
 * gives way to a result dialog. Tests then check the result message and read the written file back
 * through MediaExtractor. The last two tests call AppUtils and TexturePack directly, without an
 * activity.
 */
package com.meldaro.kids.stopmotion;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static com.meldaro.kids.stopmotion.PreviewActivityTest.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.*;
import android.media.MediaExtractor;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.meldaro.kids.stopmotion.enteties.*;
import com.meldaro.kids.stopmotion.preview.PreviewActivity;
import com.meldaro.kids.stopmotion.render.WriteStrategy;
import com.meldaro.kids.stopmotion.render.WriteStrategy.State;
import com.meldaro.kids.stopmotion.render.helpers.*;
import com.meldaro.kids.stopmotion.render.helpers.TexturePack.PackState;
import com.meldaro.kids.stopmotion.utils.AppUtils;

import host.*;

import java.io.File;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RenderTest {

    private static PreviewActivity launch(float delay, int frames) throws Exception {
        MediaHost.install();
        // The delay is written before launch so the activity reads it on start. commit writes
        // synchronously.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putFloat("render_delay", delay).commit();
        return PreviewActivityTest.launch(frames).get();
    }

    /** Plays GL until the progress dialog gives way: write states seen, with their progress. */
    private static Map<State, Set<Integer>> render(PreviewActivity a) throws Exception {
        Dialog progress = getField(a, "progressDialog");
        WriteStrategy write = getField(a, "writeStrategy");
        // LinkedHashMap keeps states in first-seen order, so the key order checks the sequence of
        // states, and each TreeSet keeps its progress values sorted.
        Map<State, Set<Integer>> seen = new LinkedHashMap<>();
        GlThread.play(a.findViewById(R.id.surfaceView), () -> {
            seen.computeIfAbsent(write.getCurrentState(), s -> new TreeSet<>()).add(write.getProgress());
            // Rendering counts as done once the progress dialog is hidden and a newer alert dialog
            // has replaced it as the latest one.
            return !progress.isShowing() && ShadowAlertDialog.getLatestAlertDialog() != progress;
        });
        return seen;
    }

    private static File temp() {
        return new File(Environment.getExternalStorageDirectory(), "stopmotion_temp_videos");
    }

    @Test
    public void rendersProjectVideo() throws Exception {
        temp().mkdirs();
        // A stale segment file is planted in the temporary folder, and the whole folder must be
        // gone after rendering.
        assertTrue(new File(temp(), "output_video1.mp4").createNewFile());
        PreviewActivity a = launch(0.2f, 3);
        tap(a.findViewById(R.id.start_render));
        Map<State, Set<Integer>> states = render(a);
        assertEquals("[PREPARING, GENERATING, FINISHING]", states.keySet().toString());
        // Three frames must report progress 1, 2 and 3 while generating.
        assertTrue(states.get(State.GENERATING).containsAll(Arrays.asList(1, 2, 3)));
        String video = AppUtils.getVideoFilePath(((Project) getField(a, "project")).id);
        assertEquals("Your video is saved to " + video, message());
        assertFalse(temp().exists());
        MediaExtractor in = new MediaExtractor();
        in.setDataSource(video);
        in.selectTrack(0);
        long last = -1;
        do {
            // Sample times must rise strictly from one sample to the next.
            assertTrue(in.getSampleTime() > last);
            last = in.getSampleTime();
        } while (in.advance());
        // Three frames at 0.2 s each put the last frame's start at 0.4 s, which is 400000 µs.
        assertTrue(last >= 400000);
    }

    @Test
    public void unwritableVideoFails() throws Exception {
        PreviewActivity a = launch(0.2f, 1);
        // A directory at the video path keeps the video file from being written.
        assertTrue(new File(AppUtils.getVideoFilePath(((Project) getField(a, "project")).id)).mkdir());
        shadowOf(a).clickMenuItem(R.id.action_render);
        render(a);
        assertEquals("Failed to create video", message());
    }

    @Test
    public void freeVersionLimitIs30Seconds() throws Exception {
        // 60 frames at 0.5 s make exactly 30 s and start rendering. 61 frames make 30.5 s and get
        // the limit dialog, whose positive button finishes the activity.
        shadowOf(launch(0.5f, 60)).clickMenuItem(R.id.action_render);
        assertEquals("Preparing...", message());
        PreviewActivity a = launch(0.5f, 61);
        shadowOf(a).clickMenuItem(R.id.action_render);
        assertTrue(message().contains("30 seconds"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void segmentsSortByNumber() {
        // Numbers in the names are ordered by value, so 2 comes before 10, and each name is joined
        // to the folder with "/".
        assertArrayEquals(new String[] {"d/output_video2.mp4", "d/output_video10.mp4"},
                AppUtils.getSortedVideoPaths("d", new String[] {"output_video10.mp4", "output_video2.mp4"}));
    }

    @Test
    public void texturePackStatesThroughPacksOfN() {
        Project p = new Project();
        for (int i = 0; i < 3; i++) {
            p.addFrame(new Frame(i + ".png"));
        }
        p.setPackSize(2);
        TexturePack pack = new TexturePack();
        pack.setScreenProperties(4, 4, 0);
        for (int size : new int[] {2, 1}) {
            p.getTexturePack(pack);
            assertEquals(PackState.INITIALIZED, pack.getState());
            pack.loadTextures();
            assertEquals(PackState.LOADED, pack.getState());
            pack.start();
            for (int i = 0; i <= size; i++, pack.getTextureId()) {
                assertEquals(PackState.STARTED, pack.getState());
            }
            assertEquals(PackState.FINISHED, pack.getState());
        }
        assertTrue(p.isPacksFinished());
        // Once every pack is finished, no further pack is handed out.
        assertFalse(p.getTexturePack(pack));
    }
}
