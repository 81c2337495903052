/*
 * Merges hires from a Firebase snapshot into the activity's hire list and local database, then
 * shows a toast and refreshes the activity's summary and list. onDataChange walks each child of
 * the snapshot. It replaces a stored hire that has the same id at its old index, or appends the
 * hire when the id is new.
 */
package com.fenmemex.taximeter

import android.util.Log
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * hires is a var so that a null list can be replaced by a new one. That new list is kept only in
 * this listener.
 */
class HistorySyncListener(private var hires: ArrayList<Hire>?, private val activity: HistoryListActivity  ) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {

        try {


            for (noteSnapshot in dataSnapshot.children) {
                val hire = noteSnapshot.getValue(Hire::class.java)
                if (hire != null) {
                    // With no local hires stored yet, the cloud hires go into a new list.
                    if (hires == null) hires = ArrayList()
                    val hireList = hires
                    var found = false
                    // Replace the stored hire with the same id, otherwise append it
                    hireList?.let {
                        for (i: Int in 0 until it.size) {
                            if (it[i].id == hire.id) {
                                hireList.removeAt(i)
                                hireList.add(i, hire);
                                Log.d("INNOVE", i.toString() + " Appended");
                                found = true
                                break;

                            }
                        }
                        if (!found) {
                            hireList.add(hire)
                        }
                    }
                    // The whole list is saved once for each merged hire, so a snapshot of three
                    // hires writes the list three times.
                    activity.hireDb!!.saveHires(hires)
                }
            }
        } catch (e: Exception) {


        }
        // The catch swallows any exception, so this toast and refresh also run when merging
        // stopped partway. They then show the hires merged before the error.
        Toast.makeText(activity.appContext, "Sync completed", Toast.LENGTH_LONG).show();
        activity.refreshSummary()
        activity.listAdapter!!.notifyDataSetChanged()
    }

}
