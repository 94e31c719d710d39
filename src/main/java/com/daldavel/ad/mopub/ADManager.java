/*
 * Wraps a MopubManager behind static calls so code running on the GL thread can create, place,
 * show and destroy ads. A constructor stores the activity and GL view in static fields, queues the
 * native mopubInitialize on the GL thread when native mode is on, and only then builds adMopub.
 * Most static calls forward to adMopub, so a constructor must run first. Ad sizes and screen size
 * are measured once and cached. Game-space coordinates are scaled to device pixels using the game
 * resolution from setGameResolution, so that resolution must be set before any conversion.
 */
package com.daldavel.ad.mopub;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.mopub.mobileads.MoPub;

public class ADManager implements ADType {
	
	public static final int AD_MOPUB = 0;
	
	// Advertise AD Mopub
	private static String MoPub_ID_320x50 		= null;
	private static String MoPub_ID_300x250 		= null;
	private static String MoPub_ID_728x90 		= null;
	private static String MoPub_ID_INTERSTITIAL = null;

	/**
	 * Shared by every instance, so a later construction replaces the activity and view the static
	 * methods use.
	 */
	private static Activity activity = null;
	private static GLSurfaceView glView = null;

	// Check whether if display size is set 
	private static boolean isSetDisplay = false;
	
	// Game original resolution
	private static int GAME_ORIGINAL_WIDTH = 320;
	private static int GAME_ORIGINAL_HEIGHT = 480;

	// Device resolution
	private static int deviceWidth = 0;
	private static int deviceHeight = 0;

	// Advertise AD size
	private static int adBannerHeight = 0;
	private static int adBannerWidth  = 0;
	private static int adRectHeight   = 0;
	private static int adRectWidth    = 0;
	private static int adPadHeight    = 0;
	private static int adPadWidth     = 0;

	/**
	 * Gates LogI only. Log.w warnings are printed regardless.
	 */
	private static boolean log = false;

	private static boolean useNative = false;

	// Displaymatrics
	static Display display;
	static DisplayMetrics outDisplayMetrics;
	private static float densityLCD;

	// initialize ad classes
	private static MopubManager adMopub = null;

	/**
	 * Always turns native mode on. queueEvent runs the native init on the renderer thread, so it
	 * may run after this constructor returns. Without a view it runs on the calling thread.
	 */
	public ADManager(Activity _activity, GLSurfaceView _view) {
		activity = _activity;
		glView = _view;
		
		useNative = true;

		if (activity != null) {
			if (useNative) {
				if (glView != null) {
					glView.queueEvent(new Runnable() {				
						public void run() {
							ADManager.mopubInitialize();
						}
					});
				} else {
					ADManager.mopubInitialize();
				}
			}
			
			MoPub.setMainActivity(activity);
			adMopub = new MopubManager(activity, glView, true);
		}
	}
	
	/**
	 * With _useNative false, no native init runs and the MopubManager is built with false.
	 */
	public ADManager(Activity _activity, GLSurfaceView _view, boolean _useNative) {
		
		useNative = _useNative;
		
		activity = _activity;
		glView = _view;
		
		if (activity != null) {
			if (useNative) {
				if (glView != null) {
					glView.queueEvent(new Runnable() {				
						public void run() {
							ADManager.mopubInitialize();
						}
					});
				} else {
					ADManager.mopubInitialize();
				}
			}
			
			MoPub.setMainActivity(activity);
			adMopub = new MopubManager(activity, glView, useNative);
		}		
	}
	
	/**
	 * adMopub exists only after a constructor ran with a non-null activity, so setting the
	 * notifier earlier only logs.
	 */
	public void setNotifier(MopubManagerNotifier mopubManagerNotifier) {
		if(adMopub != null)
			adMopub.setNotifier(mopubManagerNotifier);
		else
			LogI("Failed setNotifier! adCreate() is null");
	}

