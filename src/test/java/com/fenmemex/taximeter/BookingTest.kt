/*
 * Drives the booking screens, the push-message service and the address lookup service under
 * Robolectric, against a Firebase bookings path and a local push endpoint. Each test writes
 * Booking records to the cloud, the local TaxiDataStore or both. It then starts an activity or
 * service and pumps the main looper with idle() so database callbacks, dialogs and toasts run.
 * Finally it checks views, stored status and the posts the endpoint captured. setUp must run
 * first: it points the push URL preference at a fresh endpoint and drops the shared
 * RequestManager. Status codes 2, 3 and 5 are shown as Not dispatched, On route and Cancelled.
 */
package com.fenmemex.taximeter

import android.content.DialogInterface
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.settings.ui.RequestManager
import app.settings.ui.TaxiDataStore
import app.settings.ui.TaximeterUtils
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pushservice.PushEndpoint
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Hosts BookingFragment as the app's main screen will. */
class BookingHostActivity : AppCompatActivity(), BookingFragment.OnListFragmentInteractionListener {
    /**
     * commitNow attaches BookingFragment before setup() returns, so a test can look up
     * R.id.bookingList as soon as the activity is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportFragmentManager.beginTransaction().replace(R.id.container, BookingFragment()).commitNow()
    }
}

/** Robolectric's geocoder knows no place; this one knows one address wherever it is asked. */
@Implements(Geocoder::class)
class OnePlaceGeocoder {
    /**
     * Ignores the coordinates and maxResults, so any lookup made in a test that installs this
     * shadow yields exactly one address.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        listOf(Address(Locale.UK).apply {
            // The same address line is expected back under both the result-data key and the
            // ADDRESS key, while featureName comes back as NAME.
            setAddressLine(0, "1 High Street, London SW1A 1AA"); featureName = "1"
            thoroughfare = "High Street"; postalCode = "SW1A 1AA"; locality = "London"
        })
}

@RunWith(org.robolectric.RobolectricTestRunner::class)
class BookingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cloud = FirebaseDatabase.getInstance().reference.child("taxinet").child("bookings")
    private lateinit var endpoint: PushEndpoint
    /**
     * Appended to every booking id, account name and token, so records written by separate tests
     * and runs never collide under the shared bookings path.
     */
    private val unique = System.nanoTime().toString()

    @Before
    fun setUp() {
        // A new endpoint per test means posts() holds only this test's notifications, which is
        // what the single() calls rely on.
        endpoint = PushEndpoint().start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_send_url", endpoint.url()).commit()
        // Stops the queue of any RequestManager left from an earlier test and clears the
        // singleton, so the next request does not go through an earlier test's queue.
        RequestManager.getInstance()?.queue?.stop()
        RequestManager.setInstance(null)
    }

    @After
    fun tearDown() = endpoint.stop()

    /**
     * Runs every task queued on the paused main looper; database listeners, dialog clicks and
     * toasts only take effect after this.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 200 times, 25 ms apart, which gives work running off the main thread about five
     * seconds plus idling time before the test fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) { idle(); if (done()) return; Thread.sleep(25) }
        fail("timed out")
    }

    /**
     * Creates a per-run account and returns its uid; the booking list test uses that uid as the
     * driverId the list filters on.
     */
    private fun signIn(): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver$unique@example.com", "secret1")
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * Fills every field the screens show so each view has text to assert. fromTime is created
     * times 1,000,000, so the default created of 1000 gives 1,000,000,000 ms, which the tests pass
     * to Calendar to build the expected date and time text.
     */
    private fun booking(id: String, status: Int, created: Long = 1000L, driverId: String = "", token: String = "") =
        Booking("$id$unique").apply {
            bookingStatus = status; this.created = created; fromTime = created * 1000_000L; this.driverId = driverId
            driverToken = token; userToken = "customer$unique"; pickAddress = "Pick $id"; dropAddress = "Drop $id"
            pickLatitude = 51.5; pickLongitude = -0.1; dropLatitude = 51.6; dropLongitude = -0.2
            estimate = "Saloon"; extraMessage = "Child seat"; tariffName = "Day"; comment = "Ring twice"
            bookingReference = 42; driverNumber = "D7"; vehicleReg = "AB12 CDE"; vehicleDesc = "Silver"
        }

