// Stand-in for the Mobclix SDK (not served by any registry): the listener a MobclixAdView reports to.
package com.mobclix.android.sdk;

public interface MobclixAdViewListener {
	void onSuccessfulLoad(MobclixAdView view);
	void onFailedLoad(MobclixAdView view, int errorCode);
	void onAdClick(MobclixAdView view);
	void onCustomAdTouchThrough(MobclixAdView view, String string);
	boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode);
	String query();
	String keywords();
}
