/*
 * Shows a date picker dialog that starts on a date read from the arguments bundle and reports the
 * chosen date to a listener the caller sets. onCreateDialog reads the year, month and day that
 * setArguments stored, so both the arguments and the listener must be set before the dialog is
 * created.
 */
package app.settings.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class DatePickerFragment extends DialogFragment {
    private DatePickerDialog.OnDateSetListener dateListener;
    private int day;
    private int month;
    private int year;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new DatePickerDialog(this.requireActivity(), this.dateListener, this.year, this.month, this.day);
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    public final void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        this.dateListener = listener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    // Reads the initial date from the given bundle.
    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // A null bundle throws here, after the superclass has already stored it. Missing keys read
        // as 0, and since the dialog takes a zero-based month, month 0 is the first month.
        Intrinsics.checkNotNull(bundle);
        this.year = bundle.getInt("year");
        this.month = bundle.getInt("month");
        this.day = bundle.getInt("day");
    }
}
