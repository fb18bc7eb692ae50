/*
 * Sends one HTTP POST per call on an AsyncTask worker thread and delivers the outcome to a
 * WebResultsHandler on the UI thread. webPost returns the body or the exception message behind a
 * one-character status. PostTask.onPostExecute splits that character off, and sendWebserviceResult
 * calls onWebFailure for '0' and onWebSuccess for anything else. No headers are set, and
 * postRequest sends no credentials because webPost(String) passes null for both.
 */
package com.elrolix.igshoutoutapp.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebService {
	
	private String mURL;
	/**
	 * Overwritten by every postRequest, so overlapping requests on one instance both report to the
	 * latest handler.
	 */
	private WebResultsHandler mWebResultsHandler;
	
	public WebService(){
	}
	
	public WebService(String url){
		this();
		mURL = url;
	}
	
	private void sendWebserviceResult(char resultCode, String result){
		if( mWebResultsHandler!=null ){
			if(resultCode=='0')
				mWebResultsHandler.onWebFailure(result);
			else
				mWebResultsHandler.onWebSuccess(result);
		}
		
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

		HttpResponse httpResponse = null;

		try {
			// Without a charset argument, StringEntity applies the library's default character set
			// rather than UTF-8.
			httpPost.setEntity(new StringEntity(params));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			// If the exception has no message, the text after '0' reads "null", because string
			// concatenation renders null that way.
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
			// Runs whether or not the body could be read; the client is built for this call and
			// not reused.
			httpClient.getConnectionManager().shutdown();
		}
		
		// The "1" prefix marks success and is stripped in onPostExecute. Error paths use "0" with
		// the exception message, or with the body of an error status.
		if(httpResponse.getStatusLine().getStatusCode() >= 400)
			return "0"+body;
		return "1"+body;
	}

	private class PostTask extends AsyncTask<String, Void, String>{
		
		@Override
		protected void onPostExecute(String result) {
			// Every webPost return path adds one prefix character, so charAt(0) is in range; a
			// bare "1" yields an empty success body.
			WebService.this.sendWebserviceResult(result.charAt(0), result.substring(1));
		}

		@Override
		protected String doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
			return webPost(params[0]);
		}
	}
	
	public static abstract class WebResultsHandler{
		protected abstract void onWebFailure(String result);
		protected abstract void onWebSuccess(String result);
	}
}
