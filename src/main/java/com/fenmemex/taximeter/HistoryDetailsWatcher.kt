/*
 * Copies each edit of the details text into the holder's hire, then saves that hire locally and
 * sends it through the activity's remote update.
 */
package com.fenmemex.taximeter

import android.text.Editable
import android.text.TextWatcher
import app.settings.ui.HireViewHolder

class HistoryDetailsWatcher(private val holder: HireViewHolder, private val activity: HistoryListActivity) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        holder.item.details = s.toString()
        // This runs after every change to the text, so each keystroke causes one local save and
        // one remote update. hireDb must already be set or this throws.
        activity.hireDb!!.updateHire(holder.item)
        activity.updateHireRemote(holder.item)
    }
}
