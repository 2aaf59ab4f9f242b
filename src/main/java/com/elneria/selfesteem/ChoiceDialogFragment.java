/*
 * Shows a modal dialog whose title is the given message and reports the user's pick to an
 * OnChoiceListener, together with the caller's requestCode. In confirm mode it offers cancel and
 * OK buttons; otherwise it offers a two-item list of rewind and cancel. Both modes map the choice
 * to onPositive or onNegative, passing canceling as true in every case.
 */
package com.elneria.selfesteem;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * The app builds the fragment through a constructor with arguments instead of a Bundle, so the
 * lint check for recreatable fragments is silenced here.
 */
@SuppressLint("ValidFragment")
public class ChoiceDialogFragment extends DialogFragment {
    /**
     * These fields are set only by the argument constructor and are not stored in a Bundle. A
     * fragment rebuilt through the empty constructor therefore has a null listener, a null message
     * and isConfirm false.
     */
    private OnChoiceListener listener;
    private String message;
    private boolean isConfirm;
    private int requestCode;

    /**
     * Used by the system to recreate the fragment.
     */
    public ChoiceDialogFragment() {
    }

    public ChoiceDialogFragment(OnChoiceListener listener, String message, int requestCode, boolean isConfirm){
        this.requestCode = requestCode;
        this.message = message;
        this.listener = listener;
        this.isConfirm = isConfirm;
    }

    /**
     * requestCode lets one listener tell several dialogs apart; this class passes true as the
     * first argument on every call.
     */
    public interface OnChoiceListener{
        void onPositive(boolean canceling, int requestCode);
        void onNegative(boolean canceling, int requestCode);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops a tap outside the dialog from dismissing it, so the user has to pick an option;
        // this call does not change how the back button behaves.
        getDialog().setCanceledOnTouchOutside(false);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A custom TextView title is used so the text size, colour and padding can be set; the
        // padding values are in pixels.
        TextView textView = new TextView(getActivity());
        textView.setText(message);
        textView.setTextSize(18);
        textView.setTextColor(getResources().getColor(R.color.TEXT_BLUE));
        textView.setPadding(20,10,20,10);
        builder.setCustomTitle(textView);
        if(isConfirm) {
            builder.setNegativeButton(Strings.cancelLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The null check means a rebuilt fragment with no listener ignores the press
                    // instead of throwing.
                    if(listener != null){
                        listener.onNegative(true, requestCode);
                    }
                }
            });
            builder.setPositiveButton(Strings.okLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if(listener != null){
                        listener.onPositive(true, requestCode);
                    }
                }
            });
        }else{
            String[] items = {Strings.rewindToBeginningLabel, Strings.cancelLabel};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The index follows the order of the items array: 0 is rewind and goes to
                    // onPositive, 1 is cancel and goes to onNegative.
                    if(id == 0) {//rewind
                        if(listener != null){
                            listener.onPositive(true, requestCode);
                        }
                    }else if(id == 1) {//cancel
                        if (listener != null) {
                            listener.onNegative(true, requestCode);
                        }
                    }
                }
            });
        }
        return builder.create();
    }
}
