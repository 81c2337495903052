/*
 * Shows a settings screen with an up button, a button that opens Android's battery-optimization
 * settings, and a banner ad. onCreate loads the default shared preferences, wires the button, then
 * creates the AdView before calling loadBannerAd, which needs both preferences and adView
 * assigned. onResume checks the exemption again each time the screen returns, including after the
 * user comes back from system settings: it disables the button if the app is now exempt and turns
 * its text orange otherwise. Views looked up by id are memoized through findViewCached.
 */
package com.fenmemex.taximeter

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

class SystemSettingsActivity : AppCompatActivity() {

    /**
     * Keyed by view id and kept for the life of the activity.
     */
    private val viewCache = mutableMapOf<Int, View>()
    private lateinit var preferences: SharedPreferences
    private lateinit var adView: AdView
    private lateinit var adContainer: FrameLayout

    /**
     * Cached findViewById to avoid repeated View hierarchy traversal.
     */
    fun findViewCached(id: Int): View? {
        // When findViewById returns null, the return exits findViewCached with null before
        // getOrPut stores anything, so missing views are not cached.
        return viewCache.getOrPut(id) { findViewById(id) ?: return null }
    }

    /**
     * Request to remove app from battery optimizations.
     */
    private fun requestIgnoreBatteryOptimization() {
        if (!isBatteryOptimizationIgnored(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val appName = resources.getString(R.string.app_name)
                // The system intent opens the general list of apps rather than this app's entry,
                // so the toast spells out the path to follow.
                val msg = "Battery optimization -> All apps -> $appName -> Don't optimize"
                Toast.makeText(applicationContext, msg, Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
        }
    }

    /**
     * Adaptive banner size for the screen width in dp.
     */
    private val adSize: AdSize
        get() {
            @Suppress("DEPRECATION")
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density
            // Converts pixels to dp, e.g. 1080 px at density 2.75 gives 392.7, truncated to 392.
            val adWidth = (widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    private fun isBatteryOptimizationIgnored(context: Context): Boolean {
        val powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val packageName = context.applicationContext.packageName
        // Before API 23 there is no battery optimization to exempt from, so the app counts as
        // exempt and onResume disables the button.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            powerManager.isIgnoringBatteryOptimizations(packageName)
        } else {
            true
        }
    }

    /**
     * Loads a banner ad if ads are enabled; AD_TYPE 1 requests non-personalized ads.
     */
    private fun loadBannerAd() {
        val isAdsEnabled = preferences.getBoolean("ADS_ENABLED", true)
        // A missing ADS_ENABLED means ads load, and a missing AD_TYPE of 0 gives a plain request.
        val adType = preferences.getInt("AD_TYPE", 0)

        if (isAdsEnabled) {
            val adRequest = if (adType == 1) {
                val extras = Bundle().apply { putString("npa", "1") }
                AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            } else {
                AdRequest.Builder().build()
            }
            try {
                // The size is set before loadAd, and any exception from either call is swallowed,
                // which leaves the container empty.
                adView.setAdSize(adSize)
                adView.loadAd(adRequest)
            } catch (e: Exception) {
                // Ignore exceptions while loading ads
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        // Must run before loadBannerAd on the last line of onCreate, which reads these
        // preferences.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        (findViewCached(R.id.optimizeButton) as Button).setOnClickListener { view ->
            if (!isBatteryOptimizationIgnored(this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestIgnoreBatteryOptimization()
                }
            }
        }

        // The completion callback is ignored, and the ad load below does not wait for
        // initialization to finish.
        MobileAds.initialize(this) { /* no-op */ }

        adContainer = findViewById<FrameLayout>(R.id.adView_container)
        // The AdView is created in code so its unit id and adaptive size can be set before it is
        // loaded.
        adView = AdView(this)
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id))
        adContainer.addView(adView)
        loadBannerAd()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back button.
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()

        if (isBatteryOptimizationIgnored(this)) {
            (findViewCached(R.id.optimizeButton) as Button).isEnabled = false
        } else {
            (findViewCached(R.id.optimizeButton) as Button).setTextColor(resources.getColor(R.color.orange))
        }
    }
}
