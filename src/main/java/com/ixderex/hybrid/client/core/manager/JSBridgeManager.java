/*
 * Singleton that dispatches bridge requests from the web views and pushes app events into the
 * page. callJS matches a request's function name by prefix and either acts natively or runs the
 * name as a page function. Several branches answer through formCallbackString, which builds a call
 * to MITALOR.AppBridgeManager.resultForCallback. All script goes through doCallJavaScript, which
 * loads a javascript: URL into the main web view and retries once on the UI thread if that throws.
 * The back-button flag is shared state: the page sets it, and pushJS_onAppBackButtonPressed
 * consumes it.
 */
package com.ixderex.hybrid.client.core.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.ApploadHybridClient;
import com.ixderex.hybrid.client.core.manager.ext.LocationManager;
import com.ixderex.hybrid.client.core.manager.ext.PNSManager;
import com.ixderex.hybrid.client.core.manager.ext.RateManager;
import com.ixderex.hybrid.client.core.manager.ext.UserManager;
import com.ixderex.hybrid.client.core.util.BaseUtil;

public class JSBridgeManager {
	/* -- Static Fields */
	
	private static JSBridgeManager instance;
	
	/* -- Fields */
	
	private boolean isBackButtonKeyReserved = false;
	
	/* -- Methods */
	
	public static JSBridgeManager getInstance(){
		if (instance == null){
			instance = new JSBridgeManager();
		}
		
		return instance;
	}
	
	public boolean isBackButtonKeyReserved(){
		return isBackButtonKeyReserved;
	}
	
	/* -- Push js functions */
	
	public void pushJS_onAppActivated(){
		// Each push calls a global page function in the main view, with no callback id.
		String dataString = "appbridgemanager__wrapperonactivated__()";
		
		doCallJavaScript("APPMAIN", dataString);
	}
	
	public void pushJS_onAppDeactivated(){
		String dataString = "appbridgemanager__wrapperondeactivated__()";
		
		doCallJavaScript("APPMAIN", dataString);
	}
	
	public void pushJS_onAppOrientationChanged(int newOrientation){
		// Landscape maps to "90"; portrait and any other value map to "0". The number is sent as a
		// quoted string.
		int degrees = (newOrientation == Configuration.ORIENTATION_LANDSCAPE) ? 90 : 0;
		
		String dataString = "appbridgemanager__onorientationchange__(\"" + degrees + "\")";
		
		doCallJavaScript("APPMAIN", dataString);
	}
	
	public void pushJS_onAppBackButtonPressed(){
		// One-shot: the flag is cleared before the event is pushed, so the page must reserve again
		// for the next press. An unreserved press pushes nothing.
		if (isBackButtonKeyReserved){
			isBackButtonKeyReserved = false;

			String dataString = "appbridgemanager__onbuttonback__()";
			
			doCallJavaScript("APPMAIN", dataString);
		}
	}
	
	public void pushJS_onAppLocationChanged(String locationArgsAsString){
		// The argument is run as the whole script, so the caller must pass a complete call.
		doCallJavaScript("APPMAIN", locationArgsAsString);
	}
	
	public void pushJS_onAppPNSSettingsUpdated(String resultType, String argsAsString){
		// Values are placed between single quotes as given, without escaping.
		String dataString = "appbridgemanager__onpushsettingsupdated__('" + resultType + "', '" + argsAsString + "')";
		
		doCallJavaScript("APPMAIN", dataString);
	}
	
	public void pushJS_onAppPNSSettingsActivate(String extraType, String extraValues){
		String dataString = "appbridgemanager__onpushsettingsactivate__('" + extraType + "', '" + extraValues + "')";
		
		doCallJavaScript("APPMAIN", dataString);
	}
	
	public void pushJS_onAppPNSRemoteNotification(String extraType, String extraValues){
		String dataString = "appbridgemanager__onpushremotenotification__('" + extraType + "', '" + extraValues + "')";
		
		doCallJavaScript("APPMAIN", dataString);
	}
	
	/* -- Parse js struct functions */
	
