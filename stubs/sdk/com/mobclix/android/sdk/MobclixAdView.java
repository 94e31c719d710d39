// Stand-in for the Mobclix SDK (not served by any registry): a plain view that reports a load when
// attached while visible and not paused, and a click when clicked; it fetches nothing. It measures to
// its ad's size in dp, as the SDK's views do.
package com.mobclix.android.sdk;

import android.content.Context;
import android.util.Log;
import android.view.View;
import java.util.concurrent.CopyOnWriteArrayList;

public class MobclixAdView extends View {
	private final CopyOnWriteArrayList<MobclixAdViewListener> listeners = new CopyOnWriteArrayList<>();
	private boolean paused;
	private final int widthDp, heightDp;

	MobclixAdView(Context context, int widthDp, int heightDp) {
		super(context);
		this.widthDp = widthDp;
		this.heightDp = heightDp;
		setOnClickListener(v -> {
			Log.i("Mobclix", "click " + getClass().getSimpleName());
			for (MobclixAdViewListener l : listeners) l.onAdClick(this);
		});
	}

	public void addMobclixAdViewListener(MobclixAdViewListener l) { listeners.addIfAbsent(l); }

	public void removeMobclixAdViewListener(MobclixAdViewListener l) { listeners.remove(l); }

	public void pause() {
		paused = true;
		Log.i("Mobclix", "pause " + getClass().getSimpleName());
	}

	public void resume() {
		paused = false;
		Log.i("Mobclix", "resume " + getClass().getSimpleName());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (widthDp * density), widthMeasureSpec), resolveSize((int) (heightDp * density), heightMeasureSpec));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Log.i("Mobclix", "attached " + getClass().getSimpleName() + " visibility=" + getVisibility() + " paused=" + paused);
		if (getVisibility() == VISIBLE && !paused) post(() -> {
			for (MobclixAdViewListener l : listeners) l.onSuccessfulLoad(this);
		});
	}
}
