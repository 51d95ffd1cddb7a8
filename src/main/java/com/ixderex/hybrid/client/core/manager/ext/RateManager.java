/*
 * Counts app launches in the "apprater" preferences and decides when to ask the user to rate the
 * app. app_launched must run first: it loads the counters and keeps the preferences that
 * doRateDialog later edits, and a stored dontshowagain flag sets has_rated so no dialog is shown.
 * The dialog appears once use_count reaches 20 and event_count reaches 40; declining resets
 * event_count, and accepting opens the store page and sets dontshowagain.
 */
package com.ixderex.hybrid.client.core.manager.ext;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.ixderex.hybrid.client.core.ApploadHybridClient;

public class RateManager {
 
	private static RateManager instance = null;
	
	private SharedPreferences preferences;
	
	private final String PACKAGE_NAME = "com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android&hl=sv"; // Package Name in Play Store
	private final String MESSAGE_TITLE = "Hjälp oss bli ännu bättre";
	private final String MESSAGE = "Betygsätt appen i Play Butik!";
	private final String REMIND_BTN = "Nej tack";
	private final String RATE_BTN = "OK";
	
	/**
	 * At launch 20 event_count jumps to 40, so the dialog is due at once; after "Nej tack" resets
	 * it to 0, it rises by one per launch and reaches 40 again at launch 60.
	 */
	private final int PROMPT_USES = 20; // Number of usages before launch a dialog
	private final int REMINDER_USES = 40; // Number of usages before prompting again
	
	private long use_count = 0;
	private long event_count = 0;
	
	private boolean has_rated = false;
	private boolean logging = false;
	
	public static RateManager getInstance(){
		if (instance == null){
			instance = new RateManager();
		}
		return instance;
	}
	
	public RateManager(){
	}
	
	/*
	 * Initiates the preference settings and launch a new session
	 */
	public void app_launched(Context mContext){
	    SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	    // preferences stays null on this path; doRateDialog never reads it, because has_rated
	    // makes it return first.
	    if (prefs.getBoolean("dontshowagain", false)) { 
	    	if(logging)
	    		Log.d("HYRES", "NEVERMORE!");
	    	has_rated = true;
	    	return;
	    }
		
		preferences = prefs;
	    SharedPreferences.Editor editor = prefs.edit();
	    use_count = prefs.getLong("use_count", 0);
	    use_count += 1;
	    event_count = prefs.getLong("event_count", 0);
	    if(use_count >= PROMPT_USES){
		    if(use_count == PROMPT_USES)
		    	event_count = REMINDER_USES;
		    else
		    	event_count = prefs.getLong("event_count", 0) + 1;
		    
	    }
	    if(logging)
	    	Log.d("HYRES", "USE:" + use_count + "/"+PROMPT_USES+" EVENT:" + event_count + "/" + REMINDER_USES);
	    
	    editor.putLong("use_count", use_count);
	    editor.putLong("event_count", event_count);
	    // Increment launch counter
	 
	    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0); 
	    // Get date of first launch
	    
	    if (date_firstLaunch == 0) { 
	        date_firstLaunch = System.currentTimeMillis(); editor.putLong("date_firstlaunch", date_firstLaunch); 
	    } 
	 
	    // commit writes synchronously, so the counters are saved before this method returns.
	    editor.commit();
	}
	
	/*
	 * Checks preferences and prompts the user if the app should be rated
	 */
	public void doRateDialog(){
		if(logging)
			Log.d("HYRES", "RATE ME");
		
		if (has_rated){
			if(logging)
				Log.d("HYRES", "NEVERMORE");
			return;
		}
		// Both counters are raised only by app_launched, so without it no dialog appears and the
		// null preferences is never touched.
		if(use_count >= PROMPT_USES && event_count >= REMINDER_USES){
			showRateDialog(ApploadHybridClient.getInstance().getAppViewController(), preferences.edit());
		}
		else
			if(logging)
				Log.d("HYRES", "Not yet...");
	}
	
    public void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
    	final AlertDialog.Builder alertdialog = new AlertDialog.Builder(mContext);
    	TextView title = new TextView(mContext);
		title.setText(getInstance().MESSAGE_TITLE);
		title.setGravity(Gravity.CENTER);
		title.setPadding(0, 20, 0, 20);
		title.setTextSize(20);
		title.setTextColor(Color.rgb(54, 190, 1240));
		alertdialog.setCustomTitle(title);
		TextView message = new TextView(mContext);
		message.setText(getInstance().MESSAGE);
		message.setGravity(Gravity.CENTER);
		message.setPadding(0, 20, 0, 20);
		alertdialog.setView(message);
		

		alertdialog.setNegativeButton(getInstance().REMIND_BTN,
		        new android.content.DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	// Resetting to 0 means 40 more launches before the next prompt.
		            	event_count = 0;
		            	editor.putLong("event_count", event_count);
		    		    editor.commit();
		                dialog.dismiss();
		            }
		        });


		alertdialog.setPositiveButton(getInstance().RATE_BTN,
		        new android.content.DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
		                        + getInstance().PACKAGE_NAME)));
		                // has_rated blocks further prompts in this session; dontshowagain blocks
		                // them on later launches.
		                has_rated = true;
		                if (editor != null) {
		                    editor.putBoolean("dontshowagain", true);
		                    editor.commit();
		                }
		                dialog.dismiss();
		            }
		        });
		// Not cancelable, so the dialog closes only through one of its two buttons.
		alertdialog.setCancelable(false);

		AlertDialog dialog = alertdialog.create();
		dialog.show();
	}
}