	/**
	 * ADType is ignored. A missing id only logs a warning, and creation is still attempted. An
	 * unknown size does nothing.
	 */
	public static void adCreate(int ADType, int ADSize) {
		LogI("Create AD size : " + ADSize);
		
		setDisplaySize();
		setBannerSize();
		
		switch (ADSize) {
			case SIZE_320X50:
				if (MoPub_ID_320x50 == null) Log.w("ADManager", "Mopub id(320X50) is null");
				adMopub.create(SIZE_320X50, 0, 0, 0, 0);
			break;

			case SIZE_300X250:
				if (MoPub_ID_300x250 == null) Log.w("ADManager", "Mopub id(300X250) is null");
				adMopub.create(SIZE_300X250, 0, 0, 0, 0);
			break;

			case SIZE_728X90:
				if (MoPub_ID_728x90 == null) Log.w("ADManager", "Mopub id(728X90) is null");
				adMopub.create(SIZE_728X90, 0, 0, 0, 0);
			break;

			case SIZE_FULL:
				if (MoPub_ID_INTERSTITIAL == null) Log.w("ADManager", "Mopub id(FULL) is null");
				adMopub.create(SIZE_FULL, 0, 0, 0, 0);
			break;
		}
	}

	public static void reportAppDownload() {
		if (adMopub != null) {
			MopubManager.reportAppDownload();
		}
	}
	
	public static int getVersion() {
		return MopubManager.getVersion();
	}

	/**
	 * Any type other than SIZE_WIDTH returns the height.
	 */
	public static int getScreenSize(int type) {
		// Lazily measures if nothing has been measured yet.
		if ((deviceWidth == 0) || (deviceHeight == 0)) {
			setDisplaySize();
		}

		if (type == SIZE_WIDTH) {
			return deviceWidth;
		} else {
			return deviceHeight;
		}
	}

	/*----------------------------------------------------
	*
	*	Mopub set function
	*
	*------------------------------------------------------*/	

	public static int getSizeAsGameResolution(int type, int size) {
		if (type == SIZE_WIDTH) { // Width
			return getWidthAsGameResolution(size);
		} else { // Height
			return getHeightAsGameResolution(size);
		}
	}

	/**
	 * Multiplies in int before dividing, then rounds half up. Example: game width 320, device
	 * width 1080, width 540 gives 320*540/1080 = 160.0, which becomes 160.
	 */
	public static int getWidthAsGameResolution(int width) {
		float computeWidth = (float) (GAME_ORIGINAL_WIDTH * width) / deviceWidth;
		return (int) (computeWidth + 0.5f);
	}

	public static int getHeightAsGameResolution(int height) {
		float computeHeight = (float) (GAME_ORIGINAL_HEIGHT * height) / deviceHeight;
		return (int) (computeHeight + 0.5f);
	}

	/**
	 * SIZE_FULL and unknown sizes leave both dimensions 0. Example: density 2 gives a banner width
	 * of 640. With SCREEN_GAME on a 1080-wide view and a game width of 320, this returns
	 * 320*640/1080 = 189.6, rounded to 190.
	 */
	public static int getAdSize(int ADSize, int screenType, int sizeType) {
		int resAdSize = 0;
		setDisplaySize();
		setBannerSize();

		int adSizeWidth = 0;
		int adSizeHeight = 0;

		if (ADSize == SIZE_320X50) {
			adSizeWidth = adBannerWidth;
			adSizeHeight = adBannerHeight;
		} else if (ADSize == SIZE_300X250) {
			adSizeWidth = adRectWidth;
			adSizeHeight = adRectHeight;
		} else if (ADSize == SIZE_728X90) {
			adSizeWidth = adPadWidth;
			adSizeHeight = adPadHeight;
		}

		if (sizeType == SIZE_WIDTH) {
			resAdSize = adSizeWidth;
		} else {
			resAdSize = adSizeHeight;
		}

		// SCREEN_DEVICE keeps the pixel value. Any other screen type returns -1.
		if (screenType == SCREEN_GAME) {
			resAdSize = getSizeAsGameResolution(sizeType, resAdSize);
		} else if (screenType == SCREEN_DEVICE) {
		} else {
			// fail
			resAdSize = -1;
		}

		return resAdSize;
	}

	/**
	 * The local flag is stored even when no manager exists yet.
	 */
	public static void setLog(boolean isEnable) {
		log = isEnable;

		if (adMopub != null)
			MopubManager.setLog(isEnable);
		else
			LogI("MopubManager is null");
	}

	/**
	 * Only affects later conversions. Cached device and ad sizes are not recomputed.
	 */
	public static void setGameResolution(int original_width, int original_height) {
		LogI("0317 Game resolution w : " + original_width + ", h : " + original_height);

		GAME_ORIGINAL_WIDTH = original_width;
		GAME_ORIGINAL_HEIGHT = original_height;
	}

