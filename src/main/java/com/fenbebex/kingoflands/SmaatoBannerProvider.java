/*
 * Wraps a Smaato banner view as an AdProvider; its publisher and adspace ids come from
 * MainApplication.
 */
package com.fenbebex.kingoflands;

import android.app.Activity;
import android.view.View;

import com.smaato.soma.BannerView;

final class SmaatoBannerProvider implements AdProvider {

	private final BannerView view;

	SmaatoBannerProvider(Activity activity, final Listener listener) {
		view = new BannerView(activity);
		view.setAdIds(MainApplication.smaatoPublisherId, MainApplication.smaatoAdspaceId);
		view.setBannerListener(new BannerView.BannerListener() {
			@Override
			public void onBannerLoaded() {
				listener.onAdLoaded();
			}
		});
		// The first banner is requested asynchronously from the constructor, and onBannerLoaded
		// above forwards loads to the listener.
		view.asyncLoadNewBanner();
	}

	@Override
	public View getView() {
		return view;
	}
}
