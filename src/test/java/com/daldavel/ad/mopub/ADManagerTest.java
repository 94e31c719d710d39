/*
 * Robolectric tests that drive ADManager through its static calls and check the results in three
 * places: the layouts it adds to the activity's content, the lines logged under the MoPub and
 * NativeGame tags, and the activities it starts. Each test builds a fresh activity. Because the
 * calls are static, tearDown destroys sizes 0 to 3 and puts the game resolution back to 320x480,
 * so no layout or ad carries over into the next test. Each ad layout holds its default image as
 * child 0 and its MoPubView as child 1.
 */
package com.daldavel.ad.mopub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import java.util.*;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** MoPub ads through ADManager's statics, on a plain activity (display 320x470, mdpi). */
@RunWith(RobolectricTestRunner.class)
public class ADManagerTest implements ADType {
	static final int V = View.VISIBLE, G = View.GONE;
	ActivityController<Activity> c;
	Activity a;

	@Before public void setUp() {
		c = Robolectric.buildActivity(Activity.class).setup();
		a = c.get();
	}

	@After public void tearDown() {
		// Destroyed before the activity so the ads are gone while their views still exist.
		for (int s = 0; s < 4; s++) ADManager.destroy(s);
		ADManager.setGameResolution(320, 480);
		c.pause().stop().destroy();
	}

	/**
	 * Layouts are numbered in the order adCreate added them; a destroyed layout keeps its slot.
	 */
	ViewGroup lay(int i) { return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(i); }

