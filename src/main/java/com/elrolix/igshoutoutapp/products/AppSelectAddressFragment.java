/*
 * Lets the user pick a delivery address for the product being bought, then pay for it with their
 * coin balance. On creation it posts a request for the user's addresses, and parseAddresses fills
 * the shared list, hands it to the adapter and may preselect the address whose id AppBaseActivity
 * reports as new. Choosing an address posts a tax calculation, and parseTaxRule stores the reply's
 * tax id and new total on the checked-out product. The checkout button compares that total with
 * the balance and, if an address is selected, posts the purchase. parseCheckoutResponse then
 * updates the balance and opens the confirmation screen.
 */
package com.elrolix.igshoutoutapp.products;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.ProductOption;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSelectAddressFragment extends BaseFragment{

   
    AppContext       mContext;
    AppBaseActivity  mBaseActivity;
    
    private ListView  mAddressListView;
    private AppSelectAddressAdapter mAdapter;
    /**
     * This is the same list object the adapter indexes in getView, and parseAddresses only appends
     * to it.
     */
    private ArrayList<HashMap<String, String>> mAddressList;
   

    @Override
    public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
    	
        View rootView = inflator.inflate(R.layout.product_select_address_fragment_layout, null);
        
        mContext = (AppContext) this.getActivity().getApplicationContext();
        mBaseActivity=(AppBaseActivity)getActivity();
        
        mAddressList= new ArrayList<HashMap<String,String>>();
        
        AppConstants.addActionBarWithBalanceandCancel(getActivity().getActionBar(), mActivity);
        AppConstants.setActionBarTitle("Select Address", getActivity()); 
        
        
        mAddressListView = (ListView) rootView.findViewById(R.id.id_address_listview);
        Button newAddressButton=(Button)rootView.findViewById(R.id.id_new_address);
        Button checkOutButton=(Button)rootView.findViewById(R.id.id_checkout);
        
        newAddressButton.setTypeface(AppContext.mHelveticaLTCondensedLight);
        checkOutButton.setTypeface(AppContext.mHelveticaLTCondensedLight);

        // The adapter keeps this list by reference but shows rows only after parseAddresses copies
        // it in with addAll.
        mAdapter = new AppSelectAddressAdapter(mContext, 0,mAddressList);
        mAddressListView.setAdapter(mAdapter);
        
        // This runs on every view creation. With no connection only the offline alert is shown and
        // the list stays empty.
        postRequestToGetAddresses();
        
        mAddressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Tax is recalculated for the tapped address's user_address_id, and the same row
				// becomes the selection that checkout will send.
				postRequestToGetTaxRule(mAddressList.get(position).get("user_address_id"));

                mAdapter.setSelectedAddress(mAddressList.get(position));
                // Redraws the rows so that only the row whose map equals the new selection shows
                // the checked image.
                mAdapter.notifyDataSetChanged();
			}
		});
        
        
        Intent intent = getActivity().getIntent();
        Uri campaignData = intent.getData();
        
        Tracker t = mContext.getTracker(
                AppContext.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Address Selection Screen");
        // When the activity was opened with a data URI, its campaign parameters are attached to
        // the screen view hit; otherwise a plain screen view is sent.
        if (campaignData!=null) {
            t.send(new HitBuilders.AppViewBuilder()
            .setCampaignParamsFromUrl(campaignData.toString())
            .build());
        }else{
            t.send(new HitBuilders.AppViewBuilder().build());
        }
        
	
        newAddressButton.setOnClickListener(newAddressClickListener);
        checkOutButton.setOnClickListener(checkOutClickListener);

		return rootView;
	}
	
	
	/**
	 * Function to post request to checkout
	 */

	
		private void postRequestToCheckout() {
			
			// Precondition: the checkout listener calls this only after a selection exists,
			// because the selected map's user_address_id is read below.
			if (mBaseActivity.isInternetConnected) {

				mBaseActivity.showProgressDialog("Checkout...");

				AppWebService webservice = new AppWebService(
                        "https://www.shopfront.example/api/v1//checkout/app_purchase",
						0, false, true, "",
						true);

				HashMap<String, Object> requestHM = new HashMap<String, Object>();
				requestHM.put("user_id", AppContext.getCurrentUser().getmUserID());
				// This is the total as last stored on the checked-out product, which parseTaxRule
				// overwrites on each successful tax reply.
				requestHM.put("amount", AppContext.getSelectedProduct().getCheckedOutProduct().getTotalAmount());
				
				String taxString="";
				// A null or empty tax id is sent as an empty tax_rule_id rather than left out.
				if ((AppContext.getSelectedProduct().getCheckedOutProduct().getTaxId()!=null)&&
						(AppContext.getSelectedProduct().getCheckedOutProduct().getTaxId().length()>0)) {
					taxString=AppContext.getSelectedProduct().getCheckedOutProduct().getTaxId();
				}
				requestHM.put("tax_rule_id",taxString);
				requestHM.put("product_pricing_id", AppContext.getSelectedProduct().getSelectedPricingOption().getPricingId());
				requestHM.put("product_id", AppContext.getSelectedProduct().getProductID());
				requestHM.put("email_id", AppConstants.urlEncodedString(AppContext.getSelectedProduct().getCheckedOutProduct().getEmailId()));
				requestHM.put("instagram_name", AppConstants.urlEncodedString(AppContext.getSelectedProduct().getCheckedOutProduct().getInstagramName()));
				requestHM.put("user_address_id", mAdapter.getSelectedAddress().get("user_address_id"));
				// The ArrayList of option ids becomes a JSON array when the map is turned into a
				// JSONObject below.
				requestHM.put("product_option_ids", getProductOptionsIdArray());
				Log.e("REQUEST", requestHM.toString());
				
				JSONArray earray = new JSONArray();
                ArrayList<HashMap<String, String>> productsArray=AppContext.getSelectedProduct().getCheckedOutProduct().getProductsArray();
                // Each checked-out product entry becomes one media_data object. Its feature_image
                // goes in as media_code, its caption and feature_image_name are URL-encoded, and
                // the image type is fixed to image/jpeg.
                for (int i=0; i<productsArray.size();i++) {
                	
                    HashMap<String, String> hashMap = productsArray.get(i);

                    HashMap<String, String> mediaDataMap = new HashMap<String, String>();
                    mediaDataMap.put("media_code", hashMap.get("feature_image"));
                    mediaDataMap.put("post_caption", AppConstants.urlEncodedString(hashMap.get("caption")));
                    mediaDataMap.put("image_name", AppConstants.urlEncodedString(hashMap.get("feature_image_name")));
                    mediaDataMap.put("image_type", "image/jpeg");

                    earray.put(new JSONObject(mediaDataMap));

                }

				requestHM.put("media_data", earray);
				String reqString = new JSONObject(requestHM).toString();
				webservice.postRequest(reqString, webservice.new WebResultsHandler() {

					@Override
					protected void onWebSuccess(final String response, Integer tag) {
						Log.e("app_purchase RESPONSE:", response);
						// The progress dialog is hidden on both the success and the failure path.
						mBaseActivity.hideProgressDialog();
						if ((response != null) && (response.length() > 0)) {
							parseCheckoutResponse(response);
						} else {
							mBaseActivity.showDismissiveAlerts("Invalid response.", false);
						}
					}

					@Override
					protected void onWebFailure(final String error, Integer tag) {

						mBaseActivity.showDismissiveAlerts(error, false);
						mBaseActivity.hideProgressDialog();
					}
				});
			} else {
				mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
			}
		}
		
	/**
	 * Collects the id of each selected product option in list order. An empty selection gives an
	 * empty list, which is sent as an empty array.
	 */
	private ArrayList<String> getProductOptionsIdArray(){
		ArrayList<String> optionIdArray=new ArrayList<>();
		ArrayList<ProductOption> optionsArray=AppContext.getSelectedProduct().getSelectedProductOptionsArray();
		for(ProductOption productOption:optionsArray){
			optionIdArray.add(productOption.getProductOptionId());
		}
		Log.e("OPTIONS",optionIdArray.toString());
		return optionIdArray;
	}

	/**
	 * Function to post request to get addresses
	 */
	private void postRequestToGetAddresses() {
		
		// Same guard as the other requests: when offline, only an alert is shown, and no request
		// or progress dialog is started.
		if (mBaseActivity.isInternetConnected) {

			mBaseActivity.showProgressDialog("Loading Addresses...");

			AppWebService webservice = new AppWebService(
                    "https://www.shopfront.example/api/v1//user/addresses",
					0, false, true, "",
					true);

			HashMap<String, Object> requestHM = new HashMap<String, Object>();
			// Only the current user's id is sent, and parseAddresses reads the addresses array
			// from the reply.
			requestHM.put("user_id", AppContext.getCurrentUser().getmUserID());
			String reqString = new JSONObject(requestHM).toString();
			webservice.postRequest(reqString, webservice.new WebResultsHandler() {

				@Override
				protected void onWebSuccess(final String response, Integer tag) {
					Log.e("addresses RESPONSE", response);
					mBaseActivity.hideProgressDialog();
					if ((response != null) && (response.length() > 0)) {
						parseAddresses(response);
					} else {
						mBaseActivity.showDismissiveAlerts("Invalid response.", false);
					}
				}

				@Override
				protected void onWebFailure(final String error, Integer tag) {

					mBaseActivity.showDismissiveAlerts(error, false);
					mBaseActivity.hideProgressDialog();
					Log.e("Response", error);
				}
			});
		} else {
			mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
		}
	}
	
	/**
	 * Function to post request to get TaxRule
	 */

	
		private void postRequestToGetTaxRule(final String userAddressId) {
			
			if (mBaseActivity.isInternetConnected) {

				mBaseActivity.showProgressDialog("Loading Tax Rule...");

				AppWebService webservice = new AppWebService(
                        "https://www.shopfront.example/api/v1//tax/calculate",
						0, false, true, "",
						true);

				HashMap<String, Object> requestHM = new HashMap<String, Object>();
				// Tax is computed from the taxable amount, not the total. userAddressId comes
				// either from a tapped row or from the new-address preselection.
				requestHM.put("amount", AppContext.getSelectedProduct().getCheckedOutProduct().getTaxableAmount());
				requestHM.put("address_id", userAddressId);
				String reqString = new JSONObject(requestHM).toString();
				Log.e("Request", reqString);
				webservice.postRequest(reqString, webservice.new WebResultsHandler() {

					@Override
					protected void onWebSuccess(final String response, Integer tag) {
						Log.e("/tax/calculate RESPONSE", response);
						mBaseActivity.hideProgressDialog();
						if ((response != null) && (response.length() > 0)) {
							parseTaxRule(response);
						} else {
							mBaseActivity.showDismissiveAlerts("Invalid response.", false);
						}
					}

					@Override
					protected void onWebFailure(final String error, Integer tag) {

						mBaseActivity.showDismissiveAlerts(error, false);
						mBaseActivity.hideProgressDialog();
						Log.e("Response", error);
					}
				});
			} else {
				mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
			}
		}
		
		

    /**
     * All three parse methods handle replies the same way. Status counts as success only when it
     * is present and equal to 1. Otherwise, error_code 1000 logs the session out with the message,
     * and any other code shows the message. For example,
     * {"status":0,"error_code":1000,"message":"x"} calls sessionLogOut("x").
     */
    private void parseAddresses(final String responseString) {

        JSONObject jsonObject = null;

		Boolean status = false;
		String message = "Failed to fetch addresses.";

        try {

            jsonObject = new JSONObject(responseString);


            if (jsonObject.isNull("status")) {
                status = false;
            } else if (jsonObject.getInt("status") == 1) {
                status = true;
            } else {
                status = false;
            }

            if (jsonObject.isNull("message")) {
                message = "Failed to fetch addresses.";
            } else {
                message = jsonObject.getString("message");
            }

        } catch (JSONException e) {

            // This is reached when the reply is not JSON, so jsonObject stays null, or when status
            // is not a number, so message keeps its default. Both cases end in the failure branch
            // below.
            e.printStackTrace();

        }
        if (!status) {

            Integer errorCode = 0;
            try {
                if (jsonObject != null) {
                    errorCode = jsonObject.getInt("error_code");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only code 1000 ends the session. A missing error_code throws, is logged, and leaves
            // 0, so the alert path runs.
            if (errorCode == 1000) {

                mBaseActivity.sessionLogOut(message);

            } else {

                mBaseActivity.showDismissiveAlerts(message, false);
            }

        } else {
			if (jsonObject != null) {
				
				
				try {
					JSONArray addressJSONList=jsonObject.getJSONArray("addresses");
					
					for(int i=0;i < addressJSONList.length();i++){
						HashMap<String, String> addressMap= new HashMap<>();
						
						JSONObject addressObject=(JSONObject) addressJSONList.get(i);
						
						// Every field is stored, with null turned into an empty string, so lookups
						// of these keys, such as user_address_id, never return null.
						addressMap.put("user_address_id", addressObject.isNull("user_address_id") ? "" : addressObject.getString("user_address_id"));
						addressMap.put("first_name", addressObject.isNull("first_name") ? "" : addressObject.getString("first_name"));
						addressMap.put("last_name", addressObject.isNull("last_name") ? "" : addressObject.getString("last_name"));
						addressMap.put("address1", addressObject.isNull("address1") ? "" : addressObject.getString("address1"));
						addressMap.put("address2", addressObject.isNull("address2") ? "" : addressObject.getString("address2"));
						addressMap.put("city", addressObject.isNull("city") ? "" : addressObject.getString("city"));
						addressMap.put("state_id", addressObject.isNull("state_id") ? "" : addressObject.getString("state_id"));
						addressMap.put("state_name", addressObject.isNull("state_name") ? "" : addressObject.getString("state_name"));
						addressMap.put("country_id", addressObject.isNull("country_id") ? "" : addressObject.getString("country_id"));
						addressMap.put("country_name", addressObject.isNull("country_name") ? "" : addressObject.getString("country_name"));
						
						mAddressList.add(addressMap);
						
					}
				} catch (JSONException e) {
					// A malformed entry stops the loop, but the addresses parsed before it are
					// kept and still shown.
					e.printStackTrace();
				}

                        // The adapter's own list sets the row count, so it is cleared and refilled
                        // from mAddressList. getView then indexes mAddressList by the same
                        // positions.
                        mAdapter.clear();
                        mAdapter.addAll(mAddressList);
                        mAddressListView.setAdapter(mAdapter);

                        // Preselect the address that was just added, if any
                        for (HashMap<String, String> addressMap : mAddressList) {

                            // The first address whose id matches the one AppBaseActivity reports
                            // as new becomes selected and gets a tax request. With no match, the
                            // selection is left as it was.
                            if (addressMap.get("user_address_id").equals(AppBaseActivity.getNewAddressId())) {
                                mAdapter.setSelectedAddress(addressMap);
                                postRequestToGetTaxRule(AppBaseActivity.getNewAddressId());
                                break;
                            }
                        }

					
					// Redraws the rows so the check image reflects any preselection.
					mAdapter.notifyDataSetChanged();
			}
		}

    }


    /**
     * On success, stores tax_details.tax_id and total_amount on the checked-out product, each as
     * an empty string when null. Checkout then sends that total, and the balance check compares
     * against it.
     */
    private void parseTaxRule(final String responseString) {

        JSONObject jsonObject = null;

        Boolean status = false;
        String message = "Failed to get Tax rule.";

        try {

            jsonObject = new JSONObject(responseString);


            if (jsonObject.isNull("status")) {
                status = false;
            } else if (jsonObject.getInt("status") == 1) {
                status = true;
            } else {
                status = false;
            }

            if (jsonObject.isNull("message")) {
                message = "Failed to get Tax rule.";
            } else {
                message = jsonObject.getString("message");
            }

        } catch (JSONException e) {

            e.printStackTrace();

        }
        // When the response was not valid JSON nothing is changed, and the failure is shown.
        if (jsonObject != null) {
		
			if (!status) {

				Integer errorCode = 0;
				try {
					errorCode = jsonObject.getInt("error_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (errorCode == 1000) {

					mBaseActivity.sessionLogOut(message);

				} else {

					mBaseActivity.showDismissiveAlerts(message, false);
				}

			} else {

			    try {
					// A missing tax_details object is only logged, which leaves the previous tax
					// id and total in place.
					JSONObject taxJsonObj=jsonObject.getJSONObject("tax_details");
					AppContext.getSelectedProduct().getCheckedOutProduct().setTaxId(taxJsonObj.isNull("tax_id") ? "" : taxJsonObj.getString("tax_id"));
					AppContext.getSelectedProduct().getCheckedOutProduct().setTotalAmount(taxJsonObj.isNull("total_amount") ? "" : taxJsonObj.getString("total_amount"));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		} else {
			mBaseActivity.showDismissiveAlerts(message, false);
		}
    }
    
    /**
     * Unlike the other parse methods, this one uses "Checkout Failed." when the reply fails to
     * parse or has no message. A status equal to the empty string counts as failure.
     */
    private void parseCheckoutResponse(final String responseString) {

        JSONObject jsonObject = null;

		Boolean status = false;
		String message = null;

        try {

			jsonObject = new JSONObject(responseString);

			if (jsonObject.isNull("status")) {
				status = false;
			} else if (jsonObject.get("status").equals("")) {
                status = false;
            } else if (jsonObject.getInt("status") == 1) {
				status = true;
			} else {
				status = false;
			}

			if (jsonObject.isNull("message")) {
				message = "Checkout Failed.";
			} else {
				message = jsonObject.getString("message");
			}

		} catch (JSONException e) {
			message = "Checkout Failed.";
            e.printStackTrace();

        }
        if (!status) {

            Integer errorCode = 0;
            try {
                if (jsonObject != null) {
                    errorCode = jsonObject.getInt("error_code");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (errorCode == 1000) {

                mBaseActivity.sessionLogOut(message);

            } else {

                mBaseActivity.showDismissiveAlerts(message, false);
            }

        } else {
		if (jsonObject != null) {
			
			try {
				
				// A null igcoins_balance becomes an empty string, and the action bar balance is
				// then refreshed from the stored value.
				AppContext.getCurrentUser().setmCoinsBalance(jsonObject.isNull("igcoins_balance") ? "" : jsonObject.getString("igcoins_balance"));
				AppConstants.setActionBarBalance(AppContext.getCurrentUser().getmCoinsBalance(),
						getActivity());
				
				displayCheckOutDoneFragment(jsonObject.isNull("purchase_number") ? "" : jsonObject.getString("purchase_number"));

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
    }

    }
    
    /**
     * Opens the confirmation screen on the tab_a_identifier stack with the purchase number, which
     * is empty when the reply had none.
     */
    private void displayCheckOutDoneFragment(String purchaseNo){
    	AppCheckOutDoneFragment checkOutDoneFragment=new AppCheckOutDoneFragment();
        checkOutDoneFragment.setPurchaseNo(purchaseNo);
    	mActivity.pushFragments("tab_a_identifier", checkOutDoneFragment, true,true);

    }
    
    
  /*-----------Button ClickListener----------*/


    private View.OnClickListener newAddressClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// Country and state choices are reset so the new-address form opens with neither
        	// selected.
        	AppContext.setSelectedCountry(null);
        	AppContext.setSelectedState(null);
        	AppNewAddressFragment addressFragment=new AppNewAddressFragment();
        	mActivity.pushFragments("tab_a_identifier", addressFragment, true,true);
        }
    };
    

    private View.OnClickListener checkOutClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	
            // Commas are stripped because Float.parseFloat rejects grouping separators, so
            // 1,250.50 becomes 1250.50.
            String coinsBalance = AppContext.getCurrentUser().getmCoinsBalance().replace(",", "");
            String productPrice=AppContext.getSelectedProduct().getCheckedOutProduct().getTotalAmount();

            // The total may already include tax from the last tax/calculate response. With a
            // balance of 1250.50 and a total of 1300, the alert is shown and no request is sent.
            // An empty balance or total (null from the server) counts as 0.
            if(Float.parseFloat(coinsBalance.length() > 0 ? coinsBalance : "0") < Float.parseFloat(productPrice.length() > 0 ? productPrice : "0")){
                new AlertDialog.Builder(getActivity())
                        .setTitle("ElroLix")
                        .setMessage("No sufficient balance. Balance should be atleast $"+ AppConstants.formatNumbersForCommasAndDecimal(productPrice) + ".")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            	// OK switches to tab 2 through setCurrentTab and tabClicked with
                            	// tab_c_identifier, while Cancel only closes the dialog.
                            	mActivity.setCurrentTab(2);
                            	mActivity.tabClicked("tab_c_identifier");

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {  }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } else {
                // Checkout needs a selection, which is set either by a tap on a row or by the
                // new-address preselection.
                if  (mAdapter.getSelectedAddress() != null) {
                    postRequestToCheckout();
                } else {
                    mBaseActivity.showDismissiveAlerts("Please select any address or add a new one.", false);
                }

            }

        }
    };
    
    

    /**
     * Adds nothing beyond the superclass, since the address request is made from onCreateView.
     */
    @Override
    public void onResume()
    {
        super.onResume();// Always call the superclass method first

      
    }

}
