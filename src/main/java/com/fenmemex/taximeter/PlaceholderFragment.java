/*
 * Inflates the same layout the ad fragment uses, but creates no banner view and requests no ad, so
 * the layout is shown without a banner.
 */
package com.fenmemex.taximeter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class PlaceholderFragment extends Fragment {
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_ad, container, false);
  }
}
