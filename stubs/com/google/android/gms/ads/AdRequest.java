// Stand-in for the ad network's SDK (not rebuilt here): an ad request with nothing in it.
package com.google.android.gms.ads;

public final class AdRequest {

	public static final class Builder {

		/** Marks a test device; the stand-in ignores it. */
		public Builder addTestDevice(String deviceHash) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
