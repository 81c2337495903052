/*
 * Lists the stored hires whose start time falls inside a chosen window and matches a
 * payment-method filter, totals them into a summary card, and exports the result as a receipt PDF,
 * a multi-page report PDF or a CSV file, which is then opened or shared. refreshSummary is the hub
 * of the screen. The period and method spinners, the date and time pickers, the summary checkbox
 * and every deletion end in it. It saves the filter state to preferences, refills hireList from
 * TaxiDataStore, recomputes the totals and notifies the RecyclerView adapter. The report exports
 * run on background threads and read hireList, the totals and the column checkboxes as the last
 * refresh left them. Row actions record a payment method, start a Square or SumUp charge, open
 * PrintActivity, delete a hire or hand its id back to the caller, and payment and delete changes
 * are mirrored to a per-user Firebase node when tracking is on.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.opencsv.CSVWriter
import com.squareup.sdk.pos.ChargeRequest
import com.squareup.sdk.pos.CurrencyCode
import com.squareup.sdk.pos.PosClient
import com.squareup.sdk.pos.PosSdk
import com.sumup.merchant.api.SumUpAPI
import com.sumup.merchant.api.SumUpPayment
import app.settings.ui.DatePickerFragment
import app.settings.ui.HireViewHolder
import app.settings.ui.TaxiDataStore
import app.settings.ui.TaximeterUtils
import app.settings.ui.TimePickerFragment
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.math.BigDecimal
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import kotlin.math.roundToInt

class HistoryListActivity : AppCompatActivity() {
    /**
     * Anonymous adapter created in onCreate that binds rows straight out of hireList.
     * refreshSummary calls notifyDataSetChanged on it after every refill, so the list and hireList
     * must only change together on the main thread.
     */
    internal var listAdapter: RecyclerView.Adapter<HireViewHolder>? = null
    private var recyclerView: RecyclerView? = null
    private var prefs: SharedPreferences? = null
    private var intentExtras: Bundle? = null
    /**
     * Rows currently shown, always the filtered and sorted result of the latest refreshSummary.
     * The report PDF and the CSV export walk a snapshot of it, and deleteListedHires deletes
     * exactly these hires.
     */
    private lateinit var hireList: ArrayList<Hire>
    private lateinit var summaryCheckBox: CheckBox
    /**
     * Lower bound of the filter window. A hire is counted only when its start instant is strictly
     * after this calendar, so a hire starting exactly on the bound is left out.
     */
    private var fromCalendar: Calendar? = null
    /**
     * Upper bound of the filter window. The start instant must be strictly before it, and the
     * hire's end time is never checked, so a hire may end after this bound and still be listed.
     */
    private var toCalendar: Calendar? = null
    private var periodSpinner: Spinner? = null
    private var methodSpinner: Spinner? = null
    private lateinit var locale: Locale
    private lateinit var localizedResources: Resources
    internal lateinit var appContext: Context
    internal var hireDb: TaxiDataStore? = null
    /**
     * When true, refreshSummary shows the summary card, the detail label and the column header
     * table and hides the RecyclerView; when false, it does the reverse.
     */
    private var summaryOnly: Boolean = false
    /**
     * Position of the period spinner. Positions 0, 1 and 2 make updateDateRange rebuild the window
     * relative to now. Any other position keeps the calendars as picked, which is why the date and
     * time listeners select position 3.
     */
    private var periodIndex: Int = 0
    /**
     * Compared directly with hire.payMethod, which the mark...Paid handlers set to 0, 1 or 2. The
     * method spinner's position is copied here unchanged, so the order of its entries must match
     * these codes.
     */
    private var paymentFilter: Int = 3       // 0: POS, 1: card, 2: cash, 3: all
    /**
     * Sum of the listed hires' durations in whole seconds, each hire truncated separately before
     * adding.
     */
    private var totalPeriod: Long = 0
    /**
     * Sum of hire.charge over the listed hires, before any tax.
     */
    private var totalCharge: Float = 0F
    /**
     * Kept equal to totalCharge plus totalTax, because it is recomputed after every hire that is
     * added.
     */
    private var totalFare: Float = 0F
    /**
     * Adds taxCharge only from listed hires whose taxActive flag is set.
     */
    private var totalTax: Float = 0F
    private var summaryCard: CardView? = null
    private var summaryText: TextView? = null
    private var hireCount: Int = 0
    /**
     * Sum of listed distances, each first converted into distanceUnit, so the total mixes no
     * units.
     */
    private var totalDistance: Float = 0F
    private var currency: String? = null
    private var centUnit: String? = null
    /**
     * 0 selects kilometres for the totals and exports; any other value selects miles. It is read
     * once in onCreate from "distance_list_new".
     */
    private var distanceUnit: Int = 0
    private var adContainer: FrameLayout? = null

    /**
     * End timestamp of the hire whose receipt is being saved. It is set in prepareReceiptFor and
     * becomes part of the receipt file name, so saving the same hire twice reuses one name.
     */
    private var lastHireEnded: Long = 0
    /**
     * Context configured with the receipt locale. It is assigned only as a side effect of
     * localizedResources, so that call must come before any formatting that uses it.
     */
    private lateinit var localizedContext: Context
    private var currencyDecimals: Int = 0
    private var distanceDecimals: Int = 0
    /**
     * 0 formats receipts in the device locale; any other value forces English (see onCreate). It
     * is also passed through to the TaximeterUtils formatters.
     */
    private var printLanguage: Int = 0
    private var fareRound: Int = 0
    /**
     * This block of label and amount strings is filled by prepareReceiptStrings and only read by
     * buildReceiptPdf, so a receipt always shows the hire last passed to prepareReceiptFor.
     */
    private var refNoText: String? = null
    private var receiptCurrency: String? = null
    private var chargeText: String? = null
    private var initialChargeText: String? = null
    private var distanceChargeText: String? = null
    private var waitChargeText: String? = null
    private var minChargeText: String? = null
    private var maxChargeText: String? = null
    private var extrasChargeText: String? = null
    private var taxChargeText: String? = null
    private var totalFareText: String? = null
    /**
     * Read in onCreate and read again when the purchase screen returns. Every Firebase write or
     * delete checks it first.
     */
    private var trackingEnabled: Boolean = false
    private lateinit var firebaseAuth: FirebaseAuth
    private var receiptHeader: String? = null
    private var footerText: String? = null
    private var receiptTimes: String? = null
    private var initialFareLabel: String? = null
    private var distanceLabel: String? = null
    private var waitCountLabel: String? = null
    private var extrasLabel: String? = null
    private var totalLabel: String? = null
    private var taxLabel: String? = null
    private var minimumFareLabel: String? = null
    private var maximumFareLabel: String? = null
    private var totalFareLabel: String? = null
    /**
     * Key field of the most recently shown key dialog. It is assigned after the dialog is built
     * and read when a button is pressed, so the handlers always see the open dialog's field.
     */
    private var keyInput: EditText? = null

    /**
     * Caches views by id so findCachedViewById walks the view hierarchy only once for each id that
     * is found.
     */
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    private var adView: AdView? = null

    /**
     * Each storage request code names the export that onRequestPermissionsResult restarts once the
     * permission is granted: receipt, report PDF or CSV.
     */
    private val pdfPermissionRequest: Int = 145
    private val summaryPermissionRequest: Int = 146
    private val trackingResultRequest: Int = 147
    private val csvPermissionRequest: Int = 148
    private val signInRequest = 10
    private val squareRequestCode = 101
    private val sumUpRequestCode = 102

    /**
     * These section flags are copied from the hire in prepareReceiptFor and decide which optional
     * fare lines buildReceiptPdf draws.
     */
    private var initialActive: Boolean = false
    private var distanceActive: Boolean = false
    private var waitActive: Boolean = false
    private var minActive: Boolean = false
    private var maxActive: Boolean = false
    private var extrasActive: Boolean = false
    private var taxActive: Boolean = false

    /**
     * Confirms deleting every hire currently listed. When "sec_key_enable" is on, the stored key
     * must be typed; otherwise a plain yes/no dialog is shown. Either way only hireList is
     * deleted, so the active window and payment filter decide what is removed.
     */
    private fun showKeyOrDeleteDialog() {
        val secretKey = prefs!!.getString("sec_key", "12345")
        val activeKey = prefs!!.getBoolean("sec_key_enable", false)
        if (activeKey) {
            Toast.makeText(appContext, R.string.title_key, Toast.LENGTH_SHORT).show()
            // The same listener serves both buttons; keyConfirmClick tells them apart by the which
            // code.
            val dialogClickListener =
                DialogInterface.OnClickListener { dialog, which -> keyConfirmClick(secretKey, dialog, which) }
            val dialogView = layoutInflater.inflate(R.layout.custom_input_key, null)
            val builder =
                AlertDialog.Builder(appContext).setPositiveButton(getString(R.string.ok), dialogClickListener)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener).setCancelable(true)
                    .setView(dialogView).setTitle(getString(R.string.deleteMsgList))
                    .setMessage(getString(R.string.title_key) + "\n" + getString(R.string.type_key))
            val dialog = builder.create()
            dialog.show()
            // Clearing these window flags after show lets the EditText in the custom view take
            // focus and bring up the soft keyboard, which the next line then keeps visible.
            dialog.window!!.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            // The field is looked up only after the dialog exists; the click handler reads its
            // text later, when a button is pressed.
            keyInput = dialogView.findViewById(R.id.editTextKeyInput)
        } else {
            val dialogClickListener =
                DialogInterface.OnClickListener { dialog, which -> deleteConfirmClick(dialog, which) }
            // The plain dialog's yes button is the only path to deletion here; no dismisses
            // without action.
            AlertDialog.Builder(appContext).setMessage(appContext.getString(R.string.deleteMsgList))
                .setPositiveButton(appContext.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(appContext.getString(R.string.no), dialogClickListener).show()
        }
    }

    /**
     * Negative or neutral presses skip to cancel. A positive press deletes only when the typed
     * text equals the stored key exactly, which is case-sensitive. A wrong key shows a toast and
     * returns before cancel is called.
     */
    private fun keyConfirmClick(secretKey: String?, dialog: DialogInterface, which: Int) {
        if (which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_NEGATIVE) {
            // With no stored key at all, a positive press does nothing.
            if (which != DialogInterface.BUTTON_POSITIVE || secretKey == null) {
                return
            }
            if (secretKey != keyInput!!.text.toString()) {
                Toast.makeText(appContext, R.string.wrong_keyword, Toast.LENGTH_SHORT).show()
                return
            }
            // Deletion first, then refreshSummary reloads from storage, so the list and totals no
            // longer contain the removed hires.
            deleteListedHires()
            refreshSummary()
        }
        dialog.cancel()
    }

    private fun deleteConfirmClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            deleteListedHires()
            refreshSummary()
        }
    }

    /**
     * Deletes each listed hire from the local store. The remote copy is removed only when the
     * local delete reports success and tracking is on. hireList itself is left unchanged; callers
     * follow up with refreshSummary. An empty list does nothing.
     */
    private fun deleteListedHires() {
        if (hireList.size > 0) {
            for (hire in hireList) {
                if (hireDb!!.deleteHire(hire.id) && trackingEnabled) {
                    deleteHireRemote(hire.id)
                }
            }
        }
    }

    /**
     * Removes the node taxinet/hires/<uid>/<hireId>, the same path updateHireRemote writes, so
     * local ids double as remote keys. Without a signed-in user nothing happens. Exceptions thrown
     * while building or issuing the call are swallowed, and removeValue completes asynchronously,
     * so a later failure is not seen here.
     */
    private fun deleteHireRemote(hireId: Int) {
        if (trackingEnabled) {
            val currentUser = firebaseAuth.currentUser
            if (currentUser != null) {
                val uid = currentUser.uid
                val root = FirebaseDatabase.getInstance().reference
                try {
                    root.child("taxinet").child("hires").child(uid).child(hireId.toString()).ref.removeValue()
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Sets only the date of the window start and keeps its time of day. Selecting position 3 takes
     * the spinner off the presets so updateDateRange keeps the picked date instead of replacing it
     * with a window relative to now.
     */
    private val fromDateListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
        fromCalendar!!.set(year, month, dayOfMonth)
        periodSpinner!!.setSelection(3)
        updateDateRange()
    }

    /**
     * Returns true only when both storage permissions are granted, or from O on, where the files
     * go to filesDir and need none (storage permissions are never granted on Android 13+).
     * Otherwise it starts a request and returns false, and the work resumes in
     * onRequestPermissionsResult.
     */
    private fun ensureStoragePermission(requestCode: Int): Boolean {
        // Kotlin binds && tighter than ||, so the condition reads: Android O or later, or both
        // storage permissions already granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            true
        } else {
            // The request asks for write access only; the caller is then told false and must wait
            // for onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                requestCode
            )
            false
        }
    }

    /**
     * Converts the screen width from pixels to dp by dividing by density, then asks AdMob for an
     * anchored adaptive banner of that width. For example, 1080 px at density 2.625 gives 411 dp.
     */
    private fun buildAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        val widthPixels = metrics.widthPixels.toFloat()
        val density = metrics.density
        val adWidth = (widthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Builds a context whose configuration carries the given locale and stores it in
     * localizedContext as a side effect. Only its Resources are returned; the date and unit
     * formatters in prepareReceiptStrings rely on the stored context.
     */
    private fun localizedResources(baseContext: Context, locale: Locale): Resources {
        val configuration = Configuration(baseContext.resources.configuration)
        configuration.setLocale(locale)
        val localized = baseContext.createConfigurationContext(configuration)
        localizedContext = localized
        return localized.resources
    }

    /**
     * Draws one 450 by 450 point receipt page from the strings set by prepareReceiptStrings and
     * the section flags set by prepareReceiptFor, so both must run first. y is the current text
     * baseline, and each line advances it by the paint's height (descent minus ascent). The caller
     * must write and close the returned document.
     */
    private fun buildReceiptPdf(): PdfDocument {
        val document = PdfDocument()
        val pageInfo = PdfDocument.PageInfo.Builder(450, 450, 1).create()
        val page = document.startPage(pageInfo)
        val canvas = page.canvas
        val paint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 12F
        }
        val boldPaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 12F
            typeface = Typeface.DEFAULT_BOLD
            strokeWidth = 2F
        }
        val titlePaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 18F
            typeface = Typeface.DEFAULT_BOLD
        }
        val rightPaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 12F
            textAlign = Paint.Align.RIGHT
        }
        val rightBoldPaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 12F
            typeface = Typeface.DEFAULT_BOLD
            strokeWidth = 2F
            textAlign = Paint.Align.RIGHT
        }
        // Four bold lines draw a frame 5 points inside each page edge.
        canvas.drawLine(5F, 5F, 445F, 5F, boldPaint)
        canvas.drawLine(5F, 5F, 5F, 445F, boldPaint)
        canvas.drawLine(445F, 5F, 445F, 445F, boldPaint)
        canvas.drawLine(5F, 445F, 445F, 445F, boldPaint)
        var y = 10F
        // With the logo option on, y starts at 10 and moves below the logo only if the logo is
        // actually drawn. Without the option, the header starts at baseline 30.
        val logoActive = prefs!!.getBoolean("print_logo", false)
        if (logoActive) {
            try {
                val path = prefs!!.getString("logo_path", null)
                val uri = Uri.parse(path)
                // On devices before O without storage permission, this check also starts a
                // permission request with the receipt code, and the logo is skipped for this page.
                if (path != null && ensureStoragePermission(pdfPermissionRequest)) {
                    val bitmap = loadLogoBitmap(appContext, uri)
                    val width = bitmap!!.width
                    val height = bitmap.height
                    // Centres the bitmap on x 225, using its pixel size as canvas units. A 200
                    // pixel wide logo starts at x 125.
                    canvas.drawBitmap(bitmap, 225F - width / 2F, 10F, Paint())
                    // The header starts 10 points below the logo's bottom edge. If any step above
                    // throws, the catch leaves y at 10.
                    y = 10F + (height + 10)
                }
            } catch (_: Exception) {
            }
        } else {
            y = 30F
        }
        // Each header line is drawn at x 50 in the 18 point bold paint, stepping down by that
        // paint's height.
        val headerLines = receiptHeader.toString().split("\n")
        for (line in headerLines) {
            canvas.drawText(line, 50F, y, titlePaint)
            y += titlePaint.descent() - titlePaint.ascent()
        }
        // receiptTimes holds three lines (start, end, period) built in prepareReceiptStrings.
        for (line in receiptTimes.toString().split("\n")) {
            canvas.drawText(line, 30F, y, paint)
            y += paint.descent() - paint.ascent()
        }
        // The currency symbol sits right-aligned at x 400, over the amounts column, with a rule
        // from x 300 to 400 beneath it.
        canvas.drawText(receiptCurrency!!, 400F, y, rightPaint)
        y += paint.descent() - paint.ascent()
        canvas.drawLine(300F, y, 400F, y, paint)
        y += paint.descent() - paint.ascent()
        // Each optional fare line has its label at x 30 and its amount right-aligned at x 400, and
        // is drawn only when the hire's matching flag is set.
        if (initialActive) {
            canvas.drawText(initialFareLabel!!, 30F, y, paint)
            canvas.drawText(initialChargeText!!, 400F, y, rightPaint)
            y += paint.descent() - paint.ascent()
        }
        if (distanceActive) {
            canvas.drawText(distanceLabel!!, 30F, y, paint)
            canvas.drawText(distanceChargeText!!, 400F, y, rightPaint)
            y += paint.descent() - paint.ascent()
        }
        if (waitActive) {
            canvas.drawText(waitCountLabel!!, 30F, y, paint)
            canvas.drawText(waitChargeText!!, 400F, y, rightPaint)
            y += paint.descent() - paint.ascent()
        }
        if (minActive) {
            canvas.drawText(minimumFareLabel!!, 30F, y, paint)
            canvas.drawText(minChargeText!!, 400F, y, rightPaint)
            y += paint.descent() - paint.ascent()
        }
        if (maxActive) {
            canvas.drawText(maximumFareLabel!!, 30F, y, paint)
            canvas.drawText(maxChargeText!!, 400F, y, rightPaint)
            y += paint.descent() - paint.ascent()
        }
        if (extrasActive) {
            canvas.drawText(extrasLabel!!, 30F, y, paint)
            canvas.drawText(extrasChargeText!!, 400F, y, rightPaint)
            y += paint.descent() - paint.ascent()
        }
        // The rule closes the itemised lines, and the bold total below shows the charge before
        // tax.
        canvas.drawLine(300F, y, 400F, y, paint)
        y += paint.descent() - paint.ascent()
        canvas.drawText(totalLabel!!, 30F, y, boldPaint)
        canvas.drawText(chargeText!!, 400F, y, rightBoldPaint)
        y += boldPaint.descent() - boldPaint.ascent()
        // With tax active, the tax amount and the tax-inclusive total are added below the pre-tax
        // total.
        if (taxActive) {
            canvas.drawText(taxLabel!!, 30F, y, paint)
            canvas.drawText(taxChargeText!!, 400F, y, rightPaint)
            y += paint.descent() - paint.ascent()
            canvas.drawText(totalFareLabel!!, 30F, y, boldPaint)
            canvas.drawText(totalFareText!!, 400F, y, rightBoldPaint)
            y += boldPaint.descent() - boldPaint.ascent()
        }
        // Prefixing a newline adds one blank line before the footer text.
        for (line in ("\n" + footerText).split("\n")) {
            canvas.drawText(line, 50F, y, paint)
            y += paint.descent() - paint.ascent()
        }
        // The reference number uses a fixed baseline of 430, near the bottom frame, whatever y has
        // reached.
        canvas.drawText(refNoText!!, 30F, 430F, paint)
        // The single page must be finished before the document can be written.
        document.finishPage(page)
        return document
    }

    /**
     * Builds the report as 595 by 842 point pages, starting a new page when the baseline passes
     * 800. The title is centred at x 285, the filter details are right-aligned at x 555, and the
     * visible columns follow the checkboxes in a fixed order. The footer row uses the totals from
     * the last refreshSummary, not sums of the rows drawn here.
     */
    private fun buildListPdf(): PdfDocument {
        val document = PdfDocument()
        var pageNumber = 1
        val (firstPage, firstCanvas) = startListPage(pageNumber, document)
        var page = firstPage
        var canvas = firstCanvas
        val paint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 10F
        }
        val boldPaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 10F
            typeface = Typeface.DEFAULT_BOLD
            strokeWidth = 2F
        }
        val headerPaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 12F
            typeface = Typeface.DEFAULT_BOLD
            isUnderlineText = true
            textAlign = Paint.Align.CENTER
        }
        val titlePaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 14F
            typeface = Typeface.DEFAULT_BOLD
            textAlign = Paint.Align.CENTER
        }
        val rightPaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 10F
            textAlign = Paint.Align.RIGHT
        }
        val rightBoldPaint = Paint().apply {
            color = Color.BLACK
            isAntiAlias = true
            textSize = 10F
            typeface = Typeface.DEFAULT_BOLD
            strokeWidth = 2F
            textAlign = Paint.Align.RIGHT
        }
        val header = prefs!!.getString("header", getString(R.string.default_header))
        canvas.drawText(header!!, 285F, 45F, titlePaint)
        // y is kept as an Int here, so every line height is truncated before it is added.
        var y = (titlePaint.descent() - titlePaint.ascent()).toInt() + 45
        val currentUser = firebaseAuth.currentUser
        // With a signed-in user, the agent's name goes on the first line below the title and the
        // taxi number one line lower. y is then moved back up, so the right-aligned From line
        // shares the name's baseline.
        if (currentUser != null) {
            val agent = hireDb!!.findAgent(currentUser.uid)
            val name = "${getString(R.string.user_name_hint)}: ${agent!!.name}"
            canvas.drawText(name, 40F, y.toFloat(), paint)
            y += (paint.descent() - paint.ascent()).toInt()
            val taxi = "${getString(R.string.taxi_number_hint)}: ${agent.taxiNumber}"
            canvas.drawText(taxi, 40F, y.toFloat(), paint)
            y -= (paint.descent() - paint.ascent()).toInt()
        }
        val from = "${getString(R.string.from)}: ${TaximeterUtils.formatAlarmDateTime(this, fromCalendar!!, 0)}"
        canvas.drawText(from, 555F, y.toFloat(), rightPaint)
        y += (rightPaint.descent() - rightPaint.ascent()).toInt()
        val to = "${getString(R.string.to)}: ${TaximeterUtils.formatAlarmDateTime(this, toCalendar!!, 0)}"
        canvas.drawText(to, 555F, y.toFloat(), rightPaint)
        y += (rightPaint.descent() - rightPaint.ascent()).toInt()
        val currencyLine = "${getString(R.string.selectCurrency)}: $currency"
        canvas.drawText(currencyLine, 555F, y.toFloat(), rightPaint)
        y += (rightPaint.descent() - rightPaint.ascent()).toInt()
        val unit = if (distanceUnit == 0) appContext.getString(R.string.km) else appContext.getString(R.string.mile)
        val distLine = "${getString(R.string.distance)}: $unit"
        canvas.drawText(distLine, 555F, y.toFloat(), rightPaint)
        y += (rightPaint.descent() - rightPaint.ascent()).toInt()
        var text = distLine
        y = drawListHeaders(text, canvas, 40, y, boldPaint, rightBoldPaint).second
        // Default right edges of the numeric columns, used for the footer when a column is
        // switched off. Each drawn row overwrites the ones that are switched on. xTotal also sets
        // how far the closing rules reach.
        var xTotal = 555
        var xPeriod = 225
        var xDistance = 285
        var xFare = 375
        var xTax = 465
        if (hireList.size > 0) {
            // Walks a snapshot taken by toList, because this runs on a background thread while the
            // main thread may refill hireList.
            for (hire in hireList.toList()) {
                // Past baseline 800 the page is finished, a new page is started with the next
                // number, and the column headers are drawn again at y 50.
                if (y > 800) {
                    document.finishPage(page)
                    pageNumber += 1
                    val (newPage, newCanvas) = startListPage(pageNumber, document)
                    page = newPage
                    canvas = newCanvas
                    y = drawListHeaders(text, canvas, 40, 50, boldPaint, rightBoldPaint).second
                }
                var x: Int
                // Text columns are left-aligned with fixed widths: reference 100, start and end
                // 120 each, pickup and drop-off 100 each. With reference, start and end checked,
                // the next column begins at 40 + 100 + 120 + 120 = 380.
                if ((findCachedViewById(R.id.chkRef) as CheckBox).isChecked) {
                    text = hire.longEnded.toString()
                    canvas.drawText(text, 40F, y.toFloat(), paint)
                    x = 140
                } else {
                    x = 40
                }
                if ((findCachedViewById(R.id.chkStart) as CheckBox).isChecked) {
                    val startCal = Calendar.getInstance()
                    startCal.timeInMillis = hire.longStarted
                    text = TaximeterUtils.formatAlarmDateTime(this, startCal, 0)
                    canvas.drawText(text, x.toFloat(), y.toFloat(), paint)
                    x += 120
                }
                if ((findCachedViewById(R.id.chkEnd) as CheckBox).isChecked) {
                    val endCal = Calendar.getInstance()
                    endCal.timeInMillis = hire.longEnded
                    text = TaximeterUtils.formatAlarmDateTime(this, endCal, 0)
                    canvas.drawText(text, x.toFloat(), y.toFloat(), paint)
                    x += 120
                }
                if ((findCachedViewById(R.id.chkPick) as CheckBox).isChecked) {
                    // Coordinates are printed to four decimal places as "lat,lon".
                    text = TaximeterUtils.formatNumber(hire.locationSLat, 4) + "," +
                            TaximeterUtils.formatNumber(hire.locationSLon, 4)
                    canvas.drawText(text, x.toFloat(), y.toFloat(), paint)
                    x += 100
                }
                if ((findCachedViewById(R.id.chkDrop) as CheckBox).isChecked) {
                    text = TaximeterUtils.formatNumber(hire.locationELat, 4) + "," +
                            TaximeterUtils.formatNumber(hire.locationELon, 4)
                    canvas.drawText(text, x.toFloat(), y.toFloat(), paint)
                    x += 100
                }
                // Numeric columns first advance x by 60 and then right-align their text at the new
                // x. After reference, start and end (x 380), the period ends at 440 and a
                // following fare column at 500.
                if ((findCachedViewById(R.id.chkPer) as CheckBox).isChecked) {
                    x += 60
                    val periodSeconds = (hire.longEnded - hire.longStarted) / 1000
                    text = TaximeterUtils.formatPeriodSecondsLong(periodSeconds, 0)
                    canvas.drawText(text, x.toFloat(), y.toFloat(), rightPaint)
                    // Remembers this column's right edge so the footer total lines up under it.
                    xPeriod = x
                }
                if ((findCachedViewById(R.id.chkDist) as CheckBox).isChecked) {
                    x += 60
                    // listDistance converts the hire into the list unit, so the rows match the
                    // unit named in the heading block.
                    text = TaximeterUtils.formatDecimal(listDistance(hire), distanceDecimals, Locale.getDefault())
                    canvas.drawText(text, x.toFloat(), y.toFloat(), rightPaint)
                    xDistance = x
                }
                if ((findCachedViewById(R.id.chkFare) as CheckBox).isChecked) {
                    x += 60
                    text = TaximeterUtils.formatDecimal(hire.charge, currencyDecimals, Locale.getDefault())
                    canvas.drawText(text, x.toFloat(), y.toFloat(), rightPaint)
                    xFare = x
                }
                if ((findCachedViewById(R.id.chkTax) as CheckBox).isChecked) {
                    x += 60
                    text = TaximeterUtils.formatDecimal(hire.taxCharge, currencyDecimals, Locale.getDefault())
                    canvas.drawText(text, x.toFloat(), y.toFloat(), rightPaint)
                    xTax = x
                }
                // The row value is charge plus taxCharge. The footer value below is totalFare,
                // which refreshSummary builds from the same charges plus taxCharge only of hires
                // with taxActive.
                if ((findCachedViewById(R.id.chkTot) as CheckBox).isChecked) {
                    xTotal = x + 60
                    text = TaximeterUtils.formatDecimal(
                        hire.charge + hire.taxCharge,
                        currencyDecimals,
                        Locale.getDefault()
                    )
                    canvas.drawText(text, xTotal.toFloat(), y.toFloat(), rightPaint)
                }
                y += (paint.descent() - paint.ascent()).toInt()
            }
        }
        // Rule under the rows, from x 40 to the total column's edge, or to 555 when that column is
        // off.
        canvas.drawLine(40F, y.toFloat(), xTotal.toFloat(), y.toFloat(), boldPaint)
        y += (paint.descent() - paint.ascent()).toInt()
        // The footer row reuses the totals from the last refreshSummary, placed at the remembered
        // right edges of the columns.
        canvas.drawText(getString(R.string.total), 40F, y.toFloat(), boldPaint)
        if ((findCachedViewById(R.id.chkPer) as CheckBox).isChecked) {
            canvas.drawText(
                TaximeterUtils.formatPeriodSecondsLong(totalPeriod, 0),
                xPeriod.toFloat(),
                y.toFloat(),
                rightBoldPaint
            )
        }
        if ((findCachedViewById(R.id.chkDist) as CheckBox).isChecked) {
            canvas.drawText(
                TaximeterUtils.formatDecimal(totalDistance, distanceDecimals, Locale.getDefault()),
                xDistance.toFloat(),
                y.toFloat(),
                rightBoldPaint
            )
        }
        if ((findCachedViewById(R.id.chkFare) as CheckBox).isChecked) {
            canvas.drawText(
                TaximeterUtils.formatDecimal(totalCharge, currencyDecimals, Locale.getDefault()),
                xFare.toFloat(),
                y.toFloat(),
                rightBoldPaint
            )
        }
        if ((findCachedViewById(R.id.chkTax) as CheckBox).isChecked) {
            canvas.drawText(
                TaximeterUtils.formatDecimal(totalTax, currencyDecimals, Locale.getDefault()),
                xTax.toFloat(),
                y.toFloat(),
                rightBoldPaint
            )
        }
        if ((findCachedViewById(R.id.chkTot) as CheckBox).isChecked) {
            canvas.drawText(
                TaximeterUtils.formatDecimal(totalFare, currencyDecimals, Locale.getDefault()),
                xTotal.toFloat(),
                y.toFloat(),
                rightBoldPaint
            )
            // y advances past the footer only when the total column is drawn; otherwise the
            // closing rule below falls on the footer's baseline.
            y += (rightBoldPaint.descent() - rightBoldPaint.ascent()).toInt()
        }
        canvas.drawLine(40F, y.toFloat(), xTotal.toFloat(), y.toFloat(), boldPaint)
        y += (paint.descent() - paint.ascent()).toInt()
        // Only the last page is finished here; earlier pages were finished when the page break
        // started a new one.
        document.finishPage(page)
        return document
    }

    /**
     * Fills every receipt string from one hire in the receipt locale, using localized resources
     * for labels and localizedContext for dates and units. localizedResources is called first
     * because it refreshes localizedContext. Amounts use currencyDecimals and the distance uses
     * distanceDecimals.
     */
    private fun prepareReceiptStrings(hire: Hire) {
        receiptHeader = prefs!!.getString("header", getString(R.string.default_header))
        val startCal = Calendar.getInstance()
        startCal.timeInMillis = hire.longStarted
        val endCal = Calendar.getInstance()
        endCal.timeInMillis = hire.longEnded
        val durationSeconds = (hire.longEnded - hire.longStarted) / 1000
        val localized = localizedResources(this, locale)
        // The unit comes from the hire's own distanceMes (1 is miles, anything else kilometres),
        // and hire.distance is printed unconverted, unlike the list totals.
        val unit = if (hire.distanceMes == 1) localized.getString(R.string.mile) else localized.getString(R.string.km)
        // Builds three lines (start time, end time and period with its unit). The spaces before
        // each colon differ so the colons can line up.
        receiptTimes = String.format(
            locale,
            "%s  : %s\n%s    : %s\n%s : %s %s",
            localized.getString(R.string.start_time),
            TaximeterUtils.formatAlarmDateTime(localizedContext, startCal, printLanguage),
            localized.getString(R.string.end_time),
            TaximeterUtils.formatAlarmDateTime(localizedContext, endCal, printLanguage),
            localized.getString(R.string.period),
            TaximeterUtils.formatPeriodSecondsLong(durationSeconds, printLanguage),
            TaximeterUtils.getTimeUnitLabel(durationSeconds, localizedContext)
        )
        receiptCurrency = currency
        initialFareLabel = String.format(locale, "%s : ", localized.getString(R.string.print_initial_fare))
        distanceLabel = String.format(
            locale,
            "%s %s %s : ",
            localized.getString(R.string.distance),
            TaximeterUtils.formatDecimal(hire.distance, distanceDecimals, locale),
            unit
        )
        // charge_mode 0 labels the waiting line as wait; any other mode labels it as time.
        val chargeMode = prefs!!.getInt("charge_mode", 0)
        waitCountLabel = String.format(
            locale,
            "%s %s %s : ",
            localized.getString(if (chargeMode == 0) R.string.wait else R.string.time),
            TaximeterUtils.formatWaitCount(hire.waitCount, printLanguage),
            TaximeterUtils.getDurationUnitLabel(hire.waitCount, localizedContext)
        )
        minimumFareLabel = String.format(locale, "%s : ", localized.getString(R.string.minimum_fare))
        maximumFareLabel = String.format(locale, "%s : ", localized.getString(R.string.maximum_fare))
        // A hire with extras detail text uses that text as the extras label; an empty detail falls
        // back to the generic extras label.
        extrasLabel =
            if (hire.extrasDetail == "") String.format(locale, "%s : ", localized.getString(R.string.extraSetting))
            else String.format(locale, "%s : ", hire.extrasDetail)
        totalLabel = String.format(locale, "%s : ", localized.getString(R.string.total))
        taxLabel = String.format(
            locale,
            "%s : ",
            prefs!!.getString("tax_desc", localized.getString(R.string.tax))
        )
        totalFareLabel = String.format(locale, "%s : ", localized.getString(R.string.total_fare))
        // The reference number is the hire's end timestamp in milliseconds, appended to the
        // localized label.
        refNoText = localized.getString(R.string.refNo) + hire.longEnded
        initialChargeText = TaximeterUtils.formatDecimal(hire.initialCharge, currencyDecimals, locale)
        distanceChargeText = TaximeterUtils.formatDecimal(hire.distanceCharge, currencyDecimals, locale)
        waitChargeText = TaximeterUtils.formatDecimal(hire.waitCharge, currencyDecimals, locale)
        minChargeText = TaximeterUtils.formatDecimal(hire.minCharge, currencyDecimals, locale)
        maxChargeText = TaximeterUtils.formatDecimal(hire.maxCharge, currencyDecimals, locale)
        extrasChargeText = TaximeterUtils.formatDecimal(hire.extrasCharge, currencyDecimals, locale)
        chargeText = TaximeterUtils.formatDecimal(hire.charge, currencyDecimals, locale)
        taxChargeText = TaximeterUtils.formatDecimal(hire.taxCharge, currencyDecimals, locale)
        // The tax-inclusive total is charge plus taxCharge; buildReceiptPdf shows it only when
        // taxActive is set.
        totalFareText = TaximeterUtils.formatDecimal(hire.charge + hire.taxCharge, currencyDecimals, locale)
        footerText = prefs!!.getString("footer", localized.getString(R.string.default_footer))
    }

    /**
     * Loads the banner only when "ADS_ENABLED" is true, which is its default. AD_TYPE 1 adds the
     * AdMob "npa" extra, which requests non-personalised ads. Any exception while sizing or
     * loading is swallowed, so ad trouble never stops the screen.
     */
    private fun loadBannerAd() {
        val adsEnabled = prefs!!.getBoolean("ADS_ENABLED", true)
        val adType = prefs!!.getInt("AD_TYPE", 0)
        if (adsEnabled) {
            val adRequest = if (adType == 1) {
                val npaBundle = Bundle()
                npaBundle.putString("npa", "1")
                AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, npaBundle)
                    .build()
            } else {
                AdRequest.Builder().build()
            }
            try {
                adView!!.setAdSize(buildAdSize())
                adView!!.loadAd(adRequest)
            } catch (_: Exception) {
            }
        }
    }

    private fun startSquarePayment(hire: Hire) {
        // "square_currency_id" is an ordinal into CurrencyCode.values(), so the stored number
        // depends on the enum's order.
        val currencies = CurrencyCode.values()
        val currencyCode = currencies[prefs!!.getInt("square_currency_id", 150)]
        // The charge request takes the smallest currency unit, rounded to the nearest, so a
        // total of 1.13 becomes 113.
        val amount = ((hire.charge + hire.taxCharge) * 100).roundToInt()
        val request = ChargeRequest.Builder(amount, currencyCode).build()
        val client = PosSdk.createClient(this, "YOUR_SQUARE_APPLICATION_ID")
        try {
            // The result returns through onActivityResult under squareRequestCode.
            val intent = client.createChargeIntent(request)
            startActivityForResult(intent, squareRequestCode)
        } catch (_: ActivityNotFoundException) {
            // When no app can take the charge intent, a dialog offers the Point of Sale store
            // listing through squareDialogClick.
            val listener = DialogInterface.OnClickListener { dialog, which -> squareDialogClick(client, dialog, which) }
            val builder = AlertDialog.Builder(this)
            builder.setTitle(R.string.square_error).setMessage(R.string.square_install)
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.ok, listener).create()
            builder.show()
        }
    }

    private fun startSignIn() {
        val intent = Intent(this, SignInActivity::class.java)
        // The sign-in screen's result comes back under signInRequest.
        intent.putExtra("LATITUDE", intentExtras?.getDouble("LATITUDE", 0.0) ?: 0.0)
        // The location is passed on from this activity's extras, or 0.0 when it was started without.
        intent.putExtra("LONGITUDE", intentExtras?.getDouble("LONGITUDE", 0.0) ?: 0.0)
        startActivityForResult(intent, signInRequest)
    }

    /**
     * Stores the checkbox state and rebuilds the view, which also saves it to "history_sum".
     */
    private fun onSumCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
        summaryOnly = isChecked
        refreshSummary()
    }

    /**
     * Sets only the date of the window end and keeps its time of day; position 3 keeps
     * updateDateRange from replacing it with a preset.
     */
    private val toDateListener =
        DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            toCalendar!!.set(year, month, dayOfMonth)
            periodSpinner!!.setSelection(3)
            updateDateRange()
        }
    /**
     * The chosen hour and minute replace the start time. Seconds are zeroed so the bound falls on
     * a whole minute; milliseconds are left as they were.
     */
    private val fromTimeListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
        fromCalendar!![Calendar.HOUR_OF_DAY] = hour
        fromCalendar!![Calendar.MINUTE] = minute
        fromCalendar!![Calendar.SECOND] = 0
        periodSpinner!!.setSelection(3)
        updateDateRange()
    }
    /**
     * Same as fromTimeListener, but for the window end.
     */
    private val toTimeListener = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
        toCalendar!![Calendar.HOUR_OF_DAY] = hour
        toCalendar!![Calendar.MINUTE] = minute
        toCalendar!![Calendar.SECOND] = 0
        periodSpinner!!.setSelection(3)
        updateDateRange()
    }

    /**
     * Starts a SumUp checkout for charge plus tax. "sumup_currency_id" is an ordinal into the
     * SDK's Currency enum. A fresh random UUID serves as the foreign transaction id, so each
     * attempt is distinct. The result comes back under sumUpRequestCode.
     */
    private fun startSumUpPayment(hire: Hire) {
        val currencies = SumUpPayment.Currency.values()
        val index = prefs!!.getInt("sumup_currency_id", 6)
        val currencyCode = currencies[index]
        val amount = hire.charge + hire.taxCharge
        // Going through the Float's string gives its shortest decimal form, so 12.5f becomes
        // exactly 12.5 instead of a binary expansion.
        val totalAmount = BigDecimal(amount.toString())
        SumUpAPI.checkout(
            this,
            SumUpPayment.builder().affiliateKey("YOUR_SUMUP_AFFILIATE_KEY").total(totalAmount).currency(currencyCode)
                .title(getString(R.string.default_header))
                .foreignTransactionId(UUID.randomUUID().toString()).build(), sumUpRequestCode
        )
    }

    /**
     * These four text views show the window bounds. updateDateRange and onCreate write them from
     * fromCalendar and toCalendar.
     */
    private var fromDateView: TextView? = null

    private var fromTimeView: TextView? = null

    private var toDateView: TextView? = null

    private var toTimeView: TextView? = null

    /**
     * Writes the whole hire object at taxinet/hires/<uid>/<id>, replacing any earlier copy.
     * Firebase maps the object's properties to child values. It does nothing when tracking is off
     * or no user is signed in, and exceptions raised while issuing the write are swallowed.
     */
    internal fun updateHireRemote(hire: Hire) {
        if (trackingEnabled) {
            val currentUser = firebaseAuth.currentUser
            if (currentUser != null) {
                val hireId = hire.id
                val uid = currentUser.uid
                val root = FirebaseDatabase.getInstance().reference
                try {
                    root.child("taxinet").child("hires").child(uid).child(hireId.toString()).ref.setValue(hire)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Uploads every stored hire, not just the listed ones, each under its own id in the user's
     * node. Then it attaches a one-time listener, HistorySyncListener, which receives the local
     * list and this activity. Writes are asynchronous, so the listener's read may run before they
     * all finish.
     */
    private fun syncHiresToCloud() {
        if (trackingEnabled) {
            val currentUser = firebaseAuth.currentUser
            if (currentUser != null) {
                val uid = currentUser.uid
                val database = FirebaseDatabase.getInstance()
                val root = database.reference
                val hiresRef = root.child("taxinet").child("hires").child(uid).ref
                // loadHires may return null. The writes are then skipped, but the listener is
                // still attached with that null.
                val hires = hireDb!!.loadHires()
                Toast.makeText(appContext, getString(R.string.syncing_data), Toast.LENGTH_LONG).show()
                if (hires != null) {
                    for (hire in hires) {
                        try {
                            hiresRef.child(hire.id.toString()).setValue(hire)
                        } catch (_: Exception) {
                        }
                    }
                }
                hiresRef.addListenerForSingleValueEvent(HistorySyncListener(hires,
                    this
                ))
            }
        }
    }

    /**
     * Rebuilds the window for preset positions 0 to 2 from the current time, leaving any other
     * position untouched. It then rewrites the four bound labels and calls refreshSummary.
     * onResume and the spinner listener both call it, so a preset window always ends at the moment
     * of the call.
     */
    private fun updateDateRange() {
        val selectedPosition = periodSpinner!!.selectedItemPosition
        when (selectedPosition) {
            0 -> {
                fromCalendar = Calendar.getInstance()
                toCalendar = Calendar.getInstance()
                // Adding -1 to DAY_OF_WEEK moves the start back one day.
                fromCalendar!!.add(Calendar.DAY_OF_WEEK, -1)
            }
            1 -> {
                fromCalendar = Calendar.getInstance()
                toCalendar = Calendar.getInstance()
                // Adding -1 to WEEK_OF_MONTH moves the start back one week.
                fromCalendar!!.add(Calendar.WEEK_OF_MONTH, -1)
            }
            2 -> {
                fromCalendar = Calendar.getInstance()
                toCalendar = Calendar.getInstance()
                // Adding -1 to MONTH moves the start back one month, with the day clamped to the
                // length of that month.
                fromCalendar!!.add(Calendar.MONTH, -1)
            }
        }
        // The labels are refreshed for every position, so picked values from the listeners appear
        // too.
        fromDateView!!.text = TaximeterUtils.formatAlarmDate(appContext,
            fromCalendar!!
        )
        fromTimeView!!.text = TaximeterUtils.formatAlarmTime(appContext,
            fromCalendar!!
        )
        toDateView!!.text = TaximeterUtils.formatAlarmDate(appContext,
            toCalendar!!
        )
        toTimeView!!.text = TaximeterUtils.formatAlarmTime(appContext,
            toCalendar!!
        )
        refreshSummary()
    }

    /**
     * Persists the filter and column choices, clears and refills hireList with stored hires that
     * start strictly inside the window and match paymentFilter, and recomputes every total from
     * zero. It then sorts the list newest first and notifies the adapter. The exports and receipts
     * read what this leaves behind.
     */
    internal fun refreshSummary() {
        // Saving here lets onCreate restore the window, period, summary mode, payment filter and
        // each column checkbox on the next visit.
        val editor = prefs!!.edit()
        editor.putLong("history_from", fromCalendar!!.timeInMillis)
        editor.putLong("history_to", toCalendar!!.timeInMillis)
        editor.putInt("history_period", periodIndex)
        editor.putBoolean("history_sum", summaryOnly)
        editor.putInt("history_pay", paymentFilter)
        editor.putBoolean("repRef", (findCachedViewById(R.id.chkRef) as CheckBox).isChecked)
        editor.putBoolean("repDist", (findCachedViewById(R.id.chkDist) as CheckBox).isChecked)
        editor.putBoolean("repPick", (findCachedViewById(R.id.chkPick) as CheckBox).isChecked)
        editor.putBoolean("repDrop", (findCachedViewById(R.id.chkDrop) as CheckBox).isChecked)
        editor.putBoolean("repStart", (findCachedViewById(R.id.chkStart) as CheckBox).isChecked)
        editor.putBoolean("repEnd", (findCachedViewById(R.id.chkEnd) as CheckBox).isChecked)
        editor.putBoolean("repPer", (findCachedViewById(R.id.chkPer) as CheckBox).isChecked)
        editor.putBoolean("repFare", (findCachedViewById(R.id.chkFare) as CheckBox).isChecked)
        editor.putBoolean("repTax", (findCachedViewById(R.id.chkTax) as CheckBox).isChecked)
        editor.putBoolean("repTot", (findCachedViewById(R.id.chkTot) as CheckBox).isChecked)
        editor.putBoolean("repWait", (findCachedViewById(R.id.chkWait) as CheckBox).isChecked)
        editor.apply()
        // Clearing before the reload keeps a hire from appearing twice after repeated refreshes.
        hireList.clear()
        val hires = hireDb!!.loadHires()
        // The unit label follows distanceUnit and is reassigned inside the loop to the same
        // choice.
        var unit = if (distanceUnit == 0) getString(R.string.km) else getString(R.string.mile)
        totalPeriod = 0L
        hireCount = 0
        totalDistance = 0F
        totalCharge = 0F
        totalFare = 0F
        totalTax = 0F
        // An all-zero summary is written first so an empty store or an empty filter result still
        // shows zeros; the loop overwrites it when hires exist.
        summaryText!!.text = String.format(Locale.getDefault(),
            "%s : %s%s%s\n%s : %s%s%s\n%s : %s%s%s\n%s : %s %s\n%s : %s %s\n%s : %d",
            appContext.getString(R.string.total_fare),
            currency, TaximeterUtils.formatDecimal(
                totalFare, currencyDecimals, Locale.getDefault()
            ), centUnit,
            appContext.getString(R.string.tax),
            currency, TaximeterUtils.formatDecimal(
                totalTax, currencyDecimals, Locale.getDefault()
            ), centUnit,
            appContext.getString(R.string.total),
            currency, TaximeterUtils.formatDecimal(
                totalCharge, currencyDecimals, Locale.getDefault()
            ), centUnit,
            appContext.getString(R.string.period),
            TaximeterUtils.formatPeriodSeconds(0, 0),
            TaximeterUtils.getTimeUnitLabel(
                0L, appContext
            ),
            appContext.getString(R.string.distance),
            TaximeterUtils.formatDecimal(
                totalDistance, distanceDecimals, Locale.getDefault()
            ), unit,
            appContext.getString(R.string.countList), hireCount
        )
        // Summary mode shows the card, detail label and header table and hides the list; list mode
        // does the reverse.
        if (summaryOnly) {
            summaryCard!!.visibility = View.VISIBLE
            (findCachedViewById(R.id.labelDetail) as TextView).visibility = View.VISIBLE
            (findCachedViewById(R.id.tableHeader) as TableLayout).visibility = View.VISIBLE
            recyclerView!!.visibility = View.GONE
        } else {
            summaryCard!!.visibility = View.GONE
            (findCachedViewById(R.id.labelDetail) as TextView).visibility = View.GONE
            (findCachedViewById(R.id.tableHeader) as TableLayout).visibility = View.GONE
            recyclerView!!.visibility = View.VISIBLE
        }
        if (hires != null && hires.size > 0) {
            for (hire in hires) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = hire.longStarted
                // Both comparisons are strict and use only the start time. A hire starting exactly
                // at fromCalendar, or one starting inside and ending after toCalendar, is treated
                // accordingly.
                if (calendar.after(fromCalendar) && calendar.before(toCalendar)) {
                    // Filter 3 means all methods; otherwise the hire's payMethod must equal the
                    // filter exactly.
                    if (paymentFilter == 3 || paymentFilter == hire.payMethod) {
                        // Each duration is truncated to whole seconds before adding, so 90,999 ms
                        // counts as 90.
                        totalPeriod += (hire.longEnded - hire.longStarted) / 1000
                        totalCharge += hire.charge
                        hireCount++
                        // Converts each hire's distance into the unit chosen for the list
                        val distance: Float
                        if (distanceUnit == 0) {
                            unit = getString(R.string.km)
                            // A hire stored in miles is scaled by 1.609344, so 5 miles adds
                            // 8.04672 km. In the branch below, 10 km becomes about 6.2137 miles.
                            distance = if (hire.distanceMes == 0) hire.distance else hire.distance * 1609.344F / 1000.0F
                        } else {
                            unit = getString(R.string.mile)
                            distance = if (hire.distanceMes != 0) hire.distance else hire.distance * 1000.0F / 1609.344F
                        }
                        totalDistance += distance
                        // Tax is added only for hires flagged taxActive, even when taxCharge holds
                        // a value.
                        if (hire.taxActive) {
                            totalTax += hire.taxCharge
                        }
                        // Recomputed after every hire, so totalFare always equals totalCharge plus
                        // totalTax.
                        totalFare = totalCharge + totalTax
                        hireList.add(hire)
                    }
                }
                // The summary is rewritten for every stored hire, filtered out or not, so after
                // the loop it shows the final totals.
                summaryText!!.text = String.format(Locale.getDefault(),
                    "%s : %s%s%s\n%s : %s%s%s\n%s : %s%s%s\n%s : %s %s\n%s : %s %s\n%s : %d",
                    appContext.getString(R.string.total_fare),
                    currency, TaximeterUtils.formatDecimal(
                        totalFare, currencyDecimals, Locale.getDefault()
                    ), centUnit,
                    appContext.getString(R.string.tax),
                    currency, TaximeterUtils.formatDecimal(
                        totalTax, currencyDecimals, Locale.getDefault()
                    ), centUnit,
                    appContext.getString(R.string.total),
                    currency, TaximeterUtils.formatDecimal(
                        totalCharge, currencyDecimals, Locale.getDefault()
                    ), centUnit,
                    appContext.getString(R.string.period),
                    TaximeterUtils.formatPeriodSecondsLong(totalPeriod, 0),
                    TaximeterUtils.getTimeUnitLabel(
                        totalPeriod, appContext
                    ),
                    appContext.getString(R.string.distance),
                    TaximeterUtils.formatDecimal(
                        totalDistance, distanceDecimals, Locale.getDefault()
                    ), unit,
                    appContext.getString(R.string.countList), hireCount
                )
            }
            // Sorting happens only when the store returned hires; an empty result stays empty.
            sortHireList()
        }
        // The adapter is notified on every path, so a refresh that finds nothing clears the
        // visible rows.
        listAdapter!!.notifyDataSetChanged()
    }

    /**
     * Shows a non-cancellable dialog with the tax-inclusive fare, copy and print buttons, and
     * whichever of card, cash and POS the preferences enable. Choosing a method records it but
     * does not close the dialog; only OK or the neutral button close it.
     */
    private fun showPaymentDialog(hire: Hire) {
        val dialogClickListener = DialogInterface.OnClickListener { dialog, which -> dismissOnClick(dialog, which) }
        val dialogView = layoutInflater.inflate(R.layout.payment_window, null)
        val builder =
            AlertDialog.Builder(this, R.style.MyAlertDialogTheme).setView(dialogView).setCancelable(false)
                .setPositiveButton(R.string.ok, dialogClickListener)
                .setNeutralButton(R.string.reset_ok, dialogClickListener)
        val dialog = builder.create()
        dialog.show()
        dialog.window!!.clearFlags(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
        )
        val cardLayout = dialogView.findViewById(R.id.viewCard) as LinearLayout
        val cashLayout = dialogView.findViewById(R.id.viewCash) as LinearLayout
        val posLayout = dialogView.findViewById(R.id.viewPOS) as LinearLayout
        val posButton = dialogView.findViewById(R.id.imageButtonPos) as ImageButton
        val posLabel = dialogView.findViewById(R.id.posType) as TextView
        val copyButton = dialogView.findViewById(R.id.imageButtonCopy) as ImageButton
        val printButton = dialogView.findViewById(R.id.imageButtonPrint) as ImageButton
        val fareText = dialogView.findViewById(R.id.textViewPaymentFare) as TextView
        // The fare shown is currency symbol, then charge plus tax with currencyDecimals, then the
        // cent suffix, all run together.
        val amount = String.format(
            "%s%s%s", currency,
            TaximeterUtils.formatDecimal(
                hire.charge + hire.taxCharge, currencyDecimals, Locale.getDefault()
            ), centUnit
        )
        fareText.text = amount
        // Card and cash appear unless their preferences are switched off, since both default to
        // true.
        cardLayout.visibility = if (prefs!!.getBoolean("payment_credit", true)) View.VISIBLE else View.GONE
        cashLayout.visibility = if (prefs!!.getBoolean("payment_cash", true)) View.VISIBLE else View.GONE
        posLayout.visibility = View.GONE
        // SumUp takes precedence over Square when both are enabled, the same order markPosPaid
        // uses to pick the charge path.
        if (prefs!!.getBoolean("payment_sumup", false)) {
            posLayout.visibility = View.VISIBLE
            posButton.setImageResource(R.mipmap.ic_sumup)
            posLabel.text = getString(R.string.sumup)
        } else if (prefs!!.getBoolean("payment_square", false)) {
            posLayout.visibility = View.VISIBLE
            posButton.setImageResource(R.mipmap.ic_square)
            posLabel.text = getString(R.string.square)
        }
        // Each payment choice gets a listener on both its layout and its image button, and the two
        // do the same thing.
        copyButton.setOnClickListener { copyFareToClipboard(this, hire, it) }
        printButton.setOnClickListener { openPrintActivity(this, hire, it) }
        cardLayout.setOnClickListener { markCardPaid(this, hire, it) }
        dialogView.findViewById<ImageButton>(R.id.imageButtonCard)
            .setOnClickListener { markCardPaidFromButton(this, hire, it) }
        cashLayout.setOnClickListener { markCashPaid(this, hire, it) }
        dialogView.findViewById<ImageButton>(R.id.imageButtonCash)
            .setOnClickListener { markCashPaidFromButton(this, hire, it) }
        posLayout.setOnClickListener { markPosPaid(this, hire, it) }
        dialogView.findViewById<ImageButton>(R.id.imageButtonPos)
            .setOnClickListener { markPosPaidFromButton(this, hire, it) }
    }

    /**
     * Any of the three standard buttons cancels the dialog.
     */
    private fun dismissOnClick(dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_NEGATIVE || which == DialogInterface.BUTTON_POSITIVE) {
            dialog.cancel()
        }
    }

    /**
     * Copies only the number (charge plus tax with currencyDecimals), without currency symbol or
     * cent suffix, under the total-fare-with-tax label.
     */
    private fun copyFareToClipboard(
        activity: HistoryListActivity,
        hire: Hire,
        view: View
    ) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip: ClipData = ClipData.newPlainText(
            activity.getString(R.string.total_fare_tax),
            TaximeterUtils.formatDecimal(
                hire.charge + hire.taxCharge,
                activity.currencyDecimals,
                Locale.getDefault()
            )
        )
        clipboard.setPrimaryClip(clip)
        Toast.makeText(activity.appContext, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    /**
     * Draws the report column headers with the same order, widths and alignment as the rows in
     * buildListPdf, so changing one without the other misaligns the columns. It returns the last
     * header text and the baseline just below the header underline.
     */
    private fun drawListHeaders(
        detail: String,
        canvas: Canvas,
        startX: Int,
        startY: Int,
        boldPaint: Paint,
        rightBoldPaint: Paint
    ): Pair<String, Int> {
        var detailText = detail
        var x = startX
        var y = startY
        if ((findCachedViewById(R.id.chkRef) as CheckBox).isChecked) {
            detailText = getString(R.string.refNo)
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), boldPaint)
            x += 100
        }
        if ((findCachedViewById(R.id.chkStart) as CheckBox).isChecked) {
            detailText = getString(R.string.start_time)
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), boldPaint)
            x += 120
        }
        if ((findCachedViewById(R.id.chkEnd) as CheckBox).isChecked) {
            detailText = getString(R.string.end_time)
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), boldPaint)
            x += 120
        }
        if ((findCachedViewById(R.id.chkPick) as CheckBox).isChecked) {
            detailText = getString(R.string.pick_up_location)
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), boldPaint)
            x += 100
        }
        if ((findCachedViewById(R.id.chkDrop) as CheckBox).isChecked) {
            detailText = getString(R.string.drop_off_location)
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), boldPaint)
            x += 100
        }
        // Numeric headers advance x by 60 before drawing and are right-aligned, matching the right
        // edges of the values beneath them.
        if ((findCachedViewById(R.id.chkPer) as CheckBox).isChecked) {
            detailText = getString(R.string.period)
            x += 60
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), rightBoldPaint)
        }
        if ((findCachedViewById(R.id.chkDist) as CheckBox).isChecked) {
            detailText = getString(R.string.distance)
            x += 60
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), rightBoldPaint)
        }
        if ((findCachedViewById(R.id.chkFare) as CheckBox).isChecked) {
            detailText = getString(R.string.fare)
            x += 60
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), rightBoldPaint)
        }
        if ((findCachedViewById(R.id.chkTax) as CheckBox).isChecked) {
            detailText = getString(R.string.tax)
            x += 60
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), rightBoldPaint)
        }
        if ((findCachedViewById(R.id.chkTot) as CheckBox).isChecked) {
            detailText = getString(R.string.total_fare)
            x += 60
            canvas.drawText(detailText, x.toFloat(), y.toFloat(), rightBoldPaint)
        }
        // The underline runs from startX to the final x, which is the right edge of the last
        // numeric column, or the start of the next slot when only text columns are on.
        y += (rightBoldPaint.descent() - rightBoldPaint.ascent()).toInt()
        canvas.drawLine(startX.toFloat(), y.toFloat(), x.toFloat(), y.toFloat(), rightBoldPaint)
        y += (boldPaint.descent() - boldPaint.ascent()).toInt()
        return Pair(detailText, y)
    }

    /**
     * Writes the receipt PDF on a background thread. From O on, it goes to the app's filesDir;
     * before O, it goes to a bill folder under the public Documents directory. The name is app
     * name, header text and lastHireEnded, so the same hire's receipt overwrites the earlier file.
     * Afterwards a chooser offers apps that can view PDFs.
     */
    private fun saveReceiptPdf() {
        Thread {
            try {
                val document = buildReceiptPdf()
                var file: File? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val fileName =
                        appContext.resources.getString(R.string.app_name) + appContext.resources.getString(R.string.default_header) + lastHireEnded + ".pdf"
                    file = File(appContext.filesDir, fileName)
                } else {
                    // If the public Documents directory is missing, it falls back to Documents
                    // under the external storage root and creates it; directoryReady is then the
                    // result of mkdir.
                    var externalDir: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    val directoryReady = if (externalDir != null && externalDir.exists()) {
                        true
                    } else {
                        externalDir = File(Environment.getExternalStorageDirectory().toString() + "/Documents")
                        externalDir.mkdir()
                    }
                    // An unwritable directory leaves file null, and the branch further down only
                    // closes the document.
                    if (directoryReady && externalDir!!.canWrite()) {
                        val billDir = File(externalDir.absolutePath + getString(R.string.bill_directory))
                        if (billDir.exists() || billDir.mkdirs()) {
                            val fileName =
                                resources.getString(R.string.app_name) + appContext.resources.getString(R.string.default_header) + lastHireEnded + ".pdf"
                            file = File(billDir, fileName)
                        } else {
                            document.close()
                            return@Thread
                        }
                    }
                }
                if (file != null) {
                    try {
                        FileOutputStream(file).use { document.writeTo(it) }
                    } catch (_: IOException) {
                        // A failed write opens no viewer on the partial file.
                        document.close()
                        return@Thread
                    }
                    document.close()
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    }
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val authority = "com.fenmemex.taximeter.provider"
                        val providerUri = FileProvider.getUriForFile(appContext, authority, file)
                        // Grants the chosen viewer temporary read access to the content URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        providerUri
                    } else {
                        Uri.fromFile(file)
                    }
                    intent.setDataAndType(uri, "application/pdf")
                    val chooser = Intent.createChooser(intent, getString(R.string.open_with))
                    try {
                        startActivity(chooser)
                    } catch (_: ActivityNotFoundException) {
                    }
                } else {
                    document.close()
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Starts PrintActivity with the currency symbol, the cent suffix and the hire serialised to
     * JSON by Gson. If serialisation throws, the activity still starts without the HIRE extra.
     * appContext is this activity, so no new-task flag is needed.
     */
    private fun openPrintActivity(
        activity: HistoryListActivity,
        hire: Hire,
        view: View
    ) {
        val printIntent = Intent(activity.appContext, PrintActivity::class.java)
        printIntent.putExtra("CURRENCY", activity.currency)
        printIntent.putExtra("CENT", activity.centUnit)
        val gson = Gson()
        try {
            printIntent.putExtra("HIRE", gson.toJson(hire))
        } catch (_: Exception) {
        }
        activity.appContext.startActivity(printIntent)
    }

    /**
     * Records card payment (code 1) locally and, if tracking is on, remotely. The list is not
     * refreshed, so a row outside the current method filter stays visible until the next refresh.
     */
    private fun markCardPaid(
        activity: HistoryListActivity,
        hire: Hire,
        view: View
    ) {
        Toast.makeText(activity.appContext, R.string.card, Toast.LENGTH_SHORT).show()
        hire.payMethod = 1
        activity.hireDb!!.updateHire(hire)
        activity.updateHireRemote(hire)
    }

    /**
     * Writes a CSV report on a background thread and then offers it through a share chooser. The
     * file name carries the current time in milliseconds, so each export is a new file. Metadata
     * rows come first, then a header row and one row per listed hire with every column, whatever
     * the checkboxes say.
     */
    private fun exportCsv() {
        Thread {
            var file: File? = null
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val fileName =
                        resources.getString(R.string.app_name) + " " + getString(R.string.sale_report) + Calendar.getInstance().timeInMillis + ".csv"
                    file = File(appContext.filesDir, fileName)
                } else {
                    var externalDir: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    val directoryReady = if (externalDir != null && externalDir.exists()) {
                        true
                    } else {
                        externalDir = File(Environment.getExternalStorageDirectory().toString() + "/Documents")
                        externalDir.mkdir()
                    }
                    if (directoryReady && externalDir!!.canWrite()) {
                        val billDir = File(externalDir.absolutePath + getString(R.string.bill_directory))
                        if (billDir.exists() || billDir.mkdirs()) {
                            val fileName =
                                resources.getString(R.string.app_name) + " " + getString(R.string.sale_report) + Calendar.getInstance().timeInMillis + ".csv"
                            file = File(billDir, fileName)
                        } else {
                            Log.e("TAXIMET", "Bill directory error" + billDir.absolutePath)
                            return@Thread
                        }
                    } else file = null
                }
                if (!file!!.exists()) {
                    file.createNewFile()
                }
                // Closing the CSVWriter in the finally block also flushes and closes this
                // FileWriter.
                val fileWrite = FileWriter(file.absoluteFile)
                val writer = CSVWriter(fileWrite)
                try {
                    val currentUser = firebaseAuth.currentUser
                    if (currentUser != null) {
                        val agent = hireDb!!.findAgent(currentUser.uid)
                        val userName = arrayOf(getString(R.string.user_name_hint), agent!!.name)
                        writer.writeNext(userName)
                        val taxiNumber = arrayOf(getString(R.string.taxi_number_hint), agent.taxiNumber)
                        writer.writeNext(taxiNumber)
                    }
                    val dateRow = arrayOf(getString(R.string.from), TaximeterUtils.formatAlarmDateTime(appContext, fromCalendar!!, 0))
                    writer.writeNext(dateRow)
                    val toRow = arrayOf(getString(R.string.to), TaximeterUtils.formatAlarmDateTime(appContext, toCalendar!!, 0))
                    writer.writeNext(toRow)
                    val currencyRow = arrayOf(getString(R.string.selectCurrency), currency)
                    writer.writeNext(currencyRow)
                    val unitName = if (distanceUnit == 0) appContext.getString(R.string.km) else appContext.getString(R.string.mile)
                    val unitRow = arrayOf(getString(R.string.distance), unitName)
                    writer.writeNext(unitRow)
                    // This row declares seconds as the time unit for the period and wait columns.
                    val timeUnit = arrayOf(getString(R.string.time), getString(R.string.seconds))
                    writer.writeNext(timeUnit)
                    val headersRow = arrayOf(
                        getString(R.string.refNo), getString(R.string.start_time), getString(R.string.end_time),
                        getString(R.string.pick_up_location), getString(R.string.drop_off_location), getString(R.string.period), getString(R.string.distance),
                        getString(R.string.wait), getString(R.string.fare), getString(R.string.tax), getString(R.string.total_fare)
                    )
                    writer.writeNext(headersRow)
                    if (hireList.size > 0) {
                        for (hire in hireList.toList()) {
                            val startCal = Calendar.getInstance()
                            startCal.timeInMillis = hire.longStarted
                            val endCal = Calendar.getInstance()
                            endCal.timeInMillis = hire.longEnded
                            // waitCount is scaled by 60 and printed with no decimals, so 2.5
                            // becomes 150.
                            val waitSeconds = hire.waitCount.toDouble() * 60.0
                            // Values follow headersRow order. The period is whole seconds, and the
                            // distance is converted by listDistance into the list unit.
                            val hireRow = arrayOf(hire.longEnded.toString(),
                                TaximeterUtils.formatAlarmDateTime(appContext, startCal, 0),
                                TaximeterUtils.formatAlarmDateTime(appContext, endCal, 0),
                                TaximeterUtils.formatNumber(hire.locationSLat, 4) + "," + TaximeterUtils.formatNumber(hire.locationSLon, 4),
                                TaximeterUtils.formatNumber(hire.locationELat, 4) + "," + TaximeterUtils.formatNumber(hire.locationELon, 4),
                                ((hire.longEnded - hire.longStarted) / 1000).toString(),
                                TaximeterUtils.formatDecimal(listDistance(hire), distanceDecimals, Locale.getDefault()),
                                TaximeterUtils.formatNumber(waitSeconds, 0).toString(),
                                TaximeterUtils.formatDecimal(hire.charge, currencyDecimals, Locale.getDefault()),
                                TaximeterUtils.formatDecimal(hire.taxCharge, currencyDecimals, Locale.getDefault()),
                                TaximeterUtils.formatDecimal(hire.charge + hire.taxCharge, currencyDecimals, Locale.getDefault()))
                            writer.writeNext(hireRow)
                        }
                    }
                } catch (_: IOException) {
                    return@Thread
                } finally {
                    writer.close()
                }
            } catch (_: Exception) {
                return@Thread
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                }
                // Same content URI rule as the PDF viewers, since the file goes to another app
                // through EXTRA_STREAM.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val authority = "com.fenmemex.taximeter.provider"
                    val providerUri = FileProvider.getUriForFile(appContext, authority, file!!)
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    providerUri
                } else {
                    Uri.fromFile(file)
                }

                val sendIntent = Intent(Intent.ACTION_SEND)
                // Recipient, subject, body, MIME type and chooser title all come from string
                // resources.
                val email = arrayOf(getString(R.string.file14))
                sendIntent.putExtra(Intent.EXTRA_EMAIL, email)
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.file15))
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.file16))
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                // The type is assigned twice, and only the second assignment takes effect.
                sendIntent.type = getString(R.string.file17)
                sendIntent.type = getString(R.string.file18)
                startActivity(Intent.createChooser(sendIntent, getString(R.string.file19)))
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Builds the multi-page report on a background thread and writes it to filesDir from O on, or
     * to the bill folder before O, under a timestamped name. It then offers a PDF viewer.
     * buildListPdf reads the checkboxes and a snapshot of hireList from this thread, and any
     * exception silently ends the export.
     */
    private fun saveListPdf() {
        Thread {
            try {
                val document = buildListPdf()
                var file: File? = null
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val fileName =
                        resources.getString(R.string.app_name) + " " + getString(R.string.sale_report) + Calendar.getInstance().timeInMillis + ".pdf"
                    file = File(appContext.filesDir, fileName)
                } else {
                    var externalDir: File? = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    val directoryReady = if (externalDir != null && externalDir.exists()) {
                        true
                    } else {
                        externalDir = File(Environment.getExternalStorageDirectory().toString() + "/Documents")
                        externalDir.mkdir()
                    }
                    if (directoryReady && externalDir!!.canWrite()) {
                        val billDir = File(externalDir.absolutePath + getString(R.string.bill_directory))
                        if (billDir.exists() || billDir.mkdirs()) {
                            val fileName =
                                resources.getString(R.string.app_name) + " " + getString(R.string.sale_report) + Calendar.getInstance().timeInMillis + ".pdf"
                            file = File(billDir, fileName)
                        } else {
                            return@Thread
                        }
                    }
                }
                if (file != null) {
                    try {
                        FileOutputStream(file).use { document.writeTo(it) }
                    } catch (_: IOException) {
                        // A failed write opens no viewer on the partial file.
                        document.close()
                        return@Thread
                    }
                    document.close()
                    val intent = Intent(Intent.ACTION_VIEW).apply {
                        flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                    }
                    val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val authority = "com.fenmemex.taximeter.provider"
                        val providerUri = FileProvider.getUriForFile(appContext, authority, file)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        providerUri
                    } else {
                        Uri.fromFile(file)
                    }
                    intent.setDataAndType(uri, "application/pdf")
                    val chooser = Intent.createChooser(intent, getString(R.string.open_with))
                    try {
                        startActivity(chooser)
                    } catch (_: ActivityNotFoundException) {
                    }
                }
            } catch (_: Exception) {
            }
        }.start()
    }

    /**
     * Records POS payment (code 0) locally and remotely before the charge result is known, then
     * starts a SumUp checkout when that option is on and a Square charge otherwise.
     */
    private fun markPosPaidFromButton(
        activity: HistoryListActivity,
        hire: Hire,
        view: View
    ) {
        Toast.makeText(activity.appContext, R.string.pos, Toast.LENGTH_SHORT).show()
        hire.payMethod = 0
        activity.hireDb!!.updateHire(hire)
        activity.updateHireRemote(hire)
        if (activity.prefs!!.getBoolean("payment_sumup", false)) {
            activity.startSumUpPayment(hire)
        } else {
            activity.startSquarePayment(hire)
        }
    }

    /**
     * Long-click handler for one row. It asks for the stored key when "sec_key_enable" is on, and
     * a yes/no otherwise, before deleting only this row's hire. Returning true consumes the long
     * click, so the row's normal click does not also fire.
     */
    private fun showDeleteHireDialog(holder: HireViewHolder): Boolean {
        if (prefs!!.getBoolean("sec_key_enable", false)) {
            Toast.makeText(appContext, R.string.title_key, Toast.LENGTH_SHORT).show()
            val secretKey = prefs!!.getString("sec_key", "12345")
            val dialogClickListener =
                DialogInterface.OnClickListener { dialog, which -> deleteHireKeyClick(secretKey, holder, dialog, which) }
            val dialogView = layoutInflater.inflate(R.layout.custom_input_key, null)
            val builder =
                AlertDialog.Builder(appContext).setPositiveButton(getString(R.string.ok), dialogClickListener)
                    .setNegativeButton(getString(R.string.cancel), dialogClickListener).setCancelable(true)
                    .setView(dialogView).setTitle(getString(R.string.deleteMsg))
                    .setMessage(getString(R.string.title_key) + "\n" + getString(R.string.type_key))
            val dialog = builder.create()
            dialog.show()
            dialog.window!!.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            )
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
            keyInput = dialogView.findViewById(R.id.editTextKeyInput)
        } else {
            val dialogClickListener =
                DialogInterface.OnClickListener { dialog, which -> deleteHireClick(holder, dialog, which) }
            AlertDialog.Builder(appContext).setMessage(appContext.getString(R.string.deleteMsg))
                .setPositiveButton(appContext.getString(R.string.yes), dialogClickListener)
                .setNegativeButton(appContext.getString(R.string.no), dialogClickListener).show()
        }
        return true
    }

    /**
     * Same button handling as keyConfirmClick, but it deletes the single hire bound to the holder,
     * read when the button is pressed. A local delete that succeeds refreshes the list and then,
     * with tracking on, removes the remote copy.
     */
    private fun deleteHireKeyClick(secretKey: String?, holder: HireViewHolder, dialog: DialogInterface, which: Int) {
        if (which != DialogInterface.BUTTON_NEUTRAL && which != DialogInterface.BUTTON_NEGATIVE) {
            if (which != DialogInterface.BUTTON_POSITIVE || secretKey == null) {
                return
            }
            if (secretKey != keyInput!!.text.toString()) {
                Toast.makeText(appContext, R.string.wrong_keyword, Toast.LENGTH_SHORT).show()
                return
            }
            if (TaxiDataStore(appContext).deleteHire(holder.item.id)) {
                refreshSummary()
                if (trackingEnabled) {
                    deleteHireRemote(holder.item.id)
                }
            }
        }
        dialog.cancel()
    }

    /**
     * Only a yes press on the plain dialog deletes. The remote copy is removed only after a
     * successful local delete.
     */
    private fun deleteHireClick(holder: HireViewHolder, dialog: DialogInterface, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE && TaxiDataStore(appContext).deleteHire(holder.item.id)) {
            refreshSummary()
            if (trackingEnabled) {
                deleteHireRemote(holder.item.id)
            }
        }
    }

    /**
     * Prepares everything the receipt needs and then saves it. The strings, the end timestamp for
     * the file name and the section flags must all be set before saveReceiptPdf reads them on its
     * thread. Without storage permission, the saved fields wait until onRequestPermissionsResult
     * restarts the save.
     */
    private fun prepareReceiptFor(hire: Hire) {
        prepareReceiptStrings(hire)
        lastHireEnded = hire.longEnded
        initialActive = hire.initialActive
        distanceActive = hire.distanceActive
        waitActive = hire.waitActive
        minActive = hire.minActive
        maxActive = hire.maxActive
        taxActive = hire.taxActive
        extrasActive = hire.extrasActive
        if (ensureStoragePermission(pdfPermissionRequest)) {
            saveReceiptPdf()
        }
    }

    /**
     * Hands the hire's id back to the calling activity with RESULT_OK and closes this screen. The
     * resume button is only visible on the first, newest row.
     */
    private fun resumeHire(holder: HireViewHolder) {
        val intent = Intent()
        intent.putExtra("ID", holder.item.id)
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Only the purchase screen's result is handled: "TRACKING_ENABLED" is read again so a new
     * subscription takes effect without reopening this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == trackingResultRequest) {
            trackingEnabled = prefs!!.getBoolean("TRACKING_ENABLED", false)
        }
    }

    /**
     * A hire's distance in the list unit, converted as refreshSummary converts it for the totals,
     * so the rows of the list PDF and the CSV match the unit their header names.
     */
    private fun listDistance(hire: Hire): Float = if (distanceUnit == 0) {
        // A hire recorded in miles is scaled up for kilometre lists, so 3 miles becomes 4.828 km;
        // a hire already in the list unit passes through unchanged.
        if (hire.distanceMes == 0) hire.distance else hire.distance * 1609.344F / 1000.0F
    } else {
        if (hire.distanceMes != 0) hire.distance else hire.distance * 1000.0F / 1609.344F
    }

    /**
     * Sorts in place, newest start first, using compareByStartDesc.
     */
    private fun sortHireList() {
        hireList.sortWith { first, second -> compareByStartDesc(first, second) }
    }

    /**
     * Maps the sign of the Long difference to -1, 0 or 1 instead of narrowing it to Int. With
     * first at 2000 ms and second at 1000 ms, diff is 1000 and the result -1 puts first ahead.
     */
    private fun compareByStartDesc(first: Hire, second: Hire): Int {
        val diff = first.longStarted - second.longStarted
        return if (diff < 0L) 1 else if (diff > 0L) -1 else 0
    }

    /**
     * Records cash payment (code 2) locally and remotely, leaving the visible list as it is.
     */
    private fun markCashPaid(
        activity: HistoryListActivity,
        hire: Hire,
        view: View
    ) {
        Toast.makeText(activity.appContext, R.string.cash, Toast.LENGTH_SHORT).show()
        hire.payMethod = 2
        activity.hireDb!!.updateHire(hire)
        activity.updateHireRemote(hire)
    }

    /**
     * The image button's handler for card payment, with the same effect as tapping the card
     * layout.
     */
    private fun markCardPaidFromButton(
        activity: HistoryListActivity,
        hire: Hire,
        view: View
    ) {
        Toast.makeText(activity.appContext, R.string.card, Toast.LENGTH_SHORT).show()
        hire.payMethod = 1
        activity.hireDb!!.updateHire(hire)
        activity.updateHireRemote(hire)
    }

    /**
     * The image button's handler for cash payment, with the same effect as tapping the cash
     * layout.
     */
    private fun markCashPaidFromButton(
        activity: HistoryListActivity,
        hire: Hire,
        view: View
    ) {
        Toast.makeText(activity.appContext, R.string.cash, Toast.LENGTH_SHORT).show()
        hire.payMethod = 2
        activity.hireDb!!.updateHire(hire)
        activity.updateHireRemote(hire)
    }

    /**
     * The layout's handler for POS payment: records code 0, then starts SumUp if enabled and
     * Square otherwise.
     */
    private fun markPosPaid(
        activity: HistoryListActivity,
        hire: Hire,
        view: View
    ) {
        Toast.makeText(activity.appContext, R.string.pos, Toast.LENGTH_SHORT).show()
        hire.payMethod = 0
        activity.hireDb!!.updateHire(hire)
        activity.updateHireRemote(hire)
        if (activity.prefs!!.getBoolean("payment_sumup", false)) {
            activity.startSumUpPayment(hire)
        } else {
            activity.startSquarePayment(hire)
        }
    }

    /**
     * The dialog's negative button has no listener of its own, so in practice only the positive
     * press arrives here and opens the Point of Sale store listing.
     */
    private fun squareDialogClick(
        client: PosClient,
        dialog: DialogInterface,
        which: Int
    ) {
        if (which == DialogInterface.BUTTON_NEUTRAL || which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel()
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            client.openPointOfSalePlayStoreListing()
        }
    }

    /**
     * 595 by 842 points is A4 at 72 points per inch. Page numbers start at 1 and increase with
     * each page break.
     */
    private fun startListPage(pageNumber: Int, document: PdfDocument): Pair<PdfDocument.Page, Canvas> {
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
        val page = document.startPage(pageInfo)
        return Pair(page, page.canvas)
    }

    /**
     * Tapping the summary card exports the report PDF, after the storage permission check.
     */
    private fun onSummaryClick(activity: HistoryListActivity, view: View) {
        if (activity.ensureStoragePermission(activity.summaryPermissionRequest)) {
            activity.saveListPdf()
        }
    }

    /**
     * Returns null when the stream cannot be opened or the data cannot be decoded, since
     * decodeStream returns null for undecodable input.
     */
    private fun loadLogoBitmap(context: Context, logoUri: Uri): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val fis = context.contentResolver.openInputStream(logoUri)
            bitmap = BitmapFactory.decodeStream(fis, null, BitmapFactory.Options())
            fis!!.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return bitmap
    }

    /**
     * Opens the date picker for the window start. The chosen date goes to fromDateListener.
     */
    fun showDatePicker(v: View) {
        val datePickerFragment = DatePickerFragment()
        val bundle = Bundle()
        // The picker opens at the current start date; MONTH is zero based.
        bundle.putInt("year", fromCalendar!!.get(Calendar.YEAR))
        bundle.putInt("month", fromCalendar!!.get(Calendar.MONTH))
        bundle.putInt("day", fromCalendar!![Calendar.DAY_OF_MONTH])
        datePickerFragment.arguments = bundle
        datePickerFragment.setOnDateSetListener(fromDateListener)
        datePickerFragment.show(supportFragmentManager, "datePicker")
    }

    /**
     * Opens the date picker for the window end, seeded from toCalendar, and sends the chosen date
     * to toDateListener.
     */
    fun showDatePicker2(v: View) {
        val datePickerFragment = DatePickerFragment()
        val bundle = Bundle()
        bundle.putInt("year", toCalendar!!.get(Calendar.YEAR))
        bundle.putInt("month", toCalendar!!.get(Calendar.MONTH))
        bundle.putInt("day", toCalendar!![Calendar.DAY_OF_MONTH])
        datePickerFragment.arguments = bundle
        datePickerFragment.setOnDateSetListener(toDateListener)
        datePickerFragment.show(supportFragmentManager, "datePicker")
    }

    /**
     * Opens the time picker for the window start. The chosen time goes to fromTimeListener.
     */
    fun showTimePicker(v: View) {
        val timePickerFragment = TimePickerFragment()
        val bundle = Bundle()
        // The picker opens at the current start time.
        bundle.putInt("hour", fromCalendar!![Calendar.HOUR_OF_DAY])
        bundle.putInt("minute", fromCalendar!![Calendar.MINUTE])
        timePickerFragment.arguments = bundle
        timePickerFragment.setOnTimeSetListener(fromTimeListener)
        timePickerFragment.show(supportFragmentManager, "timePicker")
    }

    /**
     * Opens the time picker for the window end, seeded from toCalendar's hour and minute, and
     * sends the chosen time to toTimeListener.
     */
    fun showTimePicker2(v: View) {
        val timePickerFragment = TimePickerFragment()
        val bundle = Bundle()
        bundle.putInt("hour", toCalendar!![Calendar.HOUR_OF_DAY])
        bundle.putInt("minute", toCalendar!![Calendar.MINUTE])
        timePickerFragment.arguments = bundle
        timePickerFragment.setOnTimeSetListener(toTimeListener)
        timePickerFragment.show(supportFragmentManager, "timePicker")
    }

    /**
     * Applies the chosen theme before super.onCreate so it is in place when the layout inflates.
     * It then reads the display and tracking settings, binds the views and the adapter, restores
     * the saved window, filters and columns, wires the spinners and the summary checkbox (whose
     * selections trigger refreshes), and finally sets up the banner ad.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val listPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        val themeId = listPrefs.getInt("theme_color_list", 0)

        if (themeId == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (themeId == 2) {
            setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // appContext is the activity itself, so the dialogs built from it belong to this window
        // and use its theme.
        appContext = this
        intentExtras = intent.extras
        hireDb = TaxiDataStore(appContext)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        currency = prefs!!.getString("currency", TaximeterUtils.getCurrencySymbol())
        centUnit = prefs!!.getString("cent", "")
        distanceUnit = prefs!!.getInt("distance_list_new", 0)
        printLanguage = prefs!!.getInt("print_language", 0)
        fareRound = prefs!!.getInt("fare_round", 1)
        currencyDecimals = prefs!!.getInt("curr_decimal", 2)
        distanceDecimals = prefs!!.getInt("dist_decimal", 1)
        trackingEnabled = prefs!!.getBoolean("TRACKING_ENABLED", false)
        firebaseAuth = FirebaseAuth.getInstance()
        // The receipt locale is fixed here for the activity's lifetime, so a change to
        // "print_language" takes effect the next time the screen opens.
        locale = if (printLanguage == 0) Locale.getDefault() else Locale.ENGLISH
        localizedResources = localizedResources(appContext, locale)
        recyclerView = findViewById(R.id.recyclerview)
        summaryCard = findViewById(R.id.cardView)
        summaryText = findViewById(R.id.textSummary)
        periodSpinner = findViewById(R.id.periodSpinner)
        methodSpinner = findViewById(R.id.methodSpinner)
        fromDateView = findViewById(R.id.fromDate)
        fromTimeView = findViewById(R.id.fromTime)
        toDateView = findViewById(R.id.toDate)
        toTimeView = findViewById(R.id.toTime)
        summaryCheckBox = findViewById(R.id.chkSum)
        recyclerView!!.itemAnimator = DefaultItemAnimator()
        recyclerView!!.hasFixedSize()
        recyclerView!!.layoutManager = LinearLayoutManager(appContext)
        hireList = ArrayList()
        listAdapter = object : RecyclerView.Adapter<HireViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HireViewHolder {
                val itemView =
                    LayoutInflater.from(parent.context).inflate(R.layout.list_item_history, parent, false)
                return HireViewHolder(itemView)
            }

            override fun onBindViewHolder(holder: HireViewHolder, position: Int) {
                // The position is captured at bind time and decides below whether the resume and
                // charge buttons show; only row 0, the newest start, gets them.
                holder.boundPosition = holder.adapterPosition
                holder.item = hireList[holder.adapterPosition]
                val startCal = Calendar.getInstance()
                startCal.timeInMillis = holder.item.longStarted
                val endCal = Calendar.getInstance()
                endCal.timeInMillis = holder.item.longEnded
                // The row's headline total includes tax only when taxActive is set.
                val total = if (holder.item.taxActive) holder.item.charge + holder.item.taxCharge else holder.item.charge
                holder.labelView.text = String.format(
                    Locale.getDefault(),
                    "%s: %s%s%s",
                    appContext.getString(R.string.total_fare),
                    currency,
                    TaximeterUtils.formatDecimal(total, currencyDecimals, Locale.getDefault()),
                    centUnit
                )
                val periodSeconds = (holder.item.longEnded - holder.item.longStarted) / 1000
                // Rows show each hire's distance in its own recorded unit, unconverted, unlike the
                // totals and exports.
                val unit = if (holder.item.distanceMes == 0) appContext.getString(R.string.km)
                else appContext.getString(R.string.mile)
                if (holder.item.taxActive) {
                    holder.subtextView.text = String.format(
                        Locale.getDefault(),
                        "%s : %s%s%s\n%s : %s %s\n%s : %s %s\n%s : %s\n%s : %s",
                        appContext.getString(R.string.tax),
                        currency,
                        TaximeterUtils.formatDecimal(holder.item.taxCharge, currencyDecimals, Locale.getDefault()),
                        centUnit,
                        appContext.getString(R.string.period),
                        TaximeterUtils.formatPeriodSecondsLong(periodSeconds, 0),
                        TaximeterUtils.getTimeUnitLabel(periodSeconds, appContext),
                        appContext.getString(R.string.distance),
                        TaximeterUtils.formatDecimal(holder.item.distance, distanceDecimals, Locale.getDefault()),
                        unit,
                        appContext.getString(R.string.start_time),
                        TaximeterUtils.formatAlarmDateTime(appContext, startCal, 0),
                        appContext.getString(R.string.end_time),
                        TaximeterUtils.formatAlarmDateTime(appContext, endCal, 0)
                    )
                } else {
                    holder.subtextView.text = String.format(
                        Locale.getDefault(),
                        "%s : %s %s\n%s : %s %s\n%s : %s\n%s : %s",
                        appContext.getString(R.string.period),
                        TaximeterUtils.formatPeriodSecondsLong(periodSeconds, 0),
                        TaximeterUtils.getTimeUnitLabel(periodSeconds, appContext),
                        appContext.getString(R.string.distance),
                        TaximeterUtils.formatDecimal(holder.item.distance, distanceDecimals, Locale.getDefault()),
                        unit,
                        appContext.getString(R.string.start_time),
                        TaximeterUtils.formatAlarmDateTime(appContext, startCal, 0),
                        appContext.getString(R.string.end_time),
                        TaximeterUtils.formatAlarmDateTime(appContext, endCal, 0)
                    )
                }
                // The previous watcher goes before the text is set, so a rebind saves nothing and
                // each row keeps one watcher.
                holder.hireEditText.removeTextChangedListener(holder.hireEditText.tag as? HistoryDetailsWatcher)
                // The details text is set after the old watcher is removed and before the new one
                // is added.
                holder.hireEditText.setText(holder.item.details)
                holder.chargeButton.setOnClickListener { showPaymentDialog(holder.item) }
                holder.printButton.setOnClickListener { openPrintActivity(this@HistoryListActivity, holder.item, it) }
                holder.cardView.setOnLongClickListener { showDeleteHireDialog(holder) }
                holder.cardView.setOnClickListener { prepareReceiptFor(holder.item) }
                holder.resumeButton.setOnClickListener { resumeHire(holder) }
                // The new watcher is kept in the view's tag so the next bind of this holder can
                // find and remove it.
                holder.hireEditText.tag = HistoryDetailsWatcher(holder, this@HistoryListActivity)
                holder.hireEditText.addTextChangedListener(holder.hireEditText.tag as HistoryDetailsWatcher)
                // Only the first row can be resumed or charged from the list; every other row
                // hides both buttons.
                val visibility = if (holder.boundPosition == 0) View.VISIBLE else View.GONE
                holder.resumeButton.visibility = visibility
                holder.chargeButton.visibility = visibility
            }

            override fun getItemCount(): Int = hireList.size
        }
        recyclerView!!.adapter = listAdapter
        // The start defaults to one hour ago and the end to now; saved values replace both.
        fromCalendar = Calendar.getInstance()
        // The one-hour-back start applies only when no "history_from" value has been saved.
        fromCalendar!!.add(Calendar.HOUR, -1)
        fromCalendar!!.timeInMillis = prefs!!.getLong("history_from", fromCalendar!!.timeInMillis)
        toCalendar = Calendar.getInstance()
        toCalendar!!.timeInMillis = prefs!!.getLong("history_to", toCalendar!!.timeInMillis)
        fromDateView!!.text = TaximeterUtils.formatAlarmDate(appContext, fromCalendar!!)
        fromTimeView!!.text = TaximeterUtils.formatAlarmTime(appContext, fromCalendar!!)
        toDateView!!.text = TaximeterUtils.formatAlarmDate(appContext, toCalendar!!)
        toTimeView!!.text = TaximeterUtils.formatAlarmTime(appContext, toCalendar!!)
        periodIndex = prefs!!.getInt("history_period", 0)
        summaryOnly = prefs!!.getBoolean("history_sum", false)
        paymentFilter = prefs!!.getInt("history_pay", 3)
        (findCachedViewById(R.id.chkRef) as CheckBox).isChecked = prefs!!.getBoolean("repRef", false)
        (findCachedViewById(R.id.chkDist) as CheckBox).isChecked = prefs!!.getBoolean("repDist", false)
        (findCachedViewById(R.id.chkPick) as CheckBox).isChecked = prefs!!.getBoolean("repPick", false)
        (findCachedViewById(R.id.chkDrop) as CheckBox).isChecked = prefs!!.getBoolean("repDrop", true)
        (findCachedViewById(R.id.chkStart) as CheckBox).isChecked = prefs!!.getBoolean("repStart", true)
        (findCachedViewById(R.id.chkEnd) as CheckBox).isChecked = prefs!!.getBoolean("repEnd", true)
        (findCachedViewById(R.id.chkPer) as CheckBox).isChecked = prefs!!.getBoolean("repPer", false)
        (findCachedViewById(R.id.chkFare) as CheckBox).isChecked = prefs!!.getBoolean("repFare", true)
        (findCachedViewById(R.id.chkTax) as CheckBox).isChecked = prefs!!.getBoolean("repTax", true)
        (findCachedViewById(R.id.chkTot) as CheckBox).isChecked = prefs!!.getBoolean("repTot", true)
        (findCachedViewById(R.id.chkWait) as CheckBox).isChecked = prefs!!.getBoolean("repWait", true)
        // The period spinner's entries come from a resource array; positions 0 to 2 must match the
        // presets in updateDateRange.
        val timeAdapter =
            ArrayAdapter.createFromResource(this, R.array.time_array, android.R.layout.simple_spinner_item)
        timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        periodSpinner!!.adapter = timeAdapter
        // Every selection, including the first one the spinner reports after layout, stores the
        // position and rebuilds the window and list.
        periodSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                periodIndex = position
                updateDateRange()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // Restores the saved period. For positions 0 to 2, updateDateRange then replaces the
        // restored calendars with a fresh window ending now.
        periodSpinner!!.setSelection(periodIndex)
        // The listener is attached before setChecked, so restoring a true value triggers a
        // refresh; restoring false on an unchecked box fires nothing.
        summaryCheckBox.setOnCheckedChangeListener { buttonView, isChecked ->
            onSumCheckChanged(buttonView, isChecked)
        }
        summaryCheckBox.setChecked(summaryOnly)
        val methodAdapter =
            ArrayAdapter.createFromResource(this, R.array.method_array, android.R.layout.simple_spinner_item)
        methodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        methodSpinner!!.adapter = methodAdapter
        // The method spinner's position is copied straight into paymentFilter, so its entry order
        // must follow the payment codes.
        methodSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                paymentFilter = position
                refreshSummary()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        methodSpinner!!.setSelection(paymentFilter)
        summaryCard!!.setOnClickListener { onSummaryClick(this, it) }
        // The initialisation callback does nothing, and the banner is requested right after
        // without waiting for it.
        MobileAds.initialize(this) { onAdInitialized(it) }
        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView!!.adUnitId = getString(R.string.banner_ad_unit_id)
        adContainer!!.addView(adView)
        // The AdView is created in code and added to the container before loadBannerAd sizes and
        // loads it.
        loadBannerAd()
    }

    private fun onAdInitialized(status: InitializationStatus) {}

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_list, menu)
        return true
    }

    /**
     * Handles up navigation, deleting every listed hire, the CSV export after the permission
     * check, and cloud sync. Each handled item returns true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.action_delete -> {
                showKeyOrDeleteDialog()
                return true
            }

            R.id.action_report -> {
                if (ensureStoragePermission(csvPermissionRequest)) {
                    exportCsv()
                }
                return true
            }

            // Sync needs tracking on and a signed-in user. Without tracking, the purchase screen
            // opens, and its result re-reads the flag in onActivityResult.
            R.id.action_sync -> {
                if (trackingEnabled) {
                    if (firebaseAuth.currentUser == null) {
                        startSignIn()
                    } else {
                        syncHiresToCloud()
                    }
                } else {
                    Toast.makeText(appContext, R.string.tracking_not_subs, Toast.LENGTH_SHORT).show()
                    val intent = Intent(appContext, SettingsPurchaseActivity::class.java)
                    startActivityForResult(intent, trackingResultRequest)
                }
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each request code restarts the export that asked for the permission. Only the first result
     * is checked, which matches the single permission requested.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == pdfPermissionRequest) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveReceiptPdf()
            }
        } else if (requestCode == summaryPermissionRequest) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveListPdf()
            }
        } else if (requestCode == csvPermissionRequest) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportCsv()
            }
        }
    }

    /**
     * Recomputes preset windows relative to now on every return to the screen and refreshes the
     * list, so edits made elsewhere show up.
     */
    public override fun onResume() {
        super.onResume()
        updateDateRange()
    }

    /**
     * Caches only views that are found; an id with no view is looked up again on each call.
     * Callers cast the result, so a missing view fails at the cast.
     */
    fun findCachedViewById(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            view?.let { viewCache[id] = it }
        }
        return view
    }
}
