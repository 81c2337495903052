/*
 * Turns one finished taxi hire, passed in as JSON, into a receipt and delivers it to a Bluetooth
 * printer, a shared PDF, an SMS draft or a preview screen. onCreate decodes the Hire and calls
 * formatReceiptTexts, which fills the label and amount string fields. Every output path
 * (writeReceipt, createReceiptPdf, buildSmsText and the preview intent) reads those same fields,
 * and a confirmed preview writes them back. Printing runs as a chain: selectPrinter, then
 * Bluetooth enabling, device picking or permission requests resumed through activity and
 * permission results, then connectToDevice, run() on a worker thread, connectionHandler on the
 * main thread, and finally printInBackground. The socket field is the shared connection: later
 * prints reuse it, and it is closed on back or destroy.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.util.DisplayMetrics
import android.view.MenuItem
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import common.ImageEncoder
import app.settings.ui.TaximeterUtils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Implements Runnable so connectToDevice can hand the activity itself to a new Thread. run() holds
 * the blocking socket connect, which is why it is started on that thread and not called directly.
 */
class PrintActivity : AppCompatActivity(), Runnable {
    // Member Variables
    private var printLanguage = 0
    
    // Helper for Prefs
    private val preferences: SharedPreferences by lazy {
        PreferenceManager.getDefaultSharedPreferences(this)
    }

    /**
     * Set from the connected socket at the start of each print job. Every write helper
     * dereferences it with !!, so they rely on printInBackground having set it first.
     */
    private var outputStream: OutputStream? = null

    /**
     * Service UUID passed to createRfcommSocketToServiceRecord in run(); the remote printer has to
     * offer a service under it for connect() to succeed.
     */
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    
    /**
     * Set only by selectPrinter. connectToDevice dereferences it, so a connection attempt always
     * follows a selectPrinter call that found an adapter.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * The one printer connection, shared by the print button, printInBackground and the close
     * calls in onBackPressed and onDestroy. It is written from the worker thread in run().
     */
    private var socket: BluetoothSocket? = null
    /**
     * Resolved from the saved or picked address in connectToDevice and read by run() on the worker
     * thread.
     */
    private var device: BluetoothDevice? = null
    /**
     * Decoded from the HIRE extra. Its *Active flags decide which charge lines every output
     * includes.
     */
    private var hire: Hire? = null
    private var currencyCode: String? = null
    private var refNo: String? = null
    private var centUnit: String?= null
    /**
     * Fraction digits for money and distance, read from the curr_decimal and dist_decimal
     * preferences with defaults of 2 and 1.
     */
    private var currencyDecimals = 2
    private var distanceDecimals = 1

    /**
     * Receipt text fields filled by formatReceiptTexts and shared by writeReceipt,
     * createReceiptPdf, buildSmsText and the preview intent. A confirmed preview (request 14)
     * replaces them, so later outputs use the edited text.
     */
    private var header: String? = null
    private var tripSummary: String? = null
    private var extrasLine: String? = null
    private var footer: String? = null
    private var currency: String? = null

    /**
     * Amounts are kept as already formatted strings, not numbers, so they print exactly as shown
     * in the preview and can be replaced by edited text.
     */
    private var initialCharge: String? = null
    private var distanceCharge: String? = null
    private var waitCharge: String? = null
    private var totalCharge: String? = null
    private var initialFareLabel: String? = null
    private var distanceLabel: String? = null
    private var waitLabel: String? = null
    private var totalLabel: String? = null
    private var minCharge: String? = null
    private var maxCharge: String? = null
    private var taxCharge: String? = null
    private var totalTaxCharge: String? = null
    private var minLabel: String? = null
    private var maxLabel: String? = null
    private var taxLabel: String? = null
    private var totalFareLabel: String? = null
    private var extrasCharge: String? = null

    // AdMob
    private lateinit var adContainer: FrameLayout
    private lateinit var adView: AdView
    /**
     * Holds a loaded interstitial. It stays null until the load callback succeeds and is reset to
     * null after it is shown or fails to show, so the same ad is not shown twice.
     */
    private var interstitialAd: InterstitialAd? = null
    private var adsEnabled = false


    /**
     * Locale used for all receipt formatting, chosen once in onCreate from printLanguage.
     */
    private var locale: Locale? = null

    private var activityContext: Context? = null
    /**
     * Set as a side effect of getLocalizedResources. formatReceiptTexts passes it to the
     * TaximeterUtils helpers right after that call, so the call order there matters.
     */
    private var localizedContext: Context? = null



    /**
     * Handler() without a Looper binds to the thread that builds it, which is the main thread here
     * because the field is initialized with the activity. run() posts to it after connect()
     * succeeds, so the toast and the start of the print job happen from the UI thread.
     */
    private val connectionHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            Toast.makeText(this@PrintActivity, R.string.bluetoothConnected, Toast.LENGTH_LONG).show()
            printInBackground()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme runs before super.onCreate and setContentView so the chosen theme applies to
        // the inflated layout. A value of 0, or any value other than 1 and 2, keeps the default
        // theme.
        if(PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list",0) == 1) {
            // Green theme
            setTheme(R.style.AppThemeGreen)
        } else if(PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list",0) == 2) {
            // Blue theme
            setTheme(R.style.AppThemeBlue)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)

        setSupportActionBar(findViewById(R.id.toolbar))

        val actionBar = supportActionBar
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        activityContext = this


        val extras = intent.extras
        val gson = Gson()

        if (extras != null) {
            try {
                // An empty HIRE string yields a null Hire from Gson. Malformed JSON throws, and
                // the catch then calls finish().
                val hireString = extras.getString("HIRE", "")
                hire = gson.fromJson(hireString, HireTypeToken().type)
            } catch (ex: Exception) {
                finish()
            }
        }

        // The currency extra falls back to the utility's symbol. It is printed once on its own
        // line as the heading above the amounts.
        currencyCode = extras!!.getString("CURRENCY", TaximeterUtils.getCurrencySymbol())
        centUnit = extras.getString("CENT", "")