	public void callJS(String webViewName, String targetWebView, String functionName, String argsAsString, String callbackIDName){
		try {
			if (webViewName.equals("MainWebView")){
				// Marks in the manager that the main page has used the bridge.
				WebViewsManager.getInstance().setIsJSCalled(true);
			}
			
			// A branch with an empty body accepts the name and does nothing. Listing it still
			// keeps the name out of the final else, which would run it as a page function.
			if (functionName.startsWith("__AppBridgeManager__showNativeSharing__")){
				
			} else if (functionName.startsWith("__AppBridgeManager__showCustomNativeLoader__")){
				SplashManager.getInstance().showLoadingView();
			} else if (functionName.startsWith("__AppBridgeManager__closeCustomNativeLoader__")){
				SplashManager.getInstance().hideLoadingView(0);
			} else if (functionName.startsWith("__AppBridgeManager__showNativeLoader__")){
				SplashManager.getInstance().showLoadingView();
			} else if (functionName.startsWith("__AppBridgeManager__closeNativeLoader__")){
				SplashManager.getInstance().hideLoadingView(0);
			} else if (functionName.startsWith("__AppBridgeManager__showCustomNativeSplash__")){
				
			} else if (functionName.startsWith("__AppBridgeManager__closeCustomNativeSplash__")){
				
			} else if (functionName.startsWith("__AppBridgeManager__reserveBackButtonKeyPress__")){
				// A missing isReserved comes back as "", which clears the flag like any value
				// other than true.
				String isReserved = getParameterValue("isReserved", argsAsString);
				
				if (isReserved.equalsIgnoreCase("true")){
					isBackButtonKeyReserved = true;
				} else {
					isBackButtonKeyReserved = false;
				}
				
				String jsFormatString = formCallbackString(callbackIDName, "Ok");
				
				// Unlike the other callbacks, this one goes to targetWebView. It is delivered only
				// when that name starts with APPMAIN, MAIN or MainWebView.
				doCallJavaScript(targetWebView, jsFormatString);
				return;
			} else if (functionName.startsWith("__AppBridgeManager__resizeFrameHeight__")){
				//resizeFrameHeight
			} else if (functionName.startsWith("__AppBridgeManager__resizeFrameFullScreen__")){
				if (targetWebView.startsWith("APPMAIN")){
					WebViewsManager.getInstance().setIsFullScreen(true);
					
					//Redraw
					WebViewsManager.getInstance().recalculateWebViewsSizes();
					WebViewsManager.getInstance().redrawWebViews();
				}
			} else if (functionName.startsWith("__AppBridgeManager__resetFramesHeight__")){
				if (targetWebView.startsWith("APPMAIN")){
					WebViewsManager.getInstance().setIsFullScreen(false);
					
					//Redraw
					WebViewsManager.getInstance().recalculateWebViewsSizes();
					WebViewsManager.getInstance().redrawWebViews();
				}
			} else if (functionName.startsWith("__AppBridgeManager__getSoftNavBar__")){
				Activity currActivity = ApploadHybridClient.getInstance().getAppViewController();
				String sizeStr = "0";
				if (currActivity != null){
					// The soft navigation bar size becomes a string. With no activity the page
					// gets "0".
					sizeStr = WebViewsManager.getInstance().getSoftNavBar(currActivity.getResources()) + "";
				}
				String jsFormatString = formCallbackString(callbackIDName, sizeStr);
				
				doCallJavaScript("APPMAIN", jsFormatString);
				return;
			} else if (functionName.startsWith("__AppBridgeManager__lockOrientation__")){
				// Example: args [{"locked":"true"}] split on ':' give argsSplit[1] = "true"}],
				// which is stripped to true. Arguments with no colon throw, and callJS's catch
				// logs it.
				String isLockedOrientation = parseFirstParameter(argsAsString);
				
				// Portrait is the default. A value that is neither true nor false still locks
				// portrait, without changing the stored setting.
				int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				
				if (isLockedOrientation.startsWith("true")){
					AppConfig.getInstance().setIsLockedOrientation(true);
				} else if (isLockedOrientation.startsWith("false")){
					AppConfig.getInstance().setIsLockedOrientation(false);
					
					requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
				}
				
				Activity currActivity = ApploadHybridClient.getInstance().getAppViewController();
				
				if (currActivity != null){
					currActivity.setRequestedOrientation(requestedOrientation);
				}
			} else if (functionName.startsWith("__AppBridgeManager__rotate__")){
				//rotate
			} else if (functionName.startsWith("__AppBridgeManager__registerForPush__")){
				//registerForPush
			} else if (functionName.startsWith("__AppBridgeManager__isRegisteredForPush__")){
				// Return result as String!!!
				String jsFormatString = formCallbackString(callbackIDName, "1");
				
				doCallJavaScript("APPMAIN", jsFormatString);
				return;
			} else if (functionName.startsWith("__AppBridgeManager__getDeviceUID__")){
				// Return result as String!!!
				String jsFormatString = formCallbackString(callbackIDName, AppConfig.getInstance().getWrapperDeviceUDID());
				
				doCallJavaScript("APPMAIN", jsFormatString);
				return;
			} else if (functionName.startsWith("__AppBridgeManager__getWrapperVersion__")){
				// Return result as String!!!
				String jsFormatString = formCallbackString(callbackIDName, AppConfig.getInstance().getWrapperVersion());
				
				doCallJavaScript("APPMAIN", jsFormatString);
				return;
			} else if (functionName.startsWith("__AppBridgeManager__getWrapperInfo__")){
				// Return result as String!!!
				String wrapperInfo = AppConfig.getInstance().getWrapperInfoInJSON().replaceAll("\n", "").replaceAll("\t", "");
				
				String jsFormatString = formCallbackString(callbackIDName, wrapperInfo);
				
				doCallJavaScript("APPMAIN", jsFormatString);
				return;
			} else if (functionName.startsWith("__AppBridgeManager__getUserData__")){
				// Return result as String!!!
				String jsFormatString = formCallbackString(callbackIDName, UserManager.getInstance().getUserData());
				
				doCallJavaScript("APPMAIN", jsFormatString);
				return;
			} else if (functionName.startsWith("__AppBridgeManager__setUserData__")){
				// Return result as String!!!
				boolean result = UserManager.getInstance().setUserData(argsAsString.replaceAll("userData:", ""));
				
				String jsFormatString = (result ? (formCallbackString(callbackIDName, "true")) : (formCallbackString(callbackIDName, "false")));
				
				doCallJavaScript("APPMAIN", jsFormatString);
				return;
			} else if (functionName.startsWith("__AppBridgeManager__openExtraURL__")){
				openExtraURLFromParamsArray(argsAsString);
			} else if (functionName.startsWith("__AppBridgeManager__turnOnOffLocationService__")){
				// Turn on or off location service and listen for location change
				// turnOnOffLocationService
				
				//{"isOn":"true","listenerName":"pushLocation"}
				//{"isOn":"false"}
				String isOn = getParameterValue("isOn", argsAsString);
				String listenerName = getParameterValue("listenerName", argsAsString);
				
				if (isOn.equalsIgnoreCase("true")){
					// Turning updates on without a listener name does nothing.
					if (!listenerName.equals("")){
						LocationManager.getInstance().startUpdatingLocation(listenerName);
					}
				} else {
					LocationManager.getInstance().stopUpdatingLocation();
				}
			} else if (functionName.startsWith("__AppBridgeManager__setJSGlobalVariable__")){
				// {"varName":"PNSD_DO_UPDATE"}
				String varName = getParameterValue("varName", argsAsString);
				
				// Other variable names are ignored. The full argument string goes to the
				// push-settings update.
				if (varName.equals("PNSD_DO_UPDATE")){
					PNSManager.getInstance().doPushSettingsUpdate(argsAsString);
				} else if (varName.equals("RATE_DO_CALL")){
					RateManager.getInstance().doRateDialog();
				}
				
			} else {
				// Call function
				
				String constructorCall = functionName + "(" + argsAsString + ");";
				
				String callbackMethod = "[{\"callbackid\":\"" + callbackIDName + "\"},{\"iserror\":\"false\"},{\"resulttext\":\"Ok\"}]";
                String resultText = "MITALOR.AppBridgeManager.resultForCallback(" + callbackIDName + "," + callbackMethod + ");";
				
				//Return call to targetWebView!!! (directly)
				doCallJavaScript(targetWebView, constructorCall);
				
                doCallJavaScript(webViewName, resultText);
			}
		} catch (Exception e){
			// Any exception, such as a null name or arguments too short to parse, is logged, and
			// no callback is sent for that request.
			System.out.println(this.getClass().getName() + ":callJS error:\n" + e.toString());
		}
	}
	
