/*
 * Shows the signed-in driver's bookings in a list, newest first, with an optional banner ad below
 * it. onCreate picks the theme from preferences, builds locale-specific resources, attaches an
 * inline adapter that reads mListItems, and requests the banner. Each onResume calls loadBookings,
 * which resets mListItems and runs a one-time Firebase query. BookingValueListener then writes
 * each matching booking into TaxiDataStore (update, else add), appends it to the list, sorts the
 * list and refreshes the adapter. Long-pressing a card offers to delete that booking, and tapping
 * it opens BookingActivity with the booking's id.
 */
package com.fenmemex.taximeter

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import androidx.preference.PreferenceManager
import app.settings.ui.BookingViewHolder
import app.settings.ui.TaxiDataStore
import app.settings.ui.TaximeterUtils
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.Calendar
import java.util.Locale

class BookingListActivity : AppCompatActivity() {
    companion object {
        private fun handleInitResult(initResult: InitializationStatus) {

        }

        // Newest bookings first
        private fun compareByCreated(booking: Booking, other: Booking): Int {
            // The sign is reversed so that the larger created value sorts first: with created 200
            // and 100 the diff is 100, the result is -1, and the 200 booking comes before the 100
            // one.
            val diff = booking.created - other.created
            return when {
                diff < 0 -> 1
                diff > 0 -> -1
                else -> 0
            }
        }
    }

    private var recyclerView: RecyclerView? = null
    /**
     * Backing list for the adapter, which reads it by position on every call. loadBookings swaps
     * in a new instance, and the adapter only sees the new contents after notifyDataSetChanged.
     */
    private lateinit var mListItems: ArrayList<Booking>
    private var context: Context? = null
    private var extras: Bundle? = null
    /**
     * Set as a side effect of createLocalizedResources and kept alongside the Resources it
     * returns.
     */
    private var localizedContext: Context? = null
    private var adapter: RecyclerView.Adapter<BookingViewHolder>? = null
    private var adContainer: FrameLayout? = null
    private var adView: AdView? = null
    private var bookingDatabase: TaxiDataStore? = null
    private lateinit var localizedResources: Resources
    private lateinit var locale: Locale
    private lateinit var mFirebaseAuth: FirebaseAuth
    private var preferences: SharedPreferences? = null
    /**
     * 0 selects the device's default locale. Any other value selects English.
     */
    private var printLanguage = 0
    private var messageToken: String = ""

    /**
     * Works on a copy of the current configuration, so the activity's own resources keep the
     * device locale. context must be non-null because of the !! dereference.
     */
    private fun createLocalizedResources(context: Context?, locale: Locale?): Resources {
        val configuration = context!!.resources.configuration
        val localeConfiguration = Configuration(configuration)
        localeConfiguration.setLocale(locale)
        localizedContext = context.createConfigurationContext(localeConfiguration)
        return localizedContext!!.resources
    }

    private fun sortBookings() {
        // sortWith is stable, so bookings with equal created values keep the order in which the
        // snapshot delivered them.
        mListItems.sortWith { a: Booking, b: Booking -> compareByCreated(a, b) }
    }

    private fun loadBookings() {
        // Bookings are loaded only when a user is signed in. The uid is used both as the query key
        // and for the per-booking check in the listener.
        val mFirebaseUser = mFirebaseAuth.currentUser
        if (mFirebaseUser != null) {
            val uid = mFirebaseUser.uid
            val myRef = FirebaseDatabase.getInstance().reference
            bookingDatabase!!.loadBookings()
            mListItems = ArrayList()
            // The list is replaced before the listener is attached, so each load starts empty and
            // only the snapshot's bookings fill it. With no signed-in user the previous list is
            // left as it was.
            // Bookings are stored flat under taxinet/bookings/<id>, so the driver's are found by driverId.
            myRef.child("taxinet").child("bookings").orderByChild("driverId").equalTo(uid).addListenerForSingleValueEvent(BookingValueListener(uid, this))
        }
    }

