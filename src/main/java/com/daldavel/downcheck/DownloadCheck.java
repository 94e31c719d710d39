/*
 * Reports an app download, optionally with the user's SMS consent, by posting device and app
 * details to a statistics endpoint and passing an integer outcome to a notifier. sendSMSAgreement
 * starts a background thread that builds a JSON record and a key string. It puts their SHA-1 hex
 * digests in request headers, sends the JSON Base64-encoded as the form field data, and posts it
 * with a 3-second timeout. The outcome reaches the static downloadCheckNotifier on the UI thread.
 * Activity, app ID and mode are static, so every instance shares them.
 */
package com.daldavel.downcheck;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class DownloadCheck implements DownloadCheckNotifier {
	private static final int version  	 = 211;
	
	private static boolean bLog          = false;
	/**
	 * When true, onDownloadCheckResult also passes each result to the native
	 * downloadCheckCallback.
	 */
	private static boolean isNative      = false;
	private static Activity activity     = null;
	private static String appId			 = "";
	/**
	 * Milliseconds, used as both the connection timeout and the socket timeout of the post.
	 */
	private static int TIMEOUT           = 3000;
	
	private String unityCallbackObjName	 = null;
    private String unityCallbackFuncName = null;
	
    /**
     * Static and overwritten by each constructor, so the most recent instance receives results
     * unless setNotifier replaces it.
     */
    private static DownloadCheckNotifier downloadCheckNotifier = null;
    
	

	/**
	 * Always calls native initialize, while isNative keeps its current static value: false unless
	 * the other constructor set it.
	 */
	public DownloadCheck(Activity activity) {
		DownloadCheck.activity = activity;
		initialize();
		
		downloadCheckNotifier = this;
	}
	
	public DownloadCheck(Activity activity, boolean isNative) {
		DownloadCheck.isNative = isNative;
		
		// initialize runs only in native mode, and before the activity is stored.
		if(DownloadCheck.isNative)
		    initialize();
		DownloadCheck.activity = activity;
		
		downloadCheckNotifier = this;
	}
	
	public void setNotifier(DownloadCheckNotifier notifier) {
		downloadCheckNotifier = notifier;
	}
	
    /**
     * Both names must be non-null for onDownloadCheckResult to message Unity.
     */
    public void setNotifier(String unityObjName, String unityFuncName) {
		unityCallbackObjName = unityObjName;
		unityCallbackFuncName = unityFuncName;

    	LogI("setNotifier() - unityCallbackObjName : " + unityCallbackObjName + ", unityCallbackFuncName : " + unityCallbackFuncName);
    }
	
	public static native void initialize();
	public static native void downloadCheckCallback(int callbackMsg);



	//-----------------------------------------------------------------------//
	// Helper.
	//-----------------------------------------------------------------------//


	public static boolean getSmsAgreementState() {
		// Reads the flag that a successful consenting post stores under the package name plus "
		// smsAgreement"; it is false until then. A constructor must have set activity first.
		SharedPreferences settings = activity.getSharedPreferences("smsAgreement", Context.MODE_PRIVATE);
		boolean smsAgreementState = settings.getBoolean(activity.getPackageName() + " smsAgreement", false);

		if(smsAgreementState)
			LogI("Already sms agreement");

		return smsAgreementState;
	}
	
	public static int getVersion() { 
		return version; 
	}
	
	public static void setLog(boolean isEnable) {
		bLog = isEnable;
	}
	
	public static void setAppID(String appID) {
		LogI("setAppID() - appID : " + appID);
		// Logs the previous app ID before replacing it.
		LogI(appId);
		appId = appID;
	}
	
	public static boolean reportAppDownload(String appID) {
		appId = appID;
		LogI("reportAppDownload() - appId : " + appId);
		// A download report is a post with consent set to false, so it never stores the agreement
		// flag.
		return sendSMSAgreement(false);
	}
	
	public static boolean sendSMSAgreement(boolean isSMSAgreement) {
		LogI("sendSMSAgreement : " + isSMSAgreement);
		final String marketAppID = appId;

		// The network work runs off the calling thread. The app ID is captured now, so a later
		// setAppID does not change this request.
		Thread mThread = new Thread(new Runnable() {
			public void run() {
				DownloadCheck.sendSMSAgreement(activity, isSMSAgreement, marketAppID); 
	        }
	    });
		
		mThread.start();
		// Always returns false at once; the real outcome arrives later through the notifier.
		return false;
	}
	
	
	private static void sendSMSAgreement(Activity activity, boolean isSMSAgreement, String marketAppID) {
		final boolean result;
		boolean ret = false;
		
		String verifyString = "";
		String keyString    = "";
		
		JSONObject jObject = new JSONObject();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		TelephonyManager telephonyManager 		= (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
        NetworkInfo networkInfo 				= connectivityManager.getActiveNetworkInfo();
        
        // Without a connected active network no request is made, and
        // POST_STATISTIC_ERROR_CONNECTION is delivered.
        if( networkInfo != null && networkInfo.isConnected() ) {
        	try {
        		jObject.put("com2usappid", activity.getPackageName());
        		
        		String udid = telephonyManager.getDeviceId();
        		// A null device ID is sent as the placeholder string shown rather than omitted.
        		udid = (udid != null) ? udid : "NULLERROR";
        		jObject.put("deviceid", udid);
        		jObject.put("sms", String.valueOf(((isSMSAgreement) ? 1 : 0))); 
        		
        		// Normalize Korean numbers to the "+82-..." form
        		String temp = "";
        		String number = telephonyManager.getLine1Number();
        		// For example, "+821012345678" (13 characters) becomes "+82-1012345678".
        		// "01012345678" (11 characters) drops the leading 0 and also becomes
        		// "+82-1012345678". Any other form is sent unchanged, and a null or empty number
        		// is sent as empty.
        		if (number == null || number.equals(""))
        			temp = "";
        		
        		else if (number.startsWith("+82") && number.length() >= 12 && number.length() <= 13) {
        			temp = number.substring(0, 3) + "-" + number.substring(3);

        		} else if (number.startsWith("01") && number.length() >= 10 && number.length() <= 11) {
        			temp = "+82-" + number.substring(1);

        		} else
        			temp = number;
        		
        		jObject.put("mdn", temp);
        		
        		String carrier = telephonyManager.getSimOperator();
        		// A null SIM operator is sent as "0".
        		carrier = (carrier != null) ? carrier : "0";
        		jObject.put("carrier", carrier);
        		
        		jObject.put("devicename", Build.MODEL);
        		jObject.put("osversion", Build.VERSION.RELEASE);
        		jObject.put("marketappid", marketAppID); 
        		jObject.put("appversion", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        		
        		String country = Locale.getDefault().getCountry().toUpperCase();
        		// An empty country falls back to "US".
        		country = (country == null || country.length() == 0) ? "US" : country;
        		jObject.put("device_locale", country);
        		
        		jObject.put("usim_locale", telephonyManager.getSimCountryIso().toUpperCase());
        		jObject.put("ip", "");
        		
        		// Local device time in the default time zone; it also feeds keyString, so the key
        		// changes every second.
        		SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        		temp = sdfNow.format(new Date(System.currentTimeMillis()));
        		jObject.put("datelocal", temp);
        		
        		verifyString = jObject.toString();
        		// The key joins package name, device ID and local time with no separators.
        		keyString = jObject.getString("com2usappid") + jObject.getString("deviceid") + jObject.getString("datelocal");
        		
        	} catch (Exception e) { 
        		// If a step fails, both strings keep whatever was built, possibly nothing, and the
        		// post still goes ahead.
        		e.printStackTrace();
			    ret = false;
            }
        	
        	// The digests are sent as headers, while the JSON itself is sent Base64-encoded in the
        	// body.
        	String verifyResultStr = getHashHex(verifyString.getBytes(), "SHA-1");
        	String keyResultStr = getHashHex(keyString.getBytes(), "SHA-1");
        	
        	String verifyEncodeString = encodeBase64(verifyString);
        	if (verifyEncodeString == null) 
        		ret = false;

        	params.add(new BasicNameValuePair("data", verifyEncodeString)); 
        	
        	try {
        		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params);
        		
        		HttpParams httpClientParams = new BasicHttpParams();
        		// The same limit applies to connecting and to waiting for data.
        		HttpConnectionParams.setConnectionTimeout(httpClientParams, TIMEOUT);
        		HttpConnectionParams.setSoTimeout(httpClientParams, TIMEOUT);
        		
        		HttpClient client = new DefaultHttpClient(httpClientParams);
        		HttpPost httpPost = new HttpPost("https://stats.example/common/download_check/v20110419.c2s");
        		
        		httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
        		httpPost.addHeader("C2S-Data-Verify", verifyResultStr);
        		httpPost.addHeader("C2S-Data-Key", keyResultStr);
        		httpPost.setEntity(entity);
        		
        		HttpResponse response = client.execute(httpPost);
        		String responseStr = EntityUtils.toString(response.getEntity());
        		
        		LogI("Http result : " + responseStr);
        		
        		// Success means the body starts with "OK". A body shorter than two characters
        		// throws and is caught as an error. Only a consenting post saves the agreement
        		// flag that getSmsAgreementState reads.
        		if(responseStr.substring(0, 2).equals("OK")) {
        			ret = true;
					if (isSMSAgreement) {
						SharedPreferences settings = activity.getSharedPreferences("smsAgreement", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean(activity.getPackageName() + " smsAgreement", true).commit();
					}
        		}
        		
            } catch (Exception e) { 
            	e.printStackTrace();
			    ret = false;
            }
        	
        	// The outcome is copied to a final local so the UI-thread runnable can read it.
        	result = ret;
        	activity.runOnUiThread(new Runnable() {
  				@Override
  				public void run() {
  					if(result)
  						downloadCheckNotifier.onDownloadCheckResult(POST_STATISTIC_SUCCESS);
  					else
  						downloadCheckNotifier.onDownloadCheckResult(POST_STATISTIC_ERROR);
  				}
  			});
        }
        else {
			LogI("networkInfo.isConnected() false");
        	activity.runOnUiThread(new Runnable() {
  				@Override
  				public void run() {
  					downloadCheckNotifier.onDownloadCheckResult(POST_STATISTIC_ERROR_CONNECTION);
  				}
  			});
        }
	}
	

	/**
	 * Each digest byte becomes two lowercase hex digits, so a 20-byte SHA-1 digest yields 40
	 * characters.
	 */
	private static String getHashHex(byte[] data, String algorithm) {
		String ret = "";
		byte[] hash = getHash(data, algorithm);
		
		for (int i = 0; i < hash.length; i++) {
			ret += String.format("%02x", hash[i]);
		}
		
		return ret;
	}
	
	/**
	 * Returns null if the algorithm is unavailable, after printing the stack trace.
	 */
	private static byte[] getHash(byte[] data, String algorithm) {
		byte[] ret = null;
		
		try {
			MessageDigest verify = MessageDigest.getInstance(algorithm);
			verify.update(data);
			
			ret = verify.digest();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return ret;
	}


	// Commons Codec's Base64 is resolved at runtime via reflection
	private static byte[] encodeBase64(byte[] data) {
		byte[] ret = null;

        try {
        	Class<?> Base64 = Class.forName("org.apache.commons.codec.binary.Base64");

        	Class[] parameterTypes = new Class[1];
            parameterTypes[0] = byte[].class;

            Method encodeBase64 = Base64.getMethod("encodeBase64", parameterTypes);
        	// encodeBase64 is static, so the receiver passed to invoke is ignored. Any failure,
        	// such as the class being absent, returns null.
        	ret = (byte[]) encodeBase64.invoke(Base64, data);

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return ret;
    }

	private static String encodeBase64(String string) {
        String ret = null;

        try {
            // Encodes the UTF-8 bytes and reads the Base64 output back as UTF-8; a null encoding
            // throws here, so the method returns null.
            ret = new String(encodeBase64(string.getBytes("UTF-8")), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return ret;
    }


	public static void LogI(String m) { 
		if(bLog) Log.i("DownloadCheck", m); 
	}

	@Override
	public void onDownloadCheckResult(int callbackMsg) {
		LogI("Callback : " + callbackMsg);

		// Native delivery and Unity delivery are independent, so both can receive the same code.
		if (isNative) {
			DownloadCheck.downloadCheckCallback(callbackMsg);
		}
		
		if(unityCallbackObjName != null && unityCallbackFuncName != null) {
	        UnityPlayer.UnitySendMessage(unityCallbackObjName, unityCallbackFuncName ,String.valueOf(callbackMsg));
		}
	}
}
