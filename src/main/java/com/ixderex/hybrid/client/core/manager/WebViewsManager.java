/*
 * Builds the activity's content view and keeps the main web view sized to the screen. initWebViews
 * must run first: it stores the activity, computes the heights, creates a vertical layout holding
 * a hidden black overlay with a splash image above a MainWebView of height MAIN_HEIGHT, and sets
 * that layout as the content view. loadWebAppIntoWebViews then loads the URL that AppConfig gives
 * for "MAIN". After an orientation or full screen change, a recalculateWebViewsSizes call followed
 * by redrawWebViews applies the new height. clearWebViewsCache deletes the stored cache and
 * database files and turns caching off for the view.
 */
package com.ixderex.hybrid.client.core.manager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.gui.MainWebView;
import com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android.R;

import java.io.File;

public class WebViewsManager {

	/**
	 * Pixel heights, all set by doRecalculateWebViewsSizes. Header and footer come from AppConfig
	 * and drop to 0 in full screen, and MAIN_HEIGHT is the web view's height.
	 */
	private int HEADER_HEIGHT;
	private int FOOTER_HEIGHT;
	private int MAIN_HEIGHT;
	private ImageView overlayImage;
	private MainWebView mainWebView;
	private FrameLayout overlayView;
	private static WebViewsManager instance = null;
	private Activity currentActivity;
	/**
	 * Read only during recalculation, so a change shows only after recalculateWebViewsSizes and
	 * redrawWebViews run.
	 */
	private boolean ISFULLSCREEN;
	/**
	 * Set from outside through setIsJSCalled; isMainWebViewLoaded reports it only once a web view
	 * exists.
	 */
	private boolean isJSCalled;
	/**
	 * Replaced in initWebViews by the application's FLAG_DEBUGGABLE bit before it is read.
	 */
	private boolean debuggable;

	public WebViewsManager() {
		HEADER_HEIGHT = 0;
		FOOTER_HEIGHT = 0;
		MAIN_HEIGHT = 0;
		ISFULLSCREEN = false;
		isJSCalled = false;
		debuggable = true;
	}

	public static WebViewsManager getInstance() {
		if (instance == null) {
			instance = new WebViewsManager();
		}
		return instance;
	}

	public MainWebView getMainWebView() {
		return mainWebView;
	}

	public void setIsJSCalled(boolean newValue) {
		isJSCalled = newValue;
	}

	public boolean isMainWebViewLoaded() {
		if (mainWebView != null) {
			return isJSCalled;
		}
		return false;
	}

	public boolean isFullScreen() {
		return ISFULLSCREEN;
	}

	public void setIsFullScreen(boolean value) {
		ISFULLSCREEN = value;
	}

	/**
	 * Has no catch, so calling this or reloadWebviews before initWebViews throws a
	 * NullPointerException.
	 */
	public void setOverlayVisibility(boolean value) {
		if (value) {
			overlayView.setVisibility(View.VISIBLE);
			overlayImage.setVisibility(View.VISIBLE);
		}
		else {
			overlayView.setVisibility(View.GONE);
			overlayImage.setVisibility(View.GONE);
		}
	}
	
	public void reloadWebviews() {
		mainWebView.reload();
	}
	
