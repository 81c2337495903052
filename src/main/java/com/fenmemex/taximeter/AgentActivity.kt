/*
 * Lets the signed-in Firebase user edit their taxi profile and save it. The profile covers name,
 * phone, area code, taxi number, type, group, online switch, and driver and vehicle photos.
 * onCreate loads the record for the user's uid from the local TaxiDataStore and fills the form. A
 * tap on a photo runs a permission check, then a camera or gallery dialog, then onActivityResult,
 * which turns the picture into JPEG bytes for the target chosen by imageTarget. saveAgent checks
 * the form and writes the record to the local store and to the Realtime Database under
 * taxinet/users. It then adds or removes the taxinet/drivers entry and uploads pending photos to
 * Firebase Storage; the upload callbacks repeat the same writes with the new URLs. Sign-out and
 * account deletion clear remote and local data, and every finishing path returns a "Result" string
 * to the caller.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.squareup.picasso.Picasso

import app.settings.ui.TaxiDataStore

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale

import kotlin.math.max

/**
 * Most fields are assigned in onCreate and later dereferenced with !!, so every handler relies on
 * onCreate having run; userId and agent also need a user to have been signed in at that moment.
 */
class AgentActivity : AppCompatActivity() {

    private var context: Context? = null
    private var extras: Bundle? = null

    private var preferences: SharedPreferences? = null

    private var userId: String? = null
    private var firebaseUser: FirebaseUser? = null
    private var auth: FirebaseAuth? = null

    private var agentStore: TaxiDataStore? = null
    /**
     * Loaded from the local store by uid in onCreate. It stays null when no user is signed in or
     * no record exists; saveAgent then only updates the display name and stays on screen.
     */
    private var agent: Agent? = null

    private var database: DatabaseReference? = null
    /**
     * Returned with RESULT_OK and a "Result" extra whenever the screen finishes after a save, a
     * sign-out or a deletion.
     */
    private var resultIntent: Intent? = null

    // Listeners for realtime database search
    private var primaryListener: ChildEventListener? = null
    private var query: DatabaseReference? = null
    private var secondaryListener: ChildEventListener? = null

    // Dialogs
    private var keyInput: EditText? = null

    // Image handling
    private var imageSource: String? = null
    private var bitmap: Bitmap? = null

    /**
     * Set as soon as the user taps an image, before anything is picked. uploadPendingImages needs
     * both this flag and the matching byte array, so a tap followed by a cancelled pick uploads
     * nothing.
     */
    private var driverImageChanged = false
    private var vehicleImageChanged = false

    private var imageTarget = 0 // 0 = driver, 1 = vehicle

    /**
     * JPEG bytes at quality 90 of the last camera or gallery image for each target. They are held
     * in memory until saveAgent uploads them.
     */
    private var driverImageBytes: ByteArray? = null
    private var vehicleImageBytes: ByteArray? = null

    /**
     * Ads
     */
    private var adContainer: FrameLayout? = null
    private var adView: AdView? = null

    /**
     * Filled only by findViewCached; ids whose view is not found are not stored and are looked up
     * again on the next call.
     */
    var viewCache: MutableMap<Int, View> = mutableMapOf()

    // Constants
    private val requestPickImage = 300
    /**
     * 300 and 301 route onActivityResult to the gallery or camera handler. 145 routes
     * onRequestPermissionsResult back to the image source dialog.
     */
    private val requestCaptureImage = 301
    private val requestPermission = 145

    /**
     * Replaced by the Storage download URL in the upload callback, which copies it into the agent
     * in the same step.
     */
    private var driverImageUrl: String = "url"
    private var vehicleImageUrl: String = "url"

