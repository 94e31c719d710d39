/*
 * Turns the player's whole Tapjoy point balance into a game reward. requestPointCount asks Tapjoy
 * for the balance, and TapNotifierImpl stores it in gPoint and spends all of it when it is
 * positive. On a successful spend, TapjoySpendPointsNotifierImpl passes that amount to the game on
 * the GL thread and clears gPoint. Failed fetches or spends are ignored and leave gPoint
 * unchanged. requestOffers only opens the offer wall.
 */
package com.daldavel.ad.tapjoy;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.daldavel.nipb2011.adfree.google.global.android.common.MainActivity;
import com.daldavel.wrapper.WrapperUserDefined;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public class TapjoyManager {

	public static final int AD_BANNER_ID 			= 0;
	public static final int AD_RECT_ID 				= AD_BANNER_ID  + 1;
	public static final int AD_DEFAULT_BANNER_ID 	= AD_RECT_ID    + 1;
	public static final int AD_DEFAULT_RECT_ID 		= AD_DEFAULT_BANNER_ID + 1;
	public static final int AD_TAPJOY 		= AD_DEFAULT_RECT_ID + 1;
	
	// 탭조이 포인트
	private volatile int gPoint = 0;

	private final Activity mainActivity;
	private final GLSurfaceView glView;
	
	private final int deviceWidth;
	private final int deviceHeight;
	
	private TapNotifierImpl tapNotifierImpl = new TapNotifierImpl();
	private TapjoySpendPointsNotifierImpl tapjoySpendPointsNotifierImpl = new TapjoySpendPointsNotifierImpl();
	
	static
	{
		// This runs once when the class loads, before any instance exists.
		TapjoyLog.enableLogging(true);
	}
	
	public TapjoyManager(Activity activity, GLSurfaceView view, int _deviceWidth, int _deviceHeight) {
		mainActivity = activity;
		glView = view;
		
		deviceWidth = _deviceWidth;
		deviceHeight = _deviceHeight;
	}
	
	public void requestOffers(Activity activity) {
		TapjoyConnect.getTapjoyConnectInstance(activity).showOffers(activity);
	}
	
	public void requestPointCount(Activity activity) {
		TapjoyConnect.getTapjoyConnectInstance(activity).getTapPoints(tapNotifierImpl);
	}
	private void requestSpendPointCount(Activity activity, int point) {
		TapjoyConnect.getTapjoyConnectInstance(activity).spendTapPoints(point, tapjoySpendPointsNotifierImpl);
	}
	
	class TapNotifierImpl implements TapjoyNotifier {

		public void getUpdatePoints(String currencyName, int pointTotal) {
			gPoint = pointTotal;
			// The spend uses the static MainActivity.mainactivity, not the activity given to
			// requestPointCount. A balance of 30 spends 30, while a balance of 0 spends nothing
			// and the game is never told.
			if(gPoint > 0)requestSpendPointCount(MainActivity.mainactivity, gPoint);
		}
		
		public void getUpdatePointsFailed(String error) {
		}
		
	}
	
	class TapjoySpendPointsNotifierImpl implements TapjoySpendPointsNotifier {

		public void getSpendPointsResponse(String currencyName, int pointTotal) {
			// The spent amount is taken and gPoint reset here, so a later update cannot change
			// it; the game is told on the GL thread, with its other events.
			final int spentPoint = gPoint;
			gPoint = 0;
			glView.queueEvent(new Runnable(){
				public void run() {
					WrapperUserDefined.OnTapjoyUpdatePoints(spentPoint);
				}
			});
		}

		public void getSpendPointsResponseFailed(String error) {
		}
		
	}
}
