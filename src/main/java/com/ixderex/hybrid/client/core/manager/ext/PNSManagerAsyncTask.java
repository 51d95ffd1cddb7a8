/*
 * Runs PNSManager.registerForPushNotificationService on the AsyncTask background thread, so the
 * token lookup, storage and server call start off the caller's thread. The context given to the
 * constructor is only kept for getContext.
 */
package com.ixderex.hybrid.client.core.manager.ext;

import android.content.Context;
import android.os.AsyncTask;

public class PNSManagerAsyncTask extends AsyncTask<String, Void, Void> {	
	
    private Context context = null; 

    public PNSManagerAsyncTask(Context context){
    	this.context = context;
    }
    
    public  Context getContext() {
		return context;
	}
    
    @Override
    protected Void doInBackground(String... params) {
        try {
        	PNSManager.getInstance().registerForPushNotificationService();
    	} catch (Exception e) {
    		System.out.println(this.getClass().getName() + ":doInBackground error:\n" + e.toString() );
            this.cancel(true);
    	}
        return null;
    }

   @Override
   protected void onPostExecute(Void task) {
	   try {
		   this.cancel(true);
		   super.onPostExecute(task);
    	} catch (Exception e) {
    		System.out.println(this.getClass().getName() + ":onPostExecute error:\n" + e.toString() );
    	}
   }

}
