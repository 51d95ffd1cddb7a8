/*
 * Serves as the facade a host Activity calls from its lifecycle and key callbacks. It keeps the
 * registered Activity, which ApplicationContext reads back through getAppViewController, so
 * setAppViewController must run before onCreate or viewOnLoad. Each event is forwarded to the
 * ApplicationContext singleton, and any exception is caught and printed. The first orientation
 * change is dropped by the isCreating flag, and the push-notification hooks do nothing.
 */
package com.ixderex.hybrid.client.core;

import android.app.Activity;
import android.content.res.Configuration;

import com.ixderex.hybrid.client.core.util.BaseUtil;

public class ApploadHybridClient {
	private static ApploadHybridClient instance = null;
	/**
	 * Stays null until setAppViewController is called. Every manager that asks for the Activity
	 * receives this one reference.
	 */
	private Activity appMainActivity = null;
	/**
	 * Only the first viewOnOrientationChanged call sees true. That call clears the flag without
	 * forwarding anything.
	 */
	private boolean isCreating = true;
	
	
	//********************************************************************************
	// getInstance
	//********************************************************************************
	public static ApploadHybridClient getInstance() {
		if ( instance == null ) {
			instance = new ApploadHybridClient();
		}
		return instance;
	}
	
	//********************************************************************************
	// delegate
	//********************************************************************************
	public void setAppViewController( Activity activity ) {
		appMainActivity = activity;
	}

	public Activity getAppViewController() {
		return appMainActivity;
	}

	
	//********************************************************************************
	// events
	//********************************************************************************
	public void viewOnLoad() {
		try {
			ApplicationContext.getInstance().initViewOnLoad();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":viewOnLoad error:\n" + e.toString() );
		}
	}
	
	public void viewOnAppear() {
		try {
			ApplicationContext.getInstance().initViewOnAppear();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":viewOnAppear error:\n" + e.toString() );
		}
	}
	
	public void viewOnOrientationChanged(Configuration newConfig) {
		try {
			// For example, the first call is ignored and the second and later calls reach
			// ApplicationContext, which also ignores them when the orientation is locked.
			if ( ! isCreating ) {
				ApplicationContext.getInstance().onViewOnOrientationChanged(newConfig.orientation);
			}
			
			isCreating = false;
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":viewOnOrientationChanged error:\n" + e.toString() );
		}
	}
	
	public void onCreate() {
		try {
			ApplicationContext.getInstance().initOnCreated();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":onCreate error:\n" + e.toString() );
		}
	}

	public void onActivate() {
		try {
			BaseUtil.getInstance().printString( "-> onActivate" );
			
			// start application
			ApplicationContext.getInstance().initOnActivated();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":onActivate error:\n" + e.toString() );
		}
	}

	public void onDeactivate() {
		try {
			BaseUtil.getInstance().printString( "-> onDeactivate" );
			
			// stop application
			ApplicationContext.getInstance().initOnDeactivated();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":onDeactivate error:\n" + e.toString() );
		}
	}

	public void onPreferencesChanged() {
		try {
			// reload application
			ApplicationContext.getInstance().initOnPreferencesChanged();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":onPreferencesChanged error:\n" + e.toString() );
		}
	}

	public boolean isBackButtonKeyReserved() {
		boolean result = false;
		try {
			// Defaults to false if reading AppConfig throws.
			result = AppConfig.getInstance().isBackButtonKeyReserved();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":isBackButtonKeyReserved error:\n" + e.toString() );
		}
		return result;
	}

	public void onBackButtonKeyPressed() {
		try {
			// The key press is only pushed to the page as a JS event. Nothing here closes or
			// navigates the Activity.
			ApplicationContext.getInstance().doOnBackButtonKeyPressed();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":onBackButtonKeyPressed error:\n" + e.toString() );
		}
	}

	
	//********************************************************************************
	// pns events
	//********************************************************************************
	public void pnsOnRegistration() {
	}
	
	public void pnsOnRegistrationError() {
	}

	public void pnsOnMessage() {
	}
	
	public void pnsOnMessageAccepted() {
	}
}