        currencyDecimals = preferences.getInt("curr_decimal", 2)
        distanceDecimals = preferences.getInt("dist_decimal", 1)
        printLanguage = preferences.getInt("print_language", 0)

        // Example: printLanguage 1 gives Locale.ENGLISH, so labels, dates and decimal separators
        // are English even on a localized device.
        locale = if (printLanguage == 0) Locale.getDefault() else Locale.ENGLISH
        adsEnabled = preferences.getBoolean("ADS_ENABLED", true)
        if (adsEnabled) {
            loadInterstitialAd()
        }
        // Runs only after hire, the decimal counts and the locale are set, because it reads all of
        // them to build the strings every button uses.
        formatReceiptTexts(hire)

        findViewById<Button>(R.id.printButton).setOnClickListener {
            // Reuses an open connection when possible. A socket that exists but is no longer
            // connected shows the error toast and then falls through to selectPrinter, which
            // reconnects. A null socket goes straight to selectPrinter.
            val currentSocket = socket
            if (currentSocket != null) {
                if (currentSocket.isConnected) {
                    printInBackground()
                    return@setOnClickListener
                } else {
                    Toast.makeText(activityContext, R.string.printError, Toast.LENGTH_SHORT).show()
                }
            }
            selectPrinter()
        }

        findViewById<Button>(R.id.pdfButton).setOnClickListener {
            // Below API 26 a missing permission triggers a request and returns false.
            // onRequestPermissionsResult then calls sharePdf after the grant.
            if (hasStoragePermission()) {
                sharePdf()
            }
        }

        findViewById<Button>(R.id.smsButton).setOnClickListener {
            shareBySms()
        }

        findViewById<Button>(R.id.previewButton).setOnClickListener {
            // Sends every current text and amount, plus the Hire's active flags, to
            // PreviewActivity. The result comes back under request code 14 in onActivityResult,
            // which reads the same key names back, so a renamed key has to change in both places
            // here.
            val previewIntent = Intent(activityContext, PreviewActivity::class.java)
            previewIntent.putExtra("TEXT_HEADER", header)
            previewIntent.putExtra("TEXT_FROM", tripSummary)
            previewIntent.putExtra("TEXT_CURRENCY", currency)
            previewIntent.putExtra("TEXT_INIT", initialFareLabel)
            previewIntent.putExtra("TEXT_DIS", distanceLabel)
            previewIntent.putExtra("TEXT_WAIT", waitLabel)
            previewIntent.putExtra("TEXT_TOTAL", totalLabel)
            previewIntent.putExtra("TEXT_EXTRA", extrasLine)
            previewIntent.putExtra("TEXT_FOOTER", footer)
            previewIntent.putExtra("TEXT_MIN", minLabel)
            previewIntent.putExtra("TEXT_MAX", maxLabel)
            previewIntent.putExtra("TEXT_TAX", taxLabel)
            previewIntent.putExtra("TEXT_TOTAL_TAX", totalFareLabel)
            previewIntent.putExtra("FARE", totalCharge)
            previewIntent.putExtra("INITIAL_CHARGE", initialCharge)
            previewIntent.putExtra("DISTANCE_CHARGE", distanceCharge)
            previewIntent.putExtra("WAIT_CHARGE", waitCharge)
            previewIntent.putExtra("MIN_CHARGE", minCharge)
            previewIntent.putExtra("MAX_CHARGE", maxCharge)
            previewIntent.putExtra("TAX_CHARGE", taxCharge)
            previewIntent.putExtra("TOTAL_TAX_CHARGE", totalTaxCharge)
            previewIntent.putExtra("EXTRAS_CHARGE", extrasCharge)

            previewIntent.putExtra("INITIAL_ACTIVE", hire!!.initialActive)
            previewIntent.putExtra("DISTANCE_ACTIVE", hire!!.distanceActive)
            previewIntent.putExtra("WAITING_ACTIVE", hire!!.waitActive)
            previewIntent.putExtra("MIN_ACTIVE", hire!!.minActive)
            previewIntent.putExtra("MAX_ACTIVE", hire!!.maxActive)
            previewIntent.putExtra("TAX_ACTIVE", hire!!.taxActive)
            previewIntent.putExtra("EXTRAS_ACTIVE", hire!!.extrasActive)

            startActivityForResult(previewIntent, 14)
        }

        findViewById<Button>(R.id.resetButton).setOnClickListener {
            // Forgetting the saved address makes the next print open DeviceListActivity instead of
            // reconnecting automatically.
            val editor = preferences.edit()
            editor.putString("printer_address", null)
            editor.apply()
            disconnectPrinter()
        }

