package com.daldavel.wrapper;

/**
 * The pending in-app purchase result that the renderer hands to the game after a resume. The
 * store's purchase flow, which is not part of this tree, fills it through setInAppResult.
 */
public class WrapperInAppPurchase {
	private static WrapperInAppPurchase wrapperInAppPurchase = new WrapperInAppPurchase();
	// -1: nothing pending; 0 to 2: a result to deliver.
	private int inAppState = -1;
	private int itemNumber = 0;
	private String itemID = null;
	private int errorValue = 0;
	private int errorCode = 0;

	public static WrapperInAppPurchase getInstance() {
		return wrapperInAppPurchase;
	}

	/**
	 * All five fields change together under this object's lock.
	 */
	public synchronized void setInAppResult(int state, int number, String id, int value, int code) {
		inAppState = state;
		itemNumber = number;
		itemID = id;
		errorValue = value;
		errorCode = code;
	}

	public synchronized int getInAppState() { return inAppState; }
	public synchronized int getItemNumber() { return itemNumber; }
	public synchronized String getItemID() { return itemID; }
	public synchronized int getInAppErrorValue() { return errorValue; }
	public synchronized int getInAppErrorCode() { return errorCode; }

	public synchronized void clearInAppPurchase() {
		// Back to -1, nothing pending, with the other fields emptied.
		setInAppResult(-1, 0, null, 0, 0);
	}
}
