/*
 * Renders the project's frames offscreen into a video. Frames are loaded in packs of 60 textures,
 * and VideoCapture records each pack into its own numbered temporary mp4. Once every pack is done,
 * a MediaComposer joins the segments into the project's video file. render runs once per GL frame
 * and moves through these steps: load a pack, start a segment, show each texture for interval
 * seconds of wall-clock time, stop the segment and fetch the next pack, then start composing. The
 * result is reported to PreviewActivity as stopWrites(0, path) on success or stopWrites(1, null)
 * on failure.
 */
package com.meldaro.kids.stopmotion.render;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Environment;

import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.MediaComposer;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.VideoFormatAndroid;
import com.intel.inde.mp.effects.JpegRenderer;
import com.meldaro.kids.stopmotion.enteties.Project;
import com.meldaro.kids.stopmotion.preview.PreviewActivity;
import com.meldaro.kids.stopmotion.render.helpers.TexturePack;
import com.meldaro.kids.stopmotion.utils.AppUtils;
import com.meldaro.kids.stopmotion.utils.L;

import java.io.File;
import java.io.IOException;

public class WriteStrategy implements VideoRenderStrategy {
    private long mLastTime;

    public enum State {
        IDLE,
        PREPARING,
        GENERATING,
        FINISHING
    }

    /**
     * Only exposed through getCurrentState. It is IDLE until init, PREPARING after init,
     * GENERATING from the first segment start and FINISHING while composing; render branches on
     * the pack state instead.
     */
    private State currentState = State.IDLE;

    private String stopmotionTempVideosFolder = "stopmotion_temp_videos";
    /**
     * Set when the last pack finishes; the next render call starts composing.
     */
    private boolean write;
    private int videoPathsCounter;

    private int width;
    private int height;

    private float time;
    /**
     * Both are in seconds. If setInterval is never called, interval stays 0 and the texture
     * advances on every call.
     */
    private float interval;

    private int currentTextureId;

    /**
     * True once the composer has started; after that, render does no further drawing.
     */
    private boolean isFinished;
    private int progress;

    private Project project;
    private String targetVideoPath;

    private VideoCapture videoCapture;
    private MediaComposer composer;
    private TexturePack texturePack;

    private Context mActivityContext;

    private int mode;

    public WriteStrategy(Context mActivityContext, int width, int height, int mode) {
        this.mActivityContext = mActivityContext;
        texturePack = new TexturePack();
        videoCapture = new VideoCapture(mActivityContext);
        this.width = width;
        this.height = height;
        this.mode = mode;
        videoCapture.setOutputResolution(width, height);
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public void setInterval(float interval) {
        this.interval = interval;
    }

    public void init() {
        isFinished = false;
        texturePack.setRootFolder(AppUtils.getFrameFilePath(mActivityContext));
        texturePack.reset();
        project.resetPackCounter();
        // Each call to getTexturePack fills texturePack with the next group of up to 60 frames.
        project.setPackSize(60);
        project.getTexturePack(texturePack);
        videoPathsCounter = 0;
        videoCapture.setOutputResolution(width, height);
        texturePack.setScreenProperties(width, height, mode);
        progress = 0;
        // Segments left by a failed write are removed, so only this write's segments are joined.
        deleteTempVideos();
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + stopmotionTempVideosFolder);
        dir.mkdir();
        mLastTime = System.nanoTime();
        currentState = State.PREPARING;
    }

    private void deleteTempVideos() {
        AppUtils.deleteExternalFolder(Environment.getExternalStorageDirectory() + File.separator + stopmotionTempVideosFolder);
    }

    public int getProgress() {
        return progress;
    }

    public State getCurrentState() {
        return currentState;
    }

