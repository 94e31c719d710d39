// Stand-in for the Tapjoy SDK (not served by any registry): logs the logging switch it is given.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog {
	public static void enableLogging(boolean enable) {
		Log.i("Tapjoy", "enableLogging " + enable);
	}
}
