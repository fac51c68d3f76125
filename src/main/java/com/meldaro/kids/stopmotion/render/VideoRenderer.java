/*
 * A GLSurfaceView renderer that owns one JpegRenderer and hands it to the attached strategy on
 * every frame. A strategy can be swapped at any time. On attach it gets the project and init is
 * called before it is stored, so onDrawFrame never sees a strategy that has not been initialised.
 * Passing null stops drawing.
 */
package com.meldaro.kids.stopmotion.render;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.SurfaceView;

import com.intel.inde.mp.effects.JpegRenderer;
import com.meldaro.kids.stopmotion.enteties.Project;
import com.meldaro.library.common.utils.Preconditions;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer implements GLSurfaceView.Renderer {
    private String stopmotionTempVideosFolder = "stopmotion_temp_videos";
    private int videoPathsCounter;

    private Project project;

    private JpegRenderer renderer;

    private VideoRenderStrategy strategy;

    public VideoRenderer(Context activityContext, Project project, SurfaceView sv, boolean isSerializing) {
        this.project = project;
        // A project with no frames is reported here, before any strategy is attached.
        Preconditions.check(project.getFramesCount() > 0, "Frames size must be > 0");

        renderer = new JpegRenderer();
    }

    public void setRenderStrategy(VideoRenderStrategy strategy) {
        if (strategy != null) {
            strategy.setProject(project);
            strategy.init();
            this.strategy = strategy;
        } else this.strategy = null;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Runs on the GL thread with a current context, unlike the constructor, and again on every
        // size change.
        renderer.init();
    }

    public void onDrawFrame(GL10 gl) {
        // With no strategy attached, the frame draws nothing and the clear colour set above is not
        // applied.
        if (strategy != null) strategy.render(renderer);
    }

    public String getNextVideoPath() {
        // The counter is incremented after use, so the first path ends in output_video0.mp4 and
        // the next in output_video1.mp4.
        String path = Environment.getExternalStorageDirectory() + File.separator + stopmotionTempVideosFolder + File.separator + "output_video" + (videoPathsCounter++) + ".mp4";
        return path;
    }

}
