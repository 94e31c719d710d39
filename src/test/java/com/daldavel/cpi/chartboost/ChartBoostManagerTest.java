/*
 * Robolectric tests drive ChartBoostManager through install, interstitial load, click, close,
 * pause and disable, and check the result codes it reports. Codes are collected in order by a Java
 * notifier, or read back from the messages logged under the "NativeGame" and "Unity" tags. The
 * manager's own calls are checked in the messages logged under the "ChartBoost" tag. One activity
 * is built per test instance and shared by every manager that test creates.
 */
package com.daldavel.cpi.chartboost;

import static com.daldavel.cpi.chartboost.ChartBoostManagerNotifier.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ChartBoostManagerTest {
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Collects the codes passed to the Java notifier in arrival order, so a whole sequence can be
	 * compared with one assertion.
	 */
	final List<Integer> got = new ArrayList<>();

	/**
	 * Returns the messages logged under the tag, oldest first. Assertions use both membership and
	 * exact list equality on this result.
	 */
	static List<String> log(String tag) {
		List<String> l = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag))
			l.add(i.msg);
		return l;
	}

	@Test
	public void installAndLoadReportRequestLoadThenClickOrClose() {
		// A null view with a notifier makes results go to got. The test then follows two loads:
		// the first ends in a click, the second in a cancel.
		ChartBoostManager cb = new ChartBoostManager(activity, null, got::add);
		cb.install("app", "sig");
		cb.loadInterstitial();
		// The first child of the dialog's content view is the clickable ad. Clicking it reports
		// CB_CLICK and dismisses the dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(d.isShowing());
		cb.loadInterstitial();
		ShadowDialog.getLatestDialog().cancel();
		// The cancel's listener runs through the main looper, so CB_CLOSE only arrives after
		// idling.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(log("ChartBoost").contains("install appId=app"));
		assertEquals(List.of(CB_REQUEST, CB_LOAD_SUCCESS, CB_CLICK, CB_REQUEST, CB_LOAD_SUCCESS, CB_CLOSE), got);
	}

	@Test
	public void disablingCancelsUnlessPausedAndStopsLoading() {
		ChartBoostManager cb = new ChartBoostManager(activity, null, got::add);
		// While paused, setEnable(false) reports CB_CANCEL_FAILED and leaves the context alone, so
		// "setContext null" is not logged yet.
		cb.pause();
		cb.setEnable(false);
		assertFalse(log("ChartBoost").contains("setContext null"));
		// A load while disabled reports CB_LOAD_FAILED without ever logging a loadInterstitial
		// call.
		cb.loadInterstitial();
		cb.resume();
		// After resume, the same disable clears the context and reports CB_CANCEL_SUCCESS.
		cb.setEnable(false);
		assertTrue(log("ChartBoost").contains("setContext null"));
		assertEquals(List.of(CB_CANCEL_FAILED, CB_LOAD_FAILED, CB_CANCEL_SUCCESS), got);
		assertTrue(log("ChartBoost").stream().noneMatch(m -> m.startsWith("loadInterstitial")));
	}

	@Test
	public void resultsGoToNativeCodeOrToUnityOnceNamed() throws Exception {
		GLSurfaceView view = new GLSurfaceView(activity);
		view.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig c) {}
			public void onSurfaceChanged(GL10 gl, int w, int h) {}
			public void onDrawFrame(GL10 gl) {}
		});
		activity.setContentView(view);
		// With a GL view as second argument, results go to native code on the view's thread. The
		// loop therefore polls for up to 5 s until both native calls are logged.
		new ChartBoostManager(activity, view).setEnable(false);
		for (long end = System.nanoTime() + 5_000_000_000L; log("NativeGame").size() < 2; Thread.sleep(10))
			assertTrue(System.nanoTime() < end);
		((ViewGroup) view.getParent()).removeView(view);
		assertTrue(log("NativeGame").contains("nativeChartboostInitialize[]"));
		assertTrue(log("NativeGame").contains("nativeChartboostCallback[1]"));
		// The single-argument manager has no receiver at first, so the first disable reaches
		// nobody. Once setNotifier names an object and method, the second disable is sent there
		// with code 1, and no further native call is made.
		ChartBoostManager unity = new ChartBoostManager(activity);
		unity.setEnable(false);
		unity.setNotifier("CBObj", "OnCB");
		unity.setEnable(false);
		assertEquals(List.of("UnitySendMessage CBObj OnCB 1"), log("Unity"));
		assertEquals(2, log("NativeGame").size());
	}
}
