/*
 * Drives the hybrid client's lifecycle: ApploadHybridClient forwards Activity events to the init
 * and on methods here, which reload AppConfig, size and redraw WebViews through WebViewsManager,
 * and notify the page through JSBridgeManager. It is a lazily created singleton that also listens
 * to NetworkTrackerManager. The isContextCreating flag stops the first network-on event from
 * loading the page, because startup already loads it through initWebViews. Every load goes through
 * checkForWebAppUpdate, which compares a fetched manifest with the stored copy and clears the
 * WebView cache before reloading when they differ.
 */
package com.ixderex.hybrid.client.core;

import android.app.Activity;
import android.content.Context;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.ixderex.hybrid.client.core.manager.JSBridgeManager;
import com.ixderex.hybrid.client.core.manager.NetworkTrackerListener;
import com.ixderex.hybrid.client.core.manager.NetworkTrackerManager;
import com.ixderex.hybrid.client.core.manager.SplashManager;
import com.ixderex.hybrid.client.core.manager.WebViewsManager;
import com.ixderex.hybrid.client.core.manager.ext.LocationManager;
import com.ixderex.hybrid.client.core.manager.ext.PNSManager;
import com.ixderex.hybrid.client.core.util.BaseUtil;
import com.ixderex.hybrid.client.core.util.NetworkUtil;
import com.ixderex.hybrid.client.core.util.StorageUtil;

/**
 * Registered as its own network listener in doInitOnCreated, so the network callbacks run on the
 * same singleton that startup used.
 */
public class ApplicationContext implements NetworkTrackerListener {
	private static ApplicationContext instance = null;
	/**
	 * Stays true until the first network event of either kind arrives, so that event never
	 * triggers a second load on top of the startup load.
	 */
	private boolean isContextCreating = true;
	
	
	//********************************************************************************
	// getInstance
	//********************************************************************************
	public static ApplicationContext getInstance() {
		// Created on the first call and returned on every later one, so all lifecycle and network
		// events share one isContextCreating flag.
		if ( instance == null ) {
			instance = new ApplicationContext();
		}
		return instance;
	}

