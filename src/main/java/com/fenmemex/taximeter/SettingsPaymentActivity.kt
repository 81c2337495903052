/*
 * Lets the user pick which payment options the taximeter offers: a payment window, credit, cash,
 * Square or SumUp. It stores the choices in the default SharedPreferences and can run a test
 * charge through Square Point of Sale or SumUp. onCreate applies the theme, fills both currency
 * spinners from the SDK enums, restores saved values, sets section visibility and wires listeners,
 * then loads a banner ad. A test charge leaves through startSquarePayment or startSumUpPayment and
 * comes back in onActivityResult, which matches the request code and shows the outcome in a
 * dialog. The Square client field is assigned only in startSquarePayment and is read again when
 * the Square result arrives.
 */
package com.fenmemex.taximeter

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.floatingactionbutton.FloatingActionButton

import com.squareup.sdk.pos.ChargeRequest
import com.squareup.sdk.pos.CurrencyCode
import com.squareup.sdk.pos.PosClient
import com.squareup.sdk.pos.PosSdk

import com.sumup.merchant.api.SumUpAPI
import com.sumup.merchant.api.SumUpPayment

import java.math.BigDecimal
import java.util.UUID

class SettingsPaymentActivity : AppCompatActivity() {
    private lateinit var posClient: PosClient
    private lateinit var preferences: SharedPreferences
    /**
     * Request codes tell onActivityResult which external payment app is answering; the two values
     * must stay distinct.
     */
    private val squareRequestCode = 101
    private val sumUpRequestCode = 102

    private lateinit var adView: AdView
    private lateinit var adViewContainer: FrameLayout

