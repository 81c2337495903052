/*
 * Runs a sign-up screen that checks the entered details, creates a Firebase email/password
 * account, and stores the new Agent both in a local TaxiDataStore and under the taxinet node of
 * the Realtime Database. onCreate must run first, because it sets the lateinit fields that loadAd
 * and the click handlers read. A sign-up goes from the button through two validation passes, then
 * account creation, then the Agent writes; the activity finishes with RESULT_OK once the users
 * node is saved. The sign-in button opens SignInActivity with request code 12, and back or up
 * navigation reports a canceled result through the shared resultIntent.
 */
package com.fenmemex.taximeter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.DatabaseReference.CompletionListener
import com.google.firebase.database.FirebaseDatabase
import app.settings.ui.TaxiDataStore
import java.util.Calendar
import java.util.Locale

/**
 * A sign-up screen that creates an account via email/password.
 */
class SignUpActivity : AppCompatActivity() {

    // Activity Context
    private lateinit var context : Context

    /**
     * Holds the banner AdView added in onCreate; loadAd sizes the banner and sends it a request.
     */
    private lateinit var adContainer : FrameLayout
    private lateinit var adView : AdView

    /**
     * Default shared preferences, read by loadAd for the ADS_ENABLED and AD_TYPE settings.
     */
    private lateinit var preferences: SharedPreferences

    /**
     * Bundle from the launching Intent, read for the prefilled credentials and for
     * LATITUDE/LONGITUDE in both the sign-in hand-off and the new Agent.
     */
    private lateinit var extras: Bundle

    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * Root reference of the Realtime Database; sign-up writes under taxinet/users and
     * taxinet/drivers.
     */
    private lateinit var database: DatabaseReference

    /**
     * One result Intent shared by onActivityResult, onBackPressed and the sign-up listener, each
     * of which puts a "Result" string before setResult.
     */
    private lateinit var resultIntent: Intent

