package com.daldavel.module.c2dm;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;

/**
 * Settings and device facts shared by the push module's classes.
 */
public class C2DMConfig {
	/**
	 * Gates LogI only; while false, nothing from LogI reaches the log.
	 */
	public static boolean LOG = false;
	public static boolean isUseTestServer = false;

	public static void LogI(String msg) {
		if (LOG) Log.i("C2DM", msg);
	}

	/** The phone's device id, or the Android id where the phone gives none. */
	public static String getUDID(Context context) {
		// getDeviceId may throw, for example without the phone permission, or return null; either
		// way the Android id is used.
		String udid = null;
		try {
			udid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return udid != null ? udid : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * A failure anywhere in the chain, including a null connection info, returns null.
	 */
	public static String GetMACAddress(Context context) {
		try {
			return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Null when the package has no launcher activity.
	 */
	public static String getLauncherClassName(Context context) {
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return launchIntent == null ? null : launchIntent.getComponent().getClassName();
	}

	/** The id of the named resource, 0 when there is none. */
	public static int ResourceID(Context context, String name, String type, String packageName) {
		return context.getResources().getIdentifier(name, type, packageName);
	}

	/**
	 * 0: the app is not running; 1: it runs in the background; 2: it is in front.
	 */
	public static int isRunningThisActivity(Context context) {
		// A null process list counts as not running.
		List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// Only the process named after the package counts, and the first match decides.
				if (context.getPackageName().equals(process.processName))
					return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ? 2 : 1;
			}
		}
		return 0;
	}

	/**
	 * The module's properties file, private to the app. The file is the shared copy: every read
	 * sees what any instance has stored, and values set here wait for storeProperty.
	 */
	public static class PropertyUtil {
		private final File file;
		private final Properties pending = new Properties();

		public PropertyUtil(Context context) {
			file = new File(context.getFilesDir(), "c2dm.properties");
		}

		/**
		 * Values set but not yet stored win over the file's. A missing or unreadable file gives
		 * only the pending values.
		 */
		private Properties load() {
			Properties properties = new Properties();
			if (file.exists()) {
				try {
					InputStream in = new FileInputStream(file);
					try {
						properties.load(in);
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			properties.putAll(pending);
			return properties;
		}

		public synchronized String getProperty(String key) {
			return load().getProperty(key);
		}

		public synchronized void setProperty(String key, String value) {
			pending.setProperty(key, value);
		}

		/**
		 * Writes the file's values merged with the pending ones, so nothing stored earlier is
		 * lost.
		 */
		public synchronized void storeProperty(String comments) {
			Properties properties = load();
			try {
				OutputStream out = new FileOutputStream(file);
				try {
					properties.store(out, comments);
				} finally {
					out.close();
				}
				// Cleared only after a successful write, so a failed store keeps the pending
				// values for the next one.
				pending.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
