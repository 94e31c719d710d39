// Stand-in for the Tapjoy SDK (not served by any registry): callback for TapjoyConnect.getTapPoints.
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);
	void getUpdatePointsFailed(String error);
}
