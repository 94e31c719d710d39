/*
 * Stand-in for the native game library (a game engine, not in this repo): Robolectric shadows of
 * every Java class with native methods. Each call is logged with its arguments under the tag
 * "NativeGame"; nativeInit also marks the game running, as the game does. No game logic.
 */
package game;

import android.util.Log;

import com.daldavel.wrapper.WrapperData;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeGame {
	public static final String TAG = "NativeGame";

	static void log(String name, Object... args) {
		// Arrays.deepToString prints array arguments by their contents: nativePreInit(new int[]{1,
		// 2}, 320, 480) logs "nativePreInit[[1, 2], 320, 480]".
		Log.i(TAG, name + Arrays.deepToString(args));
	}

	@Implements(com.daldavel.wrapper.WrapperRenderer.class)
	public static class Renderer {
		@Implementation protected static void nativeInit(long[] systemCurrentTime, int[] appUpTime, int[] pixel, float[] gyro, Object storeManager) {
			log("nativeInit", systemCurrentTime, appUpTime, pixel, gyro, storeManager.getClass().getName());
			WrapperData.getInstance().setAppRunning(true);
		}
		@Implementation protected static void nativePreInit(int[] pixelSize, int pixelWidth, int pixelHeight) { log("nativePreInit", pixelSize, pixelWidth, pixelHeight); }
		@Implementation protected static void nativeRender(int timerID) { log("nativeRender", timerID); }
		@Implementation protected static void nativeEvent(int type, int x, int y, int pointCount) { log("nativeEvent", type, x, y, pointCount); }
		@Implementation protected static void nativeDone() { log("nativeDone"); }
		@Implementation protected static void nativePause() { log("nativePause"); }
		@Implementation protected static void nativeResume() { log("nativeResume"); }
		@Implementation protected static void nativeResumeClet() { log("nativeResumeClet"); }
		@Implementation protected static void nativeReDraw() { log("nativeReDraw"); }
	}

	@Implements(com.daldavel.wrapper.WrapperUserDefined.class)
	public static class UserDefined {
		@Implementation protected static void OnAdClick(int adNetworkID, boolean adClick) { log("OnAdClick", adNetworkID, adClick); }
		@Implementation protected static void OnTapjoyUpdatePoints(int curPoints) { log("OnTapjoyUpdatePoints", curPoints); }
		@Implementation protected static void ReviewDialogCB() { log("ReviewDialogCB"); }
		@Implementation protected static void nativeFocusChanged(boolean hasFocus) { log("nativeFocusChanged", hasFocus); }
		@Implementation protected static void ADStop() { log("ADStop"); }
	}

	@Implements(com.daldavel.wrapper.WrapperJinterface.class)
	public static class Jinterface {
		@Implementation protected static void callInAppResultCB(int inAppState, int itemNumber, String itemID, int errorValue, int errorCode) {
			log("callInAppResultCB", inAppState, itemNumber, itemID, errorValue, errorCode);
		}
	}

	@Implements(com.daldavel.ad.mopub.ADManager.class)
	public static class AD {
		@Implementation protected static void mopubInitialize() { log("mopubInitialize"); }
	}

	@Implements(com.daldavel.ad.mopub.MopubManager.class)
	public static class Mopub {
		@Implementation protected static void clickAdWidget(int param) { log("clickAdWidget", param); }
	}

	@Implements(com.daldavel.cpi.chartboost.ChartBoostManager.class)
	public static class ChartBoost {
		@Implementation protected void nativeChartboostInitialize() { log("nativeChartboostInitialize"); }
		@Implementation protected void nativeChartboostCallback(int callbackMsg) { log("nativeChartboostCallback", callbackMsg); }
	}

	@Implements(com.daldavel.downcheck.DownloadCheck.class)
	public static class Download {
		@Implementation protected static void initialize() { log("initialize"); }
		@Implementation protected static void downloadCheckCallback(int callbackMsg) { log("downloadCheckCallback", callbackMsg); }
	}

	@Implements(com.daldavel.module.c2dm.C2DM.class)
	public static class Push {
		@Implementation protected static void c2dmInitialize() { log("c2dmInitialize"); }
		@Implementation protected static void c2dmCallback(int handler, int pushType, int pushID, int remainCount) { log("c2dmCallback", handler, pushType, pushID, remainCount); }
	}
}