	static List<String> log(String tag) {
		List<String> l = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag(tag)) l.add(i.msg);
		return l;
	}

	/**
	 * Polls every 10 ms for up to 5 s, since with a GL view the native calls arrive on the GL
	 * thread and not on the test thread.
	 */
	static void await(String msg) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !log("NativeGame").contains(msg); Thread.sleep(10))
			assertTrue(msg + " never reached native", System.currentTimeMillis() < end);
	}

	static void vis(ViewGroup l, int def, int ad) {
		assertEquals("default image", def, l.getChildAt(0).getVisibility());
		assertEquals("MoPubView", ad, l.getChildAt(1).getVisibility());
	}

	static int[] pad(View v) { return new int[] {v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()}; }

	/**
	 * Runs the main looper's queued tasks; loads, refreshes and waiting shows take effect only
	 * here.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	@Test public void bannerIsCreatedPositionedShownAndItsDefaultImageClicked() {
		new ADManager(a, null, true);
		ADManager.setMopubID("b", "r", "p", "f");
		ADManager.adCreate(ADManager.AD_MOPUB, SIZE_320X50);
		assertTrue(log("MoPub").contains("setAdUnitId b"));
		// Bottom-centre at (160, 470) for a 320x50 ad on the 320x470 display: left 160 - 160 = 0,
		// top 470 - 50 = 420, giving padding {0, 420, 0, 0}.
		ADManager.setAdProperty(0, SIZE_320X50, SCREEN_DEVICE, 160, 470, ALIGN_CB, 0);
		ADManager.setVisibleAdBanner(0, AD_VISIBLE_BOTH);
		ViewGroup l = lay(0);
		assertArrayEquals(new int[] {0, 420, 0, 0}, pad(l));
		vis(l, V, V);
		assertNotNull(((ImageView) l.getChildAt(0)).getDrawable());
		l.getChildAt(0).performClick();
		// Native code sees the initialize call first, then code 21 for the default image click.
		assertEquals(Arrays.asList("mopubInitialize[]", "clickAdWidget[21]"), log("NativeGame"));
		String url = shadowOf(a).getNextStartedActivity().getDataString();
		// Either link may be the one opened, so both are accepted.
		assertTrue(url, url.equals("market://search?q=pub:DaldaVel") || url.equals("http://bridge.example/redirect/r.c2s?g=445"));
		ADManager.reportAppDownload();
		assertTrue(log("MoPub").contains("reportAppOpen " + a.getPackageName()));
	}

	@Test public void alignmentAndGameUnitsSetTheLayoutPadding() {
		new ADManager(a, null, false);
		ADManager.adCreate(0, SIZE_300X250);
		// al % 3 picks the column and al / 3 the row. For a 300x250 ad at (160, 235), left is 160
		// minus 0, 150 or 300, and top is 235 minus 0, 125 or 250; right and bottom make up the
		// spare 20 and 220.
		int[] left = {160, 10, -140}, top = {235, 110, -15};
		for (int al = 0; al < 9; al++) {
			ADManager.setAdProperty(0, SIZE_300X250, SCREEN_DEVICE, 160, 235, al, 0);
			int x = left[al % 3], y = top[al / 3];
			assertArrayEquals("align " + al, new int[] {x, y, 20 - x, 220 - y}, pad(lay(0)));
		}
		ADManager.setGameResolution(640, 940);
		// In game units on a 640x940 game, (321, 470) halves to (160.5, 235). Centred, the 300x250
		// ad leaves 10.5 on the left, asserted as 11, with the other 9 on the right.
		ADManager.setAdProperty(0, SIZE_300X250, SCREEN_GAME, 321, 470, ALIGN_CC, 0);
		assertArrayEquals(new int[] {11, 110, 9, 110}, pad(lay(0)));
	}

	/** Measured from the display while the game's GL view is not laid out yet. */
	@Test public void adAndScreenSizesInDeviceAndGameUnits() throws Exception {
		for (String side : new String[] {"deviceWidth", "deviceHeight"}) {	// nothing measured yet, as at the game's start
			// Zeroing the stored device size makes ADManager measure it again, and the measurement
			// gives 320x470.
			java.lang.reflect.Field size = ADManager.class.getDeclaredField(side);
			size.setAccessible(true);
			size.setInt(null, 0);
		}
		new ADManager(a, new GLSurfaceView(a), false);
		ADManager.setGameResolution(321, 940);
		// Each row is size, screen, side and expected value. 301 is 300 scaled by 321/320 (300.94)
		// and rounded; 500 is 250 doubled by 940/470. A full-screen size gives 0, and screen code
		// 2 gives -1.
		int[][] cases = {{SIZE_320X50, SCREEN_DEVICE, SIZE_WIDTH, 320}, {0, 1, 1, 50}, {1, 1, 0, 300}, {1, 1, 1, 250},
			{2, 1, 0, 728}, {2, 1, 1, 90}, {1, SCREEN_GAME, 0, 301}, {1, 0, 1, 500}, {SIZE_FULL, 1, 0, 0}, {0, 2, 0, -1}};
		for (int[] k : cases) assertEquals(Arrays.toString(k), k[3], ADManager.getAdSize(k[0], k[1], k[2]));
		assertEquals(320, ADManager.getScreenSize(SIZE_WIDTH));
		assertEquals(470, ADManager.getScreenSize(SIZE_HEIGHT));
	}

	@Test public void clicksWithoutNetworkReportDisconnectCodesAndStillOpenTheLink() {
		new ADManager(a, null, true);
		// With no active network the clicks report 26, 27 and 29 rather than the connected codes,
		// yet a link still opens.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		for (int s = 0; s < 3; s++) ADManager.adCreate(0, s);
		ADManager.setVisibleAdRect(0, AD_VISIBLE_C2SAD);
		ADManager.setVisibleAdPad(0, AD_VISIBLE_BOTH);
		vis(lay(1), V, G);
		vis(lay(2), V, V);
		for (int s = 0; s < 3; s++) lay(s).getChildAt(0).performClick();
		// This MoPubView was never shown, and its click reports the same 26 as its layout's
		// default image.
		lay(0).getChildAt(1).performClick();
		assertEquals(Arrays.asList("mopubInitialize[]", "clickAdWidget[26]", "clickAdWidget[27]", "clickAdWidget[29]",
			"clickAdWidget[26]"), log("NativeGame"));
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}

	@Test public void resultsGoToTheNotifierOrNativelyOnTheGlThread() throws Exception {
		GLSurfaceView gl = new GLSurfaceView(a);
		gl.setRenderer(new GLSurfaceView.Renderer() {
			public void onSurfaceCreated(GL10 g, EGLConfig e) {}
			public void onSurfaceChanged(GL10 g, int w, int h) {}
			public void onDrawFrame(GL10 g) {}
		});
		// The GL view is laid out at 320x470 before ADManager is built on it, so the initialize
		// call can reach native code.
		a.setContentView(gl, new ViewGroup.LayoutParams(320, 470));
		idle();
		ADManager ad = new ADManager(a, gl);
		await("mopubInitialize[]");
		ADManager.adCreate(0, SIZE_320X50);
		ADManager.setVisibleAdBanner(0, AD_VISIBLE_BOTH);
		View def = lay(1).getChildAt(0);
		lay(1).getChildAt(1).performClick();
		await("clickAdWidget[0]");
		List<Integer> got = new ArrayList<>();
		// With a notifier set, the click code 21 goes to it at once and not to native code. After
		// the notifier is cleared, the next click reaches native code, so 21 is logged once in
		// all.
		ad.setNotifier(got::add);
		def.performClick();
		assertEquals(Arrays.asList(21), got);
		ad.setNotifier(null);
		def.performClick();
		await("clickAdWidget[21]");
		assertEquals(1, Collections.frequency(log("NativeGame"), "clickAdWidget[21]"));
	}

	@Test public void showModesAndALoadedAdHidingTheDefaultImage() {
		new ADManager(a, null, false);
		ADManager.setMopubID(SIZE_320X50, "b");
		ADManager.adCreate(0, SIZE_320X50);
		ViewGroup l = lay(0);
		vis(l, G, G);
		idle();
		// The ad loads even while its layout is hidden, but with autorefresh off.
		assertTrue("loaded while hidden", log("MoPub").contains("setAutorefreshEnabled false adUnitId=b"));
		ADManager.setVisibleAdBanner(0, AD_VISIBLE_C2SAD);
		vis(l, V, G);
		ADManager.setVisibleAdBanner(0, AD_VISIBLE_BOTH);
		vis(l, V, V);
		// After a refresh loads an ad, the default image hides and the MoPubView shows.
		ADManager.refreshAdBanner(SIZE_320X50);
		idle();
		vis(l, G, V);
		ADManager.setVisibleAdBanner(0, AD_VISIBLE_NONE);
		vis(l, G, G);
	}

	@Test public void interstitialShowsWhenLoadedOrAtOnceAndReportsFailure() {
		new ADManager(a, null, true);
		ADManager.setMopubID(SIZE_FULL, "f");
		ADManager.adCreate(0, SIZE_FULL);
		// Mode 1 waits for the load and shows only when the looper runs. Mode 2, with the ad
		// already loaded, shows at once. Both report code 4.
		ADManager.setVisibleAdFull(0, 1);
		String show = "interstitial show adUnitId=f ready=true";
		assertFalse(log("MoPub").contains(show));
		idle();
		assertEquals(1, Collections.frequency(log("MoPub"), show));
		assertTrue(log("NativeGame").contains("clickAdWidget[4]"));
		ShadowLog.clear();
		ADManager.setVisibleAdFull(0, 2);
		assertEquals(Arrays.asList(show), log("MoPub"));
		assertEquals(Arrays.asList("clickAdWidget[4]"), log("NativeGame"));
		ADManager.destroy(SIZE_FULL);
		// With no unit id the load fails, and native code gets 30.
		ADManager.setMopubID(SIZE_FULL, null);
		ADManager.adCreate(0, SIZE_FULL);
		idle();
		assertTrue(log("NativeGame").contains("clickAdWidget[30]"));
	}

	@Test public void destroyRemovesOnlyItsSizeAndCreateAgainRebuilds() {
		new ADManager(a, null, false);
		ADManager.setMopubID("b", "r", null, null);
		ADManager.adCreate(0, SIZE_320X50);
		ADManager.adCreate(0, SIZE_300X250);
		// Creating the same size again adds no layout, so two remain.
		ADManager.adCreate(0, SIZE_300X250);
		ViewGroup content = a.findViewById(android.R.id.content);
		assertEquals(2, content.getChildCount());
		ADManager.destroy(SIZE_320X50);
		assertEquals(G, lay(0).getVisibility());
		assertEquals(0, lay(0).getChildCount());
		assertEquals(2, lay(1).getChildCount());
		assertTrue(log("MoPub").contains("destroy adUnitId=b"));
		ADManager.adCreate(0, SIZE_320X50);
		assertEquals(3, content.getChildCount());
		assertEquals(2, lay(2).getChildCount());
	}

	/** A size with no images of its own gets a default view that shows none. */
	@Test public void defaultViewOfASizeWithoutImagesIsEmpty() {
		new ADManager(a, null, false);
		MopubManager manager = new MopubManager(a, null, false);
		assertNull(manager.new DefaultAdView(a, manager.new ImageList(), 23).getDrawable());
	}

	/** The shown default image rotates: the changer runs again after create has started and stopped it. */
	@Test public void shownDefaultImageRotatesEveryTenSeconds() throws Exception {
		new ADManager(a, null, false);
		ADManager.adCreate(0, SIZE_320X50);
		ADManager.setVisibleAdBanner(0, AD_VISIBLE_C2SAD);
		ImageView def = (ImageView) lay(0).getChildAt(0);
		Object last = def.getDrawable();
		// a change in the first seconds can only be the one create's start/stop may post
		for (long start = System.currentTimeMillis(), t = 0; ; Thread.sleep(50)) {
			t = System.currentTimeMillis() - start;
			assertTrue("default image not rotated in 15 s", t < 15000);
			idle();
			if (def.getDrawable() != last) {
				// Only a change after 5 s counts as a rotation; an earlier change just resets the
				// baseline. The 15 s limit fails the test if the 10 s change never comes.
				if (t > 5000) break;
				last = def.getDrawable();
			}
		}
	}
}
