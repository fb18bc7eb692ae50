/*
 * Shows a list of timezones fetched from the server and returns the one the user taps to the
 * caller through setResult. onCreate builds the list view and adapter, then starts the request.
 * The success handler fills two parallel lists: the raw JSON objects and their names. The click
 * handler maps a row position back to its object to read timezone_id and timezone_name.
 */
package com.elrolix.igshoutoutapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrolix.igshoutoutapp.products.CategoriesListAdapter;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTimezonesActivity extends AppBaseActivity
{
	ListView timezoneListview;
	/**
	 * Parallel to timezones: index i of each list describes the same entry, which is what lets a
	 * clicked row position find its JSON object.
	 */
	ArrayList<String> timezoneList;
	ArrayList<JSONObject> timezones;
	CategoriesListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timezones_list_activity);
		
		timezoneListview = (ListView)findViewById(R.id.id_timezone_listview);
		timezoneList = new ArrayList<String>();
		timezones = new ArrayList<JSONObject>();
		adapter = new CategoriesListAdapter(mAppContext, 0, timezoneList);
		timezoneListview.setAdapter(adapter);
		
		AppConstants.addActionBarWithSingleTitle(getActionBar());
		AppConstants.setActionBarTitle("Timezones", this);
		
		timezoneListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// A missing key leaves the matching extra empty rather than aborting; the activity
				// still returns RESULT_OK and finishes.
				JSONObject jObject = timezones.get(position);
				String timeId = "";
				String timename = "";
				try {
					timeId = jObject.getString("timezone_id");
					timename = jObject.getString("timezone_name");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				Intent data = new Intent();
				data.putExtra("timezone_id", timeId);
				data.putExtra("timezone_name", timename);
				setResult(RESULT_OK, data);
				finish();
			}
		});
		
		postRequestForTimezone();
	}
	
	/**
	 * Posts an empty body; when offline it only shows an alert. A status other than 1 is an error:
	 * error_code 1000 logs the session out, and any other code shows the server message or the
	 * default text.
	 */
	private void postRequestForTimezone()
	{
		if(isInternetConnected)
		{
			showProgressDialog("Loading timezones..");
			AppWebService webservice = new AppWebService("https://www.brandapp.example/api/v1/timezones/list", 0, false, true, "", false);
			webservice.postRequest("", webservice.new WebResultsHandler()
			{

				@Override
				protected void onWebSuccess(String response, Integer tag) {
					JSONObject jsonObject = null;
					Boolean status = false;
					String message = null;
					try {
						jsonObject = new JSONObject(response);
						if(jsonObject.isNull("status"))
						{
							status = false;
						}else
						{
							if(jsonObject.getInt("status") == 1)
							{
								status = true;
							}else
							{
								status = false;
							}
						}
						if(jsonObject.isNull("message"))
						{
							message = "Failed to get timezone list";
						}else
						{
							message = jsonObject.getString("message");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
						message = "Failed to get timezone list";
					}
					
					if(!status)
					{
						Integer errorCode = 0;
						try {
							if(jsonObject != null)
								errorCode = jsonObject.getInt("error_code");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (errorCode == 1000)
						{
							sessionLogOut(message);
						}else
						{
							showDismissiveAlerts(message,false);
						}
					}else
					{
						if(jsonObject != null)
						{
							try {
								JSONArray timeArray = jsonObject.getJSONArray("timezone");
								if(timeArray != null)
								{
									for (int i = 0; i < timeArray.length(); i++) 
									{
										// Each entry needs timezone_name; an entry without it
										// throws and stops the loop, keeping the entries added
										// before it.
										JSONObject tObject = (JSONObject) timeArray.get(i);
										timezones.add(tObject);
										timezoneList.add(tObject.getString("timezone_name"));
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					
					// The dialog is hidden and the adapter refreshed on both the success and the
					// error path.
					hideProgressDialog();
					
					adapter.clear();
					adapter.addAll(timezoneList);
					timezoneListview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

				@Override
				protected void onWebFailure(String error, Integer tag) {
					showDismissiveAlerts(error,false);
					hideProgressDialog();
				}
				
			});
		}else
		{
			showDismissiveAlerts("Internet connection seems to be offline",false);
		}
	}
}
