/*
 * Binds the fragment's hire list into history rows, reading the list, currency settings and
 * preferences straight from the HiresFragment it holds. Each bind formats the fare headline and,
 * when tax applied, a tax line, followed by duration, distance and start and end times, then wires
 * the row's actions. Print serializes the hire to JSON for PrintActivity. A row tap copies the
 * hire's flags onto the fragment before saving a bill, and resume returns the hire id to the
 * calling activity. A long press, unless the security-key preference is on, offers deleting one
 * hire or every listed hire and then reloads the fragment's list.
 */
package com.fenmemex.taximeter

import android.app.Activity.RESULT_OK
import android.content.DialogInterface
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.util.Calendar
import java.util.Locale

/**
 * The adapter keeps no list of its own: item count and binding both read fragment.mListItems, so
 * changes to that list appear only after the adapter is notified.
 */
internal class HiresAdapter(private val fragment: HiresFragment) : RecyclerView.Adapter<HireViewHolder>() {

    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HireViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_history, parent, false)
        return HireViewHolder(view)
    }

    public override fun onBindViewHolder(holder: HireViewHolder, position: Int) {
        // Position and item both come from adapterPosition rather than the position argument, and
        // mPosition later decides whether the resume button shows.
        holder.mPosition=holder.adapterPosition
        val list = fragment.mListItems!!
        holder.mItem = list[holder.adapterPosition]
        val hireStarted = Calendar.getInstance()
        hireStarted.timeInMillis = holder.mItem.longStarted
        val hireEnded = Calendar.getInstance()
        hireEnded.timeInMillis = holder.mItem.longEnded
        // With tax active, the headline total is charge plus taxCharge; for example, charge 10.0
        // and taxCharge 1.5 pass 11.5 to getDecimalString. Otherwise only charge is shown.
        if (holder.mItem.taxActive) {
            holder.mIdView.text = String.format(Locale.getDefault(), "%s: %s%s%s", fragment.context!!.getString(R.string.total_fare), fragment.currency, CommonMethods.getDecimalString(holder.mItem.charge + holder.mItem.taxCharge,fragment.currencyDecimal, Locale.getDefault()), fragment.cent)
        } else {
            holder.mIdView.text = String.format(Locale.getDefault(), "%s: %s%s%s",fragment.context!!.getString(R.string.total_fare), fragment.currency, CommonMethods.getDecimalString(holder.mItem.charge, fragment.currencyDecimal, Locale.getDefault()), fragment.cent)
        }
        // Timestamps are in milliseconds, so integer division gives whole seconds; for example,
        // 125400 ms becomes 125 and the fraction is dropped.
        val duration = (holder.mItem.longEnded - holder.mItem.longStarted) / 1000
        // A distanceMes of 0 selects the km label, and any other value selects the mile label.
        val distanceMeasure: String = if (holder.mItem.distanceMes == 0) {
            fragment.context!!.getString(R.string.km)
        } else {
            fragment.context!!.getString(R.string.mile)
        }
        // The tax branch puts a tax line before the same period, distance, start and end lines
        // that the other branch shows.
        if (holder.mItem.taxActive) {
            holder.mContentView.text = String.format(Locale.getDefault(), "%s : %s%s%s\n%s : %s %s\n%s : %s %s\n%s : %s\n%s : %s",
                    fragment.context!!.getString(R.string.tax), fragment.currency,
                    CommonMethods.getDecimalString(holder.mItem.taxCharge, fragment.currencyDecimal,
                            Locale.getDefault()), fragment.cent, fragment.context!!.getString(R.string.period),
                    CommonMethods.secsToTime(duration, 0), CommonMethods.getTimeRange(duration, fragment.context!!),
                    fragment.context!!.getString(R.string.distance),
                    CommonMethods.getDecimalString(holder.mItem.distance, fragment.distanceDecimal,
                            Locale.getDefault()), distanceMeasure, fragment.context!!.getString(R.string.start_time),
                    CommonMethods.customTimeString(fragment.context, hireStarted, 0),
                    fragment.context!!.getString(R.string.end_time),
                    CommonMethods.customTimeString(fragment.context, hireEnded, 0))
        } else {
            holder.mContentView.text = String.format(Locale.getDefault(), "%s : %s %s\n" +
                    "%s : %s %s\n" + "%s : %s\n" + "%s : %s",
                    fragment.context!!.getString(R.string.period),
                    CommonMethods.secsToTime(duration, 0), CommonMethods.getTimeRange(duration,
                    fragment.context!!), fragment.context!!.getString(R.string.distance),
                    CommonMethods.getDecimalString(holder.mItem.distance,
                            fragment.distanceDecimal, Locale.getDefault()), distanceMeasure,
                    fragment.context!!.getString(R.string.start_time),
                    CommonMethods.customTimeString(fragment.context, hireStarted, 0),
                    fragment.context!!.getString(R.string.end_time),
                    CommonMethods.customTimeString(fragment.context, hireEnded, 0))
        }
        holder.mPrint.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The currency and cent strings travel with the hire so the print screen can
                // format amounts the same way.
                val printIntent = Intent(fragment.context, PrintActivity::class.java)
                printIntent.putExtra("CURRENCY", fragment.currency)
                printIntent.putExtra("CENT", fragment.cent)
                val gson = Gson()
                // A serialization failure is swallowed, so PrintActivity still starts, but without
                // the HIRE extra.
                try {
                    printIntent.putExtra("HIRE", gson.toJson(holder.mItem))
                } catch (e: Exception) {
                }
                fragment.context!!.startActivity(printIntent)
            }
        })
        holder.mCView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                if (fragment.preferences!!.getBoolean("sec_key_enable", false)) {
                    Toast.makeText(fragment.context, R.string.title_key,
                            Toast.LENGTH_SHORT).show()
                } else {
                    // Only the positive button deletes; the negative button shares this listener,
                    // matches no branch of the when and does nothing.
                    val dialogClickListener = DialogInterface.OnClickListener { dialog, which ->
                        when (which) {
                            DialogInterface.BUTTON_POSITIVE -> {
                                // The list reloads only when the database reports that the delete
                                // succeeded.
                                val result = PTDatabase(fragment.context).deleteHire(holder.mItem.id)
                                if (result) {
                                    fragment.updateView()
                                }
                            }
                        }
                    }
                    val builder = AlertDialog.Builder(fragment.context!!)
                    builder.setMessage(fragment.context!!.getString(R.string.deleteMsg)).setPositiveButton(fragment.context!!.getString(R.string.yes), dialogClickListener)
                            .setNegativeButton(fragment.context!!.getString(R.string.no), dialogClickListener).show()
                }
                return true
            }
        })
        holder.mCView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The tapped hire's print strings, end time and active flags are copied onto the
                // fragment before saveBill, which runs only if filePermission reports storage
                // access for the bill request.
                fragment.getPrintStrings(holder.mItem)
                fragment.hireEnded = holder.mItem.longEnded
                fragment.initialActive = holder.mItem.initialActive
                fragment.distanceActive = holder.mItem.distanceActive
                fragment.waitActive = holder.mItem.waitActive
                fragment.minActive = holder.mItem.minActive
                fragment.maxActive = holder.mItem.maxActive
                fragment.taxActive = holder.mItem.taxActive
                fragment.extrasActive = holder.mItem.extrasActive
                if (fragment.filePermission(fragment.REQUEST_PERMISSIONS_STORAGE_BILL)) {
                    fragment.saveBill()
                }
            }
        })
        holder.mResume.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val resultIntent= Intent()
                // The hire id goes back to whoever started this activity, with RESULT_OK, and the
                // activity then closes.
                resultIntent.putExtra("ID", holder.mItem.id)
                fragment.activity!!.setResult(RESULT_OK, resultIntent)
                fragment.activity!!.finish()
            }
        })
        // Rows are recycled, so visibility is set in both branches; otherwise a reused row could
        // keep a resume button it should not show.
        if (holder.mPosition==0) {
            holder.mResume.visibility=View.VISIBLE
        } else {
            holder.mResume.visibility=View.GONE
        }
        // Replaces the long-click listener set above
        holder.mCView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // When the sec_key_enable preference is true, deletion is blocked and only a toast
                // appears.
                if (fragment.preferences!!.getBoolean("sec_key_enable", false)) {
                    Toast.makeText(fragment.context, R.string.title_key,
                            Toast.LENGTH_SHORT).show()
                } else {
                    // Item 0 deletes only this row's hire, and item 1 deletes every hire in the
                    // fragment's current list.
                    val items = arrayOf<CharSequence>(fragment.getString(R.string.deleteMsg), fragment.getString(R.string.deleteMsgList))
                    val builder = AlertDialog.Builder(fragment.context!!)
                    builder.setItems(items, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, item: Int) {
                            var result: Boolean
                            when (item) {
                                0 -> {
                                    result = PTDatabase(fragment.context).deleteHire(holder.mItem.id)
                                    if (result) {
                                        fragment.updateView()
                                    }
                                }
                                1 -> {
                                    // The list is reloaded first so the ids removed are those
                                    // currently stored. Each id is then deleted through the
                                    // fragment's aPTDatabase, and each result overwrites the last,
                                    // so the final reload runs whatever they were.
                                    fragment.updateView()
                                    if (fragment.mListItems!!.size > 0) {
                                        val size = fragment.mListItems!!.size
                                        for (i in 0 until size) {
                                            result = fragment.aPTDatabase!!.deleteHire(fragment.mListItems!![i].id)
                                        }
                                    }
                                    // Reloads so the view reflects the deletions.
                                    fragment.updateView()
                                }
                            }
                        }
                    })
                    builder.show()
                }
                return true
            }
        })
    }

    /**
     * Returns 0 while the fragment's list is null, so no row binds before the list loads.
     */
    override fun getItemCount(): Int {
        var size = 0
        if (fragment.mListItems != null) {
            size = fragment.mListItems!!.size
        }
        return size
    }
}
