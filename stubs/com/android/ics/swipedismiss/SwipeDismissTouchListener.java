/*
 * Stand-in for the Android samples' SwipeDismissTouchListener, which no registry serves:
 * a small working swipe-to-dismiss. A view dragged sideways past half its width is dismissed.
 */
package com.android.ics.swipedismiss;

import android.view.MotionEvent;
import android.view.View;

public class SwipeDismissTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);
    }

    private final View view;
    private final Object token;
    private final DismissCallbacks callbacks;
    private float downX;
    private boolean tracking;

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks) {
        this.view = view;
        this.token = token;
        this.callbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                tracking = callbacks.canDismiss(token);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    view.setTranslationX(event.getRawX() - downX);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float deltaX = event.getRawX() - downX;
                // Only a drag past half the width dismisses here, with no animation. The Android
                // sample also dismisses on a fast fling and animates the view away first.
                boolean dismiss = tracking && event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(deltaX) > view.getWidth() / 2f;
                view.setTranslationX(0);
                tracking = false;
                if (dismiss) {
                    callbacks.onDismiss(view, token);
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
