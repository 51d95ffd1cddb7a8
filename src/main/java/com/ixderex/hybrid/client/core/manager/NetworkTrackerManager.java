/*
 * Watches connectivity and reports changes to a single listener. startTracking enables the
 * receiver and registers it on an activity for connectivity broadcasts. Each broadcast then makes
 * onReceive check the active network and call onNetworkOn or onNetworkOff. isNetworkAvailable is a
 * separate one-shot check. Failures are printed to standard output, never thrown.
 */
package com.ixderex.hybrid.client.core.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkTrackerManager extends BroadcastReceiver {

	private static NetworkTrackerManager instance = null;
	/**
	 * Only startTracking sets this to true, and nothing here clears it, so broadcasts are ignored
	 * until tracking starts.
	 */
	private boolean isEnabled;
	private NetworkTrackerListener networkTrackerListener;

	public NetworkTrackerManager() {
		networkTrackerListener = null;
		isEnabled = false;
	}

	public static NetworkTrackerManager getInstance() {
		if (instance == null) {
			instance = new NetworkTrackerManager();
		}
		return instance;
	}

	/**
	 * True as soon as any network from getAllNetworkInfo is CONNECTED, not just the active one. A
	 * missing service, a null array or any exception gives false.
	 */
	public boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo[] networks = cm.getAllNetworkInfo();
				if (networks != null) {
					for (int i = 0; i < networks.length; i++) {
						if (networks[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":isNetworkAvailable error:\n" + e.toString());
		}
		return false;
	}

	/**
	 * Replaces the single held listener rather than adding another; null stops the callbacks.
	 */
	public void addNetworkTrackerListener(NetworkTrackerListener listener) {
		networkTrackerListener = listener;
	}

	public void startTracking(Activity target) {
		try {
			// The flag is set before registering, so it stays true even if registerReceiver
			// throws.
			isEnabled = true;
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
			target.registerReceiver(this, intentFilter);
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":startTracking error:\n" + e.toString());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (isEnabled) {
				if (networkTrackerListener != null) {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo info = cm.getActiveNetworkInfo();
					// A connected active network is reported as on; none, or one still
					// connecting or disconnected, means off.
					if (info != null && info.isConnected()) {
						networkTrackerListener.onNetworkOn();
					} else {
						networkTrackerListener.onNetworkOff();
					}
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":onReceive error:\n" + e.toString());
		}
	}

}
