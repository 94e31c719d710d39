package com.daldavel.module.c2dm;

import static com.daldavel.module.c2dm.C2DMConfig.LogI;
import static com.daldavel.module.c2dm.C2DMConfig.getUDID;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Push module with static state. Each constructor call replaces the shared activity, view,
 * callback and settings.
 */
public class C2DM {
	
	/**
	 * Request types for sendToServer.
	 */
	public static final int		sender = 0;
	public static final int		register = 1;
	public static final int		unregister = 2;	
	
	/**
	 * Push types passed to the native callback.
	 */
	public static final int		C2DMPush = 1;	
	public static final int		LocalPush = 2;
	
	/**
	 * Setting values. 0 and 1 are defaults; 2 and 3 are user choices, and a default never
	 * overrides a user choice.
	 */
	public static final int		DEFAULT_FALSE = 0;	
	public static final int		DEFAULT_TRUE = 1;
	public static final int		USER_FALSE = 2;	
	public static final int		USER_TRUE = 3;
	
	private static final String	realServerURL = "https://push.example/common/c2dm/";
	private static final String	testServerURL = "http://push-dev.example/common/c2dm/";
	
	private static Activity activity = null;
	private static GLSurfaceView glView = null;
	private static C2DMConfig.PropertyUtil propertyUtil = null;
	private static C2DMCallback c2dmCallback = null;
	private static int c2dmCallbackRef = 0;
	
	private static int isPush = DEFAULT_TRUE;
	private static int isSound = DEFAULT_TRUE;
	private static int isVib = DEFAULT_TRUE;
	
	private static String senderAccount = "push-sender@mail.example";
	
	static Thread sendThread = null;
	
	private static boolean isInitialized = false;
	
	/**
	 * Use the production server without the native library.
	 * @param _activity
	 */
	public C2DM(Activity _activity) {
		this(_activity, false, false, null, null);
	}
	
	/**
	 * Set Use Test Server or not for debugging.
	 * @param _activity
	 * @param useTestServer
	 */
	@Deprecated
	public C2DM(Activity _activity, boolean useTestServer) {
		this(_activity, useTestServer, true, null, null);
	}
	
	/**
	 * Set Use Test Server or not for debugging.
	 * @param _activity
	 * @param useTestServer
	 * @param useCLibrary if do you have implementation onReceivedC2DMPush()/onReceivedLocalPush() for native?
	 */
	public C2DM(Activity _activity, boolean useTestServer, boolean useCLibrary) {
		this(_activity, useTestServer, useCLibrary, null, null);
	}
	
	/**
	 * Set Use Test Server or not and GLSurfaceView for delayed callback.
	 * @param _activity
	 * @param useTestServer
	 * @param _glView
	 */
	public C2DM(Activity _activity, boolean useTestServer, GLSurfaceView _glView) {
		this(_activity, useTestServer, true, _glView, null);
	}
	
	/**
	 * Set Use Test Server or not and Callback for callback
	 * @param _activity
	 * @param useTestServer
	 * @param _c2dmCallback
	 */
	public C2DM(Activity _activity, boolean useTestServer, C2DMCallback _c2dmCallback) {
		this(_activity, useTestServer, false, null, _c2dmCallback);
	}
	
	/**
	* Set Use Test Server or not.
	* @param _activity
	* @param useTestServer
	* @param isCLibrary
	* @param _glView
	* @param _c2dmCallback
	*/
	private C2DM(Activity _activity, boolean useTestServer, boolean isCLibrary, GLSurfaceView _glView, C2DMCallback _c2dmCallback) {
		
		// These must be assigned before anything below uses the activity or callback.
		activity = _activity;
		glView = _glView;
		c2dmCallback = _c2dmCallback;
		
		if(isCLibrary)
			c2dmInitialize();
		
		// Must exist before setUseTestServer, which stores a property through it.
		propertyUtil = new C2DMConfig.PropertyUtil(activity);
		
		setUseTestServer(useTestServer);
		
		LogI("C2DM Module Version : v"+getVersion());
		
		// Loads isPush before the thread below reads it, and re-arms the saved local alarms.
		loadConfig();
		
		try { 
	        sendThread = new Thread(new Runnable() { 
	            public void run() { 
	                // fetch the sender account, then apply the push setting
	            	sendToServer(C2DM.sender);
	            	setPush(isPush);
	            } 
	        }); 
	        sendThread.start(); 
	        
	        // Until this is set, registerCallbackHandler and unRegisterCallbackHandler do nothing.
	        isInitialized = true;
		} catch(Exception e) { 
	        e.printStackTrace(); 
	    }
	}
	
