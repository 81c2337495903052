/*
 * Edits a security key and its on/off switch, stored as "sec_key" and "sec_key_enable" in the
 * default SharedPreferences. onCreate applies the theme and registers the activity with
 * ApplicationContextHolder. It then reads prefs through that holder's context, fills both key
 * fields with the stored key or a built-in default, and wires the save button. saveSecurityKey
 * stores the values and closes only when the key and its confirmation match. A banner ad is set up
 * the same way as in the other settings screen.
 */
package com.fenmemex.taximeter

import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.settings.ui.ApplicationContextHolder

import java.util.Locale

class SettingsSecurityActivity : AppCompatActivity() {


    private lateinit var prefs: SharedPreferences

    private lateinit var adView: AdView
    private lateinit var adContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        /*Set theme color*/
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_security)
        setSupportActionBar(findViewById(R.id.toolbar))
        // This must run before the holder's getContext is used for prefs below and for the toasts
        // in saveSecurityKey.
        ApplicationContextHolder.setContext(this)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        prefs = PreferenceManager.getDefaultSharedPreferences(ApplicationContextHolder.getContext())


        // Both fields start with the same stored value, so saving without touching them passes the
        // match check.
        findViewById<EditText>(R.id.securityKey).setText(String.format(Locale.getDefault(), "%s", prefs.getString("sec_key", "12345")))

        findViewById<EditText>(R.id.securityKeyConfirm).setText(String.format(Locale.getDefault(), "%s", prefs.getString("sec_key", "12345")))
        findViewById<SwitchCompat>(R.id.switchSecurityKey).isChecked = prefs.getBoolean("sec_key_enable", false)


        this.findViewById<FloatingActionButton>(R.id.fabSavePrint).setOnClickListener { saveSecurityKey() }
        MobileAds.initialize(this) { }
        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id))
        adContainer.addView(adView)
        loadAd()
    }

    /*Save all settings to pref file*/
    private fun saveSecurityKey() {
        try {

            // The comparison is exact and case-sensitive. Two empty fields also match and store an
            // empty key.
            if (findViewById<EditText>(R.id.securityKey).text.toString() == findViewById<EditText>(R.id.securityKeyConfirm).text.toString()) {
                val editor = prefs.edit()
                editor.putString("sec_key", findViewById<EditText>(R.id.securityKey).text.toString())
                // The switch state is saved only together with a matching key; on a mismatch
                // neither value changes.
                editor.putBoolean("sec_key_enable", findViewById<SwitchCompat>(R.id.switchSecurityKey).isChecked)
                editor.apply()
                finish()
            } else {
                // On a mismatch the activity stays open with both fields as typed.
                Toast.makeText(ApplicationContextHolder.getContext(), R.string.error_keyword, Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            // Any exception shows this toast and nothing is written.
            Toast.makeText(ApplicationContextHolder.getContext(), R.string.error_format_number, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Same width calculation as the print settings screen: widthPixels / density gives the banner
     * width in dp.
     */
    private val adSize: AdSize
        get() { // Determine the screen width
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidth = (outMetrics.widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Ads load unless "ADS_ENABLED" is false, and "AD_TYPE" 1 requests non-personalized ads. A
     * failure setting the size ends the method before any request is sent.
     */
    private fun loadAd() {
        val adRequest: AdRequest
        if (prefs.getBoolean("ADS_ENABLED", true)) {
            val adType = prefs.getInt("AD_TYPE", 0)
                    if (adType == 1) {
                        val builder = AdRequest.Builder()
                        val extras = Bundle()
                        extras.putString("npa", "1") // request non-personalized ads
                        adRequest = builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                        try {
                            adView.setAdSize(adSize)
                        } catch (e: Exception) {
                            /* ignore */
                            return
                        }

                    } else {
                        adRequest = AdRequest.Builder().build()
                        try {
                            adView.setAdSize(adSize)
                        } catch (e: Exception) {
                            /* ignore */
                            return
                        }
                    }
                    try {
                        adView.loadAd(adRequest)
                    } catch (e: Exception) {
                        // ignore
                    }

                }

            }

            override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Up leaves through onBackPressed without saving, while action_save goes through the same
     * match check as the FAB.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        return if (id == android.R.id.home) {

            onBackPressed()

            true
        } else if (id == R.id.action_save) {
            saveSecurityKey()

            true
        }
        else
            super.onOptionsItemSelected(item)
    }
}
