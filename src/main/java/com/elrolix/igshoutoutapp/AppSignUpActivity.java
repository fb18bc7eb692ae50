/*
 * Runs the sign-up screen in one of two modes, chosen by the "Tag" intent extra. With tag 101, the
 * user gives email, username, password and confirmation, and these are posted to the plain sign-up
 * endpoint, which only shows the server's message. With any other tag, the fields are prefilled
 * from AppContext.socialMediaHashMap, and a full name plus a timezone chosen in
 * AppTimezonesActivity are also required. That form is posted to the social media sign-up
 * endpoint. On success there, parseLoginResponse stores the session and a new User in AppContext
 * and opens the tab bar screen. onCreate also sends one screen-view hit to analytics.
 */
package com.elrolix.igshoutoutapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrolix.igshoutoutapp.ds.User;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSignUpActivity extends AppBaseActivity {

	EditText emailText, usernameText, passwordText,confirmText,fullNameText;
	 /**
	  * Both come from intent extras and default to 0. A type of 1 sends social_network_id "1";
	  * every other value sends "2".
	  */
	 Integer tag,type;
	TextView signUpText,timezoneText;
	/**
	 * Stays empty until a timezone is picked in AppTimezonesActivity.
	 */
	String timezoneId = "";


	// Tag 101: plain sign up, otherwise sign up with a social media profile

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_signup_layout);

		 emailText = (EditText) findViewById(R.id.id_email_adrress);
		 usernameText = (EditText) findViewById(R.id.id_username);
		 passwordText = (EditText) findViewById(R.id.id_password);
		 confirmText = (EditText) findViewById(R.id.id_confirm_password);
		 signUpText = (TextView) findViewById(R.id.id_sign_up);
		 fullNameText = (EditText) findViewById(R.id.id_full_name);
		 timezoneText = (TextView) findViewById(R.id.id_timezone);
		// A missing extra gives 0, which selects the social media mode.
		tag = getIntent().getIntExtra("Tag", 0);
		type = getIntent().getIntExtra("Type",0);


		getActionBar().show();

		// set them to constants value
		emailText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		usernameText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		passwordText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		confirmText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		signUpText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		fullNameText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		timezoneText.setTypeface(AppContext.mHelveticaLTCondensedLight);


		if(tag == 101)
		{
			// INVISIBLE hides the fields but keeps their space in the layout.
			fullNameText.setVisibility(View.INVISIBLE);
			timezoneText.setVisibility(View.INVISIBLE);
		}
		else {
			// Calling toString() relies on each key holding a non-null value, which
			// AppContext.clearoffSocialMediaHM provides with empty strings.
			usernameText.setText(AppContext.socialMediaHashMap.get("username").toString());
			fullNameText.setText(AppContext.socialMediaHashMap.get("full_name").toString());
			emailText.setText(AppContext.socialMediaHashMap.get("email").toString());
			// An email supplied by the profile is locked; an empty one leaves the field editable.
			if(AppContext.socialMediaHashMap.get("email").toString().length() >0)
			{
				emailText.setEnabled(false);

			}else{
				emailText.setEnabled(true);

			}
			

		}

		// Google Analytics
		Intent intent = getIntent();
		// The data URI of the launching intent, which may be null.
		Uri campaignData = intent.getData(); // this is what will contain all
												// the full url data, including
												// utm_source etc
		Tracker t = mAppContext
				.getTracker(AppContext.TrackerName.APP_TRACKER);
		// Enable Advertising Features.
		t.enableAdvertisingIdCollection(true);

		t.setScreenName("SignUp Screen");
		// With a URI, campaign parameters are parsed from it into the hit; otherwise a plain
		// screen view is sent.
		if (campaignData != null) {

			t.send(new HitBuilders.AppViewBuilder().setCampaignParamsFromUrl(
					campaignData.toString()).build());
		} else {

			t.send(new HitBuilders.AppViewBuilder().build());
		}

		// Google Analytics code end

		timezoneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(AppSignUpActivity.this,AppTimezonesActivity.class);
				// Request code 103 is the one onActivityResult checks for.
				startActivityForResult(mIntent,103);
			}
		});

		AppConstants.addActionBarWithSingleTitle(getActionBar());
		AppConstants.setActionBarTitle(
				"SignUp", this);


		signUpText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// The checks run in order, and the first one that fails shows an alert and stops.
				// trim() makes whitespace-only input count as empty, but the password match
				// compares untrimmed text, so "abc " and "abc" do not match.
				if (emailText.getText().toString().trim().length() == 0) {
					showDismissiveAlerts("Please enter your email address", false);

				}

				else if (usernameText.getText().toString().trim().length() == 0)
				{
					showDismissiveAlerts("Please enter a username", false);

				}

				else if (passwordText.getText().toString().trim().length() == 0)
				{
					showDismissiveAlerts("Please enter your passowrd", false);

				}
				else if (confirmText.getText().toString().trim().length() == 0)
				{
					showDismissiveAlerts("Please confirm your password", false);

				}else if (!passwordText.getText().toString().equals(confirmText.getText().toString()))
				{
					showDismissiveAlerts("Your passwords dont match", false);

				}
				else if(tag == 101)
				{
					postRequestForSignUp();
				}
				else if (fullNameText.getText().toString().trim().length() == 0)
				{
					showDismissiveAlerts("Please enter your full name", false);

				}
				else if (timezoneText.getText().equals("Timezone")) {
					showDismissiveAlerts("Please select your timezone", false);
				}
				else
				{

					postRequestForMediaSignUp();
				}

			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both an OK result and request code 103 are needed; a cancelled pick leaves the earlier
		// values.
		if (resultCode == RESULT_OK && requestCode == 103) {
			// Each extra is applied on its own, so a result may update only the ID or only the
			// label.
			if (data.hasExtra("timezone_id")) {
				timezoneId = data.getExtras().getString("timezone_id");
			}

			if (data.hasExtra("timezone_name")) {
				String tName = data.getExtras().getString("timezone_name");
				timezoneText.setText(tName);
			}

		}
	}

	// MARK: Post request block
	private void postRequestForMediaSignUp() {
		// When offline, no request is built and only an alert is shown.
		if (isInternetConnected) {
			showProgressDialog("Signing up..");
		HashMap<String, Object> requestHashMap = new HashMap<String, Object>();
		// Profile fields go into the request as they are, while email, username, full name and
		// password are passed through AppConstants.urlEncodedString.
		requestHashMap.put("profile_username", AppContext.socialMediaHashMap.get("username"));
		if(type == 1) {
			requestHashMap.put("social_network_id","1");
		}
		else{
			requestHashMap.put("social_network_id","2");
		}
		requestHashMap.put("profile_id", AppContext.socialMediaHashMap.get("user_id"));
		requestHashMap.put("email", AppConstants.urlEncodedString(emailText.getText().toString()));
		requestHashMap.put("username", AppConstants.urlEncodedString(usernameText.getText().toString()));
		requestHashMap.put("fullname", AppConstants.urlEncodedString(fullNameText.getText().toString()));
		requestHashMap.put("password", AppConstants.urlEncodedString(passwordText.getText().toString()));
		requestHashMap.put("timezone_id", timezoneId);
			requestHashMap.put("profile_pic", AppContext.socialMediaHashMap.get("profile_picture"));
			requestHashMap.put("website", AppContext.socialMediaHashMap.get("website"));
			requestHashMap.put("bio", AppContext.socialMediaHashMap.get("bio"));
			requestHashMap.put("bio_url", "");
			requestHashMap.put("followers", AppContext.socialMediaHashMap.get("followed_by"));
			requestHashMap.put("following", AppContext.socialMediaHashMap.get("follows"));
			requestHashMap.put("media_count", AppContext.socialMediaHashMap.get("media"));

		// Device info is added to the map before it is serialized to JSON.
		AppConstants.addDeviceInfo(requestHashMap, this);
		JSONObject jsonRequestObj = new JSONObject(requestHashMap);
		String finalString = jsonRequestObj.toString();
			
			AppWebService webservice = new AppWebService("https://www.shoutapp.example/api/v1/auth/socialmedia_signup", 0, false, true, "", false);

			webservice.postRequest(finalString, webservice.new WebResultsHandler() {
				
				@Override
				protected void onWebSuccess(String response, Integer tag) {
					
					// A null or empty body shows an alert instead of being parsed.
					if (response != null && response.length() > 0) {						
					parseLoginResponse(response);
					} else {

						showDismissiveAlerts(
								"Invalid response.", false);

					}
					hideProgressDialog();
					
				}
				
				@Override
				protected void onWebFailure(String error, Integer tag) {

					showDismissiveAlerts(error,
							false);
					
					hideProgressDialog();					
				}
			});
			
		} else {
			
			showDismissiveAlerts("Internet connection seems to be offline",false);			
		}
	
	}

	/**
	 * status is true only when "status" is present and equals 1. The message defaults to "SignUp
	 * Failed" when it is missing or the body cannot be parsed. If parsing fails, jsonObject stays
	 * null, but status stays false, so the success branch never dereferences it.
	 */
	private void parseLoginResponse(String response) 
	{
		// The dialog is hidden here, and onWebSuccess hides it again after this returns.
		hideProgressDialog();
		
		JSONObject jsonObject = null;
		Boolean status = false;
		String message = null;
		
		try {
			jsonObject = new JSONObject(response);
			if (jsonObject.isNull("status")) {
				status = false;
			} 
			else if (jsonObject.getInt("status") == 1) 
			{
				status = true;
			}
			 else
				{
					status = false;
				}
				// The message is read whatever the status, but it is shown only on failure.
				if (jsonObject.isNull("message")) 
				{
					message = "SignUp Failed";
				} 
				else 
				{
					message = jsonObject.getString("message");
				}
		} 
		catch (JSONException e)
		{
			e.printStackTrace();
			message = "SignUp Failed";
		
		}
		if(!status)
		{
			showDismissiveAlerts(message, false);
			
		}
		else
		{
			try {
			// The session is applied before the user is built. If a later key is missing, the
			// session stays applied while the alert is shown and no navigation happens.
			AppConstants.extractSetSession(jsonObject.getJSONObject("session"));
			
			
			JSONObject userObject = jsonObject.getJSONObject("user_details");
			User newUser = new User();
			// getString throws JSONException on a missing key, which the catch below turns into an
			// "Invalid response" alert.
			newUser.setmUserID((userObject.getString("user_id") != null) ? userObject.getString("user_id") : "");
			newUser.setmEmailID((userObject.getString("user_email") != null) ? userObject.getString("user_email") : "");
			newUser.setmName((userObject.getString("username") != null) ? userObject.getString("username") : "");
			newUser.setmFullName((userObject.getString("fullname") != null) ? userObject.getString("fullname") : "");
			newUser.setmType((userObject.getString("user_type") != null) ? userObject.getString("user_type") : "");
			newUser.setmCoinsBalance((userObject.getString("formatted_igcoins_balance") != null) ? userObject.getString("formatted_igcoins_balance") : "");
			newUser.setmStatus((userObject.getString("user_status") != null) ? userObject.getString("user_status") : "");
			newUser.setmTimezoneID((userObject.getString("timezone_id") != null) ? userObject.getString("timezone_id") : "");
			newUser.setmKik((userObject.getString("kik") != null) ? userObject.getString("kik") : "");

			JSONObject profileObject = userObject.getJSONObject("social_profile");
			// A new user always starts with notifications turned off.
			newUser.setIsNotificationEnabled(false);
			newUser.setInstagramName(
					(profileObject.getString("profile_username") != null) ? profileObject.getString("profile_username") : ""
					);
			// The new user replaces AppContext.user before the tab bar screen starts.
			AppContext.setUser(newUser);

			Intent tabIntent = new Intent(this,AppTabBarActivity.class);
			startActivity(tabIntent);
			}
			catch ( JSONException e)

			{
				e.printStackTrace();
				showDismissiveAlerts("Invalid response", false);
			}

		}

		
	
	}
	/**
	 * Unlike the social media path, this does not check connectivity first. It sends email,
	 * username, password and confirmation, each URL-encoded.
	 */
	private void postRequestForSignUp() {
		
		showProgressDialog("Signing up..");		

		HashMap<String, Object> requestHashMap = new HashMap<String, Object>();
		

		
		requestHashMap.put("email", AppConstants.urlEncodedString(emailText.getText().toString()));
		requestHashMap.put("username", AppConstants.urlEncodedString(usernameText.getText().toString()));
		requestHashMap.put("password", AppConstants.urlEncodedString(passwordText.getText().toString()));
		requestHashMap.put("confirm", AppConstants.urlEncodedString(confirmText.getText().toString()));
		
		
		AppConstants.addDeviceInfo(requestHashMap, this);
		JSONObject jsonRequestObj = new JSONObject(requestHashMap);
		String finalString = jsonRequestObj.toString();
			
		AppWebService webservice = new AppWebService("https://www.shoutapp.example/api/v1/auth/signup", 0, false, true, "", false);

		webservice.postRequest(finalString, webservice.new WebResultsHandler() {

			@Override
			protected void onWebSuccess(String response, Integer tag) {
				
				// Always ends with an alert: the server's "message", "SignUp Failed" if that is
				// missing or the body cannot be parsed, or "Invalid response." for an empty body.
				// No session is stored and no screen is opened.
				String message = null;
				if (response != null && response.length() > 0) {

					try {
						JSONObject jsonObject = new JSONObject(response);
						if (jsonObject.isNull("message")) {
							
							message = "SignUp Failed";
						} else {

							message = jsonObject.getString("message");
						}

					} catch (JSONException e) {
						e.printStackTrace();

						message = "SignUp Failed";

					}
				} else {

					message = "Invalid response.";

				}
				showDismissiveAlerts(message, false);
				hideProgressDialog();
				
			}
			
			@Override
			protected void onWebFailure(String error, Integer tag) {

				// Shows the error text from the web service and then hides the dialog.
				showDismissiveAlerts(error,
						false);
				
				hideProgressDialog();					
			}
		});
		


	
	}

	


}