        // Ad setup
        MobileAds.initialize(this) { }
        // The banner is created in code and added to the container. loadAds sizes it to the screen
        // width before loading it.
        adContainer = findViewById<FrameLayout>(R.id.adView_container)
        adView = AdView(this)
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id))
        adContainer.addView(adView)
        loadAds()
    }

    private fun loadAds() {
        // Re-reads ADS_ENABLED instead of using the field; both give the same value unless the
        // preference changed in between. AD_TYPE 1 adds the npa network extra so AdMob serves
        // non-personalized ads. Any other value sends a plain request.
        val enabled = preferences.getBoolean("ADS_ENABLED", true)
        val adType = preferences.getInt("AD_TYPE", 0)
        if (enabled) {
            // Use AdMob banner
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
            // Failures from setAdSize and loadAd are both swallowed, so an ad problem does not
            // stop the receipt screen from working.
            try {
                adView.setAdSize(adSize)
                try {
                    adView.loadAd(adRequest)
                } catch (e1: Exception) {
                    // ignore
                }
            } catch (e2: Exception) {
                // ignore
            }
        }
    }

    private fun loadInterstitialAd() {
        val adRequest: AdRequest
        val adUnitId: String
        val callback: InterstitialAdLoadCallback
        // The two branches differ only in the npa extra. Both use the same unit id and store the
        // result in interstitialAd, which onOptionsItemSelected shows when the user leaves.
        if (preferences.getInt("AD_TYPE", 0) == 1) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest = AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                .build()
            adUnitId = getString(R.string.interstitial_ad_unit_id)
            callback = object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }
            }
        } else {
            adRequest = AdRequest.Builder().build()
            adUnitId = getString(R.string.interstitial_ad_unit_id)
            callback = object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }
            }
        }
        InterstitialAd.load(this, adUnitId, adRequest, callback)
    }

    /**
     * Computed on each access. The screen width in pixels divided by the density gives the width
     * in dp for the adaptive banner. For example, 1080 px at density 2.625 gives 411 dp.
     */
    private val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val widthPixels = outMetrics.widthPixels.toFloat()
            val density = outMetrics.density
            val adWidth = (widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }

    /**
     * Works on a copy of the configuration so the activity's own resources keep their locale. On
     * API 17+ it returns the resources of a new context in desiredLocale and stores that context
     * in localizedContext. Older versions return the unchanged resources.
     */
    private fun getLocalizedResources(context: Context, desiredLocale: Locale?): Resources {
        var conf = context.resources.configuration
        conf = Configuration(conf)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(desiredLocale)
            localizedContext = context.createConfigurationContext(conf)
            return localizedContext!!.resources
        } else {
            return context.resources
        }
    }

    /**
     * Builds every receipt string once from the Hire. The trip summary puts start time, end time
     * and period on three lines. The period is end minus start in seconds, so a hire from 10:00:00
     * to 10:12:30 gives 750 seconds. Labels end in " : " so callers can append the currency and
     * amount directly.
     */
    private fun formatReceiptTexts(aHire: Hire?) {

        val zero = Calendar.getInstance()
        zero.timeInMillis = aHire!!.longStarted
        val end = Calendar.getInstance()
        end.timeInMillis = aHire.longEnded
        val diff = aHire.longEnded - aHire.longStarted
        val seconds = diff / 1000

        val currentLocale = locale
        val resource = getLocalizedResources(this, currentLocale)

        // distanceMes 1 selects miles; any other value uses kilometres.
        val unit = if (aHire.distanceMes == 1) {
            resource.getString(R.string.mile)
        } else {
            resource.getString(R.string.km)
        }

        // Header is fetched from settings
        header = preferences.getString("header", getString(R.string.default_header))

        tripSummary = String.format(
            currentLocale!!,
            "%s  : %s\n%s    : %s\n%s : %s %s",
            resource.getString(R.string.start_time),
            TaximeterUtils.formatAlarmDateTime(localizedContext, zero, printLanguage),
            resource.getString(R.string.end_time),
            TaximeterUtils.formatAlarmDateTime(localizedContext, end, printLanguage),
            resource.getString(R.string.period),
            TaximeterUtils.formatPeriodSecondsLong(seconds, printLanguage),
            TaximeterUtils.getTimeUnitLabel(seconds, localizedContext!!)
        )

        currency = currencyCode

        initialFareLabel = String.format(
            currentLocale, "%s : ",
            resource.getString(R.string.print_initial_fare)
        )

        // The distance value and its unit go into the label itself, which leaves the amount column
        // free for the charge.
        distanceLabel = String.format(
            currentLocale, "%s %s %s : ",
            resource.getString(R.string.distance),
            TaximeterUtils.formatDecimal(aHire.distance, distanceDecimals, currentLocale),
            unit
        )

        // charge_mode 0 labels the line as waiting; any other mode labels it as time. The wait
        // count is rendered with the duration formatter and its matching unit label.
        waitLabel = String.format(
            currentLocale, "%s %s %s : ",
            if (preferences.getInt("charge_mode", 0) == 0) resource.getString(R.string.wait) else resource.getString(R.string.time),
            TaximeterUtils.formatDuration(aHire.waitCount, printLanguage),
            TaximeterUtils.getDurationUnitLabel(aHire.waitCount, localizedContext!!)
        )

        minLabel = String.format(currentLocale, "%s : ", resource.getString(R.string.minimum_fare))
        maxLabel = String.format(currentLocale, "%s : ", resource.getString(R.string.maximum_fare))
        // An empty extrasDetail falls back to the generic extras label. Otherwise the hire's own
        // description becomes the label.
        extrasLine = if (aHire.extrasDetail == "") String.format(currentLocale, "%s : ", resource.getString(R.string.extraSetting)) else String.format(currentLocale, "%s : ", aHire.extrasDetail)
        totalLabel = String.format(
            currentLocale, "%s : ",
            resource.getString(R.string.total)
        )
        // The tax label comes from the tax_desc preference, falling back to the localized tax
        // string.
        taxLabel = String.format(
            currentLocale,
            "%s : ",
            preferences.getString("tax_desc", resource.getString(R.string.tax))
        )
        totalFareLabel = String.format(
            currentLocale, "%s : ",
            resource.getString(R.string.total_fare)
        )
        // The reference number is the localized prefix followed by the end timestamp in
        // milliseconds. The same timestamp also names the PDF file.
        refNo = resource.getString(R.string.refNo) + aHire.longEnded


        initialCharge = TaximeterUtils.formatDecimal(aHire.initialCharge, currencyDecimals, currentLocale)
        distanceCharge = TaximeterUtils.formatDecimal(aHire.distanceCharge, currencyDecimals, currentLocale)
        waitCharge = TaximeterUtils.formatDecimal(aHire.waitCharge, currencyDecimals, currentLocale)
        minCharge = TaximeterUtils.formatDecimal(aHire.minCharge, currencyDecimals, currentLocale)
        maxCharge = TaximeterUtils.formatDecimal(aHire.maxCharge, currencyDecimals, currentLocale)
        extrasCharge = TaximeterUtils.formatDecimal(aHire.extrasCharge, currencyDecimals, currentLocale)
        totalCharge = TaximeterUtils.formatDecimal(aHire.charge, currencyDecimals, currentLocale)
        taxCharge = TaximeterUtils.formatDecimal(aHire.taxCharge, currencyDecimals, currentLocale)
        // The grand total is computed here as charge plus tax, so a charge of 20 and a tax of 2
        // give a total formatted from 22. The other amounts are formatted straight from the Hire.
        totalTaxCharge = TaximeterUtils.formatDecimal(aHire.charge + aHire.taxCharge, currencyDecimals, currentLocale)

        // Footer is fetched from settings
        footer = preferences.getString("footer", resource.getString(R.string.default_footer))
    }

    /**
     * Builds the same lines as the printed receipt, in the same order, one per line: header, trip
     * summary, each active charge, the total (always present), then tax and grand total only when
     * tax is active. The currency sits between label and amount, for example "Total : $12.50".
     */
    private fun buildSmsText(): String {
        var sms = header + "\n" + tripSummary
        if (hire!!.initialActive) sms += "\n" + initialFareLabel + currency + initialCharge
        if (hire!!.distanceActive) sms += "\n" + distanceLabel + currency + distanceCharge
        if (hire!!.waitActive) sms += "\n" + waitLabel + currency + waitCharge
        if (hire!!.minActive) sms += "\n" + minLabel + currency + minCharge
        if (hire!!.maxActive) sms += "\n" + maxLabel + currency + maxCharge
        if (hire!!.extrasActive) sms += "\n" + extrasLine + currency + extrasCharge
        sms += "\n" + totalLabel + currency + totalCharge
        if (hire!!.taxActive) {
            sms += "\n" + taxLabel + currency + taxCharge
            sms += "\n" + totalFareLabel + currency + totalTaxCharge
        }
        return sms
    }

    /**
     * Returns null when the content URI cannot be opened or read. Callers treat a null bitmap as
     * no logo.
     */
    private fun loadBitmap(context: Context, uri: Uri): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val stream = context.contentResolver.openInputStream(uri)
            bitmap = BitmapFactory.decodeStream(stream, null, BitmapFactory.Options())
            stream!!.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return bitmap
    }

    private fun closeSocket(openSocket: BluetoothSocket?) {
        try {
            openSocket?.close()
        } catch (e: IOException) {
            // ignore
        }
    }

    /**
     * First step of the connect chain. Without an adapter it only shows a toast. A disabled
     * adapter asks the user to enable it (after a BLUETOOTH_CONNECT grant on API 31+), and the
     * flow continues in onActivityResult. An enabled adapter connects to the saved address or
     * opens DeviceListActivity to pick a device.
     */
    private fun selectPrinter() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        if (bluetoothAdapter == null) {
            Toast.makeText(this,R.string.errorBluetooth, Toast.LENGTH_LONG).show()
            
        } else if (!bluetoothAdapter!!.isEnabled()) {
            val enableBtIntent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            if (Build.VERSION.SDK_INT >= 31) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                        REQUEST_BT_CONNECT
                    )
                    // Returning here leaves the flow to onRequestPermissionsResult, which calls
                    // selectPrinter again after the grant.
                    return
                }
            }

            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        } else {
            val address = preferences.getString("printer_address", null)
            if (address != null) {
                connectToDevice(address)
            } else {
                val serverIntent: Intent = Intent(this, DeviceListActivity::class.java)
                startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE)
            }
        }
    }

    private fun connectToDevice(address: String?) {
        // getRemoteDevice only builds a device object for the address. The actual connection
        // happens later in run().
        device = bluetoothAdapter!!.getRemoteDevice(address)

        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.BLUETOOTH_CONNECT
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                    REQUEST_BT_CONNECT
                )
                return
            }
        }
        // The toast shows before the connection attempt. run() then connects on a new thread that
        // is started with this activity as its Runnable.
        Toast.makeText(
            this, this.getString(R.string.connecting) + " " + device!!.getName()
                .toString() + " : " + device!!.address,
            Toast.LENGTH_LONG
        )
            .show()

        // connect
        Thread(this).start()
    }

    /**
     * Sends one receipt over the current socket on a new thread, so socket writes do not block the
     * UI. A null or closed socket, or any write failure, ends in the catch and shows the print
     * error toast on the UI thread. When enabled, the logo is written before the text.
     */
    private fun printInBackground() {
        val t: Thread = object : Thread() {
            override fun run() {
                try {
                    outputStream = socket!!.outputStream
                    if (preferences.getBoolean("print_logo", false)) writeLogo()
                    writeReceipt()
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(activityContext, R.string.printError, Toast.LENGTH_SHORT).show() }
                }
            }
        }
        t.start()
    }

    /**
     * Returns true when the PDF can be written without asking. Below API 26, missing read or write
     * access starts two permission requests under the same code and returns false. sharePdf is
     * retried from onRequestPermissionsResult when the first result is a grant.
     */
    private fun hasStoragePermission(): Boolean {
        val readPermission = Manifest.permission.READ_EXTERNAL_STORAGE
        val writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        var hasPermission = true
        // From O on the receipt PDF and the logo live in filesDir, which needs no permission
        // (storage permissions are never granted on Android 13+).
        if (Build.VERSION.SDK_INT >= 26) return true
        if (ContextCompat.checkSelfPermission(
                applicationContext, readPermission
            ) != PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                applicationContext, writePermission
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            hasPermission = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_STORAGE
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    REQUEST_STORAGE
                )
            }
        }
        return hasPermission
    }

    /**
     * Builds the PDF and opens a share chooser, all on a worker thread. Any exception, including a
     * folder that cannot be created, ends silently in the outer catch.
     */
    private fun sharePdf() {
        val t: Thread = object : Thread() {
            override fun run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        val pdfdocument = createReceiptPdf()
                        var exists = true
                        var file: File? = null
                        // API 26 and up write into the app-private filesDir. Older versions write
                        // into the bill_directory folder under the public Documents directory and
                        // create that folder if needed.
                        if (Build.VERSION.SDK_INT >= 26) {
                            file = File(
                                activityContext!!.getFilesDir(),
                                activityContext!!.getResources().getString(R.string.app_name) +
                                        activityContext!!.getResources().getString(R.string.default_header) +
                                        hire!!.longEnded +
                                        ".pdf"
                            )
                        } else {
                            var externalFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                            // If the public Documents folder is missing, it is created by path.
                            // exists records whether mkdir succeeded; a failure leaves file null,
                            // and then nothing is shared.
                            if (externalFolder == null || !externalFolder.exists()) {
                                externalFolder = File(Environment.getExternalStorageDirectory().toString() + "/" + Environment.DIRECTORY_DOCUMENTS)
                                exists = externalFolder.mkdir()
                            }
                            if (exists && externalFolder.canWrite()) {
                                val billFolder = File(externalFolder.absolutePath + getString(R.string.bill_directory))
                                if (!billFolder.exists() && !billFolder.mkdirs()) {
                                    return
                                }
                                file = File(
                                    billFolder,
                                    resources.getString(R.string.app_name) +
                                            activityContext!!.getResources().getString(R.string.default_header) +
                                            hire!!.longEnded +
                                            ".pdf"
                                )
                            }
                        }
                        // The document is closed right after the write attempt to release it,
                        // whether or not the write succeeded.
                        if (pdfdocument != null && file != null) {
                            try {
                                FileOutputStream(file).use { out -> pdfdocument.writeTo(out) }
                            } catch (e: IOException) {
                                // ignore
                            }
                            pdfdocument.close()
                            // API 24+ shares through FileProvider. Its authority string has to
                            // match a provider declared for the app, or getUriForFile throws and
                            // the outer catch drops the share. Older versions share a plain file
                            // URI.
                            val uri = if (Build.VERSION.SDK_INT >= 24) {
                                FileProvider.getUriForFile(
                                    activityContext!!,
                                    "com.fenmemex.taximeter.provider",
                                    file
                                )
                            } else {
                                Uri.fromFile(file)
                            }
                            val email = Intent(Intent.ACTION_SEND)
                            email.putExtra(
                                Intent.EXTRA_EMAIL,
                                arrayOf(getString(R.string.file14))
                            )
                            email.putExtra(
                                Intent.EXTRA_SUBJECT,
                                getString(R.string.file15)
                            )
                            email.putExtra(
                                Intent.EXTRA_TEXT,
                                getString(R.string.file16)
                            )
                            email.putExtra(Intent.EXTRA_STREAM, uri)
                            // setType replaces any earlier type, so the type from the second call
                            // is the one the chooser uses.
                            email.setType(getString(R.string.file17))
                            email.setType(getString(R.string.file18))
                            startActivity(Intent.createChooser(email, getString(R.string.file19)))
                        }
                    }
                } catch (e: Exception) {
                    // ignore
                }
            }
        }
        t.start()
    }
    /**
     * Opens the SMS app with the receipt text prefilled through the sms_body extra. If no app
     * handles smsto:, nothing happens. A thrown exception shows the SMS error toast.
     */
    private fun shareBySms() {
        try {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.setData(Uri.parse("smsto:"))
            intent.putExtra("sms_body", buildSmsText())
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            }
        } catch (e: Exception) {
            Toast.makeText(activityContext, R.string.sms_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Draws the receipt on one 450 by 450 page, in the same line order as writeReceipt. top is the
     * running baseline, and each line adds its paint's descent minus ascent. Labels start at x 30,
     * amounts are right-aligned at x 400 (page width minus 50), and the short rules above the
     * amounts and the total run from x 300 to 400. Returns null below KitKat; the caller closes
     * the document.
     */
    private fun createReceiptPdf(): PdfDocument? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val document = PdfDocument()
            val pageWidth = 450
            val pageHeight = 450
            val pageInfo = PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create()
            val page = document.startPage(pageInfo)
            val canvas = page.canvas
            val paint = Paint()
            paint.color = Color.BLACK
            paint.isAntiAlias = true
            paint.setTextSize(12f)
            
            val linePaint = Paint()
            linePaint.color = Color.BLACK
            linePaint.isAntiAlias = true
            linePaint.setTextSize(12f)
            linePaint.typeface = Typeface.DEFAULT_BOLD
            linePaint.strokeWidth = 2f
            
            val headerPaint = Paint()
            headerPaint.color = Color.BLACK
            headerPaint.isAntiAlias = true
            headerPaint.setTextSize(18f)
            headerPaint.typeface = Typeface.DEFAULT_BOLD
            
            val rightPaint = Paint()
            rightPaint.color = Color.BLACK
            rightPaint.isAntiAlias = true
            rightPaint.setTextSize(12f)
            rightPaint.textAlign = Paint.Align.RIGHT
            val rightLinePaint = Paint()
            rightLinePaint.color = Color.BLACK
            rightLinePaint.isAntiAlias = true
            rightLinePaint.setTextSize(12f)
            rightLinePaint.typeface = Typeface.DEFAULT_BOLD
            rightLinePaint.strokeWidth = 2f
            rightLinePaint.textAlign = Paint.Align.RIGHT
            // The border lines sit 5 units inside each edge, forming a box from (5,5) to
            // (445,445).
            var top = 10f
            // Draw a border around the page
            val borderMargin = 5f
            canvas.drawLine(borderMargin, borderMargin, pageWidth - borderMargin, borderMargin, linePaint) // top
            canvas.drawLine(borderMargin, borderMargin, borderMargin, pageHeight - borderMargin, linePaint) // left
            canvas.drawLine(pageWidth - borderMargin, borderMargin, pageWidth - borderMargin, pageHeight - borderMargin, linePaint) // right
            canvas.drawLine(borderMargin, pageHeight - borderMargin, pageWidth - borderMargin, pageHeight - borderMargin, linePaint) // bottom

            // Starting baseline for the text. With a logo, the image is centred with its top at 10
            // and text begins 10 below it, so a 100-pixel-high logo puts the first line at 120.
            // With logo printing off, text starts at 30. If the logo fails to load, text starts at
            // 10.
            var logoBottom = top
            if (preferences.getBoolean("print_logo", false)) {
                try {
                    val pathString = preferences.getString("logo_path", null)
                    // A null path throws at the !! and lands in the catch, so the page simply has
                    // no logo.
                    val logoUri = Uri.parse(pathString!!)
                    if (pathString != null && hasStoragePermission()) {
                        val bitmap = loadBitmap(activityContext!!, logoUri)
                        val logoWidth = bitmap!!.width
                        val logoHeight = bitmap.height
                        val logoLeft = (pageWidth / 2) - (logoWidth / 2.0f)
                        canvas.drawBitmap(bitmap, logoLeft, top, Paint())
                        logoBottom = top + logoHeight + 10
                        top = logoBottom
                    }
                } catch (ex: Exception) {
                    // print no logo
                }
            } else {
                top = 30f
            }
            // The header and trip summary may hold several lines. Each piece after splitting on
            // newline is drawn separately because Canvas.drawText does not break lines.
            for (line in header.toString().split("\n").toTypedArray()) {
                canvas.drawText(line, 50f, top, headerPaint)
                top += headerPaint.descent() - headerPaint.ascent()
            }
            for (line in tripSummary.toString().split("\n").toTypedArray()) {
                canvas.drawText(line, 30f, top, paint)
                top += paint.descent() - paint.ascent()
            }
            // Right align currency symbol
            canvas.drawText(currency!!, pageWidth - 50f, top, rightPaint)
            top += paint.descent() - paint.ascent()
            canvas.drawLine(300f, top, pageWidth - 50f, top, paint)
            top += paint.descent() - paint.ascent()
            if (hire!!.initialActive) {
                canvas.drawText(initialFareLabel!!, 30f, top, paint)
                canvas.drawText(initialCharge!!, pageWidth - 50f, top, rightPaint)
                top += paint.descent() - paint.ascent()
            }
            if (hire!!.distanceActive) {
                canvas.drawText(distanceLabel!!, 30f, top, paint)
                canvas.drawText(distanceCharge!!, pageWidth - 50f, top, rightPaint)
                top += paint.descent() - paint.ascent()
            }
            if (hire!!.waitActive) {
                canvas.drawText(waitLabel!!, 30f, top, paint)
                canvas.drawText(waitCharge!!, pageWidth - 50f, top, rightPaint)
                top += paint.descent() - paint.ascent()
            }
            if (hire!!.minActive) {
                canvas.drawText(minLabel!!, 30f, top, paint)
                canvas.drawText(minCharge!!, pageWidth - 50f, top, rightPaint)
                top += paint.descent() - paint.ascent()
            }
            if (hire!!.maxActive) {
                canvas.drawText(maxLabel!!, 30f, top, paint)
                canvas.drawText(maxCharge!!, pageWidth - 50f, top, rightPaint)
                top += paint.descent() - paint.ascent()
            }
            // Print Extras if active
            if (hire!!.extrasActive) {
                canvas.drawText(extrasLine!!, 30f, top, paint)
                canvas.drawText(extrasCharge!!, pageWidth - 50f, top, rightPaint)
                top += paint.descent() - paint.ascent()
            }
            canvas.drawLine(300f, top, pageWidth - 50f, top, paint)
            top += paint.descent() - paint.ascent()
            // The total is always drawn, using the bold paints. Tax and the grand total follow
            // only when taxActive is set.
            canvas.drawText(totalLabel!!, 30f, top, linePaint)
            canvas.drawText(totalCharge!!, pageWidth - 50f, top, rightLinePaint)
            top += linePaint.descent() - linePaint.ascent()
            if (hire!!.taxActive) {
                canvas.drawText(taxLabel!!, 30f, top, paint)
                canvas.drawText(taxCharge!!, pageWidth - 50f, top, rightPaint)
                top += paint.descent() - paint.ascent()
                canvas.drawText(totalFareLabel!!, 30f, top, linePaint)
                canvas.drawText(totalTaxCharge!!, pageWidth - 50f, top, rightLinePaint)
                top += linePaint.descent() - linePaint.ascent()
            }
            // The leading newline makes the split start with an empty string, which leaves one
            // blank line between the totals and the footer.
            val footerText = "\n" + footer
            for (line in footerText.split("\n").toTypedArray()) {
                canvas.drawText(line, 50f, top, paint)
                top += paint.descent() - paint.ascent()
            }
            // Draw refNo at the very bottom
            canvas.drawText(refNo!!, 30f, pageHeight - 20f, paint)
            // The reference number is drawn at a fixed baseline 20 above the page bottom,
            // independent of top. The page is finished here, before the caller writes the
            // document, as PdfDocument requires.
            document.finishPage(page)
            return document
        }
        return null
    }

    /**
     * Encodes text in the IBM437 code page before sending it. Characters missing from that code
     * page are replaced by the charset's replacement byte.
     */
    private fun writeText(text: String) {
        outputStream!!.write(
            text.toByteArray(Charset.forName("IBM437")),
            0,
            text.toByteArray(Charset.forName("IBM437")).size
        )
    }


    /**
     * Streams the text receipt to the printer as raw command bytes mixed with IBM437 text. The
     * order is: initialization, header, trip summary, currency heading, active charge lines,
     * emphasized total and tax lines, footer, and finally the reference number in the small mode
     * followed by a blank line.
     */
    private fun writeReceipt() {
        val fontNormal = byteArrayOf(0x1B, 0x21, 0x00)
        val fontEmph = byteArrayOf(0x1B, 0x21, 0x00)
        // The mode variants are built by OR-ing a flag into the normal mode byte. 0x00 or 0x08
        // gives 0x08 for fontEmph, and 0x00 or 0x01 gives 0x01 for fontSmall. fontTrailer keeps
        // 0x00, the same as fontNormal.
        fontEmph[2] = (fontNormal[2].toInt() or 0x08).toByte()

        val fontSmall = byteArrayOf(0x1B, 0x21, 0x00)
        fontSmall[2] = (fontNormal[2].toInt() or 0x01).toByte()

        val fontTrailer = byteArrayOf(0x1B, 0x21, 0x00)

        // ESC @ initializes the printer
        outputStream!!.write(byteArrayOf(0x1b, 0x40))

        // These three-byte commands differ only in their last byte (1, 0 and 2). They are sent
        // before the header, before the trip summary and before the currency line respectively.
        outputStream!!.write(byteArrayOf(27, 97, 1))
        outputStream!!.write(fontTrailer)

        // Print header
        writeText(header + "\n")

        outputStream!!.write(fontNormal)
        outputStream!!.write(byteArrayOf(27, 97, 0))
        writeText(tripSummary + "\n")
        outputStream!!.write(byteArrayOf(27, 97, 2))

        writeText(currency + "\n")

        // amounts
        writeText("")
        if (hire!!.initialActive) {
            writeLabelValue(initialFareLabel!!, initialCharge!!)
        }
        if (hire!!.distanceActive) {
            writeLabelValue(distanceLabel!!, distanceCharge!!)
        }
        if (hire!!.waitActive) {
            writeLabelValue(waitLabel!!, waitCharge!!)
        }
        if (hire!!.minActive) {
            writeLabelValue(minLabel!!, minCharge!!)
        }
        if (hire!!.maxActive) {
            writeLabelValue(maxLabel!!, maxCharge!!)
        }
        if (hire!!.extrasActive) {
            writeLabelValue(extrasLine!!, extrasCharge!!)
        }
        writeText("")
        // fontEmph stays in effect for the total and both tax lines until fontTrailer is sent
        // before the footer.
        outputStream!!.write(fontEmph)
        writeLabelValue(totalLabel!!, totalCharge!!)
        if (hire!!.taxActive) {
            writeLabelValue(taxLabel!!, taxCharge!!)
            writeLabelValue(totalFareLabel!!, totalTaxCharge!!)
        }
        // Print footer
        outputStream!!.write(fontTrailer)
        writeText(footer + "\n")
        outputStream!!.write(fontSmall)
        writeText(refNo + "\n \n")
    }

    /**
     * Pads a label and a value into one 31-character line plus a newline. Labels longer than 16
     * characters are cut to 15. Values shorter than 16 get spaces so that label, pad and value
     * total 31; for example, label "Total : " (8) and value "12.50" (5) get 18 spaces. Because the
     * label is at most 16 and such a value at most 15, the pad length is never negative. Values of
     * 16 or more characters get no pad.
     */
    private fun writeLabelValue(label: String, value: String) {
        var label = label
        if (label.length > 16) {
            label = label.substring(0, 15)
        }
        val empty = "                                "
        val pad = if (value.length < 16) empty.substring(0, 31 - label.length - value.length) else ""
        val line = (label + pad + value + "\n")
        outputStream!!.write(TaximeterUtils.getAlignRightCmd())
        writeText(line)
    }


    /**
     * Prints the stored logo before the receipt when print_logo is on. A missing path, an
     * unreadable image or a failed encoding only skips the logo: the catch logs the error and the
     * receipt text still prints. The reset, normal-font and centre commands are sent before the
     * encoded image.
     */
    private fun writeLogo() {
        try {
            var bitmap: Bitmap? = null

            val pathString = preferences.getString("logo_path", null)
            val logoUri = Uri.parse(pathString!!)
            if (pathString != null && hasStoragePermission()) {
                bitmap = loadBitmap(activityContext!!, logoUri)
                }

            if (bitmap != null) {
                val command = ImageEncoder.toBytes(bitmap)
                outputStream!!.write(TaximeterUtils.getResetCmd())
                outputStream!!.write(TaximeterUtils.getNormalFontCmd())
                outputStream!!.write(TaximeterUtils.getAlignCenterCmd())
                if (command != null) {
                    writeImage(command)
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace() // Just in case of not working, we do not break printing
        }
    }

    /**
     * Sends the line-feed command from TaximeterUtils after the image. An IOException is logged,
     * not rethrown.
     */
    private fun writeTrailer() {
        try {
            outputStream!!.write(TaximeterUtils.getLineFeedCmd())
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    private fun writeImage(bytes: ByteArray) {
        try {
            outputStream!!.write(bytes, 0, bytes.size)
            writeTrailer()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    /**
     * Closes the socket, then clears the reference. On API 31+ without BLUETOOTH_CONNECT it asks
     * for the permission and returns early, keeping the closed socket reference; a grant calls
     * this method again through onRequestPermissionsResult. bluetoothAdapter is set only in
     * selectPrinter, and socket only after that, so a null adapter means no socket was ever
     * created.
     */
    private fun disconnectPrinter() {
        if (socket != null) {
            try {
                socket!!.close()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }

        if (bluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                        REQUEST_BT_DISCONNECT
                    )
                    return
                }
            }
            socket = null
            Toast.makeText(activityContext, R.string.printerDisconnected, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Runs on the thread started by connectToDevice. createRfcommSocketToServiceRecord and the
     * blocking connect() build the shared socket, and success posts to connectionHandler, which
     * starts the print from the UI side. An IOException closes the half-open socket and shows the
     * error toast through runOnUiThread, since this worker thread has no Looper for a toast.
     */
    override fun run() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.BLUETOOTH_CONNECT
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(Manifest.permission.BLUETOOTH_CONNECT),
                        REQUEST_BT_CONNECT
                    )
                    return
                }
            }
            socket = device!!.createRfcommSocketToServiceRecord(sppUuid)
            socket!!.connect()
            connectionHandler.sendEmptyMessage(0)
        } catch (connectException: IOException) {
            closeSocket(socket)
            runOnUiThread { Toast.makeText(activityContext, R.string.printError, Toast.LENGTH_SHORT).show() }
        }
    }

    /**
     * Continues the connect chain. A device picked in DeviceListActivity is saved as
     * printer_address. A newly enabled adapter reuses the saved address or opens the picker. Both
     * cases fall through to connectToDevice at the end. The preview result (14) and unknown codes
     * return early.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val address: String?
        when (requestCode) {
            REQUEST_CONNECT_DEVICE -> {
                if (resultCode != Activity.RESULT_OK) {
                    return
                }
                // The picker's DeviceAddress is stored before connecting, so later prints
                // reconnect without asking again.
                val extras = data!!.getExtras()
                if (extras == null) {
                    return
                }
                address = extras.getString("DeviceAddress")
                val editor = preferences.edit()
                // Store printer data in preferences
                editor.putString("printer_address", address)
                editor.apply()
            }

            REQUEST_ENABLE_BT -> {
                if (resultCode == Activity.RESULT_OK) {
                    val savedAddress = preferences.getString("printer_address", null)
                    if (savedAddress != null) {
                        address = savedAddress
                    } else {
                        val serverIntent: Intent = Intent(this, DeviceListActivity::class.java)
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE)
                        return
                    }
                } else {
                    Toast.makeText(this, R.string.bluetoothNotEnabled, Toast.LENGTH_LONG).show()
                    return
                }
            }

            // Copies the edited texts and amounts back from PreviewActivity. The active flags are
            // not returned, so the Hire still decides which lines appear. A missing key sets that
            // field to null.
            14 -> {
                if (resultCode == Activity.RESULT_OK) {
                    val extras = data!!.extras
                    if (extras != null) {
                        // Update the properties in PrintActivity with the preview data
                        header = extras.getString("TEXT_HEADER")
                        tripSummary = extras.getString("TEXT_FROM")
                        currency = extras.getString("TEXT_CURRENCY")

                        extrasLine = extras.getString("TEXT_EXTRA")
                        footer = extras.getString("TEXT_FOOTER")

                        initialFareLabel = extras.getString("TEXT_INIT")
                        distanceLabel = extras.getString("TEXT_DIS")
                        waitLabel = extras.getString("TEXT_WAIT")
                        totalLabel = extras.getString("TEXT_TOTAL")
                        minLabel = extras.getString("TEXT_MIN")
                        maxLabel = extras.getString("TEXT_MAX")
                        extrasLine = extras.getString("TEXT_EXTRA")
                        taxLabel = extras.getString("TEXT_TAX")
                        totalFareLabel = extras.getString("TEXT_TOTAL_TAX")
                        totalCharge = extras.getString("FARE")
                        initialCharge = extras.getString("INITIAL_CHARGE")
                        distanceCharge = extras.getString("DISTANCE_CHARGE")
                        waitCharge = extras.getString("WAIT_CHARGE")
                        minCharge = extras.getString("MIN_CHARGE")
                        maxCharge = extras.getString("MAX_CHARGE")
                        extrasCharge = extras.getString("EXTRAS_CHARGE")
                        taxCharge = extras.getString("TAX_CHARGE")
                        totalTaxCharge = extras.getString("TOTAL_TAX_CHARGE")
                    }
                }
                return
            }

            else -> return
        }

        connectToDevice(address)
    }



    /**
     * The Up button shows a loaded interstitial first, then leaves through onBackPressed, which
     * closes the socket and finishes the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                if (adsEnabled) {
                    if (interstitialAd != null) {
                        // The callback clears the reference after dismissal or after a failed
                        // show, so the same ad object is not shown again.
                        interstitialAd!!.fullScreenContentCallback = object : FullScreenContentCallback() {
                            override fun onAdClicked() {
                                // Called when a click is recorded for an ad.
                            }

                            override fun onAdDismissedFullScreenContent() {
                                // Set the ad reference to null so you don't show the ad a second time.
                                interstitialAd = null
                            }

                            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                                // Called when ad fails to show.
                                interstitialAd = null
                            }

                            override fun onAdImpression() {
                                // Called when an impression is recorded for an ad.
                            }

                            override fun onAdShowedFullScreenContent() {
                                // Called when ad is shown.
                            }
                        }
                    }
                    if (interstitialAd != null) {
                        interstitialAd!!.show(this)
                    }
                }
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }



    /**
     * Closing the socket here releases the printer connection before finishing. The result is
     * always RESULT_CANCELED.
     */
    override fun onBackPressed() {
        try {
            socket?.close()
        } catch (ioex: Exception) {
            // ignore
        }
        setResult(RESULT_CANCELED)
        finish()
    }


    /**
     * Closes the socket again in case the activity ends without going through onBackPressed.
     * Errors from an already closed socket are ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            socket?.close()
        } catch (ioex: Exception) {
            // ignore
        }
    }

    /**
     * Resumes the step that asked for a permission once the first result is a grant. Storage
     * restarts sharePdf, connect restarts the whole selectPrinter chain, and disconnect retries
     * disconnectPrinter. A denial or an empty result does nothing.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_STORAGE -> if (grantResults.size > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) sharePdf()
            REQUEST_BT_CONNECT -> if (grantResults.size > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) selectPrinter()
            REQUEST_BT_DISCONNECT -> if (grantResults.size > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) disconnectPrinter()
            else -> {}
        }
    }

    /**
     * TypeToken subclass that carries the Hire type to Gson.fromJson in onCreate.
     */
    class HireTypeToken : TypeToken<Hire>()

    /**
     * Request codes used by onActivityResult and onRequestPermissionsResult to tell the flows
     * apart. All five are distinct from each other and from the literal 14 used for the preview.
     */
    companion object {
        private const val REQUEST_CONNECT_DEVICE = 1
        private const val REQUEST_ENABLE_BT = 2
        private const val REQUEST_STORAGE = 145
        private const val REQUEST_BT_CONNECT = 1000
        private const val REQUEST_BT_DISCONNECT = 2000
    }
}
