/*
 * WebView that registers itself with page script under the name AndroidWrapper, so its page can
 * call getJSNotification. Strings that begin with "js-call:" are parsed into a CallJSObject tagged
 * with the source "HeaderWebView" and passed to JSBridgeManager.callJS in a task posted to
 * jsHandler; all other strings are ignored. Its clients keep the default error and page handling
 * and drop console messages.
 */
package com.ixderex.hybrid.client.core.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixderex.hybrid.client.core.manager.JSBridgeManager;

public class HeaderWebView extends WebView {
	/* -- Constants */
	
	private static final String JS_INTERFACE_NAME = "AndroidWrapper";
	
	/* -- Handlers */
	
	private Handler jsHandler = new Handler();
	
	/* -- Constructor */
	
	public HeaderWebView(Context _context){
		super(_context);
		
		init();
	}
	
	/* -- Initializations */
	
	private void init() {
		// JavascriptInterface
		this.addJavascriptInterface(this, JS_INTERFACE_NAME);
		
		setWebViewClient(new WebViewClient(){
			@Override			
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }
			
	        public void onPageStarted(WebView view, String url, Bitmap favicon){

	        	super.onPageStarted(view, url, favicon);
	        }

	        public void onPageFinished(WebView view, String url){
	        	super.onPageFinished(view, url);
	        };
		});
		
		setWebChromeClient(new WebChromeClient(){
			// The empty body discards console messages reported through this overload.
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			// Asks for focus before passing the touch on, so a tap gives this view focus. Any
			// exception is swallowed so the superclass still handles the touch.
			if (!this.hasFocus()) {
	            this.requestFocus(View.FOCUS_DOWN);
	        }
		} catch (Exception e){}
		
	    return super.onTouchEvent(event);
	}
	
	/* -- JavascriptInterface methods */
	
	@JavascriptInterface
	public void getJSNotification(final String sourceString){
		// Call-js
		if (sourceString.startsWith("js-call:")){
			jsHandler.post(new Runnable(){
				public void run(){
					// Parsing runs inside the posted task. If it yields null, nothing is
					// forwarded.
					CallJSObject callJSObject = CallJSObject.parseSourceString("HeaderWebView", sourceString);
					if (callJSObject != null){
						JSBridgeManager.getInstance().callJS(callJSObject.getSourceWebView(), callJSObject.getTargetWebView(), 
								callJSObject.getFunctionName(), callJSObject.getArgsAsString(), callJSObject.getCallbackId());
					}
				}
			});
		}
	}
}
