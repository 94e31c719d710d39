/*
 * Callback receiving a status code, attached through ADManager.setNotifier.
 */
package com.daldavel.ad.mopub;

public interface MopubManagerNotifier {
	public void onMopubResultInUi(int status);
}