	//********************************************************************************
	// init
	//********************************************************************************
	public void initViewOnLoad() {
		try {
			// The Activity must already be registered through
			// ApploadHybridClient.setAppViewController, or initWebViews receives null.
			Activity activity = ApploadHybridClient.getInstance().getAppViewController();
			
			// init WebViews
			WebViewsManager.getInstance().initWebViews( activity );
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":initViewOnLoad error:\n" + e.toString() );
		}
	}
	
	public void initViewOnAppear() {
	}
	
	/**
	 * Orientation is the Configuration.orientation value from ApploadHybridClient. Sizes are
	 * recalculated before the redraw so the redraw uses the new geometry, and the page is told
	 * last, after the layout has changed.
	 */
	public void onViewOnOrientationChanged( int orientation ) {
		if ( ! AppConfig.getInstance().isLockedOrientation() ) {
			// recalculate WebViews sizes
			WebViewsManager.getInstance().recalculateWebViewsSizes( orientation );
			
			// redraw WebViews
			WebViewsManager.getInstance().redrawWebViews();
			
			JSBridgeManager.getInstance().pushJS_onAppOrientationChanged(orientation);
		}
	}
	
	/**
	 * Any exception is printed rather than passed on to the calling Activity.
	 */
	public void initOnCreated() {
		try {
			doInitOnCreated();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":initOnCreated error:\n" + e.toString() );
		}
	}

	/**
	 * The loading view is shown first so it covers the config load and WebView setup. The listener
	 * is added before startTracking so the first network event has a receiver. A timeout of zero
	 * or less leaves the loading view up, because nothing in this method hides it.
	 */
	private void doInitOnCreated() {
		try {
			// turn on loading view
			SplashManager.getInstance().showLoadingView();
			
			// init app config
			AppConfig.getInstance().initialize();

			Activity activity = ApploadHybridClient.getInstance().getAppViewController();
			
			// init and start tracking network
			NetworkTrackerManager.getInstance().addNetworkTrackerListener(this);
			NetworkTrackerManager.getInstance().startTracking(activity);
			
			// initialize WebViews
			initWebViews();

			// check if timeout exists and hide loading view
			int timeout = AppConfig.getInstance().getLoadingViewTimeout();
			if ( timeout > 0 ) {
				SplashManager.getInstance().hideLoadingView( timeout );
			}
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":doInitOnCreated error:\n" + e.toString() );
		}
	}
	
	/**
	 * Rebuilds the screen for an Activity that had other content. It inflates the layout named
	 * "activity_base_client" (resolved by name at runtime), slides it in from the right, sets it
	 * as the content view and binds the WebViews to it, then runs the normal startup. A null
	 * Activity does nothing.
	 */
	public void doInitOnCreatedFromPaymentManager(){
		try {
			BaseUtil baseUtil = BaseUtil.getInstance();
			Activity activity = ApploadHybridClient.getInstance().getAppViewController();
			
			if (activity != null) {
				int layoutId = baseUtil.getIdResourceByNameAndType("activity_base_client", "layout");
				LayoutInflater inflater = (LayoutInflater)activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				View vBaseClientLayout = inflater.inflate( layoutId, null );
				vBaseClientLayout.setAnimation( baseUtil.createInFromRightAnimation() );
				activity.setContentView( vBaseClientLayout );
				
				// init WebViews
				WebViewsManager.getInstance().initWebViews( activity );
				
				doInitOnCreated();
			}
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":doInitOnCreatedFromPaymentManager error:\n" + e.toString() );
		}
	}

	public void doOnBackButtonKeyPressed() {
		try {
			JSBridgeManager.getInstance().pushJS_onAppBackButtonPressed();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":doOnBackButtonKeyPressed error:\n" + e.toString() );
		}
	}
	
	/**
	 * Reloads the config on each activation. When the reloading flag is set, the WebViews are
	 * fully rebuilt and loaded. Otherwise only the manifest is checked with isFirstLaunch false,
	 * so the page reloads only if the manifest changed. Location updates and the push settings
	 * step follow, and push settings run only when the "PNSManager" module is enabled.
	 */
	public void initOnActivated() {
		try {
			// load application config
			AppConfig.getInstance().initialize();
			
			AppConfig.getInstance().printSettings();

			if ( AppConfig.getInstance().isReloading() ) {
				// reinitialize WebViews
				initWebViews();
			}
			else {
				// check for web app update
				checkForWebAppUpdate( false );
			}
			
			// resume updating location
			LocationManager.getInstance().resumeUpdatingLocation();
			
			JSBridgeManager.getInstance().pushJS_onAppActivated();
			
			if(AppConfig.getInstance().getModuleStatus("PNSManager"))
				PNSManager.getInstance().doPushSettingsActivate();
			
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":initOnActivated error:\n" + e.toString() );
		}
	}
	
	public void initOnDeactivated() {
		try {
			// stop updating location
			LocationManager.getInstance().pauseUpdatingLocation();
			
			JSBridgeManager.getInstance().pushJS_onAppDeactivated();
			
			AppConfig.getInstance().getModuleStatus("PNSManager");
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":initOnDeactivated error:\n" + e.toString() );
		}
	}
	
	/**
	 * Always reloads the page, because initWebViews calls checkForWebAppUpdate with true.
	 */
	public void initOnPreferencesChanged() {
		try {
			BaseUtil.getInstance().showToast( "preferences changed..." );
			
			// reload application
			BaseUtil.getInstance().showToast( "reloading application..." );
			
			// load application config with new settings
			AppConfig.getInstance().initialize();

			AppConfig.getInstance().printSettings();
			
			// reinitialize WebViews
			initWebViews();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":initOnPreferencesChanged error:\n" + e.toString() );
		}
	}
	
	
	//********************************************************************************
	// Network Tracker Listener Methods
	//********************************************************************************
	@Override
	public void onNetworkOff() {
		try {
			// set network status
			AppConfig.getInstance().setIsNetworkOn( false );
			// The flag is cleared here too, so a later network-on after an offline start is
			// handled by the branch in onNetworkOn.
			BaseUtil.getInstance().printString("OBS! onNetworkOff");
			// a start without network has had its first event, so the next network-on loads
			isContextCreating = false;
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":onNetworkOff error:\n" + e.toString() );
		}
	}

	@Override
	public void onNetworkOn() {
		try {
			// set network status
			AppConfig.getInstance().setIsNetworkOn( true );
			// After the first network event, a main WebView that never loaded is loaded now. One that
			// already loaded is reloaded only on a manifest change.
			if ( ! isContextCreating ) {
				// For example, after a start with the network on, the first onNetworkOn only
				// clears the flag. If the network drops and returns, a loaded page only gets a
				// manifest check with false.
				if ( WebViewsManager.getInstance().isMainWebViewLoaded() ) {
					// main WebView already loaded, only check for updates
					checkForWebAppUpdate( false );
				}
				else {
					// load WebViews if they were not loaded yet
					checkForWebAppUpdate( true );
				}
			}
			
			// Cleared after the check so that the first event itself is skipped.
			isContextCreating = false;
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":onNetworkOn error:\n" + e.toString() );
		}
	}
	
	//********************************************************************************
	// util methods
	//********************************************************************************
	private void initWebViews() {
		// Sizes are recalculated and the views redrawn before loading, so the page loads into
		// correctly placed views.
		try {
			// recalculate all WebViews sizes and positions
			WebViewsManager.getInstance().recalculateWebViewsSizes();
			
			// redraw WebViews
			WebViewsManager.getInstance().redrawWebViews();
			
			// load main (app) WebView
			checkForWebAppUpdate( true );
			
			// check if bottom bar is available
			if ( isNavigationBarAvailable() ) {
				Activity activity = ApploadHybridClient.getInstance().getAppViewController();
				if ( activity != null ) {
					View decorView = activity.getWindow().getDecorView();
					if ( decorView != null ) {
						// The decor view holds a single listener of this kind, so each call to
						// initWebViews replaces the one set before rather than adding another.
						decorView.setOnSystemUiVisibilityChangeListener( new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility) {
								// SYSTEM_UI_FLAG_VISIBLE is 0, so this matches only when no system
								// UI flag is set. Any hiding flag falls to the other branch. The
								// two numbers are passed on unchanged as the default footer
								// height.
								if ( visibility == View.SYSTEM_UI_FLAG_VISIBLE ) {
									// means that bottom bar is visible
									correctNavigationBar( 125 );
								}
								else {
									correctNavigationBar( 80 );
								}
							}
						} );
					}
				}
			}
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":initWebViews error:\n" + e.toString() );
		}
	}

	/**
	 * Reached only through checkForWebAppUpdate. The cache is dropped first when the reloading
	 * flag is set, so the fresh load does not come from the old cache.
	 */
	private void loadWebAppIntoWebViews() {
		try {
			if ( AppConfig.getInstance().isReloading() ) {
				// drop all WebViews cache
				WebViewsManager.getInstance().clearWebViewsCache();
			}

			// load Main WebView
			WebViewsManager.getInstance().loadWebAppIntoWebViews();
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":loadWebAppIntoWebViews error:\n" + e.toString() );
		}
	}
	
	/**
	 * With isFirstLaunch true the page is always loaded, and a changed manifest also clears the
	 * cache. With false, the page loads only when a valid fetched manifest differs from the stored
	 * one. Example: stored "#a" and fetched "#b" clears the cache, loads, and saves "#b". Fetched
	 * "#a" with false does nothing. Fetched text not starting with "#" counts as "", so nothing is
	 * reloaded.
	 */
	private void checkForWebAppUpdate( boolean isFirstLaunch ) {
		try {
			if ( AppConfig.getInstance().getModuleStatus( "MyManifest" ) ) {
				if ( AppConfig.getInstance().isNetworkOn() ) {
					try {
						String newMyManifest = "";
						String fetchedMyManifest = NetworkUtil.getInstance().loadHTTPStringByURL( AppConfig.getInstance().getMyManifestURL() );
						// A fetched or stored manifest is accepted only if it starts with "#";
						// anything else, including null, counts as "". A fetch that fails ("")
						// counts as unchanged, so the stored manifest and the cache stay.
						if ( fetchedMyManifest != null && fetchedMyManifest.startsWith("#") ) {
							newMyManifest = fetchedMyManifest;
						}

						String savedMyManifest = "";
						String manifestFromStorage = StorageUtil.getInstance().loadStringByKey( "mymanifest" );
						if ( manifestFromStorage != null && manifestFromStorage.startsWith("#") ) {
							savedMyManifest = manifestFromStorage;
						}
						// A missing stored copy with a valid fetch makes the two differ ("" versus
						// "#..."), so the first successful fetch always clears the cache and is
						// saved.
						if ( newMyManifest.equals("") || savedMyManifest.equals( newMyManifest ) ) {
							if ( isFirstLaunch ) {
								loadWebAppIntoWebViews();
							}
						}
						else {
							BaseUtil.getInstance().printString( "=> NOT EQUAL!" );

							// clear webviews cache
							WebViewsManager.getInstance().clearWebViewsCache();
							
							// load Main WebView
							loadWebAppIntoWebViews();
							
							// try to save manifest data
							if ( ! newMyManifest.equals("") ) {
								// If saving fails, the stored copy stays old, so the next check
								// sees a difference again and clears the cache again.
								if ( StorageUtil.getInstance().saveStringByKey( "mymanifest", newMyManifest ) == true ) {
									BaseUtil.getInstance().printString( "=> SAVED!" );
								}
							}
						}
					}
					catch ( Exception e ) {
						System.out.println( this.getClass().getName() + ":checkForWebAppUpdate error:\n" + e.toString() );
						// A fetch or storage exception still loads the page on first launch, so
						// the user is not left without content.
						if ( isFirstLaunch ) {
							loadWebAppIntoWebViews();
						}
					}
				}
				else {
					// Offline, no manifest is fetched, so a non-first call changes nothing.
					if ( isFirstLaunch ) {
						loadWebAppIntoWebViews();
					}
				}
			}
			else {
				if ( isFirstLaunch ) {
					loadWebAppIntoWebViews();
				}
			}
		}
		catch ( Exception e ) {
			System.out.println( this.getClass().getName() + ":checkForWebAppUpdate error:\n" + e.toString() );
		}
	}
	
	/**
	 * A navigation bar is assumed when either the hardware back key or the hardware home key is
	 * missing. For example, a device with back but no home returns true.
	 */
	private boolean isNavigationBarAvailable() {
		boolean backKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_BACK );
		boolean homeKey = KeyCharacterMap.deviceHasKey( KeyEvent.KEYCODE_HOME );
		return !( backKey && homeKey );
	}
	
	/**
	 * Stores the new footer height in AppConfig, then recalculates sizes and redraws so the
	 * WebViews pick up the height right away.
	 */
	private void correctNavigationBar( int height ) {
		// change saved default footer height
		AppConfig.getInstance().setDefaultFooterHeight( height );
		
		// set new height into WebViews
		WebViewsManager.getInstance().recalculateWebViewsSizes();
		
		// redraw WebViews
		WebViewsManager.getInstance().redrawWebViews();
	}
}