	/**
	 * return C2DM Module Version 
	 * @return version
	 */
	public int getVersion() { return 132; }
	
	/**
	* Select to use ProductServer or TestServer.
	* @param useTestServer
	*/
	private void setUseTestServer(boolean useTestServer) {
		// Test mode also turns logging on.
		C2DMConfig.isUseTestServer = useTestServer;
		C2DMConfig.LOG = useTestServer;
		propertyUtil.setProperty("isUseTestServer", useTestServer ? "true" : "false");
		propertyUtil.storeProperty(null);
		if(C2DMConfig.isUseTestServer)
			activity.runOnUiThread(new Runnable(){
				public void run() {
					Toast.makeText(C2DM.activity, "C2DM v132,  TestServer is Active.", Toast.LENGTH_SHORT ).show();
				}
			});	
	}
	
	/**
	* Set Push DEFAULT_FALSE:0, DEFAULT_TRUE:1, USER_FALSE:2, USER_TRUE:3
	* @param isTypePush
	*/
	synchronized static public void setPush(int isTypePush) {
		
		switch(isTypePush) {
		case C2DM.DEFAULT_FALSE:
			// A stored user choice (2 or 3) is kept. Otherwise unregistration runs and isPush
			// keeps its value.
			isPush = isPush > 1 ? isPush : unRegistrationAccount();
			return;
		case C2DM.DEFAULT_TRUE:
			isPush = isPush > 1 ? isPush : registrationAccount();
			return;
		case C2DM.USER_FALSE:
			// A user choice is persisted, so loadConfig restores it on the next start.
			isPush = isTypePush;
			
			propertyUtil.setProperty("isPush", Integer.toString(isPush));
			propertyUtil.storeProperty(null);
			
			unRegistrationAccount();
			return;
		case C2DM.USER_TRUE:
			isPush = isTypePush;
			
			propertyUtil.setProperty("isPush", Integer.toString(isPush));
			propertyUtil.storeProperty(null);
			
			registrationAccount();
			return;
		}
	}
	
	/**
	* Set Sound DEFAULT_FALSE:0, DEFAULT_TRUE:1, USER_FALSE:2, USER_TRUE:3
	* @param isTypeSound
	*/
	synchronized static public void setSound(int isTypeSound) {
		// Values 2 and 3 are user choices and are stored. Values 0 and 1 apply only while no user
		// choice is in effect.
		if(isTypeSound > 1) {
			isSound = isTypeSound;
			
			propertyUtil.setProperty("isSound", Integer.toString(isSound));
			propertyUtil.storeProperty(null);
		} else {
			isSound = isSound > 1 ? isSound : isTypeSound;
		}	
	}
	
	/**
	* Set Vib DEFAULT_FALSE:0, DEFAULT_TRUE:1, USER_FALSE:2, USER_TRUE:3
	* @param isTypeVib
	*/
	synchronized static public void setVib(int isTypeVib) {
		
		// Same rule as setSound: user choices are stored, and defaults never replace them.
		if(isTypeVib > 1) {
			isVib = isTypeVib;
			
			propertyUtil.setProperty("isVib", Integer.toString(isVib));
			propertyUtil.storeProperty(null);
		} else {
			isVib = isVib > 1 ? isVib : isTypeVib;
		}
		
	}
	
	/**
	 * Get Push DEFAULT_FALSE:0, DEFAULT_TRUE:1, USER_FALSE:2, USER_TRUE:3
	 * @return int
	 */
	static public int getPush() { return isPush; }
	
