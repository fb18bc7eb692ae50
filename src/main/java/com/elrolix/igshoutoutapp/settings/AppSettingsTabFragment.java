/*
 * Settings tab: sets the action bar title, shows a push-notification switch, a logout link and,
 * only for users of type "customer", a link to the vendor application page, and sends a screen
 * view to Google Analytics. The switch starts from the current user's stored notification flag via
 * changeSwitch. Toggling it posts the new value with the user id and device token; the response
 * stores the server's settings_status on the current user, logs out on error code 1000, or shows
 * an alert, and each outcome ends by setting the switch back to the stored flag.
 */
package com.elrolix.igshoutoutapp.settings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AppSettingsTabFragment extends BaseFragment
{
	AppContext mContext;
	AppBaseActivity mBaseActivity;
	Switch pSwitch;

	public AppSettingsTabFragment()
	{

	}
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.settings_tab_activity, null);
		// The application object must be an AppContext and the hosting activity an
		// AppBaseActivity, or these casts throw ClassCastException.
		this.mContext = (AppContext) getActivity().getApplicationContext();		
		this.mBaseActivity = (AppBaseActivity) getActivity();

		AppConstants.addActionBarWithSingleTitle(getActivity().getActionBar());
		AppConstants.setActionBarTitle("Settings", getActivity());

		TextView pushNotification = (TextView) view.findViewById(R.id.id_push_noti_text);
		pushNotification.setTypeface(AppContext.mHelveticaLTCondensedLight);
		this.pSwitch = (Switch) view.findViewById(R.id.id_switch_settings);
		this.pSwitch.setTypeface(AppContext.mHelveticaLTCondensedLight);
		changeSwitch();

		TextView logOutText = (TextView) view.findViewById(R.id.id_logout_text);
		logOutText.setTypeface(AppContext.mHelveticaLTCondensedLight);

		TextView becomeVendor = (TextView) view.findViewById(R.id.id_become_vendor_text);
		becomeVendor.setTypeface(AppContext.mHelveticaLTCondensedLight);
		// Only the exact type "customer" sees the vendor link; GONE removes its space for every
		// other type.
		if(AppContext.getCurrentUser().getmType().equals("customer"))
		{
			becomeVendor.setVisibility(View.VISIBLE);
		}
		else
		{
			becomeVendor.setVisibility(View.GONE);
		}
		
		
		Intent intent = getActivity().getIntent();
        Uri campaignData = intent.getData();

        Tracker t = mContext.getTracker(AppContext.TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true); 
		t.setScreenName("Settings Screen");
		// The data URI of the intent that started the activity; when present, its campaign
		// parameters are attached to the screen-view hit.
		if (campaignData != null) 
		{
			t.send(new HitBuilders.AppViewBuilder().setCampaignParamsFromUrl(campaignData.toString()).build());
		} 
		else 
		{
			t.send(new HitBuilders.AppViewBuilder().build());
		}

        
		becomeVendor.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("http://www.app-service.example/customer/vendor_application"));
				startActivity(intent);
			}
		});
		logOutText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

				// Setting Dialog Title
				alertDialog.setTitle("ElroLix");

				// Setting Dialog Message
				alertDialog.setMessage("Do you wish to logout?");

				alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Logging out here passes an empty message, while the error_code 1000 path
						// below passes the server's message.
						mBaseActivity.sessionLogOut("");
					}

				});

				alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});

				// Showing Alert Message
				alertDialog.show();

			}
		});

		// A state change that differs from the stored value posts the new value. changeSwitch()
		// in the response handlers sets the switch back to the stored value, so it sends nothing.
		pSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked)
			{
				// The false argument makes the request carry settings_status read from the switch.
				if(isChecked != AppContext.getCurrentUser().getIsNotificationEnabled())
					postRequestForNotification(false);
			}
		});
		
		
		
		return view;
	}



	private void changeSwitch()
	{
		pSwitch.setChecked(AppContext.getCurrentUser().getIsNotificationEnabled());
	}



	/**
	 * With isCurrentStatus true the request is sent without settings_status; with false it adds 1
	 * when the switch is checked and 0 when not.
	 */
	private void postRequestForNotification(Boolean isCurrentStatus) 
	{
		if(mBaseActivity.isInternetConnected)
		{
			// This dialog is hidden in both response handlers.
			mBaseActivity.showProgressDialog("Loading...");
			AppWebService webservice = new AppWebService("https://www.app-service.example/api/v1/user/pushsettings_status", 0, false, true, "", true);
			HashMap<String,Object>  requestHM = new HashMap<String,Object>();
			requestHM.put("user_id",AppContext.getCurrentUser().getmUserID());
			// The token is the stored "registration_id" preference; when absent or empty, "" is
			// sent as device_token.
			String token = mBaseActivity.getGCMPreferences().getString("registration_id", "");
			String deviceToken = "";
			if(token != null && token.length()>0)
			{
				deviceToken = token;
			}
			requestHM.put("device_token",deviceToken);
			requestHM.put("device_os","android");
			requestHM.put("app_type","customer");
			if(!isCurrentStatus)
			{

				if(pSwitch.isChecked()){
					requestHM.put("settings_status",1);
				}
				else{
					requestHM.put("settings_status",0);
				}
			}

			String reqString = new JSONObject(requestHM).toString();
			webservice.postRequest(reqString, webservice.new WebResultsHandler() {

				@Override
				protected void onWebSuccess(String response, Integer tag) {
					JSONObject jsonObject = null;
					Boolean status = false;
					String message = null;
					try {
						// A body that is not JSON leaves jsonObject null, so only the dialog is
						// hidden and the switch reset, with no alert.
						jsonObject = new JSONObject(response);
						if(jsonObject.isNull("status"))
						{
							status = false;
						}
						else
						{
							// Only a status of 1 counts as success; an absent or other value goes
							// to the error branch.
							if(jsonObject.getInt("status") == 1){
								status = true;
							}
							else
							{
								status = false;
							}
						}
						if(jsonObject.isNull("message")){
							message = "Failed to data.";
						}
						else
						{
							message = jsonObject.getString("message");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(jsonObject != null)
					{
						if(!status)
						{
							Integer errorCode = 0;
							try {
								// A missing or non-integer error_code leaves errorCode at 0, so an
								// alert is shown instead of a logout.
								errorCode = jsonObject.getInt("error_code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if(errorCode == 1000)
							{
								mBaseActivity.sessionLogOut(message);
							}
							else
							{
								mBaseActivity.showDismissiveAlerts(message, false);
							}
						}
						else
						{

							try 
							{
								Boolean switchStatus = false;
								// An absent settings_status, or any value but 1, stores
								// notifications as off.
								if(jsonObject.isNull("settings_status")){
									switchStatus = false;
								}
								else
								{
									if(jsonObject.getInt("settings_status") == 1){
										switchStatus = true;
									}
									else
									{
										switchStatus = false;
									}
								}

								AppContext.getCurrentUser().setIsNotificationEnabled(switchStatus);

							} catch (JSONException e)
							{
								e.printStackTrace();
							}

						}

					}
					mBaseActivity.hideProgressDialog();
					// Runs after the stored flag may have changed, so the switch shows the
					// server's answer, or its previous value after an error.
					changeSwitch();

				}

				@Override
				protected void onWebFailure(String error, Integer tag) {

					mBaseActivity.showDismissiveAlerts(error,false);
					mBaseActivity.hideProgressDialog();
					// A failed request leaves the stored flag unchanged, so the switch returns to
					// its value before the tap.
					changeSwitch();
				}
			});
		}
		else
		{
			// Offline, no request is sent and the switch goes back to the stored value.
			mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline",false);
			changeSwitch();
		}
	}
}
