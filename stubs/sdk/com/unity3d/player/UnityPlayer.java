// Stand-in for the Unity player runtime (not served by any registry): logs each message it is given.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String obj, String method, String message) {
		Log.i("Unity", "UnitySendMessage " + obj + " " + method + " " + message);
	}
}
