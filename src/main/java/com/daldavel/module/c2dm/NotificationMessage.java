package com.daldavel.module.c2dm;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by a tapped push: records the push for the game's callback, then opens the app, or the
 * link in "active", and closes.
 */
public class NotificationMessage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		C2DMConfig.PropertyUtil propertyUtil = new C2DMConfig.PropertyUtil(this);
		String receivedPush = propertyUtil.getProperty("receivedPush");
		String noticeID = intent.getStringExtra("noticeID");
		// The first id is stored alone and later ones are appended after '|', e.g. "7" becomes
		// "7|9".
		propertyUtil.setProperty("receivedPush", receivedPush == null || receivedPush.length() == 0 ? noticeID : receivedPush + "|" + noticeID);
		// Written to the file before the callback runs, so the callback reads the new id.
		propertyUtil.storeProperty(null);
		// A callback registered in this process gets the push at once; otherwise it waits for one.
		C2DM.sendCallback();

		String active = intent.getStringExtra("active");
		Intent openIntent;
		// With no "active" extra, or "app", the app's launcher screen opens; any other value is
		// opened as a URI.
		if (active == null || "app".equals(active)) {
			openIntent = new Intent(Intent.ACTION_MAIN);
			openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			openIntent.setClassName(getPackageName(), C2DMConfig.getLauncherClassName(this));
		} else {
			openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(active));
		}
		openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(openIntent);
		finish();
	}
}
