package com.daldavel.ad.mopub;

/**
 * Shared constants for ADManager; values are passed through as plain ints.
 */
public interface ADType {
	/**
	 * SCREEN is what to use to do calculating widht, height or positino.
	 * Differnet SCREEN value changes how to do calculation.
	 * 
	 * 
	 * getAdSize
	 * setAdProperty
	 */
	public final int SCREEN_GAME   = 0; // It calculates with a game screen resoluation. (game - original resolution)
	public final int SCREEN_DEVICE = 1; // It calculates with physical width, height.

	// ------------------------------------------------------------------
	// ALIGN, AD Size 
	// ------------------------------------------------------------------
	/**
	 * ALIGN is what to use to set its alignment. Ad pop-up set position according to its alignment
	 * 
	 * 
	 * ----------- TOP -----------
	 * Left  Center Right
	 * 
	 * ----------- Center -----------
	 * Left  Center Right
	 * 
	 * ----------- Bottom -----------
	 * Left  Center Rigth
	 * 
	 * setAdProperty align value 
	 */	
	public final int ALIGN_LT = 0;
	/**
	 * Align values are row * 3 + column, rows top, center, bottom and columns left, center, right,
	 * so ALIGN_CC is 1 * 3 + 1 = 4.
	 */
	public final int ALIGN_LC = 3;
	public final int ALIGN_LB = 6;
	public final int ALIGN_CT = 1;
	public final int ALIGN_CC = 4;
	public final int ALIGN_CB = 7;	
	public final int ALIGN_RT = 2; 	
	public final int ALIGN_RC = 5;
	public final int ALIGN_RB = 8;

	/**
	 * SIZE_320X50, SIZE_300X250, SIZE_728X90, SIZE_FULL
	 * 
	 * It is used to select the ad size (320x50, 300x250, 728x90 or full screen)
	 */
	public final int SIZE_320X50 = 0;
	public final int SIZE_300X250 = 1;
	public final int SIZE_728X90 = 2;
	public final int SIZE_FULL = 3;

	// ------------------------------------------------------------------
	// Set visible
	// ------------------------------------------------------------------
	/**
	 * AD_VISIBLE_NONE, AD_VISIBLE_BOTH, AD_VIISBLE_C2SAD, 
	 * 
	 * It is used for setVisible function of ad
	 * 
	 */
	public final int AD_VISIBLE_NONE   = 0;
	/**
	 * Passed through unchanged to the manager's setVisible calls.
	 */
	public final int AD_VISIBLE_BOTH   = 1;
	public final int AD_VISIBLE_C2SAD  = 2;

	/**
	 * SIZE_WIDTH, SIZE_HEIGHT
	 * 
	 * it is used for getScreenSize function to get width/height according to ad size
	 */
	public final int SIZE_WIDTH = 0;
	public final int SIZE_HEIGHT = 1;
}
