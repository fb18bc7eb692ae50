/*
 * Shows the conversation messages for the selected product's vendor and lets the user post new
 * ones. onCreateView sets the action bar title, builds the list with its ContactMeAdapter and a
 * swipe-to-refresh layout, then requests the messages; each swipe repeats that request. Responses
 * are parsed into mMessageArray, a list of string maps shared with the adapter, and after each
 * change the adapter's rows are rebuilt from getListRowArray. Profile pictures named in the
 * messages go through downloadImage, which stores fetched bitmaps with DisplayImage and rebuilds
 * the list again. The adapter calls sendMessage back, which posts a message and appends the
 * returned one to the list.
 */
package com.elrolix.igshoutoutapp.products;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.DisplayImage;
import com.elrolix.igshoutoutapp.ds.Size;
import com.elrolix.igshoutoutapp.utils.AppWebService;
import com.elrolix.igshoutoutapp.utils.CustomSwipeRefreshActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppContactMeFragment extends BaseFragment implements
		ContactMeAdapter.ContactMeAdapterCallback {

	ListView mListView;
	AppBaseActivity mBaseActivity;
	ContactMeAdapter mAdapter;
	/**
	 * One map per message, keyed by JSON field names. The same list object goes to the adapter in
	 * onCreateView and again through setMessageArray, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	ArrayList<HashMap<String, String>> mMessageArray;
	ArrayList<HashMap<String, String>> mProfileArray;
	AppContext mContext;

	LayoutInflater mInflater;
	private CustomSwipeRefreshActivity swipeRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = mInflater
				.inflate(R.layout.contact_me_fragment_layout, null);
		mContext = (AppContext) getActivity().getApplicationContext();
		mBaseActivity = (AppBaseActivity) getActivity();

		mMessageArray = new ArrayList<HashMap<String, String>>();
		mProfileArray = new ArrayList<HashMap<String, String>>();

		// Capitalises only the first letter of the vendor name and keeps the rest as is: "acme
		// shop" becomes "Acme shop", a one-letter name "a" becomes "A", and an empty name leaves
		// the title empty.
		String vendorName = "";
		
		if(AppContext.getSelectedProduct().getVendorName().length() > 0)
			vendorName = AppContext.getSelectedProduct().getVendorName()
				.substring(0, 1).toUpperCase();
		
		if(AppContext.getSelectedProduct().getVendorName().length() > 1)
			vendorName +=AppContext.getSelectedProduct().getVendorName()
						.substring(1);
		

		AppConstants.addActionBarWithBalanceOnly(getActivity().getActionBar(),
				mActivity);

		AppConstants.setActionBarTitle(vendorName, getActivity());

		mListView = (ListView) view.findViewById(R.id.id_listview);

		// mMessageArray is still empty here, so the adapter starts with a single row item, ["0"].
		mAdapter = new ContactMeAdapter(mContext, 0, getListRowArray(),
				mMessageArray);
		mAdapter.setCallBack(this);
		mListView.setAdapter(mAdapter);

		swipeRefreshLayout = (CustomSwipeRefreshActivity) view
				.findViewById(R.id.id_swipe_refresh_layout);
		swipeRefreshLayout.setColorScheme(R.color.orange_color,
				R.color.light_blue, R.color.orange_color, R.color.light_blue);

		swipeRefreshLayout.setView(mListView);

		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {

						postRequestToGetMessages();

					}
				});

		// Initial load; the same request runs on every pull-to-refresh.
		postRequestToGetMessages();

		return view;
	}

	/**
	 * Method to create array for rows of the listview
	 */
	private ArrayList<String> getListRowArray() {
		// Returns the strings "0" to "n", one more than the number of messages: with 3 messages it
		// yields "0","1","2","3". This list is given to the adapter as its row items, alongside
		// the message array.
		ArrayList<String> detailArray = new ArrayList<String>();

		for (int i = 0; i < mMessageArray.size()+1; i++) {
			detailArray.add(String.valueOf(i));
		}

		return detailArray;
	}

	/**
	 * Posts the vendor id as user_id and the product id inside a "filters" object, as
	 * {"user_id":..., "filters":{"product_id":...}}. The refresh indicator is switched off on
	 * success, on failure and when offline, so a pull-to-refresh stops in each outcome; the
	 * progress dialog is hidden in both web callbacks.
	 */
	private void postRequestToGetMessages() {

		if (mBaseActivity.isInternetConnected) {

			mBaseActivity.showProgressDialog("Loading Messages...");

			String url = "https://api.sample-vendor.example/api/v1//conversations/details";

			AppWebService webservice = new AppWebService(url, 0, false, true,
					"", true);

			// Create request json
			HashMap<String, Object> requestHM = new HashMap<String, Object>();

			requestHM.put("user_id", AppContext.getSelectedProduct()
					.getVendorId());

			HashMap<String, String> filterMap = new HashMap<String, String>();
			filterMap.put("product_id", AppContext.getSelectedProduct()
					.getProductID());

			requestHM.put("filters", new JSONObject(filterMap));

			String reqString = new JSONObject(requestHM).toString();

			webservice.postRequest(reqString, webservice.new WebResultsHandler() {

				@Override
				protected void onWebSuccess(String response, Integer tag) {
					Log.e("Response", response);

					mBaseActivity.hideProgressDialog();

					// A null or empty body is reported as invalid instead of being parsed.
					if (response != null && response.length() > 0)
						parseMessages(response);
					else
						mBaseActivity.showDismissiveAlerts(
								"Invalid response.", false);

					swipeRefreshLayout.setRefreshing(false);
				}

				@Override
				protected void onWebFailure(String error, Integer tag) {
					mBaseActivity.showDismissiveAlerts(error, false);

					mBaseActivity.hideProgressDialog();

					swipeRefreshLayout.setRefreshing(false);

					Log.e("Response", error);
				}
			});
		} else {
			mBaseActivity.showDismissiveAlerts(
					"Internet connection seems to be offline", false);

			swipeRefreshLayout.setRefreshing(false);
		}

	}

	/**
	 * status is true only when "status" is present, non-null and equal to 1. A body that fails to
	 * parse leaves jsonObject null, status false and the default failure message.
	 */
	private void parseMessages(String response) {

		JSONObject jsonObject = null;

		Boolean status = false;

		String message = "Failed to fetch Messages.";

		try {
			jsonObject = new JSONObject(response);

			if (jsonObject.isNull("status"))
				status = false;
			else if (jsonObject.getInt("status") == 1)
				status = true;
			else
				status = false;

			if (jsonObject.isNull("message"))
				message = "Failed to fetch Messages.";
			else
				message = jsonObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// error_code 1000 ends the session through sessionLogOut with the server message; any
		// other code, or none (errorCode stays 0), only shows an alert.
		if (!status) {

			Integer errorCode = 0;

			try {
				if (jsonObject != null)
					errorCode = jsonObject.getInt("error_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (errorCode == 1000)
				mBaseActivity.sessionLogOut(message);

			else
				mBaseActivity.showDismissiveAlerts(message, false);
		} else {

			if (jsonObject != null) {
				try {

					// getJSONObject throws if "user_profile" is absent, which skips the clear and
					// the refill below; the list is still rebuilt afterwards from the unchanged
					// messages.
					JSONObject profileJSON = jsonObject
							.getJSONObject("user_profile");

					// Cleared before refilling so each refresh replaces the earlier messages
					// instead of appending to them.
					mMessageArray.clear();

					JSONArray messageJSONList = jsonObject
							.getJSONArray("conversations_list");

					for (int i = 0; i < messageJSONList.length(); i++) {
						HashMap<String, String> messageMap = new HashMap<String, String>();
						JSONObject messageObject = (JSONObject) messageJSONList
								.get(i);
						// Each field is copied as a string. A JSON null or an absent key is stored
						// as "", so every key exists in the map with a non-null value.
						messageMap
								.put("c_status",
										messageObject.isNull("c_status") ? ""
												: messageObject
														.getString("c_status"));
						messageMap
								.put("conversation_thread_id",
										messageObject
												.isNull("conversation_thread_id") ? ""
												: messageObject
														.getString("conversation_thread_id"));
						messageMap
								.put("created",
										messageObject.isNull("created") ? ""
												: messageObject
														.getString("created"));
						messageMap
								.put("is_read",
										messageObject.isNull("is_read") ? ""
												: messageObject
														.getString("is_read"));
						messageMap
								.put("is_supervendor_offer",
										messageObject
												.isNull("is_supervendor_offer") ? ""
												: messageObject
														.getString("is_supervendor_offer"));
						messageMap
								.put("message",
										messageObject.isNull("message") ? ""
												: messageObject
														.getString("message"));
						messageMap
								.put("meta_description",
										messageObject
												.isNull("meta_description") ? ""
												: messageObject
														.getString("meta_description"));
						messageMap
								.put("order_id",
										messageObject.isNull("order_id") ? ""
												: messageObject
														.getString("order_id"));
						messageMap
								.put("product_id",
										messageObject.isNull("product_id") ? ""
												: messageObject
														.getString("product_id"));
						messageMap
								.put("product_pic",
										messageObject.isNull("product_pic") ? ""
												: messageObject
														.getString("product_pic"));
						messageMap
								.put("recipient_user_id",
										messageObject
												.isNull("recipient_user_id") ? ""
												: messageObject
														.getString("recipient_user_id"));
						messageMap
								.put("recipient_username",
										messageObject
												.isNull("recipient_username") ? ""
												: messageObject
														.getString("recipient_username"));
						messageMap
								.put("t_status",
										messageObject.isNull("t_status") ? ""
												: messageObject
														.getString("t_status"));
						messageMap
								.put("thread_author_id",
										messageObject
												.isNull("thread_author_id") ? ""
												: messageObject
														.getString("thread_author_id"));
						messageMap
								.put("title",
										messageObject.isNull("title") ? ""
												: messageObject
														.getString("title"));
						messageMap
								.put("user_conversation_id",
										messageObject
												.isNull("user_conversation_id") ? ""
												: messageObject
														.getString("user_conversation_id"));

						String userName = messageObject.isNull("username") ? ""
								: messageObject.getString("username");

						messageMap.put("username", userName);

						// Each conversation's profile is looked up by its "username" in the
						// "user_profile" object. A username with no entry gets the default picture.
						JSONObject userProfile = profileJSON
								.optJSONObject(userName);

						String profilePicUrl = userProfile == null || userProfile.isNull("profile_pic") ? ""
								: userProfile.getString("profile_pic");
						
						messageMap.put("profile_pic", profilePicUrl);

						// Requested once per message, so N messages with pictures can trigger up
						// to N list rebuilds.
						downloadImage(profilePicUrl);

						mMessageArray.add(messageMap);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs even after a JSONException, so rows parsed before a bad entry are still
				// shown.
				mAdapter.clear();
				mAdapter.addAll(getListRowArray());

				mListView.setAdapter(mAdapter);
				mAdapter.setMessageArray(mMessageArray);
				mAdapter.notifyDataSetChanged();

			}
		}
	}

	/**
	 * Method to download profile pic
	 */
	private void downloadImage(final String imageURL) {
		// Empty URLs, such as a username with no profile entry, are skipped, so nothing is fetched
		// or stored for them.
		if (imageURL == null || imageURL.length() == 0)
			return;

		DisplayImage tempImage = new DisplayImage();
		// If DisplayImage already returns a bitmap for this URL, no download starts and the list
		// is only redrawn.
		Bitmap cachedBitmap = tempImage.getImageBitmap(imageURL);

		if (cachedBitmap != null) {
			mAdapter.clear();
			mAdapter.addAll(getListRowArray());

			mListView.setAdapter(mAdapter);
			mAdapter.setMessageArray(mMessageArray);
			mAdapter.notifyDataSetChanged();
		}

		else {
			// Otherwise the picture is downloaded at the app's thumbnail size on the shared
			// thread-pool executor, so several pictures can load in parallel. onPostExecute runs
			// on the main thread, where the adapter may be touched.
			new AppConstants.ImageDownload(new Size(AppContext.thumbWidth,
					AppContext.thumbHeight)) {
				@Override
				protected void onPostExecute(Bitmap result) {

					// A failed download (null bitmap) changes nothing.
					if (result != null) {

						DisplayImage newImage = new DisplayImage();
						// The existing row for this URL is deleted before the new bytes are
						// inserted, so a re-download replaces the stored image.
						newImage.deleteRowForImageUrl(imageURL);
						newImage.setImageUrl(imageURL);
						newImage.setImage(AppConstants.getImageByteArray(result));
						newImage.insert();

						mAdapter.clear();
						mAdapter.addAll(getListRowArray());

						mListView.setAdapter(mAdapter);
						mAdapter.setMessageArray(mMessageArray);
						mAdapter.notifyDataSetChanged();

					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL);

		}

	}

	/**
	 * Called by the adapter through ContactMeAdapterCallback; an empty string only raises an alert
	 * and sends nothing.
	 */
	@Override
	public void sendMessage(String message) {

		if (message.length() == 0)
			mActivity.showDismissiveAlerts("Cannot send empty message!", false);
		else
			postRequestToSendMessage(message);
	}

	/**
	 * Sends the current user as sender and the vendor as recipient for the selected product, with
	 * the text URL-encoded before it goes into the JSON body. Unlike the message fetch, this
	 * request never touches the swipe indicator.
	 */
	private void postRequestToSendMessage(String message) {

		if (mBaseActivity.isInternetConnected) {

			mBaseActivity.showProgressDialog("Sending Messages...");

			String url = "https://api.sample-vendor.example/api/v1//conversations/send_order_message";

			AppWebService webservice = new AppWebService(url, 0, false, true,
					"", true);

			// Create request json
			HashMap<String, Object> requestHM = new HashMap<String, Object>();

			requestHM.put("user_id", AppContext.getCurrentUser().getmUserID());
			requestHM.put("recipient_user_id", AppContext.getSelectedProduct()
					.getVendorId());
			requestHM.put("message", AppConstants.urlEncodedString(message));
			requestHM.put("product_id", AppContext.getSelectedProduct()
					.getProductID());

			String reqString = new JSONObject(requestHM).toString();

			webservice.postRequest(reqString, webservice.new WebResultsHandler() {

				@Override
				protected void onWebSuccess(String response, Integer tag) {
					Log.e("Response", response);

					mBaseActivity.hideProgressDialog();

					if (response != null && response.length() > 0)
						parseSendMessageResponse(response);
					else
						mBaseActivity.showDismissiveAlerts(
								"Invalid response.", false);
				}

				@Override
				protected void onWebFailure(String error, Integer tag) {
					mBaseActivity.showDismissiveAlerts(error, false);

					mBaseActivity.hideProgressDialog();

					Log.e("Response", error);
				}
			});
		} else
			mBaseActivity.showDismissiveAlerts(
					"Internet connection seems to be offline", false);
	}

	/**
	 * Uses the same status, message and error_code handling as parseMessages, with "Message not
	 * sent" as the default text.
	 */
	private void parseSendMessageResponse(String response) {

		JSONObject jsonObject = null;

		Boolean status = false;

		String message = "Message not sent";

		try {
			jsonObject = new JSONObject(response);

			if (jsonObject.isNull("status"))
				status = false;
			else if (jsonObject.getInt("status") == 1)
				status = true;
			else
				status = false;

			if (jsonObject.isNull("message"))
				message = "Message not sent";
			else
				message = jsonObject.getString("message");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!status) {

			Integer errorCode = 0;

			try {
				if (jsonObject != null)
					errorCode = jsonObject.getInt("error_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (errorCode == 1000)
				mBaseActivity.sessionLogOut(message);

			else
				mBaseActivity.showDismissiveAlerts(message, false);
		} else {

			if (jsonObject != null) {
				try {
					// The sent message is read from message_ids.current_coversation and appended
					// at the end. Only message, created, username and profile_pic are kept, so
					// this map lacks the other keys that parseMessages fills.
					JSONObject messageIds = jsonObject
							.getJSONObject("message_ids");

					if (messageIds != null) {
						JSONObject conversation = messageIds
								.getJSONObject("current_coversation");

						if (conversation != null) {
							HashMap<String, String> messageMap = new HashMap<String, String>();

							messageMap
									.put("message",
											conversation.isNull("message") ? ""
													: conversation
															.getString("message"));
							messageMap
									.put("created",
											conversation.isNull("created") ? ""
													: conversation
															.getString("created"));
							messageMap
									.put("username",
											conversation.isNull("username") ? ""
													: conversation
															.getString("username"));

							String urlString=conversation.isNull("profile_pic") ? ""
									: conversation
											.getString("profile_pic");

							messageMap
									.put("profile_pic",
											urlString);
											
							downloadImage(urlString);

							mMessageArray.add(messageMap);

							// Rebuilds the rows so the list grows by one: with 3 earlier messages
							// the row items become "0" to "4".
							mAdapter.clear();
							mAdapter.addAll(getListRowArray());

							mListView.setAdapter(mAdapter);
							mAdapter.setMessageArray(mMessageArray);
							mAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
