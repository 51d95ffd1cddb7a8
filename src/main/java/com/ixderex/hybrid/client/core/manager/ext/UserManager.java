/*
 * Stores per-install data through StorageUtil: a user-data string that reads back as "{}" when
 * absent, and an install ID created once and reused.
 */
package com.ixderex.hybrid.client.core.manager.ext;

import com.ixderex.hybrid.client.core.util.BaseUtil;
import com.ixderex.hybrid.client.core.util.StorageUtil;

import java.util.UUID;

public class UserManager {

	private static UserManager instance = null; 
	private static final String USERDATA_KEY = "userdata";
	private static final String INSTALLID_KEY = "inastallid";
	
	public static UserManager getInstance(){
		if (instance == null)
			instance = new UserManager();
		return instance;
	}
	
	/**
	 * Returns "{}" for a missing or empty value or on a storage error, so callers never receive
	 * null or an empty string.
	 */
	public String getUserData(){ 
		String userData = "{}";
		try {
			String rawUserData = StorageUtil.getInstance().loadStringByKey(USERDATA_KEY);
			if ((rawUserData != null) && (!rawUserData.equals("")))
				userData = rawUserData;
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":getUserData error:\n" + e.toString());
		}
		return userData;
	}
	
	public boolean setUserData(String userData){ 
		boolean didSave = false;
		try {
			didSave = StorageUtil.getInstance().saveStringByKey(USERDATA_KEY, userData);
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":setUserData error:\n" + e.toString());
		}
		return didSave;
	}

	public String getInstallID(){
		String newInstallID = "";
		try {
			String installID = StorageUtil.getInstance().loadStringByKey(INSTALLID_KEY);
			if (installID == null){
				// The ID is "AND-" followed by an uppercase random UUID, stored so later calls
				// return the same value.
				String generatedInstallID = "AND-" + UUID.randomUUID().toString().toUpperCase();
				boolean didSave = StorageUtil.getInstance().saveStringByKey(INSTALLID_KEY, generatedInstallID);
				// On a failed save "" is returned and nothing is stored, so the next call
				// generates a different ID.
				if (!didSave){
					BaseUtil.getInstance().printString("installID cant not saved");
					newInstallID = "";
				}else{
					newInstallID = generatedInstallID;
					BaseUtil.getInstance().printString("installID saved succesfully");
				}
			}else{
				// Any stored value, even an empty one, is returned as it is.
				newInstallID = installID;
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":getInstallID error:\n" + e.toString());
		}
		return newInstallID;
	}
	
}