	/**
	 * Stores one id, then pushes all four, so ids never set are passed as null. An unknown size
	 * changes nothing but still pushes.
	 */
	public static void setMopubID(int ADSize, String id) {
		LogI("setMopubID(ADSize, id) : " + ADSize + ", " + id);

		switch (ADSize) {
			case SIZE_320X50:
				MoPub_ID_320x50 = id;
				break;
			case SIZE_300X250:
				MoPub_ID_300x250 = id;
				break;
			case SIZE_728X90: 
				MoPub_ID_728x90 = id;
				break;
			case SIZE_FULL:
				MoPub_ID_INTERSTITIAL = id;
				break;
		}

		adMopub.setMopubID(MoPub_ID_320x50, MoPub_ID_300x250, MoPub_ID_728x90, MoPub_ID_INTERSTITIAL);
	}

	public static void setMopubID(String smallId, String mediumId, String largeId, String fullId) {
		LogI("setMopubID");		

		MoPub_ID_320x50 = smallId;
		MoPub_ID_300x250 = mediumId;
		MoPub_ID_728x90 = largeId;
		MoPub_ID_INTERSTITIAL = fullId;

		adMopub.setMopubID(smallId, mediumId, largeId, fullId);
	}

	/*----------------------------------------------------
	*
	*	Advertiser private function
	*
	*---------------------------------------------------*/

	private static void setDisplaySize() {
		// Measures only while a dimension is still 0. Once both are nonzero they are never
		// re-read, so a later resize or rotation is not picked up.
		if ((deviceWidth == 0) || (deviceHeight == 0)) {
			if ((glView != null) && (glView.getWidth() > 0) && (glView.getHeight() > 0)) {
				// The GL view's size is preferred because ads are laid out over it rather than
				// over the whole display; a view not laid out yet has none, so the display's is used.
				deviceWidth = glView.getWidth();
				deviceHeight = glView.getHeight();
			} else {
				// Fallback when the view has not been laid out yet, or when there is no view.
				display = activity.getWindowManager().getDefaultDisplay();
				deviceWidth = display.getWidth();
				deviceHeight = display.getHeight();
			}
		}
	}

	private static void setBannerSize() {
		// The static flag makes this run once per process, so a later density change is not
		// reflected.
		if (!isSetDisplay) {
			outDisplayMetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(outDisplayMetrics);
			densityLCD = outDisplayMetrics.density;
	
			// The int cast truncates. Example: density 1.5 gives 320*1.5 = 480 and 50*1.5 = 75.
			adBannerWidth = (int)(320 * densityLCD);
			adBannerHeight = (int)(50 * densityLCD);
			adRectWidth = (int)(300 * densityLCD);
			adRectHeight = (int)(250 * densityLCD);
			adPadWidth = (int)(728 * densityLCD);
			adPadHeight = (int)(90 * densityLCD);

			isSetDisplay = true;
		}
	}

