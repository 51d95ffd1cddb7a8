package com.ixderex.hybrid.client.core.util;

/**
 * Both callbacks run from doInBackground, on the worker thread, not the UI thread.
 */
public interface NetworkUtilAsynchListener {
	/* on response received */
	public void onNetworkUtilAsyncResponse(int statusCode, String body);
	/* on error */
	public void onNetworkUtilAsyncResponseError(Exception e);
}
