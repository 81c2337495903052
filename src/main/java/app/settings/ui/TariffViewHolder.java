/*
 * Holds the views of one tariff row in a RecyclerView list, looked up once when the holder is
 * built, along with a Calendar and the list position last bound to it. The row has label, subtext
 * and time text, an icon, active and schedule buttons, and a layout with one button per weekday
 * from Sunday to Saturday. Code elsewhere reaches each view through its getter and records the
 * row's position with setBoundPosition.
 */
package app.settings.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.taximeter.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;

public final class TariffViewHolder extends RecyclerView.ViewHolder {
    private final ImageButton activeButton;
    private final CardView cardView;
    /**
     * One Calendar per holder, set to the time the holder was built in the default time zone and
     * locale. getCalendar hands out this same mutable instance, so a change made through it is
     * seen by every later caller.
     */
    private final Calendar calendar;
    private final LinearLayout daysLayout;
    private final Button fridayButton;
    private final ImageView iconView;
    private final TextView labelView;
    private final Button mondayButton;
    /**
     * Stored as given with no range check; it reads 0 until setBoundPosition is first called.
     */
    private int position;
    private final Button saturdayButton;
    private final ImageButton scheduleButton;
    private final Button sundayButton;
    private final TextView subtextTime;
    private final TextView subtextView;
    private final Button thursdayButton;
    private final Button tuesdayButton;
    private final Button wednesdayButton;

    @Override
    public String toString() {
        // Appends the subtext view's current text in quotes so log lines tell holders apart.
        return super.toString() + " '" + this.subtextView.getText() + "'";
    }

    public final ImageButton getActiveButton() {
        return this.activeButton;
    }

    public final CardView getCardView() {
        return this.cardView;
    }

    public final TextView getSubtextView() {
        return this.subtextView;
    }

    public final LinearLayout getDaysLayout() {
        return this.daysLayout;
    }

    public final Button getFridayButton() {
        return this.fridayButton;
    }

    public final ImageView getIconView() {
        return this.iconView;
    }

    public final TextView getLabelView() {
        return this.labelView;
    }

    public final Button getMondayButton() {
        return this.mondayButton;
    }

    public final int getBoundPosition() {
        return this.position;
    }

    public final Button getSaturdayButton() {
        return this.saturdayButton;
    }

    public final ImageButton getScheduleButton() {
        return this.scheduleButton;
    }

    /**
     * Returns the shared instance, not a copy; set its fields before reading them if the holder's
     * build time is not the wanted value.
     */
    public final Calendar getCalendar() {
        return this.calendar;
    }

    public final TextView getSubtextTime() {
        return this.subtextTime;
    }

    public final Button getSundayButton() {
        return this.sundayButton;
    }

    public final Button getThursdayButton() {
        return this.thursdayButton;
    }

    public final Button getTuesdayButton() {
        return this.tuesdayButton;
    }

    public final Button getWednesdayButton() {
        return this.wednesdayButton;
    }

    public final void setBoundPosition(int position) {
        this.position = position;
    }

    public TariffViewHolder(View view) {
        super(view);
        // A null view throws here, before any lookup.
        Intrinsics.checkNotNullParameter(view, "view");
        // Each lookup throws if the layout has no view with that id, and each cast assumes that
        // view's widget type. Either failure stops the constructor, so no holder is returned with
        // a field left unset.
        View found = view.findViewById(R.id.cvTariff);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.cvTariff)");
        this.cardView = (CardView)found;
        found = view.findViewById(R.id.iconTariff);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.iconTariff)");
        this.iconView = (ImageView)found;
        found = view.findViewById(R.id.labelTariff);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.labelTariff)");
        this.labelView = (TextView)found;
        found = view.findViewById(R.id.subtextTariff);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.subtextTariff)");
        this.subtextView = (TextView)found;
        found = view.findViewById(R.id.activeTariff);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.activeTariff)");
        this.activeButton = (ImageButton)found;
        found = view.findViewById(R.id.scheduleTariff);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.scheduleTariff)");
        this.scheduleButton = (ImageButton)found;
        found = view.findViewById(R.id.subtextTime);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.subtextTime)");
        this.subtextTime = (TextView)found;
        // Taken between the lookups; it reads the current time once here and does not advance by
        // itself afterwards.
        Calendar calendar = Calendar.getInstance();
        Intrinsics.checkNotNullExpressionValue(calendar, "getInstance()");
        this.calendar = calendar;
        found = view.findViewById(R.id.daysLayout);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.daysLayout)");
        this.daysLayout = (LinearLayout)found;
        // Weekday buttons are looked up Sunday first through Saturday. Each has its own getter, so
        // callers pick a button by day rather than by index.
        found = view.findViewById(R.id.daysSunday);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.daysSunday)");
        this.sundayButton = (Button)found;
        found = view.findViewById(R.id.daysMonday);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.daysMonday)");
        this.mondayButton = (Button)found;
        found = view.findViewById(R.id.daysTuesday);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.daysTuesday)");
        this.tuesdayButton = (Button)found;
        found = view.findViewById(R.id.daysWednesday);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.daysWednesday)");
        this.wednesdayButton = (Button)found;
        found = view.findViewById(R.id.daysThursday);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.daysThursday)");
        this.thursdayButton = (Button)found;
        found = view.findViewById(R.id.daysFriday);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.daysFriday)");
        this.fridayButton = (Button)found;
        found = view.findViewById(R.id.daysSaturday);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.daysSaturday)");
        this.saturdayButton = (Button) found;
    }
}
