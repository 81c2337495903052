/*
 * Loads the user's settings from the default SharedPreferences into spinners, text fields and
 * checkboxes, lets the user edit them, and writes them all back when saving. onCreate applies the
 * stored theme before inflating the layout. It then fills each spinner from a string-array
 * resource and sets its selection from the stored integer index. When fare_round_val or time_inc
 * is still zero, it derives them from the fare_round and wait_list indexes. Every view lookup goes
 * through findViewCached, which keeps found views in viewCache. Saving, from the floating button
 * or the action_save menu item, checks three numeric fields, writes all keys in one editor and
 * finishes; a banner ad is created and requested at the end of onCreate unless preferences turn
 * ads off.
 */
package com.fenmemex.taximeter

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import app.settings.ui.ContextHolder
import app.settings.ui.TaximeterUtils
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.util.Locale

class SettingsGeneralActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate before any control is filled; saveSettings and loadAd read it, so
     * calling them before that assignment throws for an uninitialized lateinit.
     */
    private lateinit var preferences: SharedPreferences
    /**
     * Created in onCreate and added to adContainer; loadAd dereferences it with !!, so it must be
     * set before loadAd runs.
     */
    private var adView: AdView? = null
    private var adContainer: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // its attributes. Value 1 picks green and 2 picks blue; 0 or any other value keeps the
        // default theme. The theme spinner saves its position under this same key, so a new choice
        // shows on the next creation of an activity that reads it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_general)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The preferences lookup a few lines below reads ContextHolder, so setContext must run
        // before it.
        ContextHolder.setContext(this)
        // The !! holds only because setSupportActionBar ran on the toolbar just above.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        preferences = PreferenceManager
            .getDefaultSharedPreferences(ContextHolder.getContext())

        // Each spinner stores its selected position, not its text, so the order of items in each
        // array resource fixes what a stored integer means. The two decimal spinners share the
        // decimal_values array but get separate adapter instances.
        val adapterRound: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.decimal_values, android.R.layout.simple_spinner_item
        )
        adapterRound.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.currencyDecimalSpinner) as Spinner).adapter = adapterRound

        val adapterDistanceRound: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.decimal_values, android.R.layout.simple_spinner_item
        )
        adapterDistanceRound.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.distanceDecimalSpinner) as Spinner).adapter = adapterDistanceRound

        val adapterDistance: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.distance_list_values, android.R.layout.simple_spinner_item
        )
        adapterDistance.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.distanceUnitSpinner) as Spinner).adapter = adapterDistance

        val adapterTheme: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.theme_list_values, android.R.layout.simple_spinner_item
        )
        adapterTheme.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.themeSpinner) as Spinner).adapter = adapterTheme

        val adapterTax: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.tax_direction_values, android.R.layout.simple_spinner_item
        )
        adapterTax.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.taxDirectionSpinner) as Spinner).adapter = adapterTax

        val adapterFont: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.font_list_values, android.R.layout.simple_spinner_item
        )
        adapterFont.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.fontSpinner) as Spinner).adapter = adapterFont

        val adapterChargeMode: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.mode_list_values, android.R.layout.simple_spinner_item
        )
        adapterChargeMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.chargeModeSpinner) as Spinner).adapter = adapterChargeMode

        // After this last adapter, every control is filled from its key. Floats are shown with
        // Locale.ENGLISH so the dot decimal parses back with toFloat in saveSettings. Defaults
        // when a key is absent include fare_round_dir 1, speed_wait 2.0, dist_decimal 1 and
        // distance_inc 100.
        val adapterFareRound: ArrayAdapter<CharSequence> = ArrayAdapter.createFromResource(
            this,
            R.array.round_dir_values, android.R.layout.simple_spinner_item
        )
        adapterFareRound.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.fareRoundDirSpinner) as Spinner).adapter = adapterFareRound

        (findViewCached(R.id.currencyEdit) as EditText).setText(
            String.format(Locale.getDefault(), "%s",
                preferences.getString("currency", TaximeterUtils.getCurrencySymbol())
            )
        )
        (findViewCached(R.id.centEdit) as EditText).setText(
            String.format(Locale.getDefault(), "%s",
                preferences.getString("cent", "")
            )
        )

        (findViewCached(R.id.distanceUnitSpinner) as Spinner).setSelection(
            preferences.getInt(
                "distance_list_new",
                0
            )
        )
        (findViewCached( R.id.themeSpinner ) as Spinner).setSelection(
            preferences.getInt(
                "theme_color_list",
                0
            )
        )
        (findViewCached( R.id.fontSpinner ) as Spinner).setSelection(
            preferences.getInt(
                "font_style",
                0
            )
        )
        (findViewCached( R.id.fareRoundDirSpinner ) as Spinner).setSelection(
            preferences.getInt(
                "fare_round_dir",
                1
            )
        )
        (findViewCached( R.id.waitSpeedEdit ) as EditText).setText(
            String.format(Locale.ENGLISH, "%.1f", preferences.getFloat("speed_wait", 2f))
        )
        (findViewCached(R.id.chargeModeSpinner) as Spinner).setSelection(
            preferences.getInt(
                "charge_mode",
                0
            )
        )
        (findViewCached(R.id.stopAskCheck) as CheckBox).isChecked =
            preferences.getBoolean("stop_ask", false)
        (findViewCached(R.id.waitAutoCheck) as CheckBox).isChecked =
            preferences.getBoolean("wait_auto", true)
        (findViewCached(R.id.distanceDecimalSpinner) as Spinner).setSelection(
            preferences.getInt(
                "dist_decimal",
                1
            )
        )
        (findViewCached(R.id.distanceIncEdit) as EditText).setText(
            String.format(Locale.ENGLISH, "%d", preferences.getInt("distance_inc", 100))
        )
        (findViewCached(R.id.taxDirectionSpinner) as Spinner).setSelection(
            preferences.getInt(
                "tax_direction",
                0
            )
        )
        (findViewCached(R.id.speechCheck) as CheckBox).isChecked =
            preferences.getBoolean("speech", true)

        // Derive fare_round_val and curr_decimal from the fare_round index when no value is stored
        if (preferences.getFloat("fare_round_val", 0f) == 0f) {
            // The defaults 0.01 and 2 decimals are what the default fare_round index 1 gives. For
            // example, index 0 gives 0.001 with 3 decimals, and index 4 gives 5.0 with 2 decimals.
            // Indexes 2 to 8 change only the rounding value; any index outside 0 to 8 keeps 0.01.
            var round_value = 0.01f
            var decimal_value = 2
            when (preferences.getInt("fare_round", 1)) {
                0->{ round_value=0.001f; decimal_value=3}
                2->round_value=0.1f
                3->round_value=1f
                4->round_value=5f
                5->round_value=10f
                6->round_value=50f
                7->round_value=100f
                8->round_value=1000f
            }
            // The edit extension applies the changes, which updates the in-memory values at once,
            // so the reads just below already see the derived numbers. Because the written value
            // is positive, this block is skipped on later opens.
            preferences.edit {
                putFloat("fare_round_val", round_value)
                putInt("curr_decimal", decimal_value)
            }
        }
        (findViewCached(R.id.currencyDecimalSpinner) as Spinner).setSelection(
            preferences.getInt(
                "curr_decimal",
                2
            )
        )
        (findViewCached(R.id.fareRoundValueEdit) as EditText).setText( TaximeterUtils.formatDecimal(
            preferences.getFloat("fare_round_val", 0.1f),
            preferences.getInt("curr_decimal",2),
            Locale.ENGLISH
        ))

        // A time_inc of 0 (or no stored value) is filled in from the wait_list index: 1 gives 15,
        // 2 gives 30, 3 gives 60, and 0 or any other index gives 6.
        if (preferences.getInt("time_inc", 0) == 0) {
            var time_value: Int
            when (preferences.getInt("wait_list", 0)) {
                1->time_value=15
                2->time_value=30
                3->time_value=60
                else -> time_value=6
            }
            preferences.edit {
                putInt("time_inc", time_value)
            }
        }
        (findViewCached(R.id.timeIncEdit) as EditText).setText( String.format(Locale.ENGLISH,"%d", preferences.getInt("time_inc", 6)) )

        // The initial visibility follows the stored charge_mode: index 0 shows the extra options
        // layout and any other mode hides it. The listener below keeps it in step with later
        // spinner changes.
        if (preferences.getInt("charge_mode", 0) == 0) {
             (findViewCached(R.id.chargeModeOptionsLayout) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findViewCached(R.id.chargeModeOptionsLayout) as LinearLayout).visibility = View.GONE
        }
        (findViewCached(R.id.chargeModeSpinner) as Spinner).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    selectedItemView: View?,
                    position: Int,
                    id: Long
                ) {
                    // Same rule as the initial setup: only position 0 shows the options, so the
                    // two places must change together.
                    if (position == 0) {
                        (findViewCached(  R.id.chargeModeOptionsLayout
                        ) as LinearLayout).visibility = View.VISIBLE
                    } else {
                        (findViewCached(  R.id.chargeModeOptionsLayout
                        ) as LinearLayout).visibility = View.GONE
                    }
                }

                // Leaves the options layout as it was last set.
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

        (findViewCached(R.id.ttsSettingsButton) as Button).setOnClickListener { view: View -> openTtsSettings( this , view ) }
        (findViewCached(R.id.saveButton) as FloatingActionButton).setOnClickListener { view: View -> onSaveClick( this , view ) }
        // The initialization callback does nothing. The banner is built and requested right after
        // this call without waiting for the callback.
        MobileAds.initialize(this) { result: InitializationStatus ->
            onAdsInitialized(
                result
            )
        }
            // The container comes from the layout; the !! calls below throw if the layout has no
            // view with this id. The unit id is read from a string resource.
            adContainer = findViewById(R.id.adView_container)
            adView = AdView(this)
            adView!!.adUnitId = getString(R.string.banner_ad_unit_id)
            adContainer!!.addView(adView)
            // loadAd can return without sending a request; see its checks on ADS_ENABLED and on
            // setting the size.
            loadAd()
    }

    /**
     * The checks run in order, and the first field that is zero or negative gets an error message
     * and ends the method with nothing saved. For example, "0" in the time field shows the error.
     * Empty or non-numeric text such as "abc" throws a NumberFormatException during parsing, which
     * the catch below turns into a toast.
     */
    private fun saveSettings() {
        try {
            if ((findViewCached(R.id.fareRoundValueEdit) as EditText).text.toString().toFloat() <= 0) {
                (findViewCached(R.id.fareRoundValueEdit) as EditText).error =
                    this.getString(R.string.less_zero)
                return
            }
            if ((findViewCached(R.id.timeIncEdit) as EditText).text.toString().toInt() <= 0) {
                (findViewCached(R.id.timeIncEdit) as EditText).error =
                    this.getString(R.string.less_zero)
                return
            }
            if ((findViewCached(R.id.distanceIncEdit) as EditText).text.toString().toInt() <= 0) {
                (findViewCached(R.id.distanceIncEdit) as EditText).error =
                    this.getString(R.string.less_zero)
                return
            }
            // All keys go into one editor. If a parse inside the block throws, for example on the
            // wait-speed text, the edit extension never applies the editor, so no partial set of
            // values is stored.
            preferences.edit {
                putString(
                    "currency",
                    (findViewCached(R.id.currencyEdit) as EditText).text.toString()
                )
                putString(
                    "cent",
                    (findViewCached(R.id.centEdit) as EditText).text.toString()
                )
                putInt(
                    "distance_list_new",
                    (findViewCached(R.id.distanceUnitSpinner) as Spinner).selectedItemPosition
                )
                putInt(
                    "theme_color_list", (findViewCached(R.id.themeSpinner) as Spinner).selectedItemPosition
                )
                putInt(
                    "font_style",
                    (findViewCached(R.id.fontSpinner) as Spinner).selectedItemPosition
                )
                putInt(
                    "fare_round_dir", (findViewCached(R.id.fareRoundDirSpinner) as Spinner).selectedItemPosition
                )
                putFloat(
                    "speed_wait",
                    (findViewCached(R.id.waitSpeedEdit) as EditText).text.toString().toFloat()
                )
                putInt(
                    "charge_mode", (findViewCached(R.id.chargeModeSpinner) as Spinner).selectedItemPosition
                )
                putBoolean(
                    "stop_ask",
                    (findViewCached(R.id.stopAskCheck) as CheckBox).isChecked
                )
                putBoolean(
                    "wait_auto",
                    (findViewCached(R.id.waitAutoCheck) as CheckBox).isChecked
                )
                putInt(
                    "curr_decimal",
                    (findViewCached(R.id.currencyDecimalSpinner) as Spinner).selectedItemPosition
                )
                putInt(
                    "dist_decimal",
                    (findViewCached(R.id.distanceDecimalSpinner) as Spinner).selectedItemPosition
                )
                // Saving a value already checked to be positive keeps the fare_round back-fill in
                // onCreate from running on the next open; time_inc below works the same way.
                putFloat(
                    "fare_round_val",
                    (findViewCached(R.id.fareRoundValueEdit) as EditText).text.toString().toFloat()
                )
                putInt(
                    "distance_inc",
                    (findViewCached(R.id.distanceIncEdit) as EditText).text.toString().toInt()
                )
                putInt(
                    "time_inc",
                    (findViewCached(R.id.timeIncEdit) as EditText).text.toString().toInt()
                )
                putInt(
                    "tax_direction",
                    (findViewCached(R.id.taxDirectionSpinner) as Spinner).selectedItemPosition
                )
                putBoolean(
                    "speech",
                    (findViewCached(R.id.speechCheck) as CheckBox).isChecked
                )
            }
            // Reached only after the editor is applied; it closes the screen and returns to the
            // previous activity.
            finish()
        } catch (e: Exception) {
            // Any exception from parsing lands here, so the user stays on the screen with their
            // input unchanged.
            Toast.makeText( ContextHolder.getContext(), R.string.error_format_number, Toast.LENGTH_SHORT ).show()
        }
    }

    /**
     * Turns the screen width from pixels into density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.625 gives 411 after truncation. The banner height is
     * chosen for the current orientation.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidth = (outMetrics.widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * If ADS_ENABLED is false, nothing is requested. If AD_TYPE is 1, the request carries the
     * "npa" extra to the AdMob adapter, which asks for non-personalized ads; any other value sends
     * a plain request.
     */
    private fun loadAd() {
        val showAds = preferences.getBoolean("ADS_ENABLED", true)
        val adType = preferences.getInt("AD_TYPE", 0)
        if (!showAds) return
        val adRequest: AdRequest = if (adType == 1) {
            val extras = Bundle()
            extras.putString("npa", "1")
            AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
        } else {
            AdRequest.Builder().build()
        }
        try {
            // The size must be set before loadAd. An AdView accepts its size only once, so a
            // second call on the same view would throw here and return without a request.
            adView!!.adSize = getAdSize()
        } catch (e: Exception) {
            return
        }
        try {
            // Exceptions from the load call are swallowed, so the settings screen keeps working
            // without a banner.
            adView!!.loadAd(adRequest)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns true without inflating a menu resource here.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            // The up arrow behaves like the system back action: it leaves without saving.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            // Takes the same save path as the floating button, including validation.
            R.id.action_save -> {
                saveSettings()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

     private fun onAdsInitialized(unused: InitializationStatus) {
    }

    /**
     * Maps a view id to its found view for the lifetime of the activity. Ids that findViewById
     * does not resolve are not stored, so they are looked up again on every call.
     */
    val viewCache: MutableMap<Int, View> = mutableMapOf()

    // Looks up a view by id once and caches it; returns null when the view does not exist
    fun findViewCached(viewId: Int): View? {
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById<View>(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view
    }

    /**
     * The helpers take the activity as a parameter because the companion has no instance of its
     * own. Being inside the class body, they can call the private saveSettings.
     */
    companion object {
         private fun openTtsSettings(activity: SettingsGeneralActivity, view: View) {
            val intent = Intent()
            // This action string opens the system text-to-speech settings in a new task;
            // startActivity throws ActivityNotFoundException when no activity handles the action.
            intent.action = "com.android.settings.TTS_SETTINGS"
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            activity.startActivity(intent)
        }

         /**
          * The clicked view is not used; the call only passes on to saveSettings on the given
          * activity.
          */
         private fun onSaveClick( activity: SettingsGeneralActivity , view: View) {
            activity.saveSettings()
        }
    }
}
