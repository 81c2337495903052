/*
 * Runs the settings list screen and the lists menu under Robolectric, checking that each row or
 * menu item starts the right screen with the right extras. Each test builds an activity, clicks a
 * row or menu item, and reads the intent it started from the activity's shadow. After each action
 * it idles the main looper so posted work has run before the asserts. Firebase sign-in state and
 * the ad-consent status are shared by the whole process, so reset() clears both after every test
 * and no test sees another's user or consent choice.
 */
package com.fenmemex.taximeter

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.settings.ui.SettingsItem
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.firebase.auth.FirebaseAuth
import app.settings.ui.TaxiDataStore
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsListTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Tests create users through this shared instance. The list screen's choice between the
     * sign-in screen and the profile screen follows whether a user is signed in here.
     */
    private val auth = FirebaseAuth.getInstance()

    @After
    fun reset() {
        // Without this, a user created in one test would still be signed in for the next test's
        // "signed out" checks.
        auth.signOut()
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.UNKNOWN)
    }

    /**
     * Runs every task queued on the main looper; clicks, dialogs and database callbacks post work
     * there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The coordinates are fixed test values, so later asserts can check that screens forward them
     * unchanged; setup() takes the activity through create, start and resume.
     */
    private fun open(): SettingsListActivity {
        val intent = Intent(app, SettingsListActivity::class.java).putExtra("LATITUDE", 51.5).putExtra("LONGITUDE", -0.1)
        return Robolectric.buildActivity(SettingsListActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * The row view comes from the adapter so performItemClick gets a real child.
     * nextStartedActivity consumes the intent it returns, so each call sees only what this tap
     * started, or null if it started nothing.
     */
    private fun tap(a: SettingsListActivity, position: Int): Intent? {
        val list = a.findViewById<ListView>(R.id.settings_names)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        return shadowOf(a).nextStartedActivity
    }

    private fun menu(a: SettingsListActivity, id: Int): Intent? {
        shadowOf(a).clickMenuItem(id); idle()
        return shadowOf(a).nextStartedActivity
    }

    @Test
    fun nineRowsOpenTheirScreens() {
        val a = open()
        val list = a.findViewById<ListView>(R.id.settings_names)
        assertEquals(app.resources.getStringArray(R.array.settings_array).toList(),
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as SettingsItem).title })
        // Only row 7 has its icon checked; the titles above are compared with the string array in
        // order.
        assertEquals(R.drawable.baseline_account_box_black_24, (list.adapter.getItem(7) as SettingsItem).icon)
        // These rows are checked only for the screen they open, not for any extras.
        val plain = mapOf(0 to SettingsGeneralActivity::class.java, 3 to SettingsPrintActivity::class.java,
            4 to SettingsPaymentActivity::class.java, 5 to SettingsSecurityActivity::class.java,
            6 to SettingsPurchaseActivity::class.java, 8 to SystemSettingsActivity::class.java)
        for ((position, screen) in plain) assertEquals(screen.name, tap(a, position)!!.component!!.className)
        // The tariff and extras rows also forward both coordinates and MODE 1; the default of 0 in
        // getIntExtra makes a missing MODE fail.
        for ((position, screen) in mapOf(1 to TariffListActivity::class.java, 2 to ExtrasListActivity::class.java)) {
            val intent = tap(a, position)!!
            assertEquals(screen.name, intent.component!!.className)
            assertEquals(51.5, intent.getDoubleExtra("LATITUDE", 0.0), 0.0)
            assertEquals(-0.1, intent.getDoubleExtra("LONGITUDE", 0.0), 0.0)
            assertEquals(1, intent.getIntExtra("MODE", 0))
        }
        // While signed out, row 7 leads to sign-in and carries the coordinates.
        val signIn = tap(a, 7)!!
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        assertEquals(51.5, signIn.getDoubleExtra("LATITUDE", 0.0), 0.0)
        // The next tap depends on this user already being currentUser, with no looper idling in
        // between.
        auth.createUserWithEmailAndPassword("settingslist@test.com", "secret1")
        val profile = tap(a, 7)!!
        assertEquals(AgentActivity::class.java.name, profile.component!!.className)
        assertEquals(auth.currentUser!!.uid, profile.getStringExtra("USER_ID"))
        assertEquals(-0.1, profile.getDoubleExtra("LONGITUDE", 0.0), 0.0)
    }

    @Test
    fun menuSharesShowsPrivacyAndOpensHelp() {
        val a = open()
        // The share item starts a chooser, and the ACTION_SEND intent is the one wrapped in its
        // EXTRA_INTENT.
        val share = menu(a, R.id.action_share)!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.fenmemex.taximeter"))

        // the stand-in always asks for consent: the form closes with no choice, so the purchases screen opens
        assertEquals(SettingsPurchaseActivity::class.java.name, menu(a, R.id.action_privacy)!!.component!!.className)
        // Once consent is non-personalized, the privacy item starts nothing and stores AD_TYPE 1.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.NON_PERSONALIZED)
        assertNull(menu(a, R.id.action_privacy))
        assertEquals(1, prefs.getInt("AD_TYPE", 0))

        val help = menu(a, R.id.action_help)!!
        assertEquals(SupportActivity::class.java.name, help.component!!.className)
        // While signed out, USER_ID is present as the text "null" rather than missing.
        assertEquals("null", help.getStringExtra("USER_ID"))
        auth.createUserWithEmailAndPassword("settingshelp@test.com", "secret1")
        assertEquals(auth.currentUser!!.uid, menu(a, R.id.action_help)!!.getStringExtra("USER_ID"))
    }

    @Test
    fun settingsKeyIsAskedOnReturn() {
        // The key is stored before the activity is built, so the first resume already asks for it.
        prefs.edit().putBoolean("sec_key_enable", true).putString("sec_key", "2468").apply()
        val controller = Robolectric.buildActivity(SettingsListActivity::class.java,
            Intent().putExtra("LATITUDE", 0.0).putExtra("LONGITUDE", 0.0)).setup()
        val a = controller.get()
        // Types into the key dialog's field and presses its positive button, then idles so the
        // check runs.
        fun answer(key: String) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.editTextKeyInput)!!.setText(key)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        }
        answer("2468")
        // The right key closes the dialog and leaves the screen open.
        assertFalse(a.isFinishing)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A pause and resume brings the dialog back, so the key is asked again on every return and
        // not only at launch.
        controller.pause().resume(); idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // A wrong key shows the wrong_keyword toast and finishes the screen.
        answer("1357")
        assertEquals(app.getString(R.string.wrong_keyword), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun listsMenuOpensHistoryAndBookingsAndHistorySignInAndSyncWorkFromThere() {
        val lists = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        val list = lists.findViewById<ListView>(R.id.list_names)
        assertEquals(app.resources.getStringArray(R.array.list_array).toList(),
            (0 until list.adapter.count).map { (list.adapter.getItem(it) as SettingsItem).title })
        // This local open() hides the class's open() and taps rows of the lists screen instead.
        fun open(position: Int): Intent {
            list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
            return shadowOf(lists).nextStartedActivity
        }
        assertEquals(BookingListActivity::class.java.name, open(1).component!!.className)
        val historyIntent = open(0)
        assertEquals(HistoryListActivity::class.java.name, historyIntent.component!!.className)

        // Stores one finished hire with id 4, started a minute ago and lasting one second, so the
        // history has exactly one item to send.
        TaxiDataStore(app).addHire(Hire(4).apply { longStarted = System.currentTimeMillis() - 60_000; longEnded = longStarted + 1000 })
        prefs.edit().putBoolean("TRACKING_ENABLED", true).apply()
        val history = Robolectric.buildActivity(HistoryListActivity::class.java, historyIntent).setup().get()
        // While signed out, sync leads to sign-in. The 1.0 default below shows LATITUDE is really
        // present with value 0.0.
        shadowOf(history).clickMenuItem(R.id.action_sync); idle()
        val signIn = shadowOf(history).nextStartedActivity
        assertEquals(SignInActivity::class.java.name, signIn.component!!.className)
        assertEquals(0.0, signIn.getDoubleExtra("LATITUDE", 1.0), 0.0)
        auth.createUserWithEmailAndPassword("listsmenu@test.com", "secret1"); idle()
        shadowOf(history).clickMenuItem(R.id.action_sync); idle()
        var synced: List<String>? = null
        // Reads the user's hires branch once; the listener fires on the main looper, which is why
        // idle() comes before the assert.
        FirebaseDatabase.getInstance().reference.child("taxinet").child("hires").child(auth.currentUser!!.uid)
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) { synced = snapshot.children.map { it.getValue(Hire::class.java)!!.id.toString() } }
                override fun onCancelled(error: DatabaseError) {}
            })
        idle()
        // Exactly the one stored hire reached the database, keyed under the signed-in user's uid.
        assertEquals(listOf("4"), synced)
    }
}
