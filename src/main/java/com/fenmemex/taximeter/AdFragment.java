package com.fenmemex.taximeter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Forwards pause, resume and destroy to the AdView field, skipping each call while that field is
 * null.
 */
public class AdFragment extends Fragment {
  private AdView adView;

  @Override
  public void onPause() {
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    if (adView != null) {
      adView.resume();
    }
    super.onResume();
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    requireActivity().getBaseContext();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself. The banner is made here and kept in the field the lifecycle calls forward to.
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_ad, container, false);
    adView = new AdView(requireContext());
    adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
    adView.setAdSize(new AdSize(320, 50));
    view.addView(adView);
    // As on the screens, no ad is requested when ADS_ENABLED is false, and AD_TYPE 1 asks for
    // non-personalized ads.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
    if (prefs.getBoolean("ADS_ENABLED", true)) {
      AdRequest.Builder builder = new AdRequest.Builder();
      if (prefs.getInt("AD_TYPE", 0) == 1) {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
      }
      adView.loadAd(builder.build());
    }
    return view;
  }

  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }
}
