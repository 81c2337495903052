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

import app.settings.ui.ViewIds;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ads.AdRequest;
import ads.AdSize;
import ads.AdsInitializer;
import ads.BannerAd;

import adinit.InitResult;

import preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Screen that shows the receipt fields passed in by the caller as editable text, then hands the
 * edited values back as the activity result. It also hosts an adaptive banner ad below the
 * content.
 */
public final class PreviewActivity extends AppCompatActivity {

    private AdView adView;
    private FrameLayout adContainer;
    private SharedPreferences prefs;

    public Map<Integer, View> viewCache = new LinkedHashMap();

		
		
	/**
	 * Adaptive banners are sized in dp, so the full screen width in pixels is divided by density
	 * and truncated. For example, 1080 px at density 2.75 gives 392.7, which becomes 392 dp.
	 */
	private final AdSize getAdSize() {
		Display display = getWindowManager().getDefaultDisplay();
		android.util.DisplayMetrics metrics = new android.util.DisplayMetrics();
		display.getMetrics(metrics);

		float density = metrics.density;
		float adWidthPixels = metrics.widthPixels;
		int adWidth = (int) (adWidthPixels / density);

		// Step 2: Get adaptive ad size with AdSize class.
		AdSize adSize = AdSize.getAnchoredAdaptiveSize(this, adWidth);

		return adSize;
	}

	// Step 3: Load an adaptive ad using that adaptive ad size.
	private final void loadAd() {
	
		// Ads default to on and AD_TYPE defaults to 0 when the preference was never written. This
		// relies on prefs having been assigned in onCreate before loadAd runs.
		boolean AdEn = prefs.getBoolean("ADS_ENABLED", true);
		int AdType = prefs.getInt("AD_TYPE",0);

		if (AdEn) {

			AdRequest adRequest;	
			
			// AD_TYPE 1 adds the AdMob network extra npa=1, which asks for non-personalized ads.
			// Any other value sends a plain request.
			if (AdType == 1) {
	
				Bundle extras = new Bundle();
				extras.putString("npa", "1");

				adRequest =
					new AdRequest.Builder()
						.addNetworkExtrasBundle(AdMobAdapter.class, extras)
						.build();

				try {
					// The size has to be set before loadAd, because a banner cannot load without
					// one.
					adView.setAdSize(getAdSize());
			
					BannerAd bad = adView;
					bad.loadAd(adRequest);

				} catch (Exception e) {}	
           
			} else {
				adRequest = new AdRequest.Builder().build();

				try {
					adView.setAdSize(getAdSize());
					BannerAd bad = adView;
					bad.loadAd(adRequest);

				} catch (Exception e) {}	

			}
		}		
	}

	@Override
	protected void onCreate(Bundle bundle) {
		int theme;

		// setTheme must run before super.onCreate and setContentView, or the layout inflates with
		// the manifest theme. Only 1 (green) and 2 (blue) switch the theme; any other value keeps
		// the manifest theme.
		if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 1) {
			theme = R.style.AppThemeGreen;
			setTheme(theme);
		} else if (PreferenceManager.getDefaultSharedPreferences(this).getInt("theme_color_list", 0) == 2) {
			theme = R.style.AppThemeBlue;
			setTheme(theme);
		}

		super.onCreate(bundle);
		setContentView(R.layout.activity_preview);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		actionBar.r(true);	
	
