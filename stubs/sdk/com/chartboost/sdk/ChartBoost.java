// Stand-in for the ChartBoost SDK (not served by any registry): logs its setup calls and shows a
// plain local "Interstitial" dialog, reporting click, close and dismiss to the delegate; no network.
package com.chartboost.sdk;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

/**
 * One lazily made shared instance keeps the delegate, context and app id. loadInterstitial asks
 * the delegate twice before it shows the dialog. A click dismisses the dialog, and a cancel also
 * ends in a dismiss, so didDismissInterstitial follows both.
 */
public class ChartBoost {
	private static ChartBoost shared;
	private ChartBoostDelegate delegate;
	private Context context;
	private String appId;

	public static synchronized ChartBoost getSharedChartBoost() {
		if (shared == null) shared = new ChartBoost();
		return shared;
	}

	public void setDelegate(ChartBoostDelegate delegate) { this.delegate = delegate; }

	public void setContext(Context context) {
		this.context = context;
		Log.i("ChartBoost", "setContext " + context);
	}

	public void setAppId(String appId) {
		this.appId = appId;
		Log.i("ChartBoost", "setAppId " + appId);
	}

	public void setAppSignature(String appSignature) { Log.i("ChartBoost", "setAppSignature " + appSignature); }

	public void install() { Log.i("ChartBoost", "install appId=" + appId); }

	public void loadInterstitial() {
		Log.i("ChartBoost", "loadInterstitial appId=" + appId + " context=" + context);
		ChartBoostDelegate d = delegate;
		if (d == null || !d.shouldRequestInterstitial() || context == null) return;
		TextView view = new TextView(context);
		view.setText("Interstitial");
		if (!d.shouldDisplayInterstitial(view)) return;
		Dialog dialog = new Dialog(context);
		dialog.setContentView(view);
		view.setOnClickListener(v -> {
			d.didClickInterstitial(view);
			dialog.dismiss();
		});
		dialog.setOnCancelListener(di -> d.didCloseInterstitial(view));
		dialog.setOnDismissListener(di -> d.didDismissInterstitial(view));
		dialog.show();
	}
}
