/*
 * Binds a list of SettingsItem entries to rows of an adapter view. Each row is inflated once from
 * list_item_settings, and its icon and title views are stored in a ViewHolder kept as the row's
 * tag. When a row is recycled, getView reuses that holder and only sets the icon resource and the
 * title.
 */
package app.settings.ui

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.fenmemex.taximeter.R

/**
 * The list is kept by reference, not copied, and every element must be a SettingsItem, or getView
 * throws ClassCastException.
 */
class SettingsAdapter(context: Activity, itemList: ArrayList<Any>): BaseAdapter() {

    private val activity = context

    private val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private val items = itemList

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are just positions, so an id moves to another item when the list changes.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        val holder: ViewHolder

        if (convertView == null) {
            holder = ViewHolder()
            view = inflater.inflate(R.layout.list_item_settings, null)

            holder.imageView = view.findViewById(R.id.imgViewIcon) as ImageView
            holder.titleView = view.findViewById(R.id.txtViewTitle) as TextView

            view.tag = holder
        } else {
            // A recycled row is assumed to come from this adapter, since its tag is cast straight
            // to ViewHolder.
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        val settingsItem = items[position] as SettingsItem
        // The icon field is used as a drawable resource id.
        holder.imageView!!.setImageResource(settingsItem.icon)
        holder.titleView!!.text = settingsItem.title

        return view
    }

    class ViewHolder {
        var imageView: ImageView? = null
        var titleView: TextView? = null
    }
}