    /**
     * Without an output URI extra, the camera app returns only a small thumbnail bitmap in the
     * result's "data" extra, which handleCameraResult reads.
     */
    private fun startCameraCapture() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(cameraIntent, requestCaptureImage)
    }

    /**
     * Runs asynchronously after the caller has already removed the user's data. Only success shows
     * a toast; a failure leaves the account in place with no message.
     */
    private fun deleteAccount(firebaseUser: FirebaseUser) {
        firebaseUser.delete().addOnCompleteListener { task ->
            if (task.isSuccessful) { // Account Deleted from ServerData
                Toast.makeText(context, R.string.all_user_data_deleted, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * This returns true when both storage permissions are granted or not needed. Otherwise it asks
     * for them and returns false. The image source dialog then opens from
     * onRequestPermissionsResult instead of from the click handler.
     */
    private fun checkStoragePermissions(): Boolean {
        var retValue = false
        val readPermission = ContextCompat.checkSelfPermission(
            applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val writePermission = ContextCompat.checkSelfPermission(
            applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // The camera and gallery intents need neither permission, and from Android 10 on they are
        // scoped away (no longer granted from 13), so they are asked for only below Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && (readPermission != PackageManager.PERMISSION_GRANTED
            || writePermission != PackageManager.PERMISSION_GRANTED)) {
            // Both requests use the same request code, so either answer reaches
            // onRequestPermissionsResult, which opens the source dialog when the first grant
            // result is positive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(
                    this@AgentActivity,
                    arrayOf(
                        Manifest.permission
                            .WRITE_EXTERNAL_STORAGE
                    ),
                    requestPermission
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ActivityCompat.requestPermissions(
                    this@AgentActivity,
                    arrayOf(
                        Manifest.permission
                            .READ_EXTERNAL_STORAGE
                    ),
                    requestPermission
                )
            }
        } else {
            // On Android 10 and later, or when both permissions are already held, the caller opens
            // the source dialog directly.
            retValue = true
        }
        return retValue
    }

    private fun pickImageFromGallery() {
        val galleryIntent = Intent()
        galleryIntent.type = "image/*"
        galleryIntent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
            Intent.createChooser(
                galleryIntent,
                getString(R.string.selectDriverImage)
            ),
            requestPickImage
        )
    }

    private fun handleCameraResult(data: Intent) {

        // Capture Camera Image
        val extras = data.extras
        // The cast throws if the result carries no "data" bitmap. onActivityResult has already
        // dropped null intents.
        bitmap = extras!!["data"] as Bitmap

        val stream = ByteArrayOutputStream()
        // The bitmap and its JPEG bytes go to the driver or vehicle slot chosen by imageTarget.
        // Because bitmap is now non-null, saveAgent will call uploadPendingImages.
        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, stream)
        if (imageTarget == 0) {
            (findViewCached(R.id.driverImage) as ImageView).setImageBitmap(bitmap)
            driverImageBytes = stream.toByteArray()
        } else {
            (findViewCached(R.id.vehicleImage) as ImageView).setImageBitmap(bitmap)
            vehicleImageBytes = stream.toByteArray()
        }
    }

    private fun buildAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density
        // The banner width is wanted in dp. For example, 1080 px at density 2.625 gives 1080 /
        // 2.625 = 411 dp.
        val adWidth = (widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * A null intent or URI, or content that does not decode as an image, leaves the current image
     * and bytes unchanged. Only IOException is caught, and it is only logged.
     */
    private fun handleGalleryResult(data: Intent?) {
        // Image loaded from gallery
        if (data != null) {
            val chosenImageUri = data.data
            if (chosenImageUri != null) {
                try {
                    val boundsOptions = BitmapFactory.Options()
                    // The first pass reads only the dimensions without allocating pixels. That
                    // stream is consumed, so a second stream is opened for the real decode.
                    boundsOptions.inJustDecodeBounds = true
                    // Get width and height of driver photo
                    contentResolver.openInputStream(chosenImageUri)?.use { BitmapFactory.decodeStream(it, null, boundsOptions) }
                    val width = boundsOptions.outWidth
                    val height = boundsOptions.outHeight
                    val input = contentResolver.openInputStream(chosenImageUri)
                    val options = BitmapFactory.Options()
                    // Subsamples toward a 400 px box. For 3000x2000, max(7, 5) = 7, which the
                    // decoder rounds down to a power of two, 4, giving 750x500. An image under 400
                    // px gives 0, which the decoder treats as 1.
                    options.inSampleSize = max(width / 400, height / 400)
                    val temp =
                        BitmapFactory.decodeStream(input, null, options)
                    input!!.close()
                    // A failed decode returns here before the bitmap, the view or the bytes
                    // change.
                    if (temp == null) return
                    val m = Matrix()
                    // CENTER scales uniformly so the whole image fits inside 400x400, and
                    // mValues[0] and mValues[4] hold the x and y scale. 750x500 gets min(400/750,
                    // 400/500) = 0.533 and becomes 400x266; 300x200 is scaled up by 1.333 to
                    // 400x266.
                    m.setRectToRect(
                        RectF(
                            0f,
                            0f,
                            temp.width.toFloat(),
                            temp.height.toFloat()
                        ), RectF(0f, 0f, 400f, 400f),
                        Matrix.ScaleToFit.CENTER
                    )
                    val mValues = FloatArray(9)
                    m.getValues(mValues)
                    bitmap = Bitmap.createScaledBitmap(
                        temp,
                        (temp.width * mValues[0]).toInt(),
                        (temp.height * mValues[4]).toInt(),
                        true
                    )
                    val outputStream = ByteArrayOutputStream()
                    bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, outputStream)
                    // As with the camera result, imageTarget picks which image view and which byte
                    // array receive the JPEG.
                    if (imageTarget == 0) {
                        (findViewCached(R.id.driverImage) as ImageView).setImageBitmap(bitmap)
                        driverImageBytes = outputStream.toByteArray()
                    } else {
                        (findViewCached(R.id.vehicleImage) as ImageView).setImageBitmap(bitmap)
                        vehicleImageBytes = outputStream.toByteArray()
                    }
                } catch (e: IOException) {
                    Log.e("Image", e.message, e)
                }
            }
        }
    }

    private fun detectCountryCode(): String {
        val manager =
            getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // With no SIM the ISO code is empty, so no entry matches and the method falls through to
        // the empty result.
        val countryID = manager.simCountryIso.uppercase(Locale.US)
        val countryCodes = resources.getStringArray(R.array.CountryCodes)
        for (entry in countryCodes) {
            // Each entry must hold at least two comma-separated parts: the dialling code, then the
            // ISO code. For example, an entry "49,DE" with SIM ISO "de" returns "+49".
            val parts = entry.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (parts[1].trim { it <= ' ' } == countryID.trim { it <= ' ' }) {
                return "+" + parts[0]
            }
        }

        // An empty result still goes into the area-code field in onCreate, so the user sees a
        // blank code.
        return ""
    }

    private fun loadAds() {
        var request: AdRequest?
        var adType: Int

        // ADS_ENABLED defaults to true; when it is false no request is built and the banner
        // container stays empty. AD_TYPE 1 selects the request with the npa extra for the AdMob
        // adapter.
        val adsEnabled = preferences!!.getBoolean("ADS_ENABLED", true)
        adType = preferences!!.getInt("AD_TYPE", 0)
        if (adsEnabled) {
            if (adType == 1) {
                val extras = Bundle()
                extras.putString("npa", "1")

                request = AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
                    .build()
            } else {
                request = AdRequest.Builder().build()
            }

            // Load the ads.
            try {

                // Create an ad.
                adView!!.adSize = buildAdSize()

                // Start loading the ad in the background.
                adView!!.loadAd(request)
            } catch (ignore: Exception) {
            }
        }
    }

    // Clean up listeners to prevent memory leaks
    override fun onDestroy() {
        super.onDestroy()
        // Removes whichever listeners were registered on query and clears all three references, so
        // the removal happens at most once.
        adView?.destroy()
        if (query != null) {
            if (secondaryListener != null) query!!.removeEventListener(secondaryListener!!)
            if (primaryListener != null) query!!.removeEventListener(primaryListener!!)
            secondaryListener = null
            primaryListener = null
            query = null
        }
    }

    private fun toggleOnlineStatus(activity: AgentActivity, view: View) {
        val on = activity.findViewCached(R.id.visibleSwitch) as SwitchCompat
        // The switch has already flipped when the click listener runs, so isChecked is the new
        // state.
        val isOnline = on.isChecked
        (activity.findViewCached(R.id.visibleSwitch) as SwitchCompat).text = if (isOnline) activity.getString(R.string.online)
        else activity.getString(R.string.offline)
        // Saving here means a valid form is written and the screen closes right after the toggle.
        // An invalid form only shows a toast, and the switch keeps its new position unsaved.
        activity.saveAgent()
    }

    private fun onDriverImageClick(activity: AgentActivity, view: View) {
        activity.imageTarget = 0
        activity.driverImageChanged = true
        // imageTarget decides where onActivityResult puts the picture. If permissions still have
        // to be requested, the dialog opens later from onRequestPermissionsResult.
        if (activity.checkStoragePermissions()) activity.showImageSourceDialog()
    }

    private fun onVehicleImageClick(activity: AgentActivity, view: View) {
        activity.imageTarget = 1
        activity.vehicleImageChanged = true
        if (activity.checkStoragePermissions()) activity.showImageSourceDialog()
    }

    private fun onAdsInitialized(status: InitializationStatus) {
    }

    private fun onFabClicked(activity: AgentActivity, view: View) {
        // The same path as the action-bar save item: check the form, write it, finish.
        activity.saveAgent()
    }

    private fun onSignOutClicked(activity: AgentActivity, view: View) {
        val dialog: AlertDialog
        // Both buttons share one listener; onSignOutConfirmed tells them apart by the button
        // constant.
        val listener = DialogInterface.OnClickListener { dlgInterface, which ->
            onSignOutConfirmed(activity, dlgInterface, which)
        }

        // build alert dialog
        val dialogBuilder =
            AlertDialog.Builder(activity)
        // set button 1 text and listener
        dialogBuilder.setPositiveButton(activity.getString(R.string.yes), listener)
            // set button 2 text and listener
            .setNegativeButton(activity.getString(R.string.no), listener)
            // allow cancel with back button
            .setCancelable(true)
            // set the alert title
            .setTitle(activity.getString(R.string.sign_out_text))
            // set the message
            .setMessage(
                activity.getString(
                    R.string.delete_question
                )
            )
        // create alert dialog
        dialog = dialogBuilder.create()
        // show it
        dialog.show()
        // Clearing these flags lets the dialog window take focus, and the soft input mode asks for
        // the keyboard to be shown.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    private fun onDeleteClicked(activity: AgentActivity, view: View) {
        val dialog: AlertDialog
        val listener = DialogInterface.OnClickListener { dlgInterface, which ->
            onDeleteConfirmed(activity, dlgInterface, which)
        }

        // build alert dialog
        val dialogInputView = activity.layoutInflater.inflate(R.layout.custom_input_key, null)
        val dialogBuilder =
            AlertDialog.Builder(activity)
        // set button 1 text and listener
        dialogBuilder.setPositiveButton(activity.getString(R.string.ok), listener)
            // set button 2 text and listener
            .setNegativeButton(activity.getString(R.string.cancel), listener)
            // allow cancel with back button
            .setCancelable(true)
            // set the fragment view
            .setView(dialogInputView)
            // set the alert title
            .setTitle(activity.getString(R.string.delete_all_question))
            // set the message
            .setMessage(activity.getString(R.string.delete_message))
        // create alert dialog
        dialog = dialogBuilder.create()
        // show it
        dialog.show()
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // Stored so onDeleteConfirmed can read the typed key when OK is pressed. It is assigned
        // right after show, before any button press can arrive.
        activity.keyInput = dialogInputView.findViewById<EditText>(R.id.editTextKeyInput)
    }

    private fun onSignOutConfirmed(activity: AgentActivity, dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Confirming also clears the locally stored hire list.
                activity.agentStore!!.saveHires(ArrayList())
            }

            DialogInterface.BUTTON_NEGATIVE -> {
                dialog.cancel()
            }
        }
        // The order is: turn off the VISIBLE_ENABLED preference, remove the drivers entry while
        // still signed in, sign out, then return the result and finish.
        if (activity.firebaseUser != null) {
            with(activity.preferences!!) { edit().putBoolean("VISIBLE_ENABLED", false).apply() }
            activity.unpublishDriver()
            activity.auth!!.signOut()
            activity.resultIntent!!.putExtra("Result", activity.getString(R.string.signed_out))
            activity.setResult(RESULT_OK, activity.resultIntent)
            activity.finish()
        }
    }

    private fun onDeleteConfirmed(activity: AgentActivity, dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // An empty or whitespace-only key, or no signed-in user, does nothing, and the
                // dialog simply closes.
                val key = activity.keyInput!!.text.toString().trim { it <= ' ' }
                if (activity.firebaseUser != null && key.isNotEmpty()) {
                    // Reauthentication uses the account's email and the typed password, so the !!
                    // on email requires an email-based account. A failed reauthentication is
                    // ignored with no message.
                    val credential =
                        EmailAuthProvider.getCredential(
                            activity.firebaseUser!!.email!!, key
                        )
                    activity.firebaseUser!!.reauthenticate(credential)
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // The driver entry, user data and images are removed while the
                                // user is still signed in. The account itself is deleted
                                // afterwards in deleteAccount.
                                activity.unpublishDriver()
                                activity.deleteAgentData()
                                // Removes the user's record from the local store, so onCreate will
                                // not find it next time.
                                activity.agentStore!!.removeAgent(activity.userId)
                                activity.deleteAccount(activity.firebaseUser!!)
                                activity.resultIntent!!.putExtra(
                                    "Result",
                                    activity.getString(R.string.agent_updated)
                                )
                                activity.setResult(RESULT_OK, activity.resultIntent)
                                activity.finish()
                            }
                        }
                }
            }

            DialogInterface.BUTTON_NEGATIVE -> {
                dialog.cancel()
            }
        }
    }

    private fun deleteAgentData() {
        try {
            // The catch only covers synchronous failures, such as a null userId. removeValue runs
            // asynchronously, and its failures are not observed.
            val db = database!!.child("taxinet").child("users")
            val dbRef = db.child(userId!!).ref
            dbRef.removeValue()
        } catch (e: Exception) {
        }
        try {
            val db = database!!.child("taxinet").child("hires")
            val dbRef = db.child(userId!!).ref
            dbRef.removeValue()
        } catch (e: Exception) {
        }
        // These paths match the ones uploadPendingImages writes, keyed by userId. The delete
        // results are not observed.
        val fStRef = FirebaseStorage.getInstance().reference.child("driverImages/$userId.png")
        fStRef.delete()
        val vStRef = FirebaseStorage.getInstance().reference.child("vehicleImages/$userId.png")
        vStRef.delete()
        // The local hire list is cleared along with the remote hires node.
        agentStore!!.saveHires(ArrayList())
    }

    private fun saveAgent() {
        var phone: Long
        val name = (findViewCached(R.id.nameInput) as EditText).text.toString()
        val taxiNumber = (findViewCached(R.id.taxiNumberInput) as EditText).text.toString()
        try {
            // Empty, non-numeric or out-of-range text throws, shows a toast and saves nothing.
            // Because phone is a Long, leading zeros are lost: "0123" is stored as 123.
            phone = (findViewCached(R.id.phoneInput) as EditText).text
                .toString().toLong()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.phone_error2, Toast.LENGTH_SHORT).show()
            return
        }
        // A phone parsed as 0 is rejected together with an empty name or taxi number.
        if (name.isEmpty() || taxiNumber.isEmpty() || phone == 0L) {
            Toast.makeText(context, R.string.name_error, Toast.LENGTH_SHORT).show()
            return
        }
        val profileUpdates = UserProfileChangeRequest.Builder()
            .setDisplayName(name).build()
        // The display-name update is sent before the agent null check, so it goes out even when no
        // record exists. Its result is not observed.
        firebaseUser!!.updateProfile(profileUpdates)
        if (agent != null) {
            // bitmap is non-null only after a camera or gallery image was decoded on this screen.
            // Which images are uploaded still depends on the changed flags and byte arrays.
            if (bitmap != null) {
                uploadPendingImages()
            }
            agent!!.name = name
            agent!!.type = (findViewCached(R.id.typeSpinner) as Spinner).selectedItemPosition
            agent!!.group = (findViewCached(R.id.groupSpinner) as Spinner).selectedItem.toString()
            agent!!.modified = Calendar.getInstance().timeInMillis
            agent!!.taxiNumber = taxiNumber
            agent!!.phone = phone
            agent!!.areaCode = (findViewCached(R.id.areaCodeInput) as EditText).text.toString()
            // The coordinates come from the launching intent and default to 0.0. extras!! requires
            // the activity to have been started with some extras.
            agent!!.latitude = extras!!.getDouble("LATITUDE", 0.0)
            agent!!.longitude = extras!!.getDouble("LONGITUDE", 0.0)
            agent!!.visible = (findViewCached(R.id.visibleSwitch) as SwitchCompat).isChecked
            // status is not edited on this screen; it is copied from the loaded record into
            // preferences next to the new visibility.
            with(preferences!!) { edit().putBoolean("PROFILE_ENABLED", agent!!.status).apply() }
            with(preferences!!) { edit().putBoolean("VISIBLE_ENABLED", agent!!.visible).apply() }

            // updateAgent returning false is taken as "no stored record", and the agent is added
            // instead.
            if (!agentStore!!.updateAgent(agent)) {
                agentStore!!.addAgent(agent)
            }

            // After the local write, the screen mirrors the agent into taxinet/users, adds or
            // removes the drivers entry, then finishes. finish does not wait for uploads started
            // above; their callbacks later write the new URLs.
            syncAgentFields()

            if (agent!!.visible) {
                publishDriver()
            } else {
                unpublishDriver()
            }

            resultIntent!!.putExtra(
                "Result",
                getString(R.string.agent_updated)
            )
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    private fun showImageSourceDialog() {
        val items = arrayOf<CharSequence>(
            getString(R.string.takePhoto),
            getString(R.string.chooseLibrary)
        )
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.takePicture))
        // Item 0 opens the camera and item 1 the gallery; imageSource records the choice as "0" or
        // "1".
        builder.setItems(items) { dialog, item ->
            when (item) {
                0 -> {
                    imageSource = "0"
                    startCameraCapture()
                }

                1 -> {
                    imageSource = "1"
                    pickImageFromGallery()
                }
            }
        }
        builder.show()
    }

    private fun unpublishDriver() {
        try {
            val db = database!!.child("taxinet").child("drivers")
            val dbRef = db.child(userId!!).ref
            // The catch only reports synchronous failures, such as a null userId; the outcome of
            // the asynchronous removal is not observed.
            dbRef.removeValue()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_database, Toast.LENGTH_SHORT).show()
        }
    }

    private fun publishDriver() {
        try {
            val db = database!!.child("taxinet").child("drivers")
            val dbRef = db.child(userId!!).ref
            // setValue replaces the whole drivers node for this user with the serialized agent.
            dbRef.setValue(agent)
        } catch (e: Exception) {
            Toast.makeText(context, R.string.error_database, Toast.LENGTH_SHORT).show()
        }
    }

    private fun syncAgentFields() {
        val searchQuery = database!!.child("taxinet").child("users").child(userId!!)
        // A single read, so no listener stays attached to the users node.
        searchQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(context, R.string.error_database, Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                try {
                    if (dataSnapshot.exists()) {
                        val ds = dataSnapshot.getValue(Agent::class.java)
                        // For an existing node whose stored userId matches, only the listed
                        // children are overwritten. Other children, such as group, mail and
                        // status, keep their stored values.
                        if (ds != null && ds.userId == userId) {
                            val agentReference = dataSnapshot.ref
                            agentReference.child("name").setValue(agent!!.name)
                            agentReference.child("type").setValue(agent!!.type)
                            agentReference.child("modified").setValue(agent!!.modified)
                            agentReference.child("taxiNumber").setValue(agent!!.taxiNumber)
                            agentReference.child("phone").setValue(agent!!.phone)
                            agentReference.child("areaCode").setValue(agent!!.areaCode)
                            agentReference.child("latitude").setValue(agent!!.latitude)
                            agentReference.child("longitude").setValue(agent!!.longitude)
                            agentReference.child("visible").setValue(agent!!.visible)
                            agentReference.child("imageUrl").setValue(agent!!.imageUrl)
                            agentReference.child("vehicleUrl").setValue(agent!!.vehicleUrl)
                        }
                    } else {
                        // A missing node gets the whole agent. An existing node that fails to map
                        // or has a different userId is left unchanged.
                        database!!.child("taxinet").child("users").child(
                            userId!!
                        )
                            .ref.setValue(agent)
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, R.string.error_database, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })
    }

    private fun uploadPendingImages() {
        // The driver and vehicle uploads run independently. A failed upload leaves the old URL in
        // the agent and shows no message.
        if (driverImageChanged && driverImageBytes != null) {
            val storageRef = FirebaseStorage.getInstance().reference.child("driverImages/$userId.png")
            storageRef.putBytes(driverImageBytes!!).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // After a successful put, the download URL is fetched and the local store,
                    // users node and drivers node are written again with it. When both images
                    // changed, this sequence runs twice, once per callback.
                    storageRef.downloadUrl
                        .addOnSuccessListener { uri: Uri ->
                            driverImageUrl = uri.toString()
                            agent!!.imageUrl = driverImageUrl
                            if (!agentStore!!.updateAgent(agent)) {
                                agentStore!!.addAgent(agent)
                            }
                            syncAgentFields()
                            if (agent!!.visible) {
                                publishDriver()
                            } else {
                                unpublishDriver()
                            }
                        }
                }
            }
        }

        if (vehicleImageChanged && vehicleImageBytes != null) {
            val storageRef = FirebaseStorage.getInstance().reference.child("vehicleImages/$userId.png")
            storageRef.putBytes(vehicleImageBytes!!).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    storageRef.downloadUrl
                        .addOnSuccessListener { uri: Uri ->
                            vehicleImageUrl = uri.toString()
                            agent!!.vehicleUrl = vehicleImageUrl
                            if (!agentStore!!.updateAgent(agent)) {
                                agentStore!!.addAgent(agent)
                            }
                            syncAgentFields()
                            if (agent!!.visible) {
                                publishDriver()
                            } else {
                                unpublishDriver()
                            }
                        }
                }
            }
        }
    }

    fun findViewCached(viewId: Int): View? {
        // Only successful lookups are cached, so a view missing from the layout costs a
        // findViewById on every call.
        var view = viewCache[viewId]
        if (view == null) {
            view = this.findViewById(viewId)
            if (view != null)
                viewCache[viewId] = view
        }
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            // Cancelled results and results without an intent are ignored, which also drops a
            // camera result that carries no data.
            if (requestCode == requestCaptureImage) {
                // Both handlers also need imageTarget, which was set by the image tap that opened
                // the dialog.
                handleCameraResult(data)
            } else if (requestCode == requestPickImage) {
                handleGalleryResult(data)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must come before super.onCreate and setContentView so the views inflate with
        // the chosen theme. A value of 1 picks green, 2 picks blue, and anything else keeps the
        // manifest theme.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1)
            this.setTheme(R.style.AppThemeGreen) else if (PreferenceManager.getDefaultSharedPreferences(
                this
            ).getInt("theme_color_list", 0) == 2
        ) this.setTheme(R.style.AppThemeBlue)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Show the Up button in the action bar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        context = this
        resultIntent = Intent()
        extras = intent.extras

        auth = FirebaseAuth.getInstance()
        firebaseUser = auth!!.currentUser

        database = FirebaseDatabase.getInstance().reference
        preferences = PreferenceManager.getDefaultSharedPreferences(context!!)

        agentStore = TaxiDataStore(this)

        if (firebaseUser != null) {
            userId = firebaseUser!!.uid
            // findAgent may return null, which leaves the form at its defaults.
            agent = agentStore!!.findAgent(userId)
        }

        val typeAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.taxi_array, android.R.layout.simple_spinner_item
        )
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.typeSpinner) as Spinner).adapter = typeAdapter
        (findViewCached(R.id.typeSpinner) as Spinner).setSelection(0)
        val groupAdapter = ArrayAdapter.createFromResource(
            this,
            R.array.group_array, android.R.layout.simple_spinner_item
        )
        groupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        (findViewCached(R.id.groupSpinner) as Spinner).adapter = groupAdapter
        (findViewCached(R.id.groupSpinner) as Spinner).setSelection(0)

        // Any exception while filling the form is swallowed, leaving the remaining fields at their
        // defaults.
        try {
            if (agent != null) {
                // The phone is written with %d, so a stored 0 shows as "0". A null area code is
                // replaced by the one derived from the SIM country.
                val a = agent
                (findViewCached(R.id.mailInput) as EditText).setText(a!!.mail)
                (findViewCached(R.id.nameInput) as EditText).setText(a.name)
                (findViewCached(R.id.phoneInput) as EditText).setText(String.format(
                    Locale.getDefault(),
                    "%d",
                    a.phone
                ))
                (findViewCached(R.id.areaCodeInput) as EditText).setText(if (a.areaCode == null) detectCountryCode() else a.areaCode)
                (findViewCached(R.id.taxiNumberInput) as EditText).setText(a.taxiNumber)
                (findViewCached(R.id.typeSpinner) as Spinner).setSelection(a.type)

                // Only the exact stored value "TAXImet" selects the first group; any other value,
                // null included, selects index 1.
                if (a.group == "TAXImet") (findViewCached(R.id.groupSpinner) as Spinner).setSelection(0)
                else (findViewCached(R.id.groupSpinner) as Spinner).setSelection(1)
                (findViewCached(R.id.visibleSwitch) as SwitchCompat).isChecked = a.visible
                // The label is set from the restored state because no click event fires when
                // isChecked is set in code.
                val isChecked = (findViewCached(R.id.visibleSwitch) as SwitchCompat).isChecked
                (findViewCached(R.id.visibleSwitch) as SwitchCompat).text =
                    if (isChecked) getString(R.string.online)
                    else getString(R.string.offline)

                // fit with centerCrop fills the view; the placeholder shows while loading and
                // again on error.
                Picasso.with(applicationContext).load(a.imageUrl).fit().centerCrop()
                    .placeholder(R.drawable.ic_driver_image).error(R.drawable.ic_driver_image)
                    .into((findViewCached(R.id.driverImage) as ImageView))
                Picasso.with(applicationContext).load(a.vehicleUrl).fit().centerCrop()
                    .placeholder(R.drawable.ic_vehicle_image).error(R.drawable.ic_vehicle_image)
                    .into((findViewCached(R.id.vehicleImage) as ImageView));
                // The preferences are set to match the stored record so other screens reading them
                // agree with it.
                preferences!!.edit()
                    .putBoolean("PROFILE_ENABLED", a.status).apply()
                preferences!!.edit()
                    .putBoolean("VISIBLE_ENABLED", a.visible).apply()
            }
        } catch (e: Exception) {
        }

        // Save the account to firebase
        (findViewCached(R.id.saveButton) as FloatingActionButton).setOnClickListener { view -> onFabClicked(this, view) }

        // Sign out of the application
        findViewById<Button>(R.id.signOutButton).setOnClickListener { view -> onSignOutClicked(this, view) }

        // Delete Account
        findViewById<Button>(R.id.deleteButton).setOnClickListener { view -> onDeleteClicked(this, view) }

        // Toggle visible status for the current user.
        findViewById<Button>(R.id.visibleSwitch).setOnClickListener { view -> toggleOnlineStatus(this, view) }

        (findViewCached(R.id.driverImage) as ImageView).setOnClickListener { view -> onDriverImageClick(this, view) }
        (findViewCached(R.id.vehicleImage) as ImageView).setOnClickListener { view -> onVehicleImageClick(this, view) }

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this) { onAdsInitialized(it) }

        // Load ads
        adContainer = findViewById(R.id.adView_container)

        // Create the BannerView.
        adView = AdView(this)
        // The ad unit id is set before the view is added and before loadAds sets the size and
        // starts the request.
        adView!!.adUnitId = getString(R.string.banner_ad_unit_id)
        adContainer!!.addView(adView)

        // Start loading the ads.
        loadAds()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * The Up button behaves like Back and discards unsaved edits; action_save runs the same save
     * as the floating button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            onBackPressed()
            return true
        } else if (id == R.id.action_save) {
            saveAgent()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // An empty result array means the request was cancelled; only a granted first result
            // opens the image source dialog.
            requestPermission -> {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showImageSourceDialog()
                }
            }
        }
    }
}
