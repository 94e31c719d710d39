// Stand-in for the MoPub SDK (not served by any registry): logs the main activity it is given.
package com.mopub.mobileads;

import android.app.Activity;
import android.util.Log;

public class MoPub {
	public static void setMainActivity(Activity activity) {
		Log.i("MoPub", "setMainActivity " + activity);
	}
}
