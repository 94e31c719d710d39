/*
 * Wraps the shared ChartBoost SDK object to load interstitial ads and turns its delegate events
 * into integer result codes. The constructor decides where codes go. With a Java notifier,
 * callback posts each code to that notifier on the UI thread. The single-argument constructor
 * passes the manager itself as that notifier, so onChartboostResultInUi forwards codes to Unity
 * once setNotifier names a target. With no notifier, native code is initialized and receives every
 * code through nativeChartboostCallback. pause and resume set a flag that decides whether
 * setEnable(false) can cancel.
 */
package com.daldavel.cpi.chartboost;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;
import com.unity3d.player.UnityPlayer;

public class ChartBoostManager implements ChartBoostDelegate, ChartBoostManagerNotifier {
	private int version                    = 103;
	private boolean isLog				   = false;
	/**
	 * Set by pause and cleared by resume; while true, setEnable(false) reports CB_CANCEL_FAILED
	 * instead of cancelling.
	 */
	private boolean isActivityPause		   = false;
	/**
	 * When false, loadInterstitial sends CB_LOAD_FAILED instead of requesting an ad.
	 */
	private boolean isEnable               = true;
	private Activity mainActivity          = null;
    
	private String unityCallbackObjName       = null;
	private String unityCallbackFuncName      = null;
	
	private GLSurfaceView glView 		   = null;
	/**
	 * Null selects native delivery in callback; otherwise codes go to this notifier on the UI
	 * thread.
	 */
	private ChartBoostManagerNotifier cbNotifier = null;
	ChartBoost cb               		   = null;
	
	
	//-----------------------------------------------------------------------//
	// Initialize.
	//-----------------------------------------------------------------------//
	
	public ChartBoostManager(Activity activity) {
		// Passing itself as notifier selects Java delivery, so codes reach onChartboostResultInUi
		// and, from there, Unity.
		initialize(activity, null, this);
	}

	public ChartBoostManager(Activity activity, GLSurfaceView view) {
		// A null notifier selects native mode: nativeChartboostInitialize runs and every code goes
		// to nativeChartboostCallback.
		initialize(activity, view, null);
	}
	
	public ChartBoostManager(Activity activity, GLSurfaceView view, ChartBoostManagerNotifier notifier) {
		initialize(activity, view, notifier);
	}
	
	private void initialize(Activity activity, GLSurfaceView view, ChartBoostManagerNotifier notifier) {
		mainActivity = activity;
		glView = view;

	    cb = ChartBoost.getSharedChartBoost();        
	    // SDK events then arrive at the overrides below, which translate them into result codes.
	    cb.setDelegate(this);
	    
	    setNotifier(notifier);
	    
	    if(cbNotifier == null) {
	    	if(glView != null) {
				// With a surface view, native initialization is queued to run on its GL thread;
				// without one, it runs on the calling thread.
				glView.queueEvent(new Runnable() {
					@Override
					public void run() {
						// The two-argument LogI with true logs even while isLog is false, which it
						// always is during construction.
						LogI("NDK mode. Call native initialize.", true);
						nativeChartboostInitialize();
					}
				});
	    	}
	    	else {
				LogI("NDK mode. Call native initialize.", true);
				nativeChartboostInitialize();
	    	}
	    }
	    else  {
			LogI("Android SDK mode!", true);
	    }
	}
	
	private void setNotifier(ChartBoostManagerNotifier notifier) {
		cbNotifier = notifier;
		
		if(notifier != null) {
			LogI("Success! Set notifier.");
		}
		else {
			LogI("Error! Notifier is null.");
		}
	}
	
    public void setNotifier(String unityObjName, String unityFuncName) {
    	unityCallbackObjName = unityObjName;
    	unityCallbackFuncName = unityFuncName;

		if(unityCallbackObjName != null && unityCallbackFuncName != null) {
	    	LogI("Unity Callback Function : " + unityCallbackObjName + " - " + unityCallbackFuncName);
		}
    }
	
	public int getVersion() { return version; }
	
	public void setLog(boolean isLog) {
		LogI("Log enable: " + isLog);
		this.isLog = isLog;
	}
	
