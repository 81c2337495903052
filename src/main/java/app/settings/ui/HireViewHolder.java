/*
 * Holds the views of one hire row in a RecyclerView list, found once when the holder is built,
 * together with the hire and list position last bound to it. Code elsewhere reads the views
 * through getters and calls setItem and setBoundPosition while binding; getItem throws until
 * setItem has run.
 */
package app.settings.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.taximeter.Hire;
import com.fenmemex.taximeter.R;

import kotlin.jvm.internal.Intrinsics;

public final class HireViewHolder extends RecyclerView.ViewHolder {
    private final CardView cardView;
    private final ImageButton chargeButton;
    private final EditText hireEditText;
    private final TextView labelView;
    public Hire hire;
    private int position;
    private final ImageButton printButton;
    private final ImageButton resumeButton;
    private final TextView subtextView;

    @Override
    public String toString() {
        // Appends the subtext view's current text in quotes, so log output shows which row the
        // holder displays.
        return super.toString() + " '" + this.subtextView.getText() + "'";
    }

    public final CardView getCardView() {
        return this.cardView;
    }

    public final ImageButton getChargeButton() {
        return this.chargeButton;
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

    public final Hire getItem() {
        Hire item = this.hire;
        if (item != null) {
            return item;
        }
        // Throws when no hire has been bound, so the return below is never reached and callers
        // never receive null from this method.
        Intrinsics.throwUninitializedProperty("mItem");
        return null;
    }

    public final int getBoundPosition() {
        return this.position;
    }

    public final ImageButton getPrintButton() {
        return this.printButton;
    }

    public final ImageButton getResumeButton() {
        return this.resumeButton;
    }

    public final void setItem(Hire item) {
        // A null hire is rejected here rather than stored, which keeps getItem's result non-null.
        Intrinsics.checkNotNullParameter(item, "<set-?>");
        this.hire = item;
    }

    public final void setBoundPosition(int position) {
        // Stored as given with no range check; it reads 0 until first set.
        this.position = position;
    }

    public HireViewHolder(View view) {
        super(view);
        // A null view throws here. Each lookup below also throws if the layout lacks that id, and
        // each cast assumes the id belongs to a view of the matching widget type.
        Intrinsics.checkNotNull(view);
        View found = view.findViewById(R.id.cv);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.cv)");
        this.cardView = (CardView)found;
        found = view.findViewById(R.id.label);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.label)");
        this.labelView = (TextView)found;
        found = view.findViewById(R.id.subtext);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.subtext)");
        this.subtextView = (TextView)found;
        found = view.findViewById(R.id.charge);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.charge)");
        this.chargeButton = (ImageButton)found;
        found = view.findViewById(R.id.print);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.print)");
        this.printButton = (ImageButton)found;
        found = view.findViewById(R.id.resume);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.resume)");
        this.resumeButton = (ImageButton)found;
        found = view.findViewById(R.id.hireEdit);
        Intrinsics.checkNotNullExpressionValue(found, "view!!.findViewById(R.id.hireEdit)");
        this.hireEditText = (EditText) found;
    }
}
