package com.daldavel.module.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * Takes the platform's push broadcasts: the registration reply, sent on to the push server, and
 * the server's pushes, shown as a local push is.
 */
public class C2DMReceiver extends LocalPushReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// An "unregistered" reply clears the id. A new id is kept and sent to the push server.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			C2DMConfig.LogI("REGISTRATION Receive");
			if (intent.getStringExtra("unregistered") != null) {
				registration_id = null;
			} else if (intent.getStringExtra("registration_id") != null) {
				registration_id = intent.getStringExtra("registration_id");
				// The server request blocks, so it leaves the main thread.
				new Thread(new Runnable() {
					public void run() {
						C2DM.sendToServer(C2DM.register);
					}
				}).start();
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			// A server push takes the same path as a local push.
			super.onReceive(context, intent);
		}
	}
}
