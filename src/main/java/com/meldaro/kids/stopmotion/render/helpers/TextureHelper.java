package com.meldaro.kids.stopmotion.render.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.meldaro.kids.stopmotion.utils.AppUtils;

import java.io.File;

/**
 * Turns frame images into GL textures of the surface's size. Mode 0 fits the whole frame in, with
 * black bars; mode 1 fills the surface, cropping what sticks out. Runs on the GL thread.
 */
public final class TextureHelper {

    private TextureHelper() {
    }

    /** The frame called name in the frames folder. */
    public static int getTexture(Context context, String name, int width, int height, int mode) {
        return getTexture(AppUtils.getFrameFilePath(context) + File.separator + name, width, height, mode);
    }

    /** A file that cannot be decoded gives a black texture. */
    public static int getTexture(String path, int width, int height, int mode) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        Bitmap frame = BitmapFactory.decodeFile(path);
        if (frame != null) {
            float scaleX = (float) width / frame.getWidth();
            float scaleY = (float) height / frame.getHeight();
            float scale = mode == 1 ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
            float w = frame.getWidth() * scale;
            float h = frame.getHeight() * scale;
            RectF target = new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2);
            new Canvas(bitmap).drawBitmap(frame, null, target, new Paint(Paint.FILTER_BITMAP_FLAG));
            frame.recycle();
        }
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        bitmap.recycle();
        return textures[0];
    }
}
