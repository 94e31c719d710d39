/*
 * Handles a broadcast for a due local notice by refreshing the logging and server flags from
 * stored properties, dropping the notice from the saved schedule, and showing it unless push is
 * switched off. onReceive adds device identifiers to the incoming intent, records whether the
 * keyguard is up and resolves an icon. setPushType then routes the intent to a status-bar
 * notification, a toast or a dialog activity. The keyguard flag and icon ID are instance fields
 * written in onReceive and read by those helpers, so they must be set before dispatch.
 */
package com.daldavel.module.c2dm;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.StringTokenizer;

public class LocalPushReceiver extends BroadcastReceiver {

	/**
	 * Rebuilt on each broadcast and read later by setNotification for the sound and vibration
	 * settings.
	 */
	private static C2DMConfig.PropertyUtil propertyUtil = null;
	static String registration_id = null;
	private int iconResID = 0;
	private boolean bScreenLock = false;

	@Override
	public void onReceive(final Context context, Intent intent) {

		propertyUtil = new C2DMConfig.PropertyUtil(context);

		// Any value other than "true" turns off both the test server flag and logging.
		if (propertyUtil.getProperty("isUseTestServer").equals("true")) {
			C2DMConfig.isUseTestServer = true;
			C2DMConfig.LOG = true;
		} else {
			C2DMConfig.isUseTestServer = false;
			C2DMConfig.LOG = false;
		}

		// The notice is removed and saved before the isPush check, so it leaves the schedule even
		// when nothing is shown.
		C2DMResourceHandler.remove(intent.getExtras().getString("noticeID"));
		C2DMResourceHandler.save(context);

		C2DMConfig.LogI("RECEIVE Receive");

		String isPush = propertyUtil.getProperty("isPush");
		// The values "0" and "2" stop here, while any other value, including null, goes on to
		// display.
		if ("0".equals(isPush) || "2".equals(isPush)) {
			C2DMConfig.LogI("isPush : DEFAULT FALSE or USER FALSE");
			return;
		}

		// These extras travel on to whichever display path is chosen, because the helpers copy the
		// incoming intent's extras.
		intent.putExtra("className", C2DMConfig.getLauncherClassName(context));
		intent.putExtra("udid", C2DMConfig.getUDID(context));
		intent.putExtra("mac", C2DMConfig.GetMACAddress(context));

		intent.putExtra("androidid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

		intent.putExtra("isUseTestServer", C2DMConfig.isUseTestServer);
		intent.putExtra("log", C2DMConfig.LOG);

		C2DMConfig.LogI("ReceiveData title : " + intent.getExtras().getString("title"));
		C2DMConfig.LogI("ReceiveData msg : " + intent.getExtras().getString("msg"));
		C2DMConfig.LogI("ReceiveData ticker : " + intent.getExtras().getString("ticker"));
		C2DMConfig.LogI("ReceiveData noticeID : " + intent.getExtras().getString("noticeID"));
		C2DMConfig.LogI("ReceiveData type : " + intent.getExtras().getString("type"));
		C2DMConfig.LogI("ReceiveData icon : " + intent.getExtras().getString("icon"));
		C2DMConfig.LogI("ReceiveData sound : " + intent.getExtras().getString("sound"));
		C2DMConfig.LogI("ReceiveData vib : " + intent.getExtras().getString("vib"));
		C2DMConfig.LogI("ReceiveData active : " + intent.getExtras().getString("active"));
		C2DMConfig.LogI("ReceiveData bulk_id : " + intent.getExtras().getString("bulk_id"));
		C2DMConfig.LogI("ReceiveData packageName : " + context.getPackageName());
		C2DMConfig.LogI("ReceiveData className : " + intent.getExtras().getString("className"));
		C2DMConfig.LogI("ReceiveData udid : " + intent.getExtras().getString("udid"));
		C2DMConfig.LogI("ReceiveData mac : " + intent.getExtras().getString("mac"));
		C2DMConfig.LogI("ReceiveData androidid : " + intent.getExtras().getString("androidid"));

		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// Captured once here, so setPushType can prefer the dialog over a toast while the screen
		// is locked.
		bScreenLock = keyguardManager.inKeyguardRestrictedInputMode();

		// A missing icon extra is looked up as an empty name, and a result of 0 means not found,
		// which falls back to the app icon.
		iconResID = C2DMConfig.ResourceID(context, intent.getExtras().getString("icon") == null ? "" : intent.getExtras().getString("icon"), "drawable", context.getPackageName());
		if (iconResID == 0)
			iconResID = context.getApplicationInfo().icon;

		if (bScreenLock == true) {
			PushWakeLock.acquireCpuWakeLock(context);
		}

		setPushType(context, intent);

	}

	private void setPushType(Context context, Intent intent) {

		if (intent.getExtras().getString("type") != null) {
			// Type is a comma-separated list handled in order, so "bar,toast" posts a notification
			// and then shows a toast, and unknown tokens are ignored.
			StringTokenizer typeToken = new StringTokenizer(intent.getExtras().getString("type"), ",");
			while (typeToken.hasMoreElements()) {
				String pushType = typeToken.nextToken();
				if ("bar".equals(pushType))
					setNotification(context, intent);
				else if ("popup".equals(pushType)) {
					// Codes 0 and 1 behave alike, showing the dialog when locked and a toast
					// otherwise, while 2 always opens the dialog and any other code shows nothing.
					switch (C2DMConfig.isRunningThisActivity(context)) {
					case 0:
						if (bScreenLock == true)
							startDialogActivity(context, intent);
						else
							setToast(context, intent);
						break;
					case 1:
						if (bScreenLock == true)
							startDialogActivity(context, intent);
						else
							setToast(context, intent);
						break;
					case 2:
						startDialogActivity(context, intent);
						break;
					default:
						break;
					}
				} else if ("toast".equals(pushType))
					setToast(context, intent);
			}
		} else { // Default
			// With no type extra at all, the notice falls back to a status-bar notification.
			setNotification(context, intent);
		}
	}

	private void startDialogActivity(Context context, Intent intent) {
		Intent dialogIntent = new Intent(context, ShowMsgActivity.class);

		dialogIntent.putExtras(intent.getExtras());
		dialogIntent.putExtra("packageName", context.getPackageName());
		dialogIntent.putExtra("className", C2DMConfig.getLauncherClassName(context));
		dialogIntent.putExtra("iconResID", iconResID);
		dialogIntent.putExtra("log", C2DMConfig.LOG);
		// NEW_TASK is required to start an activity from a receiver's context, and the dialog is
		// kept out of the recents list.
		dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(dialogIntent);
	}

	private void setNotification(Context context, Intent intent) {

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent messageIntent = new Intent(context, NotificationMessage.class);

		messageIntent.putExtras(intent);

		// A missing active value defaults to "app", and any other value keeps the message activity
		// out of recents.
		messageIntent.putExtra("active", intent.getExtras().getString("active") == null ? "app" : intent.getExtras().getString("active"));
		messageIntent.putExtra("packageName", context.getPackageName());
		messageIntent.putExtra("className", intent.getExtras().getString("className"));

		if (!messageIntent.getExtras().getString("active").equals("app"))
			messageIntent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		// noticeID must parse as an int, and it serves as both the pending-intent request code and
		// the notification ID, so a repeated notice ID replaces the earlier notification and
		// cancels its old pending intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, Integer.parseInt(intent.getExtras().getString("noticeID")), messageIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		Notification notification = new Notification.Builder(context).setSmallIcon(iconResID).setTicker(intent.getExtras().getString("ticker"))
				.setWhen(System.currentTimeMillis()).setContentTitle(intent.getExtras().getString("title")) // title
				.setContentText(intent.getExtras().getString("msg")).setContentIntent(pendingIntent).build();

		notification.tickerText = intent.getExtras().getString("ticker");

		notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;

		// Set sound
		int isSound;

		// The isSound property reads as DEFAULT_TRUE when missing, and only USER_FALSE turns sound off.
		String isTypeSound = propertyUtil.getProperty("isSound");
		if (isTypeSound == null) {
			isSound = C2DM.DEFAULT_TRUE;
		} else {
			isSound = Integer.parseInt(isTypeSound);
		}

		if (isSound != C2DM.USER_FALSE) {
			if (intent.getExtras().getString("sound") == null || "".equalsIgnoreCase(intent.getExtras().getString("sound"))) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			} else {
				notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
				String uri = "android.resource://" + intent.getExtras().getString("packageName") + "/"
						+ findSoundId(intent.getExtras().getString("packageName"), intent.getExtras().getString("sound"));
				notification.sound = Uri.parse(uri);
			}
		}
		// Set vibration

		int isVib;

		// Unlike isSound, an empty isVib also falls back to DEFAULT_TRUE.
		String isTypeVib = propertyUtil.getProperty("isVib");
		if (isTypeVib == null || "".equals(isTypeVib)) {
			isVib = C2DM.DEFAULT_TRUE;
		} else {
			isVib = Integer.parseInt(isTypeVib);
		}

		if (isVib != C2DM.USER_FALSE && intent.getExtras().getString("vib") != null) {
			// Multiplying by 0 or 1 adds DEFAULT_VIBRATE only when vib parses as 1, so vib "0"
			// adds 0 and leaves the defaults unchanged.
			notification.defaults |= Notification.DEFAULT_VIBRATE * (Integer.parseInt(intent.getExtras().getString("vib")) == 1 ? 1 : 0);
		}

		// With a null tag, the notification is keyed by the notice ID alone.
		nm.notify(null, Integer.parseInt(intent.getExtras().getString("noticeID")), notification);
	}

