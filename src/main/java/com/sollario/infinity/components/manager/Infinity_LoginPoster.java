/*
 * Builds a login URL by substituting URL-encoded user name and password into placeholders of a
 * configured template, sends it as an HTTP GET and returns the response body as a string. The
 * constructor keeps the template, while the credential fields read in doInBackground come from the
 * superclass.
 */
package com.sollario.infinity.components.manager;

import android.util.Log;

import com.sollario.subscriptionsdk.managers.login.PS_LoginPoster;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Infinity_LoginPoster extends PS_LoginPoster
{
	
	
	
	
	/**
	 * Template whose {CREDENTIAL_n} placeholders are filled into a local copy on each request, so
	 * the template itself is never changed.
	 */
	protected String infinityURL;


	public Infinity_LoginPoster(String Infinity_URL, String userName, String password, String applicationPackage, String deviceID, HttpRetrieverListener callback)
	{
		super(userName, password, applicationPackage, deviceID, callback);
		this.infinityURL = Infinity_URL;
	}

	
	
	@Override
	protected String doInBackground(Object... args) 
	{
		String response = "";
		
		String serverURL = this.infinityURL;

		// Encoding keeps spaces or & in a credential from breaking the query, e.g. "a b&c" becomes
		// "a+b%26c".
		serverURL = serverURL.replace("{CREDENTIAL_1}", encode(this.userName));
		serverURL = serverURL.replace("{CREDENTIAL_2}", encode(this.password));
		// The third placeholder is always cleared to an empty value.
		serverURL = serverURL.replace("{CREDENTIAL_3}", "");
		
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(serverURL);
		
		// Log the URL template only, so the credentials stay out of the log
		Log.d("LoginPoster", "URL: " + this.infinityURL);
		
		// Any protocol or I/O failure is caught, and the empty string is returned.
		try 
		{
		    HttpResponse responseGet = httpclient.execute(httpget);
		    
		    response = EntityUtils.toString(responseGet.getEntity());
		} 
		catch (ClientProtocolException e) {} 
		catch (IOException e) {}
		
		return response;
	}

	// URL-encodes a credential before it is placed into the login URL
	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// The credential is then inserted unencoded, though UTF-8 is a charset every Java
			// platform must support.
			return value;
		}
	}
}
