/*
 * A static bridge that the native engine calls for ads, network checks, a review prompt and
 * opening web pages; it also declares the native callbacks. Every method dereferences the static
 * activity set by setActivity. Ad and point requests are marshalled to the UI thread with
 * runOnUiThread, and calls back into native code are queued on the activity's GL view with
 * queueEvent.
 */
package com.daldavel.wrapper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;

import com.daldavel.hub.R;
import com.daldavel.nipb2011.adfree.google.global.android.common.MainActivity;

public class WrapperUserDefined {
	
	/**
	 * Must be set through setActivity before any static method runs, since each of them
	 * dereferences it.
	 */
	static MainActivity activity = null;
	private static WrapperUserDefined wrapperUserDefined = new WrapperUserDefined();
	
	/**
	 * Implemented in native code. Here ADStop and ReviewDialogCB are only called from tasks queued
	 * on the GL view.
	 */
	public static native void OnAdClick(int adNetworkID, boolean adClick);
	public static native void OnTapjoyUpdatePoints(int curPoints);
	public static native void ReviewDialogCB();
	public static native void nativeFocusChanged(boolean hasFocus);
	public static native void ADStop();
	
	/*
	 * 이 WrapperUserDefined 클래스의 인스턴스를 가져오는 함수 
	 */
	public static WrapperUserDefined getInstance() {
		return wrapperUserDefined;
	}
	
	/*
	 * 이 WrapperUserDefined 클래스의 activity 기본값 설정하는 함수
	 */
	public void setActivity(MainActivity _activity) {
		activity = _activity;
	}	
	
