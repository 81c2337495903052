/*
 * Drives MainActivity end to end under Robolectric on a tall 400x2000 dp screen. It covers the
 * menu switching between the hires, calls and bookings fragments, the settings launch with
 * location extras, the hires list filtered by period and pay method, the date and time pickers,
 * and the per-row print, bill, delete and resume actions. Hires are written straight into
 * PTDatabase before the activity starts, and their times are offsets from one now value, so
 * expected periods and file names follow from those offsets. PDF classes are shadowed by
 * PdfTextShadow, and bills and reports are read back with readText.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfTextShadow::class, PdfTextShadow.Page::class], qualifiers = "w400dp-h2000dp")
class StartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Captured once per test instance; every hire time and every expected bill name is derived
     * from this same value, so they agree with each other.
     */
    private val now = System.currentTimeMillis()
    private val hour = 3_600_000L

    /**
     * Advances the main looper by 50 ms so posted UI work runs before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /**
     * Builds a fresh activity on each call; a second call shares the same preferences and
     * database, which the summary-only restore check relies on.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    private fun menu(a: Activity, id: Int) {
        shadowOf(a).clickMenuItem(id); idle()
    }

    /**
     * Each hire lasts ten minutes, so it ends at now - startedAgo + 600000. Tax counts as active
     * only when a positive tax amount is passed.
     */
    private fun hire(id: Int, startedAgo: Long, pay: Int, charge: Float, tax: Float = 0f) = Hire(id).apply {
        longStarted = now - startedAgo; longEnded = longStarted + 600_000; payMethod = pay
        this.charge = charge; taxCharge = tax; taxActive = tax > 0; distance = 2f; extrasDetail = ""; details = ""
    }

    /**
     * Three hires: id 1 two hours ago with pay method 1 and charge 10 plus tax 1; id 2 three days
     * ago with method 2 and charge 20; id 3 one hour ago with method 2 and charge 5.
     */
    private fun storeHires() {
        val db = PTDatabase(app)
        db.addHire(hire(1, 2 * hour, 1, 10f, 1f))
        db.addHire(hire(2, 3 * 24 * hour, 2, 20f))
        db.addHire(hire(3, hour, 2, 5f))
    }

    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerview)
    private fun summary(a: Activity) = a.findViewById<TextView>(R.id.textSummary).text.toString()
    /**
     * The cast needs the holder to be bound, so the row must be laid out; the tall screen
     * qualifier leaves room for these short lists.
     */
    private fun row(a: Activity, i: Int) = list(a).findViewHolderForAdapterPosition(i) as HireViewHolder
    /**
     * idle() lets the selection listener and the list refresh it triggers run before the caller
     * asserts.
     */
    private fun select(a: Activity, spinner: Int, pos: Int) {
        a.findViewById<Spinner>(spinner).setSelection(pos); idle()
    }

    @Test
    fun startMenuShowsTheHiresBookingsAndCallsListsAndOpensTheListsMenu() {
        // Both calls are stored before start, so the calls list opens with two rows and position 1
        // shows the second name.
        PTDatabase(app).addCall(Call(5).apply { name = "Airport" })
        PTDatabase(app).addCall(Call(6).apply { name = "Station" })
        val a = start()
        val fm = a.supportFragmentManager
        assertTrue(fm.findFragmentById(R.id.container) is HiresFragment)
        menu(a, R.id.action_calls)
        assertTrue(fm.findFragmentById(R.id.container) is CallFragment)
        val calls = fm.findFragmentById(R.id.container)!!.requireView() as RecyclerView
        assertEquals(2, calls.adapter!!.itemCount)
        assertEquals("Station", calls.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.content).text)
        menu(a, R.id.action_bookings)
        assertTrue(fm.findFragmentById(R.id.container) is BookingFragment)
        menu(a, R.id.action_hires)
        assertTrue(fm.findFragmentById(R.id.container) is HiresFragment)
        menu(a, R.id.action_lists)
        // The lists item starts a separate activity instead of swapping the fragment in the
        // container.
        assertEquals(ListActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun startOpensTheSettingsWithTheLastKnownPosition() {
        val a = start()
        menu(a, R.id.action_settings)
        var settings = shadowOf(a).nextStartedActivity
        assertEquals(SettingsListActivity::class.java.name, settings.component!!.className)
        // With no fix and no permission both extras arrive as 0.0 rather than the 9.0 fallback, so
        // the extras are present and set to zero.
        assertEquals(0.0, settings.getDoubleExtra("LATITUDE", 9.0), 0.0)
        assertEquals(0.0, settings.getDoubleExtra("LONGITUDE", 9.0), 0.0)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.2; longitude = 16.4; time = now }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        menu(a, R.id.action_settings)
        // A known GPS fix is still not used while the fine location permission is missing.
        assertEquals(0.0, shadowOf(a).nextStartedActivity.getDoubleExtra("LATITUDE", 9.0), 0.0)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        menu(a, R.id.action_settings)
        settings = shadowOf(a).nextStartedActivity
        assertEquals(48.2, settings.getDoubleExtra("LATITUDE", 0.0), 0.0)
        assertEquals(16.4, settings.getDoubleExtra("LONGITUDE", 0.0), 0.0)
    }

    @Test
    fun hiresListTheChosenPeriodAndPayMethodWithTotals() {
        storeHires()
        val a = start()
        assertEquals(2, list(a).adapter!!.itemCount)
        // The default period and method list hires 1 and 3 only; hire 2, three days old, is left
        // out, and the summary ends with the count 2.
        assertTrue(summary(a), summary(a).contains("Total : $15.00") && summary(a).endsWith(": 2"))
        select(a, R.id.methodSpinner, 1)
        assertEquals(1, list(a).adapter!!.itemCount)
        // Method position 1 leaves one row, and the summary starts with the localized total_fare
        // label.
        assertTrue(summary(a), summary(a).startsWith(app.getString(R.string.total_fare) + " : $11.00"))
        select(a, R.id.methodSpinner, 3)
        // Method position 3 with period position 1 brings back all three hires, and the chosen
        // period is stored under history_period.
        select(a, R.id.periodSpinner, 1)
        assertEquals(3, list(a).adapter!!.itemCount)
        assertEquals(1, prefs.getInt("history_period", 0))
        // oldest first
        assertTrue(row(a, 0).mContentView.text.contains(app.getString(R.string.period)))
        assertEquals(View.VISIBLE, row(a, 0).mResume.visibility)
        assertEquals(View.GONE, row(a, 1).mResume.visibility)

        // Ticking chkSum swaps the list out for the summary card.
        a.findViewById<CheckBox>(R.id.chkSum).performClick(); idle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cardview).visibility)
        assertEquals(View.GONE, list(a).visibility)
        // summary-only mode is restored on the next start
        val b = start()
        assertEquals(View.GONE, list(b).visibility)
        // The second activity reads the stored period, so its summary still counts three hires.
        assertTrue(summary(b).endsWith(": 3"))
    }

    @Test
    fun customFromAndToThroughTheDateAndTimePickers() {
        storeHires()
        val a = start()
        // Confirming a from date four days back moves the period spinner to position 3, and hire 2
        // comes back into the list.
        a.findViewById<View>(R.id.fromDate).performClick(); idle()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        val from = Calendar.getInstance().apply { timeInMillis = now - 4 * 24 * hour }
        date.updateDate(from[Calendar.YEAR], from[Calendar.MONTH], from[Calendar.DAY_OF_MONTH])
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(3, a.findViewById<Spinner>(R.id.periodSpinner).selectedItemPosition)
        assertEquals(3, list(a).adapter!!.itemCount)
        a.findViewById<View>(R.id.toTime).performClick(); idle()
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        // To is set 90 minutes ago, between hire 1 (ended 110 minutes ago) and hire 3 (started 60
        // minutes ago).
        val to = Calendar.getInstance().apply { timeInMillis = now - 90 * 60_000 }
        time.updateTime(to[Calendar.HOUR_OF_DAY], to[Calendar.MINUTE])
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val shown = a.findViewById<TextView>(R.id.toTime).text.toString()
        // The expected text is built with the same CommonMethods.timeString call, so the
        // comparison does not depend on the locale's time format.
        assertEquals(CommonMethods.timeString(a, to), shown)
        // hire 3 (one hour ago) now lies after "to", unless the day changed in between
        if (to[Calendar.DAY_OF_YEAR] == Calendar.getInstance()[Calendar.DAY_OF_YEAR]) assertEquals(2, list(a).adapter!!.itemCount)
        assertEquals(3, prefs.getInt("history_period", 0))
    }

    @Test
    fun rowPrintBillResumeAndDelete() {
        storeHires()
        val a = start()
        // Print hands the whole hire to PrintActivity as Gson JSON under HIRE; row 0 is the oldest
        // listed hire, id 1.
        row(a, 0).mPrint.performClick()
        val print = shadowOf(a).nextStartedActivity
        assertEquals(PrintActivity::class.java.name, print.component!!.className)
        assertEquals(1, Gson().fromJson(print.getStringExtra("HIRE"), Hire::class.java).id)

        // The bill goes to the public Documents directory on external storage, so the storage
        // permissions are granted before the click.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        row(a, 0).mCView.performClick()
        val docs = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).path + app.getString(R.string.bill_directory))
        // The file name ends with hire 1's end time, now - 7200000 + 600000, the same number the
        // bill prints after the refNo label.
        val bill = File(docs, app.getString(R.string.app_name) + (now - 2 * hour + 600_000) + ".pdf")
        // The bill is written in the background, so this polls up to 100 times at 50 ms, about
        // five seconds, for a non-empty file, then waits 100 ms more before reading it.
        for (i in 0 until 100) if (bill.length() > 0) break else Thread.sleep(50)
        assertTrue(bill.path, bill.length() > 0)
        Thread.sleep(100)
        val text = bill.readText()
        assertTrue(text, text.contains("$10.00") && text.contains(app.getString(R.string.refNo) + (now - 2 * hour + 600_000)))

        // While the security key is enabled, a long press shows the title_key toast instead of the
        // row menu.
        prefs.edit().putBoolean("sec_key_enable", true).apply()
        row(a, 0).mCView.performLongClick(); idle()
        assertEquals(app.getString(R.string.title_key), ShadowToast.getTextOfLatestToast())
        prefs.edit().putBoolean("sec_key_enable", false).apply()
        // With the key off, the long press opens a menu. Item 0 deletes the row's hire 1, leaving
        // ids 2 and 3 stored and one row listed.
        row(a, 0).mCView.performLongClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0); idle()
        assertEquals(listOf(2, 3), PTDatabase(app).arrayListHire!!.map { it.id })
        assertEquals(1, list(a).adapter!!.itemCount)
        // Item 1 on the remaining row also deletes it, hire 3, so only hire 2 is left.
        row(a, 0).mCView.performLongClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1); idle()
        assertEquals(listOf(2), PTDatabase(app).arrayListHire!!.map { it.id })

        // Period position 2 brings the three-day-old hire 2 back, so the report holds its 20.00.
        select(a, R.id.periodSpinner, 2)
        // The granted report request writes the sale report, refreshed on the UI thread.
        val hires = a.supportFragmentManager.findFragmentById(R.id.container) as HiresFragment
        // The permission result is fed straight into the fragment with request code 146 and a
        // granted result, so no permission dialog is needed.
        hires.onRequestPermissionsResult(146, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        var report: File? = null
        // Each round sleeps, idles the looper so the posted refresh can run, and looks for a
        // non-empty file whose name contains sale_report; this gives up after about five seconds.
        for (i in 0 until 100) if (report == null) {
            Thread.sleep(50); idle(); report = docs.listFiles()!!.firstOrNull { it.name.contains(app.getString(R.string.sale_report)) && it.length() > 0 }
        }
        Thread.sleep(100)
        assertTrue(report!!.readText(), report.readText().contains(app.getString(R.string.sale_report)) && report.readText().contains("20.00"))
        // Resume sends hire 2's id back under ID with RESULT_OK and finishes MainActivity.
        row(a, 0).mResume.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(2, shadowOf(a).resultIntent.getIntExtra("ID", 0))
        assertTrue(a.isFinishing)
    }
}
