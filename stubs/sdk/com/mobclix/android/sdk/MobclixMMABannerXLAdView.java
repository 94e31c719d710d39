// Stand-in for the Mobclix SDK (not served by any registry): the banner-size MobclixAdView, 320x50 dp.
package com.mobclix.android.sdk;

import android.content.Context;

public class MobclixMMABannerXLAdView extends MobclixAdView {
	public MobclixMMABannerXLAdView(Context context) { super(context, 320, 50); }
}
