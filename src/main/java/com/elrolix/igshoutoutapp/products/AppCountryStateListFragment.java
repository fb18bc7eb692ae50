package com.elrolix.igshoutoutapp.products;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Fragment to display list of countries and respective states of selected country.

public class AppCountryStateListFragment extends BaseFragment {

    ListView mListView;
    AppCountryStateAdapter mAdapter;
    AppBaseActivity mBaseActivity;
    AppContext mContext;

    /**
     * Read in onCreateView and in the row click handler, so setListType must be called before this
     * fragment is pushed.
     */
    private int mListType; // List type --> AppConstants.COUNTRY_LIST or AppConstants.STATE_LIST

    ArrayList<HashMap<String, String>> mCountryStateList;
    LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;
        View view = inflater.inflate(R.layout.product_country_list_fragment_layout, null);
        mContext = (AppContext) getActivity().getApplicationContext();
        mBaseActivity = (AppBaseActivity) getActivity();
        mListView = (ListView) view.findViewById(R.id.id_country_listview);

        // Add title to the action bar with Back button to navigate to previous screen.
        AppConstants.addActionBarWithSingleTitle(getActivity().getActionBar());

        // Depending on list type --assign the Array List
        mCountryStateList = new ArrayList<HashMap<String, String>>();
        // Any other list type leaves the list empty and sets no title.
        if (mListType == AppConstants.COUNTRY_LIST) {
            AppConstants.setActionBarTitle("Select Country", getActivity());
            mCountryStateList = AppContext.getCountryList();
        } else if (mListType == AppConstants.STATE_LIST) {
            AppConstants.setActionBarTitle("Select State", getActivity());
            // Fetch the Saved State List of selected country.
            for (HashMap<String, ArrayList<HashMap<String, String>>> stateMap : AppContext.getStateList()) {
                for (Map.Entry<String, ArrayList<HashMap<String, String>>> mapEntry : stateMap.entrySet()) {
                    String key = mapEntry.getKey();
                    // States fetched earlier are kept in AppContext per country, keyed by the
                    // country's "abbrv" value, so a match here avoids another server call.
                    if (key.equals(AppContext.getSelectedCountry().get("abbrv"))) { //Check if state list of selected country already fetched.
                        mCountryStateList = mapEntry.getValue();
                        break;
                    }
                }
            }
        }

        // Set up list adapter and set it on listview.
        // The adapter may start with an empty list while states are still being fetched;
        // parseStateList refills it when they arrive.
        mAdapter = new AppCountryStateAdapter(mContext, 0, mCountryStateList, mListType);
        mListView.setAdapter(mAdapter);

        //If list type is of state and list has no states -- fetch states from server.
        if (mListType == AppConstants.STATE_LIST) {
            // A cached but empty list for this country also triggers a new request, every time
            // this screen opens.
            if (mCountryStateList == null) {
                postRequestToGetStates();
            } else if (mCountryStateList.size() == 0) {
                postRequestToGetStates();
            }
        }

        // On Tap behavior of each row.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //Based on list type -- set AppContext mSelectedCountry /mSelectedState
                if (mListType == AppConstants.COUNTRY_LIST) {
                    // The address screen reads this selection back from AppContext in its
                    // onResume, after this fragment is popped.
                    AppContext.setSelectedCountry(mCountryStateList.get(position));
                } else if (mListType == AppConstants.STATE_LIST) {
                    AppContext.setSelectedState(mCountryStateList.get(position));
                }

                // Update list adapter to update selection checkbox.
                mAdapter.setSelectedRow(position);
                // Redraws the check mark before the screen is popped.
                mAdapter.notifyDataSetChanged();

