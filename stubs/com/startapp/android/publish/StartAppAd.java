// Stand-in for the ad network's SDK (not rebuilt here): an interstitial that loads at once and
// shows nothing.
package com.startapp.android.publish;

import android.content.Context;

public final class StartAppAd {

	private boolean ready;
	public int shown;

	public StartAppAd(Context context) {
	}

	public void loadAd() {
		ready = true;
	}

	public boolean isReady() {
		return ready;
	}

	public void showAd() {
		shown++;
		ready = false;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void onBackPressed() {
	}
}
