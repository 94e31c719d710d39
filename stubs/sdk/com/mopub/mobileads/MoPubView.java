// Stand-in for the MoPub SDK (not served by any registry): a plain banner view that reports
// load results and clicks to its listeners and logs its calls; it fetches nothing.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * loadAd reports by posting to the main looper, so listeners run only once that looper is idled.
 * With no ad unit id it calls OnAdFailed; otherwise it calls OnAdWillLoad, passing the id as the
 * url, then OnAdLoaded. destroy drops posts still pending, and setting autorefresh only logs.
 */
public class MoPubView extends FrameLayout {
	public interface OnAdWillLoadListener { void OnAdWillLoad(MoPubView m, String url); }
	public interface OnAdLoadedListener { void OnAdLoaded(MoPubView m); }
	public interface OnAdFailedListener { void OnAdFailed(MoPubView m); }
	public interface OnAdClosedListener { void OnAdClosed(MoPubView m); }
	public interface OnAdClickedListener { void OnAdClicked(MoPubView m); }

	private final Handler main = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private OnAdWillLoadListener willLoadListener;
	private OnAdLoadedListener loadedListener;
	private OnAdFailedListener failedListener;
	private OnAdClosedListener closedListener;
	private OnAdClickedListener clickedListener;

	public MoPubView(Context context) {
		super(context);
		setOnClickListener(v -> {
			Log.i("MoPub", "click adUnitId=" + adUnitId);
			if (clickedListener != null) clickedListener.OnAdClicked(this);
		});
	}

	public void setAdUnitId(String id) {
		adUnitId = id;
		Log.i("MoPub", "setAdUnitId " + id);
	}

	public void setOnAdWillLoadListener(OnAdWillLoadListener l) { willLoadListener = l; }
	public void setOnAdLoadedListener(OnAdLoadedListener l) { loadedListener = l; }
	public void setOnAdFailedListener(OnAdFailedListener l) { failedListener = l; }
	public void setOnAdClosedListener(OnAdClosedListener l) { closedListener = l; }
	public void setOnAdClickedListener(OnAdClickedListener l) { clickedListener = l; }

	public void loadAd() {
		Log.i("MoPub", "loadAd adUnitId=" + adUnitId);
		main.post(() -> {
			if (adUnitId == null) {
				if (failedListener != null) failedListener.OnAdFailed(this);
				return;
			}
			if (willLoadListener != null) willLoadListener.OnAdWillLoad(this, adUnitId);
			if (loadedListener != null) loadedListener.OnAdLoaded(this);
		});
	}

	public void setAutorefreshEnabled(boolean enabled) {
		Log.i("MoPub", "setAutorefreshEnabled " + enabled + " adUnitId=" + adUnitId);
	}

	public void destroy() {
		main.removeCallbacksAndMessages(null);
		Log.i("MoPub", "destroy adUnitId=" + adUnitId);
	}
}