		// Needed by loadAd at the end of onCreate.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle extras = getIntent().getExtras();
		// With no extras, every field keeps its layout text and visibility.
		if (extras != null) {
	  		
			// A missing flag reads as false, so its label and value are hidden (GONE), not just
			// blanked.
			if (extras.getBoolean("INITIAL_ACTIVE")) {
				((EditText) findCachedView(ViewIds.textInit)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.initialCharge)).setVisibility(View.VISIBLE);
			} else {
				((EditText) findCachedView(ViewIds.textInit)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.initialCharge)).setVisibility(View.GONE);
			}
			if (extras.getBoolean("DISTANCE_ACTIVE")) {
				((EditText) findCachedView(ViewIds.textDistance)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.distanceCharge)).setVisibility(View.VISIBLE);
			} else {
				((EditText) findCachedView(ViewIds.textDistance)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.distanceCharge)).setVisibility(View.GONE);
			}

			if (extras.getBoolean("WAITING_ACTIVE")) {
				((EditText) findCachedView(ViewIds.textWait)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.waitCharge)).setVisibility(View.VISIBLE);
			} else {
				((EditText) findCachedView(ViewIds.textWait)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.waitCharge)).setVisibility(View.GONE);
			}
			if (extras.getBoolean("MIN_ACTIVE")) {
				((EditText) findCachedView(ViewIds.textMin)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.minCharge)).setVisibility(View.VISIBLE);
			} else {
				((EditText) findCachedView(ViewIds.textMin)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.minCharge)).setVisibility(View.GONE);
			}
			if (extras.getBoolean("MAX_ACTIVE")) {
				((EditText) findCachedView(ViewIds.textMax)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.maxCharge)).setVisibility(View.VISIBLE);
			} else {
				((EditText) findCachedView(ViewIds.textMax)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.maxCharge)).setVisibility(View.GONE);
			}
			if (extras.getBoolean("EXTRAS_ACTIVE")) {
				((EditText) findCachedView(ViewIds.textExtra)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.extrasCharge)).setVisibility(View.VISIBLE);
			} else {
				((EditText) findCachedView(ViewIds.textExtra)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.extrasCharge)).setVisibility(View.GONE);
			}
			// Tax controls four views: the tax line and the tax-inclusive total line.
			if (extras.getBoolean("TAX_ACTIVE")) {
				((EditText) findCachedView(ViewIds.textTax)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.taxCharge)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.textTotalTax)).setVisibility(View.VISIBLE);
				((EditText) findCachedView(ViewIds.totalTaxCharge)).setVisibility(View.VISIBLE);
			} else {
				((EditText) findCachedView(ViewIds.textTax)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.taxCharge)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.textTotalTax)).setVisibility(View.GONE);
				((EditText) findCachedView(ViewIds.totalTaxCharge)).setVisibility(View.GONE);
			}
			
			((EditText) findCachedView(ViewIds.textHeader)).setText(extras.getString("TEXT_HEADER"));
			((EditText) findCachedView(ViewIds.textFrom)).setText(extras.getString("TEXT_FROM"));
			((EditText) findCachedView(ViewIds.textCurrency)).setText(extras.getString("TEXT_CURRENCY"));
			((EditText) findCachedView(ViewIds.textExtra)).setText(extras.getString("TEXT_EXTRA"));
			((EditText) findCachedView(ViewIds.textFooter)).setText(extras.getString("TEXT_FOOTER"));
			((EditText) findCachedView(ViewIds.textInit)).setText(extras.getString("TEXT_INIT"));
			((EditText) findCachedView(ViewIds.textDistance)).setText(extras.getString("TEXT_DIS"));
			((EditText) findCachedView(ViewIds.textWait)).setText(extras.getString("TEXT_WAIT"));
			((EditText) findCachedView(ViewIds.textTotal)).setText(extras.getString("TEXT_TOTAL"));
			((EditText) findCachedView(ViewIds.textMin)).setText(extras.getString("TEXT_MIN"));
			((EditText) findCachedView(ViewIds.textMax)).setText(extras.getString("TEXT_MAX"));
			((EditText) findCachedView(ViewIds.textTax)).setText(extras.getString("TEXT_TAX"));
			((EditText) findCachedView(ViewIds.textTotalTax)).setText(extras.getString("TEXT_TOTAL_TAX"));
			((EditText) findCachedView(ViewIds.fare)).setText(extras.getString("FARE"));

			((EditText) findCachedView(ViewIds.initialCharge)).setText(extras.getString("INITIAL_CHARGE"));
			((EditText) findCachedView(ViewIds.distanceCharge)).setText(extras.getString("DISTANCE_CHARGE"));
			((EditText) findCachedView(ViewIds.waitCharge)).setText(extras.getString("WAIT_CHARGE"));
			((EditText) findCachedView(ViewIds.minCharge)).setText(extras.getString("MIN_CHARGE"));
			((EditText) findCachedView(ViewIds.maxCharge)).setText(extras.getString("MAX_CHARGE"));
			((EditText) findCachedView(ViewIds.extrasCharge)).setText(extras.getString("EXTRAS_CHARGE"));
			((EditText) findCachedView(ViewIds.taxCharge)).setText(extras.getString("TAX_CHARGE"));
			((EditText) findCachedView(ViewIds.totalTaxCharge)).setText(extras.getString("TOTAL_TAX_CHARGE"));
		}

		((FloatingActionButton) findCachedView(ViewIds.fab)).setOnClickListener(view -> onFabClick(this, view));

