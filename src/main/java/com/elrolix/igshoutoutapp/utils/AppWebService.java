/*
 * Runs one HTTP GET or POST per call on an AsyncTask worker thread and reports the outcome to a
 * caller-supplied handler on the UI thread. The blocking webGet and webPost methods return a
 * string whose first character is '0' for failure or '1' for success, followed by the body or the
 * exception message. The task's onPostExecute splits that character off, and sendWebserviceResult
 * routes the rest, with the request tag, to onWebFailure or onWebSuccess. POST headers depend on
 * the isPayPal, isJson and shouldSendSession flags fixed at construction.
 */
package com.elrolix.igshoutoutapp.utils;

import android.os.AsyncTask;

import com.elrolix.igshoutoutapp.AppContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AppWebService {
	
	private String mURL;
	/**
	 * Passed back unchanged to both handler callbacks, so one handler can tell several requests
	 * apart.
	 */
	private Integer mTag;
	/**
	 * Replaced by each getRequest or postRequest call, so if a second request starts on this
	 * instance before the first finishes, both results go to the second handler.
	 */
	private WebResultsHandler mWebResultsHandler;
	
	/**
	 * The no-arg constructor leaves these null, and webPost unboxes isPayPal (and
	 * shouldSendSession when isPayPal is false), so posting needs the six-argument constructor.
	 */
	private Boolean isPayPal, isJson, shouldSendSession;
	private String mToken = "";
	
	public AppWebService(){
	}
	
	public AppWebService(String url, Integer tag, Boolean mIsPayPal, Boolean mIsJson, String token, Boolean isSession){
		this();
		mURL = url;
		mTag = tag;
		isPayPal = mIsPayPal;
		isJson = mIsJson;
		mToken = token;
		shouldSendSession = isSession;
	}
	
	/**
	 * Any code other than '0' counts as success; with no handler set, the result is dropped.
	 */
	public void sendWebserviceResult(char resultCode, String result){
		if( mWebResultsHandler!=null ){
			if(resultCode=='0')
				mWebResultsHandler.onWebFailure(result, mTag);
			else
				mWebResultsHandler.onWebSuccess(result, mTag);
		}
		
	}
	
	public void getRequest(WebResultsHandler handler){
		mWebResultsHandler = handler;
		new GetTask().execute();
	}

	/**
	 * Credentials are registered only when both user and password are non-null, and GetTask passes
	 * null for both. The status code is not inspected, so any reply whose body can be read comes
	 * back prefixed with '1'.
	 */
	public String webGet(String user, String password){

		HttpClient httpClient = new DefaultHttpClient();
		if( user!=null && password!=null){
			UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, password);
			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), creds);
		}
		HttpGet httpGet = new HttpGet(mURL);
		HttpResponse httpResponse = null;

		try {
			httpResponse = httpClient.execute(httpGet);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			return "0"+e1.getLocalizedMessage();
		} catch (IOException e1) {
			e1.printStackTrace();
			return "0"+e1.getLocalizedMessage();
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		String body = null;
		try {
			body = EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			e.printStackTrace();
			return "0"+e.getLocalizedMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "0"+e.getLocalizedMessage();
		} finally {
			// Releases the per-call client's connections once the body has been read or reading
			// has failed.
			httpClient.getConnectionManager().shutdown();
		}
		
		return "1"+body;
	}
	
	public void postRequest(String params, WebResultsHandler handler){
		mWebResultsHandler = handler;
		new PostTask().execute(params);
	}
	
	private String webPost(String param){
		return webPost(null, null, param);
	}
	
	private String webPost(String user, String password, String params){
		
		HttpClient httpClient = new DefaultHttpClient();
		
		if( user!=null && password!=null){
			UsernamePasswordCredentials cred = new UsernamePasswordCredentials(user, password);
			((AbstractHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), cred);
		}
			
		HttpPost httpPost = new HttpPost(mURL);
		if(isPayPal){
			if(isJson){
				httpPost.setHeader("Content-Type", "application/json");
				httpPost.setHeader("Authorization", "Bearer "+mToken);
			} else {
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
				httpPost.setHeader("Accept-Language", "en_US");
				String authStr = "YOUR_PAYPAL_CLIENT_ID:YOUR_PAYPAL_CLIENT_SECRET";
				String authValue="";
				try {
					// The Basic value is the Base64 of the id:secret pair; if UTF-8 were
					// unsupported, the header would be sent as an empty string.
					authValue = "Basic "+ new String(Base64.encodeBase64(authStr.getBytes("UTF-8")));
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				httpPost.setHeader("Authorization", authValue);
			}
		} else {
			if( shouldSendSession ){
				// Both session values must already be in AppContext.sessionHashMap; a missing
				// signature makes the replaceAll call below throw on null.
				String accessKey = AppContext.sessionHashMap.get("ACCESS_KEY");
				String signature = AppContext.sessionHashMap.get("ACCESS_SIGNATURE");
				// Newlines are removed because a header value must stay on one line, and
				// line-wrapped Base64 would otherwise split the header.
				signature = signature.replaceAll("\n", "");
				httpPost.addHeader("X-Access-Key", accessKey);
				httpPost.addHeader("X-Access-Signature", signature);
			}
			httpPost.addHeader("Content-Type", "application/json");
		}
		
		
		HttpResponse httpResponse = null;

		try {
			// The body is encoded as UTF-8 in all three header branches.
			httpPost.setEntity(new StringEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return "0"+e1.getLocalizedMessage();
		}

		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			return "0"+e1.getLocalizedMessage();
		} catch (IOException e1) {
			e1.printStackTrace();
			return "0"+e1.getLocalizedMessage();
		}
		HttpEntity httpEntity = httpResponse.getEntity();
		String body = null;
		try {
			body = EntityUtils.toString(httpEntity);
		} catch (ParseException e) {
			e.printStackTrace();
			return "0"+e.getLocalizedMessage();
		} catch (IOException e) {
			e.printStackTrace();
			return "0"+e.getLocalizedMessage();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		return "1"+body;
	}

	private class PostTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPostExecute(String result) {
			// Every webPost return path adds a one-character prefix, so charAt(0) is in range; a
			// bare "1" yields an empty success body.
			AppWebService.this.sendWebserviceResult(result.charAt(0), result.substring(1));
		}

		@Override
		protected String doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			return webPost(params[0]);
		}
	}
	
	private class GetTask extends AsyncTask<Void, Void, String>{

		@Override
		protected void onPostExecute(String result) {
			AppWebService.this.sendWebserviceResult(result.charAt(0), result.substring(1)) ;
		}


		@Override
		protected String doInBackground(Void... params) {
			return webGet(null, null);
		}

	}
	
	/**
	 * This is a non-static inner class, so an implementation must be created with an enclosing
	 * AppWebService instance.
	 */
	public abstract class WebResultsHandler{
		protected abstract void onWebFailure(String result, Integer tag);
		protected abstract void onWebSuccess(String result, Integer tag);
	}
}