    public override fun onCreate(savedInstanceState: Bundle?) {
        // A value of 1 selects the green theme, 2 the blue one, and any other value keeps the
        // manifest theme; setTheme has to come before super.onCreate and setContentView for
        // inflated views to use it.
        val themeColor = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0)
        if (themeColor == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (themeColor == 2) {
            setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The action bar exists because setSupportActionBar was just called, so the non-null
        // assertion holds here.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        //Load settings
        preferences = PreferenceManager.getDefaultSharedPreferences(this)

        resultIntent = Intent()

        // Stored so the Firebase and database callbacks can build Toasts and preferences without
        // capturing a view.
        context = this

        // The launching Intent must carry extras; a null bundle makes this cast throw during
        // creation.
        extras = intent.extras as Bundle

        // Initialize Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance()

        // Initialise Database
        database = FirebaseDatabase.getInstance().reference



        // The Agent keeps only the selected position of this spinner (agent.type), so the order of
        // taxi_array decides the stored number.
        val taxiTypeAdapter = ArrayAdapter.createFromResource(
                this, R.array.taxi_array, android.R.layout.simple_spinner_item).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Apply the adapter to the spinner
        val taxiTypeSpinner : Spinner = findViewById(R.id.taxiTypeSpinner)
        taxiTypeSpinner.adapter = taxiTypeAdapter
        taxiTypeSpinner.setSelection(0)

        // Unlike the taxi type, the group is stored as the selected item's text.
        val userGroupAdapter = ArrayAdapter.createFromResource(
                this, R.array.group_array, android.R.layout.simple_spinner_item).also { adapter ->
            // Specify the layout to use when the list of choices appears
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // Apply the adapter to the spinner
        val groupSpinner : Spinner = findViewById(R.id.groupSpinner)
        groupSpinner.adapter = userGroupAdapter
        groupSpinner.setSelection(0)


        val userNameText: EditText = findViewById(R.id.userNameText)
        // Missing USER_NAME or PASSWORD keys leave the fields empty.
        userNameText.setText(extras.getString("USER_NAME", ""))

        val passWordText: EditText = findViewById(R.id.passwordText)
        passWordText.setText(extras.getString("PASSWORD", ""))

        val pCodeText: EditText = findViewById(R.id.areaCodeText)
        // Prefills the dialling prefix from the SIM country, or leaves it empty when no match is
        // found.
        pCodeText.setText(getCountryCode())

        // The listeners pass the activity itself so the sign-up callback can anchor its
        // AlertDialog to it.
        findViewById<Button>(R.id.signInButton).setOnClickListener { onSignInClick(this, it) }
        findViewById<Button>(R.id.signUpButton).setOnClickListener { onSignUpClick(this, it) }
        findViewById<Switch>(R.id.visibleSwitch).setOnClickListener {onVisibilityToggled(this, it)}

        // The init callback does nothing, and loadAd is called right after without waiting for
        // initialisation to finish.
        MobileAds.initialize(/*context=*/ this) {
            onInitComplete(it)
        }

        //Setting up Ads
        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        adContainer.addView(adView)
        loadAd()
    }

    /**
     * Load an advertisement on-screen.
     */
    private fun loadAd() {
        val adsEnabled : Boolean = preferences.getBoolean("ADS_ENABLED", true)
        val selectedAdType: Int = preferences.getInt("AD_TYPE",0)
        // With ads disabled no request is made, and the container holds an empty AdView.
        if(adsEnabled) {
            val adRequest: AdRequest
            if (selectedAdType == 1) {
                val extras = Bundle()
                // In AdMob, npa=1 requests non-personalised ads; this happens only when AD_TYPE is
                // 1.
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()

            } else {
                adRequest = AdRequest.Builder().build()
            }

            // Any exception from sizing or loading is swallowed, so a failed ad leaves the screen
            // working without a banner.
            try {
                adView.setAdSize(adSize)
                adView.loadAd(adRequest)
            } catch (e: Exception) {
            }
        }
    }

    private fun onInitComplete(initResult: InitializationStatus) {
        // Nothing to do once the ads SDK has been initialised
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful return from the sign-in screen started with code 12 closes this screen
        // as a success; a canceled sign-in leaves the form open.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            resultIntent.putExtra("Result", getString(R.string.signin_sucess))
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }
    }

    override fun onBackPressed() {
        // Leaving by back reports RESULT_CANCELED with the failure text to the caller.
        resultIntent.putExtra("Result", getString(R.string.signup_failed))
        setResult(Activity.RESULT_CANCELED, resultIntent)
        super.onBackPressed()
    }

    private fun onSignInClick(activity: SignUpActivity, v: View) {
        // Forwards the location received from the caller, defaulting each coordinate to 0.0 when
        // absent.
        val intent: Intent = Intent(context, SignInActivity::class.java).apply {
            putExtra("LATITUDE", extras.getDouble("LATITUDE", 0.0)) //Passing on the received location
            putExtra("LONGITUDE", extras.getDouble("LONGITUDE", 0.0)) //Passing on the received location
        }
        startActivityForResult(intent, 12)
    }

    private fun onSignUpClick(activity: SignUpActivity, v: View) {
        //Disable Button
        val signUpButton: Button = findViewById(R.id.signUpButton)
        // Disabled to block double submissions; each early exit below enables it again, and the
        // success path finishes the activity instead.
        signUpButton.setEnabled(false)
        var mUserName: String = ""
        var mPassword: String = ""
        var mName: String = ""
        var mPhone: Long = 0
        var mTaxiNumber: String = ""
        try {
            //Getting Input
            val mUserNameText: EditText = findViewById(R.id.userNameText)
            // The email and password are trimmed, while the name and taxi number are kept exactly
            // as typed.
            mUserName = mUserNameText.text.toString().trim()
            val mPasswordText: EditText = findViewById(R.id.passwordText)
            mPassword = mPasswordText.text.toString().trim()
            val nameText: EditText = findViewById(R.id.nameText)
            mName = nameText.text.toString()
            val taxiText: EditText = findViewById(R.id.taxiNumberText)
            mTaxiNumber = taxiText.text.toString()
            var phoneNumber: EditText = findViewById(R.id.phoneNumberText)
            // Only this parse can throw here, so the catch blames the phone field: "0712345"
            // becomes 712345 because leading zeros are lost, while an empty field, a space as in
            // "0712 345", or a number beyond Long range throws.
            mPhone = phoneNumber.text.toString().toLong()
        } catch (e: Exception) {
            Toast.makeText(context, R.string.phone_error2,
                    Toast.LENGTH_SHORT).show()
            val phoneNumber: EditText = findViewById(R.id.phoneNumberText)
            phoneNumber.error = getString(R.string.phone_error2)
            signUpButton.setEnabled(true)
            return
        }

        //Validation Of Inputs
        var focusView: EditText
        var userNameInValid: Boolean = false
        var passWordInvalid: Boolean = false
        var nameInvalid: Boolean = false

        // Only the first empty field is flagged, in the order email, password, name, taxi number;
        // an empty taxi number reuses the nameInvalid flag and the name_error message.
        when {
            TextUtils.isEmpty(mUserName) -> {
                userNameInValid = true;
                focusView = findViewById(R.id.userNameText)
                focusView.error = getString(R.string.user_name_hint)
                signUpButton.setEnabled(true)
            }
            TextUtils.isEmpty(mPassword) -> {
                passWordInvalid = true;
                focusView = findViewById(R.id.passwordText)
                focusView.error = getString(R.string.password_hint)
                signUpButton.setEnabled(true)
            }
            TextUtils.isEmpty(mName) -> {
                nameInvalid = true;
                signUpButton.setEnabled(true)
                focusView = findViewById(R.id.nameText)
                focusView.error = getString(R.string.name_error)
            }
            TextUtils.isEmpty(mTaxiNumber) -> {
                nameInvalid = true;
                signUpButton.setEnabled(true)
                focusView = findViewById(R.id.taxiNumberText)
                focusView.error = getString(R.string.name_error)
            }
            else -> {
                //Nothing, Continue Operation
            }
        }

        //Further Validation and Start Operation
        when {
            // The flag branches do nothing because the first when already showed the error; the
            // phone check runs only after all text fields pass, so an input of "000" parses to 0
            // and is rejected here.
            userNameInValid -> {
                //Already Handled Above
            }
            passWordInvalid -> {
                //Already Handled Above
            }
            nameInvalid -> {
                //Already Handled Above
            }
            mPhone == 0.toLong() -> {
                signUpButton.setEnabled(true)
                focusView = findViewById(R.id.phoneNumberText)
                focusView.error = getString(R.string.phone_error2)
            }else -> {
                //Create the account
                firebaseAuth.createUserWithEmailAndPassword(mUserName, mPassword).addOnCompleteListener(this,
                            OnCompleteListener<AuthResult> { task ->
                                if (task.isSuccessful) {
                                    // Stays empty if no current user is set after a successful
                                    // creation.
                                    var userId: String = ""
                                    if (firebaseAuth.currentUser != null) {
                                        userId = firebaseAuth.currentUser!!.uid
                                        //Setting up Name
                                        val profileUpdate: UserProfileChangeRequest
                                        profileUpdate = UserProfileChangeRequest
                                                .Builder()
                                                .setDisplayName(mName)
                                                .build()
                                        // The display-name update is not awaited; the Agent writes
                                        // below go ahead whatever its outcome.
                                        firebaseAuth.currentUser!!.updateProfile(profileUpdate)
                                    }
                                    val agent: Agent = Agent(userId)
                                    agent.name = mName
                                    val groupSpinner : Spinner = findViewById(R.id.groupSpinner)
                                    agent.group = groupSpinner.selectedItem.toString()
                                    val taxiTypeSpinner : Spinner = findViewById(R.id.taxiTypeSpinner)
                                    // Stores the index within taxi_array, for example 0 for the
                                    // first entry.
                                    agent.type = taxiTypeSpinner.selectedItemPosition
                                    agent.status = true
                                    // created and modified come from two separate clock reads, so
                                    // they can differ by a millisecond.
                                    agent.created = Calendar.getInstance().timeInMillis
                                    agent.modified = Calendar.getInstance().timeInMillis
                                    agent.taxiNumber = mTaxiNumber
                                    agent.imageUrl = "url" // Placeholder Url
                                    agent.vehicleUrl = "url" // Placeholder Url
                                    agent.latitude = extras.getDouble("LATITUDE", 0.0)
                                    agent.longitude = extras.getDouble("LONGITUDE", 0.0)
                                    //Setting up Email
                                    val userNameText: EditText = findViewById(R.id.userNameText)
                                    // Reads the field text again, without the trim that was
                                    // applied to mUserName for account creation.
                                    agent.mail = userNameText.text.toString()
                                    agent.phone = mPhone
                                    val visibleSwitch: Switch = findViewById(R.id.visibleSwitch)
                                    agent.visible = visibleSwitch.isChecked
                                    agent.busy = false // Available for new Rides
                                    val pCodeText: EditText = findViewById(R.id.areaCodeText)
                                    agent.areaCode = pCodeText.text.toString()
                                    //Save the profile state to preferences
                                    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                                    // Mirrors the new profile's status and visibility into
                                    // preferences; status is always true at this point.
                                    preferences.edit().putBoolean("PROFILE_ENABLED", agent.status).apply();
                                    preferences.edit().putBoolean("VISIBLE_ENABLED", agent.visible).apply();
                                    // Store Agent in Local Database
                                    val dataStore: TaxiDataStore = TaxiDataStore(context)
                                    // Update DB if it's already existing Agent
                                    var isDataUpdated = false
                                    // Works as an insert-or-update: updateAgent returning false
                                    // means no local row exists, so the Agent is added instead.
                                    isDataUpdated = dataStore.updateAgent(agent)
                                    if (!isDataUpdated) {
                                        // Updating Failed , it's new User - Added to Local Database
                                        dataStore.addAgent(agent)
                                    }
                                    try {
                                        // The drivers node is written only for a visible agent and
                                        // without a completion listener; success or failure of the
                                        // whole sign-up depends only on the users write below.
                                        if (agent.visible) {
                                            database.child("taxinet")
                                                .child("drivers")
                                                .child(userId)
                                                .ref
                                                .setValue(agent)
                                        }
                                        database.child("taxinet")
                                                .child("users")
                                                .child(userId)
                                                .ref
                                                .setValue(agent, CompletionListener { databaseError, databaseReference ->
                                                    if (databaseError == null) {
                                                        //Profile Updation Success
                                                        resultIntent.putExtra("Result", getString(R.string.signup_sucess))
                                                        // The activity finishes only from this callback,
                                                        // after the users node has been saved.
                                                        setResult(Activity.RESULT_OK, resultIntent)
                                                        //Go to Parent Activity
                                                        finish()
                                                    } else {
                                                        // A failed users write keeps the screen open and
                                                        // enables the button so the user can retry.
                                                        Toast.makeText(context, R.string.error_database, Toast.LENGTH_SHORT).show()
                                                        signUpButton.setEnabled(true)
                                                    }
                                                })
                                        // This returns from the completion lambda, so the
                                        // re-enable at the end is skipped. The button stays
                                        // disabled while the write runs; the activity finishes
                                        // once the users node is saved, and a failed write shows
                                        // the error and enables the button again.
                                        return@OnCompleteListener
                                    } catch (e: Exception) {
                                        // Reached only when building or starting the writes throws
                                        // synchronously; control then falls through to the
                                        // re-enable at the end of the listener.
                                        Toast.makeText(context, R.string.error_database,
                                                Toast.LENGTH_SHORT).show()
                                    }
                                } else {
                                    // Shows the Firebase error message, sets a canceled result,
                                    // and keeps the activity open so the user can correct the
                                    // input and try again.
                                    val builder = AlertDialog.Builder(activity)
                                    builder.setMessage(task.exception!!.message)
                                            .setTitle(R.string.signup_error_title)
                                            .setPositiveButton(android.R.string.ok, null)
                                    val dialog: AlertDialog = builder.create()
                                    dialog.show()
                                    resultIntent.putExtra("Result", getString(R.string.signup_failed))
                                    setResult(Activity.RESULT_CANCELED, resultIntent)
                                }
                                //Enable Button
                                signUpButton.setEnabled(true)
                            })
            }
        }
    }

    /**
     * Only changes the switch label between online and offline; the checked state itself is read
     * at sign-up time for agent.visible.
     */
    private fun onVisibilityToggled(activity: SignUpActivity, v: View) {
        val visibleSwitch: Switch = findViewById(R.id.visibleSwitch)
        val isVisible: Boolean = visibleSwitch.isChecked
        if (isVisible) {
            visibleSwitch.setText(getString(R.string.online))
        } else {
            visibleSwitch.setText(getString(R.string.offline))
        }
    }

    /**
     * The adaptive banner width is given in dp, so the screen width in pixels is divided by
     * density: 1080 px at density 2.75 gives 392.7, which is truncated to 392.
     */
    private val adSize: AdSize get() {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)
        val density = outMetrics.density
        val adWidthPixels = outMetrics.widthPixels.toFloat()
        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    private fun getCountryCode() : String
    {
        var pCode = ""
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Returns an empty string when no SIM country is available, and that can match no entry in
        // the table.
        val countryISO = tm.simCountryIso.uppercase(Locale.US)
        val countryCodeArray = resources.getStringArray(R.array.CountryCodes)
        for (item in countryCodeArray) {
            // Each CountryCodes entry is read as "code,ISO", so an entry such as 44,GB yields
            // "+44" for a SIM reporting gb; dropLastWhile removes trailing empty fields, and an
            // entry needs at least two fields for prefix[1] to exist.
            val prefix = item.split(",".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (prefix[1].trim { it <= ' ' } == countryISO.trim { it <= ' ' })
                return "+" + prefix[0]
        }
        // Returns an empty prefix when no entry matches the SIM country.
        return pCode
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar's up arrow goes through onBackPressed, so it reports the same canceled
            // result as the back key.
            android.R.id.home -> {
                onBackPressed()
                return true
            }

        }
        return super.onOptionsItemSelected(item)
    }



}