    public void render(JpegRenderer mRenderer) {
        // Composing starts one render call after the last segment was stopped.
        if (write) {
            try {
                // Reset so that during FINISHING the value holds the composer's percentage instead
                // of a frame count.
                progress = 0;
                currentState = State.FINISHING;
                prepareMediaComposer();
                composer.start();
                write = false;
                isFinished = true;
            } catch (Exception e) {
                ((PreviewActivity) mActivityContext).stopWrites(1, null);
                e.printStackTrace();
            }
        }
        if (!isFinished) {
            TexturePack.PackState state = texturePack.getState();
            // Loading uses a whole render call and draws nothing.
            if (state == TexturePack.PackState.INITIALIZED) {
                L.e("onDrawFrame: init");
                texturePack.loadTextures();
                return;
            } else if (state == TexturePack.PackState.LOADED) {
                try {
                    currentState = State.GENERATING;
                    L.e("onDrawFrame: load");
                    synchronized (videoCapture) {
                        // The counter is reset in init, so each write names its segments
                        // output_video0.mp4, output_video1.mp4 and so on.
                        videoCapture.start(getNextVideoPath());
                    }
                    texturePack.start();
                    // Set locally so the interval check below applies in this same call.
                    state = TexturePack.PackState.STARTED;
                    currentTextureId = texturePack.getTextureId();
                    progress++;
                    mLastTime = System.nanoTime();
                    time = 0;
                } catch (IOException e) {
                    ((PreviewActivity) mActivityContext).stopWrites(1, null);
                    e.printStackTrace();
                }
            }


            long currentTime = System.nanoTime();
            // Converts nanoseconds to seconds; for example, 100,000,000 ns gives 0.1 s.
            float frameTime = (currentTime - mLastTime) / 1000000000.0f;
            mLastTime = currentTime;
            time += frameTime;
            // With interval 0.25 and calls every 0.1 s, time reaches 0.3 on the third call and the
            // texture changes; resetting time to 0 drops the 0.05 overshoot.
            if (state == TexturePack.PackState.STARTED && time >= interval) {
                time = 0;
                currentTextureId = texturePack.getTextureId();
                progress++;
                // The state is read after fetching the next id; on FINISHED the segment is stopped
                // and the method returns before drawing that id.
                state = texturePack.getState();
                if (state == TexturePack.PackState.FINISHED) {
                    synchronized (videoCapture) {
                        videoCapture.stop();
                    }
                    if (!project.isPacksFinished()) {
                        // The refilled pack is handled by the load and start branches above on
                        // later calls.
                        project.getTexturePack(texturePack);
                        return;
                    } else {
                        texturePack.release();
                        write = true;
                        return;
                    }
                }
            }

            // Locked on the same object as start and stop, so a frame is only captured while a
            // segment is open. The buffer is cleared to opaque black after each captured frame.
            synchronized (videoCapture) {
                if (videoCapture.isStarted()) {
                    videoCapture.beginCaptureFrame();
                    mRenderer.draw(currentTextureId);
                    videoCapture.endCaptureFrame();
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                }
            }
        }
    }

    private String getNextVideoPath() {
        String path = Environment.getExternalStorageDirectory() + File.separator + stopmotionTempVideosFolder + File.separator + "output_video" + (videoPathsCounter++) + ".mp4";
        return path;
    }

    private void prepareMediaComposer() throws Exception {
        AndroidMediaObjectFactory factory = new AndroidMediaObjectFactory(mActivityContext);
        composer = new MediaComposer(factory, new IProgressListener() {
            @Override
            public void onMediaStart() {
            }

            @Override
            public void onMediaProgress(float progressv) {
                // The fraction is scaled to a percentage; for example, 0.42 becomes 42.
                progress = (int) (progressv * 100);
            }

            @Override
            public void onMediaDone() {
                // Temporary segments are removed after success; after an error they stay on
                // storage until the next init.
                deleteTempVideos();
                ((PreviewActivity) mActivityContext).stopWrites(0, targetVideoPath);
            }

            @Override
            public void onMediaPause() {
            }

            @Override
            public void onMediaStop() {
            }

            @Override
            public void onError(Exception exception) {
                ((PreviewActivity) mActivityContext).stopWrites(1, null);
                exception.printStackTrace();
            }

        });
        setTranscodeParameters(composer);
    }

    private void setTranscodeParameters(MediaComposer composer) throws IOException, RuntimeException {
        String file = Environment.getExternalStorageDirectory() + File.separator;
        // Segments are added in the order AppUtils.getSortedVideoPaths returns, and that order
        // becomes their order in the output.
        String[] paths = AppUtils.getSortedVideoPaths(file + stopmotionTempVideosFolder, AppUtils.getFilesList(file + stopmotionTempVideosFolder));

        for (String path : paths) {
            L.e("setTranscodeParameters: " + path);
            composer.addSourceFile(path);
        }
        // The joined video is written to the project's own file path, which is passed back through
        // stopWrites on success.
        targetVideoPath = AppUtils.getVideoFilePath(project.id);
        composer.setTargetFile(targetVideoPath);

        configureVideoEncoder(composer, width, height);
    }

    private void configureVideoEncoder(MediaComposer composer, int width, int height) {
        // Setup Advanced Video Encoder settings for target video that you want to produce
        String videoCodecName = "video/avc";
        int videoBitRateInKBytes = 3000;
        // The output is fixed at 10 frames per second and does not depend on interval, which only
        // sets how long each picture is held during capture.
        int videoFrameRate = 10;
        int videoIFrameInterval = 1;

        VideoFormatAndroid videoFormat = new VideoFormatAndroid(videoCodecName, width, height);
        videoFormat.setVideoBitRateInKBytes(videoBitRateInKBytes);
        videoFormat.setVideoFrameRate(videoFrameRate);
        videoFormat.setVideoIFrameInterval(videoIFrameInterval);
        composer.setTargetVideoFormat(videoFormat);
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }
}
