/*
 * Two callbacks, one for losing the network and one for regaining it.
 */
package com.ixderex.hybrid.client.core.manager;

public interface NetworkTrackerListener {
	void onNetworkOff();
	void onNetworkOn();
}
