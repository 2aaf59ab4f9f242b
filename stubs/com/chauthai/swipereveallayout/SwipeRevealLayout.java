// Stand-in for chthai64's SwipeRevealLayout: a row of two children, the secondary view behind
// (first child, kept at the right edge) and the main view in front (second child). Dragging the
// front to the left reveals the view behind; it settles open or closed when let go.
package com.chauthai.swipereveallayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    private static final int SETTLE_DURATION_MS = 300;

    private final int touchSlop;
    private SwipeListener swipeListener;
    private boolean lockDrag;
    private boolean opened;
    private boolean dragging;
    private float downX;
    private float downY;
    private float downTranslation;
    private ValueAnimator settleAnimator;
    // Set by ViewBinderHelper.bind, so the helper hears when the user opens or closes the row.
    ViewBinderHelper binder;
    String binderId;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        // The attributes are not read, so the behind view is always on the right. The library
        // reads settings such as dragEdge and mode.
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListener(SwipeListener listener) {
        swipeListener = listener;
    }

    private View behindView() {
        return getChildAt(0);
    }

    private View frontView() {
        return getChildAt(1);
    }

    /**
     * The front's translation when open: the behind view's width, to the left.
     */
    private float openTranslation() {
        return -behindView().getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() < 2) {
            return;
        }
        View behind = behindView();
        int behindRight = right - left - getPaddingRight();
        behind.layout(behindRight - behind.getMeasuredWidth(), behind.getTop(), behindRight, behind.getBottom());
        // open(false) may run before the sizes are known; the state is applied here.
        if (!dragging && (settleAnimator == null || !settleAnimator.isRunning())) {
            frontView().setTranslationX(opened ? openTranslation() : 0);
        }
    }

    public void open(boolean animated) {
        settle(true, animated);
    }

    public void close(boolean animated) {
        settle(false, animated);
    }

    void setLockDrag(boolean lock) {
        lockDrag = lock;
    }

    private void settle(boolean open, boolean animated) {
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        boolean changed = opened != open;
        opened = open;
        if (changed && binder != null) {
            binder.onStateChanged(this, open);
        }
        if (getChildCount() < 2) {
            return;
        }
        float target = open ? openTranslation() : 0;
        float current = frontView().getTranslationX();
        if (!animated) {
            // As in the library, a jump without animation reports nothing to the listener.
            frontView().setTranslationX(target);
        } else if (current != target) {
            settleAnimator = ValueAnimator.ofFloat(current, target);
            settleAnimator.setDuration(SETTLE_DURATION_MS);
            // The last step lands exactly on the target, so the listener hears onOpened/onClosed.
            settleAnimator.addUpdateListener(animation -> moveFront(animation.getAnimatedFraction() == 1f ? target : (float) animation.getAnimatedValue()));
            settleAnimator.start();
        }
    }

    /**
     * Moves the front and tells the listener where it now is.
     */
    private void moveFront(float translation) {
        View front = frontView();
        if (front.getTranslationX() == translation) {
            return;
        }
        front.setTranslationX(translation);
        if (swipeListener == null) {
            return;
        }
        float openTranslation = openTranslation();
        if (translation == 0) {
            swipeListener.onClosed(this);
        } else if (translation == openTranslation) {
            swipeListener.onOpened(this);
        } else {
            swipeListener.onSlide(this, translation / openTranslation);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        trackDrag(event);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        trackDrag(event);
        return !lockDrag && getChildCount() >= 2;
    }

    /**
     * A horizontal move past the touch slop starts a drag; letting go past half way opens.
     */
    private void trackDrag(MotionEvent event) {
        if (lockDrag || getChildCount() < 2) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downTranslation = frontView().getTranslationX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                    dragging = true;
                    if (settleAnimator != null) {
                        settleAnimator.cancel();
                    }
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    moveFront(Math.max(openTranslation(), Math.min(0, downTranslation + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Only the position counts here. The library also opens or closes on a fast
                    // fling.
                    settle(frontView().getTranslationX() < openTranslation() / 2, true);
                }
                break;
        }
    }

    public interface SwipeListener {
        void onClosed(SwipeRevealLayout view);

        void onOpened(SwipeRevealLayout view);

        void onSlide(SwipeRevealLayout view, float slideOffset);
    }
}