    /**
     * Turns the screen width from pixels into density-independent units for the adaptive banner,
     * e.g. 1080 px at density 2.75 gives 392.7, truncated to 392.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Ads default to on when ADS_ENABLED was never saved; AD_TYPE 1 adds the "npa" network extra
     * for non-personalized ads, and any other value sends a plain request.
     */
    private fun loadAd() {
        val adsEnabled: Boolean = preferences.getBoolean("ADS_ENABLED", true)
        val adType: Int = preferences.getInt("AD_TYPE", 0)

        if (adsEnabled) {

            val adRequest: AdRequest
            if (adType == 1) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                        .build()
            } else {
                adRequest = AdRequest.Builder().build()
            }

            // The banner is not loaded when it cannot be sized; loading failures are ignored
            try {
                // The size must be set before loadAd is called, so a failure here returns before
                // any request is made.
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

    // Nothing to do once the ads SDK is initialized
    private fun onAdsInitialized(status: InitializationStatus) {

    }

    /**
     * Writes back the same keys onCreate reads; currencies are stored as spinner positions, so
     * they stay meaningful only while the enum order behind the adapters is unchanged.
     */
    private fun saveSettings() {
        val editor = preferences.edit()

        editor.putBoolean("payment_window", findViewById<SwitchCompat>(R.id.switch_payment_window).isChecked)
        editor.putBoolean("payment_credit", findViewById<CheckBox>(R.id.check_box_payment_credit).isChecked)
        editor.putBoolean("payment_cash", findViewById<CheckBox>(R.id.check_box_payment_cash).isChecked)
        editor.putBoolean("payment_square", findViewById<CheckBox>(R.id.check_box_payment_square).isChecked)
        editor.putInt("square_currency_id", findViewById<Spinner>(R.id.spinner_payment_square).selectedItemPosition)

        editor.putBoolean("payment_sumup", findViewById<CheckBox>(R.id.check_box_payment_sump).isChecked)
        editor.putInt("sumup_currency_id", findViewById<Spinner>(R.id.spinner_payment_sump).selectedItemPosition)

        // apply writes asynchronously, and finish then closes the screen, so both the save button
        // and the save menu action leave the activity.
        editor.apply()
        finish()
    }

    private fun startSquarePayment() {
        // A new client is created on every tap and replaces the field that onActivityResult later
        // uses to parse the Square result.
        posClient = PosSdk.createClient(this, "YOUR_SQUARE_APPLICATION_ID")

        // The cast holds because the spinner adapter is filled with CurrencyCode.values() in
        // onCreate.
        val currencyCode = findViewById<Spinner>(R.id.spinner_payment_square).selectedItem as CurrencyCode

        // The charge uses a fixed test amount of 100 with the currency chosen in the spinner.
        val pointOfSaleRequest = ChargeRequest.Builder(100, currencyCode).build()


        try {
            val intent = posClient.createChargeIntent(pointOfSaleRequest)
            // If no installed app can handle the charge intent, ActivityNotFoundException leads to
            // a dialog that offers the Point of Sale store listing.
            startActivityForResult(intent, squareRequestCode)
        } catch (e: ActivityNotFoundException) { // Square Point of Sale is not installed on the device
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(R.string.square_error)
                    .setMessage(R.string.square_install)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            posClient.openPointOfSalePlayStoreListing()
                        }
                    }).create()
            dialogBuilder.show()
        }
    }

    private fun startSumUpPayment() {
        // Same reasoning as the Square cast: the adapter holds SumUpPayment.Currency.values().
        val currencyCode = findViewById<Spinner>(R.id.spinner_payment_sump).selectedItem as SumUpPayment.Currency

        // Any exception while building the request or starting checkout is treated as SumUp being
        // unavailable and shows the install dialog.
        try {
            val request = SumUpPayment.builder()
                    .affiliateKey("YOUR_SUMUP_AFFILIATE_KEY")
                    .total(BigDecimal("1.00"))
                    .currency(currencyCode)
                    .title(getString(R.string.default_header))
                    .foreignTransactionId(UUID.randomUUID().toString())
                    .build()

            // SumUp answers later through onActivityResult with sumUpRequestCode.
            SumUpAPI.checkout(this, request, sumUpRequestCode)
        } catch (e: Exception) {
            val dialogBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(R.string.sumup_error)
                    .setMessage(R.string.sumup_install)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, object : DialogInterface.OnClickListener {
                        override fun onClick(dialog: DialogInterface, which: Int) {
                            // Opens the store page for the given package through a market URI.
                            val playStoreIntent: Intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.kaching.merchant"))
                            startActivity(playStoreIntent)
                        }
                    }).create()
            dialogBuilder.show()
        }
    }

    /**
     * Branch order matters: the null-data cases come first, so the later branches can dereference
     * data with !!. For example, Square with RESULT_OK and data present shows the server
     * transaction id. A request code that belongs to neither app falls to the innermost else and
     * returns without a dialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(this)
        if (data == null && requestCode == squareRequestCode) {
            alertBuilder.setTitle(R.string.square_error)
                    .setMessage(getString(R.string.square_not_working))

        } else if (data == null && requestCode == sumUpRequestCode) {
            alertBuilder.setTitle(R.string.sumup_error)
                    .setMessage(getString(R.string.sumup_not_working))

        } else if (resultCode == Activity.RESULT_OK && requestCode == squareRequestCode) {
            // Request was successful
            alertBuilder.setTitle(R.string.square_success)
                    .setMessage(getString(R.string.square_transaction_id) +
                            posClient.parseChargeSuccess(data!!).serverTransactionId)
        } else if (resultCode == Activity.RESULT_OK && requestCode == sumUpRequestCode) {
            // The SumUp success path assumes the result carries extras holding the "smp-message"
            // string.
            val bundle = data!!.extras

            alertBuilder.setTitle(R.string.success)
                .setMessage(getString(R.string.pos_sumup_message) +
                            bundle!!.getString("smp-message")
                )
                .setPositiveButton(R.string.ok, null).create()
            // This branch builds and shows its own dialog, then returns so the shared tail below
            // does not show a second one.
            alertBuilder.show()

            return
        } else {
            if (requestCode == squareRequestCode) {
                // A non-OK Square result with data is parsed as an error, and its code and debug
                // description are joined into the message.
                alertBuilder.setTitle(getString(R.string.pos_charging_error))
                        .setMessage(getString(R.string.square_transaction_id)
                                + posClient.parseChargeError(data!!).code
                                + " "
                                + posClient.parseChargeError(data).debugDescription
                        )
            } else if (requestCode == sumUpRequestCode) {
                // Any other SumUp result with data is shown as a charging result using the same
                // "smp-message" extra as the success case.
                val bundle = data!!.extras

                alertBuilder.setTitle(getString(R.string.pos_charging_result))
                    .setMessage(getString(R.string.pos_sumup_message) + bundle!!.getString("smp-message")
                    )
            } else {
                return
            }
        }
        // Shared tail for every branch that did not return: add an OK button and show the dialog.
        alertBuilder.setPositiveButton(R.string.ok, null).create()
        alertBuilder.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is chosen before super.onCreate and setContentView so it applies to the
        // inflated views; 0 or any unknown value keeps the default theme.
        val themeColorItem: Int = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0)
        if (themeColorItem == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (themeColorItem == 2) {
            setTheme(R.style.AppThemeBlue)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_payment)

        val toolbar: Toolbar = findViewById(R.id.settings_payment_toolbar)
        this.setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        // The !! relies on the toolbar having just been set as the support action bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        // preferences must be assigned here, before the widgets are restored and before loadAd and
        // saveSettings read it.
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // The adapters are set before setSelection below so that the stored positions index into
        // the enum arrays.
        findViewById<Spinner>(R.id.spinner_payment_square).adapter =
            ArrayAdapter<CurrencyCode>(this, android.R.layout.simple_list_item_1, CurrencyCode.values())
        findViewById<Spinner>(R.id.spinner_payment_sump).adapter =
            ArrayAdapter<SumUpPayment.Currency>(this, android.R.layout.simple_list_item_1, SumUpPayment.Currency.values())

        // Credit and cash default to enabled; the window, Square and SumUp default to disabled.
        findViewById<SwitchCompat>(R.id.switch_payment_window).isChecked = preferences.getBoolean("payment_window", false)
        findViewById<CheckBox>(R.id.check_box_payment_credit).isChecked = preferences.getBoolean("payment_credit", true)
        findViewById<CheckBox>(R.id.check_box_payment_cash).isChecked = preferences.getBoolean("payment_cash", true)
        findViewById<CheckBox>(R.id.check_box_payment_square).isChecked = preferences.getBoolean("payment_square", false)
        findViewById<CheckBox>(R.id.check_box_payment_sump).isChecked = preferences.getBoolean("payment_sumup", false)
        // 150 and 6 are default list positions, not currency codes.
        findViewById<Spinner>(R.id.spinner_payment_square).setSelection(
            preferences.getInt(
                "square_currency_id",
                150
            )
        )
        findViewById<Spinner>(R.id.spinner_payment_sump).setSelection(
            preferences.getInt(
                "sumup_currency_id",
                6
            )
        )

        // The listeners are attached only after the saved state is restored, so restoring does not
        // trigger them, and the initial visibility is set by hand with the same rules the switch
        // listener uses.
        if (findViewById<SwitchCompat>(R.id.switch_payment_window).isChecked) { // Show table with payment settings
            findViewById<TableLayout>(R.id.table_layout_payments).visibility = View.VISIBLE

            if (findViewById<CheckBox>(R.id.check_box_payment_square).isChecked) { // Show Square settings
                findViewById<LinearLayout>(R.id.layout_payment_square).visibility = View.VISIBLE
            } else { // Hide Square settings
                findViewById<LinearLayout>(R.id.layout_payment_square).visibility = View.GONE
            }
            if (findViewById<CheckBox>(R.id.check_box_payment_sump).isChecked) { // Show SumUp settings
                findViewById<LinearLayout>(R.id.layout_payment_sump).visibility = View.VISIBLE
            } else { // Hide SumUp settings
                findViewById<LinearLayout>(R.id.layout_payment_sump).visibility = View.GONE
            }

        } else { // Hide all the payment settings
            findViewById<TableLayout>(R.id.table_layout_payments).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_payment_square).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_payment_sump).visibility = View.GONE
        }

        // Turning the switch on recomputes each provider section from its checkbox, so a section
        // hidden while the switch was off comes back only if its box is still checked.
        findViewById<SwitchCompat>(R.id.switch_payment_window).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) { // Show table with payment settings
                findViewById<TableLayout>(R.id.table_layout_payments).visibility = View.VISIBLE

                if (findViewById<CheckBox>(R.id.check_box_payment_square).isChecked) { // Show Square settings
                    findViewById<LinearLayout>(R.id.layout_payment_square).visibility = View.VISIBLE
                } else { // Hide Square settings
                    findViewById<LinearLayout>(R.id.layout_payment_square).visibility = View.GONE
                }
                if (findViewById<CheckBox>(R.id.check_box_payment_sump).isChecked) { // Show SumUp settings
                    findViewById<LinearLayout>(R.id.layout_payment_sump).visibility = View.VISIBLE
                } else { // Hide SumUp settings
                    findViewById<LinearLayout>(R.id.layout_payment_sump).visibility = View.GONE
                }

            } else { // Hide all the payment settings
                findViewById<TableLayout>(R.id.table_layout_payments).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_payment_square).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_payment_sump).visibility = View.GONE
            }
        }
        // Checking Square unchecks SumUp, and the SumUp listener then hides its own section, so at
        // most one provider is selected at a time.
        findViewById<CheckBox>(R.id.check_box_payment_square).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) { // Show Square settings
                findViewById<LinearLayout>(R.id.layout_payment_square).visibility = View.VISIBLE
                // Disable SumUp
                findViewById<CheckBox>(R.id.check_box_payment_sump).isChecked = false
            } else { // Hide Square settings
                findViewById<LinearLayout>(R.id.layout_payment_square).visibility = View.GONE
            }
        }
        // Mirror of the Square listener: checking SumUp unchecks Square, which hides the Square
        // section.
        findViewById<CheckBox>(R.id.check_box_payment_sump).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) { // Show SumUp settings
                findViewById<LinearLayout>(R.id.layout_payment_sump).visibility = View.VISIBLE
                // Disable Square
                findViewById<CheckBox>(R.id.check_box_payment_square).isChecked = false
            } else { // Hide SumUp settings
                findViewById<LinearLayout>(R.id.layout_payment_sump).visibility = View.GONE
            }
        }
        // Each test button starts a charge with whatever currency its spinner currently shows,
        // even if the settings have not been saved.
        findViewById<Button>(R.id.button_payment_square).setOnClickListener { startSquarePayment() }
        findViewById<Button>(R.id.button_payment_sump).setOnClickListener { startSumUpPayment() }
        findViewById<FloatingActionButton>(R.id.button_save_payment_settings).setOnClickListener { saveSettings() }

        // Initialization runs asynchronously; loadAd below is called right away without waiting
        // for the callback.
        MobileAds.initialize(this) { onAdsInitialized(it) }

        adViewContainer = findViewById(R.id.adView_container)
        // The AdView is created in code, given the unit id from resources and added to the
        // container before loadAd sizes and loads it.
        adView = AdView(this)
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id))

        adViewContainer.addView(adView)
        loadAd()
    }

    /**
     * No menu resource is inflated here; returning true still lets the menu be shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Up navigation acts as Back and leaves without saving, while action_save stores the settings
     * and closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.itemId

        return when (id) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_save -> {
                saveSettings()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