	/* -- Common methods */
	
	private String parseFirstParameter(String argsAsString){
		String tmpParamValue = "";
		
		String[] argsSplit = argsAsString.split(":");
		
		tmpParamValue = argsSplit[1].replace("}]", "").replace("\"", "").replace("'", "");
		
		return tmpParamValue;
	}
	
	/**
	 * Splits on commas, then on colons, and takes the value of the first piece whose key contains
	 * paramName as a substring. Example: {"isOn":"true","listenerName":"x"} with isOn gives the
	 * piece {"isOn":"true", split into {"isOn and "true", cleaned to true. A value holding a comma
	 * or colon is cut there, a matching piece with no colon throws, and no match returns "".
	 */
	private String getParameterValue(String paramName, String argsAsString){
		String tmpParamValue = "";
		
		String[] argsSplit = argsAsString.split(",");
		
		for (int i = 0; i < argsSplit.length; i++){
			String tmpString = argsSplit[i];
			
			String[] valueSplit = tmpString.split(":");
			if (valueSplit.length > 0 && valueSplit[0].indexOf(paramName) > -1){
				tmpParamValue = valueSplit[1].replace("}]", "").replace("}", "").replace("\"", "").replace("'", "");
				
				break;
			}
		}
		
		return tmpParamValue;
	}
	
