/*
 * Checks MainActivity's first-start setup, the records kept by TaxiDataStore and PTDatabase, the
 * id generators, and the formatting and rounding helpers in TaximeterUtils and CommonMethods, all
 * under Robolectric. The stores read and write the test application's preferences, so each test
 * sees only its own writes.
 */
package com.fenmemex.taximeter

import android.content.Context
import androidx.appcompat.widget.Toolbar
import androidx.test.core.app.ApplicationProvider
import app.settings.ui.TaxiDataStore
import app.settings.ui.TaximeterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = TaxiDataStore(context)

    @Test
    fun startShowsTheScreenAndStoresTheFirstTariffOnce() {
        // First launch seeds exactly one active tariff named by R.string.new_tariff.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(context.getString(R.string.app_name), activity.findViewById<Toolbar>(R.id.toolbar).title)
        val tariffs = store.loadTariffs()!!
        assertEquals(1, tariffs.size)
        assertTrue(tariffs[0].active)
        assertEquals(context.getString(R.string.new_tariff), tariffs[0].name)
        // A second launch must find that tariff and add none.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(1, store.loadTariffs()!!.size)
    }

    @Test
    fun storeKeepsEachKindOfRecord() {
        // Stores that were never written return null rather than an empty list; clearBookings
        // below leaves an empty list, not null.
        assertNull(store.loadHires())
        assertNull(store.loadBookings())
        assertNull(PTDatabase(context).getArrayListCall())

        store.addHire(Hire(1).apply { charge = 10f })
        store.addHire(Hire(2))
        // Updates replace the record with the same id, so Hire 1's charge goes from 10 to 12.
        store.updateHire(Hire(1).apply { charge = 12f })
        assertEquals(12f, store.loadHires()!!.first { it.id == 1 }.charge)
        assertTrue(store.deleteHire(2))
        assertEquals(listOf(1), store.loadHires()!!.map { it.id })

        for (id in 1..3) store.addTariff(Tariff(id))
        // Order starts as 1,2,3. Moving 2 up gives 2,1,3; moving it up again fails because it is
        // first; moving 1 down gives 2,3,1.
        assertTrue(store.moveTariffUp(2))
        assertFalse(store.moveTariffUp(2))
        assertTrue(store.moveTariffDown(1))
        assertEquals(listOf(2, 3, 1), store.loadTariffs()!!.map { it.id })
        store.removeTariff(3)
        assertEquals(listOf(2, 1), store.loadTariffs()!!.map { it.id })

        for (id in 1..2) store.addExtra(Extra(id))
        store.updateExtra(Extra(2).apply { name = "Luggage" })
        // With extras 1 and 2 and 2 renamed, moving 2 up gives the names Luggage then null, since
        // Extra 1 has no name.
        assertTrue(store.moveExtraUp(2))
        assertEquals(listOf("Luggage", null), store.loadExtras()!!.map { it.name })
        store.removeExtra(2)
        assertEquals(listOf(1), store.loadExtras()!!.map { it.id })

        // Agents are keyed by their string id, and updateAgent replaces the name.
        store.addAgent(Agent("u1"))
        store.updateAgent(Agent("u1").apply { name = "Ann" })
        assertEquals("Ann", store.findAgent("u1").name)
        store.removeAgent("u1")
        assertNull(store.findAgent("u1"))

        store.addBooking(Booking("b1"))
        store.addBooking(Booking("b2"))
        store.updateBooking(Booking("b1").apply { bookingStatus = 3 })
        assertEquals(3, store.findBooking("b1").bookingStatus)
        assertTrue(store.deleteBooking("b2"))
        assertEquals(listOf("b1"), store.loadBookings()!!.map { it.id })
        store.clearBookings()
        assertTrue(store.loadBookings()!!.isEmpty())

        val calls = PTDatabase(context)
        calls.addCall(Call(5))
        calls.addCall(Call(6))
        calls.deleteCall(5)
        assertEquals(listOf(6), calls.getArrayListCall()!!.map { it.id })
    }

    @Test
    fun newIdsNeverTakeAStoredOne() {
        // Ids 1 to 20000 are written straight into both preference stores. Each of the 60 draws
        // must then avoid every stored id and stay within 1 to 1,000,000.
        val taken = (1..20000).toSet()
        val gson = com.google.gson.Gson()
        context.getSharedPreferences("arrayListExtra", 0).edit()
            .putString("arrayListExtra", gson.toJson(taken.map { Extra(it) })).commit()
        context.getSharedPreferences("arrayListCall", 0).edit()
            .putString("arrayListCall", gson.toJson(taken.map { Call(it) })).commit()
        repeat(60) {
            val extraId = TaximeterUtils.nextExtraId(context)
            val callId = CommonMethods.getNewCallId(context)
            assertTrue(extraId !in taken && extraId in 1..1000000)
            assertTrue(callId !in taken && callId in 1..1000000)
        }
    }

    @Test
    fun formattingAndRoundingRules() {
        // Rounding 3.46 to one decimal gives 3.5, written with the German comma; the next line
        // expects 3.456 with 7 to read 3.46.
        assertEquals("3,5", TaximeterUtils.formatDecimal(3.46f, 1, Locale.GERMANY))
        assertEquals("3.46", TaximeterUtils.formatDecimal(3.456f, 7, Locale.US))
        assertEquals("3", CommonMethods.getDecimalString(3.4f, 0, Locale.US))
        // The double nearest 2.675 lies just below it, so plain binary rounding would give 2.67;
        // the expected 2.68 needs the decimal value rounded half up.
        assertEquals("2.68", TaximeterUtils.formatNumber(2.675, 2))

        // 3725 s is 1 h 2 min 5 s. The long form with 1 pads the hours to 01, while 125 s gives
        // 02:05.
        assertEquals("1:02:05", TaximeterUtils.formatPeriodSeconds(3725, 0))
        assertEquals("01:02:05", TaximeterUtils.formatPeriodSecondsLong(3725L, 1))
        assertEquals("02:05", CommonMethods.secsToTime(125, 1))
        // 2.51 min is 2 min 30.6 s: formatWaitCount rounds it to 02:31, while minsToTime drops the
        // fraction and gives 02:30.
        assertEquals("02:31", TaximeterUtils.formatWaitCount(2.51f, 0))
        assertEquals("02:30", CommonMethods.minsToTime(2.51f, 1))
        // 59 is labelled in seconds and 60 in minutes, while getDurationUnitLabel already names
        // hours at 60f.
        assertEquals(context.getString(R.string.seconds), TaximeterUtils.getTimeUnitLabel(59, context))
        assertEquals(context.getString(R.string.minutes), CommonMethods.getTimeRange(60, context))
        assertEquals(context.getString(R.string.hours), TaximeterUtils.getDurationUnitLabel(60f, context))
        val cal = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 5, 14, 7) }
        assertEquals("Mar 05, 2024 02:07 PM", TaximeterUtils.formatAlarmDateTime(context, cal, 1))

        // 123.4 becomes 125 with arguments 4 and 0 and 120 with 5 and 1, while 12.349 with 1 and 2
        // becomes 12.34.
        assertEquals(125f, CommonMethods.roundFare(123.4, 4, 0))
        assertEquals(120f, CommonMethods.roundFare(123.4, 5, 1))
        assertEquals(12.34f, CommonMethods.roundFare(12.349, 1, 2))
        // roundToIncrement moves 12.3 up to the next 0.5 step, while roundOnly with these
        // arguments gives 12.0.
        assertEquals(12.5f, TaximeterUtils.roundToIncrement(12.3f, 0.5f, 0))
        assertEquals(12.0f, CommonMethods.roundOnly(12.3f, 0.5f, 2))

        // The default locale is restored in finally so later tests keep it even when an assertion
        // fails.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.UK)
            assertEquals("£", TaximeterUtils.getCurrencySymbol())
            // A language-only locale with no country is expected to give "$".
            Locale.setDefault(Locale("en"))
            assertEquals("$", CommonMethods.getDefaultCurrencySymbol())
        } finally {
            Locale.setDefault(saved)
        }
    }
}
