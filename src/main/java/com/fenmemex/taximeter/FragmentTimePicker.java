/*
 * Shows a time-picker dialog preset from the "hour" and "minute" arguments and reports the chosen
 * time to the listener, which must be given through setCallBack before the dialog is created.
 */
package com.fenmemex.taximeter;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

public class FragmentTimePicker extends DialogFragment {

    private int hour;
    private int minute;
    private TimePickerDialog.OnTimeSetListener ontimeSet;

    public void setCallBack(TimePickerDialog.OnTimeSetListener ontime) {
        ontimeSet = ontime;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Both values are read when arguments are set; a key absent from the bundle reads as 0.
        hour = args.getInt("hour");
        minute = args.getInt("minute");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new TimePickerDialog(getActivity(),ontimeSet,hour, minute,DateFormat.is24HourFormat(getActivity()));
    }
}
