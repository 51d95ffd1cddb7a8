/*
 * Streams device location to a JavaScript callback. startUpdatingLocation remembers the callback
 * name, requests GPS updates, or network updates when GPS is off, on the app's activity, and
 * registers this object as listener, so each onLocationChanged pushes a call string such as
 * "cb(lon,lat)" through JSBridgeManager. The callback name and the system location manager are
 * shared state: pause drops the system listener but keeps the name so resume can restart with it,
 * while stop clears both, after which resume does nothing. With neither provider enabled, one call
 * with -1 coordinates is pushed and updates stop.
 */
package com.ixderex.hybrid.client.core.manager.ext;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixderex.hybrid.client.core.ApploadHybridClient;
import com.ixderex.hybrid.client.core.manager.JSBridgeManager;
import com.ixderex.hybrid.client.core.util.BaseUtil;

@SuppressLint("InlinedApi")
public class LocationManager implements LocationListener{

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static LocationManager instance = null; 
	/**
	 * Name of the JS function to call; while it is null onLocationChanged pushes nothing.
	 */
	private String jsCallbackName = null;
	private static android.location.LocationManager mlocManager;
	/**
	 * Minimum interval between updates: 1000 ms * 60 = 60000 ms, one minute; MIN_DISTANCE is the
	 * minimum movement in metres.
	 */
	private static int MIN_TIME = 1000 * 60; // mlSec * sec
	private static float MIN_DISTANCE = 5;

	
	public static LocationManager getInstance()	{
		if (instance == null)
			instance = new LocationManager();
		return instance;
	}

	public void startUpdatingLocation(String jsCallbackName_p) {
		try {
			this.jsCallbackName = jsCallbackName_p;
			// A null name returns without touching any provider, which is why resume after stop
			// has no effect.
			if (jsCallbackName != null){
				Activity activity = ApploadHybridClient.getInstance().getAppViewController();
				if (activity != null){
					mlocManager = (android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
					boolean isGPSEnabled = mlocManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
					boolean isNetworkEnabled = mlocManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_FINE);
					mlocManager.getBestProvider(criteria, true);
					// GPS is preferred when both providers are on, and only one provider is
					// registered per start.
					if (isGPSEnabled){
						mlocManager.requestLocationUpdates( android.location.LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
					}else if (isNetworkEnabled){
						mlocManager.requestLocationUpdates( android.location.LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
					}else{
						// Neither provider is enabled: the doubles print as -1.0, so the callback
						// gets for example "cb(-1.0,-1.0)", and stop then clears the name so no
						// later fix is pushed.
						double latitude = -1, longitude = -1;
					    String locationCall = jsCallbackName + "(" + longitude + "," + latitude + ")";
						JSBridgeManager.getInstance().pushJS_onAppLocationChanged(locationCall);
						stopUpdatingLocation();
					}
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":startUpdatingLocation error:\n" + e.toString());
		}
	}

	public void stopUpdatingLocation() {
		try {
			jsCallbackName = null;
			if (mlocManager != null){
				mlocManager.removeUpdates(this);
				mlocManager = null;
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":stopUpdatingLocation error:\n" + e.toString());
		}
	}

	/**
	 * Unlike stop, this keeps jsCallbackName so resumeUpdatingLocation can register again with the
	 * same callback.
	 */
	public void pauseUpdatingLocation() {
		try {
			if (mlocManager != null){
				mlocManager.removeUpdates(this);
				mlocManager = null;
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":pauseUpdatingLocation error:\n" + e.toString());
		}
	}

	public void resumeUpdatingLocation() {
		try {
			startUpdatingLocation(jsCallbackName);
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":resumeUpdatingLocation error:\n" + e.toString());
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			if (jsCallbackName != null){
				double longitude = location.getLongitude();
				double latitude = location.getLatitude();
			    // Longitude comes first: a fix at 18.07 E, 59.33 N with callback "cb" yields
			    // "cb(18.07,59.33)".
			    String locationCall = jsCallbackName + "(" + longitude + "," + latitude + ")";
					
				BaseUtil.getInstance().printString(" longitude -> " + longitude + " latitude -> " + latitude);
			
				JSBridgeManager.getInstance().pushJS_onAppLocationChanged(locationCall);
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":onLocationChanged error:\n" + e.toString());
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

}
