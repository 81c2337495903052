/*
 * Shows a time picker dialog that starts at an hour and minute from the arguments bundle and
 * reports the chosen time to a caller-set listener. The arguments and listener must both be set
 * before onCreateDialog builds the dialog.
 */
package app.settings.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TimePickerFragment extends DialogFragment {
    private int hour;
    private int minute;
    private TimePickerDialog.OnTimeSetListener timeListener;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The 12 or 24 hour clock follows the device setting at the moment the dialog is built.
        return new TimePickerDialog(this.requireActivity(), this.timeListener, this.hour, this.minute, DateFormat.is24HourFormat(this.requireActivity()));
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    public final void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener listener) {
        this.timeListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    // Reads the initial time from the given bundle.
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

        // A null bundle throws after the superclass has stored it. Missing keys read as 0, giving
        // a start time of 00:00.
        Intrinsics.checkNotNull(bundle);
        this.hour = bundle.getInt("hour");
        this.minute = bundle.getInt("minute");
    }
}
