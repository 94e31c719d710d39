package com.daldavel.wrapper;

/**
 * Whether the game is running: set by the game once its init is done.
 */
public class WrapperData {
	private static WrapperData wrapperData = new WrapperData();
	/**
	 * Volatile because the game sets it and other threads read it without a lock.
	 */
	private volatile boolean appRunning = false;

	public static WrapperData getInstance() {
		return wrapperData;
	}

	public boolean isAppRunning() {
		return appRunning;
	}

	public void setAppRunning(boolean running) {
		appRunning = running;
	}
}