	private void openExtraURLFromParamsArray(String paramsArray){
		try {
			//{\"extraURL\":\"" + url + "\"}
			String url = paramsArray.replace("}]", "").replace("[{", "").replace("\"", "").replace("'", "").replace("extraURL:", "");
			
			BaseUtil.getInstance().printString("url: " + url);
			
			final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            
            Activity currActivity = ApploadHybridClient.getInstance().getAppViewController();
            
			if (currActivity != null){
				currActivity.startActivity(intent);
			}
		} catch (Exception e){
			System.out.println(this.getClass().getName() + ":openExtraURLFromParamsArray error:\n" + e.toString());
		}
	}
	
	/**
	 * Backslashes are escaped before quotes, so the added backslashes are not doubled, and
	 * newlines and tabs become spaces. Example: id 7 and result a"b give
	 * MITALOR.AppBridgeManager.resultForCallback(7,[{"callbackid":"7"},{"iserror":"false"},{"resulttext":"a\"b"}]);.
	 * The id is inserted unquoted as the first argument, so it must be valid script by itself.
	 */
	private String formCallbackString(String callbackIDName, String result){
		String jsReturnStatement = "";
		
		String escapedResult = result.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\t", " ");
		
		jsReturnStatement = "[{\"callbackid\":\"" + callbackIDName + "\"},{\"iserror\":\"false\"},{\"resulttext\":\"" + escapedResult + "\"}]";
		jsReturnStatement = "MITALOR.AppBridgeManager.resultForCallback(" + callbackIDName + "," + jsReturnStatement + ");";
		
		return jsReturnStatement;
	}
	
	/**
	 * Tries the call directly. If that throws, one retry is posted to the UI thread through the
	 * current activity; with no activity the script is dropped.
	 */
	private void doCallJavaScript(final String webViewNameFinal, final String jsStringFinal){
		try{
			doCallJavaScriptForWebView(webViewNameFinal, jsStringFinal);
		} catch (Exception e){
			System.out.println(this.getClass().getName() + ":doCallJavaScript error:\n" + e.toString());
			
			// Retry on the UI thread
			Activity currActivity = ApploadHybridClient.getInstance().getAppViewController();
			if (currActivity != null){
				final Runnable runnable = new Runnable() {
					public void run() {
						try {
							doCallJavaScriptForWebView(webViewNameFinal, jsStringFinal);
						} catch (final Exception e) {
							System.out.println(this.getClass().getName() + ":doCallJavaScript error:\n" + e.toString());
						}
					}
				};
				
				currActivity.runOnUiThread(runnable);
			}
		}
	}
	
	private void doCallJavaScriptForWebView(String webViewName, String currJSCall) throws Exception{
		try{
			// Only names starting with APPMAIN, MAIN or MainWebView reach a view. Any other name,
			// such as HeaderWebView, is ignored without error, and so is a call when no main view
			// exists.
			if (webViewName.startsWith("APPMAIN") || webViewName.startsWith("MAIN") || webViewName.startsWith("MainWebView")){
				if (WebViewsManager.getInstance().getMainWebView() != null){
					// A javascript: URL runs the script in the page currently loaded.
					WebViewsManager.getInstance().getMainWebView().loadUrl("javascript:" + currJSCall);
				}
			}
		} catch (Exception e){
			System.out.println(this.getClass().getName() + ":doCallJavaScriptForWebView error:\n" + e.toString());
			
			// Rethrowing lets doCallJavaScript start its UI-thread retry.
			throw e;
		}
	}
}