    /**
     * Reads the record once. The listener only fires during idle(), so the result is null when the
     * record is absent or no callback arrived.
     */
    private fun cloudStatus(id: String): Int? {
        var status: Int? = null
        cloud.child(id).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { status = snapshot.getValue(Booking::class.java)?.bookingStatus }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        return status
    }

    /**
     * A row's text is its label and subtext joined by a newline, the shape the list assertions
     * compare against.
     */
    private fun rowText(list: RecyclerView, index: Int): String {
        val row = list.getChildAt(index)
        return row.findViewById<TextView>(R.id.label).text.toString() + "\n" + row.findViewById<TextView>(R.id.subtext).text
    }

    /**
     * Writes the booking both locally and to the cloud before launch, because BookingActivity
     * receives nothing but the "ID" extra.
     */
    private fun openBooking(b: Booking): BookingActivity {
        TaxiDataStore(app).addBooking(b)
        cloud.child(b.id).setValue(b)
        return Robolectric.buildActivity(BookingActivity::class.java, Intent(app, BookingActivity::class.java).putExtra("ID", b.id)).setup().get()
    }

    /**
     * This is the token every device check expects; tests that make the app send a push store it
     * first so the post's messageToken matches.
     */
    private fun storeDeviceToken() =
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("message_token", "device$unique").commit()

    /** The customer's app finds the booking, and the device to answer, in the post's data. */
    private fun assertDataNames(b: Booking, body: org.json.JSONObject) = with(body.getJSONObject("data")) {
        assertEquals(listOf(b.id, "device$unique"), listOf(getString("bookingId"), getString("messageToken")))
    }

    /**
     * Clicks a button of the newest dialog, chosen by its DialogInterface constant, then idles so
     * the work the click starts can run.
     */
    private fun clickDialog(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    @Test
    fun bookingListStoresAndShowsTheDriversCloudBookingsNewestFirst() {
        val uid = signIn()
        val older = booking("old", 2, 1000L, uid)
        val newer = booking("new", 3, 2000L, uid)
        // The "other" booking belongs to a different driver and must not be listed; the two owned
        // ones are ordered by created, 2000 before 1000.
        for (b in listOf(older, newer, booking("other", 2, 3000L, "someone else"))) cloud.child(b.id).setValue(b)
        val activity = Robolectric.buildActivity(BookingListActivity::class.java).setup().get()
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerview)
        assertEquals(2, list.childCount)
        val from = Calendar.getInstance().apply { timeInMillis = newer.fromTime }
        // The first row is the newer booking, whose status 3 reads On route; its date and time are
        // formatted from fromTime.
        assertEquals("From: Pick new\nTo: Drop new\nBooked on: ${TaximeterUtils.formatAlarmDate(app, from)} " +
            "${TaximeterUtils.formatAlarmTime(app, from)}\nStatus: On route", rowText(list, 0))
        assertTrue(rowText(list, 1).startsWith("From: Pick old") && rowText(list, 1).endsWith("Status: Not dispatched"))
        assertEquals(setOf(older.id, newer.id), TaxiDataStore(app).loadBookings()!!.map { it.id }.toSet())

        // Tapping a row starts BookingActivity with the booking id as the "ID" extra.
        list.getChildAt(0).performClick()
        assertEquals(newer.id, shadowOf(activity).nextStartedActivity.getStringExtra("ID"))

        // A long press asks for confirmation, and only the positive button deletes the older
        // booking from the store and from the list.
        list.getChildAt(1).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertNull(TaxiDataStore(app).findBooking(older.id))
        assertEquals(1, list.childCount)
    }

