/*
 * Shows one push as a dialog that back and outside taps cannot dismiss, on a window that may
 * appear over the lock screen and turn the screen on. Both buttons end in close, which lets go of
 * the CPU wake lock PushWakeLock holds and finishes the activity.
 */
package com.daldavel.module.c2dm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * The push popup: the push's title, message and icon, over the lock screen too. OK does what
 * tapping the notification does; Cancel closes.
 */
public class ShowMsgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flags go on before the dialog is shown, so a push that arrives while the device is
		// locked is seen at once.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		final Intent intent = getIntent();

		new AlertDialog.Builder(this)
			.setIcon(intent.getIntExtra("iconResID", 0))
			.setTitle(intent.getStringExtra("title"))
			.setMessage(intent.getStringExtra("msg"))
			.setCancelable(false)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent messageIntent = new Intent(ShowMsgActivity.this, NotificationMessage.class);
					// Copies every extra of the launching intent, so NotificationMessage reads the
					// same noticeID and active values.
					messageIntent.putExtras(intent);
					startActivity(messageIntent);
					close();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					close();
				}
			})
			.show();
	}

	/**
	 * Runs for both buttons, the only ways out of the dialog; releaseCpuLock does nothing when no
	 * lock is held.
	 */
	private void close() {
		PushWakeLock.releaseCpuLock();
		finish();
	}
}