    private val adSize: AdSize
        private get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            // Converts pixels to dp for the adaptive banner. For example, 1080 px at density 2.75
            // gives 392.7, which is truncated to 392 dp.
            val adWidth = (outMetrics.widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    private fun loadAd() {
        // A missing key means ads are on. AD_TYPE 1 requests non-personalized ads, and any other
        // value sends a plain request.
        val spEnable = preferences!!.getBoolean("ADS_ENABLED", true)
        val spAdType = preferences!!.getInt("AD_TYPE", 0)
        if (spEnable) {
            val adRequest: AdRequest
            if (spAdType == 1) {
                // Request non-personalized ads
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
            } else {
                adRequest = AdRequest.Builder().build()
            }
            // The outer catch also covers setAdSize, so a failure there skips loadAd entirely.
            // Either failure leaves the container empty and the activity keeps running.
            try {
                adView!!.setAdSize(adSize)
                try {
                    adView!!.loadAd(adRequest)
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate and setContentView, or the inflated
        // views would use the manifest theme. Value 1 selects green, 2 selects blue, and any other
        // value leaves the default.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_list)
        val toolbar: Toolbar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // Enables the up arrow, whose android.R.id.home click is handled in onOptionsItemSelected.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        context = this
        extras = getIntent().getExtras()
        bookingDatabase = TaxiDataStore(context)
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        printLanguage = preferences!!.getInt("print_language", 0)
        mFirebaseAuth = FirebaseAuth.getInstance()
        locale = if (printLanguage == 0) {
            Locale.getDefault()
        } else {
            Locale.ENGLISH
        }
        localizedResources = createLocalizedResources(context, locale)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView!!.setItemAnimator(DefaultItemAnimator())
        val mLayoutManager = LinearLayoutManager(context)
        recyclerView!!.hasFixedSize()
        recyclerView!!.setLayoutManager(mLayoutManager)
        // Starts empty so getItemCount returns 0 until the first load in onResume fills the list.
        mListItems = ArrayList()
        messageToken = preferences!!.getString("message_token", "")!!
        adapter = object : RecyclerView.Adapter<BookingViewHolder>() {
            // Returning true consumes the long press, so the card's click listener does not also
            // open the detail screen. Both buttons share one listener, and onDeleteConfirmed acts
            // only on BUTTON_POSITIVE.
            private fun showDeleteDialog(activity: BookingListActivity, holder: BookingViewHolder, listAdapter: RecyclerView.Adapter<BookingViewHolder>, view: View?): Boolean {
                val dialogClickListener =
                        DialogInterface.OnClickListener { dialog: DialogInterface, which: Int -> onDeleteConfirmed(activity, holder, listAdapter, dialog, which) }
                val builder = AlertDialog.Builder(context)
                builder.setMessage(activity.getString(R.string.deleteMsg))
                        .setPositiveButton(activity.getString(R.string.yes), dialogClickListener)
                        .setNegativeButton(activity.getString(R.string.no), dialogClickListener).show()
                return true
            }

            private fun onDeleteConfirmed(activity: BookingListActivity, holder: BookingViewHolder, listAdapter: RecyclerView.Adapter<BookingViewHolder>, dialog: DialogInterface, which: Int) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The row is removed from the list only when the store reports success.
                    // Otherwise both the list and the display stay unchanged.
                    if (bookingDatabase!!.removeBooking(holder.item.id)) {
                        mListItems.remove(holder.item)
                        listAdapter.notifyDataSetChanged()
                    }
                }
            }

            private fun openBookingDetail(activity: BookingListActivity, holder: BookingViewHolder, view: View) {
                val intent = Intent(context, BookingActivity::class.java)
                intent.putExtra("ID", holder.item.id)
                // When BookingActivity returns, this activity's onResume runs again, which reloads
                // the list from Firebase.
                activity.startActivityForResult(intent, 205)
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookingViewHolder {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_booking, parent, false)
                return BookingViewHolder(view)
            }

            override fun getItemCount(): Int {
                return mListItems.size
            }

            override fun onBindViewHolder(holder: BookingViewHolder, position: Int) {
                holder.setPosition(holder.adapterPosition)
                // The holder's current adapterPosition is used rather than the position parameter
                // to pick the item.
                val item = mListItems[holder.adapterPosition]
                holder.item = item
                var sText: String?
                sText = "${getString(R.string.from)}: ${holder.item.pickAddress}\n${getString(R.string.to)}: ${holder.item.dropAddress}"
                holder.labelView.setText(sText)
                var status = getString(R.string.not_available)
                // Status codes 0 to 5 map to failed, success, not dispatched, on route, on board
                // and cancelled. Any other value shows not available.
                if (holder.item.bookingStatus == 0) status = getString(R.string.failed) else if (holder.item.bookingStatus == 1) status = getString(R.string.success) else if (holder.item.bookingStatus == 2) status = getString(R.string.not_dispatched) else if (holder.item.bookingStatus == 3) status = getString(R.string.onroute) else if (holder.item.bookingStatus == 4) status = getString(R.string.onboard) else if (holder.item.bookingStatus == 5) status = getString(R.string.cancelled)
                val startTime = Calendar.getInstance()
                // fromTime is read as epoch milliseconds.
                startTime.setTimeInMillis(holder.item.fromTime)
                sText = "${getString(R.string.booked_on)}: ${TaximeterUtils.formatAlarmDate(context, startTime)} ${TaximeterUtils.formatAlarmTime(context, startTime)}\n${getString(R.string.status)}: $status"
                holder.subtextView.setText(sText)
                val currentActivity = this@BookingListActivity

                // Listeners are reassigned on every bind, so a recycled card always acts on the
                // booking it currently shows.
                holder.cardView.setOnLongClickListener { view -> showDeleteDialog(currentActivity, holder, this, view) }
                holder.cardView.setOnClickListener { view -> openBookingDetail(currentActivity, holder, view) }
                // The hire field of the shared list item layout is hidden in this list.
                holder.hireEditText.setVisibility(View.GONE)
            }
        }
        recyclerView!!.setAdapter(adapter)
        // AdMob Banner Section
        MobileAds.initialize(this) { initResult: InitializationStatus -> handleInitResult(initResult) }
        adContainer = findViewById<FrameLayout>(R.id.adView_container)
        adView = AdView(this)
        adView!!.setAdUnitId(getString(R.string.banner_ad_unit_id))
        // The AdView is placed in the container before loadAd sets its size and issues the
        // request.
        adContainer!!.addView(adView)
        loadAd()
        // End AdMob Banner Section
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first start after onCreate and on every return to the screen, so the list is
        // rebuilt from the server each time.
        loadBookings()
    }

    /**
     * Holds the activity directly and writes into its fields, so results land in whatever list
     * loadBookings most recently installed.
     */
    private class BookingValueListener(private val uid: String, private val activity: BookingListActivity) : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            try {
                for (bookingSnapshot in dataSnapshot.children) {
                    // A child that does not convert is skipped alone, so the rest are still read.
                    val booking = try { bookingSnapshot.getValue(Booking::class.java) } catch (e: Exception) { null }
                    if (booking != null) {
                        // Repeats the query's driverId filter, so a child with a different
                        // driverId is neither stored nor listed.
                        if (uid == booking.driverId) {
                            // Acts as an upsert: the booking is inserted only when updateBooking
                            // reports that it did not update one.
                            if (!activity.bookingDatabase!!.updateBooking(booking)) {
                                activity.bookingDatabase!!.addBooking(booking)
                            }
                            activity.mListItems.add(booking)
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
            // Sorting and the refresh run even if the loop stops early, so whatever was added
            // before the failure is still shown.
            activity.sortBookings()
            activity.adapter!!.notifyDataSetChanged()
        }

        /**
         * On cancellation nothing is sorted or refreshed, so the adapter is not notified of the
         * empty list that loadBookings installed.
         */
        override fun onCancelled(error: DatabaseError) {
        }
    }
}
