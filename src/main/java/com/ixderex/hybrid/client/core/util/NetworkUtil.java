/*
 * Runs blocking HTTP requests with Apache HttpClient and returns the response as text. Each call
 * builds its own DefaultHttpClient with a 5 s connect and 8 s read timeout and shuts its
 * connection manager down in finally, so calls share no connections. The one-argument form returns
 * text only for status 200. The four-argument form picks POST, GET or DELETE and returns the
 * status code and body as a two-element array. NetworkUtilAsynchTask calls that form from its
 * background thread.
 */
package com.ixderex.hybrid.client.core.util;

import com.ixderex.hybrid.client.core.AppConfig;
import com.ixderex.hybrid.client.core.manager.SplashManager;

import java.io.ByteArrayOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkUtil {
	private static NetworkUtil instance = null;
	/* get singleton instance of the utility */
	public static NetworkUtil getInstance() {
	    if (instance == null) {
	        instance = new NetworkUtil();
	    }
	    return instance;
	}
	/* get HTTP string by the received URL */
	public String loadHTTPStringByURL(String url) throws Exception {
		String answerText = null;
		DefaultHttpClient httpClient = null;
		HttpPost request = null;
		
		try {
			// The LAX policy lifts StrictMode's check on network use, so a call on the main thread
			// isn't rejected.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				android.os.StrictMode.setThreadPolicy(android.os.StrictMode.ThreadPolicy.LAX);
			}
			
			// Despite the method's name, this sends a POST with no body.
			request = new HttpPost(url);
			/* set request timeouts */
			HttpParams httpParameters = new BasicHttpParams();
			// A connect timeout raises ConnectTimeoutException, caught below; an 8 s read timeout
			// is a socket timeout, an IOException, so it is rethrown.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 8000);
			/* execute request */
			httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(request);
			/* parse answer */
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				response.getEntity().writeTo(ostream);
				ostream.close();
				answerText = ostream.toString();
			}
		}
		catch(ConnectTimeoutException ct) {
			BaseUtil.getInstance().printString("ConnectTimeoutException: " + url);
			BaseUtil.getInstance().printString(ct.getMessage());
			/* hide loading view */
			SplashManager.getInstance().hideLoadingView(0);
		}
		catch(java.io.IOException ioex) {
			System.out.println(this.getClass().getName() + ":loadHTTPStringByURL io error:\n" + ioex.toString());
			throw ioex;
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":loadHTTPStringByURL error:\n" + e.toString());
			throw e;
		}
		finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().closeExpiredConnections();
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		return answerText;
	}
	/* get HTTP string by the received URL */
	public String[] loadHTTPStringByURL(String url, String method, String contentType, String requestBody) throws Exception {
		// Both slots stay null when no request runs or the connection times out, so [null, null]
		// means no response.
		String answerText[] = new String[2];
		DefaultHttpClient httpClient = null;
		HttpRequestBase request = null;
		
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
				android.os.StrictMode.setThreadPolicy(android.os.StrictMode.ThreadPolicy.LAX);
			}
			/* set default request timeouts */
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 8000);
			/* execute request */
			HttpResponse response = null;
			// Method names match case-sensitively, so "post" or "PUT" send nothing; a null method
			// throws NullPointerException, which is rethrown.
			if (method.equals("POST")) {
				request = new HttpPost(url);
				// Only POST sets User-Agent; GET and DELETE ignore requestBody, which must be
				// non-null here.
				request.setHeader("Content-Type", contentType);
				request.setHeader("User-Agent", AppConfig.getInstance().getWrapperOSVersion());
				/* set body */
				((HttpPost)request).setEntity(new ByteArrayEntity(requestBody.getBytes("UTF8")));
				httpClient = new DefaultHttpClient(httpParameters);
				response = httpClient.execute(request);
			}
			else if (method.equals("GET")) {
				// A malformed URL throws URISyntaxException, rethrown by the generic catch.
				URI uri = new URI(url);
				request = new HttpGet();
				request.setURI(uri);
				request.setHeader("Content-Type", contentType);
				
				httpClient = new DefaultHttpClient(httpParameters);
				response = httpClient.execute(request);
			}
			else if (method.equals("DELETE")) {
				URI uri = new URI(url);
				request = new HttpDelete();
				request.setURI(uri);
				request.setHeader("Content-Type", contentType);
				
				httpClient = new DefaultHttpClient(httpParameters);
				response = httpClient.execute(request);
			}
			/* parse answer */
			if (response != null) {
				// Every status is reported, for example 404 becomes "404"; the body defaults to ""
				// when there is no entity.
				answerText[0] = ""+response.getStatusLine().getStatusCode();
				answerText[1] = "";
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				if (response.getEntity() != null) {
					response.getEntity().writeTo(ostream);
					ostream.close();
					String bodyStr = ostream.toString();
					if (bodyStr != null) {
						answerText[1] = bodyStr;
					}
				}
            }
		}
		catch(ConnectTimeoutException ct) {
			BaseUtil.getInstance().printString("ConnectTimeoutException: " + url);
			BaseUtil.getInstance().printString(ct.getMessage());
		}
		catch(java.io.IOException ioex) {
			System.out.println(this.getClass().getName() + ":loadHTTPStringByURL io error:\n" + ioex.toString());
			throw ioex;
		}
		catch(Exception e) {
			System.out.println(this.getClass().getName() + ":loadHTTPStringByURL error:\n" + e.toString());
			throw e;
		}
		finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().closeExpiredConnections();
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		return answerText;
	}
}
