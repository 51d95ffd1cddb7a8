/*
 * Debug logging, user-facing messages and small Android helpers, reached through one lazily
 * created instance. The toast, dialog and resource helpers look up the current activity from
 * ApploadHybridClient on every call, so they depend on that activity having been set first.
 * Without an activity they do nothing or return a default. Their exceptions are logged to standard
 * output and not rethrown.
 */
package com.ixderex.hybrid.client.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.ApploadHybridClient;

public class BaseUtil {
	private static BaseUtil instance = null;
	/* get singleton instance of the utility */
	public static BaseUtil getInstance() {
	    if (instance == null) {
	        instance = new BaseUtil();
	    }
	    return instance;
	}
	/* print string for debug via system out */
	public void printString(String str) {
		if (AppConfig.getInstance().isDebug()) {
			// The extra "\n" plus println leaves a blank line after each message.
			System.out.println("[hybridClient] "+str+"\n");
		}
	}
	/* print long string for debug via system out */
	public void printLongString(String str) {
		if (AppConfig.getInstance().isDebug()) {
			/* print the string line by line */
			String[] msgsArr = str.split("\n");
			for (String msgPiece : msgsArr) {
				System.out.println("[hybridClient] "+msgPiece+"\n");
			}
		}
	}
	/* show toast */
	public void showToast(String msg) {
		try {
			/* try to find current activity */
			Activity app = ApploadHybridClient.getInstance().getAppViewController();
			if (app != null) {
				// The application context is enough for a toast; on a thread without a Looper,
				// makeText throws and the catch below logs it.
				Context ctx = app.getApplicationContext();
				int duration = Toast.LENGTH_SHORT;
			
				Toast toast = Toast.makeText(ctx, msg, duration);
				toast.show();
			}
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":showToast error:\n" + e.toString());
		}
	}
	/* show alertview */
	public void showAlertView(String msg) {
		try {
			/* try to find current activity */
			Activity app = ApploadHybridClient.getInstance().getAppViewController();
			if (app != null) {
				// The builder takes the activity itself because a dialog needs an activity window.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(app);
				// Back and outside touches don't close it; the OK button with a null listener just
				// dismisses it.
				alertDialog.setTitle("").setIcon(android.R.drawable.stat_sys_warning).setMessage(msg)
			        .setCancelable(false)
			        .setPositiveButton(android.R.string.ok, null);
				AlertDialog alert = alertDialog.create();
				alert.show();
			}
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":showAlertView error:\n" + e.toString());
		}
	}
	/* create in animation from right to left */
	public Animation createInFromRightAnimation() {
		// X moves from one parent width to the right (offscreen) to 0 while Y stays fixed, so the
		// view slides in leftward.
		Animation inFromRight = new TranslateAnimation(
			Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
			Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
		);

		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());

		return inFromRight;
	}
	/* get resource id by its name and type */
	public int getIdResourceByNameAndType(String name, String type) {
		// 0 comes back when no activity is set, on error, or when getIdentifier finds no match, so
		// callers treat 0 as not found.
		int resourceId = 0;
		try {
			/* try to find current activity */
			Activity app = ApploadHybridClient.getInstance().getAppViewController();
			if (app != null) {
				String pkgName = app.getPackageName(); 
				Resources resources = app.getResources();
				
				resourceId = resources.getIdentifier(name, type, pkgName);
			}
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":: getIdResourceByNameAndType error:\n" + e.getMessage());
		}
		
		return resourceId;
	}
}
