/*
 * Receives each stored push ID, local or server, with how many IDs remain after it.
 */
package com.daldavel.module.c2dm;

public interface C2DMCallback {
	void onReceivedLocalPush(int pushID, int remainCount);
	void onReceivedC2DMPush(int pushID, int remainCount);
}
