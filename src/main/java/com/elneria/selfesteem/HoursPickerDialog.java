/*
 * Shows a modal dialog holding a NumberPicker of one to eight hours, preselected from the host
 * activity's own preferences under Background_Delay_picker. OK hands the picked number to the
 * listener set beforehand, and Cancel just closes. Nothing here writes the preference back, so
 * whatever receives the value has to store it for the next opening to show it.
 */
package com.elneria.selfesteem;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

public class HoursPickerDialog extends DialogFragment {
    private NumberPicker.OnValueChangeListener valueChangeListener;
    public int selectedValue;

    /**
     * Set before the dialog is shown. A dialog the system recreates has none, and its OK only
     * closes it.
     */
    public void setValueChangeListener(NumberPicker.OnValueChangeListener listener) {
        valueChangeListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

	   /* Use the Builder class for convenient dialog construction */

        final NumberPicker np = new NumberPicker (getActivity());
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());


        // Index i shows the label for value i + 1, so the array needs exactly max − min + 1 = 8
        // entries to match the 1 to 8 range set below.
        String[] items = new String[] {
                Strings.oneHourLabel, Strings.twoHoursLabel, Strings.threeHoursLabel, Strings.fourHoursLabel, Strings.fiveHoursLabel, Strings.sixHoursLabel, Strings.sevenHoursLabel, Strings.eightHoursLabel
        };
        np.setMinValue(1);
        np.setMaxValue(8);
        np.setDisplayedValues(items);

        // A stored 0, or no entry at all, means no choice yet, and the picker then keeps its
        // minimum, opening on "1 hour".
        int currVal = prefs.getInt(PrefKeys.Background_Delay_picker, 0);
        if (currVal != 0)
            np.setValue(currVal);

        builder.setPositiveButton(Strings.okLabel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // OK button pressed
                if (valueChangeListener != null) {
                    // Old and new value are both the current pick, since no earlier value is
                    // tracked; choosing "3 hours" calls onValueChange(np, 3, 3).
                    valueChangeListener.onValueChange(np, np.getValue(), np.getValue());
                }
            }
        });

        builder.setNegativeButton(Strings.cancelLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // do nothing
            }
        });

        builder.setCancelable(false);
        builder.setView(np);

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
