/*
 * Lists tariffs or extras read once from the Firebase Realtime Database under "taxinet" and lets
 * the user copy one into local storage. The intent's "MODE" extra picks which list is used, and
 * every branch reads it again through bundle!!, so the screen needs intent extras. onCreate builds
 * an anonymous adapter over the two shared lists, starts loadItems, then sets up a banner ad. The
 * query callback refills the list and notifies the adapter, and the filter menu either reloads or
 * sorts by distance. A tap stores a copy of the item with a new id and closes the screen.
 */
package com.fenmemex.taximeter

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.MobileAds
import androidx.preference.PreferenceManager
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import app.settings.ui.TariffViewHolder2
import app.settings.ui.TaxiDataStore
import app.settings.ui.TaximeterUtils

class CloudListActivity : AppCompatActivity() {
    private var context: Context? = null

    private var bundle: Bundle? = null
    /**
     * Local storage that receives the picked item; it is also read on each tap to count what is
     * already stored.
     */
    private var store: TaxiDataStore? = null
    /**
     * Anonymous adapter built in onCreate; the query callbacks and the filter dialog call
     * notifyDataSetChanged on it.
     */
    private var adapter: RecyclerView.Adapter<TariffViewHolder2>? = null

    // List of tariff / extra items
    private var tariffs: ArrayList<Tariff>? = null
    private var extras: ArrayList<Extra>? = null

    // Current location
    private var latitude = 0.0
    private var longitude = 0.0

    private var preferences: SharedPreferences? = null
    private var adContainer: FrameLayout? = null
    private var adView: AdView? = null

    /**
     * Reference point for sortLists; it keeps latitude and longitude 0.0 unless onCreate copies
     * both intent coordinates into it.
     */
    private val location = Location("")

    /**
     * Converts the screen width from pixels to dp for the adaptive banner, e.g. 1080 px at density
     * 2.75 gives 392.7, truncated to 392 dp.
     */
    private fun createAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        val adWidthPixels = outMetrics.widthPixels.toFloat()

