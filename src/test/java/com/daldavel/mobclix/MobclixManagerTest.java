/*
 * Tests MobclixManager as driven through WrapperUserDefined and its SDK listener methods. Fallback
 * buttons and SDK ad views are placed in two FrameLayouts of MainActivity. Each layout's padding
 * sets where an ad sits, computed from game coordinates and a hotspot index. Fallback clicks open
 * market links and rotate images. Clicks reach native code on another thread and are awaited
 * through the NativeGame log. The listener test checks which load failures hide a view and which
 * switch to the default ad.
 */
package com.daldavel.mobclix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.daldavel.nipb2011.adfree.google.global.android.common.MainActivity;
import com.daldavel.nipb2011.adfree.google.global.android.common.R;
import com.daldavel.wrapper.WrapperUserDefined;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import game.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MobclixManagerTest {
	MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	FrameLayout bannerLayout = activity.findViewById(R.id.MobclixAdBannerLayout);
	/**
	 * The manager adds its fallback button as child 0 and the SDK view as child 1 of these
	 * layouts.
	 */
	FrameLayout rectLayout = activity.findViewById(R.id.MobclixAdRectLayout);

	/**
	 * Polls for up to 250 × 20 ms, because click reports reach native code off the test thread.
	 */
	void awaitNative(String call) throws InterruptedException {
		for (int wait = 0; ShadowLog.getLogsForTag(NativeGame.TAG).stream().noneMatch(item -> item.msg.equals(call)); wait++) {
			assertTrue("no " + call, wait < 250);
			Thread.sleep(20);
		}
	}

	/**
	 * Returns the resource id the view's background drawable was created from, which identifies
	 * the fallback image shown.
	 */
	int imageOf(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	@Test
	public void bannerShowsRotatingFallbackAndReportsClicks() throws Exception {
		WrapperUserDefined.ADCreate(MobclixManager.AD_BANNER_ID);
		// A second create of the same ad adds nothing, so the layout still has only the hidden
		// fallback.
		WrapperUserDefined.ADCreate(MobclixManager.AD_BANNER_ID);
		assertEquals(1, bannerLayout.getChildCount());
		Button fallback = (Button) bannerLayout.getChildAt(0);
		assertEquals(View.GONE, fallback.getVisibility());
		assertEquals(R.drawable.hb3d_s, imageOf(fallback));

		// Showing the banner adds the SDK view after the main looper runs, and clears
		// adUseDefaultBanner.
		WrapperUserDefined.SetVisibleAdBanner(true);
		shadowOf(Looper.getMainLooper()).idle();
		View banner = bannerLayout.getChildAt(1);
		assertTrue(banner instanceof MobclixMMABannerXLAdView);
		assertEquals(View.VISIBLE, fallback.getVisibility());
		assertFalse(activity.mobclixManager.adUseDefaultBanner);

		fallback.performClick();
		// Fallback and SDK-view clicks are reported with different arguments: [2, true] for the
		// fallback here and [0, false] for the banner.
		awaitNative("OnAdClick[2, true]");
		assertEquals("market://details?id=com.example.app1", shadowOf(activity).getNextStartedActivity().getDataString());
		banner.performClick();
		awaitNative("OnAdClick[0, false]");

		// Hiding the banner also moves the fallback to its next image, and the next click opens
		// the next app's link.
		WrapperUserDefined.SetVisibleAdBanner(false);
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(R.drawable.sliceit_s, imageOf(fallback));
		WrapperUserDefined.SetVisibleAdBanner(true);
		fallback.performClick();
		assertEquals("market://details?id=com.example.app2", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void destroyedAdsAreCreatedAndShownAgain() {
		MobclixManager manager = activity.mobclixManager;
		manager.create(MobclixManager.AD_RECT_ID);
		manager.setVisibleAdRect(true);
		// Destroy removes every child, and create rebuilds the fallback at index 0 and the SDK
		// view at index 1.
		manager.destroy();
		assertEquals(0, rectLayout.getChildCount());
		manager.create(MobclixManager.AD_RECT_ID);
		manager.setVisibleAdRect(true);
		assertEquals(2, rectLayout.getChildCount());
		assertEquals(View.VISIBLE, rectLayout.getChildAt(0).getVisibility());
		assertTrue(rectLayout.getChildAt(1) instanceof MobclixIABRectangleMAdView);
	}

	void assertOnScreen(View view, int left, int top, int width, int height) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		assertArrayEquals(new int[] {left, top, width, height}, new int[] {at[0], at[1], view.getWidth(), view.getHeight()});
	}

	@Test
	public void locationPlacesTheHotspotInDevicePixels() {
		WrapperUserDefined.ADCreate(MobclixManager.AD_RECT_ID);
		WrapperUserDefined.ADCreate(MobclixManager.AD_BANNER_ID);
		// Before any location call the rect layout is padded 10 left and 88 top.
		assertEquals(10, rectLayout.getPaddingLeft());
		assertEquals(88, rectLayout.getPaddingTop());
		// Hotspot 4 is the centre: device 320x470, game 160x235, point (80, 100) -> (160, 200).
		WrapperUserDefined.ADSetLocation(MobclixManager.AD_RECT_ID, 160, 235, 80, 100, 4);
		// The rect is 300x250, so the centre hotspot subtracts half of each: 160 - 150 = 10 and
		// 200 - 125 = 75.
		assertEquals(160 - 150, rectLayout.getPaddingLeft());
		assertEquals(200 - 125, rectLayout.getPaddingTop());
		assertEquals(View.GONE, rectLayout.getChildAt(0).getVisibility());
		// Hotspot 8 is the bottom-right corner, and any type but the rect is the banner.
		WrapperUserDefined.ADSetLocation(7, 160, 235, 160, 235, 8);
		assertEquals(320 - 320, bannerLayout.getPaddingLeft());
		assertEquals(470 - 50, bannerLayout.getPaddingTop());
		// The quotient by 3 counts half-widths across and the remainder half-heights down.
		WrapperUserDefined.ADSetLocation(MobclixManager.AD_RECT_ID, 320, 470, 10, 250, 2);
		// Hotspot 2 gives quotient 0 and remainder 2. Point (10, 250) on an unscaled 320x470 game
		// becomes left 10 - 0 = 10 and top 250 - 2 × 125 = 0.
		assertEquals(10, rectLayout.getPaddingLeft());
		assertEquals(0, rectLayout.getPaddingTop());

		// On the full screen each fallback keeps its image's size where the padding puts it.
		WrapperUserDefined.ADSetLocation(MobclixManager.AD_RECT_ID, 320, 480, 160, 240, 4);
		WrapperUserDefined.SetVisibleAdBanner(true);
		WrapperUserDefined.SetVisibleAdRect(true);
		shadowOf(Looper.getMainLooper()).idle();
		// On a 320x480 game the centre (160, 240) scales to (160, 235) on the 470-high device.
		// That puts the rect at 160 - 150 = 10 and 235 - 125 = 110. The banner stays at the 420
		// top set earlier.
		assertOnScreen(rectLayout.getChildAt(0), 10, 110, 300, 250);
		assertOnScreen(bannerLayout.getChildAt(0), 0, 420, 320, 50);
	}

	@Test
	public void sdkListenerRules() {
		MobclixManager manager = activity.mobclixManager;
		MobclixAdView rect = new MobclixIABRectangleMAdView(activity);
		MobclixAdView banner = new MobclixMMABannerXLAdView(activity);
		// After failures with -503, 0 and -999999 both default flags are set and the rect is still
		// visible. A further failure with code 0 hides the rect, while the banner stays visible.
		manager.onFailedLoad(rect, -503);
		manager.onFailedLoad(banner, 0);
		manager.onFailedLoad(rect, -999999);
		assertTrue(manager.adUseDefaultRect && manager.adUseDefaultBanner);
		assertEquals(View.VISIBLE, rect.getVisibility());
		manager.onFailedLoad(rect, 0);
		assertEquals(View.GONE, rect.getVisibility());
		manager.onFailedLoad(banner, 0);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// A successful banner load clears only the banner's default flag. Three more failures do
		// not hide the banner.
		manager.onSuccessfulLoad(banner);
		assertFalse(manager.adUseDefaultBanner);
		assertTrue(manager.adUseDefaultRect);
		for (int failure = 0; failure < 3; failure++)
			manager.onFailedLoad(banner, 0);
		assertEquals(View.VISIBLE, banner.getVisibility());

		// Of the codes tried, only -10100 makes onOpenAllocationLoad return true.
		assertTrue(manager.onOpenAllocationLoad(rect, -10100));
		assertFalse(manager.onOpenAllocationLoad(rect, -750));
		assertFalse(manager.onOpenAllocationLoad(rect, 0));
	}
}
