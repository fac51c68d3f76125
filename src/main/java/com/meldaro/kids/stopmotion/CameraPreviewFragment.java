package com.meldaro.kids.stopmotion;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.meldaro.kids.stopmotion.views.OnTouchUpListener;

/**
 * The camera screen is not part of this version; only its touch listener for image buttons is.
 */
public class CameraPreviewFragment {

    /**
     * Darkens the touched image while the finger is down and runs the action when it is lifted.
     */
    public static class DarkOnTouchListener extends OnTouchUpListener {
        private static final int DARK = Color.argb(100, 0, 0, 0);
        private final Runnable action;

        public DarkOnTouchListener(Runnable action) {
            this.action = action;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v instanceof ImageView) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) v).setColorFilter(DARK, PorterDuff.Mode.SRC_ATOP);
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    ((ImageView) v).clearColorFilter();
                }
            }
            return super.onTouch(v, event);
        }

        @Override
        public void action() {
            action.run();
        }
    }
}
