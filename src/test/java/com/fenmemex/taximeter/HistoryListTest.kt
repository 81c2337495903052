/*
 * Drives the saved-hires list screen end to end, seeding hires through TaxiDataStore and reading
 * the results back from the views, the store, the files folder, the started intents and an
 * in-process Firebase database. Each test builds hires with hire(), stores them with save() and
 * starts the screen with launch(). It then reaches rows through row(), which forces a layout so
 * every row has a bound holder. The main looper is paused, so every click, menu tap or spinner
 * change is followed by idle() before anything is asserted. Both setUp and tearDown sign out, and
 * tearDown also clears the seeded purchases, so no account or subscription carries into the next
 * test.
 */
package com.fenmemex.taximeter

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.settings.ui.HireViewHolder
import app.settings.ui.TaxiDataStore
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfTextShadow::class, PdfTextShadow.Page::class])
class HistoryListTest {
    /**
     * ctx, prefs and store are made for each test instance; store reads and writes the same saved
     * hires the screen lists, so tests seed and check through it.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
    private val store = TaxiDataStore(ctx)
    /**
     * Fixes one reference time per test, so each hire's start is an exact number of minutes before
     * it; min is one minute in milliseconds.
     */
    private val now = System.currentTimeMillis()
    private val min = 60_000L

