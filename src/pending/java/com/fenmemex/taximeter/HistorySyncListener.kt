package com.fenmemex.taximeter

import android.util.Log
import android.widget.Toast
import com.google.firebase.database.a_2
import kotlin.jvm.internal.Ref
import x6.b_2
import x6.i_2

class HistorySyncListener(private val listRef: Ref.ObjectRef<ArrayList<Hire>?> , private val activity: HistoryListActivity  ) : i_2 {
    override fun a(databaseError: b_2) {

    }

    /**
     * Each child that maps to a Hire is merged by id, and the full list is saved again after every
     * merged hire.
     */
    override fun b(dataSnapshot: a_2) {

        try {


            for (noteSnapshot in dataSnapshot.c()) {
                val hire = noteSnapshot.f<Hire>(Hire::class.java)
                if (hire != null) {
                    // When listRef.element is null nothing is merged, yet saveHires still receives
                    // that null.
                    val hireList = listRef.element
                    var found = false
                    // Replace the stored hire with the same id, otherwise append it
                    hireList?.let {
                        for (i: Int in 0 until it.size) {
                            val valueh: Hire = it[i] as Hire
                            if (valueh.id == hire.id) {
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
                    activity.hireDb!!.saveHires(listRef.element)
                }
            }
        } catch (e: Exception) {


        }
        // These run whether or not the loop threw; hires saved before a failure stay saved.
        Toast.makeText(activity.appContext, "Sync completed", Toast.LENGTH_LONG).show();
        activity.onMethodChanged()
        activity.listAdapter!!.j()
    }

}