    @Test
    fun bookingFragmentFollowsTheBookingsAddressedToThisDevice() {
        val token = "device$unique"
        // the push service hands this device's token over, and the fragment asks the cloud for it
        Robolectric.buildService(MessagingService::class.java,
            Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token)).create().startCommand(0, 1)
        signIn()
        val first = booking("first", 2, 1000L, token = token)
        cloud.child(first.id).setValue(first)
        // This booking is newer but is addressed to another device token, so the fragment must
        // leave it out.
        cloud.child("x$unique").setValue(booking("x", 2, 5000L, token = "another device"))
        val host = Robolectric.buildActivity(BookingHostActivity::class.java).setup().get()
        idle()
        val list = host.findViewById<RecyclerView>(R.id.bookingList)
        assertEquals(1, list.childCount)

        val second = booking("second", 2, 2000L, token = token)
        // Created at 2000, the second booking goes above the first, which moves to row 1.
        cloud.child(second.id).setValue(second)
        idle()
        assertTrue(rowText(list, 0).startsWith("From: Pick second"))
        // Changing only the status field in the cloud must update both the row text and the local
        // copy.
        cloud.child(first.id).child("bookingStatus").setValue(5)
        idle()
        assertTrue(rowText(list, 1).endsWith("Status: Cancelled"))
        assertEquals(5, TaxiDataStore(app).findBooking(first.id)!!.bookingStatus)

        // Removing the cloud record must drop both its row and its local copy.
        cloud.child(second.id).removeValue()
        idle()
        assertEquals(1, list.childCount)
        assertNull(TaxiDataStore(app).findBooking(second.id))

