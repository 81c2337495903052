/*
 * Holds one hire row's card, label and subtext, its charge, print and resume buttons, and a detail
 * edit field. It also holds the Hire item bound to the row and its position. The constructor takes
 * a nullable view but asserts it is not null, so passing null throws at construction.
 */
package com.fenmemex.taximeter

import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.ViewHolder] that should be returned from [.onCreateViewHolder].
 */
class HireViewHolder(view: View?) : RecyclerView.ViewHolder(view!!) {

    val mCView: CardView = view!!.findViewById<CardView>(R.id.cv)
    val mIdView: TextView = view!!.findViewById<TextView>(R.id.label)
    val mContentView: TextView = view!!.findViewById<TextView>(R.id.subtext)
    val mCharge: ImageButton = view!!.findViewById<ImageButton>(R.id.charge)
    val mPrint: ImageButton = view!!.findViewById<ImageButton>(R.id.print)
    val mResume: ImageButton = view!!.findViewById<ImageButton>(R.id.resume)
    val mDetailEdit: EditText = view!!.findViewById<EditText>(R.id.hireEdit)
    /**
     * Set by binding code; reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mItem: Hire

    var mPosition: Int = 0


    override fun toString(): String {
        return super.toString() + " '" + mContentView.text + "'"
    }
}