// AdMob
    	AdsInitializer.initialize(this, it -> onInitResult(it));
    	
		// The banner is built in code and added to the container. Its ad unit id is set before
		// loadAd, which needs it to request an ad.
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
		// The toolbar Up button acts like Back and returns no result.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		// Save does the same thing as the floating button.
		if (id == R.id.action_save) {
			returnResult();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private static final void onFabClick(PreviewActivity this$0, View view) {
		this$0.returnResult();
	}

	/**
	 * Result keys match the keys read in onCreate, so the caller can read values back under the
	 * same names. Hidden fields are returned too, holding whatever text they contain.
	 */
	private final void returnResult() {
		Intent intent = new Intent();
		
		intent.putExtra("TEXT_HEADER", ((EditText) findCachedView(ViewIds.textHeader)).getText().toString());
		intent.putExtra("TEXT_FROM", ((EditText) findCachedView(ViewIds.textFrom)).getText().toString());
		intent.putExtra("TEXT_CURRENCY", ((EditText) findCachedView(ViewIds.textCurrency)).getText().toString());
		intent.putExtra("TEXT_EXTRA", ((EditText) findCachedView(ViewIds.textExtra)).getText().toString());
		intent.putExtra("TEXT_FOOTER", ((EditText) findCachedView(ViewIds.textFooter)).getText().toString());
		intent.putExtra("TEXT_INIT", ((EditText) findCachedView(ViewIds.textInit)).getText().toString());
		intent.putExtra("TEXT_DIS", ((EditText) findCachedView(ViewIds.textDistance)).getText().toString());
		intent.putExtra("TEXT_WAIT", ((EditText) findCachedView(ViewIds.textWait)).getText().toString());
		intent.putExtra("TEXT_TOTAL", ((EditText) findCachedView(ViewIds.textTotal)).getText().toString());
		intent.putExtra("TEXT_MIN", ((EditText) findCachedView(ViewIds.textMin)).getText().toString());
		intent.putExtra("TEXT_MAX", ((EditText) findCachedView(ViewIds.textMax)).getText().toString());
		intent.putExtra("TEXT_TAX", ((EditText) findCachedView(ViewIds.textTax)).getText().toString());
		intent.putExtra("TEXT_TOTAL_TAX", ((EditText) findCachedView(ViewIds.textTotalTax)).getText().toString());
		intent.putExtra("FARE", ((EditText) findCachedView(ViewIds.fare)).getText().toString());
		
		intent.putExtra("INITIAL_CHARGE", ((EditText) findCachedView(ViewIds.initialCharge)).getText().toString());
		intent.putExtra("DISTANCE_CHARGE", ((EditText) findCachedView(ViewIds.distanceCharge)).getText().toString());
		intent.putExtra("WAIT_CHARGE", ((EditText) findCachedView(ViewIds.waitCharge)).getText().toString());
		intent.putExtra("MIN_CHARGE", ((EditText) findCachedView(ViewIds.minCharge)).getText().toString());
		intent.putExtra("MAX_CHARGE", ((EditText) findCachedView(ViewIds.maxCharge)).getText().toString());
		intent.putExtra("EXTRAS_CHARGE", ((EditText) findCachedView(ViewIds.extrasCharge)).getText().toString());
		intent.putExtra("TAX_CHARGE", ((EditText) findCachedView(ViewIds.taxCharge)).getText().toString());
		intent.putExtra("TOTAL_TAX_CHARGE", ((EditText) findCachedView(ViewIds.totalTaxCharge)).getText().toString());

		// -1 is Activity.RESULT_OK. The result must be set before finish() so the caller receives
		// it.
		setResult(-1, intent);
		finish();
	}

	
 	/**
 	 * Looks up a view by id, memoising it in viewCache. A missing view returns null and is not
 	 * cached, so a later call searches again.
 	 */
 	public View findCachedView(int i) {
		Map<Integer, View> map = viewCache;
		View view = map.get(i);
		if (view == null) {
			View findViewById = findViewById(i);
			if (findViewById == null) {
				return null;
			}
			map.put(i, findViewById);
			view = findViewById;
		}
		return view;
	}

	private static final void onInitResult(InitResult it) {
		// nothing to do once the ads SDK reports its initialization
	}
	
}
