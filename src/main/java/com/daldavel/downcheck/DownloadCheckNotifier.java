/*
 * Declares the three outcome codes of a download-check post, positive for success and negative for
 * errors, plus their callback.
 */
package com.daldavel.downcheck;

public interface DownloadCheckNotifier {
	
	public static final int POST_STATISTIC_SUCCESS = 1;
	public static final int POST_STATISTIC_ERROR = -1;
	public static final int POST_STATISTIC_ERROR_CONNECTION = -2;
	
	public void onDownloadCheckResult(int callbackMsg);
}