        val adWidth = (adWidthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this, adWidth
        )

    }

    /**
     * Needs preferences and adView already assigned, which is why onCreate calls it last; ads are
     * on unless ADS_ENABLED is false.
     */
    private fun loadAd() {
        // Are Ads enabled?
        val enableAds = preferences!!.getBoolean("ADS_ENABLED", true)
        val adType = preferences!!.getInt("AD_TYPE", 0)

        if (enableAds) {
            val adRequest: AdRequest

            // AD_TYPE 1 adds the "npa" = "1" extras bundle to the request; any other value builds
            // a plain request.
            if (adType == 1) {
                val nonPersonalizedAdsBundle = Bundle()
                nonPersonalizedAdsBundle.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, nonPersonalizedAdsBundle)
                    .build()
            } else {
                adRequest = AdRequest.Builder().build()
            }
            try {
                // The size has to be set on the AdView before loadAd, so a failure here returns
                // without requesting an ad.
                adView!!.setAdSize(createAdSize())
            } catch (e: Exception) {
                // Without an ad size nothing is loaded
                return
            }

            // Start loading the ad in the background.
            try {
                adView!!.loadAd(adRequest)
            } catch (e: Exception) {
                // Do nothing
            }

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it; 0 or any other value keeps the default theme.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1)
            setTheme(R.style.AppThemeGreen)
        else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2)
            setTheme(R.style.AppThemeBlue)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Null when the intent carries no extras, and every later bundle!! would then throw.
        bundle = intent.extras

        context = this@CloudListActivity

        store = TaxiDataStore(this@CloudListActivity)

        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager

        tariffs = ArrayList()
        extras = ArrayList()

        // Get coordinates
        latitude = bundle!!.getDouble("LATITUDE", 0.0)
        longitude = bundle!!.getDouble("LONGITUDE", 0.0)

        // Use the given coordinates only when both are set
        if (latitude != 0.0 && longitude != 0.0) {
            location.latitude = latitude
            location.longitude = longitude
        }


        adapter = object : RecyclerView.Adapter<TariffViewHolder2>() {
            // Copies the tapped item into local storage for the current mode, refusing once 10
            // items are already stored; a null result from the load counts as an empty list.
            private fun onItemClicked(view: View, viewHolder: TariffViewHolder2) {
                val store: TaxiDataStore
                if (bundle!!.getString("MODE", "") == "tariff") {
                    store = this@CloudListActivity.store!!

                    val tariffs = store.loadTariffs() ?: ArrayList()

                    if (tariffs.size >= 10) {
                        Toast.makeText(context, R.string.maximum_limit, Toast.LENGTH_SHORT).show()
                        return
                    }

                    // The object taken from the shown list is itself given the new id, so the
                    // in-memory entry changes too.
                    val tariff = this@CloudListActivity.tariffs!![viewHolder.itemPosition]

                    // Set an id
                    tariff.id = TaximeterUtils.nextTariffId(context)

                    store.addTariff(tariff)

                } else if (bundle!!.getString("MODE", "") == "extra") {
                    store = this@CloudListActivity.store!!

                    val extras = store.loadExtras() ?: ArrayList()

                    if (extras.size >= 10) {
                        Toast.makeText(context, R.string.maximum_limit, Toast.LENGTH_SHORT).show()
                        return
                    }

                    val extra = this@CloudListActivity.extras!![viewHolder.itemPosition]

                    // Set an id
                    extra.id = TaximeterUtils.nextExtraId(context)

                    store.addExtra(extra)
                } else {
                    // Any other mode returns here, so the screen stays open and nothing is stored.
                    return
                }

                // Close this screen
                this@CloudListActivity.finish()

            }

            // Modes other than "tariff" and "extra" report 0 items, so the list stays empty.
            override fun getItemCount(): Int {
                if (bundle!!.getString("MODE", "") == "tariff") {
                    return tariffs?.size ?: 0
                } else if (bundle!!.getString("MODE", "") == "extra") {
                    return extras?.size ?: 0
                }

                return 0
            }

            override fun onBindViewHolder(holder: TariffViewHolder2, position: Int) {
                // itemPosition holds the index that the click handler later reads from the list.
                holder.itemPosition = holder.adapterPosition

                if (bundle!!.getString("MODE", "") == "tariff") {
                    holder.labelView.text = tariffs!![holder.itemPosition].name
                    holder.subtextView.text = tariffs!![holder.itemPosition].description
                } else if (bundle!!.getString("MODE", "") == "extra") {
                    holder.labelView.text = extras!![holder.itemPosition].name
                    holder.subtextView.text = extras!![holder.itemPosition].description
                }

                // Hide the icon
                holder.iconView.visibility = View.GONE

                // Attach a click listener on the card
                holder.cardView.setOnClickListener { view -> onItemClicked(view, holder) }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TariffViewHolder2 {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_extra, parent, false)
                // Both modes inflate the same list_item_extra layout.
                return TariffViewHolder2(view)
            }
        }

        recyclerView.adapter = adapter
        registerForContextMenu(recyclerView)

        // The query is asynchronous, so the list starts empty and fills when onDataChange runs.
        loadItems()

        // The empty callback ignores the initialization result; the ad load below does not wait
        // for it.
        MobileAds.initialize(this@CloudListActivity) { }

        // Create the adView.
        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView!!.adUnitId = getString(R.string.banner_ad_unit_id)
        adContainer!!.addView(adView)
        loadAd()

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_filter, menu)
        return true
    }

    /**
     * Home runs onBackPressed and consumes the event, while the filter item falls through to the
     * super call after showing its dialog.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.action_filter -> {
                val items = arrayOf<CharSequence>(
                    getString(R.string.latest),
                    getString(R.string.nearest)
                )
                // The dialog position maps to the items array above: 0 reloads the data and 1
                // sorts by distance.
                AlertDialog.Builder(context!!)
                    .setTitle(R.string.filter)
                    .setItems(items) { dialog, which ->
                        when (which) {
                            0 -> // Latest
                                reloadData()
                            1 -> // Nearest
                                sortLists()
                            else -> return@setItems
                        }

                        // After "Latest" this runs right after loadItems has cleared the list, so
                        // the list empties at once and fills again when the query returns.
                        adapter!!.notifyDataSetChanged()
                    }
                    .show()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sorts both lists, whatever the mode, by ascending straight-line distance in metres to the
     * reference location. Two fresh Location objects are built for each comparison. With no
     * coordinates in the intent, the reference is (0, 0), so items nearest that point come first.
     */
    private fun sortLists() {
        tariffs!!.sortWith(Comparator { lhs, rhs ->
            val location1 = Location("")
            location1.latitude = lhs.latitude
            location1.longitude = lhs.longitude

            val location2 = Location("")
            location2.latitude = rhs.latitude
            location2.longitude = rhs.longitude

            location1.distanceTo(location).compareTo(location2.distanceTo(location))
        })

        extras!!.sortWith(Comparator { lhs, rhs ->
            val location1 = Location("")
            location1.latitude = lhs.latitude
            location1.longitude = lhs.longitude

            val location2 = Location("")
            location2.latitude = rhs.latitude
            location2.longitude = rhs.longitude

            location1.distanceTo(location).compareTo(location2.distanceTo(location))
        })

    }

    private fun reloadData() {
        loadItems()
    }

    /**
     * addListenerForSingleValueEvent reads the node once, so later changes in the database do not
     * reach the list until the next reload.
     */
    private fun loadItems() {
        val mDatabase = FirebaseDatabase.getInstance().reference

        if (bundle!!.getString("MODE", "") == "tariff") {
            // The list is cleared before the query, and again when the items arrive in onDataChange,
            // so neither a reload nor a query still pending from before appends to the old entries.
            tariffs!!.clear()
            mDatabase.child("taxinet")
                .child("tariffs")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        tariffs!!.clear()
                        try {

                            for (postSnapshot in dataSnapshot.children) {

                                // A child that does not convert is skipped like a null one.
                                val tariff = try { postSnapshot.getValue(Tariff::class.java) } catch (e: Exception) { null }
                                if (tariff != null) {
                                    // Inserting at index 0 reverses the snapshot order, e.g.
                                    // children A, B, C are shown as C, B, A.
                                    tariffs!!.add(0, tariff)
                                }
                            }
                        } catch (e: Exception) {
                        }

                        adapter!!.notifyDataSetChanged()
                    }

                    // A cancelled query leaves the list empty, because it was already cleared
                    // before the query started.
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })

        } else if (bundle!!.getString("MODE", "") == "extra") {
            extras!!.clear()
            mDatabase.child("taxinet")
                .child("extras")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        extras!!.clear()
                        try {

                            for (postSnapshot in dataSnapshot.children) {

                                // As in the tariff branch, a child that fails to convert is
                                // treated like a null one and skipped.
                                val extra = try { postSnapshot.getValue(Extra::class.java) } catch (e: Exception) { null }
                                if (extra != null) {
                                    extras!!.add(0, extra)
                                }
                            }
                        } catch (e: Exception) {
                        }

                        // Runs after the loop even when an exception cut it short.
                        adapter!!.notifyDataSetChanged()
                    }

                    // Cancellation is ignored here too, so the extras list stays cleared and
                    // nothing is shown.
                    override fun onCancelled(databaseError: DatabaseError) {
                    }
                })

        }

    }

}
