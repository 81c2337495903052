/*
 * Edits one stored extra: onCreate applies the saved theme, loads the extras list from
 * TaxiDataStore, takes the entry at the "POSITION" intent value, and fills three edit fields from
 * it through bindExtra. Both the floating button and the save menu action go through saveExtra,
 * which writes the fields back into that same object, hands it to updateExtra and leaves the
 * screen. A banner ad is also created and sized to the screen width, then requested only when the
 * ads preferences allow it.
 */
package com.fenmemex.taximeter

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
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
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.floatingactionbutton.FloatingActionButton
import app.settings.ui.TaxiDataStore
import app.settings.ui.TaximeterUtils
import java.util.Locale

class ExtraActivity : AppCompatActivity() {
    private lateinit var context: Context
    private lateinit var currentExtra: Extra
    private lateinit var extraRepository: TaxiDataStore
    private lateinit var nameEdit: EditText
    private lateinit var chargeEdit: EditText
    private lateinit var descriptionEdit: EditText
    private var position: Int = 0
    private var decimalPlaces: Int = 0
    private lateinit var adContainer: FrameLayout
    private lateinit var adView: AdView
    private lateinit var prefs: SharedPreferences
    var viewCache = mutableMapOf<Int, View?>()
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // use it; 1 picks green, 2 picks blue, and any other value keeps the default theme.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_extra)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        context = this
        extraRepository = TaxiDataStore(context)
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val extras = intent.extras
        if (extras != null) {
            // Without intent extras, position stays 0, so the first stored extra is edited.
            position = extras.getInt("POSITION", 0)
        }
        decimalPlaces = prefs.getInt("curr_decimal", 2)

        // The store must return a list that has an entry at position, or this line throws.
        val list = extraRepository.loadExtras()!!
        currentExtra = list[position]
        nameEdit = findViewById(R.id.editExtraName)
        chargeEdit = findViewById(R.id.editExtraCharge)
        descriptionEdit = findViewById(R.id.editExtraDesc)
        bindExtra()

        (findCachedView(R.id.fab) as FloatingActionButton).setOnClickListener { view -> onSaveClick(view) }

        MobileAds.initialize(this) { initializationStatus -> onInitialized(initializationStatus) }

        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        adContainer.addView(adView)
        loadAd()
    }
    private fun getAdSize(): AdSize {
        val defaultDisplay = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        // The banner width is in dp, for example 1080 px at density 2.75 gives 392.7, truncated to
        // 392.
        val adWidth = (widthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
    // Looks up a view by id and caches it for later calls.
 fun findCachedView(id: Int): View? {
        val map = this.viewCache
        // A null entry counts as a miss, and ids that findViewById cannot resolve are never
        // stored, so they are looked up again on every call.
        var view = map[id]
        if (view == null) {
            view = findViewById(id)
            if (view == null) {
                return null
            }
            map[id] = view
        }
        return view
    }
    private fun loadAd() {
        val showAds = prefs.getBoolean("ADS_ENABLED", true)
        val adType = prefs.getInt("AD_TYPE", 0)
        // With ads disabled no request is made and the empty AdView stays in the container.
        if (showAds) {
            var adRequest = AdRequest.Builder().build()
            // Only AD_TYPE 1 attaches the "npa" extras bundle for AdMobAdapter; every other value
            // sends the plain request.
            if (adType == 1) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
    .build()
            }
            // If the adaptive size cannot be set, no ad is requested; a failing load is ignored.
            try {
                adView.setAdSize(getAdSize())
            } catch (e: Exception) {
                return
            }
            try {
                adView.loadAd(adRequest)
            } catch (e: Exception) {
            }
        }
    }
    private fun onSaveClick(view: View) {
        saveExtra()
    }
    private fun onInitialized(status: InitializationStatus) {
    }
    private fun saveExtra() {
        try {
            // The name is assigned before the charge is parsed, so on a parse failure the
            // in-memory name has already changed but nothing reaches updateExtra, and the screen
            // stays open.
            currentExtra.name = nameEdit.text.toString()
            // String.toFloat accepts only a '.' decimal point, so "12.5" works while "12,5" or an
            // empty field throws and shows the format error toast.
            currentExtra.charge = chargeEdit.text.toString().toFloat()
            currentExtra.description = descriptionEdit.text.toString()
            extraRepository.updateExtra(currentExtra)
            onBackPressed()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_format_number, Toast.LENGTH_SHORT).show()
        }

    }

    private fun bindExtra() {
        val actionBar = supportActionBar!!
        // The title shows the name as loaded and is not updated while the name field is edited.
        actionBar.setTitle(currentExtra.name)

        nameEdit.setText(currentExtra.name)
        // The charge is formatted with Locale.ENGLISH, while the text is later parsed by toFloat,
        // which expects a '.' separator.
        chargeEdit.setText(TaximeterUtils.formatDecimal(currentExtra.charge, decimalPlaces, Locale.ENGLISH))
        descriptionEdit.setText(currentExtra.description)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_save -> {
                saveExtra()
                true
            }
            // Up navigation behaves like the back button and does not save.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
