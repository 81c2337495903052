/*
 * Exercises each settings screen under Robolectric: a test seeds default SharedPreferences, opens
 * the screen with a plain intent, drives its views, and then checks the stored preferences, the
 * started activity or dialog, and whether the screen finished. Helpers look up views by id, click
 * them and idle the main looper so posted UI work settles before the asserts. Purchases come from
 * BillingClient.setTestPurchases, and clearPurchases() empties both product types after each test
 * so a bought item cannot carry into the next. Activity results such as payment replies and picked
 * images are fed back through receiveResult.
 */
package com.fenmemex.taximeter

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

    @After
    fun clearPurchases() {
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP, null)
        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS, null)
    }

    /** Starts a settings screen with the plain intent the settings list sends. */
    private fun <T : Activity> open(cls: Class<T>): T {
        // setup() runs create, start and resume, so the fields are filled from preferences before
        // the test reads them.
        val activity = Robolectric.buildActivity(cls, Intent(app, cls)).setup().get()
        idle()
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Idling after the click matters because listeners and dialogs post follow-up work to the main
     * looper.
     */
    private fun click(view: View) {
        view.performClick()
        idle()
    }

    private fun Activity.edit(id: Int) = findViewById<EditText>(id)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.spinner(id: Int) = findViewById<Spinner>(id)
    private fun Activity.check(id: Int) = findViewById<CheckBox>(id)
    private fun Activity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * Assumes the banner is the container's first child. Tests use a non-null adSize to mean a
     * banner was set up, and null to mean it was not.
     */
    private fun Activity.banner() = findViewById<FrameLayout>(R.id.adView_container).getChildAt(0) as AdView
    /**
     * Shadows the latest framework AlertDialog so its title and message can be read.
     */
    private fun lastDialog() = shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog)

    @Test
    fun generalSettingsShowMigrateAndToggleChargeModeOptions() {
        // commit() writes synchronously, so the values are in place when the screen reads them in
        // onCreate.
        prefs.edit().putString("currency", "£").putInt("distance_list_new", 1).putInt("charge_mode", 1)
            .putInt("fare_round", 4).putInt("wait_list", 2).putBoolean("speech", false).commit()
        val a = open(SettingsGeneralActivity::class.java)

        assertEquals("£", a.text(R.id.currencyEdit))
        assertEquals(1, a.spinner(R.id.distanceUnitSpinner).selectedItemPosition)
        assertFalse(a.check(R.id.speechCheck).isChecked)
        // legacy fare_round index 4 → step 5 with 2 decimals; wait_list 2 → 30 s; both stored once
        assertEquals("5.00", a.text(R.id.fareRoundValueEdit))
        assertEquals(5f, prefs.getFloat("fare_round_val", 0f))
        assertEquals(2, prefs.getInt("curr_decimal", -1))
        assertEquals("30", a.text(R.id.timeIncEdit))
        assertEquals(30, prefs.getInt("time_inc", 0))

        // The options layout shows only when charge mode is at position 0; switching back to 1
        // hides it again.
        assertEquals(1, a.spinner(R.id.chargeModeSpinner).selectedItemPosition)
        assertFalse(a.visible(R.id.chargeModeOptionsLayout))
        a.spinner(R.id.chargeModeSpinner).setSelection(0)
        idle()
        assertTrue(a.visible(R.id.chargeModeOptionsLayout))
        a.spinner(R.id.chargeModeSpinner).setSelection(1)
        idle()
        assertFalse(a.visible(R.id.chargeModeOptionsLayout))

        // The text-to-speech button starts the system TTS settings action with
        // FLAG_ACTIVITY_NEW_TASK set.
        click(a.findViewById(R.id.ttsSettingsButton))
        val tts = shadowOf(a).nextStartedActivity
        assertEquals("com.android.settings.TTS_SETTINGS", tts.action)
        assertTrue(tts.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun generalSettingsSaveWritesEveryKeyAndCloses() {
        val a = open(SettingsGeneralActivity::class.java)
        a.edit(R.id.currencyEdit).setText("$")
        a.edit(R.id.centEdit).setText("c")
        a.edit(R.id.fareRoundValueEdit).setText("0.5")
        a.edit(R.id.waitSpeedEdit).setText("3.5")
        a.edit(R.id.timeIncEdit).setText("12")
        a.edit(R.id.distanceIncEdit).setText("50")
        a.spinner(R.id.themeSpinner).setSelection(2)
        a.spinner(R.id.currencyDecimalSpinner).setSelection(1)
        a.check(R.id.stopAskCheck).isChecked = true
        click(a.findViewById(R.id.saveButton))

        assertTrue(a.isFinishing)
        // Every key must be written on save, even for views the test never touched; the key is the
        // assert message, so a failure names the missing one.
        for (key in listOf("currency", "cent", "distance_list_new", "theme_color_list", "font_style", "fare_round_dir",
                "speed_wait", "charge_mode", "stop_ask", "wait_auto", "curr_decimal", "dist_decimal", "fare_round_val",
                "distance_inc", "time_inc", "tax_direction", "speech")) {
            assertTrue(key, prefs.contains(key))
        }
        assertEquals("$", prefs.getString("currency", null))
        assertEquals("c", prefs.getString("cent", null))
        assertEquals(0.5f, prefs.getFloat("fare_round_val", 0f))
        assertEquals(3.5f, prefs.getFloat("speed_wait", 0f))
        assertEquals(12, prefs.getInt("time_inc", 0))
        assertEquals(50, prefs.getInt("distance_inc", 0))
        assertEquals(2, prefs.getInt("theme_color_list", 0))
        assertEquals(1, prefs.getInt("curr_decimal", 0))
        assertTrue(prefs.getBoolean("stop_ask", false))
    }

    @Test
    fun generalSettingsRefuseZeroAndBadNumbers() {
        val a = open(SettingsGeneralActivity::class.java)
        val lessZero = a.getString(R.string.less_zero)
        // Each pass resets all three fields to valid values and then zeroes just one, so the
        // less_zero error can only come from that field.
        for (id in listOf(R.id.fareRoundValueEdit, R.id.timeIncEdit, R.id.distanceIncEdit)) {
            a.edit(R.id.fareRoundValueEdit).setText("0.1")
            a.edit(R.id.timeIncEdit).setText("6")
            a.edit(R.id.distanceIncEdit).setText("100")
            a.edit(id).setText("0")
            click(a.findViewById(R.id.saveButton))
            assertEquals(lessZero, a.edit(id).error?.toString())
            assertFalse(a.isFinishing)
        }
        // With the increments valid again, text that is not a number in the wait-speed field gives
        // a toast instead of a field error.
        a.edit(R.id.distanceIncEdit).setText("100")
        a.edit(R.id.waitSpeedEdit).setText("fast")
        click(a.findViewById(R.id.saveButton))
        assertEquals(a.getString(R.string.error_format_number), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        // A failed save writes no keys at all, not even the fields that were valid.
        assertFalse(prefs.contains("currency"))
        assertFalse(prefs.contains("distance_inc"))
    }

    @Test
    fun securityKeySavedOnlyWhenBothFieldsMatch() {
        val a = open(SettingsSecurityActivity::class.java)
        // With no stored key, both fields start as 12345.
        assertEquals("12345", a.text(R.id.securityKey))
        assertEquals("12345", a.text(R.id.securityKeyConfirm))

        a.edit(R.id.securityKey).setText("4321")
        a.edit(R.id.securityKeyConfirm).setText("4322")
        a.findViewById<SwitchCompat>(R.id.switchSecurityKey).isChecked = true
        // Mismatched fields give an error toast, and neither the key nor the enable flag is
        // stored.
        click(a.findViewById(R.id.fabSavePrint))
        assertEquals(a.getString(R.string.error_keyword), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertFalse(prefs.contains("sec_key"))
        assertFalse(prefs.contains("sec_key_enable"))

        a.edit(R.id.securityKeyConfirm).setText("4321")
        click(a.findViewById(R.id.fabSavePrint))
        assertTrue(a.isFinishing)
        assertEquals("4321", prefs.getString("sec_key", null))
        assertTrue(prefs.getBoolean("sec_key_enable", false))
    }

    @Test
    fun receiptSettingsShowAndSaveTextsLanguageAndLogo() {
        // Seeded values must show up in the fields on open; the footer is then left alone and must
        // keep its seeded text after saving.
        prefs.edit().putString("header", "Cab Co").putString("footer", "Bye").putString("tax_desc", "VAT")
            .putInt("print_language", 1).putBoolean("print_logo", true).commit()
        val a = open(SettingsPrintActivity::class.java)
        assertEquals("Cab Co", a.text(R.id.patternHeader))
        assertEquals("Bye", a.text(R.id.patternFooter))
        assertEquals("VAT", a.text(R.id.patternTax))
        assertEquals(1, a.spinner(R.id.spinnerPrintLang).selectedItemPosition)
        assertTrue(a.check(R.id.printLogo).isChecked)

        // The logo button starts a chooser around a GET_CONTENT request for any image type.
        click(a.findViewById(R.id.buttonLogo))
        val chooser = shadowOf(a).nextStartedActivity
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        // A real 600 by 300 PNG is written to the cache and returned as a file Uri, so decoding
        // gives the logo view a drawable.
        val png = File(a.cacheDir, "picked.png")
        ImageIO.write(BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB), "png", png)
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        assertNotNull(a.findViewById<ImageView>(R.id.logo).drawable)

        // A multi-line header is stored verbatim, newline included.
        a.edit(R.id.patternHeader).setText("Line 1\nLine 2")
        a.edit(R.id.patternTax).setText("GST")
        a.spinner(R.id.spinnerPrintLang).setSelection(0)
        a.check(R.id.printLogo).isChecked = false
        click(a.findViewById(R.id.fabSavePrint))
        assertTrue(a.isFinishing)
        assertEquals("Line 1\nLine 2", prefs.getString("header", null))
        assertEquals("Bye", prefs.getString("footer", null))
        assertEquals("GST", prefs.getString("tax_desc", null))
        assertEquals(0, prefs.getInt("print_language", -1))
        assertFalse(prefs.getBoolean("print_logo", true))
        // the logo is written on a worker thread
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds, because idling the main looper does not wait for
        // the worker thread.
        while (prefs.getString("logo_path", null) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val logo = File(a.filesDir, "logo.png")
        // The logo is copied to logo.png in filesDir, and logo_path holds that file's URI.
        assertEquals(logo.toURI().toString(), prefs.getString("logo_path", null))
        assertTrue(logo.length() > 0)
    }

    @Test
    fun receiptLogoBeforeOAsksBothStorageRightsAndAnUnreadablePickIsNoCrash() {
        val a = open(SettingsPrintActivity::class.java)
        val version = android.os.Build.VERSION::class.java
        val sdk = android.os.Build.VERSION.SDK_INT
        // Sets SDK_INT to 25 by reflection to take the pre-O branch; the finally block restores it
        // so later code sees the real level.
        org.robolectric.util.ReflectionHelpers.setStaticField(version, "SDK_INT", 25)
        try {
            // Before O, granting what the logo button asks for opens the picker.
            click(a.findViewById(R.id.buttonLogo))
            // Grants every permission from the last request and passes an all-zero result array,
            // which is PERMISSION_GRANTED for each, so the picker opens.
            val asked = shadowOf(a).lastRequestedPermission
            shadowOf(a.application).grantPermissions(*asked.requestedPermissions)
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(version, "SDK_INT", sdk)
        }
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        // Like a device's decoder, give no bitmap for a file that is not an image.
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false)
        val text = File(a.cacheDir, "picked.txt").apply { writeText("not an image") }
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.fromFile(text)))
        // Save still finishes the screen, and no logo path is stored.
        click(a.findViewById(R.id.fabSavePrint))
        assertTrue(a.isFinishing)
        assertNull(prefs.getString("logo_path", null))
    }

    @Test
    fun paymentSettingsShowExcludeAndSave() {
        // credit is not seeded but shows as checked, so it defaults to on. The sumup currency
        // spinner sits at position 6 when no sumup_currency_id is stored.
        prefs.edit().putBoolean("payment_window", true).putBoolean("payment_cash", false)
            .putBoolean("payment_square", true).putInt("square_currency_id", 3).commit()
        val a = open(SettingsPaymentActivity::class.java)
        assertTrue(a.findViewById<SwitchCompat>(R.id.switch_payment_window).isChecked)
        assertTrue(a.visible(R.id.table_layout_payments))
        assertTrue(a.check(R.id.check_box_payment_credit).isChecked)
        assertFalse(a.check(R.id.check_box_payment_cash).isChecked)
        assertTrue(a.visible(R.id.layout_payment_square))
        assertFalse(a.visible(R.id.layout_payment_sump))
        assertEquals(3, a.spinner(R.id.spinner_payment_square).selectedItemPosition)
        assertEquals(6, a.spinner(R.id.spinner_payment_sump).selectedItemPosition)

        // The two app options exclude each other: checking payment_sump clears payment_square and
        // swaps which currency layout shows.
        click(a.check(R.id.check_box_payment_sump))
        assertFalse(a.check(R.id.check_box_payment_square).isChecked)
        assertFalse(a.visible(R.id.layout_payment_square))
        assertTrue(a.visible(R.id.layout_payment_sump))
        a.spinner(R.id.spinner_payment_sump).setSelection(7)
        // Turning the payment window off hides the option table and the app layouts inside it.
        click(a.findViewById(R.id.switch_payment_window))
        assertFalse(a.visible(R.id.table_layout_payments))
        assertFalse(a.visible(R.id.layout_payment_sump))

        click(a.findViewById(R.id.button_save_payment_settings))
        assertTrue(a.isFinishing)
        assertFalse(prefs.getBoolean("payment_window", true))
        assertTrue(prefs.getBoolean("payment_credit", false))
        assertFalse(prefs.getBoolean("payment_cash", true))
        assertFalse(prefs.getBoolean("payment_square", true))
        assertTrue(prefs.getBoolean("payment_sumup", false))
        // The payment_square currency keeps its seeded 3 even though that option is now unchecked.
        assertEquals(3, prefs.getInt("square_currency_id", 0))
        assertEquals(7, prefs.getInt("sumup_currency_id", 0))
    }

    @Test
    fun paymentTestChargesStartTheAppsAndShowTheirResults() {
        val chargeAction = "com.squareup.pos.action.CHARGE"
        val a = open(SettingsPaymentActivity::class.java)
        // Square not installed: the install dialog
        click(a.findViewById(R.id.button_payment_square))
        assertEquals(a.getString(R.string.square_error), lastDialog().title)
        assertNull(shadowOf(a).nextStartedActivity)

        // Registers an app for the charge action in that package, so the next click can start it.
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(chargeAction).setPackage("com.squareup"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.squareup"; name = "Pos" } })
        click(a.findViewById(R.id.button_payment_square))
        val square = shadowOf(a).nextStartedActivity
        assertEquals(chargeAction, square.action)
        // The test charge goes out as the integer 100 in USD here, and as the text 1.00 in EUR to
        // the second app below.
        assertEquals(100, square.getIntExtra("com.squareup.pos.TOTAL_AMOUNT", 0))
        assertEquals("USD", square.getStringExtra("com.squareup.pos.CURRENCY_CODE"))

        // An OK result shows the success dialog ending with the returned transaction id.
        shadowOf(a).receiveResult(square, Activity.RESULT_OK,
            Intent().putExtra("com.squareup.pos.SERVER_TRANSACTION_ID", "T-77"))
        assertEquals(a.getString(R.string.square_success), lastDialog().title)
        assertTrue(lastDialog().message.toString().endsWith("T-77"))
        // A canceled result with an error code shows the charging-error dialog naming that code.
        shadowOf(a).receiveResult(square, Activity.RESULT_CANCELED,
            Intent().putExtra("com.squareup.pos.ERROR_CODE", "com.squareup.pos.ERROR_TRANSACTION_CANCELED"))
        assertEquals(a.getString(R.string.pos_charging_error), lastDialog().title)
        assertTrue(lastDialog().message.toString().contains("TRANSACTION_CANCELED"))
        // A canceled result with no data falls back to the not-working message.
        shadowOf(a).receiveResult(square, Activity.RESULT_CANCELED, null)
        assertEquals(a.getString(R.string.square_not_working), lastDialog().message)

        // The second button starts a deep link to a fixed package, with the total and currency as
        // query parameters.
        click(a.findViewById(R.id.button_payment_sump))
        val sumup = shadowOf(a).nextStartedActivity
        assertEquals("com.kaching.merchant", sumup.`package`)
        assertEquals("sumupmerchant", sumup.data!!.scheme)
        assertEquals("1.00", sumup.data!!.getQueryParameter("total"))
        assertEquals("EUR", sumup.data!!.getQueryParameter("currency"))

        // The smp-message extra is appended to pos_sumup_message on success and decides the dialog
        // title on cancel. With no data at all, the sumup_not_working message is shown.
        shadowOf(a).receiveResult(sumup, Activity.RESULT_OK, Intent().putExtra("smp-message", "Paid"))
        assertEquals(a.getString(R.string.success), lastDialog().title)
        assertEquals(a.getString(R.string.pos_sumup_message) + "Paid", lastDialog().message)
        shadowOf(a).receiveResult(sumup, Activity.RESULT_CANCELED, Intent().putExtra("smp-message", "Declined"))
        assertEquals(a.getString(R.string.pos_charging_result), lastDialog().title)
        shadowOf(a).receiveResult(sumup, Activity.RESULT_CANCELED, null)
        assertEquals(a.getString(R.string.sumup_not_working), lastDialog().message)
    }

    /**
     * Returns the resource id the button's background was created from; green and yellow shapes
     * tell unbought from bought.
     */
    private fun Activity.background(id: Int) = shadowOf(findViewById<Button>(id).background).createdFromResId

    @Test
    fun purchasesUnpaidShowProductsAndRefuse() {
        val a = open(SettingsPurchaseActivity::class.java)
        // Product ids and prices come from the billing product details and are shown as given, the
        // subscription price with its period.
        assertEquals("fenmemex.taximet.ads", a.text(R.id.adsTitle))
        assertEquals("1.00 EUR", a.text(R.id.adsPrice))
        assertEquals("fenmemex.taximet.location", a.text(R.id.trackingTitle))
        assertEquals("1.00 EUR P1M", a.text(R.id.trackingPrice))
        // On open with nothing bought, ads are on and tracking is off.
        assertTrue(prefs.getBoolean("ADS_ENABLED", false))
        assertFalse(prefs.getBoolean("TRACKING_ENABLED", true))

        for (id in listOf(R.id.removeAdsButton, R.id.trackingButton)) {
            // Cleared on each pass so the toast checked belongs to this click.
            ShadowToast.reset()
            click(a.findViewById(id))
            assertEquals(a.getString(R.string.purchase_error), ShadowToast.getTextOfLatestToast())
            // A refused purchase keeps the green button, and neither flag changes.
            assertEquals(R.drawable.button_shape_green3, a.background(id))
        }
        assertTrue(prefs.getBoolean("ADS_ENABLED", false))
        assertFalse(prefs.getBoolean("TRACKING_ENABLED", true))
    }

    @Test
    fun purchaseTurnsItsFlagAndButtonAndBannersFollowAds() {
        val screens = listOf(SettingsGeneralActivity::class.java, SettingsSecurityActivity::class.java,
            SettingsPrintActivity::class.java, SettingsPaymentActivity::class.java, SystemSettingsActivity::class.java)
        // While ADS_ENABLED is on, every listed screen sets up a banner with an ad size.
        for (cls in screens) assertNotNull(cls.simpleName, open(cls).banner().adSize)

        val a = open(SettingsPurchaseActivity::class.java)
        BillingClient.setTestPurchases(BillingClient.ProductType.INAPP,
            listOf(Purchase("""{"productIds":["fenmemex.taximet.ads"],"purchaseToken":"t1"}""", "")))
        // The in-app purchase turns ads off and the ads button yellow, while the tracking flag and
        // button stay as they were.
        click(a.findViewById(R.id.removeAdsButton))
        assertFalse(prefs.getBoolean("ADS_ENABLED", true))
        assertEquals(R.drawable.button_shape_yellow3, a.background(R.id.removeAdsButton))
        assertFalse(prefs.getBoolean("TRACKING_ENABLED", true))
        assertEquals(R.drawable.button_shape_green3, a.background(R.id.trackingButton))
        // Each screen is opened again after the purchase, and none sets up a banner with an ad
        // size now.
        for (cls in screens) assertNull(cls.simpleName, open(cls).banner().adSize)

        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS,
            listOf(Purchase("""{"productIds":["fenmemex.taximet.location"],"purchaseToken":"t2"}""", "")))
        // A fresh purchase screen reads both product types; the INAPP purchase is still set, so
        // both buttons are yellow.
        val b = open(SettingsPurchaseActivity::class.java)
        assertTrue(prefs.getBoolean("TRACKING_ENABLED", false))
        assertEquals(R.drawable.button_shape_yellow3, b.background(R.id.trackingButton))
        assertEquals(R.drawable.button_shape_yellow3, b.background(R.id.removeAdsButton))
    }

    @Test
    fun systemSettingsBatteryButtonFollowsTheAppState() {
        val a = open(SystemSettingsActivity::class.java)
        val button = a.findViewById<Button>(R.id.optimizeButton)
        assertTrue(button.isEnabled)
        click(button)
        // While the app is not yet ignoring battery optimizations, the button opens the system
        // list for that setting.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).nextStartedActivity.action)

        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Once the package is marked as ignoring optimizations, a newly opened screen disables the
        // button and a click starts nothing.
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        val b = open(SystemSettingsActivity::class.java)
        assertFalse(b.findViewById<Button>(R.id.optimizeButton).isEnabled)
        click(b.findViewById(R.id.optimizeButton))
        assertNull(shadowOf(b).nextStartedActivity)
    }
}
