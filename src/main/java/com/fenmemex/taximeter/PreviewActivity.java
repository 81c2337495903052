/*
 * Shows an editable preview of a fare receipt built from the launching intent's extras, then sends
 * the edited text back to the caller. onCreate applies a theme chosen in preferences, shows or
 * hides each label and amount pair from boolean extras, and fills the EditTexts from string
 * extras. It then wires the floating button and the save menu item to returnResult and attaches a
 * banner ad sized to the screen width. returnResult reads every field back under the same keys it
 * was filled from, sets RESULT_OK and finishes. Both paths look up views through findCachedView,
 * which shares viewCache.
 */
package com.fenmemex.taximeter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;


import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.MobileAds;

import com.google.android.gms.ads.initialization.InitializationStatus;

import androidx.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PreviewActivity extends AppCompatActivity {

    /**
     * Created in onCreate and added to adContainer before loadAd uses it.
     */
    private AdView adView;
    private FrameLayout adContainer;
    /**
     * Default shared preferences, assigned in onCreate before loadAd reads the ad flags from it.
     */
    private SharedPreferences prefs;

    /**
     * Maps a view id to its found View so repeated lookups skip findViewById. It is filled lazily
     * by findCachedView.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap();

		
		
	/**
	 * Converts the screen width from pixels to density-independent units, which the adaptive
	 * banner size expects. For example, 1080 px at density 2.625 gives 411.43, truncated to 411
	 * dp.
	 */
	private final AdSize getAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		float density = metrics.density;
		float adWidthPixels = metrics.widthPixels;
		int adWidth = (int) (adWidthPixels / density);

		// Step 2: Get adaptive ad size with AdSize class.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}

	// Step 3: Load an adaptive ad using that adaptive ad size.
	private final void loadAd() {
	
		// Ads default to on when the key was never stored. The code relies on prefs already being
		// assigned, which onCreate does before calling this.
		boolean adsEnabled = prefs.getBoolean("ADS_ENABLED", true);
		// Only the value 1 selects the extras branch below. Any other value, including the default
		// 0, sends a plain request.
		int adType = prefs.getInt("AD_TYPE",0);

		if (adsEnabled) {

			AdRequest adRequest;	
			
			// The "npa" = "1" network extra passed through AdMobAdapter asks AdMob for
			// non-personalized ads.
			if (adType == 1) {
	
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				adRequest =
					new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();

				// Any exception from sizing or loading is swallowed, so an ad failure leaves the
				// container empty instead of crashing the screen.
				try {
					adView.setAdSize(getAdSize());
			
					adView.loadAd(adRequest);

				} catch (Exception e) {}	
           
			} else {
				adRequest = new AdRequest.Builder().build();

				try {
					adView.setAdSize(getAdSize());
					adView.loadAd(adRequest);

				} catch (Exception e) {}	

			}
		}		
	}

	@Override
	protected void onCreate(Bundle bundle) {
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// pick it up. A value of 1 gives green, 2 gives blue, and anything else keeps the default
		// theme.
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
			setTheme(R.style.AppThemeGreen);
		} else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
			setTheme(R.style.AppThemeBlue);
		}

		super.onCreate(bundle);
		setContentView(R.layout.activity_preview);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);	
	
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// With no extras at all, every field keeps its layout defaults and visibility.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
	  		
			// Bundle.getBoolean returns false for a missing key, so any flag the caller omits
			// hides its pair. GONE also removes the pair's space from the layout.
			if (extras.getBoolean("INITIAL_ACTIVE")) {
				findCachedView(R.id.textInit).setVisibility(View.VISIBLE);
				findCachedView(R.id.initialCharge).setVisibility(View.VISIBLE);
			} else {
				findCachedView(R.id.textInit).setVisibility(View.GONE);
				findCachedView(R.id.initialCharge).setVisibility(View.GONE);
			}
			if (extras.getBoolean("DISTANCE_ACTIVE")) {
				findCachedView(R.id.textDistance).setVisibility(View.VISIBLE);
				findCachedView(R.id.distanceCharge).setVisibility(View.VISIBLE);
			} else {
				findCachedView(R.id.textDistance).setVisibility(View.GONE);
				findCachedView(R.id.distanceCharge).setVisibility(View.GONE);
			}

			if (extras.getBoolean("WAITING_ACTIVE")) {
				findCachedView(R.id.textWait).setVisibility(View.VISIBLE);
				findCachedView(R.id.waitCharge).setVisibility(View.VISIBLE);
			} else {
				findCachedView(R.id.textWait).setVisibility(View.GONE);
				findCachedView(R.id.waitCharge).setVisibility(View.GONE);
			}
			if (extras.getBoolean("MIN_ACTIVE")) {
				findCachedView(R.id.textMin).setVisibility(View.VISIBLE);
				findCachedView(R.id.minCharge).setVisibility(View.VISIBLE);
			} else {
				findCachedView(R.id.textMin).setVisibility(View.GONE);
				findCachedView(R.id.minCharge).setVisibility(View.GONE);
			}
			if (extras.getBoolean("MAX_ACTIVE")) {
				findCachedView(R.id.textMax).setVisibility(View.VISIBLE);
				findCachedView(R.id.maxCharge).setVisibility(View.VISIBLE);
			} else {
				findCachedView(R.id.textMax).setVisibility(View.GONE);
				findCachedView(R.id.maxCharge).setVisibility(View.GONE);
			}
			if (extras.getBoolean("EXTRAS_ACTIVE")) {
				findCachedView(R.id.textExtra).setVisibility(View.VISIBLE);
				findCachedView(R.id.extrasCharge).setVisibility(View.VISIBLE);
			} else {
				findCachedView(R.id.textExtra).setVisibility(View.GONE);
				findCachedView(R.id.extrasCharge).setVisibility(View.GONE);
			}
			// Tax controls four views: the tax line and the total-with-tax line.
			if (extras.getBoolean("TAX_ACTIVE")) {
				findCachedView(R.id.textTax).setVisibility(View.VISIBLE);
				findCachedView(R.id.taxCharge).setVisibility(View.VISIBLE);
				findCachedView(R.id.textTotalTax).setVisibility(View.VISIBLE);
				findCachedView(R.id.totalTaxCharge).setVisibility(View.VISIBLE);
			} else {
				findCachedView(R.id.textTax).setVisibility(View.GONE);
				findCachedView(R.id.taxCharge).setVisibility(View.GONE);
				findCachedView(R.id.textTotalTax).setVisibility(View.GONE);
				findCachedView(R.id.totalTaxCharge).setVisibility(View.GONE);
			}
			
			((EditText) findCachedView(R.id.textHeader)).setText(extras.getString("TEXT_HEADER"));
			((EditText) findCachedView(R.id.textFrom)).setText(extras.getString("TEXT_FROM"));
			((EditText) findCachedView(R.id.textCurrency)).setText(extras.getString("TEXT_CURRENCY"));
			((EditText) findCachedView(R.id.textExtra)).setText(extras.getString("TEXT_EXTRA"));
			((EditText) findCachedView(R.id.textFooter)).setText(extras.getString("TEXT_FOOTER"));
			((EditText) findCachedView(R.id.textInit)).setText(extras.getString("TEXT_INIT"));
			((EditText) findCachedView(R.id.textDistance)).setText(extras.getString("TEXT_DIS"));
			((EditText) findCachedView(R.id.textWait)).setText(extras.getString("TEXT_WAIT"));
			((EditText) findCachedView(R.id.textTotal)).setText(extras.getString("TEXT_TOTAL"));
			((EditText) findCachedView(R.id.textMin)).setText(extras.getString("TEXT_MIN"));
			((EditText) findCachedView(R.id.textMax)).setText(extras.getString("TEXT_MAX"));
			((EditText) findCachedView(R.id.textTax)).setText(extras.getString("TEXT_TAX"));
			((EditText) findCachedView(R.id.textTotalTax)).setText(extras.getString("TEXT_TOTAL_TAX"));
			((EditText) findCachedView(R.id.fare)).setText(extras.getString("FARE"));

			((EditText) findCachedView(R.id.initialCharge)).setText(extras.getString("INITIAL_CHARGE"));
			((EditText) findCachedView(R.id.distanceCharge)).setText(extras.getString("DISTANCE_CHARGE"));
			((EditText) findCachedView(R.id.waitCharge)).setText(extras.getString("WAIT_CHARGE"));
			((EditText) findCachedView(R.id.minCharge)).setText(extras.getString("MIN_CHARGE"));
			((EditText) findCachedView(R.id.maxCharge)).setText(extras.getString("MAX_CHARGE"));
			((EditText) findCachedView(R.id.extrasCharge)).setText(extras.getString("EXTRAS_CHARGE"));
			((EditText) findCachedView(R.id.taxCharge)).setText(extras.getString("TAX_CHARGE"));
			((EditText) findCachedView(R.id.totalTaxCharge)).setText(extras.getString("TOTAL_TAX_CHARGE"));
		}

		// The floating button and the save menu item both end in returnResult.
		findCachedView(R.id.fab).setOnClickListener(view -> onFabClick(this, view));

