package com.ixderex.hybrid.client.core.util;

import android.app.Activity;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.ixderex.hybrid.client.core.ApploadHybridClient;

public class StorageUtil {
	private static StorageUtil instance = null;
	/* get singleton instance of the utility */
	public static StorageUtil getInstance() {
	    if (instance == null) {
	        instance = new StorageUtil();
	    }
	    return instance;
	}
	/* load string from local storage by key */
	public String loadStringByKey(String key) throws Exception {
		String result = null;
		
		try{
			/* try to find current activity */
			Activity app = ApploadHybridClient.getInstance().getAppViewController();
			if (app != null) {
				/* get prefs */
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
				/* get string by key */
				result = prefs.getString(key, null);
			}
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":loadStringByKey error:\n" + e.toString());
			throw e;
		}
		
		return result;
	}
	/* save string to local storage by key */
	public boolean saveStringByKey(String key, String value)  throws Exception {
		boolean result = false;
		
		try{
			/* try to find current activity */
			Activity app = ApploadHybridClient.getInstance().getAppViewController();
			if (app != null) {
				/* get prefs */
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext());
				/* set string value by key */
				SharedPreferences.Editor editor = prefs.edit();
				// A null value removes the key.
				editor.putString(key, value);
				// commit writes synchronously on the calling thread.
				editor.commit();
				
				result = true;
			}
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":saveStringByKey error:\n" + e.toString());
			throw e;
		}
		
		return result;
	}
	/* not implemented, always returns null */
	public String loadStringByFileNameAndKey(String fileName, String key) {
		String value = null;
		
		return value;
	}
	/* not implemented, always returns false */
	public boolean saveStringByFileNameAndKey(String fileName, String key, String value) {
		boolean result = false;
		
		return result;
	}
}
