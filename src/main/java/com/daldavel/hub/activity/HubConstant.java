package com.daldavel.hub.activity;

/**
 * Flags shared by the hub's screens.
 */
public class HubConstant {
	/** Set when a screen closes to forward the user to the login screen. */
	public static boolean isForwardingActivityLogin = false;
}
