/*
 * Sets the saved theme before the window is built, then makes sure a tariff exists and shows the
 * hires list on a fresh start. The options menu swaps one list fragment at a time into the
 * container, or starts the lists or settings screens. Settings gets the latest known position as
 * two double extras. Taps on hire and call rows reach this activity but do nothing.
 */
package com.fenmemex.taximeter

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/**
 * The app's start: applies the chosen theme, shows the toolbar and, on the first start, stores the
 * first tariff. It hosts the hires, bookings and calls lists in its container, picked from its menu
 * (the hires list first); the menu also opens the lists menu, and the settings list with the last
 * known position.
 */
class MainActivity : AppCompatActivity(), HiresFragment.OnListFragmentInteractionListener,
    BookingFragment.OnListFragmentInteractionListener, CallFragment.OnListFragmentInteractionListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate builds the views; 0 or any other value keeps
        // the manifest theme.
        when (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0)) {
            1 -> setTheme(R.style.AppThemeGreen)
            2 -> setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Runs when the stored tariff list is null or empty, so a tariff is only created on the
        // first start or after every tariff is gone.
        if (PTDatabase(this).getArrayListTariff().isNullOrEmpty()) {
            CommonMethods.createTariff(this, true, CommonMethods.getNewTariffId(this), getString(R.string.new_tariff))
        }
        // On recreation the fragment manager restores the shown list; adding one again would
        // replace it with the hires list.
        if (savedInstanceState == null) show(HiresFragment.newInstance(1))
    }

    private fun show(fragment: Fragment) {
        // No back stack entry is added, so Back leaves the activity instead of returning to the
        // previous list.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_start, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_hires -> show(HiresFragment.newInstance(1))
            R.id.action_bookings -> show(BookingFragment())
            R.id.action_calls -> show(CallFragment.newInstance(1))
            R.id.action_lists -> startActivity(Intent(this, ListActivity::class.java))
            R.id.action_settings -> {
                // Without a fix, both extras are 0.0.
                val position = lastKnownLocation()
                startActivity(Intent(this, SettingsListActivity::class.java)
                    .putExtra("LATITUDE", position?.latitude ?: 0.0)
                    .putExtra("LONGITUDE", position?.longitude ?: 0.0))
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** The newest fix of the GPS or network provider, or null without the location permission. */
    private fun lastKnownLocation(): Location? {
        // Either permission is enough for getLastKnownLocation; with neither, the call is skipped.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null
        }
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Providers with no fix drop out and the newest time wins: a GPS fix ten minutes old loses
        // to a network fix one minute old.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    }

    override fun onListFragmentInteraction(item: Hire?) {
    }

    override fun onListFragmentInteraction(item: Call?) {
    }
}
