package com.daldavel.wrapper;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * The screen and text facts the renderer hands to native code at init: the real screen size, and
 * the text view whose lines the game draws into the pixel buffer that native code keeps.
 */
public class WrapperJinterface {
	private static WrapperJinterface wrapperJinterface = new WrapperJinterface();
	// Whether a pause keeps the GL context (true) or tears the game down; the game sets it.
	private static boolean texStoreEnable = true;

	private int realScreenWidth = 0;
	private int realScreenHeight = 0;
	private int textViewWidth = 0;
	private int textViewLineHeight = 0;
	private boolean useAdditionalLine = false;
	private int textViewLines = 1;
	private TextView textView = null;
	/**
	 * Empty until setPixel sizes it; initialize empties it again.
	 */
	private int[] pixel = new int[0];

	public static native void callInAppResultCB(int inAppState, int itemNumber, String itemID, int errorValue, int errorCode);

	public static WrapperJinterface getInstance() {
		return wrapperJinterface;
	}

	public static boolean GetTexStoreEnable() {
		return texStoreEnable;
	}

	public static void SetTexStoreEnable(boolean enable) {
		texStoreEnable = enable;
	}

	public void initialize() {
		textView = null;
		textViewLines = 1;
		pixel = new int[0];
	}

	public void setDisplay() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		realScreenWidth = metrics.widthPixels;
		realScreenHeight = metrics.heightPixels;
	}

	public int GetRealScreenWidth() {
		return realScreenWidth;
	}

	public int GetRealScreenHeight() {
		return realScreenHeight;
	}

	/**
	 * Sizes in pixels as native code asks for them: the width of a text line, its height, and
	 * whether one more line is to be kept below it.
	 */
	public void setTextViewHeight(int width, int lineHeight, boolean additionalLine) {
		textViewWidth = width;
		textViewLineHeight = lineHeight;
		useAdditionalLine = additionalLine;
	}

	public void setTextViewAdditionalLine() {
		// Reads useAdditionalLine, so it must follow setTextViewHeight and come before
		// initTextView and setPixel, which use the line count.
		textViewLines = useAdditionalLine ? 2 : 1;
	}

	public void initTextView(WrapperActivity activity) {
		textView = new TextView(activity);
		// The text size is set in raw pixels, equal to the line height, not scaled by density.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewLineHeight);
		textView.setWidth(textViewWidth);
		textView.setLines(textViewLines);
	}

	public void setPixel() {
		// One int per pixel over all kept lines, e.g. 480 wide, 24 high, 2 lines: 23040. Each call
		// makes a new array, so arrays taken earlier from getPixel no longer follow it.
		pixel = new int[textViewWidth * textViewLineHeight * textViewLines];
	}

	public int[] getPixel() {
		return pixel;
	}
}
