/*
 * Holds one bridge request that page script sends as a colon-separated "js-call:" string: the view
 * it came from, the target view name, the function name, the callback id and the URL-decoded
 * arguments. The constructor is private, so instances come only from parseSourceString, and every
 * field starts as an empty string.
 */
package com.ixderex.hybrid.client.core.gui;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class CallJSObject {
	/* -- Fields */
	
	private String callbackId = "";
	private String sourceWebView = "";
	private String targetWebView = "";
	private String functionName = "";
	private String argsAsString = "";
	
	private CallJSObject(){
		
	}
	
	/* -- Methods */
	
	public String getCallbackId(){
		return callbackId;
	}
	
	public void setCallbackId(String callbackId){
		this.callbackId = callbackId;
	}
	
	public String getSourceWebView(){
		return sourceWebView;
	}
	
	public void setSourceWebView(String sourceWebView){
		this.sourceWebView = sourceWebView;
	}
	
	public String getTargetWebView(){
		return targetWebView;
	}
	
	public void setTargetWebView(String targetWebView){
		this.targetWebView = targetWebView;
	}
	
	public String getFunctionName(){
		return functionName;
	}
	
	public void setFunctionName(String functionName){
		this.functionName = functionName;
	}
	
	public String getArgsAsString(){
		return argsAsString;
	}
	
	public void setArgsAsString(String argsAsString){
		this.argsAsString = argsAsString;
	}
	
	/* -- Common Methods */
	
	/*
	 * Parsing js-call URL
	 * 
	 * "js-call:webWiewName:functionName:callbackID:args"
	 */
	public static CallJSObject parseSourceString(String sourceWebView, String sourceString){
		CallJSObject result = null;
		
		try {
			// Example: "js-call:APPMAIN:fn:7:a%3A1" gives cmd = [js-call, APPMAIN, fn, 7, a%3A1].
			// Arguments must keep colons URL-encoded, because a raw colon would end cmd[4] early.
			String[] cmd = sourceString.split(":");
			
			if (cmd.length > 0){
				result = new CallJSObject();
				result.setSourceWebView(sourceWebView);
				result.setTargetWebView(cmd[1]);
				result.setFunctionName(cmd[2]);
				result.setCallbackId(cmd[3]);
				String argsAsString = "";
				try {
					// Decoding also turns "+" into a space. If decoding fails, the arguments stay
					// empty.
					argsAsString = URLDecoder.decode(cmd[4], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					System.out.println("CallJSObject:parseSourceString error:\n" + e.toString());
				}
		        result.setArgsAsString(argsAsString);
			}
		} catch (Exception e){
			System.out.println("CallJSObject:parseSourceString error:\n" + e.toString());
		}
		
		return result;
	}
}
