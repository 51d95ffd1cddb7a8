/*
 * Keeps the push token and channel subscriptions in StorageUtil and syncs them with the push
 * server. Registration reads the FCM token, stores it, copies it into AppConfig and, if stored
 * subscriptions exist, sends an activation message; doPushSettingsUpdate turns a JS parameter
 * array into a settings message. Both build the message with AppConfig.getPNSProtocolMessageInJSON
 * and post it through NetworkUtilAsynchTask, whose reply comes back to onNetworkUtilAsyncResponse.
 * Channels chosen by the last update wait in tempChannelsInJsonToSave and are stored only when the
 * reply has type 5002, and results go to JS through JSBridgeManager.
 */
package com.ixderex.hybrid.client.core.manager.ext;

import android.app.Activity;
import android.os.Bundle;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.ApploadHybridClient;
import com.ixderex.hybrid.client.core.manager.JSBridgeManager;
import com.ixderex.hybrid.client.core.util.BaseUtil;
import com.ixderex.hybrid.client.core.util.NetworkUtilAsynchListener;
import com.ixderex.hybrid.client.core.util.NetworkUtilAsynchTask;
import com.ixderex.hybrid.client.core.util.StorageUtil;
import com.mitalor.mwp.hb.app.hyresgastforeningen.wrapper.android.FcmMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;

public class PNSManager implements NetworkUtilAsynchListener {

	private static PNSManager instance = null; 
	private static final String PNSTOKEN_KEY = "pnstoken";
	private static final String PNSSUBSCRIPTIONS_KEY = "pnssubscriptions";
	/**
	 * Channels from the most recent update, held until the server reply arrives; null means the
	 * reply leaves the stored subscriptions unchanged.
	 */
	private String tempChannelsInJsonToSave = null;
	private NetworkUtilAsynchTask networkUtilAsynchTask = null;
	
	
	public static PNSManager getInstance() {
		if (instance == null)
			instance = new PNSManager();
		return instance;
	}

	public boolean isRegisteredForPush() {
		return false;
	}
	
	public void registerForPushNotificationService() {
		if (AppConfig.getInstance().getModuleStatus("PNSManager")){
			try {
                // An empty token is skipped; a null token makes equals throw, which lands in the
                // catch, so nothing is stored.
                String token = FcmMessagingService.getToken();
				if (!token.equals("")){
					pnsOnRegistrationSuccess(token);
				}
			} catch (Exception e) {
				System.out.println(this.getClass().getName() + ":registerForPushNotificationService error:\n" + e.toString());
			}
		}
	}

	public void pnsOnRegistrationSuccess(String token) {
		try {
			boolean didSave = StorageUtil.getInstance().saveStringByKey(PNSTOKEN_KEY, token);
			if (didSave){
				// Reading the value back confirms it was stored before the token is put into
				// AppConfig and JS is told.
				if (StorageUtil.getInstance().loadStringByKey(PNSTOKEN_KEY) != null){
					AppConfig.getInstance().setPnsToken(token);
					doPushSettingsActivate();
					JSBridgeManager.getInstance().pushJS_onAppPNSSettingsActivate ( "" + false , "");
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":pnsOnRegistrationSuccess error:\n" + e.toString());
		}
	}

	public void pnsOnRegistrationError(String error) {
		try {
			BaseUtil.getInstance().printString("pnsOnRegistrationError:");
			BaseUtil.getInstance().printString("error: " + error);
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":pnsOnRegistrationError error:\n" + e.toString());
		}
	}

