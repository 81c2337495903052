package com.fenmemex.taximeter

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager

/**
 * The app's start: applies the chosen theme, shows the toolbar and, on the first start, stores the
 * first tariff.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        when (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0)) {
            1 -> setTheme(R.style.AppThemeGreen)
            2 -> setTheme(R.style.AppThemeBlue)
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        if (PTDatabase(this).getArrayListTariff().isNullOrEmpty()) {
            CommonMethods.createTariff(this, true, CommonMethods.getNewTariffId(this), getString(R.string.new_tariff))
        }
    }
}