        list.getChildAt(0).performClick()
        assertEquals(first.id, shadowOf(host).nextStartedActivity.getStringExtra("ID"))
        // Deleting from the list removes only the local copy; cloudStatus shows the cloud record
        // still holds status 5.
        list.getChildAt(0).performLongClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, list.childCount)
        assertNull(TaxiDataStore(app).findBooking(first.id))
        assertEquals(5, cloudStatus(first.id))
    }

    @Test
    fun aClosedBookingListStopsFollowingTheCloud() {
        storeDeviceToken()
        signIn()
        // The screen is destroyed before the booking is written, so the null lookup shows its
        // cloud listener no longer stores new bookings.
        Robolectric.buildActivity(BookingHostActivity::class.java).setup().pause().stop().destroy()
        val late = booking("late", 2, token = "device$unique")
        cloud.child(late.id).setValue(late)
        idle()
        assertNull(TaxiDataStore(app).findBooking(late.id))
    }

    @Test
    fun bookingScreenShowsTheBookingAndAcceptNotifiesTheCustomer() {
        signIn()
        storeDeviceToken()
        // Status 2 leaves both the accept and cancel buttons enabled.
        val b = booking("accept", 2)
        val activity = openBooking(b)
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        val from = Calendar.getInstance().apply { timeInMillis = b.fromTime }
        assertEquals(TaximeterUtils.formatAlarmDate(app, from), text(R.id.bookingDate))
        assertEquals(TaximeterUtils.formatAlarmTime(app, from), text(R.id.bookingTime))
        // cabType joins estimate and extraMessage on two lines, and the reference label puts text
        // before bookingReference.
        assertEquals(listOf("Saloon\nChild seat", "Day", "Pick accept", "Drop accept", "Ring twice", "Not dispatched", "Booking reference: 42"),
            listOf(R.id.cabType, R.id.tariff, R.id.pickupLocation, R.id.dropLocation, R.id.comment, R.id.textStatus, R.id.textReferenceLabel).map(::text))
        assertTrue(activity.findViewById<Button>(R.id.accept).isEnabled && activity.findViewById<Button>(R.id.cancel).isEnabled)

        // Each click starts a map intent. nextStartedActivity returns them in click order, so the
        // results line up with the view ids: pickup coordinates, drop coordinates, then a route
        // between both.
        val maps = listOf(R.id.streetViewPickup, R.id.streetViewDrop, R.id.routeView).map {
            activity.findViewById<TextView>(it).performClick(); shadowOf(activity).nextStartedActivity
        }
        assertEquals(listOf("google.streetview:cbll=51.5,-0.1", "google.streetview:cbll=51.6,-0.2",
            "http://maps.google.com/maps?saddr=51.5,-0.1&daddr=51.6,-0.2"), maps.map { it.dataString })
        assertEquals(listOf(Intent.ACTION_VIEW, "com.google.android.apps.maps"), listOf(maps[0].action, maps[0].`package`))

        // Accept only opens a confirmation dialog; its positive button writes status 3 locally and
        // in the cloud and finishes the activity.
        activity.findViewById<Button>(R.id.accept).performClick()
        idle()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(3, TaxiDataStore(app).findBooking(b.id)!!.bookingStatus)
        assertEquals(3, cloudStatus(b.id))
        assertTrue(activity.isFinishing)
        // The push is sent off the main thread, so the test polls the endpoint instead of idling
        // once.
        waitFor { endpoint.posts().isNotEmpty() }
        val post = endpoint.posts().single()
        assertEquals("key=<FCM_SERVER_KEY>", post.authorization)
        // The post is addressed to the customer's token, and the message text is in its
        // notification object.
        assertEquals("customer$unique", post.body.getString("to"))
        assertEquals("Booking accepted", post.body.getJSONObject("notification").getString("body"))
        assertDataNames(b, post.body)
    }

    @Test
    fun cancelIsTheOnlyActionOnRouteAndSetsStatusFive() {
        signIn()
        val b = booking("cancel", 3)
        // At status 3 accept is disabled, and the status text adds driver number, registration and
        // vehicle description, each on its own line.
        val activity = openBooking(b)
        assertFalse(activity.findViewById<Button>(R.id.accept).isEnabled)
        assertEquals("On route\nD7\nAB12 CDE\nSilver", activity.findViewById<TextView>(R.id.textStatus).text.toString())
        // Once confirmed, cancel writes status 5 and posts "Booking rejected".
        activity.findViewById<Button>(R.id.cancel).performClick()
        idle()
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(5, cloudStatus(b.id))
        waitFor { endpoint.posts().isNotEmpty() }
        assertEquals("Booking rejected", endpoint.posts().single().body.getJSONObject("notification").getString("body"))

        // Reopened at status 5, the screen shows plain Cancelled and disables both buttons.
        val reopened = Robolectric.buildActivity(BookingActivity::class.java, Intent().putExtra("ID", b.id)).setup().get()
        assertEquals("Cancelled", reopened.findViewById<TextView>(R.id.textStatus).text.toString())
        assertFalse(reopened.findViewById<Button>(R.id.accept).isEnabled || reopened.findViewById<Button>(R.id.cancel).isEnabled)
    }

    @Test
    fun aDatabaseErrorIsReported() {
        signIn()
        val activity = openBooking(booking("error", 2))
        // DatabaseError is built through reflection so the failure branch can be driven without a
        // real database fault.
        val error = DatabaseError::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // onAcceptUpdateResult is static and takes the activity, the error and the reference,
        // hence the null receiver in invoke. A non-null error must show the "Error database" toast
        // and leave the activity open.
        BookingActivity::class.java.getDeclaredMethod("onAcceptUpdateResult", BookingActivity::class.java,
            DatabaseError::class.java, DatabaseReference::class.java).apply { isAccessible = true }
            .invoke(null, activity, error, cloud)
        assertEquals("Error database", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    private fun receiveBookingMessage(b: Booking): NotificationActivity {
        cloud.child(b.id).setValue(b)
        // The bundle carries both the gcm.notification keys and plain title and body, plus
        // bookingId and messageToken, which the notification screen uses to answer the customer.
        val message = Bundle().apply {
            putString("gcm.notification.title", "New booking"); putString("gcm.notification.body", "Pick up at 10")
            putString("title", "New booking"); putString("body", "Pick up at 10")
            putString("bookingId", b.id); putString("messageToken", b.userToken)
        }
        // Delivering the message must make MessagingService start NotificationActivity; the test
        // then builds that activity from the captured intent.
        Robolectric.buildService(MessagingService::class.java, Intent().putExtras(message)).create().startCommand(0, 1)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(NotificationActivity::class.java, started).setup().get()
    }

    @Test
    fun anIncomingBookingIsAcceptedFromTheNotification() {
        val b = booking("push", 2)
        storeDeviceToken()
        val activity = receiveBookingMessage(b)
        // The dialog's message is the push body.
        assertEquals("Pick up at 10", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        clickDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        assertEquals(3, cloudStatus(b.id))
        waitFor { endpoint.posts().isNotEmpty() }
        assertEquals("customer$unique", endpoint.posts().single().body.getString("to"))
        // Here the reply text is read from the post's data object, unlike the booking screen's
        // notification object.
        assertEquals("Booking accepted", endpoint.posts().single().body.getJSONObject("data").getString("body"))
        assertDataNames(b, endpoint.posts().single().body)
    }

    @Test
    fun aRejectedBookingWhoseNotificationFailsIsReported() {
        val b = booking("reject", 2)
        receiveBookingMessage(b)
        // Stopping the endpoint before the negative click makes the post fail. The cloud still
        // reaches status 5, and the failure shows only as a toast.
        endpoint.stop()
        clickDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(5, cloudStatus(b.id))
        waitFor { ShadowToast.getTextOfLatestToast() == "Error notifying the customer" }
    }

    private fun lookUp(): Pair<Int, Bundle> {
        // The queue carries the result back from whichever thread delivers it; poll waits up to 10
        // seconds and the !! fails the test on timeout.
        val results = LinkedBlockingQueue<Pair<Int, Bundle>>()
        // With a null handler, ResultReceiver.send calls onReceiveResult directly on the sending
        // thread.
        val receiver = object : ResultReceiver(null) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle) { results.add(resultCode to resultData) }
        }
        val service = Robolectric.buildIntentService(FetchAddressIntentService::class.java).create().get()
        service.onStartCommand(Intent().putExtra("com.fenmemex.taximeter.LOCATION_DATA_EXTRA", LatLng(51.5, -0.1))
            .putExtra("com.fenmemex.taximeter.RECEIVER", receiver), 0, 1)
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    /**
     * Reads the six result keys in a fixed order; a missing key gives null and fails the
     * comparison.
     */
    private fun parts(data: Bundle) =
        listOf("com.fenmemex.taximeter.RESULT_DATA_KEY", "NAME", "ADDRESS", "ROAD", "POSTAL_CODE", "CITY").map { data.getString(it) }

    @Test
    @Config(shadows = [OnePlaceGeocoder::class])
    fun addressLookupAnswersWithTheAddressParts() {
        val (code, data) = lookUp()
        // Code 0 marks a found address, whose parts are split across the NAME, ROAD, POSTAL_CODE
        // and CITY keys.
        assertEquals(0, code)
        assertEquals(listOf("1 High Street, London SW1A 1AA", "1", "1 High Street, London SW1A 1AA", "High Street", "SW1A 1AA", "London"), parts(data))
    }

    @Test
    fun addressLookupWithoutAnAddressAnswersTheFailureCode() {
        // Without the shadow no address is found: the service answers code 1, and each of the six
        // keys holds an empty string.
        val (code, data) = lookUp()
        assertEquals(1, code)
        assertEquals(List(6) { "" }, parts(data))
    }
}
