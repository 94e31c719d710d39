// Stand-in for the MoPub SDK (not served by any registry): logs the app-open report it is given.
package com.mopub.mobileads;

import android.content.Context;
import android.util.Log;

public class MoPubConversionTracker {
	public void reportAppOpen(Context context) {
		Log.i("MoPub", "reportAppOpen " + (context == null ? null : context.getPackageName()));
	}
}
