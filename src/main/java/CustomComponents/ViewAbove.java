package CustomComponents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The pane above the side menu. It holds the list, and scrolls it aside by the behind width to
 * uncover the CustomViewBehind under it. The positions are CustomViewBehind's: 1 is closed, and
 * the open one is what clampPosition gives for the mode.
 */
public class ViewAbove extends FrameLayout {

    private final CustomViewBehind viewBehind;
    private final int touchSlop;
    private View content;
    /**
     * 1 is closed; isMenuOpen treats any other value as open.
     */
    private int currentItem = 1;
    private ValueAnimator slideAnimator;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastX;
    SideMenu.OnClosedListener closedListener;

    ViewAbove(Context context, CustomViewBehind viewBehind) {
        super(context);
        this.viewBehind = viewBehind;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setContent(View view) {
        content = view;
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    boolean isMenuOpen() {
        return currentItem != 1;
    }

    /**
     * Sets the open or closed state at once and slides there. When the slide ends closed, the
     * closed listener is told.
     */
    void setMenuOpen(final boolean open) {
        // Set before the slide starts, so isMenuOpen reports the target at once, even mid-slide.
        currentItem = viewBehind.clampPosition(open ? 0 : 1);
        // The submenu takes touches only while it is open.
        viewBehind.setChildrenEnabled(open);

        // Listeners come off before cancel, because cancel also calls onAnimationEnd, which would
        // tell the closed listener of a slide that never finished.
        if (slideAnimator != null) {
            slideAnimator.removeAllListeners();
            slideAnimator.cancel();
        }
        // Starts from the current scroll, so an interrupted slide carries on from where it
        // stopped.
        slideAnimator = ValueAnimator.ofInt(getScrollX(), viewBehind.getLeftAt(content, currentItem));
        slideAnimator.setDuration(250);
        // Goes through the overridden scrollTo, so the submenu follows every frame.
        slideAnimator.addUpdateListener(animation -> scrollTo((int) animation.getAnimatedValue(), 0));
        slideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!open && closedListener != null)
                    closedListener.onClosed();
            }
        });
        slideAnimator.start();
    }

    /**
     * How far the submenu is uncovered, 0 closed to 1 open.
     */
    public float getPercentOpen() {
        // Example: behind width 300 with the scroll 150 away from the content's left gives 0.5.
        return Math.abs(getScrollX() - content.getLeft()) / (float) viewBehind.getBehindWidth();
    }

    /**
     * Every scroll of the list moves and shows or hides the submenu to match.
     */
    @Override
    public void scrollTo(int x, int y) {
        // super first, so the submenu is told the scroll already applied.
        super.scrollTo(x, y);
        viewBehind.onContentScrolled(content, x, y);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new size moves the open position, so an idle menu is put back on its current one.
        if (slideAnimator == null || !slideAnimator.isRunning())
            scrollTo(viewBehind.getLeftAt(content, currentItem), 0);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so it lies over the list.
        viewBehind.drawFade(content, canvas, getPercentOpen());
    }

    /**
     * Takes a gesture over from the list once it moves sideways past the touch slop, in the
     * direction that opens or closes the menu, where the touch mode allows a swipe.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // Each gesture starts undecided.
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = ev.getX() - downX;
            // It must be more sideways than vertical, so vertical scrolls stay with the list.
            // downX + getScrollX() is the touch point in content coordinates.
            dragging = Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
                    && viewBehind.allowsSwipe(content, currentItem, downX + getScrollX())
                    && (isMenuOpen() ? viewBehind.isClosingSwipe(dx) : viewBehind.isOpeningSwipe(dx));
            // Updated on every undecided move, so the first drag step measures from the move that
            // decided it.
            lastX = ev.getX();
        }
        // Once true, the rest of the gesture comes to onTouchEvent and the list gets a cancel.
        return dragging;
    }

    /**
     * Moves the list with the finger, within the closed and open positions, and on release
     * slides to whichever of the two is nearer.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches with no drag under way are declined, so they pass on.
        if (!dragging)
            return false;

        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A finger moving left raises the scroll: lastX 200 and a new x of 180 add 20.
            int x = getScrollX() + (int) (lastX - ev.getX());
            // Held between the secondary and open lefts, so a drag cannot carry the list past
            // either end.
            scrollTo(Math.max(viewBehind.getSecondaryLeft(content), Math.min(viewBehind.getOpenLeft(content), x)), 0);
            lastX = ev.getX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // Past halfway opens; exactly 0.5 closes.
            setMenuOpen(getPercentOpen() > 0.5f);
        }
        return true;
    }
}
