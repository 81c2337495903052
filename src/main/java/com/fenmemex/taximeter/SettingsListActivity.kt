/*
 * Shows a settings menu whose rows open other screens, a banner ad below the list, and toolbar
 * actions for sharing, privacy consent and support. onCreate applies the stored theme, builds
 * SettingsItem rows from a string array, attaches the adapter and click listener, and creates an
 * AdView that loadBannerAd fills according to stored preferences. onResume refreshes adsEnabled
 * and, when a keyword lock is enabled, shows a non-cancelable keyword dialog. Row clicks go to the
 * companion's onSettingsItemClick, which maps the row position to a target activity and forwards
 * the latitude and longitude received from the launching intent.
 */
package com.fenmemex.taximeter

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.auth.FirebaseAuth

import app.settings.ui.SettingsAdapter

import androidx.preference.PreferenceManager

import app.settings.ui.SettingsItem

import java.net.MalformedURLException
import java.net.URL

@Suppress("DEPRECATION")
class SettingsListActivity: AppCompatActivity() {
    /**
     * Holds the activity itself, assigned in onCreate; the companion function, consent listener
     * and dialog listener reach the activity through it.
     */
    private lateinit var context: Context
    private lateinit var adapter: SettingsAdapter
    private lateinit var adView: AdView
    private lateinit var adContainer: FrameLayout
    /**
     * Refreshed from ADS_ENABLED in every onResume and read by showPrivacyForm to decide whether
     * the consent form is loaded; loadBannerAd reads its own local copy instead.
     */
    private var adsEnabled = false
    private lateinit var preferences: SharedPreferences
    /**
     * Assigned in showPrivacyForm before the form is loaded, so onConsentFormLoaded finds this
     * lateinit field initialized when it calls show.
     */
    private lateinit var consentForm: ConsentForm
    /**
     * Assigned in onResume after the keyword dialog is shown; the dialog listener reads it only
     * when OK is clicked, by which time it is set.
     */
    private lateinit var keyInput: EditText
    /**
     * Bundle from the launching intent, or null if there was none; startSignIn and rows 1, 2 and 7
     * dereference it with !!, so those paths throw NullPointerException when the activity was
     * started without extras.
     */
    private var extras: Bundle? = null
    val viewCache: MutableMap<Int, View> = mutableMapOf<Int, View>()
    /**
     * Filled once by buildSettingsItems; its order follows the string array and must match the
     * positions handled in onSettingsItemClick.
     */
    private val items = ArrayList<Any>()
    /**
     * Forwards each row click, with this activity, to the companion function that chooses the
     * target screen.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        onSettingsItemClick(this, parent, view, position, id)
    }


    /**
     * Passes the stored coordinates on, defaulting to 0.0 when a key is absent, and starts sign-in
     * for a result with request code 10.
     */
    private fun startSignIn() {
        val intent = Intent(this, SignInActivity::class.java)
        intent.putExtra("LATITUDE", extras!!.getDouble("LATITUDE", 0.0))
        intent.putExtra("LONGITUDE", extras!!.getDouble("LONGITUDE", 0.0))
        startActivityForResult(intent, 10)
    }


    /**
     * Adds one row per string in settings_array; the index only selects the icon, with index 0 and
     * any index above 8 getting the build icon. Calling it again would append duplicate rows, so
     * onCreate calls it once.
     */
    private fun buildSettingsItems() {
        for ((i, s) in resources.getStringArray(R.array.settings_array).withIndex()) {
            val item = SettingsItem()
            item.setTitle(s)
            when (i) {
                1 -> item.setIcon(R.drawable.baseline_monetization_on_black_24)
                2 -> item.setIcon(R.drawable.baseline_airline_seat_legroom_extra_black_24)
                3 -> item.setIcon(R.drawable.baseline_receipt_black_24)
                4 -> item.setIcon(R.drawable.baseline_payment_black_24)
                5 -> item.setIcon(R.drawable.baseline_lock_black_24)
                6 -> item.setIcon(R.drawable.baseline_add_shopping_cart_black_24)
                7 -> item.setIcon(R.drawable.baseline_account_box_black_24)
                8 -> item.setIcon(R.drawable.outline_settings_suggest_black_24)
                else -> item.setIcon(R.drawable.baseline_build_black_24)
            }
            items.add(item)
        }
    }


