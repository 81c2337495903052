/*
 * Drives the sign-up, sign-in, support, driver profile, photo, sign-out and account deletion
 * screens under Robolectric. Each test checks what the screen leaves in Firebase Auth, the
 * Realtime Database, Firebase Storage, the local TaxiDataStore, the default shared preferences and
 * the activity result. Tests build activities with a caller intent carrying a fixed position, type
 * into fields and click, then run the main looper so posted callbacks finish before any assertion.
 * Accounts get random addresses. Helpers create a signed-in driver with a record under
 * taxinet/users, open the profile for it, and read database paths back synchronously.
 */
package com.fenmemex.taximeter

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import app.settings.ui.TaxiDataStore
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    /**
     * All tests share one FirebaseAuth and the database root, and reach paths through ref.
     */
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val auth = FirebaseAuth.getInstance()
    private val db = FirebaseDatabase.getInstance().reference

    /**
     * Every test starts signed out, since the shared auth instance would otherwise keep the
     * previous test's user.
     */
    @Before
    fun signedOut() = auth.signOut()

    /**
     * Runs every task queued on the main looper, so listeners and callbacks posted there fire
     * before the next line.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun str(id: Int) = ctx.getString(id)
    /**
     * Gives each account a fresh address, "d" plus eight characters of a random UUID, so only a
     * test that reuses an address on purpose meets an "already in use" failure.
     */
    private fun uniqueMail() = "d" + UUID.randomUUID().toString().take(8) + "@taxi.test"
    /**
     * Folds child() over the parts from the root: "taxinet/users/u1" gives
     * root.child("taxinet").child("users").child("u1").
     */
    private fun ref(path: String): DatabaseReference = path.split("/").fold(db) { r, c -> r.child(c) }

    private fun read(path: String): DataSnapshot? {
        // Set by the listener while idle() runs; if no data has arrived by then, the !! below
        // fails the test.
        var snap: DataSnapshot? = null
        ref(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { snap = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
        idle()
        // A path holding nothing reads as null, so assertNull means the path is absent.
        return if (snap!!.exists()) snap else null
    }

    /**
     * Idles after the click so whatever the click handler posted has run.
     */
    private fun click(a: Activity, id: Int) { a.findViewById<android.view.View>(id).performClick(); idle() }
    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)
    /**
     * Casts to the androidx AlertDialog, so the screens under test must show that class.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(which: Int) { latestDialog().getButton(which).performClick(); idle() }

    /**
     * The latitude 51.5 given here is later checked as the latitude stored for the driver.
     */
    private fun callerIntent(cls: Class<*>) = Intent(ctx, cls).putExtra("LATITUDE", 51.5).putExtra("LONGITUDE", -0.1)

    /** An account with its driver record in the cloud, signed in. */
    private fun driver(mail: String, visible: Boolean = true, group: String = "TAXImet"): Agent {
        // The password is always secret1, which later sign-ins and the delete dialog type. The
        // account stays signed in.
        assertTrue(auth.createUserWithEmailAndPassword(mail, "secret1").isSuccessful)
        val agent = Agent(auth.currentUser!!.uid).apply {
            name = "Ann Driver"; this.mail = mail; phone = 7700900123; areaCode = "+44"; taxiNumber = "T-42"
            type = 2; this.group = group; status = true; this.visible = visible; imageUrl = "url"; vehicleUrl = "url"
        }
        // Writes only taxinet/users, so tests that need the public drivers entry write it
        // themselves.
        ref("taxinet/users/${agent.userId}").setValue(agent)
        // The write is flushed before the record is returned.
        idle()
        return agent
    }

    // ---- sign up ----

    @Test
    fun signUpRefusesEachFieldAndSwitchShowsState() {
        // Sign-up is opened with empty name and password extras, so every field starts empty and
        // the first click stops at the phone check, reported as a toast.
        val a = Robolectric.buildActivity(SignUpActivity::class.java,
            callerIntent(SignUpActivity::class.java).putExtra("USER_NAME", "").putExtra("PASSWORD", "")).setup().get()
        click(a, R.id.signUpButton)
        assertEquals(str(R.string.phone_error2), ShadowToast.getTextOfLatestToast())
        type(a, R.id.phoneNumberText, "7700900123")
        // Each click reports the first field still empty as an error on that field, and the loop
        // fills it afterwards. The order here is therefore the order the checks run: user name,
        // password, name, taxi number.
        val checks = listOf(
            Triple(R.id.userNameText, uniqueMail(), R.string.user_name_hint),
            Triple(R.id.passwordText, "secret1", R.string.password_hint),
            Triple(R.id.nameText, "Ann", R.string.name_error),
            Triple(R.id.taxiNumberText, "T-1", R.string.name_error))
        for ((field, value, error) in checks) {
            click(a, R.id.signUpButton)
            assertEquals(str(error), a.findViewById<EditText>(field).error.toString())
            type(a, field, value)
        }
        // With the other fields filled, "000" is refused, this time as an error on the phone field
        // rather than a toast.
        type(a, R.id.phoneNumberText, "000")
        click(a, R.id.signUpButton)
        assertEquals(str(R.string.phone_error2), a.findViewById<EditText>(R.id.phoneNumberText).error.toString())
        // No account was created, and the button is still usable after the refusals.
        assertNull(auth.currentUser)
        assertTrue(a.findViewById<Button>(R.id.signUpButton).isEnabled)

        // Each click flips the label between online and offline.
        val switch = a.findViewById<Switch>(R.id.visibleSwitch)
        switch.performClick()
        assertEquals(str(R.string.online), switch.text)
        switch.performClick()
        assertEquals(str(R.string.offline), switch.text)
    }

    /**
     * A full sign-up with the switch turned on writes the account, its display name, the local
     * record, both cloud entries and the visibility preference before the screen closes with
     * RESULT_OK.
     */
    @Test
    fun signUpCreatesAccountAndStoresDriverEverywhere() {
        val mail = uniqueMail()
        val controller = Robolectric.buildActivity(SignUpActivity::class.java,
            callerIntent(SignUpActivity::class.java).putExtra("USER_NAME", mail).putExtra("PASSWORD", "secret1")).setup()
        val a = controller.get()
        // The user name field is filled from the USER_NAME extra.
        assertEquals(mail, a.findViewById<EditText>(R.id.userNameText).text.toString())
        type(a, R.id.nameText, "Ann Driver")
        type(a, R.id.taxiNumberText, "T-42")
        type(a, R.id.phoneNumberText, "7700900123")
        a.findViewById<Spinner>(R.id.taxiTypeSpinner).setSelection(3)
        a.findViewById<Switch>(R.id.visibleSwitch).performClick()
        click(a, R.id.signUpButton)

        val user = auth.currentUser!!
        assertEquals(mail, user.email)
        assertEquals("Ann Driver", user.displayName)
        val local = TaxiDataStore(ctx).findAgent(user.uid)!!
        // The latitude comes from the caller intent, and the group is the default one, since
        // sign-up picks no group.
        assertEquals(listOf("Ann Driver", "T-42", 7700900123L, 3, "TAXImet", true, 51.5, mail),
            listOf(local.name, local.taxiNumber, local.phone, local.type, local.group, local.visible, local.latitude, local.mail))
        assertEquals("Ann Driver", read("taxinet/users/${user.uid}")!!.getValue(Agent::class.java)!!.name)
        // Being online also puts the record under taxinet/drivers.
        assertEquals("T-42", read("taxinet/drivers/${user.uid}")!!.getValue(Agent::class.java)!!.taxiNumber)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("VISIBLE_ENABLED", false))
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(str(R.string.signup_sucess), shadowOf(a).resultIntent.getStringExtra("Result"))
    }

    /**
     * Without touching the switch, the driver stays offline, so only taxinet/users gets the
     * record. A second sign-up with the same address then fails in Firebase and the failure is
     * shown in a dialog.
     */
    @Test
    fun signUpOfflineSkipsDriversAndAuthFailureShowsMessage() {
        val mail = uniqueMail()
        val intent = callerIntent(SignUpActivity::class.java).putExtra("USER_NAME", mail).putExtra("PASSWORD", "secret1")
        fun fill(a: Activity) {
            // Phone "123" is accepted here, unlike "000" in the first test.
            type(a, R.id.nameText, "Ann"); type(a, R.id.taxiNumberText, "T-1"); type(a, R.id.phoneNumberText, "123")
        }
        val first = Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get()
        fill(first)
        click(first, R.id.signUpButton)
        val uid = auth.currentUser!!.uid
        assertNotNull(read("taxinet/users/$uid"))
        assertNull(read("taxinet/drivers/$uid"))

        // Signed out first, so the retry meets only the existing address.
        auth.signOut()
        val again = Robolectric.buildActivity(SignUpActivity::class.java, intent).setup().get()
        fill(again)
        click(again, R.id.signUpButton)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        // The dialog shows the text of the Firebase failure, which names the address as already in
        // use.
        assertTrue(dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("already in use"))
        // The screen stays open, canceled and ready for another try.
        assertFalse(again.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).resultCode)
        assertTrue(again.findViewById<Button>(R.id.signUpButton).isEnabled)
    }

    // ---- sign in ----

    private fun signIn(mail: String, password: String): SignInActivity {
        val a = Robolectric.buildActivity(SignInActivity::class.java, callerIntent(SignInActivity::class.java)).setup().get()
        type(a, R.id.emailField, mail)
        type(a, R.id.passwordField, password)
        click(a, R.id.loginButton)
        return a
    }

    /**
     * Checks the refusals in turn: an empty address, an empty password, a wrong password, and an
     * account that has no driver record.
     */
    @Test
    fun signInRefusesEmptyFieldsAndWrongPassword() {
        val mail = uniqueMail()
        val agent = driver(mail)
        auth.signOut()
        val a = signIn("", "")
        // Both fields are empty but only the address is flagged, so the address is checked first.
        assertEquals(str(R.string.user_name_hint), a.findViewById<EditText>(R.id.emailField).error.toString())
        type(a, R.id.emailField, mail)
        click(a, R.id.loginButton)
        assertEquals(str(R.string.password_hint), a.findViewById<EditText>(R.id.passwordField).error.toString())

        val wrong = signIn(mail, "nope")
        // A failed sign-in shows a dialog, keeps the screen open, sets RESULT_CANCELED with the
        // signin_failed text and stores nothing locally.
        assertTrue(latestDialog().isShowing)
        assertNull(auth.currentUser)
        assertFalse(wrong.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).resultCode)
        assertEquals(str(R.string.signin_failed), shadowOf(wrong).resultIntent.getStringExtra("Result"))
        assertNull(TaxiDataStore(ctx).findAgent(agent.userId))

        // An account with no driver record is told so and can try again.
        assertTrue(auth.createUserWithEmailAndPassword(uniqueMail(), "secret1").isSuccessful)
        val mail2 = auth.currentUser!!.email!!
        auth.signOut()
        // Cleared so the toast checked below can only come from this sign-in.
        ShadowToast.reset()
        val bare = signIn(mail2, "secret1")
        assertEquals(str(R.string.signin_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(bare.findViewById<Button>(R.id.loginButton).isEnabled)
        assertFalse(bare.isFinishing)
    }

    /**
     * Sign-in copies the cloud record into the local store and sets the preferences from it before
     * closing with RESULT_OK.
     */
    @Test
    fun signInLoadsDriverRecordAndReturns() {
        val mail = uniqueMail()
        val agent = driver(mail, visible = false)
        auth.signOut()
        val a = signIn(mail, "secret1")
        val local = TaxiDataStore(ctx).findAgent(agent.userId)!!
        assertEquals(listOf("Ann Driver", "T-42", 2), listOf(local.name, local.taxiNumber, local.type))
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // Each read uses the default opposite to the expected value, so a key that was never
        // written fails the check.
        assertTrue(prefs.getBoolean("PROFILE_ENABLED", false))
        assertFalse(prefs.getBoolean("VISIBLE_ENABLED", true))
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(str(R.string.signin_sucess), shadowOf(a).resultIntent.getStringExtra("Result"))
        // Without the tracking subscription no cloud hire is fetched.
        assertNull(TaxiDataStore(ctx).loadHires())
    }

    /**
     * With the tracking subscription on, sign-in copies the driver's cloud hires into the local
     * store.
     */
    @Test
    fun signInWithTrackingAddsCloudHiresOnce() {
        val mail = uniqueMail()
        val agent = driver(mail)
        auth.signOut()
        // The tracking subscription, given by the test's own purchase and taken up by the purchases screen.
        BillingClient.setTestPurchases(BillingClient.ProductType.SUBS,
            listOf(Purchase("""{"productIds":["fenmemex.taximet.location"],"purchaseToken":"t2"}""", "")))
        // The purchases screen runs only to take up the test purchase. The finally block removes
        // that purchase, so later tests see no subscription.
        try {
            Robolectric.buildActivity(SettingsPurchaseActivity::class.java).setup()
            idle()
        } finally {
            BillingClient.setTestPurchases(BillingClient.ProductType.SUBS, null)
        }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("TRACKING_ENABLED", false))
        // Two hires under the driver's hires path, keyed a and b.
        ref("taxinet/hires/${agent.userId}/a").setValue(Hire(7))
        ref("taxinet/hires/${agent.userId}/b").setValue(Hire(8))
        idle()
        signIn(mail, "secret1")
        // Sorted because the order the hires arrive in is not fixed.
        assertEquals(listOf(7, 8), TaxiDataStore(ctx).loadHires()!!.map { it.id }.sorted())
        assertEquals(str(R.string.syncing_data), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Reset needs only the address field: a known address gives the success toast and an unknown
     * one the failure toast.
     */
    @Test
    fun passwordResetForKnownAndUnknownAddress() {
        val mail = uniqueMail()
        driver(mail)
        val a = Robolectric.buildActivity(SignInActivity::class.java, callerIntent(SignInActivity::class.java)).setup().get()
        type(a, R.id.emailField, mail)
        click(a, R.id.resetPassButton)
        assertEquals(str(R.string.reset_user_success), ShadowToast.getTextOfLatestToast())
        type(a, R.id.emailField, uniqueMail())
        click(a, R.id.resetPassButton)
        assertEquals(str(R.string.reset_user_failed), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Sign-in starts sign-up for result with request code 11, passing on the typed address, the
     * password and the caller's position.
     */
    @Test
    fun signInOpensSignUpWithTypedValuesAndSupport() {
        val a = Robolectric.buildActivity(SignInActivity::class.java, callerIntent(SignInActivity::class.java)).setup().get()
        type(a, R.id.emailField, "x@taxi.test")
        type(a, R.id.passwordField, "pw")
        click(a, R.id.signUpButton)
        val signUp = shadowOf(a).nextStartedActivityForResult
        assertEquals(SignUpActivity::class.java.name, signUp.intent.component!!.className)
        assertEquals(11, signUp.requestCode)
        with(signUp.intent) {
            assertEquals(listOf("x@taxi.test", "pw", 51.5), listOf(getStringExtra("USER_NAME"), getStringExtra("PASSWORD"), getDoubleExtra("LATITUDE", 0.0)))
        }
        // Nobody is signed in, so support gets the text "null" as USER_ID.
        click(a, R.id.developerButton)
        val support = shadowOf(a).nextStartedActivity
        assertEquals(SupportActivity::class.java.name, support.component!!.className)
        assertEquals("null", support.getStringExtra("USER_ID"))

        // A completed sign-up closes sign-in as signed in.
        shadowOf(a).receiveResult(signUp.intent, Activity.RESULT_OK, Intent())
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    /**
     * The fragment's root view holds the banner as its first child, with the unit id taken from
     * resources.
     */
    @Test
    fun adFragmentHoldsTheBanner() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = AdFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val banner = (fragment.requireView() as ViewGroup).getChildAt(0) as AdView
        assertEquals(str(R.string.banner_ad_unit_id), banner.adUnitId)
    }

    // ---- support ----

    @Test
    fun supportMailNamesTheSignedInUserOnly() {
        // Runs once with a real id and once with "null". The mail always goes to the support
        // address through a chooser, and only the real id puts text in the body.
        for (id in listOf("uid123", "null")) {
            val a = Robolectric.buildActivity(SupportActivity::class.java,
                Intent(ctx, SupportActivity::class.java).putExtra("USER_ID", id)).setup().get()
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The older untyped getParcelableExtra is used, hence the suppression.
            @Suppress("DEPRECATION")
            val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertEquals("mailto:" + str(R.string.support_mail), mail.dataString)
            assertEquals(if (id == "null") null else ctx.getString(R.string.support_user, id), mail.getStringExtra(Intent.EXTRA_TEXT))
            assertTrue(a.isFinishing)
        }
    }

    // ---- driver profile ----

    private fun profile(agent: Agent): AgentActivity {
        TaxiDataStore(ctx).addAgent(agent)
        return Robolectric.buildActivity(AgentActivity::class.java,
            callerIntent(AgentActivity::class.java).putExtra("USER_ID", agent.userId)).setup().get()
    }

    private fun text(a: Activity, id: Int) = a.findViewById<EditText>(id).text.toString()

    /**
     * The stored record's values appear in the fields, the type and group spinners and the online
     * switch.
     */
    @Test
    fun profileShowsStoredRecord() {
        val mail = uniqueMail()
        val a = profile(driver(mail, group = "City cabs"))
        assertEquals(listOf(mail, "Ann Driver", "7700900123", "+44", "T-42"),
            listOf(R.id.mailInput, R.id.nameInput, R.id.phoneInput, R.id.areaCodeInput, R.id.taxiNumberInput).map { text(a, it) })
        assertEquals(2, a.findViewById<Spinner>(R.id.typeSpinner).selectedItemPosition)
        // The non-default group name is shown at position 1 of the group spinner.
        assertEquals(1, a.findViewById<Spinner>(R.id.groupSpinner).selectedItemPosition)
        val switch = a.findViewById<SwitchCompat>(R.id.visibleSwitch)
        assertTrue(switch.isChecked)
        assertEquals(str(R.string.online), switch.text)
        // Both image views end up with a drawable.
        assertNotNull(a.findViewById<android.widget.ImageView>(R.id.driverImage).drawable)
        assertNotNull(a.findViewById<android.widget.ImageView>(R.id.vehicleImage).drawable)
    }

    /**
     * Save refuses a bad phone, an empty name and an empty taxi number, each with a toast. It then
     * writes the edit to the local store, the Auth display name and both cloud entries before
     * closing.
     */
    @Test
    fun profileSaveValidatesThenWritesLocallyAndToCloud() {
        val agent = driver(uniqueMail())
        val a = profile(agent)
        type(a, R.id.phoneInput, "")
        click(a, R.id.saveButton)
        assertEquals(str(R.string.phone_error2), ShadowToast.getTextOfLatestToast())
        // A phone of 0 gets past the empty check but is still refused.
        type(a, R.id.phoneInput, "0")
        click(a, R.id.saveButton)
        assertEquals(str(R.string.name_error), ShadowToast.getTextOfLatestToast())
        type(a, R.id.phoneInput, "7700900999")
        for (field in listOf(R.id.nameInput, R.id.taxiNumberInput)) {
            // Each field is emptied on its own and then put back, so only that field can cause the
            // refusal.
            val before = text(a, field)
            type(a, field, "")
            // Cleared because the previous click already left a name_error toast.
            ShadowToast.reset()
            click(a, R.id.saveButton)
            assertEquals(str(R.string.name_error), ShadowToast.getTextOfLatestToast())
            type(a, field, before)
        }
        assertFalse(a.isFinishing)

        type(a, R.id.nameInput, "Bob Driver")
        click(a, R.id.saveButton)
        assertEquals("Bob Driver", TaxiDataStore(ctx).findAgent(agent.userId)!!.name)
        assertEquals("Bob Driver", auth.currentUser!!.displayName)
        val cloud = read("taxinet/users/${agent.userId}")!!.getValue(Agent::class.java)!!
        // The saved cloud record keeps the new phone and takes its latitude from the caller
        // intent.
        assertEquals(listOf("Bob Driver", 7700900999L, 51.5), listOf(cloud.name, cloud.phone, cloud.latitude))
        assertEquals("Bob Driver", read("taxinet/drivers/${agent.userId}")!!.getValue(Agent::class.java)!!.name)
        assertTrue(a.isFinishing)
        assertEquals(str(R.string.agent_updated), shadowOf(a).resultIntent.getStringExtra("Result"))

        // The online/offline switch saves at once: going offline removes the public driver entry.
        val b = Robolectric.buildActivity(AgentActivity::class.java,
            callerIntent(AgentActivity::class.java).putExtra("USER_ID", agent.userId)).setup().get()
        click(b, R.id.visibleSwitch)
        assertEquals(str(R.string.offline), b.findViewById<SwitchCompat>(R.id.visibleSwitch).text)
        assertNull(read("taxinet/drivers/${agent.userId}"))
        assertFalse(read("taxinet/users/${agent.userId}")!!.getValue(Agent::class.java)!!.visible)
        assertFalse(TaxiDataStore(ctx).findAgent(agent.userId)!!.visible)
        assertTrue(b.isFinishing)
    }

    /**
     * Clicks an image, picks a row in the source dialog (0 for camera, 1 for gallery) and returns
     * the intent started for it.
     */
    private fun chooseSource(a: Activity, image: Int, item: Int): Intent {
        click(a, image)
        latestDialog().listView.performItemClick(null, item, item.toLong())
        idle()
        return shadowOf(a).nextStartedActivity
    }

    /**
     * On save, a camera bitmap for the driver photo and a gallery PNG for the vehicle are both
     * uploaded under the user id, in driverImages and vehicleImages. Their download URLs are
     * stored locally and in the cloud.
     */
    @Test
    fun photosFromCameraAndGalleryAreUploaded() {
        val agent = driver(uniqueMail())
        val a = profile(agent)
        val camera = chooseSource(a, R.id.driverImage, 0)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The camera result carries its picture as a bitmap in the data extra.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)))

        val gallery = chooseSource(a, R.id.vehicleImage, 1)
        @Suppress("DEPRECATION")
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val picture = Uri.parse("content://media/picture/1")
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The content resolver serves the PNG bytes for the returned URI.
        shadowOf(ctx.contentResolver).registerInputStream(picture, ByteArrayInputStream(png.toByteArray()))
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picture))

        click(a, R.id.saveButton)
        val storage = FirebaseStorage.getInstance().reference
        val driverUrl = storage.child("driverImages/${agent.userId}.png").downloadUrl.result.toString()
        val vehicleUrl = storage.child("vehicleImages/${agent.userId}.png").downloadUrl.result.toString()
        val local = TaxiDataStore(ctx).findAgent(agent.userId)!!
        assertEquals(listOf(driverUrl, vehicleUrl), listOf(local.imageUrl, local.vehicleUrl))
        val cloud = read("taxinet/users/${agent.userId}")!!.getValue(Agent::class.java)!!
        assertEquals(listOf(driverUrl, vehicleUrl), listOf(cloud.imageUrl, cloud.vehicleUrl))
    }

    /**
     * A canceled camera and a gallery file that does not decode both leave nothing to upload, yet
     * save still closes the screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes for real, so bytes that are no picture give no bitmap
    fun cancelledCameraAndUndecodablePictureStageNothing() {
        val agent = driver(uniqueMail())
        val a = profile(agent)
        shadowOf(a).receiveResult(chooseSource(a, R.id.driverImage, 0), Activity.RESULT_CANCELED, Intent())
        val picture = Uri.parse("content://media/picture/2")
        shadowOf(ctx.contentResolver).registerInputStream(picture, ByteArrayInputStream("not a picture".toByteArray()))
        shadowOf(a).receiveResult(chooseSource(a, R.id.vehicleImage, 1), Activity.RESULT_OK, Intent().setData(picture))
        click(a, R.id.saveButton)
        assertTrue(a.isFinishing)
        val storage = FirebaseStorage.getInstance().reference
        for (folder in listOf("driverImages", "vehicleImages"))
            assertFalse(storage.child("$folder/${agent.userId}.png").downloadUrl.isSuccessful)
    }

    /**
     * Runs for No and then for Yes, each time with a fresh driver who has a public entry and one
     * local hire.
     */
    @Test
    fun signOutClearsVisibilityAndYesAlsoClearsHires() {
        for (answer in listOf(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE)) {
            val agent = driver(uniqueMail())
            ref("taxinet/drivers/${agent.userId}").setValue(agent)
            TaxiDataStore(ctx).saveHires(arrayListOf(Hire(1)))
            val a = profile(agent)
            click(a, R.id.signOutButton)
            press(answer)
            // Either answer signs out, removes the public entry, sets the visibility preference to
            // false and returns signed_out.
            assertNull(auth.currentUser)
            assertNull(read("taxinet/drivers/${agent.userId}"))
            assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("VISIBLE_ENABLED", true))
            assertEquals(str(R.string.signed_out), shadowOf(a).resultIntent.getStringExtra("Result"))
            // Only Yes deletes the local hires.
            assertEquals(if (answer == DialogInterface.BUTTON_POSITIVE) 0 else 1, TaxiDataStore(ctx).loadHires()!!.size)
        }
    }

    /**
     * Deletion asks for the password in a dialog. A wrong password changes nothing; the right one
     * removes the cloud records, the hires, the driver image, the local data and the Auth account.
     */
    @Test
    fun deleteAccountNeedsThePassword() {
        val mail = uniqueMail()
        val agent = driver(mail)
        val uid = agent.userId
        ref("taxinet/drivers/$uid").setValue(agent)
        ref("taxinet/hires/$uid/a").setValue(Hire(3))
        // One stored byte is enough to make a file that deletion must remove.
        FirebaseStorage.getInstance().reference.child("driverImages/$uid.png").putBytes(byteArrayOf(1))
        TaxiDataStore(ctx).saveHires(arrayListOf(Hire(3)))
        val a = profile(agent)

        click(a, R.id.deleteButton)
        latestDialog().findViewById<EditText>(R.id.editTextKeyInput)!!.setText("wrong")
        press(DialogInterface.BUTTON_POSITIVE)
        assertNotNull(read("taxinet/users/$uid"))
        assertNotNull(read("taxinet/drivers/$uid"))
        assertNotNull(TaxiDataStore(ctx).findAgent(uid))
        assertEquals(uid, auth.currentUser!!.uid)
        assertFalse(a.isFinishing)

        click(a, R.id.deleteButton)
        latestDialog().findViewById<EditText>(R.id.editTextKeyInput)!!.setText("secret1")
        press(DialogInterface.BUTTON_POSITIVE)
        for (path in listOf("users", "drivers", "hires")) assertNull(read("taxinet/$path/$uid"))
        assertFalse(FirebaseStorage.getInstance().reference.child("driverImages/$uid.png").downloadUrl.isSuccessful)
        assertNull(TaxiDataStore(ctx).findAgent(uid))
        assertEquals(0, TaxiDataStore(ctx).loadHires()!!.size)
        assertNull(auth.currentUser)
        // Signing in again fails, which shows the Auth account itself is gone.
        assertFalse(auth.signInWithEmailAndPassword(mail, "secret1").isSuccessful)
        assertEquals(str(R.string.all_user_data_deleted), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
    }
}
