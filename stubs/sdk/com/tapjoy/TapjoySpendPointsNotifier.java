// Stand-in for the Tapjoy SDK (not served by any registry): callback for TapjoyConnect.spendTapPoints.
package com.tapjoy;

public interface TapjoySpendPointsNotifier {
	void getSpendPointsResponse(String currencyName, int pointTotal);
	void getSpendPointsResponseFailed(String error);
}
