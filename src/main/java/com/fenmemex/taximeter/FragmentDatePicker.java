/*
 * Wraps a DatePickerDialog in a DialogFragment. The opening date and the listener are kept in
 * fields that must be filled before the dialog is shown.
 */
package com.fenmemex.taximeter;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Date picker of HiresFragment, the twin of FragmentTimePicker: the arguments "year", "month"
 * (0-based) and "day" give the date it opens at, setCallBack the listener that gets the choice.
 */
public class FragmentDatePicker extends DialogFragment {

    private int year;
    private int month;
    private int day;
    private DatePickerDialog.OnDateSetListener ondateSet;

    public void setCallBack(DatePickerDialog.OnDateSetListener ondate) {
        ondateSet = ondate;
    }

    @Override
    public void setArguments(Bundle args) {
        // Reads all three values at once, so the bundle must not be null; a missing key reads as
        // 0.
        super.setArguments(args);
        year = args.getInt("year");
        month = args.getInt("month");
        day = args.getInt("day");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The listener is passed as it was set; without setCallBack, the chosen date reaches no
        // one.
        return new DatePickerDialog(getActivity(), ondateSet, year, month, day);
    }
}