	/**
	 * A null activity does nothing. Heights are computed before the web view is built because its
	 * layout params take MAIN_HEIGHT.
	 */
	public void initWebViews(Activity context) {
		if (context != null) {
			try {
				currentActivity = context;
				// recalculate height of WebViews
				recalculateWebViewsSizes();

				LinearLayout webViewsContainer = new LinearLayout(currentActivity);
				webViewsContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
				webViewsContainer.setOrientation(LinearLayout.VERTICAL);

				// Init image overlay
				overlayImage = new ImageView(currentActivity);
				// Set splash image
				overlayImage.setImageResource(R.drawable.appload_splash);
				// Hide it by default
				overlayImage.setVisibility(View.GONE);

				// Init background image overlay
				overlayView = new FrameLayout(currentActivity);
				overlayView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				overlayView.setBackgroundColor(Color.BLACK);
				// Hide it by default
				overlayView.setVisibility(View.GONE);
				// add splash image
				overlayView.addView(overlayImage);
				// The overlay sits first in the vertical layout but is GONE, so it takes no space
				// until setOverlayVisibility(true).
				webViewsContainer.addView(overlayView);

				// Init main webview
				mainWebView = new MainWebView(currentActivity);
				mainWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, MAIN_HEIGHT));
				// change its settings
				changeWebViewSettings(mainWebView);
				webViewsContainer.addView(mainWebView);
				mainWebView.requestFocus(View.FOCUS_DOWN);
				// setWebContentsDebuggingEnabled exists only from KitKat; only a debuggable build
				// opens its web content to remote debugging.
				debuggable = (currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					MainWebView.setWebContentsDebuggingEnabled(debuggable);
				}
				
				// assigned GUI items to its activity
				currentActivity.setContentView(webViewsContainer);
			} catch (Exception e) {
				System.out.println(this.getClass().getName() + ":initWebViews error:\n" + e.toString());
			}
		}
	}

	public void loadWebAppIntoWebViews() {
		try {
			// post runs the load later on the view's UI thread, and the URL is looked up at that
			// time, not when this method is called.
			mainWebView.post(new Runnable() {
				@Override
				public void run() {
					// now load web app
					String webAppURL = AppConfig.getInstance().getWebAppURLByWebViewId("MAIN");
					mainWebView.loadUrl(webAppURL);
				}
			});
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":loadWebAppIntoWebViews error:\n" + e.toString());
		}
	}

	public void recalculateWebViewsSizes() {
		// Reads the orientation from the activity's configuration; with no activity stored,
		// portrait is passed.
		doRecalculateWebViewsSizes((currentActivity != null ? getScreenOrientation() : Configuration.ORIENTATION_PORTRAIT));
	}

	/**
	 * Takes the orientation from the caller instead of from the activity's configuration.
	 */
	public void recalculateWebViewsSizes(int orientationId) {
		doRecalculateWebViewsSizes(orientationId);
	}

	/**
	 * MAIN_HEIGHT = base height - header - footer - status bar + soft buttons bar; full screen has
	 * no header and footer. Example: 1920 display height, 72 status bar, no header, footer or soft
	 * bar gives 1848.
	 */
	private void doRecalculateWebViewsSizes(int orientation) {
		try {
			Display display = currentActivity.getWindowManager().getDefaultDisplay();
			int screenWidth  = display.getWidth();  // deprecated
			int screenHeight = display.getHeight();  // deprecated
			
			// obtain appload configuration
			AppConfig appConfig = AppConfig.getInstance();
			// get how much pixels should be header and  footer
			int defaultHeaderHeight = appConfig.getDefaultHeaderHeight();
			int defaultFooterHeight = appConfig.getDefaultFooterHeight();
			// Only portrait and landscape are handled; square or undefined keeps the display
			// height, and keeps the header and footer even in full screen. In landscape with an
			// unlocked orientation the width is used as the height: a display reporting 1920 wide
			// and 1080 high gives 1920 unlocked and 1080 locked.
			HEADER_HEIGHT = defaultHeaderHeight;
			FOOTER_HEIGHT = defaultFooterHeight;
			
			// get screen orientation
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				screenHeight = display.getHeight();  // deprecated
				if (ISFULLSCREEN) {
					HEADER_HEIGHT = 0;
					FOOTER_HEIGHT = 0;
				}
			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (appConfig.isLockedOrientation()) {
					screenHeight = display.getHeight();  // deprecated
				} 
				else {
					screenHeight = screenWidth;  // deprecated
				}
				
				if (ISFULLSCREEN) {
					HEADER_HEIGHT = 0;
					FOOTER_HEIGHT = 0;
				}
			}	

			// set WebViews size in pixels
			MAIN_HEIGHT = screenHeight - HEADER_HEIGHT - FOOTER_HEIGHT;
			
			// subtract the status bar height
			int statusBarHeight = getStatusBarHeight();
			MAIN_HEIGHT = MAIN_HEIGHT - statusBarHeight;
			
			// Checks if the device has soft-navigation buttons on the screen (only Android 8.0 Oreo and higher)
			int softButtonsBarHeight = getSoftButtonsBarHeight();
			// The soft bar height is added back after the status bar is taken off. Example: 2000
			// height, 100 header, 80 footer, 72 status bar and 126 soft bar give 2000 - 100 - 80 -
			// 72 + 126 = 1874.
			if (softButtonsBarHeight > 0) {
				MAIN_HEIGHT = MAIN_HEIGHT + softButtonsBarHeight;
			}

		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":doRecalculateWebViewsSizes error:\n" + e.toString());
		}
	}

	/**
	 * Applies the MAIN_HEIGHT from the last recalculation without computing it again.
	 */
	public void redrawWebViews() {
		try {
			mainWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, MAIN_HEIGHT));
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":redrawWebViews error:\n" + e.toString());
		}
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
	public void clearWebViewsCache() {
		try {
			// Files are deleted before the view's own cache is cleared. The app cache then stays
			// off and loads bypass the cache until changeWebViewSettings runs again on a new web
			// view from initWebViews.
			clearCache();
			mainWebView.clearHistory();
			mainWebView.clearCache(true);
			mainWebView.getSettings().setAppCacheEnabled(false);
			mainWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":clearWebViewsCache error:\n" + e.toString());
		}
	}

	private void changeWebViewSettings(WebView webView) {
		try {
			WebSettings currentSettings = webView.getSettings();
			currentSettings.setSavePassword(false);
			currentSettings.setSaveFormData(false);
			
			// Enable Javascript
			currentSettings.setJavaScriptEnabled(true);
			// Disable zooming
			currentSettings.setSupportZoom(false);
			//enable popups to be opened with a javascript call.
			currentSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			
			// enable database storage
			currentSettings.setDatabaseEnabled(true);
			String databasePath = AppConfig.getInstance().getWrapperFilePathByType("DATABASE");
			currentSettings.setDatabasePath(databasePath);
			// enable application cache
			String cacheLocation = AppConfig.getInstance().getWrapperFilePathByType("CACHE");
			webView.getSettings().setAppCachePath(cacheLocation);
			// Starts the app cache at 8 MiB (8 * 1024 * 1024 bytes); the chrome client below grows
			// the quota on demand.
			webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
			webView.getSettings().setAppCacheEnabled(true);
			
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			webView.getSettings().setDomStorageEnabled(true);
			
			String bgColor = AppConfig.getInstance().getWebViewsBackgroundColor();
			
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			// A string that parseColor rejects throws here, which is caught and skips setting the
			// chrome client below.
			webView.setBackgroundColor(Color.parseColor(bgColor));
			
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
					// Grants twice the requested size, so 10 MiB required gives a 20 MiB quota.
					// The database callback below does the same with the estimated size.
					quotaUpdater.updateQuota(requiredStorage * 2);
				}
				@Override
				public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
					quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
				}
			});
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":changeWebViewSettings error:\n" + e.toString());
		}
	}

	/**
	 * Returns the configuration's orientation. If that is undefined, it compares display width and
	 * height: 1080 by 1920 gives portrait, and equal sides give square. With no activity, or on
	 * error, it returns undefined.
	 */
	private int getScreenOrientation() {
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		try {
			if (currentActivity != null) {
				orientation = currentActivity.getResources().getConfiguration().orientation;
				Display display = currentActivity.getWindowManager().getDefaultDisplay();
				if (orientation == Configuration.ORIENTATION_UNDEFINED) {
					orientation = currentActivity.getResources().getConfiguration().orientation;

					if (orientation == Configuration.ORIENTATION_UNDEFINED) {
						if (display.getWidth() == display.getHeight()) { // deprecated
							orientation = Configuration.ORIENTATION_SQUARE;
						} else {
							if (display.getWidth() < display.getHeight()) { // deprecated
								orientation = Configuration.ORIENTATION_PORTRAIT;
							} else {
								orientation = Configuration.ORIENTATION_LANDSCAPE;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":getScreenOrientation error:\n" + e.toString());
		}
		return orientation;
	}

	private void clearCache() {
		try {
			// The cache and database directories are looked up under the CACHE and DATABASES keys
			// and are cleared only if they exist.
			String cacheDirPath = AppConfig.getInstance().getWrapperFilePathByType("CACHE");
			String databasesDirPath = AppConfig.getInstance().getWrapperFilePathByType("DATABASES");
			File cacheDir = new File(cacheDirPath);
			if (cacheDir.exists()) {
				deleteRecursive(cacheDir);
			}
			File databasesDir = new File(databasesDirPath);
			if (databasesDir.exists()) {
				deleteRecursive(databasesDir);
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":clearCache error:\n" + e.toString());
		}
	}

	/**
	 * Depth-first, and only plain files are deleted, so each directory, the starting one included,
	 * stays behind empty. A null from listFiles throws and is caught, which logs the error and
	 * leaves that directory's contents in place.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		try {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					deleteRecursive(child);
				}
			} else {
				fileOrDirectory.delete();
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":deleteRecursive error:\n" + e.toString());
		}
	}

	/**
	 * Scales a value by densityDpi over the 160 dpi default, so 50 at 480 dpi gives 150. Returns 0
	 * when no activity is stored.
	 */
	private int convertPixelsOnDensity(int pixels) {
		int output = 0;
		try {
			if (currentActivity != null) {
				DisplayMetrics metrics = new DisplayMetrics();
				currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				double convertedPixel = pixels * ((double)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
				output = (int)Math.round(convertedPixel);
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":convertPixelsOnDensity error:\n" + e.toString());
		}
		return output;
	}

	/**
	 * Looks up the platform's status_bar_height dimension and returns 0 when the identifier isn't
	 * found. There is no catch here, so a missing activity throws to the caller's handler.
	 */
	private int getStatusBarHeight() {
		int height = 0;
		int resourceId = currentActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			height = currentActivity.getResources().getDimensionPixelSize(resourceId);
		}
		return height;
	}

	/**
	 * Below API 26 this returns 0. Otherwise it returns how much the real display height exceeds
	 * the usable one: real 2040 and usable 1920 give 120, and equal heights give 0.
	 */
	private int getSoftButtonsBarHeight() {
	    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
	        return 0;
	    }
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        DisplayMetrics metrics = new DisplayMetrics();
	        currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        int usableHeight = metrics.heightPixels;
	        currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
	        int realHeight = metrics.heightPixels;
	        if (realHeight > usableHeight) {
	            return realHeight - usableHeight;
		    } else {
	            return 0;
		    }
	    }
	    return 0;
	}

	// deprecated method, please use getSoftButtonsBarHeight() without parameters instead
	public int getSoftNavBar(Resources resources) {
		// The resources argument is not used; the result comes from the parameterless method.
		return getSoftButtonsBarHeight();
	}

}
