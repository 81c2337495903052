/*
 * Runs the sign-in screen: it checks the typed email and password, authenticates them with
 * Firebase Auth, then reads the user's record under taxinet/users/<uid> once from the Realtime
 * Database. A matching record is stored locally through TaxiDataStore, and its status and
 * visibility flags are copied into the default SharedPreferences. The screen then returns a
 * "Result" message through resultIntent and finishes. Sign-up is launched for a result, and a
 * successful sign-up also closes this screen. onCreate must run first because it creates
 * resultIntent, settings and the AdView that the other methods use through non-null assertions.
 */
package com.fenmemex.taximeter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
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
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import app.settings.ui.TaxiDataStore

class SignInActivity : AppCompatActivity() {

    /**
     * Set to this activity in onCreate and used as the context for intents, toasts and
     * TaxiDataStore.
     */
    private var appContext: Context? = null
    /**
     * Assigned in onCreate before loadAd reads it, and reassigned to the same default preferences
     * after a successful sign-in.
     */
    private lateinit var settings: SharedPreferences

    private var emailField: EditText? = null
    private var passwordField: EditText? = null

    private lateinit var firebaseAuth: FirebaseAuth

    /**
     * Set only after a successful sign-in that has a current user; it is both the database key and
     * the value the loaded record's userId must match.
     */
    private var userId: String? = null

    /**
     * Read once in onCreate from TRACKING_ENABLED, default false; it decides whether hires are
     * synced after sign-in.
     */
    private var trackingEnabled: Boolean = false

    //DATABASE
    private var databaseHelper: TaxiDataStore? = null

    //INTENT - RESULT
    private var resultIntent: Intent? = null

    private var adContainer: FrameLayout? = null
    /**
     * Built in code in onCreate and placed inside adContainer; loadAd requires it to exist.
     */
    private var adView: AdView? = null

    /**
     * Converts the screen width from pixels to density-independent units for an anchored adaptive
     * banner; for example, 1080 px at density 2.625 gives 411.43, which is cut to 411.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        val adWidth = (widthPixels / density).toInt()

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Reads ADS_ENABLED (default true) and AD_TYPE (default 0); type 1 adds npa=1 through an
     * AdMobAdapter extras bundle to ask for non-personalized ads, and any other type sends a plain
     * request.
     */
    private fun loadAd() {
        val showAds = settings.getBoolean("ADS_ENABLED", true)
        val adType = settings.getInt("AD_TYPE", 0)

        if (showAds) {
            val adRequest :AdRequest

            if (adType == 1) {  // NON_PERSONALIZED
                val extras = Bundle()

                extras.putString("npa", "1")

                adRequest = AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
            } else {
                adRequest = AdRequest.Builder().build()
            }

            try {
                // Any exception from sizing or loading is swallowed, so a failed ad never
                // interrupts the screen.
                adView!!.setAdSize(getAdSize())
                adView!!.loadAd(adRequest)
            } catch (e: Exception) {
                // Ad loading errors are ignored.
            }
        }
    }

    /**
     * Forwards the coordinates this activity was launched with (0.0 when a key is absent) and the
     * untrimmed field text; the launch extras must be non-null here.
     */
    private fun openSignUp(arguments: Bundle?, view: View){
        val intent: Intent = Intent(appContext, SignUpActivity::class.java).apply {
            putExtra("LATITUDE", arguments!!.getDouble("LATITUDE", 0.0))
            putExtra("LONGITUDE", arguments!!.getDouble("LONGITUDE", 0.0))
            putExtra("USER_NAME", emailField!!.text.toString())
            putExtra("PASSWORD", passwordField!!.text.toString())
        }
        // Request code 11 is the one onActivityResult checks to recognise a returning sign-up.
        startActivityForResult(intent, 11)
    }

