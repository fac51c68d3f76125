/*
 * A GLSurfaceView that asks for an OpenGL ES 2.0 context, which the GLES20 calls in the renderers
 * need.
 */
package com.meldaro.kids.stopmotion.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class VideoGLSurfaceView extends GLSurfaceView {

    public VideoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }

}
