/*
 * Shows and hides a single modal spinner dialog over the activity that the hybrid client returns
 * from getAppViewController. The progressDialog field links the two calls. showLoadingView creates
 * a dialog only when none is held, and hideLoadingView detaches it and dismisses it on a
 * background thread after a delay. Calling show, hide, show therefore yields a fresh dialog.
 */
package com.ixderex.hybrid.client.core.manager;

import android.app.Activity;
import android.app.ProgressDialog;

import com.ixderex.hybrid.client.core.ApploadHybridClient;

public class SplashManager {

	private static SplashManager instance = null;
	private ProgressDialog progressDialog;
	/**
	 * Delay in milliseconds from the latest hideLoadingView. The dismissal thread reads this field
	 * when it runs, so a hide call made before that thread sleeps sets the delay it uses.
	 */
	private int closeTime;

	public SplashManager() {
		progressDialog = null;
		closeTime = 0;
	}

	public static SplashManager getInstance() {
		if (instance == null) {
			instance = new SplashManager();
		}
		return instance;
	}

	public void showLoadingView() {
		try {
			final Activity context = ApploadHybridClient.getInstance().getAppViewController();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(context);
				progressDialog.setMessage("Loading...");
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":showLoadingView error:\n" + e.toString());
		}
	}

	public void hideLoadingView(int timeToClose) {
		closeTime = timeToClose;
		try {
			if (progressDialog != null) {
				// The dialog to close is taken now: clearing the field lets the next
				// showLoadingView create a fresh dialog, and a second hide finds none to close.
				final ProgressDialog closingDialog = progressDialog;
				progressDialog = null;
				Thread pDismiss = new Thread() {
			      @Override
			      public void run() {
						try {
							// A negative delay makes sleep throw, which is caught, so the dialog
							// closes at once, as it does with 0.
							sleep(closeTime);
						} catch (Exception e) {
							// interruption only shortens the delay
						}
						closingDialog.dismiss();
			      }
				};
				pDismiss.start();
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":hideLoadingView error:\n" + e.toString());
		}
	}

}
