/*
 * Holds the views of one tariff row in a RecyclerView list. The constructor looks up the card,
 * label, subtext and icon by their tariff ids in the row view once, and the getters hand the
 * adapter those views so it can fill them without searching again. The row index is stored with
 * setItemPosition and read back with getItemPosition, and it is 0 until set.
 */
package app.settings.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmemex.taximeter.R;

import kotlin.jvm.internal.Intrinsics;

public final class TariffViewHolder2 extends RecyclerView.ViewHolder {
    private final CardView cardView;
    private final ImageView iconView;
    private final TextView labelView;
    private int position;
    private final TextView subtextView;

    public TariffViewHolder2(View view) {
        super(view);
        Intrinsics.checkNotNullParameter(view, "view");
        // Each id must exist in the layout: a missing one fails its not-null check rather than
        // leaving a null field, and a view of the wrong type fails the cast.
        View card = view.findViewById(R.id.cvTariff);
        Intrinsics.checkNotNullExpressionValue(card, "view.findViewById(R.id.cvTariff)");
        this.cardView = (CardView) card;
        View label = view.findViewById(R.id.labelTariff);
        Intrinsics.checkNotNullExpressionValue(label, "view.findViewById(R.id.labelTariff)");
        this.labelView = (TextView) label;
        View subtext = view.findViewById(R.id.subtextTariff);
        Intrinsics.checkNotNullExpressionValue(subtext, "view.findViewById(R.id.subtextTariff)");
        this.subtextView = (TextView) subtext;
        View icon = view.findViewById(R.id.iconTariff);
        Intrinsics.checkNotNullExpressionValue(icon, "view.findViewById(R.id.iconTariff)");
        this.iconView = (ImageView) icon;
    }

    public final CardView getCardView() {
        return this.cardView;
    }

    public final TextView getSubtextView() {
        return this.subtextView;
    }

    public final ImageView getIconView() {
        return this.iconView;
    }

    public final TextView getLabelView() {
        return this.labelView;
    }

    public final int getItemPosition() {
        return this.position;
    }

    public final void setItemPosition(int position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // Adds the subtext's current text, in quotes, after the default description.
        return super.toString() + " '" + this.subtextView.getText() + "'";
    }
}