	public void doPushSettingsActivate() {
		try {
			if (isSubscribed()){
				String token = getPnsToken(); 
				// Cleared so the reply to this activation message does not overwrite the stored
				// subscriptions.
				tempChannelsInJsonToSave = null;
				if (token != null){
					int badge = 0;
					int pushOn = 1;
					String pushFilterChannels = null;
					// Activation sends badge 0, pushOn 1, no channel filter and privacy level 2.
					String message = AppConfig.getInstance().getPNSProtocolMessageInJSON(badge , pushOn, token, pushFilterChannels, 2);
					if (message != null){
						sendMessageToApploadServer(message);
					}
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":doPushSettingsActivate error:\n" + e.toString());
		}
	}

	public void doPushSettingsUpdate(String params) {
		try {
			JSONObject pushSettingsJSON = buildPushSettingsJSONObjectFromParamsArray(params);
			if (pushSettingsJSON != null){
				String pushState = pushSettingsJSON.getString("pushState");
				
				String token = getPnsToken(); 
				String message = null;
				String pushFilterChannels = null;
				int pushOn = 0;
				int privacyLevel = 0;
				
	
				// "on" sends the given channels with pushOn 1 and privacy level 3. Any other value,
				// including "off", sends empty channels with pushOn 0 and privacy level 2.
				if (pushState.equals("on")){
					pushFilterChannels = "";
					// getJSONArray throws when the key is missing, so an "on" state without
					// pushFilterChannels ends in the catch and sends nothing.
					JSONArray pushFilterChannelsJSON = pushSettingsJSON.getJSONArray("pushFilterChannels");
					if (pushFilterChannelsJSON != null){
						String jsonChannels = buildChannelsInJsonFromArray(pushFilterChannelsJSON);
						if (jsonChannels != null){
							pushFilterChannels = jsonChannels;
							tempChannelsInJsonToSave = pushFilterChannels;
						}
					}
					pushOn = 1;
					privacyLevel = 3; 
				}else{
					pushFilterChannels = "";
					pushOn = 0;
					privacyLevel = 2; 
				}
				
				if (pushState.equals("off")){
					// Once the reply stores this "[]", isSubscribed returns false, so later
					// registrations skip the activation message.
					tempChannelsInJsonToSave = "[]";
				}
				
				// Without a stored token nothing is sent, although tempChannelsInJsonToSave may
				// already have been set above.
				if (token != null){
					message = AppConfig.getInstance().getPNSProtocolMessageInJSON(0, pushOn, token, pushFilterChannels, privacyLevel);
					if (message != null){
						sendMessageToApploadServer(message);
					}
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":doPushSettingsUpdate error:\n" + e.toString());
		}
	}

	private void sendMessageToApploadServer(String message){
		try {
			String websiteURL = AppConfig.getInstance().getWebServerPushCommunicatorURL();
			if (websiteURL != null){
				Activity activity = ApploadHybridClient.getInstance().getAppViewController();
				// A new task is made on each call and the field keeps only the latest; this
				// manager is its listener for the reply.
				networkUtilAsynchTask = new NetworkUtilAsynchTask(activity);
				networkUtilAsynchTask.setListener(this);
				// Newlines and tabs are removed from the JSON before it becomes the form body;
				// other characters pass unchanged.
				String encodedMessage  = message.replace("\n", "").replace("\t", "");
				// NetworkUtilAsynchTask receives the URL, method, content type and body in this
				// order.
				String [] params = new String[4];
				params[0] = websiteURL;
				params[1] = "POST";
				params[2] = "application/x-www-form-urlencoded";
				params[3] = encodedMessage;
				networkUtilAsynchTask.execute(params);
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":sendMessageToApploadServer error:\n" + e.toString());
		}
	}
	
	@Override
	public void onNetworkUtilAsyncResponse(int responseCode, String output) {
		try {
			String success = "true";
			String message = "";
			
			// The reply must carry a Message field, either a JSON object or JSON text, holding
			// body and type; body becomes the message passed to JS, and any parse failure only
			// logs.
			JSONObject jsonObject = new JSONObject(output); 
			JSONObject messageJSON = new JSONObject(jsonObject.get("Message").toString()); 
			message = messageJSON.getString("body");
			String type = messageJSON.getString("type");
			// Type 5002 reports success as "false" and is the only case that stores the pending
			// channels.
			if (type.equals("5002")){
				success = "false";
				if (tempChannelsInJsonToSave != null){
					StorageUtil.getInstance().saveStringByKey(PNSSUBSCRIPTIONS_KEY, tempChannelsInJsonToSave);
				}
			}
			JSBridgeManager.getInstance().pushJS_onAppPNSSettingsUpdated(success, message);
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":onNetworkUtilAsyncResponse error:\n" + e.toString());
		}
	}
	
	@Override
	public void onNetworkUtilAsyncResponseError(Exception exception) {
		try {
			String success = "true";
			// The exception text is forwarded to JS as the message.
			String message = exception.toString();
			JSBridgeManager.getInstance().pushJS_onAppPNSSettingsUpdated(success, message);
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":onNetworkUtilAsyncResponseError error:\n" + e.toString());
		}
	}
	
