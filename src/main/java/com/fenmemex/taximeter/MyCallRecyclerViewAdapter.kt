/*
 * Inflates one fragment_call row per holder and fills it with a call's id and name when bound. The
 * holder looks up its two text views once.
 */
package com.fenmemex.taximeter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows the stored calls of CallFragment, one row each (id and name); a tap hands the call to the
 * fragment's listener.
 */
class MyCallRecyclerViewAdapter(
    private val values: ArrayList<Call>?,
    private val listener: CallFragment.OnListFragmentInteractionListener?
) : RecyclerView.Adapter<MyCallRecyclerViewAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_call, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Only reached when getItemCount is above zero, which needs a non-null list.
        val item = values!![position]
        holder.idView.text = item.id.toString()
        holder.contentView.text = item.name
        // Set again on every bind because holders are reused for other calls; a null listener
        // ignores taps.
        holder.itemView.setOnClickListener { listener?.onListFragmentInteraction(item) }
    }

    override fun getItemCount(): Int = values?.size ?: 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val idView: TextView = view.findViewById(R.id.item_number)
        val contentView: TextView = view.findViewById(R.id.content)
    }
}