	/*
	 * 광고 생성 요청을 UI 스레드에 전달한다.
	 */
	public static void ADCreate(final int adType) {
		// The ad manager is touched only on the UI thread, and adType is passed through unchanged.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.mobclixManager.create(adType);
			}
		});
	}	
	
	/*
	 * 광고 위치 설정 요청을 UI 스레드에 전달한다.
	 */
	public static void ADSetLocation(final int adType, final int gameWidth, final int gameHeight, final int x, final int y, final int alignHotspot) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The game-space size, position and hotspot alignment are passed through as given.
				activity.mobclixManager.setLocation(adType, gameWidth, gameHeight, x, y, alignHotspot);
			}
		});
	}
	
	/*
	 * @param boolean bVisible : Banner 광고 Visible 옵션 세팅
	 */	
	public static void SetVisibleAdBanner(boolean bVisible) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.mobclixManager.setVisibleAdBanner(bVisible);
			}
		});
	}
    
	/*
	 * @param boolean bVisible : Rect 광고 Visible 옵션 세팅
	 */	
	public static void SetVisibleAdRect(boolean bVisible) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.mobclixManager.setVisibleAdRect(bVisible);
			}
		});
	}
	
	
	/*
	 * 전면광고가 보여지도록 설정되면 ADStop을 렌더 스레드에서 호출한다.
	 * @param boolean bVisible : CPI 광고 Visible 옵션 세팅
	 */	
	public static void SetVisibleAdCPI(final boolean bVisible) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				
				// A false value queues nothing.
				if(bVisible) {
					
					activity.wrapperView.queueEvent(new Runnable() {
						public void run() {
							ADStop();
						}
					});
					
				}
			}
		});
	}
	
	/*
	 * 네트워크(mobile 또는 wifi) 사용 가능한지 유무 판단
	 * @return boolean
	 */	
    public static boolean isUsableNetwork() {
    	boolean result = false;
    	
        ConnectivityManager cManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mobile;
        NetworkInfo wifi;
		// A failing lookup leaves that network as null, so it counts as disconnected instead of
		// letting the exception escape.
		try {
			mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		} catch (Exception e) {
			mobile = null;
			e.printStackTrace();
		}
		
		try {
			wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} catch (Exception e) {
			wifi = null;
			e.printStackTrace();
		}
        
        try {
        	NetworkInfo wimax = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
            System.out.println("NetworkInfo.wimax : " + wimax.toString());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        try {
        	cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        try {
        	cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        try {
        	cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
        } catch (Exception e) {
        	e.printStackTrace();
        }
        try {
        	cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_SUPL);
        } catch (Exception e) {
        	e.printStackTrace();
        }

        // 	네트워크 사용 가능 여부
        if ((mobile != null) && mobile.isConnected()){
        	result = true;
        }
        
        // Either network being connected is enough for true; if both lookups failed or neither is
        // connected, the result stays false.
        if ((wifi != null) && wifi.isConnected()){
        	result = true;
        }
        
        return result;
    }

	public static void RequestPointCount()
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// The request runs on the UI thread with the activity as its argument.
				activity.tapjoyManager.requestPointCount(activity);
			}
		});
	}
    
    /*
	 * Name: ReviewDialog
	 * @param String strMarketUrl : 마켓 주소
	 */ 
    public static void ReviewDialog(String strMarketUrl){
    	// The message is read from resources right away. Posting with zero delay to the main
    	// looper moves the dialog building onto the UI thread, so the method can be called from
    	// another thread.
    	String msg = activity.getResources().getString(R.string.review_dialog_2);
         
         Handler h = new Handler(activity.getMainLooper());
         h.postDelayed(new Runnable(){
         	public void run() {
                 final AlertDialog.Builder bld = new AlertDialog.Builder(activity);
                 bld.setIcon(R.drawable.icon);
                 bld.setTitle(R.string.app_name);
                 bld.setMessage(msg);
                 bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                 	   public void onClick(DialogInterface alert, int whichButton) {
                 	    // Process for showing market
                		   	ReviewInduce(strMarketUrl);
                		   	// The native callback fires only on Yes, after the market has been
                		   	// opened, on the GL render thread as the other native calls do.
                		   	activity.wrapperView.queueEvent(new Runnable() {
                		   		public void run() {
                		   			ReviewDialogCB();
                		   		}
                		   	});
                 	   }
                 });
                 // No only closes the dialog and sends no native callback.
                 bld.setNegativeButton("No", new DialogInterface.OnClickListener() {
                 	   public void onClick(DialogInterface alert, int whichButton) {
                 	   }
                 });
                 
                 DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener()
                 {
                		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                			// Consuming MENU, SEARCH and BACK keeps those keys from acting on the
                			// dialog; every other key is passed on.
                			if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK)
                			{
                				return true;
                			}
                			else {
                				return false;
                			}
                		}
                 };
                 bld.setOnKeyListener(keyListener);
                 
                 bld.show();
         	}
           }, 0);
    }
    
    /*
     * Name: ReviewInduce
     * @param String marketUrl : 마켓 주소
     */
      public static void ReviewInduce(String marketUrl) {
  		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
  		// The market page opens as a new task.
  		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  		activity.startActivity(marketIntent);
      }
      
	/*
	 * Name: GotoMoreGames
	 * 더보기 게임 URL로 이동한다.
	 */ 
    public static void GotoMoreGames() {
    	// The URL comes from string resources. Unlike ReviewInduce, this intent gets no NEW_TASK
    	// flag.
    	String DALDAVEL_URI = activity.getResources().getString(R.string.DaldaVel_Moregames_URL);
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DALDAVEL_URI));
		activity.startActivity(marketIntent);
    }
    
    /*
   	 * Name: TutorialOpenURL
   	 * 튜토리얼 URL을 연다.
   	 */ 
    public static void TutorialOpenURL() {
    	// Opens the tutorial URL from string resources in the same way as GotoMoreGames.
    	String DALDAVEL_URI = activity.getResources().getString(R.string.DaldaVel_Tutorial_URL);
    	Intent intentTutorialOpen = new Intent(Intent.ACTION_VIEW, Uri.parse(DALDAVEL_URI));
    	activity.startActivity(intentTutorialOpen);
    }
    
    /*
     * TEMPLATE FUNCTION DEFINITION
     */
	public static void YOUR_CUSTOM_FUNCTION() { }
}
