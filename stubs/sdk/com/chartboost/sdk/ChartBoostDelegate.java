// Stand-in for the ChartBoost SDK (not served by any registry): the delegate ChartBoost asks and notifies.
package com.chartboost.sdk;

import android.view.View;

public interface ChartBoostDelegate {
	boolean shouldRequestInterstitial();
	boolean shouldDisplayInterstitial(View interstitial);
	void didDismissInterstitial(View interstitial);
	void didCloseInterstitial(View interstitial);
	void didClickInterstitial(View interstitial);
	void didClickMoreApps(View interstitial);
	void didCloseMoreApps(View interstitial);
	void didDismissMoreApps(View interstitial);
	boolean shouldDisplayMoreApps(View interstitial);
}
