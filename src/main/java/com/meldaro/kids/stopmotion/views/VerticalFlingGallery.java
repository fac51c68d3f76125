package com.meldaro.kids.stopmotion.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery whose fling can be turned off; without it the gallery moves only by dragging and
 * selection.
 */
public class VerticalFlingGallery extends Gallery {
    private boolean flingEnabled = true;

    public VerticalFlingGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFlingEnabled(boolean flingEnabled) {
        this.flingEnabled = flingEnabled;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return flingEnabled && super.onFling(e1, e2, velocityX, velocityY);
    }
}
