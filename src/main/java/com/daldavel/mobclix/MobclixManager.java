/*
 * Runs two ad slots, a banner and a rectangle, each as a Mobclix ad view sharing a FrameLayout
 * with a fallback Button that cycles through a fixed list of image and link pairs. create builds a
 * slot's button and list once, and must run before setLocation or
 * setVisibleAdBanner/setVisibleAdRect, which use the button without a null check. The show/hide
 * methods build the Mobclix view on first show, then pause or resume it, and advance the fallback
 * image on each hide. Listener callbacks record load results in the adUseDefault flags and forward
 * clicks to the game on the GL thread. destroy empties both layouts and resets the flags so create
 * can run again.
 */
package com.daldavel.mobclix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.daldavel.nipb2011.adfree.google.global.android.common.R;
import com.daldavel.wrapper.WrapperUserDefined;
import com.mobclix.android.sdk.MobclixAdView;
import com.mobclix.android.sdk.MobclixAdViewListener;
import com.mobclix.android.sdk.MobclixIABRectangleMAdView;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;

import java.util.Vector;

public class MobclixManager implements MobclixAdViewListener {

	/**
	 * These are the ids passed to WrapperUserDefined.OnAdClick: 0 and 1 for clicks on Mobclix
	 * views, 2 and 3 for the fallback buttons; setLocation takes AD_TYPE_* instead.
	 */
	public static final int AD_BANNER_ID 			= 0;
	public static final int AD_DEFAULT_BANNER_ID 	= 2;
	public static final int AD_DEFAULT_RECT_ID 		= 3;
	public static final int AD_RECT_ID 				= 1;
	public static final int AD_TYPE_BANNER 			= 0;
	public static final int AD_TYPE_RECT 			= 1;

	/**
	 * onFailedLoad sets the flag to true for that view's type and onSuccessfulLoad sets it back to
	 * false, so it reflects the latest load result.
	 */
	public boolean adUseDefaultBanner 		= false;
	public boolean adUseDefaultRect 		= false;
	
	///////////////////////////////////////////////////////////\
	
	/*
	 * Mobclix
	 */
	// UI Component = Banner
    private MobclixMMABannerXLAdView adBanner = null;
    private MobclixIABRectangleMAdView adRect = null;
    private android.widget.Button adDefaultBanner = null;
	private android.widget.Button adDefaultRect = null;
	
	private boolean isVisibleAdBanner = false;
	private boolean isVisibleAdRect = false;

	private boolean isCreatedAdBanner = false;
	private boolean isCreatedAdRect = false;
	
	///////////////////////////////////////////////////////////\
	
	// Device Info
	private final Activity mainActivity;
	private final GLSurfaceView glView;
	
	private final int deviceWidth;
	private final int deviceHeight;
	private final float densityLCD;
	
	private final int adBannerWidth;
	private final int adBannerHeight;
	private final int adRectWidth;
	private final int adRectHeight;
	
	private boolean log = false;
	/**
	 * A single counter is shared by both views, so failures of the banner and the rect add up, and
	 * a success of either resets it.
	 */
	private int loadFailCount = 0;
	
	// 순서대로 노출될 이미지와 링크 url정보
	private ImageMap imageMapBanner = new ImageMap();
	/**
	 * Both lists are filled by create in display order, with index 0 shown first.
	 */
	private ImageMap imageMapRect = new ImageMap();
	
	/**
	 * Mobclix
	 * 초기화
	 * @param activity
	 * @param view
	 */
	public MobclixManager(Activity activity, GLSurfaceView view, int _deviceWidth, int _deviceHeight) {
		mainActivity = activity;
		glView = view;
		
		// 장치 정보
		deviceWidth  = _deviceWidth;
		deviceHeight = _deviceHeight;
		
		// Mobclix 기본 이미지 사이즈 정보
		DisplayMetrics outDisplayMetrics = new DisplayMetrics();
		mainActivity.getWindowManager().getDefaultDisplay().getMetrics(outDisplayMetrics);
		densityLCD = outDisplayMetrics.density;
    	// Sizes are dp converted to pixels, truncated: at density 1.5 the banner is 480x75 and the
    	// rect 450x375.
    	adBannerWidth  = (int)(320 * densityLCD);
    	adBannerHeight = (int)( 50 * densityLCD);
    	adRectWidth  = (int)(300 * densityLCD); 
    	adRectHeight = (int)(250 * densityLCD);
	}
	