    /**
     * Converts the screen width from pixels to dp for the adaptive banner; for example 1080 px at
     * density 2.75 gives 392.7, truncated to 392 dp.
     */
    private fun getAdSize(): AdSize {
        val defaultDisplay = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }


    /**
     * Builds a consent form offering personalized, non-personalized and ad-free choices, then
     * loads it only while ads are enabled; loading triggers onConsentFormLoaded, which displays
     * it. A malformed URL is only printed, and no form appears.
     */
    private fun showPrivacyForm() {
        var form: ConsentForm
        try {
            val privacyUrl = URL("https://www.fare-app.example/#privacy")
            form = ConsentForm.Builder(context, privacyUrl)
                .withListener(object: ConsentFormListener() {
                    override fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                        handleConsent(consentStatus, userPrefersAdFree)
                    }

                    override fun onConsentFormError(errorDescription: String) {
                    }

                    override fun onConsentFormLoaded() {
                        consentForm.show()
                    }

                    override fun onConsentFormOpened() {
                    }

                    // Records the status with ConsentInformation and stores the matching AD_TYPE;
                    // branching is by consentStatus alone, and any status other than the two
                    // personalization choices opens the purchase screen.
                    fun handleConsent(consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                        ConsentInformation.getInstance(context).setConsentStatus(consentStatus)
                        var editor: SharedPreferences.Editor
                        when (consentStatus) {
                            ConsentStatus.NON_PERSONALIZED -> {
                                editor = preferences.edit()
                                // AD_TYPE 1 makes loadBannerAd request non-personalized ads; the
                                // stored value is used on the next loadBannerAd call, which
                                // happens only in onCreate.
                                editor.putInt("AD_TYPE", 1).apply()
                            }
                            ConsentStatus.PERSONALIZED -> {
                                editor = preferences.edit()
                                editor.putInt("AD_TYPE", 0).apply()
                            }
                            else -> {
                                // Show purchase activity for any other consent status
                                val intent = Intent(
                                    context,
                                    SettingsPurchaseActivity::class.java
                                )
                                this@SettingsListActivity.startActivity(intent)
                            }
                        }
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build()
            consentForm = form
            if (adsEnabled) {
                form.load()
            }
        } catch (e: MalformedURLException) {
            e.printStackTrace()
        }
    }


    /**
     * Reads ADS_ENABLED (default true) and AD_TYPE (default 0) straight from preferences,
     * shadowing the field. With AD_TYPE 1 the request carries an AdMob extras bundle with npa set
     * to 1; any other value sends a plain request.
     */
    private fun loadBannerAd() {
        // Create an ad request.
        val adsEnabled = preferences.getBoolean("ADS_ENABLED", true)
        val adType = preferences.getInt("AD_TYPE", 0)
        if (adsEnabled) {
            val adRequest: AdRequest
            // Check if non-personalized ad request will be used
            if (adType == 1) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            } else {
                adRequest = AdRequest.Builder().build()
            }
            // Any exception while sizing or loading is swallowed, leaving the ad container empty
            // rather than closing the screen.
            try {
                adView.setAdSize(getAdSize())
                adView.loadAd(adRequest)
            } catch (e: Exception) {
                // Ad loading failures are ignored
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Load theme
        val themePreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The theme must be set before super.onCreate and setContentView so the inflated views use
        // it; 0 or any other value keeps the default theme.
        when (themePreferences.getInt("theme_color_list", 0)) {
            1 -> setTheme(R.style.AppThemeGreen)
            2 -> setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Get context
        context = this

        // Get extras from intent
        val extras = intent.getExtras()
        this.extras = extras

        // Get actionBar from toolbar
        val actionBar = supportActionBar

        // Set up home button
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        // Get preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context)

        // Get settings views
        val settingsList = findViewById<ListView>(R.id.settings_names)

        // Create settings items
        buildSettingsItems()
        // Created after buildSettingsItems so the adapter starts with the full row list.
        adapter = SettingsAdapter(this, items)
        settingsList.setAdapter(adapter)
        settingsList.setOnItemClickListener(itemClickListener)

        // Setup ads
        MobileAds.initialize(this) {
            // Ads initialization complete
        }

        // Get adContainer
        adContainer = findViewById(R.id.adView_container)

        // Add adView dynamically
        adView = AdView(this)
        // The ad unit id is set here once, while the size is set later in loadBannerAd before each
        // load.
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id))
        adContainer.addView(adView)

        // Load banner ad
        loadBannerAd()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_share -> {
                // Get app link and share text strings
                val link = " https://play.google.com/store/apps/details?id=com.fenmemex.taximeter "
                val visitFirst = getString(R.string.visit)
                val visitSecond = getString(R.string.shareSubHeading)
                // The link string carries a space on each side, separating it from the two
                // surrounding text strings.
                val text = String.format("%s%s%s", visitFirst, link, visitSecond)

                // Send intent to share action
                val intent = Intent(Intent.ACTION_SEND)
                intent.setType("text/plain")
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shareHeading))
                intent.putExtra(Intent.EXTRA_TEXT, text)
                startActivity(Intent.createChooser(intent, getString(R.string.file19)))
            }
            R.id.action_privacy -> {
                // Check if privacy data is available then show the privacy data form
                val consentInformation = ConsentInformation.getInstance(context)
                // Requests located in the EEA or of unknown location get the consent form; all
                // others open the privacy policy page in a browser.
                if (consentInformation.isRequestLocationInEeaOrUnknown()) {
                    showPrivacyForm()
                } else {
                    // Otherwise open the privacy policy page
                    val goToUrlIntent = Intent(Intent.ACTION_VIEW)
                    goToUrlIntent.data = Uri.parse("http://www.fare-app.example/#privacy")
                    startActivity(goToUrlIntent)
                }
            }
            R.id.action_help -> {
                // Get firebase auth instance
                var userID: String?
                val auth = FirebaseAuth.getInstance()
                val user = auth.currentUser
                // A signed-out user is sent as the literal string "null", so SupportActivity
                // always receives a non-null USER_ID extra.
                userID = if (user != null) user.uid else "null"

                // Start support activity with user id
                val intent = Intent(context, SupportActivity::class.java)
                intent.putExtra("USER_ID", userID)
                startActivity(intent)
            }
            // The home arrow behaves like the back button.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }


    /**
     * Runs every time the activity returns to the foreground, including returns from the screens
     * it launches, so the keyword dialog is shown again each time the lock is enabled.
     */
    override fun onResume() {
        super.onResume()
        adsEnabled = preferences.getBoolean("ADS_ENABLED", true)

        // Get password settings
        val checkKey = preferences.getBoolean("sec_key_enable", false)
        if (checkKey) {
            // Falls back to "12345" when no sec_key has been stored.
            val keyword = preferences.getString("sec_key", "12345")

            // Create dialog
            val listener = DialogInterface.OnClickListener { dialog, which ->
                // Check if user clicked ok and keyword equals to the required one else display error message
                if (which == DialogInterface.BUTTON_POSITIVE && keyword != null) {
                    val keywordInput = keyInput.text.toString()
                    if (keyword == keywordInput) {
                        dialog.cancel()
                    } else {
                        Toast.makeText(context, R.string.wrong_keyword, Toast.LENGTH_SHORT).show()
                        onBackPressed()
                    }
                }
            }
            val inflater = layoutInflater
            val viewContent = inflater.inflate(R.layout.custom_input_key, null)
            val alertDialogBuilder = AlertDialog.Builder(this)
            alertDialogBuilder
                .setPositiveButton(getString(R.string.ok), listener)
                .setCancelable(false)
                .setView(viewContent)
                .setTitle(getString(R.string.title_key))
                .setMessage(getString(R.string.type_key))
            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()

            // Needed to enable all screen areas to edittext
            val window = alertDialog.window
            // Clearing these flags lets the EditText inside the custom view take focus and receive
            // the soft keyboard, which is then forced visible.
            window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            // Looked up after show, which is early enough because the listener reads keyInput only
            // when OK is clicked.
            keyInput = viewContent.findViewById(R.id.editTextKeyInput)
        }
    }


    companion object {
        /**
         * Rows 1, 2 and 7 build, start and return on their own; the other handled rows only assign
         * an intent and fall through to the shared startActivity at the end, and an unhandled
         * position returns without launching anything.
         */
        private fun onSettingsItemClick(activity: SettingsListActivity, parent: AdapterView<*>, view: View, position: Int, id: Long) {
            val intent: Intent?
            when (position) {
                0 -> intent = Intent(activity.context, SettingsGeneralActivity::class.java)
                1 -> {
                    intent = Intent(activity.context, TariffListActivity::class.java)
                    intent.putExtra(
                        "LATITUDE",
                        activity.extras!!.getDouble("LATITUDE", 0.0)
                    )
                    intent.putExtra(
                        "LONGITUDE",
                        activity.extras!!.getDouble("LONGITUDE", 0.0)
                    )
                    // MODE 1 is passed to the tariff and extras screens, and the extras screen is
                    // started for a result with request code 18.
                    intent.putExtra("MODE", 1)
                    activity.startActivity(intent)
                    return
                }
                2 -> {
                    intent = Intent(activity.context, ExtrasListActivity::class.java)
                    intent.putExtra(
                        "LATITUDE",
                        activity.extras!!.getDouble("LATITUDE", 0.0)
                    )
                    intent.putExtra(
                        "LONGITUDE",
                        activity.extras!!.getDouble("LONGITUDE", 0.0)
                    )
                    intent.putExtra("MODE", 1)
                    activity.startActivityForResult(intent, 18)
                    return
                }
                3 -> intent = Intent(activity.context, SettingsPrintActivity::class.java)
                4 -> intent = Intent(activity.context, SettingsPaymentActivity::class.java)
                5 -> intent = Intent(activity.context, SettingsSecurityActivity::class.java)
                6 -> intent = Intent(activity.context, SettingsPurchaseActivity::class.java)
                7 -> {
                    // Get FirebaseAuth instance and check if user is logged in
                    val auth = FirebaseAuth.getInstance()
                    val user = auth.currentUser
                    // A signed-out user is sent to sign-in instead, and row 7 must be tapped again
                    // after signing in to reach AgentActivity.
                    if (user == null) {
                        // Start sign in activity
                        activity.startSignIn()
                        return
                    }
                    val userID = user.uid
                    intent = Intent(activity.context, AgentActivity::class.java)
                    intent.putExtra(
                        "LATITUDE",
                        activity.extras!!.getDouble("LATITUDE", 0.0)
                    )
                    intent.putExtra(
                        "LONGITUDE",
                        activity.extras!!.getDouble("LONGITUDE", 0.0)
                    )
                    intent.putExtra("USER_ID", userID)
                    activity.startActivity(intent)
                    return
                }
                8 -> intent = Intent(activity.context, SystemSettingsActivity::class.java)
                else -> return
            }
            // Reached only by positions 0, 3, 4, 5, 6 and 8, each of which has assigned a non-null
            // intent.
            activity.startActivity(intent)
        }
    }
}
