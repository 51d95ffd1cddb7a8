/*
 * Runs NetworkUtil's four-argument request on an AsyncTask worker thread and passes the outcome to
 * a NetworkUtilAsynchListener. execute takes four strings: URL, method, content type and body. Set
 * the listener before execute, since without one no request is sent.
 */
package com.ixderex.hybrid.client.core.util;

import android.content.Context;
import android.os.AsyncTask;

public class NetworkUtilAsynchTask extends AsyncTask<String, Void, Void> {
	private Context ctx = null;
	private NetworkUtilAsynchListener listener = null;
	
	public NetworkUtilAsynchTask(Context ctx) {
		super();
		
		this.ctx = ctx;
	}
	
	public Context getContext() {
		return ctx;
	}
	
	public void setListener(NetworkUtilAsynchListener listener) {
		this.listener = listener;
	}
	
    protected void onPreExecute() {
    }

    /**
     * Both listener callbacks run on this background thread, so listeners touching views need to
     * post to the UI thread.
     */
    protected Void doInBackground(String... params) {
        try {
        	/* params = [url, method, bodyContentType, bodyString]
			   NetworkUtil returns: [0] - status code, [1] - body
			*/
        	
        	String url = params[0];
        	String method = params[1];
        	String contentType = params[2];
        	// Fewer than four params throws ArrayIndexOutOfBoundsException, delivered through
        	// onNetworkUtilAsyncResponseError.
        	String body = params[3];
        	
        	/* call remote request asyncronously */
    		if (listener != null) {
    			/* prepare asynch result */
    			int aCode = 0;
    			String aBody = null;
    			/* perform syncronous request */
    			String[] result = NetworkUtil.getInstance().loadHTTPStringByURL(url, method, contentType, body);
    			if (result != null) {
    				if (result[0] != null) {
            			try {
            				// "200" becomes 200; a missing or unparsable code gives 0, so an
            				// unsupported method or connect timeout arrives as 0 with a null body.
            				aCode = Integer.parseInt(result[0]);
            			}
            			catch(Exception ee) {
            				aCode = 0;
            			}
            		}
            		if (result[1] != null) {
            			aBody = result[1];
            		}
    			}
    			/* deliver result to the listener */
    			listener.onNetworkUtilAsyncResponse(aCode, aBody);
    		}
        }
        catch(Exception e) {
        	System.out.println(this.getClass().getName() + ":doInBackground error:\n" + e.toString());
        	
        	if (listener != null) {
        		listener.onNetworkUtilAsyncResponseError(e);
        	}
        }

        return null;
    }

    protected void onProgressUpdate(Integer... progress) {
    }

    protected void onPostExecute(Void result) {
    }

    protected void onCancelled() {
    	try {
    		// With the listener cleared, no callback reaches it after cancellation.
    		listener = null;
    	}
    	catch(Exception e) {
    		System.out.println(this.getClass().getName() + ":onCancelled error:\n" + e.toString());
    	}
    	
    }
}