	private  boolean isSubscribed (){
		try {
			String subscriptions = StorageUtil.getInstance().loadStringByKey(PNSSUBSCRIPTIONS_KEY);
			if (subscriptions != null){
				// A missing value and the empty list "[]" both count as not subscribed.
				if (!subscriptions.equals("[]")){
					return true;
				}
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":isSubscribed error:\n" + e.toString());
		}
		return false;
	}
	
	/**
	 * Expects a JSON array of exactly two items whose second item holds varValue.PushSettings,
	 * e.g. [x,{"varValue":{"PushSettings":{"pushState":"on","pushFilterChannels":["a"]}}}]; other
	 * input yields null and no message is sent.
	 */
	private JSONObject buildPushSettingsJSONObjectFromParamsArray (String paramsArray){
		try {
			JSONObject pushSettingsJSON = null;
			if (paramsArray != null){
				JSONArray jsonArray = new JSONArray(paramsArray);
				if (jsonArray.length() == 2){
					// Each level is parsed again from toString, so varValue and PushSettings may
					// be nested objects or JSON strings.
					JSONObject jsonObject = new JSONObject(jsonArray.get(1).toString());
					jsonObject = new JSONObject(jsonObject.get("varValue").toString());
					pushSettingsJSON =  new JSONObject(jsonObject.get("PushSettings").toString());
				}
			}
			return pushSettingsJSON;
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":buildPushSettingsJSONObjectFromParamsArray error:\n" + e.toString());
		}
		return null;
	}

	/**
	 * Builds a bracketed list of single-quoted items: ["a","b"] gives "['a','b']" and an empty
	 * array gives "[]", since there is then no trailing comma to drop.
	 */
	private String buildChannelsInJsonFromArray (JSONArray jsonArray){
		if (jsonArray != null){
			String jsonChannels = "[";
			 try {
				 for(int i = 0; i<jsonArray.length();i++){
					 jsonChannels = jsonChannels + "'" + jsonArray.getString(i) + "',";
				 }
				 // drop the trailing comma, if any
				 if (jsonChannels.endsWith(",")){
					 jsonChannels = jsonChannels.substring(0, jsonChannels.length() - 1);
				 }
				 jsonChannels = jsonChannels + "]";
			} catch (Exception e) {
				System.out.println(this.getClass().getName() + ":buildChannelsInJsonFromArray error:\n" + e.toString());
			}
			return jsonChannels;
		}
		return null;
	}
	
	private String getPnsToken(){
		try {
			String pnsToken = StorageUtil.getInstance().loadStringByKey(PNSTOKEN_KEY);
			// An empty stored token is treated the same as no token.
			if ((pnsToken !=null) && (!pnsToken.equals(""))){
				return pnsToken;
			}
		} catch (Exception e) {
			System.out.println(this.getClass().getName() + ":getPnsToken error:\n" + e.toString());
		}
		return null;
	}

	public void pnsOnRemoteNotification (Bundle bundle){
        // A null bundle is ignored.
        if (bundle != null) {
            try {
                String message = bundle.getString("message");
                String item_id = bundle.getString("item_id");
                if (message == null) {
                    AppConfig.getInstance().setPushAlertAndItemId(message, item_id);
                } else {
                    // With a message present, the pending alert in AppConfig is reset and message
                    // and item_id are passed to JS.
                    AppConfig.getInstance().setPushAlertAndItemId("", "");
                    JSBridgeManager.getInstance().pushJS_onAppPNSRemoteNotification(message, item_id);
                }
            } catch (Exception e) {
                System.out.println(this.getClass().getName() + ":pnsOnRemoteNotification error:\n" + e.toString());
            }
        }
	}
	


}
