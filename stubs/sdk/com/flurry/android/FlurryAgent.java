// Stand-in for the Flurry Analytics SDK (not served by any registry): logs each call and its
// arguments; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public class FlurryAgent {
	public static void setUseHttps(boolean useHttps) { Log.i("Flurry", "setUseHttps " + useHttps); }
	public static void setReportLocation(boolean reportLocation) { Log.i("Flurry", "setReportLocation " + reportLocation); }
	public static void onStartSession(Context context, String apiKey) { Log.i("Flurry", "onStartSession " + context + " " + apiKey); }
	public static void onEvent(String eventId, Map<String, String> parameters) { Log.i("Flurry", "onEvent " + eventId + " " + parameters); }
	public static void setAge(int age) { Log.i("Flurry", "setAge " + age); }
	public static void setGender(byte gender) { Log.i("Flurry", "setGender " + gender); }
	public static void onEndSession(Context context) { Log.i("Flurry", "onEndSession " + context); }
}
