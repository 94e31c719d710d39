/*
 * Builds the game screen on WrapperActivity: once the base class has set up the GL view, it lays
 * the inflated main layout over that view, creates the Mobclix and Tapjoy managers with the
 * display size, and hands itself to the user-defined and statistics wrappers. The static field
 * lets code without a reference reach the running activity.
 */
package com.daldavel.nipb2011.adfree.google.global.android.common;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.daldavel.ad.tapjoy.TapjoyManager;
import com.daldavel.mobclix.MobclixManager;
import com.daldavel.wrapper.WrapperActivity;
import com.daldavel.wrapper.WrapperStatistics;
import com.daldavel.wrapper.WrapperUserDefined;

/**
 * The game's launcher: the GL view with the Mobclix ad layouts over it, and the ad managers that
 * WrapperUserDefined drives for native code.
 */
public class MainActivity extends WrapperActivity {
	public static MainActivity mainactivity = null;

	public MobclixManager mobclixManager = null;
	public TapjoyManager tapjoyManager = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come first: the base onCreate creates wrapperView, which both ad managers below are
		// given.
		super.onCreate(savedInstanceState);
		mainactivity = this;
		// addContentView adds the layout on top of the GL view the base class set as content,
		// rather than replacing it.
		addContentView(getLayoutInflater().inflate(R.layout.main, null),
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		DisplayMetrics metrics = new DisplayMetrics();
		// The display size in pixels is read once here, and the managers get it only at creation.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mobclixManager = new MobclixManager(this, wrapperView, metrics.widthPixels, metrics.heightPixels);
		tapjoyManager = new TapjoyManager(this, wrapperView, metrics.widthPixels, metrics.heightPixels);

		// Registered after both managers exist, so the wrappers never get an activity whose
		// managers are still null.
		WrapperUserDefined.getInstance().setActivity(this);
		WrapperStatistics.getInstance().setActivity(this);
	}
}
