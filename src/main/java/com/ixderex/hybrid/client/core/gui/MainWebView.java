/*
 * Main content WebView that forwards "js-call:" strings from its page to JSBridgeManager.callJS,
 * tagged "MainWebView". Its client sends mailto, tel and other-host links to activities and keeps
 * same-host links in this view. It shows the manager's overlay on connection errors and hides it
 * or the loading view depending on the page title. After each finished page it asks the page for a
 * global settings object; while that is null it reloads the web app, and it clears the web view
 * caches on the sixth such reload in a row.
 */
package com.ixderex.hybrid.client.core.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.ApploadHybridClient;
import com.ixderex.hybrid.client.core.manager.JSBridgeManager;
import com.ixderex.hybrid.client.core.manager.SplashManager;
import com.ixderex.hybrid.client.core.manager.WebViewsManager;
import com.ixderex.hybrid.client.core.util.BaseUtil;

public class MainWebView extends WebView {
	/* -- Constants */
	
	private static final String JS_INTERFACE_NAME = "AndroidWrapper";
	
	/* -- Fields */
	
	// Consecutive reloads after the web app content was found missing
	private static int reloadingCount = 0;
	
	/* -- Handlers */
	
	private Handler jsHandler = new Handler();
	
	/* -- Constructor */
	
	public MainWebView(Context _context){
		super(_context);
		
		init();
	}
	
	/* -- Initializations */
	
	private void init() {
		// JavascriptInterface
		this.addJavascriptInterface(this, JS_INTERFACE_NAME);
		
		setWebViewClient(new WebViewClient(){
			// Handles every navigation itself and returns true in each case, so the WebView never
			// loads a URL on its own.
			public boolean shouldOverrideUrlLoading(WebView webView,String url) {
				Activity appViewController = ApploadHybridClient.getInstance().getAppViewController();
				
				if (url.startsWith("mailto:")){
					// MailTo splits out the address, subject and body. A missing subject or body
					// becomes an empty extra.
					MailTo mailTo = MailTo.parse(url);
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mailTo.getSubject() != null ? mailTo.getSubject() : "");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mailTo.getBody() != null ? mailTo.getBody() : "");
					appViewController.startActivity(emailIntent);
					
					return true;
				} else if (url.startsWith("tel:")){
					Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					appViewController.startActivity(callIntent);
					
					return true;
				}
				
				// Only pages of the web app's own server load in this view, which holds the
				// bridge; other sites open in the browser.
				Uri uri = Uri.parse(url);
				// A URL with no host stays in this view. Host names are compared
				// case-insensitively.
				if (uri.getHost() != null && !uri.getHost().equalsIgnoreCase(Uri.parse(AppConfig.getInstance().getWebServerURL()).getHost())){
					appViewController.startActivity(new Intent(Intent.ACTION_VIEW, uri));
					return true;
				}
				
				webView.loadUrl(url);
				return true;
			}
			
			@Override			
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Only failures to connect or to resolve the host show the overlay. Other error
				// codes just reach the default handler.
				if (errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_HOST_LOOKUP){
					WebViewsManager.getInstance().setOverlayVisibility(true);
				}
				
	            super.onReceivedError(view, errorCode, description, failingUrl);
	        }
			
	        public void onPageStarted(WebView view, String url, Bitmap favicon){

	        	super.onPageStarted(view, url, favicon);
	        }

	        public void onPageFinished(WebView view, String url){
	        	if (view != null){
	        		String currTitle = view.getTitle();
	        		if (currTitle != null){
	        			// A title containing Error or error hides the loading view with no delay.
	        			if (currTitle.indexOf("Error") >= 0 || currTitle.indexOf("error") >= 0){
            				SplashManager.getInstance().hideLoadingView(0);
	        			}
	        			else{
		        			if (currTitle.length() > 14){
		        				if (currTitle.substring(0, 14).equals("www.ab.example")){
		        					WebViewsManager.getInstance().setOverlayVisibility(false);
		        				}
		        				else{
		        					if (currTitle.startsWith("192.168.")){
		        						WebViewsManager.getInstance().setOverlayVisibility(false);
		        					}
		        				}
		        			}
	        			}
	        		}
	        	}
	        	
	        	super.onPageFinished(view, url);
	        	
	        	// Runs after the superclass call, so the content check follows every finished
	        	// page, error pages included.
	        	checkWebViewContent();
	        };
		});
		
		setWebChromeClient(new WebChromeClient(){
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}
			
			// Returning true marks console messages from the newer callback as handled, so they
			// skip the default handling.
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage){
				return true;
			}
		});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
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
					CallJSObject callJSObject = CallJSObject.parseSourceString("MainWebView", sourceString);
					if (callJSObject != null){
						JSBridgeManager.getInstance().callJS(callJSObject.getSourceWebView(), callJSObject.getTargetWebView(), 
								callJSObject.getFunctionName(), callJSObject.getArgsAsString(), callJSObject.getCallbackId());
					}
				}
			});
		}
	}
	
	/* -- Common methods */
	
	private void checkWebViewContent(){
		try {
			// Checks the manager's main web view, not necessarily this instance.
			MainWebView mainWebView = WebViewsManager.getInstance().getMainWebView();
			
			// evaluateJavascript exists from KitKat on. Older devices skip the check and never
			// reload from here.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				String codeForEvaluateJS = 
					"(function(){" +
					"return MITALOR.HYRESGASTFORENINGEN.globalSettingsObject;";
		
				codeForEvaluateJS += "})();";
				
				// The callback receives the script's value as JSON text, so a null settings object
				// arrives as the string "null".
				mainWebView.evaluateJavascript(codeForEvaluateJS, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String result) {
						if (result != null && result.equals("null")){
							// Each null result reloads the web app. Counts 1 to 5 only reload; the
							// sixth in a row also clears the caches and starts counting again.
							reloadingCount++;
							BaseUtil.getInstance().printString("reloading: " + reloadingCount);
							WebViewsManager.getInstance().loadWebAppIntoWebViews();
							
							if (reloadingCount > 5){
								WebViewsManager.getInstance().clearWebViewsCache();
								reloadingCount = 0;
							}
						}
						else{
							reloadingCount = 0;
						}
					}
				});
			}
		} catch (Exception e){
			System.out.println(this.getClass().getName() + ":checkWebViewContent error:\n" + e.toString());
		}
	}
}
