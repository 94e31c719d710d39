package com.daldavel.hub.activity;

import android.app.Activity;

/**
 * The hub's join screen.
 */
public class ActivityJoinAdditional extends Activity {
	/**
	 * Public so that code holding this activity can close it.
	 */
	public void closeActivity() {
		finish();
	}
}
