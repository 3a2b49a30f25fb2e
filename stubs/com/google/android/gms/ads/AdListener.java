// Stand-in for the ad network's SDK (not rebuilt here): onAdLoaded() is told that an ad has loaded,
// onAdClosed() that a shown ad was closed.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}
}
