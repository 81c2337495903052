/*
 * Shows the stored Call records in a RecyclerView, either as a single list or as a grid, with the
 * column count passed in through the fragment's arguments. newInstance puts the count into a
 * Bundle, onCreate reads it back, and onCreateView inflates the layout, opens a PTDatabase and
 * attaches the layout manager and adapter. The host context must implement
 * OnListFragmentInteractionListener. onAttach, which Android runs before onCreateView, captures
 * the host as the listener, so the adapter gets it, and onDetach clears it again.
 */
package com.fenmemex.taximeter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A fragment representing a list of Items.
 *
 *
 * Activities containing this fragment MUST implement the [OnListFragmentInteractionListener]
 * interface.
 */
class CallFragment : Fragment() {

    /**
     * Stays 1 (a plain list) when there are no arguments. If the bundle lacks the key, getInt
     * gives 0, which the layout choice also treats as a list.
     */
    private var columnCount = 1

    private var database: PTDatabase? = null

    private var listener: OnListFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_call_list, container, false)
        // A new PTDatabase is made each time the view is created, using the context the fragment
        // is attached to.
        database = PTDatabase(context)
        // Set the adapter
        if (view is RecyclerView) {
            // The list is set up only if the inflated root is itself a RecyclerView. With any
            // other root, the view is returned with no adapter.
            with(view) {
                layoutManager = when {
                    // Counts of 0 or less also give a list, so only 2 or more give a grid, e.g. 3
                    // gives three columns.
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }

                // If the call list is null, no adapter is set and the RecyclerView stays empty.
                if (database!!.arrayListCall != null) {
                    adapter = MyCallRecyclerViewAdapter(database!!.arrayListCall, listener)

                }
            }
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails as soon as the fragment is attached,
        // not later when an item is used.
        if (context is OnListFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Dropped so the fragment holds no reference to the host after detaching.
        listener = null
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnListFragmentInteractionListener {
        /**
         * The item may be null, so implementations must handle that case.
         */
        fun onListFragmentInteraction(item: Call?)
    }

    companion object {

        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int) =
            CallFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_COLUMN_COUNT, columnCount)
                }
            }
    }
}