	private void setToast(Context context, Intent intent) {

		Toast toast = Toast.makeText(context, intent.getExtras().getString("msg"), Toast.LENGTH_LONG);

		// The custom layout is used only if the app defines c2dm_toast, and otherwise a plain long
		// toast shows msg.
		if (C2DMConfig.ResourceID(context, "c2dm_toast", "layout", context.getPackageName()) != 0) {
			View view = View.inflate(context, C2DMConfig.ResourceID(context, "c2dm_toast", "layout", context.getPackageName()), null);

			TextView title = (TextView) view.findViewById(C2DMConfig.ResourceID(context, "c2dmtoast_title", "id", context.getPackageName()));
			title.setText(intent.getExtras().getString("title"));

			ImageView icon = (ImageView) view.findViewById(C2DMConfig.ResourceID(context, "c2dmtoast_icon", "id", context.getPackageName()));
			icon.setImageResource(iconResID);

			TextView msg = (TextView) view.findViewById(C2DMConfig.ResourceID(context, "c2dmtoast_msg", "id", context.getPackageName()));
			msg.setText(intent.getExtras().getString("msg"));
			toast.setView(view);
		}
		toast.show();
	}

	private static int findSoundId(String packageName, String variable) {
		// Stays -1 when the package has no R$raw class or no field of that name, and that -1 then
		// becomes part of the sound URI.
		int sound = -1;
		try {
			String classPath = packageName + ".R$raw";

			Class<?> mClass = Class.forName(classPath);
			Field mField = mClass.getField(variable);
			// The field is static, so getInt ignores its object argument.
			sound = mField.getInt(mClass);
		} catch (Exception e) {
			// unknown sound resource: keep -1
		}
		return sound;
	}
}
