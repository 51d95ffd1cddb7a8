/*
 * Receives Firebase Cloud Messaging pushes and keeps the instance ID token in a static field.
 * retrieveToken fetches the token asynchronously, stores it for getToken, and, if the PNSManager
 * module is enabled, starts a PNSManagerAsyncTask on the client's current activity.
 * onMessageReceived passes each message to handleMessage, which reads "message" and "item_id" from
 * the data payload. When isApplicationActive reports the app is not in the foreground, it posts a
 * notification that reopens BaseClientActivity with that item id. Each step catches exceptions and
 * logs them to standard error.
 */
package com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.ApploadHybridClient;
import com.ixderex.hybrid.client.core.manager.ext.PNSManagerAsyncTask;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService { 
    /**
     * Starts empty and is replaced only by retrieveToken's completion callback on a successful
     * result.
     */
    private static String TOKEN = "";
    @Override
    public void onNewToken(String token) {
    }
    public static void retrieveToken() {
        try {
        	// The listener runs later, so retrieveToken returns before TOKEN is set, and the
        	// surrounding catch covers only failures in starting the request.
        	FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
        	    @Override
        	    public void onComplete(@NonNull Task<InstanceIdResult> task) {
        	        // A failed task leaves TOKEN unchanged and starts no PNSManagerAsyncTask.
        	        if (!task.isSuccessful()) {
                        System.err.println("[hybridClient] FCM: getToken failed");
                        return;
                    }
        	        
        	        TOKEN = task.getResult().getToken();
                    // Registration work starts only once a token has been stored, and only when
                    // the PNSManager module is enabled in the app configuration.
                    if(AppConfig.getInstance().getModuleStatus("PNSManager"))
					{	
						Activity act=ApploadHybridClient.getInstance().getAppViewController();
						new PNSManagerAsyncTask(act).execute();
					}
         	    }
        	});
        } catch (Exception e) {
            System.err.println("[hybridClient] FCM: retrieveToken: " + e.toString());
        }
    }
    /**
     * Returns an empty string until the first successful retrieval has completed.
     */
    public static String getToken() {
        return TOKEN;
    }
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) { 
    	try {
			// Exceptions are caught at both levels, so a malformed message does not propagate out
			// of the service callback.
			handleMessage(remoteMessage);
    	} catch (Exception e) {
    		System.err.println("[hybridClient] FCM: onMessageReceived: " + e.toString());
    	}
    }
    private void handleMessage(RemoteMessage remoteMessage) { 
    	try {
			ApploadHybridClient.getInstance().getAppViewController();
			boolean isActive = isApplicationActive();
			String message = "";
			String itemId = "";
			// Only the "message" and "item_id" keys are used and other keys are ignored; a missing
			// key stays an empty string, e.g. a payload with only message set gives a notification
			// whose tap carries an empty item_id.
			if (remoteMessage.getData().size() > 0) {
				for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
			       String key = entry.getKey();
			       String value = entry.getValue();
			       if (key.equals("message")) {
			    	   message = value;
			       } else if (key.equals("item_id")) {
			    	   itemId = value;
			       } 
			   }
			}

			// Only post a notification when the app is not in the foreground
			if (isActive == false) {
    			NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    			if (mNotificationManager != null) {
    				
    				Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    				
    				// NEW_TASK is needed because a service has no activity task to launch into,
    				// and SINGLE_TOP delivers the intent to an existing top instance instead of
    				// creating another.
    				Intent intent = new Intent(this, BaseClientActivity.class);
    				
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				Bundle extras = new Bundle();
    				extras.putString("item_id", itemId);
    				intent.putExtras(extras);
    				// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
    				// PendingIntent whose extras are replaced, so tapping an older notification
    				// delivers the newest item_id.
    				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
    				builder.setContentIntent(pendingIntent);
    				
    				builder.setSmallIcon(R.drawable.appload_icon);
    				builder.setContentText(message);
    				builder.setSound(soundUri);
    				
    				
    				builder.setOngoing(true);
    		    	builder.setAutoCancel(true);
    				
    		        // From Android 8.0 a notification needs a channel; creating the same channel
    		        // id again on each message does not add a second channel.
    		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		        	String channelId = "NEWS_CHANNEL";
    		            NotificationChannel channel = new NotificationChannel(channelId, "Nyheter", NotificationManager.IMPORTANCE_DEFAULT);
    		            mNotificationManager.createNotificationChannel(channel);

    		            builder.setChannelId(channelId);
    		        } 
    				builder.build();
    				
    				
    				Notification notification = builder.getNotification();
    				// Assigning, not OR-ing, leaves auto-cancel as the only flag on the built
    				// notification.
    				notification.flags = Notification.FLAG_AUTO_CANCEL;
    				// Uptime in milliseconds, truncated to int, gives each message its own id, so
    				// a new message posts a separate notification instead of replacing the
    				// previous one.
    				int notificationId = (int) SystemClock.uptimeMillis();
    				mNotificationManager.notify(notificationId, notification);
    			}
			}
			
			
			
    	} catch (Exception e) {
    		System.err.println("[hybridClient] FCM: handleMessage: " + e.toString());
    	}
    	
			 
		 
    }
    /**
     * Reports the app as in the foreground when the top activity of the most recent task has a
     * package name equal, ignoring case after trimming, to the configured wrapper data path.
     * Returns false when there is no app view controller or when any step throws.
     */
    private static boolean isApplicationActive() {
        boolean isActive = false; 
        try {
            Activity act=ApploadHybridClient.getInstance().getAppViewController();
            if (act!=null) {
                ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
                // Asks for at most one task, the most recently active one.
                List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
                for (ActivityManager.RunningTaskInfo task : taskInfo) {
                    if(task.topActivity.getPackageName().trim().equalsIgnoreCase(AppConfig.getInstance().getWrapperDataPath())) {
                        isActive = true;
                        break;
                    }
                }    
            }
        } catch (Exception e) {
            System.err.println("[hybridClient] FCM: isApplicationActive:"+e.getMessage());
        }
        return isActive;
    }
}