	/**
	 * Get Sound DEFAULT_FALSE:0, DEFAULT_TRUE:1, USER_FALSE:2, USER_TRUE:3
	 * @return int
	 */
	static public int getSound() { return isSound; }
	
	/**
	 * Get Vib DEFAULT_FALSE:0, DEFAULT_TRUE:1, USER_FALSE:2, USER_TRUE:3
	 * @return int
	 */
	static public int getVib() { return isVib; }
	
	/**
	* Register Notification. 
	* @param pushID : To unregister, you should register the same pushID.
	* @param title : notification title
	* @param msg : notification message
	* @param ticker : ticker text
	* @param type : notification type
	* @param icon : notification icon
	* @param sound : notification sound
	* @param active : activity to open
	* @param after : Waiting time in seconds to show it.
	*/
	synchronized static public void registerLocalpush(int pushID, String title, String msg, String ticker, String type, String icon, String sound, String active, long after) {
		LogI("registerLocalpush start : "+pushID);
	
		// Local pushes are scheduled only while push is enabled (1 or 3). Otherwise the call does
		// nothing.
		if(isPush != C2DM.DEFAULT_FALSE && isPush != C2DM.USER_FALSE) {
			Intent intent = new Intent(activity.getApplicationContext(), LocalPushReceiver.class);
				
			long elapsedRealtime = SystemClock.elapsedRealtime();
			long currentTimeMillis = System.currentTimeMillis();
			// Seconds to milliseconds, e.g. after = 60 gives 60000.
			long triggerAtTime = after * 1000;
				
		    // Notification
	    	C2DMResourceHandler.add(String.valueOf(pushID), title, msg, ticker, String.valueOf(3000000+pushID), type, icon, sound, active, activity.getPackageName(), elapsedRealtime, currentTimeMillis, triggerAtTime);
	    	C2DMResourceHandler.putIntentExtra(intent, String.valueOf(3000000+pushID));
	    	C2DMResourceHandler.save(activity);
	    	
		   	// A distinct request code per notice keeps each alarm's PendingIntent separate.
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 3000000+pushID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    AlarmManager alarmManager =  (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		   	// The alarm uses elapsed time, so changes to the wall clock do not move it.
		   	alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + triggerAtTime, pendingIntent);						
	  	}
	}
	
	/**
	 * Maps null or blank input to the literal "NULL".
	 */
	private static String checkNull(String checkMe) {
		return checkMe == null || checkMe.trim().length() < 1 ? "NULL" : checkMe;
	}
		
	/**
	* Unregister Notification. Use it when you dont need notification.
	* 
	* @param noticeID : the pushID used when registering.
	*/
	synchronized static public void unRegisterLocalpush(int noticeID) {
		LogI("unRegisterLocalpush start");

        // The receiver class and the request code 3000000+noticeID must match those used at
        // registration. Otherwise the PendingIntent would not match and cancel would have no
        // effect.
        Intent unRegiPushIntent = new Intent(activity.getApplicationContext(), LocalPushReceiver.class);
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 3000000+noticeID, unRegiPushIntent, PendingIntent.FLAG_UPDATE_CURRENT);	
        
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        
        C2DMResourceHandler.remove(String.valueOf(3000000+noticeID));
    	C2DMResourceHandler.save(activity);
        