    /**
     * The button is disabled at once to block repeated taps, and every failure path below enables
     * it again; the trim predicate drops leading and trailing spaces and control characters.
     */
    private fun attemptLogin(button: Button, view: View) {

        button.isEnabled = false

        // Store values at the time of the login attempt.
        val email = emailField!!.text.toString().trim { it <= ' ' }
        val password = passwordField!!.text.toString().trim { it <= ' ' }

        if (email.isEmpty()) {  //CHECK FOR VALID USER
            emailField!!.error = getString(R.string.user_name_hint)
            button.isEnabled = true
        }
        else {
            if (password.isEmpty()) {   //CHECK FOR VALID PASSWORD
                passwordField!!.error = getString(R.string.password_hint)
                button.isEnabled = true
            }
            else {
                // Passing the activity scopes the completion listener to it, so the Tasks API
                // detaches the listener when the activity stops.
                firebaseAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this) {
                        if (it.isSuccessful) {
                            //Check Current User
                            if (firebaseAuth.currentUser != null) {
                                val user = firebaseAuth.currentUser
                                userId = user!!.uid
                            }

                            val database = FirebaseDatabase.getInstance().reference
                            settings = PreferenceManager.getDefaultSharedPreferences(appContext!!)

                            databaseHelper = TaxiDataStore(appContext)

                            // userId must be set at this point, which relies on Firebase reporting
                            // a current user after a successful sign-in.
                            database!!.child("taxinet").child("users").child(userId!!)
                                .addListenerForSingleValueEvent(
                                    object: ValueEventListener {
                                        // A cancelled read leaves the user signed in to Firebase
                                        // but keeps the screen open for another attempt.
                                        override fun onCancelled(error: DatabaseError) {
                                            Toast.makeText(appContext, R.string.error_database, Toast.LENGTH_SHORT).show()
                                            button.isEnabled = true
                                        }

                                        override fun onDataChange(snapshot: DataSnapshot) {
                                            try {
                                                if (snapshot.exists()) {
                                                    val agent = snapshot.getValue(Agent::class.java)

                                                    // A record is accepted only if its own userId field
                                                    // equals the signed-in uid; otherwise control falls
                                                    // through to the failure toast below.
                                                    if ((agent != null) && (agent.userId == userId)) {
                                                        //UPDATE AGENTS INFO
                                                        if (!databaseHelper!!.updateAgent(agent)) {
                                                            databaseHelper!!.addAgent(agent)
                                                        }

                                                        // Two separate edits, each applied asynchronously;
                                                        // readers see both flags only after both apply
                                                        // calls.
                                                        settings.edit().putBoolean("PROFILE_ENABLED", agent.status).apply()
                                                        settings.edit().putBoolean("VISIBLE_ENABLED", agent.visible).apply()

                                                        val returnMessage: String = getString(R.string.signin_sucess)

                                                        resultIntent!!.putExtra("Result", returnMessage)

                                                        //TRANSFER DATA
                                                        if (trackingEnabled) {
                                                            // Started before finish; its database listener keeps
                                                            // running after this screen closes.
                                                            syncHires()
                                                        }

                                                        setResult(Activity.RESULT_OK, resultIntent)

                                                        // finish makes isFinishing true, which is what stops
                                                        // the failure toast further down from appearing on
                                                        // success.
                                                        finish()
                                                    }

                                                }
                                            } catch (exception: Exception) {
                                                // Errors while reading the agent end like a missing record.
                                            }
                                            // A missing, foreign or unreadable record leaves the screen open with the
                                            // failure message, and the button is usable again.
                                            if (!isFinishing) {
                                                Toast.makeText(appContext, R.string.signin_failed, Toast.LENGTH_SHORT).show()
                                                button.isEnabled = true
                                            }
                                        }

                                    })
                        } else {
                            //Error - Show sign in failure
                            val dialog = AlertDialog.Builder(this)
                            // Authentication failures show Firebase's exception message in a
                            // dialog and keep the screen open for a retry.
                            dialog.setMessage(it.exception!!.message)
                                .setTitle(R.string.login_error_title)
                                .setPositiveButton(android.R.string.ok, null)
                            val alert = dialog.create()
                            alert.show()

                            val failedMessage = getString(R.string.signin_failed)

                            resultIntent!!.putExtra("Result", failedMessage)

                            // Recording a cancelled result without finishing means a later back
                            // press or success overwrites it, and whichever result is set last is
                            // the one delivered.
                            setResult(Activity.RESULT_CANCELED, resultIntent)

                            button.isEnabled = true
                        }
                    }
            }
        }
    }

    /**
     * Only the trimmed email is checked; an empty value marks the field with an error and sends
     * nothing, and the outcome of a send is reported by toast.
     */
    private fun resetPassword(view: View) {
        // Store values at the time of the reset attempt.
        val userEmail = emailField!!.text.toString().trim { it <= ' ' }

        if (userEmail.isEmpty()) {  //CHECK FOR VALID USER
            emailField!!.error = getString(R.string.user_name_hint)
        }
        else {
            firebaseAuth.sendPasswordResetEmail(userEmail)
                .addOnCompleteListener {
                    if (it.isSuccessful) {
                        Toast.makeText(this, R.string.reset_user_success, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(this, R.string.reset_user_failed, Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    private fun openSupport(view: View) {

        val emailIntent = Intent(appContext, SupportActivity::class.java)

        // The extra holds the four-letter text "null", not a null value, so a reader of USER_ID
        // gets a non-null string.
        emailIntent.putExtra("USER_ID", "null")

        startActivity(emailIntent)
    }

    private fun onAdsInitialized(initResult: InitializationStatus) {
        // Nothing to do once the Mobile Ads SDK has initialized.
    }

    /**
     * Copies the signed-in user's hires from taxinet/hires/<uid> into local storage. Nothing
     * happens if no user is signed in.
     */
    private fun syncHires(){
        //CHECK FOR SIGNED IN USER
        val user: FirebaseUser? = firebaseAuth.currentUser

        //START IF USER IS SIGNED IN
        if (user != null) {
            // DATABASES SETTINGS AND HELPERS
            val uid: String = user.uid
            val database = FirebaseDatabase.getInstance().reference

            Toast.makeText(appContext, getString(R.string.syncing_data), Toast.LENGTH_SHORT).show()

            val hires: ArrayList<Hire> = ArrayList()

            // addValueEventListener stays attached and fires again on every remote change, so this
            // copy repeats for as long as the listener lives, unlike the single read used for the
            // agent.
            database!!.child("taxinet").child("hires").child(uid)
                .addValueEventListener(object : ValueEventListener {

                    override fun onCancelled(error: DatabaseError) {
                    }

                    override fun onDataChange(snapshot: DataSnapshot) {
                        try {
                            for (data in snapshot.children) {
                                val hire = data.getValue(Hire::class.java)

                                if (hire != null) {
                                    hires.add(hire)

                                    var available = false

                                    // The stored list is reloaded for each child, and a null
                                    // result counts as empty; a hire added earlier in the same
                                    // pass is therefore seen, so two children with the same id are
                                    // stored once.
                                    for (item in databaseHelper!!.loadHires() ?: ArrayList())
                                        if (item.id == hire.id) {
                                            available = true
                                            break
                                        }

                                    // A hire is added only when no stored hire has its id;
                                    // existing local hires are never updated from the remote copy.
                                    if (!available) {
                                        databaseHelper!!.addHire(hire)
                                    }
                                }
                            }

                        } catch (exception: Exception) {
                            // Sync errors are ignored.
                        }

                    }
                })
        }
    }

    /**
     * Only request 11 returning RESULT_OK finishes this screen with the sign-up success message;
     * any other outcome leaves sign-in open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Check which request we're responding to
        if (requestCode == 11) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                val returnMessage: String = getString(R.string.signup_success)

                resultIntent!!.putExtra("Result", returnMessage)

                setResult(Activity.RESULT_OK, resultIntent)

                finish()

            }
        }
    }

    /**
     * Both back presses and the Up button route through here, so leaving without signing in always
     * returns RESULT_CANCELED with the failure message.
     */
    override fun onBackPressed() {
        val resultMessage: String = getString(R.string.signin_failed)

        resultIntent!!.putExtra("Result", resultMessage)

        setResult(Activity.RESULT_CANCELED, resultIntent)

        super.onBackPressed()
    }

    /**
     * The theme is chosen before super.onCreate and setContentView so the inflated views use it;
     * theme_color_list value 1 selects green, 2 selects blue, and any other value sets no theme
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply activity theme
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2){
            setTheme(R.style.AppThemeBlue)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)

        //SET TOOLBAR
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // The non-null assertion depends on setSupportActionBar having just installed the toolbar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)

        //RETRIEVE THIS INTENT INFORMATION
        //INTENT - RESULT
        resultIntent = Intent()
        // Captured once and closed over by the sign-up click handler, which needs the launch
        // coordinates.
        val arguments: Bundle? = intent.extras

        // Every later use of appContext, including the preferences read below, depends on this
        // assignment.
        appContext = this

        //FIREBASE INITIALIZATION
        firebaseAuth = FirebaseAuth.getInstance()

        //CHECK FOR INPUT FIELDS
        emailField = findViewById(R.id.emailField)
        passwordField = findViewById(R.id.passwordField)

        //SET PREFERENCES
        settings = PreferenceManager.getDefaultSharedPreferences(appContext!!)

        //SYNC FEATURE ENABLED
        trackingEnabled = settings.getBoolean("TRACKING_ENABLED", false)

        //ADD BUTTONS LISTENERS
        findViewById<Button>(R.id.signUpButton).setOnClickListener { openSignUp(arguments, it) }
        // The button itself is passed to attemptLogin so the asynchronous callbacks can enable it
        // again.
        val loginButton: Button = findViewById(R.id.loginButton)
        loginButton.setOnClickListener { attemptLogin(loginButton, it) }
        findViewById<Button>(R.id.resetPassButton).setOnClickListener { resetPassword(it) }
        findViewById<Button>(R.id.developerButton).setOnClickListener { openSupport(it) }

        // Initialize Mobile Ads SDK
        MobileAds.initialize(this) { initResult -> onAdsInitialized(initResult) }

        //GET THE AD
        adContainer = findViewById(R.id.adView_container)
        // The ad unit id must be set before the view is added and loaded; loadAd runs last because
        // it uses adView and settings.
        adView = AdView(this)
        adView!!.setAdUnitId(getString(R.string.banner_ad_unit_id))

        adContainer!!.addView(adView)

        loadAd()
    }

    /**
     * Sending Up through onBackPressed gives it the same cancelled result as the system back
     * button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Respond to the action bar's Up/Home button
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
