package CustomComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

/**
 * A Switch that reports every change the user makes to its OnChangeAttemptListener. The switch
 * shows the new state at once; the listener then stores it or sets the switch back. setChecked
 * from code is not reported.
 */
public class MySwitch extends Switch {

    public interface OnChangeAttemptListener {
        void onChangeAttempt(boolean isChecked);
    }

    private OnChangeAttemptListener onChangeAttemptListener;

    public MySwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One listener at a time: a later call replaces it, and null stops all reporting.
     */
    public void setOnChangeAttemptListener(OnChangeAttemptListener listener) {
        onChangeAttemptListener = listener;
    }

    /**
     * A tap toggles through here.
     */
    @Override
    public void toggle() {
        super.toggle();
        // Reported after super.toggle(), so the listener reads the new state.
        reportChangeAttempt();
    }

    /**
     * A drag of the thumb sets the new state without toggle(), so the change is reported here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasChecked = isChecked();
        boolean handled = super.onTouchEvent(ev);
        // Only an event that itself changed the state is reported; a touch that leaves it alone
        // reports nothing.
        if (isChecked() != wasChecked)
            reportChangeAttempt();
        return handled;
    }

    private void reportChangeAttempt() {
        // With no listener the new state stays shown, and nothing stores it or sets it back.
        if (onChangeAttemptListener != null)
            onChangeAttemptListener.onChangeAttempt(isChecked());
    }
}
