// Stand-in for the Tapjoy SDK (not served by any registry): a local point balance (0 until a test
// sets it), a plain offer-wall dialog, and logs of every call; nothing goes over the network.
package com.tapjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public class TapjoyConnect {
	private static final String CURRENCY = "points";
	private static TapjoyConnect instance;
	private int tapPoints;

	public static synchronized TapjoyConnect getTapjoyConnectInstance(Context context) {
		if (instance == null) instance = new TapjoyConnect();
		Log.i("Tapjoy", "getTapjoyConnectInstance " + context);
		return instance;
	}

	/** For tests only: sets the point balance that the other calls read and spend. */
	public synchronized void setTapPoints(int points) {
		tapPoints = points;
		Log.i("Tapjoy", "setTapPoints " + points);
	}

	public void showOffers(Activity activity) {
		Log.i("Tapjoy", "showOffers " + activity);
		new AlertDialog.Builder(activity).setTitle("Offers").setMessage("Tapjoy offer wall")
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Answers at once on the caller's thread, never failing, unlike Tapjoy's server request.
	 */
	public synchronized void getTapPoints(TapjoyNotifier notifier) {
		Log.i("Tapjoy", "getTapPoints " + tapPoints);
		notifier.getUpdatePoints(CURRENCY, tapPoints);
	}

	public synchronized void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		Log.i("Tapjoy", "spendTapPoints " + amount + " of " + tapPoints);
		if (amount > tapPoints) notifier.getSpendPointsResponseFailed("Balance " + tapPoints + " is less than " + amount);
		else notifier.getSpendPointsResponse(CURRENCY, tapPoints -= amount);
	}
}