    @Before
    fun setUp() {
        // Every test starts with no signed-in user, which the sync test relies on to reach the
        // sign-in screen before signIn() is called.
        FirebaseAuth.getInstance().signOut()
        // FileProvider keeps the paths of the first test's files folder; each test has its own.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        // commit() writes at once, so the screen sees "$" and an empty cent text as soon as it
        // starts; with these values, fares read like "$11.00".
        prefs.edit().putString("currency", "$").putString("cent", "").commit()
    }

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        // Passing null drops the subscription purchase the sync test seeds, so later tests start
        // without tracking.
        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS, null)
    }

    /**
     * Builds a hire that started minsAgo minutes before now and ran ten minutes, with distance 5
     * in km or, with miles set, in miles. Tax counts as active only when it is above zero, and
     * details become "note <id>" so the edit box can be checked.
     */
    private fun hire(id: Int, minsAgo: Long, charge: Float, pay: Int = 1, tax: Float = 0F, miles: Boolean = false) =
        Hire(id).apply {
            longStarted = now - minsAgo * min
            longEnded = longStarted + 10 * min
            this.charge = charge
            taxCharge = tax
            taxActive = tax > 0F
            payMethod = pay
            distance = 5F
            // 1 marks miles: hire 2 in the first test therefore adds 8.0 km, not 5, to the km
            // summary.
            distanceMes = if (miles) 1 else 0
            details = "note $id"
        }

    /**
     * Replaces the stored list with these hires; the delete test shows hire 3, left from before,
     * gone after the second save.
     */
    private fun save(vararg hires: Hire) = store.saveHires(ArrayList(hires.toList()))

    /**
     * Advances the paused main looper by 100 ms, running posted work and any short delays due in
     * that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    // The lists menu starts the screen with a plain intent and no extras.
    private fun launch(): HistoryListActivity {
        // setup() takes the activity through create, start and resume, and idle() then runs
        // whatever the screen posted while starting, before any row is read.
        val activity = Robolectric.buildActivity(
            HistoryListActivity::class.java, Intent(ctx, HistoryListActivity::class.java)
        ).setup().get()
        idle()
        return activity
    }

    private fun HistoryListActivity.list() = findViewById<RecyclerView>(R.id.recyclerview)
    // Lays the list out tall enough to bind every row, then returns row i's holder.
    private fun HistoryListActivity.row(i: Int) = list().run {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 8000)
        findViewHolderForAdapterPosition(i) as HireViewHolder
    }
    /**
     * Adapter order is display order, so this gives the screen's order (newest first here) and
     * binds every position on the way.
     */
    private fun HistoryListActivity.listedIds() = (0 until list().adapter!!.itemCount).map { row(it).item.id }
    private fun HistoryListActivity.summary() = findViewById<TextView>(R.id.textSummary).text.toString()
    private fun HistoryListActivity.menu(id: Int) { shadowOf(this).clickMenuItem(id); idle() }
    private fun HistoryListActivity.select(spinner: Int, pos: Int) { findViewById<Spinner>(spinner).setSelection(pos); idle() }
    /**
     * Sorted, so the store's own order never affects the comparison.
     */
    private fun storedIds() = store.loadHires().orEmpty().map { it.id }.sorted()
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Takes the first file in the app's files folder with this prefix and suffix; first() throws
     * and fails the test when nothing matches.
     */
    private fun file(suffix: String, prefix: String = "Taximeter") =
        ctx.filesDir.listFiles()!!.first { it.name.startsWith(prefix) && it.name.endsWith(suffix) }

    // The worker thread offers the file after writing it: wait for the chooser it starts.
    private fun chosen(activity: Activity): Intent {
        // Polls up to 100 times, 50 ms apart with the looper advanced on each pass, about five
        // seconds in all, and keeps the first activity started.
        var chooser: Intent? = null
        repeat(100) { if (chooser == null) { Thread.sleep(50); idle(); chooser = shadowOf(activity).nextStartedActivity } }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // Returns the intent wrapped inside the chooser, so callers check the actual view or send
        // intent.
        return chooser!!.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /**
     * The default period lists only hires 2 and 1 (30 and 120 minutes old), newest first; hire 3
     * (three days) and hire 4 (forty days) stay out until a wider period is chosen.
     */
    @Test
    fun listFiltersPeriodAndPayMethodNewestFirstWithTotals() {
        save(
            hire(1, 120, 10F, pay = 1, tax = 1F), hire(2, 30, 5F, pay = 2, miles = true),
            hire(3, 3 * 24 * 60, 7F, pay = 1), hire(4, 40 * 24 * 60, 9F, pay = 0)
        )
        prefs.edit().putInt("distance_list_new", 0).commit()
        val a = launch()
        assertEquals(listOf(2, 1), a.listedIds())
        val top = a.row(1)
        // Position 1 is hire 1, the older of the two; its fare line adds the tax, 10 + 1 = $11.00.
        assertEquals("Total fare: $11.00", top.labelView.text.toString())
        val info = top.subtextView.text.toString()
        assertTrue(info, info.contains("Tax : $1.00") && info.contains("Distance : 5.0 km") && info.contains("Start time"))
        assertEquals("note 1", top.hireEditText.text.toString())
        // Only the newest hire, at position 0, offers resume.
        assertEquals(View.VISIBLE, a.row(0).resumeButton.visibility)
        assertEquals(View.GONE, a.row(1).resumeButton.visibility)
        // 5 km + 5 miles = 13.0 km; fare 15 + 1 tax.
        assertTrue(a.summary(), a.summary().contains("Total fare : $16.00") && a.summary().contains("13.0 km"))
        // Period positions 1 and 2 both take in the three-day-old hire 3 but not the forty-day-old
        // hire 4.
        a.select(R.id.periodSpinner, 1)
        assertEquals(listOf(2, 1, 3), a.listedIds())
        a.select(R.id.periodSpinner, 2)
        assertEquals(listOf(2, 1, 3), a.listedIds())
        // Method position 1 keeps the pay-method-1 hires 1 and 3. Position 0 keeps pay method 0,
        // whose only hire, 4, lies outside the period, so the list is empty.
        a.select(R.id.methodSpinner, 1)
        assertEquals(listOf(1, 3), a.listedIds())
        a.select(R.id.methodSpinner, 0)
        assertEquals(emptyList<Int>(), a.listedIds())
        // Nothing matches: the zero summary names the list unit (miles here after a restart).
        prefs.edit().putInt("distance_list_new", 1).commit()
        // The distance unit is read again by a fresh launch of the screen.
        val b = launch()
        assertTrue(b.summary(), b.summary().contains("0.0 mile"))
    }

    /**
     * Hire 2, five days old, is outside the default period until the pickers set a from-date six
     * days back at midnight.
     */
    @Test
    fun customRangeFromPickersAndRememberedChoices() {
        save(hire(1, 120, 10F), hire(2, 5 * 24 * 60, 5F))
        val a = launch()
        assertEquals(listOf(1), a.listedIds())
        val from = Calendar.getInstance().apply { timeInMillis = now - 6 * 24 * 60 * min }
        // Date and time each go through their own dialog; the range changes only once the positive
        // button is pressed and the looper advanced.
        a.findViewById<View>(R.id.fromDate).performClick(); idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(from[Calendar.YEAR], from[Calendar.MONTH], from[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        a.findViewById<View>(R.id.fromTime).performClick(); idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(0, 0); getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        // Picking a from-date switches the period spinner to position 3, the custom range, and the
        // from-time is stored in history_from as 00:00.
        assertEquals(3, a.findViewById<Spinner>(R.id.periodSpinner).selectedItemPosition)
        assertEquals(listOf(1, 2), a.listedIds())
        assertEquals("00:00", Calendar.getInstance().apply { timeInMillis = prefs.getLong("history_from", 0) }
            .let { String.format("%02d:%02d", it[Calendar.HOUR_OF_DAY], it[Calendar.MINUTE]) })
        // The to-date picker moves the end before hire 1.
        val to = Calendar.getInstance().apply { timeInMillis = now - 24 * 60 * min }
        a.findViewById<View>(R.id.toDate).performClick(); idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(to[Calendar.YEAR], to[Calendar.MONTH], to[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        idle()
        assertEquals(listOf(2), a.listedIds())
        // Summary-only and a report column, then a restart keeps them.
        a.findViewById<CheckBox>(R.id.chkSum).performClick()
        // chkDrop is clicked and comes back unchecked after the restart, while chkSum and chkRef
        // come back checked.
        a.findViewById<CheckBox>(R.id.chkRef).performClick()
        a.findViewById<CheckBox>(R.id.chkDrop).performClick()
        a.select(R.id.methodSpinner, 2) // saves the boxes through the refresh
        // With summary-only checked, the list is hidden and only the summary card shows.
        assertEquals(View.GONE, a.list().visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardView).visibility)
        // The second launch reads back the three boxes, the custom period and method position 2.
        val b = launch()
        assertTrue(b.findViewById<CheckBox>(R.id.chkSum).isChecked)
        assertTrue(b.findViewById<CheckBox>(R.id.chkRef).isChecked)
        assertFalse(b.findViewById<CheckBox>(R.id.chkDrop).isChecked)
        assertEquals(View.GONE, b.list().visibility)
        assertEquals(3, b.findViewById<Spinner>(R.id.periodSpinner).selectedItemPosition)
        assertEquals(2, b.findViewById<Spinner>(R.id.methodSpinner).selectedItemPosition)
    }

    @Test
    fun editingDetailsSavesTheHireAndRebindsSaveNothing() {
        save(hire(1, 60, 10F))
        val a = launch()
        // The stored modified time is kept: a refresh rebinds the row and writes the details back
        // into its edit box, and that must not count as an edit.
        val modified = store.findHire(1).longModified
        a.select(R.id.methodSpinner, 1) // a refresh rebinds the row
        assertEquals(modified, store.findHire(1).longModified)
        // Typing into the row's details box saves to the store straight away, with no other step.
        a.row(0).hireEditText.setText("Airport, 2 bags")
        assertEquals("Airport, 2 bags", store.findHire(1).details)
    }

    @Test
    fun receiptReportPdfAndCsvAreWrittenAndOffered() {
        // Hire 1 is stored in miles with a tax of 1, and repDist turns on the report's distance
        // column.
        save(hire(1, 60, 10F, tax = 1F, miles = true), hire(2, 30, 5F))
        prefs.edit().putBoolean("repDist", true).commit()
        val a = launch()
        // Tapping a row's card writes that hire's receipt PDF and offers it through a chooser as a
        // view intent on the app's provider authority.
        a.row(1).cardView.performClick()
        val view = chosen(a)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertEquals("com.fenmemex.taximeter.provider", view.data!!.authority)
        // The receipt's file name and its reference number are both the hire's end time in
        // milliseconds.
        val ended = store.findHire(1).longEnded
        val text = file("$ended.pdf").readText()
        assertTrue(text, text.startsWith("%PDF") && text.contains("Taxi receipt") && text.contains("Ref. No: $ended"))
        // The receipt carries the fare 10.00, the tax 1.00 and the total 11.00.
        assertTrue(text, text.contains("10.00") && text.contains("1.00") && text.contains("11.00"))

        // The report has the checked columns only: distance (converted to km) and drop-off, no pick-up.
        a.findViewById<View>(R.id.cardView).performClick()
        // This cardView is the screen's summary card, which writes the sales report for the listed
        // hires.
        assertEquals("application/pdf", chosen(a).type)
        val report = file(".pdf", "Taximeter Sales report").readText()
        // 8.0 is hire 1's 5 miles in km, and 13.0 is the km total once hire 2's 5 km is added.
        assertTrue(report, report.contains(ctx.getString(R.string.drop_off_location)) && report.contains("8.0") && report.contains("13.0"))
        assertFalse(report, report.contains(ctx.getString(R.string.pick_up_location)))

        // The report menu writes a CSV and sends it as a stream whose last path segment is the
        // file's name on disk.
        a.menu(R.id.action_report)
        val send = chosen(a)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(file(".csv").name, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        val csv = file(".csv").readLines()
        assertTrue(csv.contains("\"Currency\",\"$\""))
        // Hire rows are picked out by their quoted end time in the first column.
        val rows = csv.filter { it.startsWith("\"${store.findHire(1).longEnded}\"") || it.startsWith("\"${store.findHire(2).longEnded}\"") }
        assertEquals(2, rows.size)
        // Hire 1 was stored in miles: its row is converted to the list unit (km), as the header says.
        assertTrue(rows.joinToString(), rows.any { it.contains("\"8.0\"") } && rows.any { it.contains("\"5.0\"") })
    }

    /**
     * With no key set, delete asks yes or no and removes only the listed hires; hire 3, forty days
     * old, is outside the default period and stays.
     */
    @Test
    fun deleteAllListedAndOneAskYesNoOrTheSettingsKey() {
        save(hire(1, 60, 10F), hire(2, 30, 5F), hire(3, 40 * 24 * 60, 7F))
        val a = launch()
        a.menu(R.id.action_delete)
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf(3), storedIds())
        assertEquals(0, a.list().adapter!!.itemCount)

        save(hire(1, 60, 10F), hire(2, 30, 5F))
        // With the settings key turned on, deleting asks for the key instead of yes or no.
        prefs.edit().putBoolean("sec_key_enable", true).putString("sec_key", "4711").commit()
        val b = launch()
        // A long click on a row's card deletes just that hire, here hire 1 at position 1.
        b.row(1).cardView.performLongClick(); idle()
        latestAlert().findViewById<EditText>(R.id.editTextKeyInput)!!.setText("1234")
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        // A wrong key shows a toast and deletes nothing.
        assertEquals(ctx.getString(R.string.wrong_keyword), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1, 2), storedIds())
        latestAlert().findViewById<EditText>(R.id.editTextKeyInput)!!.setText("4711")
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(listOf(2), storedIds())
        assertEquals(listOf(2), b.listedIds())
        // Delete from the menu, given the right key, removes the one hire still listed.
        b.menu(R.id.action_delete)
        latestAlert().findViewById<EditText>(R.id.editTextKeyInput)!!.setText("4711")
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(emptyList<Int>(), storedIds())
    }

    @Test
    fun printOpensPrintActivityAndResumeReturnsTheNewestHire() {
        save(hire(1, 60, 10F), hire(2, 30, 5F))
        val a = launch()
        // Print on row 1 hands hire 1 to PrintActivity as JSON, together with the currency text.
        a.row(1).printButton.performClick()
        val print = shadowOf(a).nextStartedActivity
        assertEquals(PrintActivity::class.java.name, print.component!!.className)
        assertEquals("$", print.getStringExtra("CURRENCY"))
        assertTrue(print.getStringExtra("HIRE")!!.contains("\"id\":1"))
        // Resume on the newest hire returns its id as an OK result and closes the list.
        a.row(0).resumeButton.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(2, shadowOf(a).resultIntent.getIntExtra("ID", -1))
        assertTrue(a.isFinishing)
    }

    @Test
    fun chargeDialogCopiesAndSetsThePayMethod() {
        // A fare of 1.03 plus 0.10 tax gives the $1.13 the dialog shows and copies.
        save(hire(1, 30, 1.03F, pay = 0, tax = 0.10F))
        // With cash payment off the cash view is hidden, and the POS view stays hidden while no
        // POS provider is on.
        prefs.edit().putBoolean("payment_cash", false).commit()
        val a = launch()
        a.row(0).chargeButton.performClick(); idle()
        var dialog = latestAlert()
        assertEquals("$1.13", dialog.findViewById<TextView>(R.id.textViewPaymentFare)!!.text.toString())
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.viewCard)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.viewCash)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.viewPOS)!!.visibility)
        // The copy button puts the bare amount, without the currency, on the clipboard.
        dialog.findViewById<View>(R.id.imageButtonCopy)!!.performClick()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("1.13", clip.getItemAt(0).text.toString())
        // Each choice is saved to the store at once: card sets pay method 1, and the cash button
        // still sets 2 while its view is hidden.
        dialog.findViewById<View>(R.id.viewCard)!!.performClick()
        assertEquals(1, store.findHire(1).payMethod)
        dialog.findViewById<View>(R.id.imageButtonCash)!!.performClick()
        assertEquals(2, store.findHire(1).payMethod)

        // SumUp is chosen first when both POS providers are on.
        prefs.edit().putBoolean("payment_sumup", true).putBoolean("payment_square", true).commit()
        a.row(0).chargeButton.performClick(); idle()
        dialog = latestAlert()
        assertEquals("SumUp", dialog.findViewById<TextView>(R.id.posType)!!.text.toString())
        // Choosing POS sets pay method 0 and starts the provider's app through a URI that carries
        // the fare as total.
        dialog.findViewById<View>(R.id.viewPOS)!!.performClick()
        assertEquals(0, store.findHire(1).payMethod)
        val sumUp = shadowOf(a).nextStartedActivity
        assertEquals("sumupmerchant", sumUp.data!!.scheme)
        assertEquals("1.13", sumUp.data!!.getQueryParameter("total"))

        // Square: the amount goes in cents, rounded (1.13 is 112.99999 as a float product).
        prefs.edit().putBoolean("payment_sumup", false).commit()
        // Registering an activity for the charge intent lets it resolve, so the dialog can start
        // this provider.
        val square = Intent("com.squareup.pos.action.CHARGE").setPackage("com.squareup")
        shadowOf(ctx.packageManager).addResolveInfoForIntent(square, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.squareup"; name = "Charge" }
        })
        a.row(0).chargeButton.performClick(); idle()
        latestAlert().findViewById<View>(R.id.imageButtonPos)!!.performClick()
        val charge = shadowOf(a).nextStartedActivity
        assertEquals("com.squareup.pos.action.CHARGE", charge.action)
        assertEquals(113, charge.getIntExtra("com.squareup.pos.TOTAL_AMOUNT", 0))
    }

    /**
     * Reads the user's hires once from taxinet/hires/<uid>, keyed by id as a string; idle()
     * delivers the read, and a cancelled read leaves the map empty.
     */
    private fun cloud(uid: String): Map<String, Hire> {
        val found = HashMap<String, Hire>()
        FirebaseDatabase.getInstance().reference.child("taxinet").child("hires").child(uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    snapshot.children.forEach { it.getValue(Hire::class.java)!!.let { h -> found[h.id.toString()] = h } }
                }
                override fun onCancelled(error: DatabaseError) {}
            })
        idle()
        return found
    }

    /**
     * Creating the account also signs it in; currentUser!! fails the test if that has not finished
     * within the idle.
     */
    private fun signIn(mail: String): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(mail, "secret1"); idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Sync needs, in this order, the tracking subscription and then a signed-in user; after that
     * it uploads local hires and pulls in cloud-only ones.
     */
    @Test
    fun syncNeedsTrackingThenSignInThenUploadsAndMerges() {
        save(hire(1, 60, 10F), hire(2, 30, 5F))
        val a = launch()
        // Without the subscription, sync shows a toast and opens the purchase screen for a result.
        a.menu(R.id.action_sync)
        assertEquals(ctx.getString(R.string.tracking_not_subs), ShadowToast.getTextOfLatestToast())
        val purchase = shadowOf(a).nextStartedActivityForResult
        assertEquals(SettingsPurchaseActivity::class.java.name, purchase.intent.component!!.className)
        // The test's own purchase of the tracking subscription; the purchases screen records it.
        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS, listOf(Purchase(
            "{\"productIds\":[\"fenmemex.taximet.location\"],\"purchaseToken\":\"t1\",\"purchaseState\":1,\"acknowledged\":true}", "")))
        // Starting the purchase screen reads the seeded purchase; its OK result is then handed
        // back to the list screen.
        Robolectric.buildActivity(SettingsPurchaseActivity::class.java, purchase.intent).setup(); idle()
        shadowOf(a).receiveResult(purchase.intent, Activity.RESULT_OK, null)
        a.menu(R.id.action_sync)
        // Subscribed but signed out, sync opens the sign-in screen with LATITUDE 0.0; the 1.0
        // default shows the extra is really sent.
        val signIn = shadowOf(a).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        assertEquals(0.0, signIn.getDoubleExtra("LATITUDE", 1.0), 0.0)

        val uid = signIn("sync-a@example.com")
        // Hire 9 exists only in the cloud before this sync.
        FirebaseDatabase.getInstance().reference.child("taxinet").child("hires").child(uid).child("9")
            .setValue(hire(9, 20, 3F)); idle()
        a.menu(R.id.action_sync)
        // One sync uploads hires 1 and 2 and stores 9 locally, and 9 is listed first as the newest
        // (20 minutes old).
        assertEquals(setOf("1", "2", "9"), cloud(uid).keys)
        assertEquals(listOf(1, 2, 9), storedIds())
        assertEquals(listOf(9, 2, 1), a.listedIds())

        // A device with no local hires gets them back from the cloud.
        ctx.getSharedPreferences("arrayListHire", 0).edit().clear().commit()
        // After arrayListHire is cleared, a sync from the new screen brings all three hires back
        // into the store.
        val b = launch()
        b.menu(R.id.action_sync)
        assertEquals(listOf(1, 2, 9), storedIds())
    }

    @Test
    fun changesAndDeletesAreMirroredWhileTrackingAndSignedIn() {
        save(hire(1, 60, 10F), hire(2, 30, 5F))
        // With TRACKING_ENABLED set and a user signed in, one sync is made; after it, each change
        // reaches the cloud with no further sync tap.
        prefs.edit().putBoolean("TRACKING_ENABLED", true).commit()
        val uid = signIn("mirror-b@example.com")
        val a = launch()
        a.menu(R.id.action_sync)
        a.row(0).chargeButton.performClick(); idle()
        // Choosing cash in hire 2's charge dialog shows up as pay method 2 in the cloud.
        latestAlert().findViewById<View>(R.id.viewCash)!!.performClick(); idle()
        assertEquals(2, cloud(uid)["2"]!!.payMethod)
        a.row(0).hireEditText.setText("paid late"); idle()
        assertEquals("paid late", cloud(uid)["2"]!!.details)
        // With no key set, the long-click delete asks yes or no, and confirming removes hire 1
        // from the cloud as well.
        a.row(1).cardView.performLongClick(); idle()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertNull(cloud(uid)["1"])
        assertEquals(setOf("2"), cloud(uid).keys)
    }
}
