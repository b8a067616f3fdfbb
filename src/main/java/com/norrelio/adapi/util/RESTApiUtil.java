/*
 * Keeps JSON parsing helpers that return null instead of throwing, and an HTTP client bound to one
 * protocol, host and port. Token requests post form fields to v2/oauth2/token, and other calls
 * send a Bearer header with a JSON content type; both go through requestService. requestService
 * runs the request on the caller's thread or on a new thread. The outcome reaches the callback as
 * onSuccess only for status 200, as onError with the status and body otherwise, or as onError with
 * -1 when an exception is thrown.
 */
package com.norrelio.adapi.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RESTApiUtil
{
	/**
	 * Returns null when the text is not a JSON object, so callers must null-check instead of
	 * catching.
	 */
	public static JSONObject parseJSONString(String jsonstring)
	{
		JSONObject object = null;
		try {
			object = new JSONObject(jsonstring);
		}
		catch (JSONException e) {
		}
		return object;
	}
	
	/**
	 * Gives null whenever getString throws JSONException, for example when the key is absent.
	 */
	public static String getJSONValue(JSONObject object, String key)
	{
		String value = null;
		try {
			value = object.getString(key);
		}
		catch (JSONException e) {
		}
		return value;
	}
	
	public static JSONObject getJSONObject(JSONObject object, String key)
	{
		JSONObject value = null;
		try {
			value = object.getJSONObject(key);
		}
		catch (JSONException e) {
		}
		return value;
	}
	
	public static JSONArray getJSONArray(JSONObject object, String key)
	{
		JSONArray value = null;
		try {
			value = object.getJSONArray(key);
		}
		catch (JSONException e) {
		}
		return value;
	}
	
	/**
	 * True only for text that parses as a JSON object; a JSON array such as "[1,2]" gives false.
	 */
	public static boolean isJSONString(String instr)
	{
		boolean rtn = false;
		try {
			new JSONObject(instr);
			rtn = true;
		}
		catch (JSONException e) {
		}
		return rtn;
	}
	
	/**
	 * Any exception from encoding gives "", including the one thrown for a null value.
	 */
	private static String urlEncode(String value)
	{
		String encoded = "";
		try  {
			encoded = URLEncoder.encode(value,"UTF-8");
		}
		catch (Exception e) {
		}
		return encoded;
	}
	
	/**
	 * For example ("grant_type", "client_credentials") gives "grant_type=client_credentials", and
	 * spaces become "+".
	 */
	private static String formEncode(String key, String value)
	{
		return urlEncode(key) + "=" + urlEncode(value);
	}
	
	private String m_protocol;
	private String m_host;
	private int    m_port;
	
	/**
	 * Defaults replace bad input: null protocol becomes http, null host becomes localhost, and a
	 * port of 0 or 70000 becomes 8080.
	 */
	public RESTApiUtil(String protocol, String host, int port)
	{
		this.m_protocol = (protocol == null) ? "http" : protocol;
		this.m_host     = (host == null) ? "localhost" : host;
		this.m_port     = (port <= 0 || port >= 65536) ? 8080 : port;
	}
	
	/**
	 * The three-argument overloads run the request on the caller's thread and return after the
	 * callback has run.
	 */
	public void loginByPassword(String username, String password, RESTApiCallbackInterface callback)
	{
		loginByPassword(username, password, callback, false);
	}
	
	/**
	 * No Authorization header is sent here because requestService receives null for it.
	 */
	public void loginByPassword(String username, String password, RESTApiCallbackInterface callback, boolean background)
	{
		String postData = formEncode("username", username) + "&" + formEncode("password", password) + "&" + formEncode("grant_type", "password");
		requestService("v2/oauth2/token", "POST", null, "application/x-www-form-urlencoded;charset=UTF-8", postData, callback, background);
	}
	
	public void loginByClientCredential(String client_id, String client_secrete, RESTApiCallbackInterface callback)
	{
		loginByClientCredential(client_id, client_secrete, callback, false);
	}
	
	/**
	 * The credential field goes out under the name "client_secrete", exactly as written.
	 */
	public void loginByClientCredential(String client_id, String client_secrete, RESTApiCallbackInterface callback, boolean background)
	{
		String postData = formEncode("client_id", client_id) + "&" + formEncode("client_secrete", client_secrete) + "&" + formEncode("grant_type", "client_credentials");
		requestService("v2/oauth2/token", "POST", null, "application/x-www-form-urlencoded;charset=UTF-8", postData, callback, background);
	}

	public void call(String apiUri, String params, String method, String access_token, RESTApiCallbackInterface callback)
	{
		call(apiUri, params, method, access_token, callback, false);
	}

	public void call(String apiUri, String params, String method, String access_token, RESTApiCallbackInterface callback, boolean background)
	{
		// The token follows the Bearer prefix as it is; a null token gives "Bearer " with nothing
		// after it.
		String authorization = "Bearer " + (access_token == null ? "" : access_token);
		requestService(apiUri, method, authorization, "application/json;charset=UTF-8", params, callback, background);
	}
	
	/**
	 * With background set, each call starts its own thread and the callback runs on that thread,
	 * so callers must not assume the UI or calling thread.
	 */
	private void requestService(final String apiUri, final String method, final String authorization, final String contentType, final String postData, final RESTApiCallbackInterface callback, final boolean background)
	{
		Runnable runner = new Runnable()
		{
			@Override
			public void run() {
				requestServiceSync(apiUri, method, authorization, contentType, postData, callback);
			}
		};
		if (background)
			new Thread(runner).start();
		else
			runner.run();
	}

	/**
	 * Sends one request and always ends in exactly one callback call, or none when callback is
	 * null.
	 */
	private void requestServiceSync(String apiUri, String method, String authorization, String contentType, String postData, RESTApiCallbackInterface callback)
	{
		// The URL's file must start with a slash, so "/v2/x" and "v2/x" build the same URL.
		final String path = apiUri.startsWith("/") ? apiUri : "/" + apiUri;
		
		try {
			URL url = new URL(this.m_protocol, this.m_host, this.m_port, path);

			// This static setter changes redirect handling for every HttpURLConnection in the
			// process, not just this one.
			HttpURLConnection.setFollowRedirects(true);
			HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
	    	urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setDoInput(true);

	    	urlConnection.setRequestMethod(method);
	    	if (authorization != null)
	    		urlConnection.setRequestProperty("Authorization", authorization);

	    	// The method is matched case-insensitively, and a GET never sends postData. Any other
	    	// method sends a body, and a null postData gives an empty body with Content-Length 0.
	    	if (method.toUpperCase().equals("GET"))
	    	{
	    		urlConnection.setDoOutput(false);
	        } else {
	        	urlConnection.setDoOutput(true);
	    
	        	urlConnection.setUseCaches (false);
				if (contentType != null)
					urlConnection.setRequestProperty( "Content-Type", contentType);
				if (postData == null) postData = "";
		        // The body is sent as UTF-8, as its content type says.
		        byte[] body = postData.getBytes("UTF-8");
		        urlConnection.setRequestProperty( "Content-Length", String.valueOf(body.length));

		        DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
		        dos.write(body);
		        dos.flush();
	        }

	    	String retbuf = "";
	    	// Codes below 400 read the normal stream and others the error stream, which can be
	    	// null; then retbuf stays "".
	    	InputStream input = (urlConnection.getResponseCode() < 400) ? urlConnection.getInputStream() : urlConnection.getErrorStream();
	    	if (input != null)
	    	{
				BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));

				String line;
				// readLine drops line breaks, so a multi-line body is joined into one line.
				while ((line = reader.readLine()) != null) {
				    retbuf += line;
				}
				reader.close();
	    	}
	    	
			if (callback != null) {
				// Only 200 counts as success, so 201 or 204 arrive through onError.
				if (urlConnection.getResponseCode() == 200)
					callback.onSuccess(urlConnection.getResponseCode(), retbuf);
				else
					callback.onError(urlConnection.getResponseCode(), retbuf);
			}
		}
		catch (Exception e) {
			// Connection or URL failures report code -1, and the message passed along may be null.
			if (callback != null)
				callback.onError(-1, e.getMessage());
			e.printStackTrace();
		}
	}
}
