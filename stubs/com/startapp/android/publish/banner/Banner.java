// Stand-in for the ad network's SDK (not rebuilt here): a banner that shows a plain placeholder
// and reports that it has loaded.
package com.startapp.android.publish.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public final class Banner extends TextView {

	public interface BannerListener {
		void onReceiveAd();
	}

	public Banner(Activity activity, final BannerListener listener) {
		super(activity);
		setText("AD");
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setBackgroundColor(0xFF2E8050);
		setMinimumWidth(320);
		setMinimumHeight(50);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onReceiveAd();
			}
		});
	}
}
