/*
 * A view that floats over an Activity's decor view. The order is build, create (which adds the
 * view hidden), then setVisible. A touch moves it by translation once the finger passes the touch
 * slop, and a release without a drag counts as a click. With SIDE_NEAREST, a release snaps it to
 * the left or right edge. Showing or touching sets the active alpha, and the window posts itself
 * as a Runnable to switch to the idle alpha 3 seconds after the last activity.
 */
package com.ixtalor.core.window;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 悬浮窗: 浮在Activity之上, 可拖动, 松手贴边, 闲置3秒后变为闲置透明度
 */
public class FloatWindow implements IFloatWindowProvider, View.OnTouchListener, Runnable {
    /**
     * 贴到最近的左/右边
     */
    public static final int SIDE_NEAREST = 3;
    private static final long IDLE_DELAY_MILLIS = 3000;

    private final Builder builder;
    /**
     * Raw finger position and view translation at ACTION_DOWN. Later events of the same gesture
     * measure from these.
     */
    private float downX, downY, startX, startY;
    /**
     * Set once the finger has moved past the slop, and reset on every ACTION_DOWN.
     */
    private boolean dragging;

    private FloatWindow(Builder builder) {
        this.builder = builder;
    }

    @Override
    public IFloatWindowProvider create() {
        // The view starts hidden, so create alone shows nothing.
        builder.contentView.setVisibility(View.GONE);
        builder.contentView.setOnTouchListener(this);
        // The view is only added for an Activity context. With any other Context it gets no
        // parent.
        if (builder.context instanceof Activity) {
            ((ViewGroup) ((Activity) builder.context).getWindow().getDecorView()).addView(builder.contentView,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, builder.gravity));
        }
        return this;
    }

    @Override
    public void setVisible(boolean visible) {
        builder.contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Runs for hiding too, which restarts the idle timer and resets the alpha.
        active(builder.contentView);
    }

    @Override
    public boolean isShowing() {
        // Reflects only the visibility flag, not whether the view was ever attached.
        return builder.contentView.getVisibility() == View.VISIBLE;
    }

    /**
     * 闲置时降低透明度
     */
    @Override
    public void run() {
        // Called by the view's postDelayed once the idle delay passes with no activity.
        builder.contentView.setAlpha(builder.idleAlpha);
    }

    private void active(View view) {
        // Cancels the pending idle switch so the 3 seconds count from the latest touch. Without
        // this, an earlier post could dim the view too soon.
        view.removeCallbacks(this);
        view.setAlpha(builder.activeAlpha);
        view.postDelayed(this, IDLE_DELAY_MILLIS);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Every touch event, including ones this method declines, counts as activity.
        active(view);
        // Computed before the switch, so for ACTION_DOWN these are stale, but that branch does not
        // use them.
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = view.getTranslationX();
                startY = view.getTranslationY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // The |= keeps dragging true for the rest of the gesture once passed. With a slop
                // of 24, a move of (15, 20) has length 25 and starts the drag.
                dragging |= Math.hypot(dx, dy) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                if (dragging) {
                    // Translation is the starting translation plus the finger offset, so the view
                    // keeps its grip point under the finger.
                    view.setTranslationX(startX + dx);
                    view.setTranslationY(startY + dy);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // 未拖动时视为点击
                    view.performClick();
                } else if (builder.sidePattern == SIDE_NEAREST) {
                    // Snapping tests the view's visual centre, left + translation + width / 2,
                    // against half the parent's width. For a parent 1000 wide and a view 100 wide
                    // at left 0 with translation 300, the centre is 350 < 500, so translation
                    // becomes 0. Otherwise it would be 1000 - 100 - 0 = 900.
                    int parentWidth = ((View) view.getParent()).getWidth();
                    boolean left = view.getLeft() + view.getTranslationX() + view.getWidth() / 2f < parentWidth / 2f;
                    view.setTranslationX(left ? -view.getLeft() : parentWidth - view.getWidth() - view.getLeft());
                }
                return true;
            default:
                // Returning false for other actions such as cancel skips the snap, and the
                // dragging flag stays until the next down.
                return false;
        }
    }

    /**
     * Settings for a FloatWindow. contentView must be set before create. sidePattern 0 means no
     * snapping. Gravity 0 places the view at the top left of the decor view.
     */
    public static class Builder {
        private final Context context;
        private View contentView;
        private int sidePattern;
        private int gravity;
        private float activeAlpha = 1f;
        /**
         * Both alphas default to 1, so the view does not visibly dim unless setAlpha is called.
         */
        private float idleAlpha = 1f;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        public Builder setSidePattern(int sidePattern) {
            this.sidePattern = sidePattern;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * 触摸时与闲置时的透明度
         */
        public Builder setAlpha(float activeAlpha, float idleAlpha) {
            this.activeAlpha = activeAlpha;
            this.idleAlpha = idleAlpha;
            return this;
        }

        public FloatWindow build() {
            return new FloatWindow(this);
        }
    }
}
