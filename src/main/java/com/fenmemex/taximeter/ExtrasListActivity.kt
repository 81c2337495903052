/*
 * Shows the stored extras in a RecyclerView and lets the user add, open, delete, reorder and
 * upload them. mListItems is the shared state: reloadExtras replaces it from TaxiDataStore and
 * rebinds the adapter, and it runs on every onResume and after each add, delete or move. The list
 * index of a row is what gets sent as "POSITION" to ExtraActivity, which loads the same list and
 * indexes into it, so both screens must agree on the stored order. Uploading a row and opening the
 * cloud list both need a signed-in Firebase user; otherwise SignInActivity is started with the
 * latitude and longitude from this activity's intent.
 */
package com.fenmemex.taximeter

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import app.settings.ui.TaxiDataStore
import app.settings.ui.TaximeterUtils
import app.settings.ui.TariffViewHolder2
import java.util.Locale

class ExtrasListActivity : AppCompatActivity() {
    private lateinit var context: Context
    /**
     * Replaced as a whole by reloadExtras; row positions index straight into it.
     */
    private var mListItems: ArrayList<Extra>? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecyclerView.Adapter<TariffViewHolder2>
    private lateinit var extraRepository: TaxiDataStore
    private var decimalPlaces: Int = 0
    companion object {
        /**
         * Request code passed when starting SignInActivity for a result.
         */
        private const val REQUEST_AUTHENTICATION = 10
    }
    /**
     * The LATITUDE and LONGITUDE reads below use !!, so sign-in, upload and download require this
     * activity to have been started with intent extras.
     */
    private var intentExtras: Bundle? = null
    private lateinit var database: DatabaseReference
    private lateinit var adContainer: FrameLayout
    private lateinit var adView: AdView
    private lateinit var prefs: SharedPreferences

    private fun addExtra() {
        if (mListItems != null) {
            // At 100 or more extras a toast is shown and nothing is saved; when the list is still
            // null, the check is skipped.
            if (mListItems!!.size >= 100) {
                Toast.makeText(context, R.string.maximum_limit, Toast.LENGTH_SHORT).show()
                return
            }
        }
        // The new entry gets the next free id and the default name, then the list is reloaded so
        // the editor can be opened on it.
        TaximeterUtils.saveExtra(context, true, TaximeterUtils.nextExtraId(this.context), getString(
            R.string.new_extra))
        reloadExtras()
        // The new entry is taken to be last, for example with 3 extras stored the list grows to 4
        // and position 3 is scrolled to and sent to the editor.
        recyclerView.scrollToPosition(mListItems!!.size - 1)

        val intent = Intent(context, ExtraActivity::class.java)
        intent.putExtra("POSITION", mListItems!!.size - 1)
        intent.putExtra("MODE", 1)
        startActivity(intent)
    }

