/*
 * Holds the views of one booking row in a RecyclerView list. The constructor looks up the card,
 * label, subtext and hire edit field in the row view once, and the getters give them to the
 * adapter so it can fill them without searching again. The Booking shown in the row must be stored
 * with setItem before getItem is read, or the read throws. setPosition records the row index.
 */
package app.settings.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.taximeter.Booking;
import com.fenmemex.taximeter.R;

import kotlin.jvm.internal.Intrinsics;

public final class BookingViewHolder extends RecyclerView.ViewHolder {
    private final CardView cardView;
    private int position;
    private final TextView subtextView;
    private final EditText hireEditText;
    /**
     * Public, but meant to be read through getItem, which rejects the null this field holds until
     * setItem runs.
     */
    public Booking item;
    private final TextView labelView;

    public BookingViewHolder(View view) {
        super(view);
        Intrinsics.checkNotNull(view);
        // Each id must exist in the row layout: a missing one fails its not-null check instead of
        // leaving a null field, and a view of another type fails the cast.
        View card = view.findViewById(R.id.cv);
        Intrinsics.checkNotNullExpressionValue(card, "view!!.findViewById(R.id.cv)");
        this.cardView = (CardView) card;
        View label = view.findViewById(R.id.label);
        Intrinsics.checkNotNullExpressionValue(label, "view!!.findViewById(R.id.label)");
        this.labelView = (TextView) label;
        View subtext = view.findViewById(R.id.subtext);
        Intrinsics.checkNotNullExpressionValue(subtext, "view!!.findViewById(R.id.subtext)");
        this.subtextView = (TextView) subtext;
        View hireEdit = view.findViewById(R.id.hireEdit);
        Intrinsics.checkNotNullExpressionValue(hireEdit, "view!!.findViewById(R.id.hireEdit)");
        this.hireEditText = (EditText) hireEdit;
    }

    public final CardView getCardView() {
        return this.cardView;
    }

    public final TextView getSubtextView() {
        return this.subtextView;
    }

    public final EditText getHireEditText() {
        return this.hireEditText;
    }

    public final TextView getLabelView() {
        return this.labelView;
    }

    public final Booking getItem() {
        Booking booking = this.item;
        if (booking != null) {
            return booking;
        }
        // Throws an uninitialized-property exception naming mItem when setItem has not run yet, so
        // the return after it is never reached.
        Intrinsics.throwUninitializedPropertyAccessException("mItem");
        return null;
    }

    public final void setItem(Booking booking) {
        Intrinsics.checkNotNullParameter(booking, "<set-?>");
        this.item = booking;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // Puts the subtext's current text in quotes after the default description, so rows can be
        // told apart in printed output.
        return super.toString() + " '" + this.subtextView.getText() + "'";
    }
}