	public void install(final String appId, final String appSignature) {
		LogI("appId: " + appId);
		
		// All SDK setup runs on the UI thread, and the context is set first so that install has
		// the activity.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cb.setContext(mainActivity);
		        
		        cb.setAppId(appId);
		        cb.setAppSignature(appSignature);
		        cb.install();
			}
		});
	}
	
	public void setEnable(boolean isEnable) {
		this.isEnable = isEnable;
		
		// Stop immediately when the flag is false..
		if(!this.isEnable)  {
			// Cancelling works only while not paused: the SDK context is cleared and
			// CB_CANCEL_SUCCESS is sent. Once paused, the ad counts as already shown and
			// CB_CANCEL_FAILED is sent.
			if(!isActivityPause)  {
			    cb.setContext(null);
				this.callback(CB_CANCEL_SUCCESS);
			}
			else {
				LogI("Cancle failed. Already Show! callback : CB_CANCEL_FAILED");
		    	this.callback(CB_CANCEL_FAILED);
			}
		}
		else {
			LogI("Enable state.");
		}
	}
    
    public void loadInterstitial() {
    	if(this.isEnable) {
    		// The context is restored here because setEnable(false) may have set it to null.
    		cb.setContext(mainActivity);
    		
    		mainActivity.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    			    cb.loadInterstitial();
    			}
    		});
    	}
    	else {
    		LogI("Disable state. callback: CB_LOAD_FAILED");
    		this.callback(CB_LOAD_FAILED);
    	}
    }
    
	@Override
	public boolean shouldRequestInterstitial() {
		// Each SDK request is reported as CB_REQUEST and is always allowed by returning true.
		LogI("shouldRequestInterstitial. callback: CB_REQUEST");
		this.callback(CB_REQUEST);
		return true;
	}

	@Override
	public boolean shouldDisplayInterstitial(View interstitial) {
		// A ready interstitial counts as a load success: CB_LOAD_SUCCESS is sent and display is
		// allowed.
		LogI("shouldDisplayInterstitial. Show dialog! callback: CB_LOAD_SUCCESS");
    	this.callback(CB_LOAD_SUCCESS);
		return true;
	}

	@Override
	public void didDismissInterstitial(View interstitial) {
		LogI("didDismissInterstitial");
	}

	@Override
	public void didCloseInterstitial(View interstitial) {
		LogI("didCloseInterstitial. Click close button. callback: CB_CLOSE");
    	this.callback(CB_CLOSE);
	}

	@Override
	public void didClickInterstitial(View interstitial) {
		LogI("didClickInterstitial. Click interstitial. callback: CB_CLICK");
    	this.callback(CB_CLICK);
	}

	@Override
	public void didClickMoreApps(View interstitial) {
		LogI("didClickMoreApps");
	}

	@Override
	public void didCloseMoreApps(View interstitial) {
		LogI("didCloseMoreApps");
	}

	@Override
	public void didDismissMoreApps(View interstitial) {
		LogI("didDismissMoreApps");
	}

	@Override
	public boolean shouldDisplayMoreApps(View interstitial) {
		// Returning false declines the More Apps view; the other More Apps events only log.
		LogI("shouldDisplayMoreApps return false!");
		return false;
	}
	
	
	//-----------------------------------------------------------------------//
	// Activity Lifecycle
	//-----------------------------------------------------------------------//
	
	public void pause() {
		LogI("pause()");
		isActivityPause = true;
	}
	
	public void resume() {
		LogI("resume()");
		isActivityPause = false;
	}
	
	
	//-----------------------------------------------------------------------//
	// Callback
	//-----------------------------------------------------------------------//
	
	private void callback(int callbackMsg) {
		// With no Java notifier the code goes to native code on the current thread; otherwise
		// callbackForJava posts it to the UI thread.
		if (cbNotifier == null)
			this.nativeChartboostCallback(callbackMsg);
		else
			this.callbackForJava(callbackMsg);
	}
	
	private void callbackForJava(final int callbackMsg) {
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				cbNotifier.onChartboostResultInUi(callbackMsg);
			}
		});
	}

	
	//-----------------------------------------------------------------------//
	// Log
	//-----------------------------------------------------------------------//
	
	private void LogI(String msg) {
		if(isLog) Log.i("ChartBoost", msg);
	}
	
	private void LogI(String msg, boolean isIgnore) {
		// With isIgnore true the isLog switch is bypassed; with false it behaves like the
		// one-argument form.
		if(!isIgnore) {
			if(isLog) Log.i("ChartBoost", msg);
		}
		else {
			Log.i("ChartBoost", msg);
		}
	}
	
	
	//-----------------------------------------------------------------------//
	// Declare Native Methods
	//-----------------------------------------------------------------------//
	
	public native void nativeChartboostInitialize();
	public native void nativeChartboostCallback(int callbackMsg);


	//-----------------------------------------------------------------------//
	// Unity Callback
	//-----------------------------------------------------------------------//

	@Override
    public void onChartboostResultInUi(int callbackMsg) {
		// Both Unity names must be set. The code is sent as its decimal string, so CB_CLICK
		// becomes "6".
		if(unityCallbackObjName != null && unityCallbackFuncName != null) {
	        UnityPlayer.UnitySendMessage(unityCallbackObjName, unityCallbackFuncName ,String.valueOf(callbackMsg));
		}
    }
}
