/*
 * Wraps a StartApp banner as an AdProvider; the listener given to the Banner's constructor passes
 * each onReceiveAd on to our listener as onAdLoaded.
 */
package com.fenbebex.kingoflands;

import android.app.Activity;
import android.view.View;

import com.startapp.android.publish.banner.Banner;

final class StartAppBannerProvider implements AdProvider {

	private final Banner view;

	StartAppBannerProvider(Activity activity, final Listener listener) {
		view = new Banner(activity, new Banner.BannerListener() {
			@Override
			public void onReceiveAd() {
				listener.onAdLoaded();
			}
		});
	}

	@Override
	public View getView() {
		return view;
	}
}
