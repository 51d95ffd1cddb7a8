/*
 * Returns the device's Android ID from secure settings, or an empty string when the activity is
 * null or the lookup throws.
 */
package com.ixderex.hybrid.client.core.util.lib;

import android.app.Activity;
import android.provider.Settings;

public class UniqueIDGenerator {
	public static String getUniqueID (Activity parent) {
		String uniqueID = "";
		try {
			if (parent != null ) {
				uniqueID = Settings.Secure.getString(parent.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {}
		return uniqueID;
	}
}
