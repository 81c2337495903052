package com.fenmemex.taximeter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;

/**
 * Forwards pause, resume and destroy to the AdView field, skipping each call while that field is
 * null.
 */
public class AdFragment extends Fragment {
  private AdView adView;

  @Override // androidx.fragment.app.Fragment
  public void onPause() {
    AdView adView = this.adView;
    if (adView != null) {
      adView.pause();
    }
    super.onPause();
  }

  @Override // androidx.fragment.app.Fragment
  public void onResume() {
    AdView adView = this.adView;
    if (adView != null) {
      adView.resume();
    }
    super.onResume();
  }

  @Override // androidx.fragment.app.Fragment
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    requireActivity().getBaseContext();
  }

  @Override // androidx.fragment.app.Fragment
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.fragment_ad, container, false);
  }

  @Override // androidx.fragment.app.Fragment
  public void onDestroy() {
    AdView adView = this.adView;
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }
}
