// Stand-in for the Mobclix SDK (not served by any registry): the rectangle-size MobclixAdView, 300x250 dp.
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixIABRectangleMAdView extends MobclixAdView {
	public MobclixIABRectangleMAdView(Context context) { super(context, 300, 250); }
}
