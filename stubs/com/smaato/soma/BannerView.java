// Stand-in for the ad network's SDK (not rebuilt here): a banner that shows a plain placeholder
// and reports that it has loaded.
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class BannerView extends TextView {

	public interface BannerListener {
		void onBannerLoaded();
	}

	private BannerListener listener;

	public BannerView(Context context) {
		super(context);
		setText("AD");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF905030);
		setMinimumWidth(320);
		setMinimumHeight(50);
	}

	public void setAdIds(int publisherId, int adspaceId) {
	}

	public void setBannerListener(BannerListener l) {
		listener = l;
	}

	public void asyncLoadNewBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onBannerLoaded();
			}
		});
	}
}