                // Navigate to previous screen.
                mActivity.popFragments();
            }
        });
        return view;
    }

    // Method called from parent fragment to set list type.
    public void setListType(int listType) {
        // Must be COUNTRY_LIST or STATE_LIST for the screen to show anything.
        mListType = listType;
    }

    // Fetch the list of States for selected Country from the server.
    private void postRequestToGetStates() {
        // When offline no request is sent, and the state list stays empty behind the alert.
        if (mBaseActivity.isInternetConnected) {

            mBaseActivity.showProgressDialog("Loading State List...");

            //Get web service url.
            String urlString = "https://www.storefront.example/api/v1//country/state";
            AppWebService webservice = new AppWebService(urlString, 0, false, true, "", true);

            //Prepare HashMap to pass request parameters.
            HashMap<String, Object> requestHM = new HashMap<String, Object>();
            // The request carries the country's "country_id", but the result is cached under its
            // "abbrv" value.
            requestHM.put("country_id", AppContext.getSelectedCountry().get("country_id"));

            String reqString = new JSONObject(requestHM).toString();

            //Make webservice call.
            webservice.postRequest(reqString, webservice.new WebResultsHandler() {
                @Override
                protected void onWebSuccess(String responseStr, Integer tag) {

                    //Hide Progress bar.
                    mBaseActivity.hideProgressDialog();

                    // An empty or null body still reaches the count check below, so a "No States
                    // to display" alert can follow the "Invalid response." alert.
                    if (responseStr != null && responseStr.length() > 0) {
                        parseStateList(responseStr);
                    } else {
                        mBaseActivity.showDismissiveAlerts("Invalid response.", false);
                    }

                    //If state list count is zero show alert --- No States to display
                    if (mCountryStateList.size() == 0)
                        mBaseActivity.showDismissiveAlerts("No States to display", false);
                }

                @Override
                protected void onWebFailure(String errorMessage, Integer tag) {
                    mBaseActivity.showDismissiveAlerts(errorMessage, false);
                    mBaseActivity.hideProgressDialog();
                }
            });
        } else {
            mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
        }
    }

    // Parse and display State Response received from web service.
    private void parseStateList(String jsonDataStr) {

        // On success the states are cached in AppContext and shown. On failure nothing is cached,
        // so the next visit asks again.
        JSONObject jsonObject = null;
        Boolean status = false;
        String message = "Failed to fetch States.";

        try {
            jsonObject = new JSONObject(jsonDataStr);
            // Only a numeric status of exactly 1 counts as success. A missing, null or other value
            // is a failure.
            if (jsonObject.isNull("status")) {
                status = false;
            } else {
                if (jsonObject.getInt("status") == 1) {
                    status = true;
                } else {
                    status = false;
                }
            }
            if (jsonObject.isNull("message")) {
                message = "Failed to fetch States.";
            } else {
                message = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Error code 1000 logs the session out. Any other code, or none (left at 0), only shows
        // the message.
        if (!status) {
            Integer errorCode = 0;
            try {
                if (jsonObject != null) {
                    errorCode = jsonObject.getInt("error_code");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Error code : 1000 --- Session expired.
            if (errorCode == 1000) {
                // Log the session out and display the message.
                mBaseActivity.sessionLogOut(message);
            } else {
                // Dismissive Alert Popup
                mBaseActivity.showDismissiveAlerts(message, false);
            }
        } else {
            if (jsonObject != null) {
                try {
                    JSONArray stateJSONList = jsonObject.getJSONArray("state_list");
                    ArrayList<HashMap<String, String>> stateList = new ArrayList<HashMap<String, String>>();
                    for (int i = 0; i < stateJSONList.length(); i++) {
                        HashMap<String, String> stateMap = new HashMap<String, String>();
                        JSONObject stateObject = (JSONObject) stateJSONList.get(i);
                        // Missing or null fields become empty strings, so no row holds a null
                        // value.
                        stateMap.put("state_id", stateObject.isNull("state_id") ? "" : stateObject.getString("state_id"));
                        stateMap.put("country_id", stateObject.isNull("country_id") ? "" : stateObject.getString("country_id"));
                        stateMap.put("state_name", stateObject.isNull("state_name") ? "" : stateObject.getString("state_name"));
                        stateMap.put("abbrv", stateObject.isNull("abbrv") ? "" : stateObject.getString("abbrv"));
                        stateList.add(stateMap);
                    }

                    //Save the states in Application Context-- State/Country Map List
                    HashMap<String, ArrayList<HashMap<String, String>>> map = new HashMap<String, ArrayList<HashMap<String, String>>>();
                    // Keyed by the country selected when the response is parsed, not when the
                    // request was sent.
                    map.put(AppContext.getSelectedCountry().get("abbrv"), stateList);
                    // Appended to the shared cache. An earlier entry for the same country is not
                    // removed.
                    AppContext.getStateList().add(map);

                    //Refresh State list and re-display.
                    mCountryStateList = stateList;
                    // Refills the adapter in place, so the rows shown match mCountryStateList,
                    // which the click handler indexes by position.
                    mAdapter.clear();
                    mAdapter.addAll(mCountryStateList);
                    mListView.setAdapter(mAdapter);
                    mAdapter.notifyDataSetChanged();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