	/**
	 * Treats x and y as an anchor point and align as the point of the ad placed on it. It hands
	 * adMopub left and top offsets plus right and bottom margins measured from the far edges. It
	 * relies on device and ad sizes cached by an earlier adCreate or getAdSize call, since it does
	 * not measure them itself.
	 */
	public static void setAdProperty(int ADType, int ADSize, int screenType, int x, int y, int align, int orientationType) {
		LogI("setAdProperty() - ADSize : " + ADSize + ", screenType : " + screenType + ", x : " + x + ", y : " + y
			+ ", align : " + align + ", orientationType : " + orientationType);

		int adWidth = 0;
		int adHeight = 0;
		if (screenType == SCREEN_GAME) {
			LogI("setAdProperty() - SCREEN_GAME - original width : " + GAME_ORIGINAL_WIDTH + ", original height : " + GAME_ORIGINAL_HEIGHT);
			// Example: a 1080x1920 view with a 320x480 game maps (160, 480) to (540, 1920).
			x = (int)(((float) (deviceWidth * x) / GAME_ORIGINAL_WIDTH) + 0.5f);
			y = (int)(((float) (deviceHeight * y) / GAME_ORIGINAL_HEIGHT) + 0.5f);
		}

		switch (ADSize) {
			case SIZE_320X50:
				adWidth = adBannerWidth;
				adHeight = adBannerHeight;
				break;
			case SIZE_300X250:
				adWidth = adRectWidth;
				adHeight = adRectHeight;
				break;
			case SIZE_728X90: 
				adWidth = adPadWidth;
				adHeight = adPadHeight;
				break;
			case SIZE_FULL:
				// A full-screen ad spans the measured view, so its margins come out 0 when
				// anchored at 0,0 with ALIGN_LT.
				adWidth = deviceWidth;
				adHeight = deviceHeight;
				break;
		}

		int left = x;
		int top = y;
		switch (align) {
			case ALIGN_LT: case ALIGN_LC: case ALIGN_LB:
				break;
			case ALIGN_CT: case ALIGN_CC: case ALIGN_CB:
				// adWidth / 2 is integer division before the rounding add. Example: x 540 and
				// width 480 give left 300.
				left = (int)(x - (adWidth / 2) + 0.5f);
				break;
			case ALIGN_RT: case ALIGN_RC: case ALIGN_RB:
				left = x - adWidth;
				break;
		}

		switch (align) {
			case ALIGN_LT: case ALIGN_CT: case ALIGN_RT:
				break;
			case ALIGN_LC: case ALIGN_CC: case ALIGN_RC:
				// An odd height drops the half pixel. Example: y 1000 and height 75 give top 1000
				// - 37 = 963.
				top = (int)(y - (adHeight / 2) + 0.5f);
				break;
			case ALIGN_LB: case ALIGN_CB: case ALIGN_RB:
				top = y - adHeight;
				break;
		}

		// Margins from the far edges. Example: left 300 and width 480 on a 1080 view give right
		// 300. ALIGN_CB at y 1920 with height 75 gives top 1845 and bottom 0. An ad extending past
		// an edge yields a negative margin.
		int right = deviceWidth - (left + adWidth);
		int bottom = deviceHeight - (top + adHeight);
		adMopub.setADViewPosition(ADSize, left, top, right, bottom);
	}

	public static void refreshAdBanner(int ADSize) {
		adMopub.refreshAdBanner(ADSize);
	}

	/**
	 * ADType is ignored, as in the other setVisible methods.
	 */
	public static void setVisibleAdBanner(int ADType, int visible) {
		LogI("setVisibleAdBanner()");
		adMopub.setVisibleAdBanner(visible);
	}

	public static void setVisibleAdRect(int ADType, int visible) {		
		LogI("setVisibleAdRect()");
		adMopub.setVisibleAdRect(visible);
	}

	public static void setVisibleAdPad(int ADType, int visible) {
		LogI("setVisibleAdPad()");
		adMopub.setVisibleAdPad(visible);
	}

	public static void setVisibleAdFull(int ADType, int visible) {
		LogI("setVisibleAdFull()");
		adMopub.setVisibleAdFull(visible);
	}

	/*----------------------------------------------------
	*
	*	State Handling
	*
	*---------------------------------------------------*/

	public void start() {
		// The lifecycle methods forward to adMopub and need a constructor to have created it.
		LogI("start");
		adMopub.start();
	}

	public void stop() {
		LogI("stop()");
		adMopub.stop();
	}

	public void resume() {		
		LogI("resume()");
		adMopub.resume();
	}

	public void pause() {
		LogI("pause()");
		adMopub.pause();
	}

	/*----------------------------------------------------
	*
	*	Advertiser destroy
	*
	*---------------------------------------------------*/


	public static void destroy(int ADSize) {
		LogI("Ad destroy(" + ADSize + ")");
		// Unknown sizes are ignored.
		switch (ADSize) {
			case SIZE_320X50:
				adMopub.destroy(SIZE_320X50);
				break;
			case SIZE_300X250:
				adMopub.destroy(SIZE_300X250);
				break;
			case SIZE_728X90:
				adMopub.destroy(SIZE_728X90);
				break;
			case SIZE_FULL:
				adMopub.destroy(SIZE_FULL);
				break;
		}
	}

	private static void LogI(String msg) {
		if (log)
			Log.i("ADManager", msg);
	}
	
	/**
	 * Implemented in native code. The constructors call it on the GL thread when a view is given.
	 */
	public static native void mopubInitialize();
}
