/*
 * Calls the subclass's action() once a touch gesture ends with ACTION_UP, and reports every touch
 * event as consumed.
 */
package com.meldaro.kids.stopmotion.views;

import android.view.MotionEvent;
import android.view.View;

public abstract class OnTouchUpListener implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            action();
        }
        return true;
    }

    public abstract void action();
}
