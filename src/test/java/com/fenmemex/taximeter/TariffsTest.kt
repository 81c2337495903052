/*
 * Exercises the tariff and extras screens under Robolectric: the tariff list with its schedule,
 * weekday, time picker and active controls, the long-press menu for delete, move and upload, the
 * add limits, the tariff and extra edit screens, and the cloud list that downloads shared items.
 * Local items live in TaxiDataStore, and shared ones live under the taxinet node of Firebase
 * Realtime Database. reset() signs out and clears that node before every test, so each test starts
 * signed out with an empty cloud. Activities receive position 51.5, -0.1 and MODE 1 unless a test
 * passes its own intent.
 */
package com.fenmemex.taximeter

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.settings.ui.TaxiDataStore
import app.settings.ui.TaximeterUtils
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TariffsTest {
    /**
     * These are getters, not stored values, so every access builds a new TaxiDataStore and reloads
     * it; assertions therefore see what the activity last saved.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val store get() = TaxiDataStore(ctx)
    private val tariffs get() = store.loadTariffs()
    private val cloud get() = FirebaseDatabase.getInstance().reference.child("taxinet")

    @Before
    fun reset() {
        FirebaseAuth.getInstance().signOut()
        cloud.removeValue()
    }

    /**
     * Runs every task already due on the main looper without advancing its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Creates the account first and signs in with the same credentials only if creating it left no
     * current user.
     */
    private fun signIn() {
        val auth = FirebaseAuth.getInstance()
        auth.createUserWithEmailAndPassword("tariffs@test.com", "secret1")
        if (auth.currentUser == null) auth.signInWithEmailAndPassword("tariffs@test.com", "secret1")
    }
    /**
     * The upload and sign-in checks later expect these position extras to come back out.
     */
    private fun listIntent(cls: Class<*>) = Intent(ctx, cls)
        .putExtra("LATITUDE", 51.5).putExtra("LONGITUDE", -0.1).putExtra("MODE", 1)
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = listIntent(cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    /**
     * Tariff i gets id 100 + i and name Ti; only tariff 0 is saved with true as the first flag.
     */
    private fun seedTariffs(n: Int) = (0 until n).forEach { TaximeterUtils.saveTariff(ctx, it == 0, 100 + it, "T$it") }
    /**
     * Extra i gets id 200 + i and name Ei, all saved with the flag true.
     */
    private fun seedExtras(n: Int) = (0 until n).forEach { TaximeterUtils.saveExtra(ctx, true, 200 + it, "E$it") }
    /**
     * Forces a 1080 by 5000 px measure and layout so that every row of the short lists gets a
     * bound holder before lookup. idle() runs first so pending adapter updates are applied.
     */
    private fun row(a: Activity, i: Int): View {
        idle()
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }
    private fun rowCount(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerview).adapter!!.itemCount
    /**
     * Long-presses the row card and clicks a dialog item. Going by the tests below, item 0
     * deletes, item 1 moves a row up, item 2 moves it down and item 3 uploads.
     */
    private fun longPress(a: Activity, i: Int, item: Int) {
        row(a, i).findViewById<View>(R.id.cvTariff).performLongClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0L)
        idle()
    }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * This is the resource id the drawable was created from, used to tell which icon or check box
     * image a row shows.
     */
    private fun resId(v: ImageView) = shadowOf(v.drawable).createdFromResId
    /**
     * The single-value callback fills the list only if it has run by the time idle() returns, so
     * an empty result also covers data that has not arrived.
     */
    private fun cloudItems(node: String): List<DataSnapshot> {
        val out = ArrayList<DataSnapshot>()
        cloud.child(node).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) { out.addAll(s.children) }
            override fun onCancelled(e: DatabaseError) {}
        })
        idle()
        return out
    }
    private fun nextStarted(a: Activity) = shadowOf(a).nextStartedActivity
    private fun Activity.et(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Always idles after the click so the screen's response has run before the next line.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun Activity.vis(id: Int) = findViewById<View>(id).visibility

    @Test
    fun tariffListShowsRowsAndRowControlsWork() {
        seedTariffs(2)
        // Tariff 1 gets a description, so its row shows it as subtext.
        store.saveTariffs(tariffs.also { it[1].description = "Night" })
        val a = start(TariffListActivity::class.java)
        var r1 = row(a, 1)
        assertEquals("T1", text(r1, R.id.labelTariff))
        assertEquals("Night", text(r1, R.id.subtextTariff))
        assertEquals(R.drawable.ic_b_white_24dp, resId(r1.findViewById(R.id.iconTariff)))
        assertEquals(R.drawable.ic_check_box_black_24dp, resId(row(a, 0).findViewById(R.id.activeTariff)))
        assertEquals(View.GONE, r1.findViewById<View>(R.id.subtextTime).visibility)

        // clock turns the schedule on: time and weekdays show
        r1.findViewById<View>(R.id.scheduleTariff).performClick()
        // Rows are rebuilt after each change, so every later step fetches the views again through
        // row() instead of reusing r1.
        r1 = row(a, 1)
        assertTrue(tariffs[1].autoActivate)
        assertEquals(View.VISIBLE, r1.findViewById<View>(R.id.daysLayout).visibility)
        assertTrue(text(r1, R.id.subtextTime).isNotEmpty())

        // weekday buttons toggle
        r1.findViewById<View>(R.id.daysMonday).performClick()
        // Seeded tariffs have every weekday on, so one click turns Monday off and clears its
        // background, and a second click turns it back on.
        assertFalse(tariffs[1].monday)
        assertNull(row(a, 1).findViewById<View>(R.id.daysMonday).background)
        row(a, 1).findViewById<View>(R.id.daysMonday).performClick()
        assertTrue(tariffs[1].monday)

        // time picker: the picked time becomes the activation time
        row(a, 1).findViewById<View>(R.id.subtextTime).performClick()
        idle()
        // The picker lives in a DialogFragment tagged timePicker; only the hour and minute of the
        // saved activationTime are checked.
        val frag = (a as AppCompatActivity).supportFragmentManager.findFragmentByTag("timePicker") as DialogFragment
        val dialog = frag.dialog as TimePickerDialog
        dialog.updateTime(7, 45)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val cal = Calendar.getInstance().apply { timeInMillis = tariffs[1].activationTime }
        assertEquals(7, cal.get(Calendar.HOUR_OF_DAY))
        assertEquals(45, cal.get(Calendar.MINUTE))

        // the active box makes that tariff the only active one and turns every schedule off
        row(a, 1).findViewById<View>(R.id.activeTariff).performClick()
        // Tariff 1 replaces the seeded active tariff 0.
        assertEquals(listOf(false, true), tariffs.map { it.active })
        assertTrue(tariffs.none { it.autoActivate })
        assertEquals(R.drawable.ic_check_box_black_24dp, resId(row(a, 1).findViewById(R.id.activeTariff)))
    }

    @Test
    fun scheduleActivatesTheLatestPassedTariffOfToday() {
        seedTariffs(4)
        val now = Calendar.getInstance()
        // This is minutes since midnight; 14:30, for example, gives 870.
        val minuteNow = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val today = now.get(Calendar.DAY_OF_WEEK)
        // minutes of day: two passed ones, one still to come, and a passed one not flagged for today
        val minutes = listOf(minuteNow / 3, minuteNow * 2 / 3, minuteNow + (1440 - minuteNow) / 2, minuteNow * 5 / 6)
        store.saveTariffs(tariffs.onEachIndexed { i, t ->
            t.autoActivate = true
            t.activationTime = Calendar.getInstance().apply {
                set(2018, 1, 1, minutes[i] / 60, minutes[i] % 60, 0)
            }.timeInMillis
            // When flag is true (tariffs 0 to 2) only today's weekday is set; when it is false
            // (tariff 3) every day except today is set.
            val flag = i != 3
            t.sunday = flag == (today == Calendar.SUNDAY); t.monday = flag == (today == Calendar.MONDAY)
            t.tuesday = flag == (today == Calendar.TUESDAY); t.wednesday = flag == (today == Calendar.WEDNESDAY)
            t.thursday = flag == (today == Calendar.THURSDAY); t.friday = flag == (today == Calendar.FRIDAY)
            t.saturday = flag == (today == Calendar.SATURDAY)
        })
        // Starting the list applies the schedule, leaving tariff 1 as the only active one.
        val a = start(TariffListActivity::class.java)
        assertEquals(listOf(false, true, false, false), tariffs.map { it.active })
        assertEquals(R.drawable.ic_check_box_black_24dp, resId(row(a, 1).findViewById(R.id.activeTariff)))
    }

    @Test
    fun longPressMenuDeletesMovesAndUploads() {
        seedTariffs(3)
        val a = start(TariffListActivity::class.java)
        // Deleting row 0, the seeded active tariff, is refused with the unable_delete toast, and
        // nothing is removed.
        longPress(a, 0, 0)
        assertEquals(ctx.getString(R.string.unable_delete), ShadowToast.getTextOfLatestToast())
        assertEquals(3, tariffs.size)
        // Row 2 is deleted. Then item 1 on row 1 moves T1 up, item 2 on row 0 moves it back down,
        // and each step rewrites the stored order.
        longPress(a, 2, 0)
        assertEquals(listOf("T0", "T1"), tariffs.map { it.name })
        longPress(a, 1, 1)
        assertEquals(listOf("T1", "T0"), tariffs.map { it.name })
        longPress(a, 0, 2)
        assertEquals(listOf("T0", "T1"), tariffs.map { it.name })
        assertEquals("T1", text(row(a, 1), R.id.labelTariff))

        // signed out: sign-in opens with the position
        longPress(a, 0, 3)
        // The sign-in screen receives the latitude from this activity's intent.
        val signIn = nextStarted(a)
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        assertEquals(51.5, signIn.getDoubleExtra("LATITUDE", 0.0), 0.0)
        // Nothing is uploaded while signed out.
        assertTrue(cloudItems("tariffs").isEmpty())

        // signed in: stored in the cloud with the position, the local active tariff stays active
        signIn()
        longPress(a, 0, 3)
        val up = cloudItems("tariffs").single().getValue(Tariff::class.java)!!
        assertEquals("T0", up.name)
        // The cloud copy is saved inactive even though the local T0 is active, and it carries the
        // intent's longitude.
        assertFalse(up.active)
        assertEquals(-0.1, up.longitude, 0.0)
        // Any row change saves the list again. The local T0 stays active and keeps latitude 0.0,
        // so the position went only into the cloud copy.
        row(a, 0).findViewById<View>(R.id.daysMonday).performClick()
        assertTrue(tariffs[0].active)
        assertEquals(0.0, tariffs[0].latitude, 0.0)
    }

    @Test
    fun fabAddsDefaultTariffAndOpensItUntilTen() {
        seedTariffs(1)
        val a = start(TariffListActivity::class.java)
        // One click appends an inactive tariff named new_tariff with initial rate 100 and opens
        // TariffActivity at position 1 with MODE 1.
        a.click(R.id.fab)
        val t = tariffs
        assertEquals(2, t.size)
        assertEquals(ctx.getString(R.string.new_tariff), t[1].name)
        assertFalse(t[1].active)
        assertEquals(100f, t[1].initialRate, 0f)
        val open = nextStarted(a)
        assertEquals(TariffActivity::class.java.name, open.component!!.className)
        assertEquals(1, open.getIntExtra("POSITION", -1))
        assertEquals(1, open.getIntExtra("MODE", -1))
        // Eight more clicks reach 10 tariffs; the eleventh click is refused with maximum_limit and
        // adds nothing.
        repeat(8) { a.click(R.id.fab) }
        assertEquals(10, tariffs.size)
        a.click(R.id.fab)
        assertEquals(10, tariffs.size)
        assertEquals(ctx.getString(R.string.maximum_limit), ShadowToast.getTextOfLatestToast())
    }

    /**
     * MODE 1 is the editable mode: the name card shows and the inputs are enabled, unlike MODE 0
     * below.
     */
    private fun editTariff() = start(TariffActivity::class.java,
        Intent(ctx, TariffActivity::class.java).putExtra("POSITION", 0).putExtra("MODE", 1))

    @Test
    fun tariffScreenEditsAndSavesEveryField() {
        seedTariffs(1)
        val a = editTariff()
        assertEquals("T0", a.findViewById<EditText>(R.id.et_tariff_name).text.toString())
        // In MODE 1 the name card and every feature section are visible.
        for (id in listOf(R.id.cardViewName, R.id.fl_sw_flagfall, R.id.fl_sw_distance, R.id.fl_sw_waiting,
                R.id.fl_sw_min, R.id.fl_sw_max, R.id.fl_sw_tax, R.id.fl_sw_extras, R.id.fl_sw_advanced))
            assertEquals(View.VISIBLE, a.vis(id))
        // feature switches show and hide their inputs
        assertEquals(View.GONE, a.vis(R.id.et_min_rate))
        // sw_min starts off, so one click shows its rate; sw_waiting and sw_distance start on, so
        // the first click hides their inputs and the second restores them.
        a.click(R.id.sw_min)
        assertEquals(View.VISIBLE, a.vis(R.id.et_min_rate))
        a.click(R.id.sw_waiting)
        assertEquals(listOf(View.GONE, View.GONE), listOf(a.vis(R.id.et_wt), a.vis(R.id.b_add_wt)))
        a.click(R.id.sw_waiting)
        assertEquals(View.VISIBLE, a.vis(R.id.et_wt))
        a.click(R.id.sw_distance)
        assertEquals(View.GONE, a.vis(R.id.ll_distance))
        a.click(R.id.sw_distance)
        // Tax, extras and advanced are switched on, so they save as true, and advanced also
        // reveals ll_advanced.
        for (id in listOf(R.id.sw_tax, R.id.sw_extras, R.id.sw_advanced)) a.click(id)
        assertEquals(View.VISIBLE, a.vis(R.id.ll_advanced))

        // three distance ranges added, one removed; three time steps added, one removed
        repeat(3) { a.click(R.id.b_range0) }
        // Three additions make tr_sub6 visible, and b7 removes the last one, leaving two added
        // ranges; that is why rangeSwitch1 and rangeSwitch2 save true and 3 to 5 save false.
        assertEquals(View.VISIBLE, a.vis(R.id.tr_sub6))
        a.click(R.id.b7)
        assertEquals(View.GONE, a.vis(R.id.tr_sub6))
        // The waiting rate typed before adding steps is carried into et_wt1.
        a.et(R.id.et_wt, "2.5")
        repeat(3) { a.click(R.id.b_add_wt) }
        assertEquals(View.VISIBLE, a.vis(R.id.tr_time2))
        assertEquals("2.5", a.findViewById<EditText>(R.id.et_wt1).text.toString())
        // A fourth press of the same button hides the third time step again, so timeRangeSwitch2
        // saves false.
        a.click(R.id.b_add_wt)
        assertEquals(View.GONE, a.vis(R.id.tr_time2))

        val fields = mapOf(R.id.et_tariff_name to "Day", R.id.et_tariff_description to "Weekdays",
            R.id.et_flagfall to "3.2", R.id.et_starting_rate to "1.1", R.id.et_distance_range to "2",
            R.id.et_rate1 to "1.2", R.id.et_distance_range1 to "4", R.id.et_rate2 to "1.3",
            R.id.et_distance_range2 to "6", R.id.et_rate6 to "1.9", R.id.et_time_range1 to "60",
            R.id.et_time_range2 to "120", R.id.et_wt2 to "3.5", R.id.et_wt3 to "4.5", R.id.et_wt4 to "5.5",
            R.id.et_min_rate to "7", R.id.et_max_rate to "900", R.id.et_tax to "12.5", R.id.et_dis_increment to "50")
        fields.forEach { (id, s) -> a.et(id, s) }
        // The to-label of the last range follows the last bound typed, et_distance_range2 = 6,
        // shown as 6.0.
        assertEquals("6.0", a.findViewById<TextView>(R.id.tv_to_distrange8).text.toString())
        // Save stores every field and finishes. The flagfall becomes initialRate, the starting
        // rate becomes distanceRate0 and et_rate6 becomes distanceRate. The max rate 900 is kept
        // even though its switch stays off.
        a.click(R.id.button_save)
        assertTrue(a.isFinishing)
        val t = tariffs[0]
        assertEquals(listOf("Day", "Weekdays"), listOf(t.name, t.description))
        assertEquals(listOf(3.2f, 1.1f, 1.2f, 1.3f, 1.9f, 2f, 4f, 6f),
            listOf(t.initialRate, t.distanceRate0, t.distanceRate1, t.distanceRate2, t.distanceRate,
                t.distanceRange, t.distanceRange1, t.distanceRange2))
        assertEquals(listOf(true, true, false, false, false),
            listOf(t.rangeSwitch1, t.rangeSwitch2, t.rangeSwitch3, t.rangeSwitch4, t.rangeSwitch5))
        assertEquals(listOf(2.5f, 3.5f, 4.5f, 5.5f), listOf(t.waitingRate, t.waitingRate1, t.waitingRate2, t.waitingRate3))
        assertEquals(listOf(true, true, false), listOf(t.timeRangeSwitch, t.timeRangeSwitch1, t.timeRangeSwitch2))
        assertEquals(listOf(60, 120), listOf(t.timeRange, t.timeRange1))
        assertEquals(listOf(7f, 900f, 12.5f), listOf(t.minimumRate, t.maximumRate, t.taxRate))
        assertEquals(listOf(true, true, true, false, true, true, true),
            listOf(t.minimumSwitch, t.taxSwitch, t.extrasSwitch, t.maximumSwitch, t.advancedSwitch,
                t.distanceSwitch, t.waitingSwitch))
        assertEquals(50, t.disIncrement)
    }

    @Test
    fun tariffScreenRefusesFallingBoundsAndBadNumbers() {
        seedTariffs(1)
        val a = editTariff()
        a.click(R.id.b_range0)
        // A second bound lower than the first puts an error on that field and blocks saving, so
        // the name change is not stored.
        a.et(R.id.et_distance_range, "5"); a.et(R.id.et_distance_range1, "3")
        a.et(R.id.et_tariff_name, "Changed")
        a.click(R.id.button_save)
        assertNotNull(a.findViewById<EditText>(R.id.et_distance_range1).error)
        a.et(R.id.et_distance_range1, "8")
        repeat(2) { a.click(R.id.b_add_wt) }
        // Time bounds follow the same rule: 60 after 120 is rejected on et_time_range2.
        a.et(R.id.et_time_range1, "120"); a.et(R.id.et_time_range2, "60")
        a.click(R.id.button_save)
        assertNotNull(a.findViewById<EditText>(R.id.et_time_range2).error)
        a.et(R.id.et_time_range2, "180")
        // A non-numeric max rate stops the save with the error_format_number toast; the activity
        // stays open and the tariff keeps the name T0.
        a.et(R.id.et_max_rate, "abc")
        a.click(R.id.button_save)
        assertEquals(ctx.getString(R.string.error_format_number), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals("T0", tariffs[0].name)
    }

    @Test
    fun chooseModeActivatesTariffAndEditMenuFollowsSettingsKey() {
        seedTariffs(3)
        // MODE 0 opens the tariff read-only, with the name card hidden, the inputs disabled and an
        // edit item in the toolbar.
        val intent = Intent(ctx, TariffActivity::class.java).putExtra("POSITION", 0).putExtra("MODE", 0)
        var a = start(TariffActivity::class.java, intent)
        val toolbar = a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        assertNotNull(toolbar.menu.findItem(R.id.action_edit))
        assertEquals(View.GONE, a.vis(R.id.cardViewName))
        assertFalse(a.findViewById<EditText>(R.id.et_flagfall).isEnabled)
        // In this mode save expands a floating menu with one button per tariff title; choosing T2
        // makes it the only active tariff and returns RESULT_OK.
        a.click(R.id.button_save)
        val menu = a.findViewById<FloatingActionsMenu>(R.id.multiple_actions)
        assertTrue(menu.isExpanded)
        (0 until menu.childCount).map { menu.getChildAt(it) }
            .filterIsInstance<com.getbase.floatingactionbutton.FloatingActionButton>()
            .first { it.title == "T2" }.performClick()
        idle()
        assertEquals(listOf(false, false, true), tariffs.map { it.active })
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertTrue(a.isFinishing)

        // edit unlocks the fields
        a = start(TariffActivity::class.java, intent)
        shadowOf(a).clickMenuItem(R.id.action_edit)
        idle()
        assertEquals(View.VISIBLE, a.vis(R.id.cardViewName))
        assertTrue(a.findViewById<EditText>(R.id.et_flagfall).isEnabled)

        // hidden when the settings key is set
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("sec_key_enable", true).commit()
        a = start(TariffActivity::class.java, intent)
        assertNull(a.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.findItem(R.id.action_edit))
    }

    @Test
    fun extrasListShowsAddsOpensMovesDeletesAndUploads() {
        seedExtras(3)
        // Extra 1 gets charge 2.5, and its row shows it with two decimals.
        store.updateExtra(store.loadExtras()[1].also { it.charge = 2.5f })
        val a = start(ExtrasListActivity::class.java)
        assertEquals("E1", text(row(a, 1), R.id.labelTariff))
        assertEquals("2.50", text(row(a, 1), R.id.subtextTariff))
        // A plain click opens the extra at its list position.
        row(a, 1).findViewById<View>(R.id.cvTariff).performClick()
        assertEquals(1, nextStarted(a).getIntExtra("POSITION", -1))
        // Unlike a tariff, extra row 0 can be deleted, and the move items work the same way.
        longPress(a, 0, 0)
        assertEquals(listOf("E1", "E2"), store.loadExtras().map { it.name })
        longPress(a, 1, 1)
        assertEquals(listOf("E2", "E1"), store.loadExtras().map { it.name })
        longPress(a, 0, 2)
        assertEquals(listOf("E1", "E2"), store.loadExtras().map { it.name })
        // The add button appends new_extra at position 2 and opens ExtraActivity there.
        a.click(R.id.fab)
        assertEquals(3, rowCount(a))
        assertEquals(ctx.getString(R.string.new_extra), store.loadExtras()[2].name)
        val open = nextStarted(a)
        assertEquals(ExtraActivity::class.java.name, open.component!!.className)
        assertEquals(2, open.getIntExtra("POSITION", -1))
        // Upload also needs sign-in, and the uploaded extra carries latitude 51.5 from the intent.
        longPress(a, 0, 3)
        assertEquals(SignInActivity::class.java.name, nextStarted(a).component!!.className)
        signIn()
        longPress(a, 0, 3)
        val up = cloudItems("extras").single().getValue(Extra::class.java)!!
        assertEquals(listOf("E1", "51.5"), listOf(up.name, up.latitude.toString()))
    }

    @Test
    fun extrasAddRefusedAtHundred() {
        // The cap for extras is 100, and the next add is refused with maximum_limit.
        seedExtras(100)
        val a = start(ExtrasListActivity::class.java)
        a.click(R.id.fab)
        assertEquals(100, store.loadExtras().size)
        assertEquals(ctx.getString(R.string.maximum_limit), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun extraScreenSavesFieldsAndReportsBadCharge() {
        seedExtras(2)
        val intent = Intent(ctx, ExtraActivity::class.java).putExtra("POSITION", 1).putExtra("MODE", 1)
        var a = start(ExtraActivity::class.java, intent)
        // The stored charge is shown with two decimals.
        assertEquals("100.00", a.findViewById<EditText>(R.id.editExtraCharge).text.toString())
        // A bad charge stops the save with a toast, and the stored name stays E1.
        a.et(R.id.editExtraName, "Luggage"); a.et(R.id.editExtraCharge, "x1")
        a.click(R.id.fab)
        assertEquals(ctx.getString(R.string.error_format_number), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals("E1", store.loadExtras()[1].name)
        // A new activity is started because the first one stayed open with the rejected input.
        a = start(ExtraActivity::class.java, intent)
        a.et(R.id.editExtraName, "Luggage"); a.et(R.id.editExtraCharge, "2.5"); a.et(R.id.editExtraDesc, "Bag")
        a.click(R.id.fab)
        assertTrue(a.isFinishing)
        val e = store.loadExtras()[1]
        assertEquals(listOf("Luggage", "2.5", "Bag"), listOf(e.name, e.charge.toString(), e.description))
    }

    /**
     * push() gives each item its own child key; id 900 is not kept when the item is copied into
     * the local list.
     */
    private fun pushTariff(name: String, lat: Double, lon: Double) = cloud.child("tariffs").push()
        .setValue(Tariff(900).apply { this.name = name; latitude = lat; longitude = lon })

    @Test
    fun cloudListDownloadsNewestFirstSortsNearestAndCopies() {
        seedTariffs(1)
        pushTariff("Far", 10.0, 10.0); pushTariff("Near", 51.5, -0.2); pushTariff("Mid", 48.8, 2.3)
        val list = start(TariffListActivity::class.java)
        shadowOf(list).clickMenuItem(R.id.action_download)
        // Download first asks for sign-in; once signed in it opens the cloud list with MODE
        // tariff.
        assertEquals(SignInActivity::class.java.name, nextStarted(list).component!!.className)
        signIn()
        shadowOf(list).clickMenuItem(R.id.action_download)
        val intent = nextStarted(list)
        assertEquals("tariff", intent.getStringExtra("MODE"))
        val a = start(CloudListActivity::class.java, intent)
        // Unfiltered, the list shows the newest push first.
        assertEquals(listOf("Mid", "Near", "Far"), (0..2).map { text(row(a, it), R.id.labelTariff) })
        // Filter item 1 sorts by distance from 51.5, -0.1: Near at 51.5, -0.2 comes first, then
        // Mid at 48.8, 2.3, then Far.
        shadowOf(a).clickMenuItem(R.id.action_filter)
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 0L)
        assertEquals(listOf("Near", "Mid", "Far"), (0..2).map { text(row(a, it), R.id.labelTariff) })
        // Clicking a row copies it as a new local tariff, with an id distinct from 900 and from
        // T0, and then finishes the activity.
        row(a, 0).findViewById<View>(R.id.cvTariff).performClick()
        assertTrue(a.isFinishing)
        assertEquals(listOf("T0", "Near"), tariffs.map { it.name })
        assertTrue(tariffs[1].id != 900 && tariffs[1].id != tariffs[0].id)
    }

    @Test
    fun cloudListLatestChosenTwiceBeforeDataArrivesShowsEachItemOnce() {
        pushTariff("Only", 1.0, 1.0)
        val a = start(CloudListActivity::class.java, Intent(ctx, CloudListActivity::class.java).putExtra("MODE", "tariff"))
        // Choosing filter item 0 twice before idle() lets any load run; a single row shows that
        // each item is listed once.
        repeat(2) {
            shadowOf(a).clickMenuItem(R.id.action_filter)
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0L)
        }
        idle()
        assertEquals(1, rowCount(a))
    }

    @Test
    fun cloudCopyRefusedAtTenAndExtraCopiedIntoEmptyList() {
        seedTariffs(10)
        pushTariff("Shared", 1.0, 1.0)
        cloud.child("extras").push().setValue(Extra(5).apply { name = "Dog" })
        val base = Intent(ctx, CloudListActivity::class.java).putExtra("LATITUDE", 0.0).putExtra("LONGITUDE", 0.0)
        var a = start(CloudListActivity::class.java, Intent(base).putExtra("MODE", "tariff"))
        // With ten tariffs stored, copying is refused with maximum_limit, and the cloud list stays
        // open.
        row(a, 0).findViewById<View>(R.id.cvTariff).performClick()
        assertEquals(ctx.getString(R.string.maximum_limit), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        assertEquals(10, tariffs.size)
        // With no extras stored, loadExtras returns null rather than an empty list, and copying an
        // extra then creates the list with that one item.
        assertNull(store.loadExtras())
        a = start(CloudListActivity::class.java, Intent(base).putExtra("MODE", "extra"))
        row(a, 0).findViewById<View>(R.id.cvTariff).performClick()
        assertTrue(a.isFinishing)
        assertEquals(listOf("Dog"), store.loadExtras().map { it.name })
    }
}
