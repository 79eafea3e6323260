/*
 * Stand-in for the SwipeRevealLayout library (com.chauthai.swipereveallayout), which no registry
 * serves. A row of two layers: child 0 is the action layer, held at the end edge behind; child 1 is
 * the main layer, which a horizontal drag slides towards the start to show the actions. Let go past
 * half way, it stays open; else it closes. Only the members the app and ViewBinderHelper call.
 */
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {

    interface StateListener {
        void onStateChanged(boolean opened);
    }

    StateListener stateListener;
    private final int touchSlop;
    private float downX, downY, startTranslation;
    private boolean dragging;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View actions = getChildAt(0);
        actions.layout(getWidth() - actions.getMeasuredWidth(), actions.getTop(), getWidth(), actions.getBottom());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                startTranslation = getChildAt(1).getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - downX);
                dragging = dx > touchSlop && dx > Math.abs(event.getY() - downY);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View main = getChildAt(1);
        int actionsWidth = getChildAt(0).getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float x = startTranslation + event.getX() - downX;
                main.setTranslationX(Math.max(-actionsWidth, Math.min(0, x)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (main.getTranslationX() < -actionsWidth / 2f) {
                    open(true);
                } else {
                    close(true);
                }
                return true;
        }
        return event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    public void open(boolean animation) {
        moveMainLayer(-getChildAt(0).getWidth(), animation);
        if (stateListener != null) {
            stateListener.onStateChanged(true);
        }
    }

    public void close(boolean animation) {
        moveMainLayer(0, animation);
        if (stateListener != null) {
            stateListener.onStateChanged(false);
        }
    }

    private void moveMainLayer(float translation, boolean animation) {
        View main = getChildAt(1);
        if (animation) {
            main.animate().translationX(translation);
        } else {
            main.setTranslationX(translation);
        }
    }
}
