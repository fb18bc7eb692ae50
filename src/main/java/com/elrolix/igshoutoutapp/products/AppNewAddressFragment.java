/*
 * Collects a new shipping address from a form, validates it, posts it as JSON to the add-address
 * endpoint, then stores the returned address id and returns to the previous screen. Country and
 * state are not typed: tapping those fields pushes AppCountryStateListFragment, which writes the
 * choice into static AppContext selections and pops back, and this fragment copies those
 * selections into the fields when its view is created and again in onResume. The state picker
 * needs a chosen country, since states are listed per country, and picking a country again clears
 * the state. Saving runs validateFields first, then postRequestToSaveAddress, whose response goes
 * to parseAddAddressResponse.
 */
package com.elrolix.igshoutoutapp.products;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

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

// Fragment to Create New Address.

public class AppNewAddressFragment extends BaseFragment {

    AppContext mContext;
    AppBaseActivity mBaseActivity;

    private EditText mFirstNameEditText,mLastNameEditText,mAddress1EditText,mAddress2EditText,
            mCityEditText,mPhoneEditText,mZipEditText,mCountryEditText,mStateEditText;

    /**
     * Set only by validateFields when a check fails; saveClickListener shows it only after a false
     * result, so it never shows a message left over from an earlier check.
     */
    private String mValidateMessage = "";

    LayoutInflater mInflater;

    /**
     * Opens the country list; the state field and the stored state are cleared at tap time, before
     * any country is chosen, so the state stays cleared even if the user backs out without
     * picking.
     */
    private View.OnClickListener countryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Navigate to Country List Screen
            AppCountryStateListFragment fragobject = new AppCountryStateListFragment();
            fragobject.setListType(AppConstants.COUNTRY_LIST);
            mActivity.pushFragments("tab_a_identifier", fragobject, true, true);

