package com.fenbebex.kingoflands;

import android.view.View;

/**
 * A banner from one ad network: its view, and a listener told when an ad has loaded.
 */
public interface AdProvider {

	interface Listener {
		void onAdLoaded();
	}

	View getView();
}
