/*
 * Full-screen dialog that hosts a SettingsFragment inside a FrameLayout it builds in code, and
 * chooses its window animation by whether it was just shown. show() sets startShowing, and the
 * next onStart uses the slide-in animation and clears the flag. Any later onStart, such as one
 * after the app returns from the background, uses the slide-down animation.
 */
package com.elneria.selfesteem;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public class SettingsDialogFragment extends DialogFragment {
    SettingsFragment settingsFragment;
    public boolean startShowing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The black no-title-bar theme makes the dialog fill the screen instead of floating.
        this.setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout frameLayout = new FrameLayout(getActivity());
        frameLayout.setId(120);// container id for the settings fragment
        // The tag lookup keeps a second SettingsFragment from being added when the child manager
        // already holds one, as after recreation; in that case the settingsFragment field stays
        // null.
        if (getChildFragmentManager().findFragmentByTag("Settings")== null){
            settingsFragment = new SettingsFragment();
            getChildFragmentManager().beginTransaction().add(120, settingsFragment, "Settings").commit();

        }
        if(getDialog() != null) {
            Window window = getDialog().getWindow();
            if(window != null) {
                // setStatusBarColor only takes effect when the window draws the system bar
                // backgrounds, which this flag turns on.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.StatusBarColor));
            }
        }
        return frameLayout;
    }
    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // Set after super.show so the onStart that follows the first display picks the slide-in
        // animation.
        this.startShowing = true;
        Log.d("Settings", "Settings: onShow IsShowing = " + this.startShowing);
    }
    @Override
    public void onStart() {
        super.onStart();
        if(this.startShowing) {
            this.startShowing = false;
            if(this.getDialog() == null) return;

            Log.d("Settings", "Settings: onStart StartShowing = " + this.startShowing);
            this.getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_slide);
        }else{
            this.getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_slidedown);
        }
    }
}
