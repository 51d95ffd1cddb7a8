package com.ixderex.hybrid.client.core.util;

import android.app.Activity;
import android.content.Context;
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
	/* load string from the local storage file of that name by key */
	public String loadStringByFileNameAndKey(String fileName, String key) {
		String value = null;
		
		try{
			Activity app = ApploadHybridClient.getInstance().getAppViewController();
			if (app != null) {
				SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
				value = prefs.getString(key, null);
			}
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":loadStringByFileNameAndKey error:\n" + e.toString());
		}
		
		return value;
	}
	/* save string to the local storage file of that name by key */
	public boolean saveStringByFileNameAndKey(String fileName, String key, String value) {
		boolean result = false;
		
		try{
			Activity app = ApploadHybridClient.getInstance().getAppViewController();
			if (app != null) {
				SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(fileName, Context.MODE_PRIVATE);
				result = prefs.edit().putString(key, value).commit();
			}
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":saveStringByFileNameAndKey error:\n" + e.toString());
		}
		
		return result;
	}
}