            // Remove selected state based on selected country.
            mStateEditText.setText("");
            AppContext.setSelectedState(null);
        }
    };

    /**
     * The state list looks up and fetches states for the selected country, so it opens only when
     * the country field has text; the check reads the field, which is filled from AppContext's
     * selected country.
     */
    private View.OnClickListener stateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //Validate if country is selected.
            if(mCountryEditText.getText().toString().trim().length() != 0) {
                // Navigate to State List Screen
                AppCountryStateListFragment fragobject = new AppCountryStateListFragment();
                fragobject.setListType(AppConstants.STATE_LIST);
                mActivity.pushFragments("tab_a_identifier", fragobject, true, true);

            } else { // Show Warning Message --Please select your country.
                mBaseActivity.showDismissiveAlerts("Please select your country.",false);
            }
        }
    };

    /**
     * Nothing is sent unless every required field passes validateFields; otherwise the first
     * failing field's message is shown.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //Validate fields, then save the address
            if(validateFields()) {
                postRequestToSaveAddress();
            } else {
                mBaseActivity.showDismissiveAlerts(mValidateMessage,false);
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mInflater = inflater;
        View view = inflater.inflate(R.layout.product_new_address_fragment_layout, null);
        mContext = (AppContext) getActivity().getApplicationContext();
        mBaseActivity = (AppBaseActivity) getActivity();

        // Add title to the action bar with Back button to navigate to previous screen.
        AppConstants.addActionBarWithBalanceandCancel(getActivity().getActionBar(),mActivity);
        AppConstants.setActionBarTitle("Create Address",getActivity());

        mFirstNameEditText = (EditText)view.findViewById(R.id.id_first_name);
        mLastNameEditText = (EditText)view.findViewById(R.id.id_last_name);
        mAddress1EditText = (EditText)view.findViewById(R.id.id_address1);
        mAddress2EditText = (EditText)view.findViewById(R.id.id_address2);
        mCityEditText = (EditText)view.findViewById(R.id.id_city);
        mPhoneEditText = (EditText)view.findViewById(R.id.id_phone);
        mZipEditText = (EditText)view.findViewById(R.id.id_zip);
        mCountryEditText = (EditText)view.findViewById(R.id.id_country);
        mStateEditText = (EditText)view.findViewById(R.id.id_state);
        Button  saveButton = (Button) view.findViewById(R.id.id_save);

        // Set Typefaces of Text fields
        mFirstNameEditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mLastNameEditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mAddress1EditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mAddress2EditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mCityEditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mPhoneEditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mZipEditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mCountryEditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mStateEditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        saveButton.setTypeface(AppContext.mHelveticaLTCondensedLight);

        // Add onClick listeners
        mStateEditText.setOnClickListener(stateClickListener);
        mCountryEditText.setOnClickListener(countryClickListener);
        saveButton.setOnClickListener(saveClickListener);

        // Campaign data from the launching intent (may be null)
        Intent intent = getActivity().getIntent();
        // getData returns null when the activity was not started with a URI, which picks the plain
        // screen-view hit below.
        Uri campaignData = intent.getData();

        // Google Analytics code

        // Get tracker.
        Tracker t = mContext.getTracker(AppContext.TrackerName.APP_TRACKER);

        // Enable Advertising Features.
        t.enableAdvertisingIdCollection(true);

        // Set screen name.
        t.setScreenName("New Address Screen");

        // Check if Campaign Data is not null
        if (campaignData != null) {
            // Send a screen view with the campaign parameters.
            t.send(new HitBuilders.AppViewBuilder().setCampaignParamsFromUrl(campaignData.toString()).build());
        } else {
            // Without campaign data a screen view is sent with no campaign parameters.
            t.send(new HitBuilders.AppViewBuilder().build());
        }

        // If user has selected country-- show its name.
        if(AppContext.getSelectedCountry() !=null) {
            String country_name = AppContext.getSelectedCountry().get("country_name");
            Log.e("COUNTRY",country_name);
            mCountryEditText.setText(country_name);
        }

        // If user has selected state-- show its name.
        if(AppContext.getSelectedState() !=null) {
            String state_name = AppContext.getSelectedState().get("state_name");
            mStateEditText.setText(state_name);
        }

        return view;
    }

    // Display selected State and Country Name on Text Fields
    @Override
    public void onResume() {
        super.onResume();
        // Runs again each time this fragment is shown, including after the list fragment pops
        // back, so a country or state chosen there appears in the fields; a null selection leaves
        // the field's text unchanged.
        if(AppContext.getSelectedCountry() !=null) {
            String country_name = AppContext.getSelectedCountry().get("country_name");
            mCountryEditText.setText(country_name);
        }

        if(AppContext.getSelectedState() !=null) {
            String state_name = AppContext.getSelectedState().get("state_name");
            mStateEditText.setText(state_name);
        }
    }

    // Post Request to Save the new Address
    private void postRequestToSaveAddress() {

        if (mBaseActivity.isInternetConnected) {

            mBaseActivity.showProgressDialog("Saving Address...");

            //Get web service url.
            String urlString = "https://www.storefront.example/api/v1//user/add_address";
            AppWebService webservice = new AppWebService(urlString, 0, false, true, "", true);

            //Prepare requestHM to pass request parameters.
            HashMap<String, Object> requestHM = new HashMap<String, Object>();

            // Construct address2 from address line 2, zip and phone
            String address2="";
            if(mAddress2EditText.getText().toString().trim().length() == 0) {
                address2 = mZipEditText.getText().toString().trim()+","+
                        mPhoneEditText.getText().toString().trim();
            } else {
                address2 = mAddress2EditText.getText().toString().trim()+","+
                        mZipEditText.getText().toString().trim()+","+mPhoneEditText.getText().toString().trim();
            }

            // User-typed text goes through AppConstants.urlEncodedString before being put in the
            // JSON, while user_id and the two ids from the selections are sent as they are.
            requestHM.put("user_id", AppContext.getCurrentUser().getmUserID());
            requestHM.put("first_name", AppConstants.urlEncodedString(mFirstNameEditText.getText().toString().trim()));
            requestHM.put("last_name",AppConstants.urlEncodedString(mLastNameEditText.getText().toString().trim()));
            requestHM.put("address1",AppConstants.urlEncodedString(mAddress1EditText.getText().toString().trim()));
            requestHM.put("address2",AppConstants.urlEncodedString(address2));
            requestHM.put("city",AppConstants.urlEncodedString(mCityEditText.getText().toString().trim()));
            // Both lookups assume a state and a country have been selected; validateFields only
            // checks that the state and country fields have text, and those fields are filled from
            // these selections.
            requestHM.put("state_id",AppContext.getSelectedState().get("state_id"));
            requestHM.put("country_id",AppContext.getSelectedCountry().get("country_id"));

            // JSONObject builds its members from the map's entries, and the resulting string is
            // the POST body.
            String reqString = new JSONObject(requestHM).toString();

            //Make web service call.
            webservice.postRequest(reqString, webservice.new WebResultsHandler() {
                @Override
                protected void onWebSuccess(String responseStr, Integer tag) {

                    //Hide Progress bar.
                    mBaseActivity.hideProgressDialog();

                    // A null or empty body is reported as invalid without parsing; the progress
                    // dialog is already hidden either way.
                    if (responseStr != null && responseStr.length() > 0) {
                        parseAddAddressResponse(responseStr);
                    } else {
                        mBaseActivity.showDismissiveAlerts("Invalid response.", false);
                    }

                }

                @Override
                protected void onWebFailure(String errorMessage, Integer tag) {
                    mBaseActivity.showDismissiveAlerts(errorMessage, false);
                    // On failure the server's or transport's error text is shown as it is, and
                    // nothing is saved.
                    mBaseActivity.hideProgressDialog();
                    Log.e("Response",errorMessage);
                }
            });
        } else {
            mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
        }
    }

    // Parse Add Address Response - save the ID of the newly added address and return to the previous screen.
    private void parseAddAddressResponse(String jsonDataStr) {

        // Success requires "status" to be the integer 1; a missing or null status, any other
        // value, or a body that is not JSON counts as failure. The message falls back to the
        // default text when "message" is missing or null.
        JSONObject jsonObject = null;
        Boolean status = false;
        String message = "Failed to save address.";

        try {
            jsonObject = new JSONObject(jsonDataStr);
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
                message = "Failed to save address.";
            } else {
                message = jsonObject.getString("message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If parsing failed, jsonObject is null and errorCode stays 0, so the default message is
        // shown. If "error_code" is missing, getInt throws, the exception is caught and 0 is kept,
        // which also leads to a plain alert.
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
                    // The new id is stored statically on AppBaseActivity for the previous screen;
                    // a null or missing "address_id" stores an empty string. popFragments runs
                    // only if getString does not throw, so on an exception this screen stays open.
                    AppBaseActivity.setNewAddressId(jsonObject.isNull("address_id") ? "" : jsonObject.getString("address_id"));
                    //Back to Previous Screen
                    mActivity.popFragments();
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Validate EditText Fields before posting
    private Boolean validateFields() {

        Boolean isvalid = true;
        if(mFirstNameEditText.getText().toString().trim().length() == 0) {
            mValidateMessage="Please enter first name.";
            isvalid = false;

        }else if(mLastNameEditText.getText().toString().trim().length() == 0) {
            mValidateMessage="Please enter last name.";
            isvalid = false;

        }else if(mAddress1EditText.getText().toString().trim().length() == 0) {
            mValidateMessage="Please enter address.";
            isvalid = false;

        }else if(mCityEditText.getText().toString().trim().length() == 0) {
            mValidateMessage="Please enter city.";
            isvalid = false;
        }
        else if(mPhoneEditText.getText().toString().trim().length() == 0) {
            mValidateMessage="Please enter phone number.";
            isvalid = false;
        }
        else if(mZipEditText.getText().toString().trim().length() == 0) {
            mValidateMessage="Please enter zip code.";
            isvalid = false;
        }
        else if(mCountryEditText.getText().toString().trim().length() == 0) {
            mValidateMessage="Please select country.";
            isvalid = false;
        }
        else if(mStateEditText.getText().toString().trim().length() == 0) {
            mValidateMessage="Please select state.";
            isvalid = false;
        }

        return isvalid;
    }
}
