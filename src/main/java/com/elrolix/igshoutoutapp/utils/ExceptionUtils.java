/*
 * Collects error-report fields through setters, writes the non-null ones into a JSON object with
 * fixed snake_case keys, and posts that JSON asynchronously through WebService. Every setter
 * URL-encodes its value before storing it, so the JSON carries percent-encoded strings rather than
 * raw text. The request's success and failure callbacks are empty, so the result of sending a
 * report is not observed.
 */
package com.elrolix.igshoutoutapp.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionUtils{
		private String mDeviceType;
		private String mDeviceOS;
		private String mAppVersion;
		private String mAppName;
		private String mAppBuildNo;
		private String mDBVersion;
		private String mStackTrace;
		private String mDescription;
		private String mDeviceLocale;
		private String mClientName;
		
		public void postException(Exception e){
			String json = getJSONString();
			// A null JSON string ends the process with status 1 instead of sending a report.
			if( json==null )
				System.exit(1);
			else {
				WebService ws = new WebService("https://reports.example/mob/mobile.php?ws_key=YOUR_WS_KEY");
				// WebService.WebResultsHandler is static, so this anonymous subclass needs no
				// enclosing WebService instance.
				ws.postRequest(json, new WebService.WebResultsHandler(){
					
					@Override
					protected void onWebSuccess(String result) {
					}

					@Override
					protected void onWebFailure(String result) {
					}
				});
				
			}
		}
		
		/**
		 * Fields that are still null are left out rather than written as JSON null; a
		 * JSONException on one key is printed, and the remaining keys are still added.
		 */
		public String getJSONString(){
			String ret = null;
			JSONObject object = new JSONObject();
			if(mDeviceType!=null)
				try {
					object.put("device_type", mDeviceType);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mDeviceOS!=null)
				try {
					object.put("device_os", mDeviceOS);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mAppVersion!=null)
				try {
					object.put("app_version", mAppVersion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mAppBuildNo!=null)
				try {
					object.put("app_build_no", mAppBuildNo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mAppName!=null)
				try {
					object.put("app_name", mAppName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mDBVersion!=null)
				try {
					object.put("db_version", mDBVersion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mStackTrace!=null)
				try {
					object.put("stack_trace", mStackTrace);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mDescription!=null)
				try {
					object.put("description", mDescription);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mDeviceLocale!=null) 
				try {
					object.put("device_locale", mDeviceLocale);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(mClientName!=null)
				try {
					object.put("client_name", mClientName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			if(object!=null)
				ret = object.toString();
			return ret;
		}
		
		/**
		 * Applies UTF-8 form encoding, so "Nexus 5" becomes "Nexus+5". Null input returns null, so
		 * clearing a field through its setter drops its key from the JSON.
		 */
		public String encode(String source){
			String encode = null;
			if(source==null)
				encode = null;
			else{
				try {
					encode = URLEncoder.encode(source, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			return encode;
		}
		
		/**
		 * Returns the stored, already URL-encoded form, not the text that was passed to
		 * setDescription.
		 */
		public String getDescription(){
			return mDescription;
		}
		
		public void setDeviceType(String deviceType) {
			mDeviceType = this.encode(deviceType);
		}
		public void setDeviceOS(String deviceOS) {
			mDeviceOS = this.encode(deviceOS);
		}
		public void setAppVersion(String appVersion) {
			mAppVersion = this.encode(appVersion);
		}
		public void setAppBuildNo(String appBuildNo) {
			mAppBuildNo = this.encode(appBuildNo);
		}
		public void setAppName(String appName) {
			mAppName = this.encode(appName);
		}
		public void setDBVersion(String dBVersion) {
			mDBVersion = this.encode(dBVersion);
		}
		/**
		 * Stack traces contain newlines and colons, which are stored as %0A and %3A.
		 */
		public void setStackTrace(String stackTrace) {
			mStackTrace = this.encode(stackTrace);
		}
		public void setDescription(String description) {
			mDescription = this.encode(description);
		}
		public void setDeviceLocale(String deviceLocale) {
			mDeviceLocale = this.encode(deviceLocale);
		}
		public void setClientName(String clientName) {
			mClientName = this.encode(clientName);
		}
	}
