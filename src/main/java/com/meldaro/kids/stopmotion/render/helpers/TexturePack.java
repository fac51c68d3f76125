package com.meldaro.kids.stopmotion.render.helpers;

import android.opengl.GLES20;

import java.io.File;

/**
 * A pack of frames shown one after another while a video is written. init takes the frame names
 * (INITIALIZED); loadTextures makes their textures on the GL thread (LOADED); start begins the pack
 * (STARTED); each getTextureId hands out the next texture, and the call after the last one ends the
 * pack (FINISHED), so the last frame is shown as long as the others.
 */
public class TexturePack {

    public enum PackState {
        INITIALIZED,
        LOADED,
        STARTED,
        FINISHED
    }

    private PackState state = PackState.FINISHED;
    private String rootFolder;
    private String[] names = new String[0];
    private int[] textures = new int[0];
    private int next;
    private int width;
    private int height;
    private int mode;

    public void init(String[] names) {
        this.names = names;
        next = 0;
        state = PackState.INITIALIZED;
    }

    /** The folder the frame names are in. */
    public void setRootFolder(String rootFolder) {
        this.rootFolder = rootFolder;
    }

    /** Forgets the frames; textures still loaded are deleted by the next loadTextures or release. */
    public void reset() {
        names = new String[0];
        next = 0;
        state = PackState.FINISHED;
    }

    /** The size of the textures and the fit (0) or fill (1) mode, as TextureHelper takes them. */
    public void setScreenProperties(int width, int height, int mode) {
        this.width = width;
        this.height = height;
        this.mode = mode;
    }

    public PackState getState() {
        return state;
    }

    /** Deletes the textures of the pack before and loads this one's. */
    public void loadTextures() {
        release();
        textures = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            textures[i] = TextureHelper.getTexture(rootFolder + File.separator + names[i], width, height, mode);
        }
        state = PackState.LOADED;
    }

    public void start() {
        next = 0;
        state = PackState.STARTED;
    }

    /** The next texture; once all were handed out, the pack is FINISHED and the last one is given again. */
    public int getTextureId() {
        if (next < textures.length) {
            return textures[next++];
        }
        state = PackState.FINISHED;
        return textures[textures.length - 1];
    }

    public void release() {
        GLES20.glDeleteTextures(textures.length, textures, 0);
        textures = new int[0];
    }
}
