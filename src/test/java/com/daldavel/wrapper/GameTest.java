/*
 * Tests of the wrapper between MainActivity and the native game. They cover the view layout,
 * native init and queued touch events through WrapperRenderer, timers, and pause and resume under
 * the keyguard. Tapjoy points, ad and review calls, and statistics calls are covered too. Native
 * calls are logged under NativeGame.TAG, and the tests read that log, polling where a call runs on
 * the GL thread or a helper thread. There is no real GL surface, so tests call onSurfaceCreated
 * and onDrawFrame themselves. The TimerGame shadow also captures the native time array and
 * renderer.
 */
package com.daldavel.wrapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.daldavel.nipb2011.adfree.google.global.android.common.MainActivity;
import com.daldavel.nipb2011.adfree.google.global.android.common.R;
import com.tapjoy.TapjoyConnect;

import game.NativeGame;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/** The game as far as timers go: it keeps the time array and re-arms the timers listed. */
	@Implements(WrapperRenderer.class)
	public static class TimerGame extends NativeGame.Renderer {
		/**
		 * Static, so tests reach the state captured by the shadow. time[0] is the current time the
		 * renderer keeps for native code. Tests that use repeating clear it at the end.
		 */
		static long[] time;
		static WrapperRenderer renderer;
		static final Set<Integer> repeating = new HashSet<Integer>();

		/**
		 * Takes the time array and the renderer from the activity passed as storeManager, then
		 * forwards to the logging native stub.
		 */
		@Implementation protected static void nativeInit(long[] systemCurrentTime, int[] appUpTime, int[] pixel, float[] gyro, Object storeManager) {
			time = systemCurrentTime;
			renderer = ((WrapperActivity) storeManager).wrapperRenderer;
			NativeGame.Renderer.nativeInit(systemCurrentTime, appUpTime, pixel, gyro, storeManager);
		}

		/**
		 * After the render, listed timers are re-armed 100 ms past the current time with a 100 ms
		 * period.
		 */
		@Implementation protected static void nativeRender(int timerID) {
			NativeGame.Renderer.nativeRender(timerID);
			if (repeating.contains(timerID))
				renderer.SetTimer(timerID, time[0] + 100, 100);
		}
	}

	static List<String> nativeCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(NativeGame.TAG))
			calls.add(item.msg);
		return calls;
	}

	/** Waits for native code to be called so (on the GL thread or from a helper thread). */
	static void awaitNative(String call) throws InterruptedException {
		// Gives up after 10 s, idling the main looper on each pass so work posted to the UI thread
		// can run.
		for (long end = System.nanoTime() + 10_000_000_000L; !nativeCalls().contains(call); Thread.sleep(20)) {
			assertTrue("no " + call + " in " + nativeCalls(), System.nanoTime() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Calls onSurfaceCreated directly, which makes the nativePreInit and nativeInit calls.
	 */
	static ActivityController<MainActivity> started() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().wrapperRenderer.onSurfaceCreated(null, null);
		return controller;
	}

	/**
	 * Advances the clock, then draws one frame, which is where due timers fire.
	 */
	static void frameAfter(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		TimerGame.renderer.onDrawFrame(null);
	}

	static long count(String call) {
		return nativeCalls().stream().filter(call::equals).count();
	}

	@Test
	public void startShowsGlViewUnderAdLayoutsAndJoinsBridge() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The GL view is the content's first child, and the layout holding both ad layouts is laid
		// over it.
		assertSame(activity.wrapperView, content.getChildAt(0));
		assertNotNull(content.getChildAt(1).findViewById(R.id.MobclixAdBannerLayout));
		assertNotNull(content.getChildAt(1).findViewById(R.id.MobclixAdRectLayout));
		assertSame(WrapperEventHandler.getInstance(), shadowOf(activity.wrapperView).getOnTouchListener());

		WrapperUserDefined.GotoMoreGames();
		assertEquals(activity.getString(R.string.DaldaVel_Moregames_URL), shadowOf(activity).getNextStartedActivity().getDataString());
		WrapperStatistics.FlurryEnd();
		assertEquals("onEndSession " + activity, ShadowLog.getLogsForTag("Flurry").get(0).msg);
		controller.windowFocusChanged(false);
		assertTrue(nativeCalls().contains("nativeFocusChanged[false]"));
	}

	@Test
	public void surfaceCreationInitsNativeOnceAndFramesHandTouchesOn() {
		ActivityController<MainActivity> controller = started();
		MainActivity activity = controller.get();
		activity.wrapperRenderer.onSurfaceCreated(null, null);
		// A second onSurfaceCreated makes no further calls. The native time is currentTimeMillis
		// plus the zone's raw offset, with a 320x470 screen.
		assertEquals(List.of("nativePreInit[[0, 0, 0], 320, 470]", "nativeInit[[" + (ShadowSystem.currentTimeMillis() + TimeZone.getDefault().getRawOffset()) + "], [0], [], [0.0, 0.0, 0.0], " + MainActivity.class.getName() + "]"), nativeCalls());

		// Touches are only queued here. The next frame hands them to native code in order, with
		// pointer counts of 1 or 2, and then redraws.
		activity.wrapperView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		activity.wrapperView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 20, 30, 40));
		activity.wrapperView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		activity.wrapperView.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 11, 21, 31, 41));
		activity.wrapperView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 12, 22));
		ShadowLog.clear();
		activity.wrapperRenderer.onDrawFrame(null);
		assertEquals(List.of("nativeEvent[-2147483647, 10, 20, 1]", "nativeEvent[-2147483644, 30, 40, 2]", "nativeEvent[-2147483643, 11, 21, 2]",
				"nativeEvent[-2147483642, 31, 41, 2]", "nativeEvent[-2147483645, 12, 22, 1]", "nativeReDraw[]"), nativeCalls());
	}

	/**
	 * Builds an event with one pointer per x,y pair, with pointer ids 0, 1 and so on.
	 */
	static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	@Config(shadows = TimerGame.class)
	public void timersFireWhenDueAndFreeTheirSlots() {
		started();
		long now = TimerGame.time[0];
		WrapperRenderer renderer = TimerGame.renderer;
		// Unset frees timers 3 and 1, and setting 2 again moves it from +20 to +50. At +45 only
		// timer 4 fires, followed by a redraw; the first two entries are the init calls.
		renderer.SetTimer(1, now + 10, 0);
		renderer.SetTimer(2, now + 20, 0);
		renderer.SetTimer(3, now + 30, 0);
		renderer.UnsetTimer(3);
		renderer.UnsetTimer(1);
		renderer.SetTimer(4, now + 40, 0);
		renderer.SetTimer(2, now + 50, 0);
		frameAfter(45);
		assertEquals(List.of("nativeRender[4]", "nativeReDraw[]"), nativeCalls().subList(2, 4));
		// At +55 timer 2 fires. Nothing fires again after that, so each timer fired once and the
		// unset ones never did.
		frameAfter(10);
		frameAfter(100);
		assertEquals(List.of(1L, 1L, 0L, 0L), List.of(count("nativeRender[4]"), count("nativeRender[2]"), count("nativeRender[1]"), count("nativeRender[3]")));
		// A timer due at the current time fires on a frame without any clock advance.
		renderer.SetTimer(5, TimerGame.time[0], 0);
		frameAfter(0);
		assertEquals(1, count("nativeRender[5]"));
	}

	@Test
	@Config(shadows = TimerGame.class)
	public void repeatingTimerStaysOnItsGridWhenFiredLate() {
		started();
		TimerGame.repeating.add(7);
		// Fired late at 350, the timer runs once rather than catching up. Its next run comes at
		// 400, on the 100 ms grid, not 100 ms after the late fire.
		TimerGame.renderer.SetTimer(7, TimerGame.time[0] + 100, 100);
		frameAfter(350);
		frameAfter(40);
		assertEquals(1, count("nativeRender[7]"));
		frameAfter(10);
		assertEquals(2, count("nativeRender[7]"));
		TimerGame.repeating.clear();
	}

	@Test
	public void pauseKeepsGlContextThenResumesAfterUnlockAndDeliversPurchase() throws Exception {
		ActivityController<MainActivity> controller = started();
		WrapperRenderer renderer = controller.get().wrapperRenderer;
		// Pausing keeps the GL context: nativePause is called but not nativeDone.
		pauseFully(controller);
		assertTrue(nativeCalls().contains("nativePause[]"));
		assertFalse(nativeCalls().contains("nativeDone[]"));

		KeyguardManager keyguard = (KeyguardManager) controller.get().getSystemService(Context.KEYGUARD_SERVICE);
		shadowOf(keyguard).setinRestrictedInputMode(true);
		// A purchase result waiting while paused must reach native code only after
		// nativeResumeClet.
		WrapperInAppPurchase.getInstance().setInAppResult(1, 3, "gold", 0, 0);
		resumeUnderKeyguard(controller);

		// Paused again before the unlock: the unlock no longer waits for a resume that only the UI
		// thread it runs on could make.
		pauseFully(controller);
		BroadcastReceiver unlock = renderer.unlockReceiver;
		Thread unlocking = new Thread(() -> unlock.onReceive(controller.get(), new Intent(Intent.ACTION_USER_PRESENT)));
		unlocking.start();
		unlocking.join(3000);
		assertFalse("the unlock waits for a resume", unlocking.isAlive());
		ShadowLog.clear();
		resumeUnderKeyguard(controller);

		shadowOf(keyguard).setinRestrictedInputMode(false);
		controller.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// After the unlock, the delayed resume runs before the purchase callback, and the purchase
		// state resets to -1.
		awaitNative("callInAppResultCB[1, 3, gold, 0, 0]");
		assertTrue(nativeCalls().indexOf("nativeResumeClet[]") < nativeCalls().indexOf("callInAppResultCB[1, 3, gold, 0, 0]"));
		assertEquals(-1, WrapperInAppPurchase.getInstance().getInAppState());
		assertEquals(WrapperRenderer.STATE_RESUME, renderer.getRendererState());
	}

	/**
	 * Waits up to 500 × 20 ms for the renderer to reach STATE_PAUSED.
	 */
	static void pauseFully(ActivityController<MainActivity> controller) throws InterruptedException {
		controller.pause();
		for (int wait = 0; controller.get().wrapperRenderer.getRendererState() != WrapperRenderer.STATE_PAUSED; wait++) {
			assertTrue(wait < 500);
			Thread.sleep(20);
		}
	}

	/**
	 * nativeResume must come, but under the keyguard nativeResumeClet must not. The 700 ms sleep
	 * and idle give such a call time to show before its absence is asserted.
	 */
	static void resumeUnderKeyguard(ActivityController<MainActivity> controller) throws InterruptedException {
		controller.resume();
		controller.get().wrapperRenderer.onSurfaceChanged(null, 320, 470);
		awaitNative("nativeResume[]");
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(nativeCalls().contains("nativeResumeClet[]"));
	}

	/** Paused before its surface is made, the game does not wait for it, and starts on the resume after. */
	@Test
	public void pauseBeforeTheSurfaceExistsGoesOnAndTheGameStartsLater() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Thread pausing = new Thread(controller.get().wrapperRenderer::onPause);	// the activity's pause step; a wait fails, not hangs
		pausing.start();
		pausing.join(3000);
		assertFalse("the pause waits for a surface", pausing.isAlive());
		controller.pause().resume();
		controller.get().wrapperRenderer.onSurfaceCreated(null, null);
		controller.get().wrapperRenderer.onDrawFrame(null);
		// Only call names are compared; their arguments are dropped.
		assertEquals(List.of("nativePreInit", "nativeInit", "nativeReDraw"), nativeCalls().stream().map(call -> call.replaceAll("\\[.*", "")).toList());
	}

	@Test
	public void pauseWithoutTextureStoreTearsDown() throws Exception {
		ActivityController<MainActivity> controller = started();
		// The texture-store flag is static, so it is restored in finally to keep other tests on
		// the default.
		WrapperJinterface.SetTexStoreEnable(false);
		try {
			controller.pause();
		} finally {
			WrapperJinterface.SetTexStoreEnable(true);
		}
		assertTrue(nativeCalls().contains("nativeDone[]"));
		assertFalse(nativeCalls().contains("nativePause[]"));
	}

	/** Keeps the GL thread busy until the latch is counted down (or for at most 5 s). */
	static CountDownLatch holdGlThread(MainActivity activity) {
		CountDownLatch latch = new CountDownLatch(1);
		activity.wrapperView.queueEvent(() -> {
			try {
				latch.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		return latch;
	}

	@Test
	public void tapjoyPointsAreSpentWholeAndReportedOnce() throws Exception {
		MainActivity activity = started().get();
		// Both requests are queued while the GL thread is held. The 30 points are reported once,
		// in a single native call.
		TapjoyConnect.getTapjoyConnectInstance(activity).setTapPoints(30);
		CountDownLatch glBusy = holdGlThread(activity);
		WrapperUserDefined.RequestPointCount();
		WrapperUserDefined.RequestPointCount();	// before the game has heard of the first spend
		glBusy.countDown();
		awaitNative("OnTapjoyUpdatePoints[30]");
		activity.tapjoyManager.requestOffers(activity);
		assertEquals("Offers", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
		assertEquals(1, nativeCalls().stream().filter(call -> call.startsWith("OnTapjoyUpdatePoints")).count());
	}

	@Test
	public void cpiAdStopsGameAdsOnGlThreadAndNetworkIsChecked() throws Exception {
		MainActivity activity = started().get();
		// Turning CPI ads off and then on stops the game's ads through one ADStop call made on the
		// GL thread.
		WrapperUserDefined.SetVisibleAdCPI(false);
		WrapperUserDefined.SetVisibleAdCPI(true);
		awaitNative("ADStop[]");
		assertEquals(1, count("ADStop[]"));

		assertTrue(WrapperUserDefined.isUsableNetwork());
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A mobile network that is not connected and no Wi-Fi make the network unusable.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_MOBILE, 0, true, false));
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertFalse(WrapperUserDefined.isUsableNetwork());
	}

	@Test
	public void reviewDialogOpensMarketOnYesOnlyAndSwallowsKeys() throws Exception {
		MainActivity activity = started().get();
		WrapperUserDefined.ReviewDialog("market://details?id=com.example.game");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.review_dialog_2), shadowOf(dialog).getMessage());
		// Back, menu and search are swallowed, so the dialog stays open. The negative button then
		// starts nothing.
		for (int key : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH }) {
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());

		WrapperUserDefined.ReviewDialog("market://details?id=com.example.game");
		shadowOf(Looper.getMainLooper()).idle();
		// With the GL thread held, the market opens at once but native code sees no new call. The
		// two logged calls are still only the init pair, until the latch is released.
		CountDownLatch glBusy = holdGlThread(activity);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=com.example.game", market.getDataString());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, market.getFlags());
		assertEquals("the game hears of it on its GL thread only", 2, nativeCalls().size());
		glBusy.countDown();
		awaitNative("ReviewDialogCB[]");

		WrapperUserDefined.TutorialOpenURL();
		assertEquals(activity.getString(R.string.DaldaVel_Tutorial_URL), shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void flurrySessionEventsAndProfile() {
		MainActivity activity = started().get();
		WrapperStatistics.FlurryStart("APPKEY", false);
		// Parameters come as value-then-key pairs, so {"3","level","win","result"} becomes
		// {result=win, level=3}. The zero-parameter event produces no onEvent entry.
		WrapperStatistics.FlurrySend("stage", 2, new String[] { "3", "level", "win", "result" });
		WrapperStatistics.FlurrySend("empty", 0, new String[0]);
		WrapperStatistics.FlurrySetAge(20);
		WrapperStatistics.FlurrySetGender((byte) 1);
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Flurry"))
			calls.add(item.msg);
		// FlurryStart with false still logs setUseHttps true before the session starts.
		assertEquals(List.of("setUseHttps true", "onStartSession " + activity + " APPKEY", "onEvent stage {result=win, level=3}", "setAge 20", "setGender 1"), calls);
	}
}