// AdMob
    	MobileAds.initialize(this, status -> onInitResult(status));
    	
		// The ad view is built in code, given its unit id, and placed in this container from the
		// layout before the first load.
		adContainer = findViewById(R.id.adView_container);
		
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
		adContainer.addView(adView);

		loadAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up navigation acts like back, so no result is set and the caller gets RESULT_CANCELED.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (id == R.id.action_save) {
			returnResult();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Static target for the click lambda, which forwards to the activity instance.
	 */
	private static final void onFabClick(PreviewActivity activity, View view) {
		activity.returnResult();
	}

	/**
	 * Sends back every field, including those hidden because their flag was off, under the same
	 * keys onCreate read. A caller can therefore feed the result straight back into another
	 * preview.
	 */
	private final void returnResult() {
		Intent intent = new Intent();
		
		intent.putExtra("TEXT_HEADER", ((EditText) findCachedView(R.id.textHeader)).getText().toString());
		intent.putExtra("TEXT_FROM", ((EditText) findCachedView(R.id.textFrom)).getText().toString());
		intent.putExtra("TEXT_CURRENCY", ((EditText) findCachedView(R.id.textCurrency)).getText().toString());
		intent.putExtra("TEXT_EXTRA", ((EditText) findCachedView(R.id.textExtra)).getText().toString());
		intent.putExtra("TEXT_FOOTER", ((EditText) findCachedView(R.id.textFooter)).getText().toString());
		intent.putExtra("TEXT_INIT", ((EditText) findCachedView(R.id.textInit)).getText().toString());
		intent.putExtra("TEXT_DIS", ((EditText) findCachedView(R.id.textDistance)).getText().toString());
		intent.putExtra("TEXT_WAIT", ((EditText) findCachedView(R.id.textWait)).getText().toString());
		intent.putExtra("TEXT_TOTAL", ((EditText) findCachedView(R.id.textTotal)).getText().toString());
		intent.putExtra("TEXT_MIN", ((EditText) findCachedView(R.id.textMin)).getText().toString());
		intent.putExtra("TEXT_MAX", ((EditText) findCachedView(R.id.textMax)).getText().toString());
		intent.putExtra("TEXT_TAX", ((EditText) findCachedView(R.id.textTax)).getText().toString());
		intent.putExtra("TEXT_TOTAL_TAX", ((EditText) findCachedView(R.id.textTotalTax)).getText().toString());
		intent.putExtra("FARE", ((EditText) findCachedView(R.id.fare)).getText().toString());
		
		intent.putExtra("INITIAL_CHARGE", ((EditText) findCachedView(R.id.initialCharge)).getText().toString());
		intent.putExtra("DISTANCE_CHARGE", ((EditText) findCachedView(R.id.distanceCharge)).getText().toString());
		intent.putExtra("WAIT_CHARGE", ((EditText) findCachedView(R.id.waitCharge)).getText().toString());
		intent.putExtra("MIN_CHARGE", ((EditText) findCachedView(R.id.minCharge)).getText().toString());
		intent.putExtra("MAX_CHARGE", ((EditText) findCachedView(R.id.maxCharge)).getText().toString());
		intent.putExtra("EXTRAS_CHARGE", ((EditText) findCachedView(R.id.extrasCharge)).getText().toString());
		intent.putExtra("TAX_CHARGE", ((EditText) findCachedView(R.id.taxCharge)).getText().toString());
		intent.putExtra("TOTAL_TAX_CHARGE", ((EditText) findCachedView(R.id.totalTaxCharge)).getText().toString());

		// The result must be set before finish() so the caller receives it.
		setResult(RESULT_OK, intent);
		finish();
	}

	
 	/**
 	 * On the first request for an id it calls findViewById and stores the hit. A miss is not
 	 * cached, so a later call searches again, and the method returns null when the id is not in
 	 * the layout. The callers here cast or dereference the result directly, so every id they pass
 	 * must exist in activity_preview.
 	 */
 	public View findCachedView(int id) {
		View view = viewCache.get(id);
		if (view == null) {
			View found = findViewById(id);
			if (found == null) {
				return null;
			}
			viewCache.put(id, found);
			view = found;
		}
		return view;
	}

	/**
	 * Completion callback passed to MobileAds.initialize. loadAd runs straight after initialize
	 * without waiting for this callback.
	 */
	private static final void onInitResult(InitializationStatus status) {
		// nothing to do once the ads SDK reports its initialization
	}
	
}
