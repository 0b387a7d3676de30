/*
 * Sends form-encoded HTTP POST requests to a given host and port and returns the response body as
 * a JSONObject or a String. Each call builds its own DefaultHttpClient, posts name/value pairs to
 * the path in httpURL, and reads the body through convertStreamToString only when the status is
 * 200. Every failure is printed and swallowed, so callers get null from HTTPPost or an empty
 * string from the HTTPPostGetString overloads instead of an exception.
 */
package com.velleren.cameraremote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UtilHTTPClient {

	/**
	 * Posts one field named variableName and parses the reply as JSON. The value sent is
	 * variableValue, unless it is empty, in which case the JSON text of actionData is sent
	 * instead. Returns null on a non-200 status, a missing entity, a body that is not a JSON
	 * object, or any exception.
	 */
	public static JSONObject HTTPPost(String hostName, Integer portNumber, String httpURL, String variableName, JSONObject actionData, String variableValue)
	{
		JSONObject jsonResult= null;
		InputStream is= null;
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpHost target = new HttpHost(hostName, portNumber);
            HttpPost httppost = new HttpPost(httpURL);
        	List<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>();
        	if (variableValue.length()== 0) {
	        	nameValuePairs.add(new BasicNameValuePair(variableName, actionData.toString()));            		
        	}
        	else {
	        	nameValuePairs.add(new BasicNameValuePair(variableName, variableValue));        		
        	}
            // No charset is passed here, so the entity uses the library's default encoding, unlike
            // the list overload below, which forces UTF-8.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
        	HttpResponse response = httpclient.execute(target, httppost);
			if(response.getStatusLine().getStatusCode()!= 200)
				return jsonResult;
			
        	HttpEntity entity= response.getEntity();
            if (entity != null) {
    			is = entity.getContent();
    			String Result = convertStreamToString(is);
    			jsonResult= new JSONObject(Result);
            }
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			// The stream may already have been closed by convertStreamToString; any exception from
			// this close is ignored.
			if ( is != null) 
				try 
				{
					is.close();
				}
			catch(Exception ex)
			{ }
		}
		
		return jsonResult;
	}

	/**
	 * Posts a caller-built list of fields encoded as UTF-8 and returns the raw body text, or "" on
	 * a non-200 status, a missing entity or any exception.
	 */
	public static String HTTPPostGetString(String hostName, Integer portNumber, String httpURL, List<NameValuePair> nameValuePairs)
	{
		String Result = "";
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpHost target = new HttpHost(hostName, portNumber);
            HttpPost httppost = new HttpPost(httpURL);
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
			
        	HttpResponse response = httpclient.execute(target, httppost);
			if(response.getStatusLine().getStatusCode()!= 200)
				return "";
			
        	HttpEntity entity= response.getEntity();
            if (entity != null) {
    			InputStream is = entity.getContent();
    			Result = convertStreamToString(is);
                is.close();
            }
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return Result;
	}

	/**
	 * Chooses the field value the same way HTTPPost does, but returns the body text without
	 * parsing it, and "" in every failure case.
	 */
	public static String HTTPPostGetString(String hostName, Integer portNumber, String httpURL, String variableName, JSONObject actionData, String variableValue)
	{
		String Result = "";
		
		try {
			HttpClient httpclient = new DefaultHttpClient();
			HttpHost target = new HttpHost(hostName, portNumber);
            HttpPost httppost = new HttpPost(httpURL);
        	List<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>();
        	if (variableValue.length()== 0) {
	        	nameValuePairs.add(new BasicNameValuePair(variableName, actionData.toString()));            		
        	}
        	else {
	        	nameValuePairs.add(new BasicNameValuePair(variableName, variableValue));        		
        	}
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
        	HttpResponse response = httpclient.execute(target, httppost);
			if(response.getStatusLine().getStatusCode()!= 200)
				return "";
			
        	HttpEntity entity= response.getEntity();
            if (entity != null) {
    			InputStream is = entity.getContent();
    			Result = convertStreamToString(is);
                is.close();
            }
		} 
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return Result;
	}
	
    /**
     * Rejoins the lines with "\n", so a non-empty body always ends in a newline and "\r\n" endings
     * become "\n". The stream is closed here in every case, and a read error keeps the lines read
     * so far.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
    }
}
