// Stand-in for the MoPub SDK (not served by any registry): an interstitial that becomes ready
// after a load with an ad unit id, reports the result to its listener and logs show; it fetches
// and displays nothing.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class MoPubInterstitial {
	public interface MoPubInterstitialListener {
		void OnInterstitialLoaded();
		void OnInterstitialFailed();
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private final String adUnitId;
	private MoPubInterstitialListener listener;
	private boolean ready;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		this.adUnitId = adUnitId;
		Log.i("MoPub", "MoPubInterstitial adUnitId=" + adUnitId + " activity=" + activity);
	}

	public void setListener(MoPubInterstitialListener l) { listener = l; }

	public boolean isReady() { return ready; }

	public void load() {
		Log.i("MoPub", "interstitial load adUnitId=" + adUnitId);
		main.post(() -> {
			ready = adUnitId != null;
			if (listener == null) return;
			if (ready) listener.OnInterstitialLoaded(); else listener.OnInterstitialFailed();
		});
	}

	/**
	 * Nothing appears here; the SDK shows the loaded ad full screen.
	 */
	public void show() {
		Log.i("MoPub", "interstitial show adUnitId=" + adUnitId + " ready=" + ready);
		ready = false;
	}

	public void destroy() {
		main.removeCallbacksAndMessages(null);
		ready = false;
		Log.i("MoPub", "interstitial destroy adUnitId=" + adUnitId);
	}
}