        alarmManager.cancel(pendingIntent);
	}
	
	/**
	* Register your callback handler. When you receive push, the callback handler will be called if your app is running. 
	* 
	* @param _c2dmCallbackRef native handler reference that will take handling
	*/
	synchronized public static void registerCallbackHandler(int _c2dmCallbackRef) {
		LogI("registerCallbackHandler");
		// Only one handler is active at a time: setting the native ref clears the Java callback,
		// and the reverse. Queued pushes are delivered right away.
		if(isInitialized) {
			c2dmCallback = null;
			c2dmCallbackRef = _c2dmCallbackRef;
			sendCallback();
		}
	}
	
	/**
	* Register your callback handler. When you receive push, the callback handler will be called if your app is running. 
	* 
	* @param _c2dmCallback callback that will take handling
	*/
	synchronized public static void registerCallbackHandler(C2DMCallback _c2dmCallback) {
		LogI("registerCallbackHandler");
		if(isInitialized) {
			c2dmCallback = _c2dmCallback;
			c2dmCallbackRef = 0;
			sendCallback();
		}
	}
	
	/**
	* Unregister current callback handler, called if your app is no longer taking notification.
	*/
	synchronized public static void unRegisterCallbackHandler() {
		LogI("unRegisterCallbackHandler");
		if(isInitialized) {
			c2dmCallback = null;
			c2dmCallbackRef = 0;
		}
	}
	
	/**
	 * Delivers the push IDs stored in "receivedPush", separated by "|", to the current handler.
	 */
	synchronized protected static void sendCallback() {
		LogI("sendCallback");
		
		// With no handler, the stored IDs are kept for a later registration.
		if(c2dmCallback == null && c2dmCallbackRef == 0) {
			LogI("sendCallback all null");
			return;
		}
		
		String receivedPush = propertyUtil.getProperty("receivedPush");
		LogI("receivedPushIDs : "+receivedPush);
		if(receivedPush != null && receivedPush.trim().length() >= 1){
			// The list is cleared before dispatch, so each stored ID is delivered at most once.
			propertyUtil.setProperty("receivedPush", "");
			propertyUtil.storeProperty(null);
			
			int i = -1;
			int remainPushCallback = -1;
			StringTokenizer token = new StringTokenizer(receivedPush, "|");
			while(token.hasMoreElements()) {
				try {
					i =  Integer.valueOf(token.nextToken());
					// Number of IDs still to come. For "3000007|1000005" the calls are (7, 1) and
					// then (5, 0).
					remainPushCallback = token.countTokens();
				} catch(Exception e) {
					e.printStackTrace();
					LogI("Received PushID Error. : "+i);
					// An unparsable token becomes -1, which falls into the error branch below.
					i = remainPushCallback = -1;
				}
				
				if(c2dmCallback != null) {
					// IDs from 3000000 are local pushes and IDs from 1000000 are C2DM pushes.
					// Both ranges rely on the ID being below 100000.
					if(i >= 3000000) {
						c2dmCallback.onReceivedLocalPush(i%100000, remainPushCallback);
					} else if(i >= 1000000) {
						c2dmCallback.onReceivedC2DMPush(i%100000, remainPushCallback);
					} else {
						LogI("Received PushID Error. : "+i);
					}
				} else if(c2dmCallbackRef != 0) {
					// Copied into finals because the runnable may run later on the GL thread,
					// after the loop has moved on.
					final int cbPushID = i;
					final int cbremainPushCallback = remainPushCallback;
					Runnable nativeCallback = new Runnable() {
						@Override
						public void run() {
							LogI("send glView Callback");
							if(cbPushID >= 3000000) {
								c2dmCallback(c2dmCallbackRef, LocalPush, cbPushID%100000, cbremainPushCallback);
							} else if(cbPushID >= 1000000) {
								c2dmCallback(c2dmCallbackRef, C2DMPush, cbPushID%100000, cbremainPushCallback);
							} else {
								LogI("Received PushID Error. : "+cbPushID);
							}
						}  
					};
					if(glView != null) {
						// The native callback runs on the GL rendering thread.
						glView.queueEvent(nativeCallback);
					} else {
						// Without a view it runs at once, on this thread.
						LogI("GLSurfaceView does not Exist.");
						nativeCallback.run();
					}
				} else {
					LogI("CallbackHandler does not Exist.");
				}
			}
		}
	}
	
	synchronized private static int registrationAccount() {
		LogI("registrationAccount");
		// Register for push notifications
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Service intents must name their package on current platforms: the push service's.
        registrationIntent.setPackage("com.google.android.gsf");
        // The "app" extra identifies this application to the registration service.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", senderAccount);
        activity.startService(registrationIntent);
        
        LogI("registration senderAccount : "+senderAccount);
		// Returns isPush unchanged, so the DEFAULT branches of setPush leave it as it was.
		return isPush;
	}
	
	synchronized private static int unRegistrationAccount() {
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.setPackage("com.google.android.gsf");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(activity, 0, new Intent(), 0));
		// The server is notified right after the platform unregistration is requested. A failure
		// here is only logged.
		activity.startService(unregIntent);
		
		try{
			sendToServer(C2DM.unregister);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return isPush;
	}
	
	private void loadConfig() {
		
		String isTypePush = propertyUtil.getProperty("isPush");
		// Missing keys default to DEFAULT_TRUE.
		isPush = isTypePush == null ? DEFAULT_TRUE : Integer.parseInt(isTypePush);
		
		String isTypeSound = propertyUtil.getProperty("isSound");
		isSound = isTypeSound == null ? DEFAULT_TRUE : Integer.parseInt(isTypeSound);
		
		String isTypeVib = propertyUtil.getProperty("isVib");
		isVib = isTypeVib == null ? DEFAULT_TRUE : Integer.parseInt(isTypeVib);
		
		LogI("isPush + isSound + isVib : "+isPush+" "+isSound+" "+isVib);
		
		C2DMResourceHandler.load(activity);
		LinkedHashMap<String, C2DMResource> map = C2DMResourceHandler.map();
		Iterator<C2DMResource> it = map.values().iterator();

		C2DMResource res = null;
		
		while (it.hasNext()) {
			res = it.next();
			
			// Subtracts the wall time that has passed since the alarm was saved. For example,
			// 60000 ms saved 10 s ago leaves 50000.
			res.triggerAtTime = res.triggerAtTime - (System.currentTimeMillis() - res.savedCurrentTime);
			// The remaining time now counts from here, so a later restart subtracts only what
			// passes after it.
			res.savedCurrentTime = System.currentTimeMillis();
			res.elapsedRealtime = SystemClock.elapsedRealtime();
			
		    // Re-arm the stored alarm under its own request code.
			Intent intent = new Intent(activity.getApplicationContext(), LocalPushReceiver.class);
			C2DMResourceHandler.putIntentExtra(intent, res.noticeID);
			// The noticeID already includes the 3000000 offset, so it is used directly as the
			// request code.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), Integer.parseInt(res.noticeID), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarmManager = (AlarmManager) activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, res.elapsedRealtime + res.triggerAtTime, pendingIntent);
		} 
		
		// Saves the reduced remaining times.
		C2DMResourceHandler.save(activity);
	}
	
    /**
     * Returns 0 only when a register or unregister reply starts with "OK". It returns 1 when there
     * is no network, the JSON cannot be built, or the request fails. A sender request always
     * returns 1.
     */
    synchronized static public int sendToServer(int type) {

    	int resultFlag = 1;
        String verifyString = "";
        String responseStr = "";
        String URL = "";
        JSONObject jsonObject = new JSONObject();
    	
        //Network Connection Check
    	ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE); 
    	NetworkInfo mActiveNetworkInfo = connMgr.getActiveNetworkInfo();         	

    	// With no active network, nothing is sent and the result is 1.
    	if (mActiveNetworkInfo != null) {
    		LogI("Network Active");
    		switch(type) {
    		case C2DM.sender:
    			try{
    				if(C2DMConfig.isUseTestServer) {
        				URL = testServerURL+"sender.c2s";
                		jsonObject.put("appid", activity.getPackageName());
                	} else {
        				URL = realServerURL+"sender.c2s";
                		jsonObject.put("appid", activity.getPackageName());
                	}		
    				verifyString = jsonObject.toString();
    				LogI("sender verifyString : "+verifyString);
    			} catch(Exception e) {
    				e.printStackTrace();
    				LogI("sender create json data Failed");
    				return resultFlag;
    			}
    			break;
    		case C2DM.register:
    			try{
    				if(C2DMConfig.isUseTestServer) {
                		URL = testServerURL+"register.c2s";
                		jsonObject.put("appid", activity.getPackageName());
                	} else {
                		URL = realServerURL+"register.c2s";
                		jsonObject.put("appid", activity.getPackageName());
                	}
    				jsonObject.put("appid", activity.getPackageName());
    				jsonObject.put("udid", getUDID(activity));
    				jsonObject.put("mac", C2DMConfig.GetMACAddress(activity));
    				jsonObject.put("registration_id", C2DMReceiver.registration_id);
    				jsonObject.put("libver", 132);
    				jsonObject.put("language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase());
    	            jsonObject.put("country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase());
    				jsonObject.put("androidid", Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID));
    				verifyString = jsonObject.toString();
    				LogI("register verifyString : "+verifyString);
    			} catch(Exception e) {
    				e.printStackTrace();
    				LogI("register create json data Failed");
    				return resultFlag;
    			}				
    			break;
    		case C2DM.unregister:
    			try{
    				if(C2DMConfig.isUseTestServer) {
                		URL = testServerURL+"unregister.c2s";
                		jsonObject.put("appid", activity.getPackageName());
                	} else {
                		URL = realServerURL+"unregister.c2s";
                		jsonObject.put("appid", activity.getPackageName());
                	}
    				jsonObject.put("appid", activity.getPackageName());
    				jsonObject.put("udid", getUDID(activity));
    				jsonObject.put("mac", C2DMConfig.GetMACAddress(activity));
    				jsonObject.put("androidid", Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID));
    				verifyString = jsonObject.toString();
    				LogI("unregister verifyString : "+verifyString);
    			} catch(Exception e) {
    				e.printStackTrace();
    				LogI("unregister create json data Failed");
    				return resultFlag;
    	        }	
    			break;
    		}
    		
        	try { 
				HttpParams httpParameters = new BasicHttpParams();
				
				// Both the connect timeout and the read timeout are 10 seconds.
				int timeoutConnection = 10000; // 연결 Timeout 
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				
				int timeoutSocket = 10000; // Socket TimeOut		
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

				HttpClient client = new DefaultHttpClient(httpParameters); 
				HttpPost httpPost= new HttpPost(URL);

				StringEntity entity = new StringEntity(verifyString, HTTP.UTF_8); 
				
				httpPost.setHeader("Content-type","text/html"); 
				httpPost.setEntity(entity); 
				HttpResponse response = client.execute(httpPost); 
				HttpEntity resEntity = response.getEntity(); 
				responseStr = EntityUtils.toString(resEntity); 

        		switch(type) {
        		case C2DM.sender:
        			try{
        				if(responseStr != null || "".equals(responseStr) == false){
        					JSONObject toBeSenderParsed = new JSONObject(responseStr);
        					// The sender account is replaced only when the reply parses and
        					// contains "sender". Otherwise the previous value is kept.
        					senderAccount = (toBeSenderParsed.getString("sender") != null) ? toBeSenderParsed.getString("sender") : senderAccount;
        					LogI("senderAccount : "+senderAccount);
        					toBeSenderParsed.optInt("delay");
        				}
        			} catch(Exception e) {
        				e.printStackTrace();
        				LogI("senderAccount : "+senderAccount);
        			}
        			break;
        		case C2DM.register:
        		case C2DM.unregister:
        			try{
        				if(responseStr == null || "".equals(responseStr)){
        					LogI(type+" Send To Failed : "+responseStr);
        				} else if(responseStr.substring(0, 2).equals("OK")) {
        					resultFlag = 0;
        					LogI(type+" Send To Server OK : "+responseStr);			
        				} else {
        					LogI(type+" Send To Failed : "+responseStr);			
        				} 
        			} catch(Exception e) {
        				e.printStackTrace();
        				LogI(type+" Send To Failed : "+responseStr);
        			}
        			break;			
        		}	
			} catch(Exception e) {
				e.printStackTrace();
				LogI(type+" Send To Failed");
			}
        	
			LogI("responseStr : " + responseStr);       	    		
    	} else {
    		LogI("Network Inactive");	
		}
    	return resultFlag;
    }
    
	public static native void c2dmInitialize();
	public static native void c2dmCallback(int handler, int pushType, int pushID, int remainCount);
}
