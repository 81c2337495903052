/*
 * Lets the user edit receipt printing settings (header, footer, tax label, print language index,
 * whether to print a logo) and choose a logo image, all kept in the default SharedPreferences.
 * onCreate fills the views from those keys and previews a stored logo. The logo button goes
 * through checkStoragePermission to pickLogo; the chooser result comes back through
 * onActivityResult into loadLogoFromIntent, which scales the image into the logoBitmap field.
 * Saving writes the view values, hands logoBitmap to saveLogoToFile, and closes the screen.
 * saveLogoToFile writes a PNG on a background thread and records its URI under "logo_path", the
 * key onCreate reads on the next visit.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.content.Context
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
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class SettingsPrintActivity : AppCompatActivity() {

    /**
     * URI string of the saved logo file, read from prefs in onCreate and overwritten by the save
     * thread once the PNG is written.
     */
    private var logoPath: String? = null
    /**
     * Null until a picked image is decoded in this session, so saving without picking leaves the
     * existing logo file untouched.
     */
    private var logoBitmap: Bitmap? = null
    private lateinit var prefs: SharedPreferences
    /**
     * Set to this in onCreate; the save thread uses it for filesDir and the error toast uses it
     * too.
     */
    private lateinit var context: Context

    private lateinit var adContainer: FrameLayout
    private lateinit var adView: AdView


    public override fun onCreate(savedInstanceState: Bundle?) {
        /*Set theme color*/
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_print)

        setSupportActionBar(findViewById(R.id.toolbar))
        context = this

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        prefs = PreferenceManager.getDefaultSharedPreferences(context)


        val button: Button = findViewById(R.id.buttonLogo)
        // The spinner position, not the text, is stored as "print_language", so reordering
        // print_list_values changes what saved values mean.
        val adapterLanguage = ArrayAdapter.createFromResource(this, R.array.print_list_values, android.R.layout.simple_spinner_item)
        adapterLanguage.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        findViewById<Spinner>(R.id.spinnerPrintLang).setAdapter(adapterLanguage)

        // Each field falls back to a string resource when its key has never been saved.
        findViewById<EditText>(R.id.patternFooter).setText(String.format(Locale.getDefault(), "%s", prefs.getString("footer", getString(R.string.default_footer))))
        findViewById<EditText>(R.id.patternHeader).setText(String.format(Locale.getDefault(), "%s", prefs.getString("header", getString(R.string.default_header))))
        findViewById<EditText>(R.id.patternTax).setText(String.format(Locale.getDefault(), "%s", prefs.getString("tax_desc", getString(R.string.tax))))
        findViewById<Spinner>(R.id.spinnerPrintLang).setSelection(prefs.getInt("print_language", 0))
        findViewById<CheckBox>(R.id.printLogo).isChecked = prefs.getBoolean("print_logo", false)
        // Holds the file URI string that saveLogoToFile stores, or null if no logo was ever saved.
        logoPath = prefs.getString("logo_path", null)

        // The stored logo is previewed only when a path exists and checkStoragePermission passes
        // (always from O on). Otherwise checkStoragePermission asks for permission and the preview stays
        // empty.
        if (logoPath != null) {
            if (checkStoragePermission()) {
                val logoFileURI = Uri.parse(logoPath)
                val logoImg = findViewById<ImageView>(R.id.logo)
                logoImg.setImageURI(logoFileURI)
            }
        }


        // The FAB and the action_save menu item both end in saveSettings.
        this.findViewById<FloatingActionButton>(R.id.fabSavePrint).setOnClickListener { v -> saveSettings() }
        button.setOnClickListener { v -> pickLogo() }

        // The completion callback is empty; loadAd runs right away without waiting for
        // initialization.
        MobileAds.initialize(this) { }
        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id))
        adContainer.addView(adView)
        loadAd()
    }

    /*Read logo image selected from library and store it to be used for printing*/
    private fun loadLogoFromIntent(data: Intent?) {
        if (data != null) {
            val imageUri = data.data
            if (imageUri != null) {
                val imageWidth: Int
                val imageHeight: Int
                var bitmap: Bitmap? = null
                try {
                    val opt = BitmapFactory.Options()
                    opt.inJustDecodeBounds = true
                    // Read only the image size to pick a sample size
                    contentResolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it, null, opt) }
                    // After the bounds-only pass, outWidth and outHeight hold the full image size
                    // while no pixels were decoded.
                    imageWidth = opt.outWidth
                    imageHeight = opt.outHeight
                    // A second stream is opened because the first one was consumed and closed by
                    // the bounds pass.
                    val inputStream = contentResolver.openInputStream(imageUri)
                    val optSample = BitmapFactory.Options()
                    // The sample size shrinks the decode toward 300x150: a 1200x450 image gives
                    // max(4, 3) = 4 and decodes at about 300x112. An image smaller than 300x150
                    // gives 0, which BitmapFactory treats as 1 (full size).
                    optSample.inSampleSize = Math.max(imageWidth / 300, imageHeight / 150)
                    bitmap = BitmapFactory.decodeStream(inputStream, null, optSample)
                    inputStream!!.close()

                    // Create Matrix to reposition and resize bitmap
                    val matrix = Matrix()
                    var src: RectF? = null
                    if (bitmap != null) src = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
                    val dst = RectF(0f, 0f, 300f, 150f)
                    // CENTER uses one uniform scale that fits src inside 300x150, so values[0]
                    // (scaleX) and values[4] (scaleY) are equal. A 200x200 bitmap gets
                    // min(300/200, 150/200) = 0.75.
                    if (src != null) matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
                    val values = FloatArray(9)
                    matrix.getValues(values)

                    // resize bitmap
                    if (bitmap != null) logoBitmap = Bitmap.createScaledBitmap(bitmap, (bitmap.width * values[0]).toInt(), (bitmap.height * values[4]).toInt(), true)

                    val logoImg = findViewById<ImageView>(R.id.logo)
                    logoImg.setImageBitmap(logoBitmap)

                } catch (ex: IOException) {
                    // On a read error logoBitmap keeps its previous value, so a later save writes
                    // the older picked image, or nothing.
                    Log.e("Image", ex.message, ex)
                }
            }
        }
    }

    /*Save all settings to pref file*/
    private fun saveSettings() {
        try {

            val editor = prefs.edit()
            editor.putString("footer", findViewById<EditText>(R.id.patternFooter).text.toString())
            editor.putString("header", findViewById<EditText>(R.id.patternHeader).text.toString())
            editor.putString("tax_desc", findViewById<EditText>(R.id.patternTax).text.toString())
            editor.putInt("print_language", findViewById<Spinner>(R.id.spinnerPrintLang).selectedItemPosition)
            editor.putBoolean("print_logo", findViewById<CheckBox>(R.id.printLogo).isChecked)
            // apply() commits the text and switch values in memory at once and writes them to disk
            // asynchronously.
            editor.apply()
            // Save logo to file
            if (logoBitmap != null) saveLogoToFile(logoBitmap!!)
            // finish() runs right after the save thread starts, so the file write and the
            // "logo_path" update finish after the screen has closed.
            finish()
        } catch (e: Exception) {
            // Any exception in the steps above shows this toast and keeps the activity open, so no
            // edits are lost.
            Toast.makeText(context, R.string.error_format_number, Toast.LENGTH_SHORT).show()
        }

    }

    /*Select logo to be used for printing*/
    private fun pickLogo() {
        if (checkStoragePermission()) {
            val intent = Intent()
            intent.type = "image/*"
            intent.action = Intent.ACTION_GET_CONTENT
            // Request code 300 is the one onActivityResult routes to loadLogoFromIntent.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_logo)), 300)
        }
    }

    /*Save logo image to file*/
    private fun saveLogoToFile(logo: Bitmap) {
        // PNG compression and file I/O run off the main thread. The thread also sets logoPath and
        // writes prefs from there.
        val t = object : Thread() {

            override fun run() {
                try {
                    // Below KitKat the thread does nothing, so no logo file is ever written.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        var root: File? = null
                        var logoFile: File? = null
                        // From O the file is filesDir/logo.png. Before O it goes under the public
                        // Documents folder in the bill_directory subfolder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            root = context.filesDir
                            logoFile = File(root, "logo.png")
                        } else {
                            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                            var exist = true
                            if (root == null || !root.exists()) {
                                // When the public Documents folder is missing, a Documents folder
                                // at the storage root is tried, and its mkdir result decides
                                // whether to continue.
                                root = File(Environment.getExternalStorageDirectory().toString() + "/Documents")
                                exist = root.mkdir()
                            }
                            if (exist) {
                                if (root.canWrite()) {
                                    // bill_directory is appended directly to root's path, so any
                                    // path separator has to come from the string itself.
                                    val appDirectory = File(root.absolutePath + getString(R.string.bill_directory))
                                    if (!appDirectory.exists()) {
                                        if (!appDirectory.mkdirs()) {
                                            // If the folder cannot be created, the thread returns
                                            // and nothing is saved.
                                            return
                                        }
                                    }
                                    logoFile = File(appDirectory, "logo.png")
                                }
                            }
                        }

                        val bytes = ByteArrayOutputStream()
                        // PNG is lossless, so the quality argument 0 has no effect on the output.
                        logo.compress(Bitmap.CompressFormat.PNG, 0, bytes)
                        // If no writable directory was found, logoFile is still null here. The resulting
                        // exception is caught below, and nothing is saved.
                        if (logoFile!!.exists()) logoFile.delete()

                        // The old file is deleted first so createNewFile can succeed. If it still
                        // returns false, no bytes are written and "logo_path" keeps its old value.
                        if (logoFile.createNewFile()) {
                            FileOutputStream(logoFile).use { fos -> fos.write(bytes.toByteArray()) }
                            // Stored as a file: URI string so onCreate can hand it to Uri.parse
                            // and setImageURI.
                            logoPath = logoFile.toURI().toString()
                            // Save logo path
                            val editor = prefs.edit()
                            editor.putString("logo_path", logoPath)
                            editor.apply()
                        }
                    }
                } catch (er: Exception) {
                }
            }
        }
        t.start()
    }

    /*Check read/write storage permission if not available ask for user*/
    private fun checkStoragePermission(): Boolean =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                                        && ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

                    // From O on the logo lives in app-private storage and the picker needs no
                    // permission; before O both read and write must be granted.
                    true
                } else {

                    // Below Jelly Bean no request is made and the method simply returns false.
                    // Request code 145 is matched in onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Both are requested. On a grant, pickLogo re-checks both permissions
                        // before opening the picker.
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                145)
                    }
                    false
                }

    /**
     * Only RESULT_OK is handled; cancelling the chooser leaves the current logo as it is.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == android.app.Activity.RESULT_OK) {
            when (requestCode) {
                300 -> loadLogoFromIntent(data)
            }
        }
    }

    /**
     * Because onCreate also calls checkStoragePermission, a grant given there opens the logo
     * picker as well.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The request holds read and write; both must be granted.
            145 -> if (grantResults.size > 0 && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                pickLogo()
            }
        }
    }

    /**
     * Width in dp is widthPixels / density. For example, 1080 px at density 2.75 gives 392 dp for
     * the anchored adaptive banner.
     */
    private val adSize: AdSize
        get() { // Determine the screen width
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)
            val density = outMetrics.density
            val adWidth = (outMetrics.widthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }


    /**
     * Ads load unless "ADS_ENABLED" is false. "AD_TYPE" 1 adds the non-personalized extra, and any
     * other value sends a plain request. If setting the size throws, the method returns without
     * loading.
     */
    private fun loadAd() {
        val adRequest: AdRequest
        if (prefs.getBoolean("ADS_ENABLED", true)) {
            val adType = prefs.getInt("AD_TYPE", 0)
            val build = AdRequest.Builder()
            if (adType == 1) {
                val extras = Bundle()
                extras.putString("npa", "1") // request non-personalized ads
                adRequest = build.addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build()
                try {
                    adView.setAdSize(adSize)
                } catch (e: Exception) {
                    /* ignore */
                    return
                }

            } else {
                adRequest = build.build()
                try {
                    adView.setAdSize(adSize)
                } catch (e: Exception) {
                    /* ignore */
                    return
                }
            }
            try {
                adView.loadAd(adRequest)
            } catch (e: Exception) {
                // ignore
            }
        }

    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
    return true
}

    /**
     * Up calls onBackPressed, so leaving that way discards unsaved edits; action_save saves and
     * then closes.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
    val id = item.itemId

    return if (id == android.R.id.home) {

        onBackPressed()

        true
    } else if (id == R.id.action_save) {
        saveSettings()

        true
    }
    else
        super.onOptionsItemSelected(item)
}
}
