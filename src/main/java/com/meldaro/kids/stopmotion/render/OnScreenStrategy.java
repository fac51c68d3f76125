/*
 * Draws the project's current frame on screen through the JpegRenderer passed into each render
 * call. loadNewTexture only raises a flag; the next render call deletes the old texture and builds
 * one from the current frame, sized to the surface view and using the stored mode, so that GL work
 * runs inside render. Between reloads, every render call redraws the same texture handle.
 */
package com.meldaro.kids.stopmotion.render;

import android.content.Context;
import android.opengl.GLES20;
import android.view.SurfaceView;

import com.intel.inde.mp.effects.JpegRenderer;
import com.meldaro.kids.stopmotion.enteties.Project;
import com.meldaro.kids.stopmotion.render.helpers.TextureHelper;

public class OnScreenStrategy implements VideoRenderStrategy {

    private boolean setTexture = false;
    protected Context mActivityContext;
    private SurfaceView surfaceView;
    private Project project;
    private int mTextureDataHandle;
    private int mode;

    public OnScreenStrategy(Context mActivityContext, SurfaceView surfaceView) {
        this.mActivityContext = mActivityContext;
        this.surfaceView = surfaceView;
    }

    @Override
    public void init() {
    }

    @Override
    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public void render(JpegRenderer mRenderer) {
        // The flag is cleared only after the texture is rebuilt, so one request causes exactly one
        // reload.
        if (setTexture) {
            setTexture();
            setTexture = false;
        }
        mRenderer.draw(mTextureDataHandle);
    }

    private void deleteTexture() {
        int[] textures = new int[]{mTextureDataHandle};
        GLES20.glDeleteTextures(1, textures, 0);
    }

    public void loadNewTexture() {
        setTexture = true;
    }

    public void setTexture() {
        // On the first load the handle is still 0, which glDeleteTextures ignores.
        deleteTexture();
        mTextureDataHandle = TextureHelper.getTexture(mActivityContext, project.getCurrentFrame().name, surfaceView.getWidth(), surfaceView.getHeight(), mode);

    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

}
