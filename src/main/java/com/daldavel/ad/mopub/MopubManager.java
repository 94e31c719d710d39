/*
 * Shows MoPub banner, rectangle, pad-size and interstitial ads in an activity, with fallback
 * default image ads read from assets that a background thread rotates. The constructor reads image
 * and url pairs from a properties asset into three size lists. setMopubID then supplies ad unit
 * ids, and create builds, per size, a full-screen FrameLayout holding a default image view with a
 * MoPub view over it, both hidden. The setVisible methods choose which of the two shows and start
 * or stop the rotation thread, while MoPub callbacks and default-image clicks send numeric codes
 * through mopubCallback to a native method or a notifier. Views, ids and the activity live in
 * static fields shared by every instance, and view work is posted to the UI thread.
 */
package com.daldavel.ad.mopub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mopub.mobileads.MoPubConversionTracker;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubInterstitial.MoPubInterstitialListener;
import com.mopub.mobileads.MoPubView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Registers itself as every MoPub banner and interstitial listener; the visibility constants used
 * by the setVisible methods come from ADType.
 */
public class MopubManager implements
	MoPubView.OnAdWillLoadListener, MoPubView.OnAdLoadedListener,
	MoPubView.OnAdFailedListener, MoPubView.OnAdClosedListener,
	MoPubView.OnAdClickedListener , ADType, MoPubInterstitialListener {

	// **********************************************************************************
	//
	//	MopubManager Version
	//
	public static final int VERSION = 343;
	//
	// **********************************************************************************



	private static Activity mainActivity = null;
	/**
	 * GL view whose queueEvent runs native callbacks on the rendering thread; when null,
	 * mopubCallback calls the native method directly on the caller's thread.
	 */
	private static GLSurfaceView glView = null;

	/**
	 * Chooses the route in mopubCallback: true calls clickAdWidget, false calls
	 * mopubManagerNotifier; setNotifier overwrites it according to whether a notifier is given.
	 */
	private boolean useNative = true;
	private static MopubManagerNotifier mopubManagerNotifier = null;

	/**
	 * Native receiver of result codes such as AD_BANNER_ID or AD_NETWORK_DISCONNECT_BANNER, used
	 * while useNative is true.
	 */
	public static native void clickAdWidget(int param);



	//*******************************************************************
	//
	//	setting value
	//

	private static String MoPub_ID_320x50 = null;
	/**
	 * Like the 320x50 id above, these are stored by setMopubID and read only when create builds a
	 * view, so a later setMopubID does not change a view already built.
	 */
	private static String MoPub_ID_300x250 = null;
	private static String MoPub_ID_728x90 = null;
	private static String MoPub_ID_INTERSTITIAL = null;

	/**
	 * One MoPub view per size, paired with a default image view and both held in a per-size
	 * FrameLayout; being static they are shared by all instances and kept until destroy for that
	 * size nulls them.
	 */
	private static  MoPubView adBanner = null;
	private static  MoPubView adRect = null;
	private static  MoPubView adPad = null;
	private static  DefaultAdView adDefaultBanner = null;
	private static  DefaultAdView adDefaultRect = null;
	private static  DefaultAdView adDefaultPad = null;
	private static  FrameLayout bannerLayout= null;
	private static  FrameLayout rectLayout= null;
	private static  FrameLayout padLayout= null;

	/**
	 * Switched by setLog; LogI writes to logcat only while this is true.
	 */
	private static boolean log = false;
	//
	// **********************************************************************************

	private MoPubInterstitial interstitial = null;
	/**
	 * Static listener slots that setListener fills with the most recently constructed manager, so
	 * the views create builds report to that instance.
	 */
	private static MoPubView.OnAdWillLoadListener  onAdWillLoadListener;
	private static MoPubView.OnAdLoadedListener    onAdLoadedListener;
	private static MoPubView.OnAdFailedListener    onAdFailedListener;
	private static MoPubView.OnAdClosedListener    onAdClosedListener;
	private static MoPubView.OnAdClickedListener	 onAdClickedListener;
	private static MoPubInterstitialListener    mopubInterstitialListener;

	/**
	 * Rotates default images every 10 seconds; it is made by create, so the setVisible methods
	 * that start it need create to have run first.
	 */
	private DefaultAdChanger defaultAdRefreshTimer = null;

	/**
	 * Set when a show is requested before the interstitial is ready; OnInterstitialLoaded then
	 * shows it and clears the flag.
	 */
	private boolean isFullShow = false;
	/**
	 * Network state seen at the last default-image or MoPub click.
	 */
	private boolean isNetwork = false;

	/**
	 * Default images per size, filled by the constructor from the _s, _l and _xl variants of each
	 * configured image name.
	 */
	private ImageList imageListBanner = new ImageList();
	private ImageList imageListRect = new ImageList();
	private ImageList imageListPad = new ImageList();

	/**
	 * Result and view codes; as final ints with constant values they serve as case labels in the
	 * switches below and are the values passed to mopubCallback.
	 */
	public final int AD_BANNER_ID						= 0;
	public final int AD_RECT_ID							= 1;
	public final int AD_PAD_ID							= 2;
	public final int AD_FULL_ID							= 3;
	public final int AD_FULL_LOADED						= 4;
	/**
	 * Ids 21 to 24 tag default image views; offline, OnViewClick maps 21, 22, 23 and 24 to 26, 27,
	 * 29 and 28.
	 */
	public final int AD_DEFAULT_BANNER_ID				= 21;
	public final int AD_DEFAULT_RECT_ID					= 22;
	public final int AD_DEFAULT_PAD_ID					= 23;
	public final int AD_DEFAULT_FULL_ID					= 24;
	public final int AD_NETWORK_DISCONNECT_BANNER		= 26;
	public final int AD_NETWORK_DISCONNECT_RECT			= 27;
	public final int AD_NETWORK_DISCONNECT_FULL			= 28;
	public final int AD_NETWORK_DISCONNECT_PAD			= 29;
	public final int AD_FULL_FAILED						= 30;

	/**
	 * Sets nothing but useNative, so methods that use the static activity need a manager built
	 * with the other constructor first.
	 */
	public MopubManager() {
		useNative = true;
	}

	public MopubManager(Activity _activity, GLSurfaceView _view, boolean _useNative) {
		useNative = _useNative;

		mainActivity = _activity;

		glView = _view;

		Properties properties = loadProperties();
		// ADIMAGE holds comma-separated name,url pairs, e.g. "a,u1,b,u2" gives names a and b with
		// urls u1 and u2; a missing key passes null to StringTokenizer, and an odd token count
		// makes the second nextToken throw.
		String imageStr = properties.getProperty("ADIMAGE");

		StringTokenizer stringTokenizer = new StringTokenizer(imageStr, ",");

		// entries are pairs of image name and click url
		while (stringTokenizer.hasMoreElements()) {
			String imageName = stringTokenizer.nextToken();
			String urlPrefix = stringTokenizer.nextToken();
			// A size whose png is missing gets no entry, so the three lists may differ in length
			// and an index names the same image only within one list.
			Drawable drawable = setUpDefaultAdImage(imageName + "_s");
			if (drawable != null)
				imageListBanner.add(drawable, urlPrefix);
			drawable = setUpDefaultAdImage(imageName + "_l");
			if (drawable != null)
				imageListRect.add(drawable, urlPrefix);
			drawable = setUpDefaultAdImage(imageName + "_xl");
			if (drawable != null)
				imageListPad.add(drawable, urlPrefix);
		}

		// Points the static listener slots at this instance; views built by create afterwards
		// report to it.
		setListener();
		LogI("MoPub Module Version : v" + getVersion());
	}

	/**
	 * Returns an empty Properties after printing the error when the asset cannot be opened; the
	 * stream is closed in finally either way.
	 */
	private Properties loadProperties() {
		Properties properties = new Properties();
		InputStream inputStream = null;
		try {
			inputStream = mainActivity.getAssets().open("common/Advertisement/config.properties");
			properties = new Properties();
			properties.load(inputStream);
		} catch (IOException e) {
			System.err.println("Failed to open microlog property file");
            e.printStackTrace();
		} finally {
            if (inputStream != null) {
            	try {
            		inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
		return properties;
	}

	/**
	 * Opens common/Advertisement/<fileName>.png from assets; returns null when the file cannot be
	 * opened, which the constructor treats as no image of that size.
	 */
	public Drawable setUpDefaultAdImage(String fileName) {
		Drawable img = null;
		InputStream imgStream = null;
		try {
			imgStream = mainActivity.getAssets().open("common/Advertisement/" + fileName + ".png");
		} catch (IOException e) {
			e.printStackTrace();
			return img;
		}
		try {
			img = Drawable.createFromResourceStream(mainActivity.getResources(),
					new TypedValue(), imgStream, null);
		} catch (Exception e) {
			// Fallback when createFromResourceStream throws: decode the same stream as a bitmap
			// marked low density.
			Bitmap bm = BitmapFactory.decodeStream(imgStream);
			bm.setDensity(DisplayMetrics.DENSITY_LOW);
			img = new BitmapDrawable(bm);
		}
		try {
			imgStream.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}

		return img;
	}

	/**
	 * Stops the rotation thread only when it is running and every existing default view is GONE;
	 * with no default views both counts are 0 and it stops too. E.g. banner GONE and rect VISIBLE
	 * gives 2 views and 1 gone, so the thread keeps running and false is returned.
	 */
	private boolean stopDefaultAdTimer() {
		int viewCount = 0;
		int goneCount = 0;

		if (defaultAdRefreshTimer != null && defaultAdRefreshTimer.isRunning()) {
			if (null != adDefaultBanner) {
				viewCount++;
				if (adDefaultBanner.getVisibility() == View.GONE)
					goneCount++;
			}
			if (null != adDefaultRect) {
				viewCount++;
				if (adDefaultRect.getVisibility() == View.GONE)
					goneCount++;
			}
			if (null != adDefaultPad) {
				viewCount++;
				if (adDefaultPad.getVisibility() == View.GONE)
					goneCount++;
			}

			if (viewCount == goneCount) {
				defaultAdRefreshTimer.stop();
				return true;
			}

		}

		return false;
	}

	public static int getVersion() {
		return VERSION;
	}


	/**
	 * Only stores the ids; call before create for each size, since create reads them when it
	 * builds a view.
	 */
	public void setMopubID(
			String adID_320x50,
			String adID_300x250,
			String adID_728x90,
			String adID_Interstitial
			) {
		MoPub_ID_320x50 = adID_320x50;
		MoPub_ID_300x250 = adID_300x250;
		MoPub_ID_728x90 = adID_728x90;
		MoPub_ID_INTERSTITIAL = adID_Interstitial;
	}


	/**
	 * A non-null notifier turns off the native path and null turns it back on, overriding the
	 * constructor's useNative.
	 */
	public void setNotifier(MopubManagerNotifier _mopubManagerNotifier) {
		if (_mopubManagerNotifier != null) {
			useNative = false;
		} else {
			useNative = true;
		}
		mopubManagerNotifier = _mopubManagerNotifier;
	}

	public static void setLog(boolean isEnable) {
		log = isEnable;
	}

	private void setListener() {

		onAdWillLoadListener = MopubManager.this;
		onAdLoadedListener = MopubManager.this;
		onAdFailedListener = MopubManager.this;
		onAdClosedListener = MopubManager.this;
		onAdClickedListener = MopubManager.this;
		mopubInterstitialListener = MopubManager.this;
	}

	/**
	 * Reports an app open to MoPub with the static activity, so a manager must have been
	 * constructed with an activity first.
	 */
	public static void reportAppDownload()
	{
		MoPubConversionTracker mopubTracker = new MoPubConversionTracker();
		mopubTracker.reportAppOpen(mainActivity);
	}

	/**
	 * Moves an already created ad by padding its full-screen layout, on the UI thread; before
	 * create for that size only a log line results.
	 */
	public void setADViewPosition(final int ADSize, final int left, final int top, final int right, final int bottom) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				switch(ADSize) {
				case AD_BANNER_ID:
					if(bannerLayout == null)
						LogI("bannerLayout == null");
					else {
						LogI("setADViewPosition SIZE_320X50");
						bannerLayout.setPadding(left, top, right, bottom);
					}
					break;
				case AD_RECT_ID :
					if(rectLayout == null)
						LogI("rectLayout == null");
					else {
						LogI("setADViewPosition SIZE_300X250");
						rectLayout.setPadding(left, top, right, bottom);
					}
					break;
				case AD_PAD_ID :
					if(padLayout == null)
						LogI("padLayout == null");
					else {
						LogI("SIZE_728X90");
						padLayout.setPadding(left, top, right, bottom);
					}
					break;
				default :
					break;
				}
			}
		});
	}

	/**
	 * Builds the views for one size on the UI thread, once: a second call for the same size finds
	 * the layout set and changes nothing, so its padding is ignored and setADViewPosition must be
	 * used to move it.
	 */
	public void create(final int ADSize, final int left, final int top, final int right, final int bottom) {

		if (defaultAdRefreshTimer == null)
			defaultAdRefreshTimer = new DefaultAdChanger();

		// Start then stop leaves a stopped changer; the setVisible methods start it when a default
		// view is shown.
		defaultAdRefreshTimer.start();
		defaultAdRefreshTimer.stop();



		mainActivity.runOnUiThread(new Runnable() {

			public void run() {

				FrameLayout.LayoutParams layoutParams;
				switch(ADSize)
				{
				case AD_BANNER_ID:

					if( bannerLayout  == null )
					{
						adDefaultBanner = new DefaultAdView(mainActivity, imageListBanner, AD_DEFAULT_BANNER_ID);

						bannerLayout = new FrameLayout(mainActivity);
						// The layout spans the whole content area and padding places the ad inside
						// it, e.g. a top padding of 100 puts the ad 100 px down.
						layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
						mainActivity.addContentView(bannerLayout, layoutParams);
						bannerLayout.setPadding(left, top, right, bottom);
						
						// The default view is added first, so the MoPub view added later is drawn
						// over it when both are visible.
						bannerLayout.addView(adDefaultBanner);

						adDefaultBanner.setVisibility(View.GONE);


						if( adBanner  == null )
						{
							adBanner = new MoPubView(mainActivity);
							adBanner.setAdUnitId(MoPub_ID_320x50);

							adBanner.setOnAdWillLoadListener(onAdWillLoadListener);//MopubManager adListener
							adBanner.setOnAdLoadedListener(onAdLoadedListener);//MopubManager adListener
							adBanner.setOnAdFailedListener(onAdFailedListener);//MopubManager adListener
							adBanner.setOnAdClosedListener(onAdClosedListener);//MopubManager adListener
							adBanner.setOnAdClickedListener(onAdClickedListener);//MopubManager adListener

							// Loading starts while the view is still GONE; OnAdLoaded then turns
							// autorefresh off until setVisibleAdBanner shows it.
							adBanner.loadAd();
							bannerLayout.addView(adBanner);

							adBanner.setVisibility(View.GONE);
						}

					}

					if( bannerLayout  == null )
						LogI("create bannerLayout == null");
					else
						LogI("create bannerLayout != null");

					break;

				case AD_RECT_ID:

					if( rectLayout  == null )
					{
						adDefaultRect = new DefaultAdView(mainActivity, imageListRect, AD_DEFAULT_RECT_ID);
						rectLayout = new FrameLayout(mainActivity);
						layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
						mainActivity.addContentView(rectLayout, layoutParams);
						rectLayout.setPadding(left, top, right, bottom);
						rectLayout.addView(adDefaultRect);

						adDefaultRect.setVisibility(View.GONE);

					if (adRect == null) {
						LogI("new MoPubView for rect.");
						adRect = new MoPubView(mainActivity);
						adRect.setAdUnitId(MoPub_ID_300x250);

						adRect.setOnAdWillLoadListener(onAdWillLoadListener);//MopubManager adListener
						adRect.setOnAdLoadedListener(onAdLoadedListener);//MopubManager adListener
						adRect.setOnAdFailedListener(onAdFailedListener);//MopubManager adListener
						adRect.setOnAdClosedListener(onAdClosedListener);//MopubManager adListener
						adRect.setOnAdClickedListener(onAdClickedListener);//MopubManager adListener

							adRect.loadAd();
							rectLayout.addView(adRect);

							adRect.setVisibility(View.GONE);
						}

						if( rectLayout  == null )
							LogI("create rectLayout == null");
						else
							LogI("create rectLayout != null");
					}

					break;

				case AD_PAD_ID:

					if( padLayout  == null )
					{
						adDefaultPad = new DefaultAdView(mainActivity, imageListPad, AD_DEFAULT_PAD_ID);

						padLayout = new FrameLayout(mainActivity);
						layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
						mainActivity.addContentView(padLayout, layoutParams);
						padLayout.setPadding(left, top, right, bottom);

						padLayout.addView(adDefaultPad);

						adDefaultPad.setVisibility(View.GONE);


						if( adPad  == null )
						{
							adPad = new MoPubView(mainActivity);
							adPad.setAdUnitId(MoPub_ID_728x90);

							adPad.setOnAdWillLoadListener(onAdWillLoadListener);//MopubManager adListener
							adPad.setOnAdLoadedListener(onAdLoadedListener);//MopubManager adListener
							adPad.setOnAdFailedListener(onAdFailedListener);//MopubManager adListener
							adPad.setOnAdClosedListener(onAdClosedListener);//MopubManager adListener
							adPad.setOnAdClickedListener(onAdClickedListener);//MopubManager adListener

							adPad.loadAd();
							padLayout.addView(adPad);

							adPad.setVisibility(View.GONE);
						}

						if( padLayout  == null )
							LogI("create padLayout == null");
						else
							LogI("create padLayout != null");
					}

					break;

				// Built once and loaded at once; OnInterstitialLoaded or OnInterstitialFailed then
				// report AD_FULL_LOADED or AD_FULL_FAILED.
				case AD_FULL_ID:
					if(interstitial == null) {
						isFullShow = false;
						interstitial = new MoPubInterstitial(mainActivity, MoPub_ID_INTERSTITIAL);
						interstitial.load();

						interstitial.setListener(mopubInterstitialListener);//MopubManager adListener
					}
					break;

				default:
					break;
				}

			}
		});

	}

	/**
	 * Reloads the MoPub view of one size directly on the calling thread, without runOnUiThread;
	 * sizes not yet created are skipped, and the interstitial is not reloaded here.
	 */
	public void refreshAdBanner(final int ADSize) {
		LogI("refreshAdBanner(" + ADSize + ")");
		switch(ADSize)
		{
		case AD_BANNER_ID:

			if( adBanner  != null )
			{
				adBanner.loadAd();
			}
			break;

		case AD_RECT_ID:
			if( adRect  != null )
			{
				adRect.loadAd();
			}
			break;

		case AD_PAD_ID:
			if( adPad  != null )
			{
				adPad.loadAd();
			}
			break;

		case AD_FULL_ID:
			LogI("refreshAdBanner(SIZE_FULL) is not supported!");
			break;

		default:
			break;
		}
	}

	/**
	 * On the UI thread: AD_VISIBLE_NONE hides both views and stops rotation if all default views
	 * are now GONE; AD_VISIBLE_BOTH shows the default view with a new image under a live,
	 * autorefreshing MoPub view; AD_VISIBLE_C2SAD shows only the default view. Both showing cases
	 * start the changer, which create must have made.
	 */
	public void setVisibleAdBanner(final int visible) {
		LogI("<Request Task> Banner visible(" + visible + ")");

		mainActivity.runOnUiThread(new Runnable(){
			public void run() {
				switch (visible) {
				case AD_VISIBLE_NONE:
					if (null != adBanner) {
						adBanner.setAutorefreshEnabled(false);
						adBanner.setVisibility(View.GONE);
					}
					if (null != adDefaultBanner) {
						adDefaultBanner.setVisibility(View.GONE);
					}
					stopDefaultAdTimer();
					LogI("[setVisibleAdBanner]visible=false <Execute Task>");
					break;

				case AD_VISIBLE_BOTH:
					if(mainActivity == null) {
						LogI("mainActivity null");
						return;
					}

					if (null != adDefaultBanner) {
						adDefaultBanner.setVisibility(View.VISIBLE);
						// change picks another image only when the list holds more than one.
						adDefaultBanner.change();
					}
					if (null != adBanner) {
						LogI("[setVisibleAdBanner] adBanner!= null");
						adBanner.setVisibility(View.VISIBLE);
						adBanner.setAutorefreshEnabled(true);
					}
					defaultAdRefreshTimer.start();
					LogI("[setVisibleAdBanner]visible=true <Execute Task>");
					break;

				case AD_VISIBLE_C2SAD:
					if (null != adBanner) {
						adBanner.setAutorefreshEnabled(false);
						adBanner.setVisibility(View.GONE);
					}
					if (null != adDefaultBanner) {
						adDefaultBanner.setVisibility(View.VISIBLE);
					}
					defaultAdRefreshTimer.start();
					LogI("[setVisibleAdBanner]visible=false <Execute Task>");
					break;

				default:
					break;
				}
			}});
	}

	/**
	 * Same three states as setVisibleAdBanner, applied to the rectangle views.
	 */
	public void setVisibleAdRect(final int visible) {
		LogI("<Request Task> Rect visible(" + visible + ")");

		mainActivity.runOnUiThread(new Runnable(){
			public void run() {
			switch (visible) {
			case AD_VISIBLE_NONE:
				if (null != adRect) {
					adRect.setAutorefreshEnabled(false);
					adRect.setVisibility(View.GONE);
				}
				if (null != adDefaultRect) {
					adDefaultRect.setVisibility(View.GONE);
				}
				stopDefaultAdTimer();
				LogI("[setVisibleAdRect]visible=false <Execute Task>");
				break;

			case AD_VISIBLE_BOTH:
				if (null != adDefaultRect) {
					adDefaultRect.setVisibility(View.VISIBLE);
					adDefaultRect.change();
				} if (null != adRect) {
					adRect.setVisibility(View.VISIBLE);
					adRect.setAutorefreshEnabled(true);
				}
				defaultAdRefreshTimer.start();
				LogI("[setVisibleAdRect]visible=true <Execute Task>");
				break;

			case AD_VISIBLE_C2SAD:
				if (null != adRect) {
					adRect.setAutorefreshEnabled(false);
					adRect.setVisibility(View.GONE);
				}
				if (null != adDefaultRect) {
					adDefaultRect.setVisibility(View.VISIBLE);
				}
				defaultAdRefreshTimer.start();
				LogI("[setVisibleAdRect]visible=false <Execute Task>");
				break;

			default:
				break;
			}
		}});
	}

	/**
	 * Same three states as setVisibleAdBanner, applied to the pad-size views.
	 */
	public void setVisibleAdPad(final int visible) {
		LogI("<Request Task> Pad visible(" +visible+")");

		mainActivity.runOnUiThread(new Runnable(){
			public void run() {
				switch (visible) {
				case AD_VISIBLE_NONE:
					if (null != adPad) {
						adPad.setAutorefreshEnabled(false);
						adPad.setVisibility(View.GONE);
					}
					if (null != adDefaultPad) {
						adDefaultPad.setVisibility(View.GONE);
					}
					stopDefaultAdTimer();
					LogI("[setVisibleadPad]visible=false <Execute Task>");
					break;

				case AD_VISIBLE_BOTH:
					if (null != adDefaultPad) {
						adDefaultPad.setVisibility(View.VISIBLE);
						adDefaultPad.change();
					}
					if (null != adPad) {
						adPad.setVisibility(View.VISIBLE);
						adPad.setAutorefreshEnabled(true);
					}
					defaultAdRefreshTimer.start();
					LogI("[setVisibleadPad]visible=true <Execute Task>");
					break;

				case AD_VISIBLE_C2SAD:
					if (null != adPad) {
						adPad.setAutorefreshEnabled(false);
						adPad.setVisibility(View.GONE);
					}
					if (null != adDefaultPad) {
						adDefaultPad.setVisibility(View.VISIBLE);
					}
					defaultAdRefreshTimer.start();
					LogI("[setVisibleadPad]visible=false <Execute Task>");
					break;

				default:
					break;
				}
			}});
	}

	/**
	 * Shows the interstitial when ready, sending AD_FULL_LOADED first; otherwise it reloads and
	 * sets isFullShow so OnInterstitialLoaded shows it. Needs create(AD_FULL_ID) first, as
	 * interstitial is used without a null check; AD_VISIBLE_NONE does nothing.
	 */
	public void setVisibleAdFull(final int visible) {
		LogI("setVisibleAdFull(" + visible + ")");

		mainActivity.runOnUiThread(new Runnable(){
			public void run() {
				switch (visible) {
				case AD_VISIBLE_BOTH:
				case AD_VISIBLE_C2SAD:
					if (interstitial.isReady()) {
						mopubCallback(AD_FULL_LOADED);
						interstitial.show();
					} else {
						// show as soon as the interstitial has loaded
						isFullShow = true;
						interstitial.load();
					}
					break;

				default:
					break;
				}
			}});
	}

	private boolean mopubRelease(DefaultAdView defaultAD, MoPubView mopubAD, FrameLayout mopubLayout)
	{
		if(null != defaultAD)
		{
			defaultAD.setVisibility(View.GONE);
			defaultAD = null;
		}

		if( null != mopubAD)
		{
			mopubAD.setVisibility(View.GONE);

			mopubAD.setOnAdWillLoadListener(null);	
			mopubAD.setOnAdLoadedListener(null);	
			mopubAD.setOnAdFailedListener(null);	
			mopubAD.setOnAdClosedListener(null);	
			mopubAD.setOnAdClickedListener(null);

			mopubAD.destroy();
			mopubAD.removeAllViews();
			mopubAD = null;
		}

		if(null != mopubLayout)
		{
			mopubLayout.setVisibility(View.GONE);
			mopubLayout.removeAllViews();
			mopubLayout = null;
		}


		if(defaultAD == null && mopubAD == null && mopubLayout == null)
		{
			return true;
		}

		return false;
	}


	/**
	 * Tears down one size on the UI thread: hides the default view, detaches listeners from and
	 * destroys the MoPub view, and empties the layout, nulling all three so a later create builds
	 * them anew. The layout stays attached to the activity content, hidden and empty.
	 */
	public void destroy(final int ADSize)
	{
		mainActivity.runOnUiThread(new Runnable() {

			public void run() {

				switch(ADSize)
				{
				case AD_BANNER_ID:

					if (null != adDefaultBanner)
					{
						adDefaultBanner.setVisibility(View.GONE);
						adDefaultBanner = null;
					}

					if (null != adBanner)
					{
						adBanner.setVisibility(View.GONE);

						adBanner.setOnAdWillLoadListener(null);
						adBanner.setOnAdLoadedListener(null);
						adBanner.setOnAdFailedListener(null);
						adBanner.setOnAdClosedListener(null);
						adBanner.setOnAdClickedListener(null);

						adBanner.destroy();
						adBanner.removeAllViews();
						adBanner = null;
					}

					if (null != bannerLayout)
					{
						bannerLayout.setVisibility(View.GONE);
						bannerLayout.removeAllViews();
						bannerLayout = null;
					}

					if(adDefaultBanner == null && adBanner == null && bannerLayout == null)
						LogI("Destroy(SIZE_320X50) success!");
					else
						LogI("Destroy(SIZE_320X50) error!");

					break;


				case AD_RECT_ID:

					if (null != adDefaultRect)
					{
						adDefaultRect.setVisibility(View.GONE);
						adDefaultRect = null;
					}

					if (null != adRect)
					{
						adRect.setVisibility(View.GONE);

						adRect.setOnAdWillLoadListener(null);
						adRect.setOnAdLoadedListener(null);
						adRect.setOnAdFailedListener(null);
						adRect.setOnAdClosedListener(null);
						adRect.setOnAdClickedListener(null);

						adRect.destroy();
						adRect.removeAllViews();
						adRect = null;
					}

					if (null != rectLayout)
					{
						rectLayout.setVisibility(View.GONE);
						rectLayout.removeAllViews();
						rectLayout = null;
					}

					if(adDefaultRect == null && adRect == null && rectLayout == null)
						LogI("Destroy(SIZE_300X250) success!");
					else
						LogI("Destroy(SIZE_300X250) error!");

					break;


				case AD_PAD_ID:

					if (null != adDefaultPad)
					{
						adDefaultPad.setVisibility(View.GONE);
						adDefaultPad = null;
					}

					if (null != adPad)
					{
						adPad.setVisibility(View.GONE);

						adPad.setOnAdWillLoadListener(null);
						adPad.setOnAdLoadedListener(null);
						adPad.setOnAdFailedListener(null);
						adPad.setOnAdClosedListener(null);
						adPad.setOnAdClickedListener(null);

						adPad.destroy();
						adPad.removeAllViews();
						adPad = null;
					}

					if (null != padLayout)
					{
						padLayout.setVisibility(View.GONE);
						padLayout.removeAllViews();
						padLayout = null;
					}

					if(adDefaultPad == null && adPad == null && padLayout == null)
						LogI("Destroy(SIZE_728X90) success!");
					else
						LogI("Destroy(SIZE_300X250) error!");

					break;


				case AD_FULL_ID:
					if(interstitial != null)
					{
						interstitial.destroy();
						interstitial.setListener(null);
						interstitial = null;
					}

					if(interstitial == null)
						LogI("Destroy(SIZE_FULL) success!");
					else
						LogI("Destroy(SIZE_FULL) error!");

					break;

				default:
					break;
				}
			}
		});//mainActivity

		// runOnUiThread runs the task at once when called on the UI thread, so this check then
		// sees the nulled views; from another thread it may run before them.
		if (null == adDefaultBanner && null == adDefaultRect && null == adDefaultPad && null != defaultAdRefreshTimer) {
			defaultAdRefreshTimer.stop();
		}
	}


	/**
	 * Logs with tag MoPubManager, only after setLog(true).
	 */
	static public void LogI(String text) {
		if (log)
			Log.i("MoPubManager", text);
    }

	/**
	 * Stops rotation only; MoPub views keep their own autorefresh state.
	 */
	public void pause() {
		LogI("pause");
		if (null != defaultAdRefreshTimer) {
			defaultAdRefreshTimer.stop();
		}
	}

	public void resume() {
		LogI("resume");

		// After pause the changer is not running, so stopDefaultAdTimer returns false and the
		// changer restarts, even with all default views hidden, until a later stopDefaultAdTimer
		// call, as in OnAdLoaded or a NONE visibility, stops it.
		if (null != defaultAdRefreshTimer && !stopDefaultAdTimer()) {
			defaultAdRefreshTimer.start();
		}
	}

	public void start() {
	}

	public void stop() {
	}


	/**
	 * Sends a result code: on the native path through glView.queueEvent so clickAdWidget runs on
	 * the GL thread, or directly when there is no GL view; otherwise to the notifier, skipped when
	 * none is set.
	 */
	public void mopubCallback(final int callback_msg) {
		if (useNative) {
			if (null != glView) {
		        glView.queueEvent(new Runnable() {
		            public void run() {
		                clickAdWidget(callback_msg);
		            }
		        });
			} else {
				clickAdWidget(callback_msg);
			}
		} else {
			if (null != mopubManagerNotifier) {
				mopubManagerNotifier.onMopubResultInUi(callback_msg);
			}
		}
	}

	/**
	 * Reports a default-image click: online it passes viewId through, offline it maps it to a
	 * disconnect code, e.g. 22 becomes 27; any other id offline sends 0, the initial returnVal.
	 */
	private void OnViewClick(int viewId) {
		LogI("OnViewClick : " + viewId);

		int returnVal = 0;
		ConnectivityManager connectivityManager = (ConnectivityManager)mainActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetworkInfo != null) {
			isNetwork = true;
			returnVal = viewId;
		} else {
			isNetwork = false;
			if (viewId == AD_DEFAULT_BANNER_ID) {
				returnVal = AD_NETWORK_DISCONNECT_BANNER;
			} else if (viewId == AD_DEFAULT_RECT_ID) {
				returnVal = AD_NETWORK_DISCONNECT_RECT;
			} else if (viewId == AD_DEFAULT_PAD_ID) {
				returnVal = AD_NETWORK_DISCONNECT_PAD;
			} else if (viewId == AD_DEFAULT_FULL_ID) {
				returnVal = AD_NETWORK_DISCONNECT_FULL;
			}
		}
		mopubCallback(returnVal);
	}

	/**
	 * Only logs, matching the reporting view against each stored view; the default image keeps its
	 * visibility.
	 */
	@Override
	public void OnAdFailed(MoPubView m) {
		if (m.equals(adBanner)) {
			LogI("MoPub, Banner Log : OnAdFailed");
		}
		if (m.equals(adRect)) {
			LogI("MoPub, Rect Log : OnAdFailed");
		}
		if (m.equals(adPad)) {
			LogI("MoPub, Pad Log : OnAdFailed");
		}
	}

	/**
	 * A new ad on a visible MoPub view hides the default image under it; on a hidden view
	 * autorefresh is turned off so it stays idle until shown. Rotation then stops if every default
	 * view is GONE.
	 */
	@Override
	public void OnAdLoaded(MoPubView m) {
		if (m.equals(adBanner)) {
			if (adBanner.getVisibility() == View.VISIBLE)
				adDefaultBanner.setVisibility(View.GONE);
			else
				adBanner.setAutorefreshEnabled(false);
			LogI("MoPub, Banner Log : OnAdLoaded");
		}
		if (m.equals(adRect)) {
			if (adRect.getVisibility() == View.VISIBLE)
				adDefaultRect.setVisibility(View.GONE);
			else
				adRect.setAutorefreshEnabled(false);
			LogI("MoPub, Rect Log : OnAdLoaded");
		}
		if (m.equals(adPad)) {
			if (adPad.getVisibility() == View.VISIBLE)
				adDefaultPad.setVisibility(View.GONE);
			else
				adPad.setAutorefreshEnabled(false);
			LogI("MoPub, adPad Log : OnAdLoaded");
		}

		stopDefaultAdTimer();
	}

	@Override
	public void OnAdWillLoad(MoPubView m, String arg1) {
		if (m.equals(adBanner)) {
			LogI("MoPub, Banner Log : OnAdWillLoad");
		}
		if (m.equals(adRect)) {
			LogI("MoPub, Rect Log : OnAdWillLoad");
		}
		if (m.equals(adPad)) {
			LogI("MoPub, adPad Log : OnAdWillLoad");
		}
	}

	/**
	 * Reports a MoPub click with the view's size code, or the matching disconnect code 26, 27 or
	 * 29 when no active network exists.
	 */
	@Override
	public void OnAdClicked(MoPubView m) {
		ConnectivityManager connectivityManager = (ConnectivityManager)mainActivity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Set from the network state at this click, as OnViewClick does.
		isNetwork = (activeNetworkInfo != null);

		if (m.equals(adBanner)) {
			LogI("MoPub, Banner Log : OnAdClicked");
			if (isNetwork)
				mopubCallback(AD_BANNER_ID);
			else
				mopubCallback(AD_NETWORK_DISCONNECT_BANNER);
		}
		if (m.equals(adRect)) {
			LogI("MoPub, Rect Log : OnAdClicked");
			if (isNetwork)
				mopubCallback(AD_RECT_ID);
			else
				mopubCallback(AD_NETWORK_DISCONNECT_RECT);
		}
		if (m.equals(adPad)) {
			LogI("MoPub, Pad Log : OnAdClicked");
			if (isNetwork)
				mopubCallback(AD_PAD_ID);
			else
				mopubCallback(AD_NETWORK_DISCONNECT_PAD);
		}
	}

	/**
	 * Only logs, for whichever stored view matches.
	 */
	@Override
	public void OnAdClosed(MoPubView m) {
		if (m.equals(adBanner)) {
			LogI("MoPub, Banner Log : OnAdClosed");
		}
		if (m.equals(adRect)) {
			LogI("MoPub, Rect Log : OnAdClosed");
		}
		if (m.equals(adPad)) {
			LogI("MoPub, Pad Log : OnAdClosed");
		}
		if (m.equals(interstitial)) {
			LogI("MoPub, Interstitial Log : OnAdClosed");
		}
	}

	/**
	 * Sends AD_FULL_LOADED on every load; a pending show from setVisibleAdFull is carried out,
	 * then another load is started.
	 */
	@Override
	public void OnInterstitialLoaded() {
		mopubCallback(AD_FULL_LOADED);
		LogI("MoPub, Interstitial Loaded");
		if (isFullShow) {
			interstitial.show();
			isFullShow = false;
			interstitial.load();
		}
	}

	@Override
	public void OnInterstitialFailed() {
		mopubCallback(AD_FULL_FAILED);
		LogI("MoPub, Interstitial Failed");
	}

	/**
	 * Loop that, while running, sleeps 10 seconds then posts a change of every existing default
	 * image to the UI thread.
	 */
	class DefaultAdChanger implements Runnable {
		/**
		 * Thread of the current loop; start replaces it only when it has ended.
		 */
		private Thread thread = null;
		private volatile boolean isRunning = false;
		/**
		 * Pause between image changes, in milliseconds.
		 */
		private int sleepTime = (10 * 1000);

		DefaultAdChanger() {
		}

		/**
		 * A thread is created when none is alive, since a stop ends the loop; the flag is set
		 * first so the new loop runs.
		 */
		public void start() {
			if (!isRunning) {
				isRunning = true;
				if (null == thread || !thread.isAlive()) {
					thread = new Thread(this);
					thread.start();
				}
				LogI("DefaultAdChanger start!");
			}
		}

		/**
		 * Clears the flag and interrupts the sleep so the loop wakes early; it still posts one
		 * more change before it sees the flag and exits.
		 */
		public void stop() {
			if (isRunning) {
				isRunning = false;
				thread.interrupt();
				LogI("DefaultAdChanger stop!");
			}
		}

		public boolean isRunning() {
			return isRunning;
		}

		@Override
		public void run() {
			// isRunning is volatile, so a stop from another thread is seen by this loop.
			while (isRunning) {
				try {
					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mainActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (adDefaultBanner != null)
							adDefaultBanner.change();
						if (adDefaultRect != null)
							adDefaultRect.change();
						if (adDefaultPad != null)
							adDefaultPad.change();
					}
				});
			}
		}

	}

	/**
	 * Shared Random for picking default images; get returns 0 to size-1 and needs size above 0.
	 */
	static class RandomInt {
		static final Random rand = new Random();

		public static int get(int size)
		{
			return rand.nextInt(size);
		}
	}

	/**
	 * Shows one image from its list and opens the matching url when clicked. With an empty list
	 * (no images of its size) it shows none.
	 */
	class DefaultAdView extends ImageView implements View.OnClickListener {
		private int viewId = 0;
		private int index = 0;
		private ImageList list = null;

		public DefaultAdView(Context context, ImageList list, int viewId) {
			super(context);

			this.list = list;
			this.viewId = viewId;

			this.setOnClickListener(this);

			// Starting from index 0, the first image shown is never entry 0 when there are two or
			// more, since a draw equal to the current index is rejected.
			setRandom();

			if (null != list && !list.isEmpty()) {
				super.setImageDrawable(list.getImage(index));
				super.setScaleType(ImageView.ScaleType.FIT_XY);
			} else {
				LogI("default image error( null )!");
			}

		}

		// picks a random index different from the current one, falling back to the next one; an
		// empty list (no images of this size) has none to pick
		private void setRandom() {
			if (null != list && !list.isEmpty()) {
				// Up to 10 draws; with one image every draw equals index 0, and on the 10th the
				// fallback gives (0+1)%1 = 0. With 3 images and index 1, a first draw of 2 is
				// taken at once.
				for (int x = 0; x < 10; x++) {
					int current = index;

					int candidate = RandomInt.get(list.size());

					if (current != candidate) {
						index = candidate;
						break;
					} else {
						if (x == 9)
							index = (++index) % list.size();
					}
				}
			}
		}

		/**
		 * Switches image only with two or more entries; with one, the image set in the constructor
		 * stays.
		 */
		public void change() {
			if (null != list) {
				if (list.size() > 1) {
					setRandom();

					super.setImageDrawable(list.getImage(index));
					super.setScaleType(ImageView.ScaleType.FIT_XY);
				}
			}
		}

		/**
		 * Reports the click through OnViewClick, then opens the url paired with the shown image
		 * with an ACTION_VIEW intent.
		 */
		@Override
		public void onClick(View arg0) {
			OnViewClick(viewId);

			Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(list.getUrl(index)));
			mainActivity.startActivity(marketIntent);
		}

	}

	/**
	 * Vector of image and url pairs kept at one index, so getImage(i) and getUrl(i) describe one
	 * entry; entries must come through add(Drawable, String), as both getters cast every element
	 * to Data.
	 */
	class ImageList extends Vector<Object> {
		private static final long serialVersionUID = 1L;

		private class Data
		{
			Drawable imageRes;
			String url;
			public Data(Drawable res, String _url)
			{
				this.imageRes = res;
				this.url = _url;
			}
		}

		public Drawable getImage(int index)
		{
			return ((Data)this.get(index)).imageRes;
		}

		public String getUrl(int index) {
			return ((Data)this.get(index)).url;
		}

		public void add(Drawable drawableRes, String url) {
			this.add(new Data(drawableRes, url));
		}

	}

}
