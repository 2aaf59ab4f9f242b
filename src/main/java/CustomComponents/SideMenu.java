package CustomComponents;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.elneria.selfesteem.SettingsFragment;

/**
 * Two panes in one frame: the settings list in a ViewAbove, and a CustomViewBehind under it that
 * holds the submenu. toggle() slides the list aside to uncover the submenu, and back.
 */
public class SideMenu extends FrameLayout {

    public interface CanvasTransformer {
        void transform(Canvas canvas, float percentOpen);
    }

    /**
     * Told of a choice in the submenu. true asks for the menu to slide back to the list; false
     * only reports that a setting changed.
     */
    public interface ToggleListener {
        void onToggle(boolean toggle);
    }

    public interface OnClosedListener {
        void onClosed();
    }

    /**
     * Background given to the list when it has none of its own, so the submenu does not show
     * through it.
     */
    public int backgroundRes;

    private final CustomViewBehind viewBehind;
    private final ViewAbove viewAbove;
    private ToggleListener contentClickListener;

    public SideMenu(Context context) {
        super(context);

        viewBehind = new CustomViewBehind(context);
        viewAbove = new ViewAbove(context, viewBehind);
        // Added before the list, so the frame draws the submenu underneath it.
        addView(viewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(viewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewBehind.setCustomViewAbove(viewAbove);
        viewBehind.setFadeEnabled(true);
    }

    /**
     * Takes the frame's only child as the list above and puts this menu in its place. The
     * arguments follow SlidingMenu's attachToActivity; only its content style (1) exists here, so
     * the fragment, style and overlay flag are not read.
     */
    public void attachToFragment(Fragment fragment, int slideStyle, ViewGroup frame, boolean actionbarOverlay) {
        // The frame must already hold the list as its first child.
        View content = frame.getChildAt(0);
        // The list is taken out of the frame before viewAbove adds it, since a view can have only
        // one parent.
        frame.removeView(content);
        frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewAbove.setContent(content);
        // backgroundRes is read only here, so it must be set before this call.
        if (content.getBackground() == null)
            content.setBackgroundResource(backgroundRes);
    }

    /**
     * Inflates layoutRes as the new submenu. menuType picks the submenu CustomViewBehind builds;
     * its choices are passed to the content-click listener.
     */
    public void setMenuContent(int layoutRes, int menuType, SettingsFragment host) {
        // Inflated without a parent, so the layout_ attributes on the root of layoutRes are not
        // applied.
        View view = LayoutInflater.from(getContext()).inflate(layoutRes, null);
        // The listener is passed as it stands now, so setOnContentClickListener must come before
        // this call for the submenu to get it.
        viewBehind.attachContent(view, menuType, contentClickListener, host);
    }

    public void setOnContentClickListener(ToggleListener listener) {
        contentClickListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        // Told when a slide back to the list finishes.
        viewAbove.closedListener = listener;
    }

    /**
     * Slides to the submenu when the list shows, and back to the list when the submenu shows.
     */
    public void toggle() {
        // Reads the state viewAbove last set, not the scroll, so a toggle during a slide turns it
        // back.
        viewAbove.setMenuOpen(!viewAbove.isMenuOpen());
    }

    /**
     * 0 puts the submenu on the left, 1 on the right.
     */
    public void setMode(int mode) {
        viewBehind.setMode(mode);
    }

    /**
     * 1 lets a sideways swipe on the list move it, 0 only where CustomViewBehind's position check
     * allows, any other value never.
     */
    public void setTouchModeAbove(int touchMode) {
        viewBehind.setTouchMode(touchMode);
    }

    /**
     * Width of the list left showing beside the open submenu.
     */
    public void setBehindOffsetRes(int resId) {
        viewBehind.setWidthOffset(getResources().getDimensionPixelSize(resId));
    }

    /**
     * How dark the submenu starts while the list slides off it, 0 to 1.
     */
    public void setFadeDegree(float degree) {
        viewBehind.setFadeDegree(degree);
    }
}