    private fun openSignIn() {
        val signInIntent = Intent(this, SignInActivity::class.java)
        // Missing coordinates are passed as 0.0.
        signInIntent.putExtra("LATITUDE", intentExtras!!.getDouble("LATITUDE", 0.0))
        signInIntent.putExtra("LONGITUDE", intentExtras!!.getDouble("LONGITUDE", 0.0))
        startActivityForResult(signInIntent, REQUEST_AUTHENTICATION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate so the layout is inflated with it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
            setTheme(R.style.AppThemeGreen)
        } else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
            setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariff_list)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)


        context = this
        intentExtras = intent.extras

        extraRepository = TaxiDataStore(this)
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
        decimalPlaces = prefs.getInt("curr_decimal", 2)
        // firebase
        database = FirebaseDatabase.getInstance().reference

        recyclerView = findViewById(R.id.recyclerview)
        val itemAnimator = DefaultItemAnimator()
        recyclerView.setItemAnimator(itemAnimator)
        recyclerView.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.setLayoutManager(layoutManager)

        mListItems = ArrayList()
        adapter = object : RecyclerView.Adapter<TariffViewHolder2>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TariffViewHolder2 {
                val view = LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_extra, parent, false)
                return TariffViewHolder2(view)
            }
            override fun getItemCount(): Int {
                // A null list is shown as empty.
                return if (mListItems != null) mListItems!!.size else 0
            }
            override fun onBindViewHolder(holder: TariffViewHolder2, position: Int) {
                // The click and long-click handlers read holder.itemPosition, so it is refreshed on
                // every bind.
                holder.itemPosition = holder.adapterPosition

                holder.labelView.setText(mListItems!![holder.itemPosition].name)
                // The charge here uses the default locale, so the same value may show a comma here
                // but a point in the editor.
                holder.subtextView.setText(TaximeterUtils.formatDecimal(mListItems!![holder.itemPosition].charge, decimalPlaces, Locale.getDefault()))
                holder.cardView.setOnClickListener { view -> onItemClick(this@ExtrasListActivity, holder, view) }
                holder.cardView.setOnLongClickListener { view -> onItemLongClick(this@ExtrasListActivity, holder, view) }
                
                holder.iconView.setImageDrawable(resources.getDrawable(R.drawable.ic_airline_seat_legroom_extra_black_24dp))
            }
            // The editor reloads the list and opens the entry at this index.
            private fun onItemClick(activity: ExtrasListActivity, holder: TariffViewHolder2, view: View) {
                val intent = Intent(activity.context, ExtraActivity::class.java)
                intent.putExtra("POSITION", holder.itemPosition)
                intent.putExtra("MODE", 1)
                activity.startActivity(intent)
            }
            private fun onItemLongClick(activity: ExtrasListActivity, holder: TariffViewHolder2, view: View): Boolean {
                // The order of these labels fixes the indices 0 to 3 that onMenuChoice switches
                // on.
                val items = arrayOf<CharSequence>(activity.getString(R.string.delete), activity.getString(R.string.move_up), activity.getString(R.string.move_down), activity.getString(R.string.upload))
                val builder = AlertDialog.Builder(activity)
                builder.setItems(items) { dialogInterface, i -> onMenuChoice(activity, holder, dialogInterface, i) }
                builder.show()
                return true
            }
            private fun onMenuChoice(activity: ExtrasListActivity, holder: TariffViewHolder2, dialog: DialogInterface, which: Int) {
                when (which) {
                    0 -> {
                        // A failed removal returns early, so the list is not reloaded.
                        if (!extraRepository.removeExtra(mListItems!![holder.itemPosition].id)) {
                            return
                        }
                    }
                    1 -> {
                        // Moves are followed by a reload so the rows and their itemPosition values
                        // follow the new order.
                        extraRepository.moveExtraUp(mListItems!![holder.itemPosition].id)
                    }
                    2 -> {
                        extraRepository.moveExtraDown(mListItems!![holder.itemPosition].id)
                    }
                    3 -> {
                        val auth = FirebaseAuth.getInstance()
                        // When auth.currentUser is null, sign-in is opened instead of uploading.
                        if (auth.currentUser == null) {
                            openSignIn()
                        } else {
                            // The in-memory extra gets this screen's coordinates before it is
                            // pushed under a new key in taxinet/extras; the return below skips the
                            // reload, so the change stays in memory only until the next reload.
                            val extra = mListItems!![holder.itemPosition]
                            extra.latitude = intentExtras!!.getDouble("LATITUDE", 0.0)
                            extra.longitude = intentExtras!!.getDouble("LONGITUDE", 0.0)
                            database.child("taxinet").child("extras").push().setValue(extra)
                        }
                        return
                    }
                    else -> return
                }
                // Reached only after a successful delete, a move up or a move down.
                reloadExtras()
            }
        }
        recyclerView.setAdapter(adapter)
        registerForContextMenu(recyclerView)

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener { view -> onAddClick(view) }

        MobileAds.initialize(this) { initializationStatus -> onInitialized(initializationStatus) }

        adContainer = findViewById(R.id.adView_container)
        adView = AdView(this)
        adView.adUnitId = getString(R.string.banner_ad_unit_id)
        adContainer.addView(adView)
        loadAd()
    }
     private fun getAdSize(): AdSize {
        val defaultDisplay = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(outMetrics)

        val widthPixels = outMetrics.widthPixels.toFloat()
        val density = outMetrics.density

        // Same dp width as in the editor, for example 720 px at density 2.0 gives 360.
        val adWidth = (widthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }
    private fun loadAd() {
        val showAds = prefs.getBoolean("ADS_ENABLED", true)
        val adType = prefs.getInt("AD_TYPE", 0)
        // With ADS_ENABLED off nothing is requested; AD_TYPE 1 adds the "npa" extras bundle.
        if (showAds) {
            var adRequest = AdRequest.Builder().build()
            if (adType == 1) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest = AdRequest.Builder()
    .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
    .build()
            }
            // If the size cannot be set, no ad is requested, and load failures are swallowed.
            try {
                adView.setAdSize(getAdSize())
            } catch (e: Exception) {
                return
            }
            try {
                adView.loadAd(adRequest)
            } catch (e: Exception) {
            }
        }
    }
    private fun onAddClick(view: View) {
        addExtra()
    }
    private fun onInitialized(status: InitializationStatus) {
    }
    private fun reloadExtras() {
        // If loadExtras returns null, mListItems becomes null and the adapter reports zero rows.
        mListItems?.clear()
        mListItems = extraRepository.loadExtras()
        // The whole list is rebound, so every holder's itemPosition is refreshed against the new
        // order.
        adapter.notifyDataSetChanged()
    }
     override fun onResume() {
        // Reloading here picks up entries added or changed in ExtraActivity when the user returns.
        reloadExtras()
        super.onResume()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_tariff_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_download -> {
                // Download opens CloudListActivity with the caller's coordinates once a user is
                // signed in.
                val auth = FirebaseAuth.getInstance()
                // When auth.currentUser is null, sign-in is opened instead of the cloud list. Sign-in is
                // started under REQUEST_AUTHENTICATION.
                if (auth.currentUser == null) {
                    openSignIn()
                } else {
                    val intent = Intent(context, CloudListActivity::class.java)
                    intent.putExtra("LATITUDE", intentExtras!!.getDouble("LATITUDE", 0.0))
                    intent.putExtra("LONGITUDE", intentExtras!!.getDouble("LONGITUDE", 0.0))
                    // This screen passes MODE as the string "extra", while the editor is given the
                    // integer 1.
                    intent.putExtra("MODE", "extra")
                    context.startActivity(intent)
                }
                true
            }
            android.R.id.home -> {
                // Up navigation finishes through onBackPressed and then falls back to the default
                // handling.
                onBackPressed()
                super.onOptionsItemSelected(item)
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
     override fun onDestroy() {
        super.onDestroy()
    }
     override fun onPause() {
        super.onPause()
    }
}
