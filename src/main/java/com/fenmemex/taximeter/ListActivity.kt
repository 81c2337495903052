/*
 * Shows a menu list built from a string array, opens the history or booking screen for the tapped
 * row, and places a banner ad below the list. onCreate applies the stored theme first. It then
 * builds the list, hooks up its click listener, starts the ads SDK, adds a new AdView to its
 * container and calls loadAds. loadAds reads the preferences stored in onCreate and sizes the
 * banner from the screen width in dp.
 */
package com.fenmemex.taximeter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Display
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.settings.ui.SettingsAdapter
import androidx.preference.PreferenceManager
import app.settings.ui.SettingsItem
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus

class ListActivity : AppCompatActivity() {

    /**
     * loadAds reads this with !!, so onCreate must assign it before calling loadAds.
     */
    private var preferences: SharedPreferences? = null

    /**
     * Set to this activity in onCreate. handleItemClick uses it to build its Intents.
     */
    private var context: Context? = null

    private var adView: AdView? = null

    private var adContainer: FrameLayout? = null

    private var adapter: SettingsAdapter? = null

    private var extras: Bundle? = null

    /**
     * Holds one SettingsItem per string in array order. buildItems must fill it before the
     * SettingsAdapter is created, because the adapter reads this list.
     */
    private var items: ArrayList<Any> = ArrayList()

    /**
     * Forwards every row tap to handleItemClick, where only the position decides the screen that
     * opens.
     */
    private val itemClickListener =
        AdapterView.OnItemClickListener { parent, view, position, id ->
            handleItemClick(
                this@ListActivity,
                parent,
                view,
                position,
                id
            )
        }

    private fun loadAds() {


        // Both values have defaults when unset: ads are on and the type is 0, which takes the
        // plain-request branch.
        val adsEnabled = preferences!!.getBoolean("ADS_ENABLED", true);
        val adType = preferences!!.getInt("AD_TYPE", 0);



        if (adsEnabled) {
            var adRequest: AdRequest? = null
            // Only type 1 adds the "npa" network extra for the AdMob adapter. Any other value,
            // including the default 0, builds a request with no extras.
            if (adType == 1) {

                val extras = Bundle()
                extras.putString("npa", "1")

                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()

            } else {
                adRequest = AdRequest.Builder().build()


            }

            // The size is set before adView.loadAd gets the request; if either step throws, the method
            // returns with nothing shown.
            try {
                adView!!.setAdSize(computeAdSize())
            } catch (e: Exception) {
                return
            }

            try {
                adView!!.loadAd(adRequest)
            } catch (e:Exception) {
                return
            }



        }
    }


    private fun handleItemClick(
        activity: ListActivity,
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Row 0 and every row past 1 open the history list, and only row 1 opens the bookings
        // list. For example, position 3 falls to else and opens history.
        when (position) {

            0 ->
                activity.startActivity(
                    Intent(
                        activity.context,
                        HistoryListActivity::class.java
                    )
                )
            1 ->
                activity.startActivity(
                    Intent(
                        activity.context,
                        BookingListActivity::class.java
                    )
                )


            else ->

                activity.startActivity(
                    Intent(
                        activity.context,
                        HistoryListActivity::class.java
                    )
                )
        }
    }



    /**
     * Receives the result passed to the MobileAds.initialize callback; it is ignored.
     */
    private fun onResultReceived(result: InitializationStatus) {
    }


      private fun computeAdSize(): AdSize {
          // Determine the screen width (less decorations) to use for the ad width.
          val display : Display = this.getWindowManager().getDefaultDisplay()
          val outMetrics = DisplayMetrics()
          display.getMetrics(outMetrics)

          val widthPixels = outMetrics.widthPixels.toFloat()
          val density = outMetrics.density
          // Converts pixels to dp for the adaptive banner. For example, 1080 px at density 2.625
          // gives 411.43, which truncates to 411.
          val adWidth = (widthPixels / density).toInt()


          // Return the ad size.
          return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth  )

      }

    /**
     * Picks each icon by array index: index 1 gets the hail icon and every other index gets the
     * reorder icon. position is incremented after each add so it stays equal to the index.
     */
    private fun buildItems() {
        var position = 0
        val data = resources.getStringArray(R.array.list_array)
        for (value in data) {
            val item = SettingsItem()
            item.title = value
            if (position == 0) {
                item.icon = R.drawable.outline_reorder_black_24
            } else if (position == 1) {
                item.icon = R.drawable.outline_hail_black_24
            } else {
                item.icon = R.drawable.outline_reorder_black_24
            }
            items.add(item)
            position++
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme has to be set before setContentView inflates the layout. A value of 1 picks
        // green, 2 picks blue, and 0 or any other value keeps the default theme.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen);
        }
        else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue);
        }
        setContentView(R.layout.activity_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // The up arrow shown here is handled in onOptionsItemSelected as a back press.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        context = this
        extras = intent.extras
        // This is assigned before loadAds runs at the end of onCreate, which its !! reads require.
        preferences = PreferenceManager.getDefaultSharedPreferences(context!!)
        val listView = findViewById<ListView>(R.id.list_names)
        buildItems()
        adapter = SettingsAdapter(this, items)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
        // Initialize AdMob SDK
        MobileAds.initialize(this
        ) { result: InitializationStatus ->
            onResultReceived(
                result
            )
        }

        // The AdView is created in code, given its unit id and added to the container, and only
        // then do loadAds set its size and request an ad.
        adContainer = findViewById(R.id.adView_container);
        adView = AdView(this);
        adView!!.setAdUnitId(getString(R.string.banner_ad_unit_id));

        adContainer!!.addView(adView);
        loadAds();

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow arrives with the android home id and acts as back; returning true marks it
        // handled. Other items go to the superclass.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
