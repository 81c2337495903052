/*
 * Finds the six text views of a hire row once, when the holder is made, so binding a reused row
 * only sets their text.
 */
package com.fenmemex.taximeter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of a `fragment_hire` row, as bound by the row adapter kept in HiresFragment.
 */
class HireRowViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
    val idView: TextView = mView.findViewById(R.id.hireId)
    val startView: TextView = mView.findViewById(R.id.hireStart)
    /**
     * Shows the time taken, although its view id is hirePeriod.
     */
    val timeTakenView: TextView = mView.findViewById(R.id.hirePeriod)
    val distanceView: TextView = mView.findViewById(R.id.hireDistance)
    val chargeView: TextView = mView.findViewById(R.id.hireCharge)
    val notesView: TextView = mView.findViewById(R.id.hireNotes)
}
