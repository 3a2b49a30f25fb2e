/*
 * Wraps a Google Mobile Ads banner view as an AdProvider and relays its load callback to the
 * listener.
 */
package com.fenbebex.kingoflands;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

final class AdmobBannerProvider implements AdProvider {

	private final AdView view;

	AdmobBannerProvider(Activity activity, final Listener listener) {
		view = new AdView(activity);
		view.setAdUnitId(MainApplication.admobBannerId);
		view.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				listener.onAdLoaded();
			}
		});
		// The ad request is sent from the constructor, and each onAdLoaded from the AdListener set
		// above reaches the listener.
		view.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public View getView() {
		return view;
	}
}
