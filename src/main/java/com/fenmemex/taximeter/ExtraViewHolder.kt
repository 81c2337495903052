/*
 * Holds the card, label, subtext and icon views of one list row, found by their tariff ids once
 * when the holder is made. Binding code can then set them without searching the row again.
 * mPosition is a writable slot for the row's index.
 */
package com.fenmemex.taximeter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.ViewHolder] that should be returned from [.onCreateViewHolder].
 */
class ExtraViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val mCView: CardView = view.findViewById<CardView>(R.id.cvTariff)
    val mIdView: TextView = view.findViewById<TextView>(R.id.labelTariff)
    val mContentView: TextView = view.findViewById<TextView>(R.id.subtextTariff)
    val mIcon: ImageView = view.findViewById<ImageView>(R.id.iconTariff)

    var mPosition: Int = 0

    /**
     * Adds the subtext's current text, which helps when logging.
     */
    override fun toString(): String {
        return super.toString() + " '" + mContentView.text + "'"
    }
}