	/**
	 * Mobclix
	 * 초기 UI 생성
	 * @param ADType
	 */
	public void create(final int ADType) {
		// 이미 Crate한 경우 더이상 생성하지 않는다.
		switch(ADType) {
			// Only these two ids are guarded; any other value passes through all three switches
			// without doing anything.
			case AD_BANNER_ID:	if(isCreatedAdBanner)return; else isCreatedAdBanner = true;	break;
			case AD_RECT_ID:	if(isCreatedAdRect)  return; else isCreatedAdRect = true;	break;
		}
		
		// 순서대로 노출시킬 이미지와 링크정보 설정
		switch(ADType) {
			case AD_BANNER_ID:
				imageMapBanner.put(R.drawable.hb3d_s  , "market://details?id=com.example.app1");
				imageMapBanner.put(R.drawable.sliceit_s  , "market://details?id=com.example.app2");
				imageMapBanner.put(R.drawable.hg_s  , "market://details?id=com.example.app3");
				imageMapBanner.put(R.drawable.sniper_s  , "market://details?id=com.example.app4");
				imageMapBanner.put(R.drawable.caligo_s  , "market://details?id=com.example.app5");
				imageMapBanner.put(R.drawable.daldavel_s , "http://bridge.example/redirect/r.c2s?g=445");
				break;
			case AD_RECT_ID:
				imageMapRect.put(R.drawable.hb3d_l  , "market://details?id=com.example.app1");
                imageMapRect.put(R.drawable.sliceit_l  , "market://details?id=com.example.app2");
				imageMapRect.put(R.drawable.hg_l  , "market://details?id=com.example.app3");
				imageMapRect.put(R.drawable.sniper_l  , "market://details?id=com.example.app4");
				imageMapRect.put(R.drawable.caligo_l  , "market://details?id=com.example.app5");
				imageMapRect.put(R.drawable.daldavel_l    , "http://bridge.example/redirect/r.c2s?g=445");
				break;
		}
		
		// 이 UI 자체가 서버에서 광고를 받아오지 못해 나타나야 할 UI (Mobclix 서버표시용 이미지 UI)
		switch(ADType) {
			case AD_BANNER_ID:
				adDefaultBanner = new android.widget.Button(mainActivity);
				adDefaultBanner.setBackgroundResource(imageMapBanner.getImageId());
				adDefaultBanner.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						OnViewClick(AD_DEFAULT_BANNER_ID, true); // 게임에 통보
						// The URL is read when the runnable runs, so it matches whichever image
						// the rotation currently shows.
						mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								Intent	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageMapBanner.getUrl()));
								mainActivity.startActivity(intent);
							}
						});
					}
				});
				
				FrameLayout parentBanner = (FrameLayout)mainActivity.findViewById(R.id.MobclixAdBannerLayout);
				// This centres the banner horizontally and puts it at the bottom: on an 800x480
				// screen at density 1.5, left = (800-480)/2 = 160 and top = 480-75 = 405.
				parentBanner.setPadding((deviceWidth - adBannerWidth) / 2, deviceHeight - adBannerHeight, 0, 0);
				parentBanner.addView(adDefaultBanner);
				// The button stays hidden until setVisibleAdBanner(true).
				adDefaultBanner.setVisibility(View.GONE);
				break;
			case AD_RECT_ID:
				adDefaultRect = new android.widget.Button(mainActivity);
				adDefaultRect.setBackgroundResource(imageMapRect.getImageId());
				adDefaultRect.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						OnViewClick(AD_DEFAULT_RECT_ID, true); // 게임에 통보
						mainActivity.runOnUiThread(new Runnable() {
							public void run() {
								Intent	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imageMapRect.getUrl()));
								mainActivity.startActivity(intent);
							}
						});
					}
				});
				
				FrameLayout parentRect = (FrameLayout)mainActivity.findViewById(R.id.MobclixAdRectLayout);
				// The rect is centred horizontally and placed high: with 480 px height, top =
				// (480-375)/2.5 = 42.
				parentRect.setPadding((deviceWidth - adRectWidth) / 2, (int)((deviceHeight - adRectHeight) / 2.5), 0, 0);
				parentRect.addView(adDefaultRect);
				adDefaultRect.setVisibility(View.GONE);
				break;
		}
	}
	
	/**
	 * Mobclix
	 * UI 위치 설정
 	 * @param ADType
	 * @param gameWidth 게임좌표계 가로 크기
	 * @param gameHeight 게임좌표계 세로 크기
	 * @param x 게임좌표계 X,Y 위치
	 * @param y
	 * @param alignHotspot 기준점 정보
	 */
	public void setLocation(int ADType, int gameWidth, int gameHeight, int x, int y, int alignHotspot) {
		// alignHotspot runs 0..8, split into a horizontal and a vertical step of 0, 1 or 2
		// half-sizes: 0 anchors the left/top edge at the point, 1 the centre and 2 the
		// right/bottom edge. For example, game 480x320, device 800x480, x=240, y=160, hotspot 4
		// (1,1), banner 480x75 gives left 400-240 = 160 and top 240-37 = 203.
		int hotspotHorizontal = alignHotspot / 3;
		int hotspotVertical   = alignHotspot % 3;
		
		switch(ADType) {
			// AD_TYPE_RECT is the rect; every other value, including 0, goes to the banner layout.
			case AD_TYPE_RECT:
				FrameLayout parentRect = (FrameLayout)mainActivity.findViewById(R.id.MobclixAdRectLayout);
				// Only the fallback button is removed and re-added. addView appends it, so it ends
				// up above any Mobclix view already in the layout.
				parentRect.removeView(adDefaultRect);
				parentRect.setPadding((deviceWidth  * x / gameWidth ) - ((adRectWidth  / 2 * hotspotHorizontal)), (deviceHeight * y / gameHeight) - ((adRectHeight / 2 * hotspotVertical)), 0, 0);
				parentRect.addView(adDefaultRect);
				// The button is hidden but isVisibleAdRect keeps its value, so a later
				// setVisibleAdRect(true) while that flag is still true changes nothing.
				adDefaultRect.setVisibility(View.GONE);
				break;
			default:
	            FrameLayout parentBanner = (FrameLayout)mainActivity.findViewById(R.id.MobclixAdBannerLayout);
	            parentBanner.removeView(adDefaultBanner);
	            parentBanner.setPadding((deviceWidth  * x / gameWidth ) - ((adBannerWidth  / 2 * hotspotHorizontal)), (deviceHeight * y / gameHeight) - ((adBannerHeight / 2 * hotspotVertical)), 0, 0);
	            parentBanner.addView(adDefaultBanner);
	            adDefaultBanner.setVisibility(View.GONE);
	            break;
		}
	}
	
	/**
	 * Mobclix
	 * Banner Ad UI 표시, 숨기기
	 * @param visible
	 */
	public void setVisibleAdBanner(final boolean visible) {
		LogI("[setVisibleAdBanner]visible="+visible+" <Request Task>");
		
		// The method acts only on a change, so repeated calls with the same value do nothing.
		if(isVisibleAdBanner != visible) {
			isVisibleAdBanner = visible;
			if(visible) { // 보여야 하는 경우
				// The view is built and the listener registered on the first show only; later
				// shows reuse this instance.
				if(adBanner == null) {
					adBanner = new MobclixMMABannerXLAdView(mainActivity);
					adBanner.addMobclixAdViewListener(this);
					((FrameLayout)mainActivity.findViewById(R.id.MobclixAdBannerLayout)).addView(adBanner);
				} else {// 광고를 Pause 한 경우
					// The view was paused on hide. Removing and re-adding it puts it last in the
					// layout, above a button that setLocation may have re-added.
					adBanner.resume();
					((FrameLayout)mainActivity.findViewById(R.id.MobclixAdBannerLayout)).removeView(adBanner); // 레이아웃에서 제거 후 다시 추가
					((FrameLayout)mainActivity.findViewById(R.id.MobclixAdBannerLayout)).addView(adBanner);
				}
				// Both views are shown, and which one is on top follows their order in the layout.
				adDefaultBanner.setVisibility(View.VISIBLE);
				adBanner.setVisibility(View.VISIBLE);
				LogI("[setVisibleAdBanner]visible=true <Execute Task>");
			} else { // 숨겨야 하는 경우
				if(adBanner != null) {
					adBanner.pause();
					adDefaultBanner.setVisibility(View.GONE);
					adBanner.setVisibility(View.GONE);
					// Each hide advances the rotation, so the next show uses the next image: after
					// the sixth image it wraps to the first.
					imageMapBanner.next();
					adDefaultBanner.setBackgroundResource(imageMapBanner.getImageId());
					LogI("[setVisibleAdBanner]visible=false <Execute Task>");
				}
			}
		}
	}
	
	/**
	 * Mobclix
	 * viewId 번의 광고 뷰가 클릭되었을 경우 게임에 통보
	 * @param viewId
	 * @param isDefault: 기본광고 여부
	 */
	private void OnViewClick(final int viewId, final boolean isDefault) {
		LogI("OnViewClick");
		// The game callback is queued onto the GL thread rather than run on the click's thread.
		glView.queueEvent(new Runnable(){
			public void run() {
				WrapperUserDefined.OnAdClick(viewId, isDefault);
			}
		});
	}
	
	/**
	 * Mobclix
	 * Rect Ad UI 표시, 숨기기
	 * @param visible
	 */
	public void setVisibleAdRect(final boolean visible) {
		LogI("[setVisibleAdRect]visible="+visible+" <Request Task>");
		
		if(isVisibleAdRect!=visible) {
			isVisibleAdRect = visible;
			if(visible) { // 보여야 하는 경우
				if(adRect == null) {
					adRect = new MobclixIABRectangleMAdView(mainActivity);
					adRect.addMobclixAdViewListener(this);
					
					((FrameLayout)mainActivity.findViewById(R.id.MobclixAdRectLayout)).addView(adRect);
				} else { // 광고를 Pause 한 경우
					adRect.resume();
					((FrameLayout)mainActivity.findViewById(R.id.MobclixAdRectLayout)).removeView(adRect); // 레이아웃에서 제거 후 다시 추가
					((FrameLayout)mainActivity.findViewById(R.id.MobclixAdRectLayout)).addView(adRect);
				}
				adDefaultRect.setVisibility(View.VISIBLE);
				adRect.setVisibility(View.VISIBLE);
				LogI("[setVisibleAdRect]visible=true <Execute Task>");
			} else { // 숨겨야 하는 경우
				if(adRect != null) {
					adRect.pause();
					adDefaultRect.setVisibility(View.GONE);
					adRect.setVisibility(View.GONE);
					imageMapRect.next();
					adDefaultRect.setBackgroundResource(imageMapRect.getImageId());
					LogI("[setVisibleAdRect]visible=false <Execute Task>");
				}
			}
		}
	}
	
	/**
	 * Mobclix
	 * 모든 광고 UI 제거
	 */
	public void destroy() {
		// 광고 레이아웃 비우기
		FrameLayout parentBanner = (FrameLayout)mainActivity.findViewById(R.id.MobclixAdBannerLayout);
		// The fallback buttons are also removed, so create() must be called again after destroy();
		// the flags are cleared below so that it builds them, and a show adds new ad views.
		parentBanner.removeAllViews();
		
		// The rect layout is emptied the same way as the banner layout.
		FrameLayout parentRect = (FrameLayout)mainActivity.findViewById(R.id.MobclixAdRectLayout);
		parentRect.removeAllViews();
		
		// Mobclix
		if(adBanner!=null) {
			// Listeners are detached so the dropped views stop calling back into this manager.
			adBanner.removeMobclixAdViewListener(this);
			adBanner = null;
		}
		
		if(adRect!=null) {
			adRect.removeMobclixAdViewListener(this);
			adRect = null;
		}
		
		// 디폴트 광고 UI
		if(adDefaultBanner!=null) {
			adDefaultBanner = null;
		}
		
		if(adDefaultRect!=null) {
			adDefaultRect = null;
		}
		
		isCreatedAdBanner = isCreatedAdRect = false;
		isVisibleAdBanner = isVisibleAdRect = false;
		// clear empties the lists but leaves each ImageMap's curIdx as it was, so once create puts
		// the same six pairs back, the rotation resumes where it stopped.
		imageMapBanner.clear();
		imageMapRect.clear();
	}

	public void onSuccessfulLoad(MobclixAdView view) 
	{
		// Any success clears the failure count for both views.
		loadFailCount = 0;
		if(log) {
			if(view instanceof MobclixIABRectangleMAdView) {
			    LogI("[onSuccessfulLoad]view=MobclixIABRectangleMAdView, : ("+loadFailCount+") ");
			} else if(view instanceof MobclixMMABannerXLAdView) {
				LogI("[onSuccessfulLoad]view=MobclixMMABannerXLAdView, : ("+loadFailCount+") ");
			} else {
				LogI("[onSuccessfulLoad]view=UnKnownView : ("+loadFailCount+") ");
			}
		}
		
		// A loaded view is made visible only while its slot is meant to be shown; a hidden slot
		// stays hidden.
		if(view instanceof MobclixIABRectangleMAdView && isVisibleAdRect) { 
			// 렉트광고
			view.setVisibility(View.VISIBLE);
		} else if(view instanceof MobclixMMABannerXLAdView && isVisibleAdBanner) { 
			// 배너광고
			view.setVisibility(View.VISIBLE);
		} else {
			LogI("[onSuccessfulLoad]view is not visible");
		}
		
		if(view instanceof MobclixIABRectangleMAdView) { 
			adUseDefaultRect = false;
		} else if(view instanceof MobclixMMABannerXLAdView) {
			adUseDefaultBanner = false;
		}
	}
	
	public String query() {
		return null;
	}

	public String keywords() {
		return null;
	}
	
	/**
	 * The view type maps to AD_RECT_ID or AD_BANNER_ID; any other view type is ignored.
	 */
	public void onAdClick(MobclixAdView view) {
		LogI("onAdClick");
		if(view instanceof MobclixIABRectangleMAdView) { 
			// 렉트 광고
			LogI("Rect clicked");
			OnViewClick(AD_RECT_ID, false);
		} else if(view instanceof MobclixMMABannerXLAdView) {
			// 배너 광고
			LogI("Banner clicked");
			OnViewClick(AD_BANNER_ID, false);
		}
	}
	
	public void onCustomAdTouchThrough(MobclixAdView view, String str) {
		
	}
	
	public void onFailedLoad(MobclixAdView view, int code) {
		loadFailCount++;
		if(log) {
			StringBuffer message = new StringBuffer("[onFailedLoad] : ("+loadFailCount+") ");
			if(view instanceof MobclixIABRectangleMAdView) { 
				message.append("view=MobclixIABRectangleMAdView,");
			} else if(view instanceof MobclixMMABannerXLAdView) {
				message.append("view=MobclixMMABannerXLAdView,");
			} else {
				message.append("view=UnKnownView");
			}
			
			// Only these three codes get an error label; any other code is logged without one.
			switch(code) {
				case 0:			message.append("error=MobclixAdViewListener.UNKNOWN_ERROR");	break;
				case -503:		message.append("error=MobclixAdViewListener.UNAVAILABLE");		break;
				case -999999:	message.append("error=MobclixAdViewListener.ADSIZE_DISABLED");	break;	
			}
			LogI(message.toString());
		}
		
		// 렉트광고
		if(view instanceof MobclixIABRectangleMAdView) { 
			adUseDefaultRect = true;
		
		// 배너광고	
		} else if(view instanceof MobclixMMABannerXLAdView) {
			adUseDefaultBanner = true;
		}
		
		// The check is equality, so the failing view is hidden only at the fourth consecutive
		// failure. Later failures keep counting without hiding anything until a success resets the
		// count.
		if(loadFailCount == 4) {
			view.setVisibility(View.GONE);
		}
	}
	
	public boolean onOpenAllocationLoad(MobclixAdView view, int openAllocationCode) {
		
		boolean isEnableAdmob = false;
		// This returns true only for -10100 and false for every other code.
		if(openAllocationCode == -750) {
			LogI("[onOpenAllocationLoad] admob : openAllocationCode = " + openAllocationCode);
		} else if(openAllocationCode == -10100) {
			LogI("[onOpenAllocationLoad] google : openAllocationCode = " + openAllocationCode);
			isEnableAdmob = true;
		} else {
			LogI("[onOpenAllocationLoad] openAllocationCode = " + openAllocationCode);
		}
		
		return isEnableAdmob;
	}
	
	public void LogI(String msg) {
		if(log) Log.i("MobclixManager", msg);
	}
	
	/**
	 * Mobclix
	 * 순환 노출을 위한 이미지맵 동적 구조체
	 */
	class ImageMap extends Vector {

		private static final long serialVersionUID = 1L;
		
		/**
		 * curIdx is the index of the pair currently shown. getImageId and getUrl on an empty map
		 * throw from Vector.get.
		 */
		private int curIdx = 0;
		
		public void next() {
			// curIdx wraps to 0: with 6 pairs, 5 goes to 0; on an empty map it stays 0.
			curIdx = ++curIdx >= size() ? 0 : curIdx;
		}
		
		public int getImageId() {
			return ((Data)get(curIdx)).imageId;
		}
		
		public String getUrl() {
			return ((Data)get(curIdx)).url;
		}
		
		/**
		 * Each put appends in call order, and duplicates are kept.
		 */
		public void put(int resId, String _url) {
			add(new Data(resId, _url));
		}
		
		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("[");
			
			for(int i=0;i<size();i++) {
				// The output looks like "[id=url,id=url,]", with a trailing comma after every
				// pair.
				buffer.append(((Data)get(i)).imageId + "=" + ((Data)get(i)).url + ",");
			}
			
			buffer.append("]");
			return buffer.toString();
		}
		
		/**
		 * Holds one image resource id and the link opened when it is clicked.
		 */
		class Data {
			int imageId;
			String url;
			public Data(int id, String _url) {
				imageId = id;
				url = _url;
			}
		}
	}
}
