/*
 * Shows one order and its message thread by posting the order id to a details endpoint and copying
 * the reply into the shared static Order: user and vendor ids, one large image URL and the
 * messages. It then rebinds the list adapter with one leading row plus one row per message. A
 * reply whose order_status is "completed" starts a second request for the published post; its
 * link, date, caption and thumbnail are written into the order, and the list is rebound with tag
 * 106. Sending messages and uploading images start from the adapter's callback methods. A picked
 * image returns only through the static setSelectedBitmap. Every image is first looked up in the
 * DisplayImage cache, and only a miss is downloaded on the thread pool and then stored back.
 */
package com.elrolix.igshoutoutapp.orders;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.DisplayImage;
import com.elrolix.igshoutoutapp.ds.Order;
import com.elrolix.igshoutoutapp.ds.Size;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one order's details and message thread. The order, the adapter and the picked file name
 * are static so that the static setSelectedBitmap can reach them from outside any instance.
 * orderObject must therefore be assigned before this fragment's view is created.
 */
public class AppOrdersDetailsFragment extends BaseFragment implements
		OrderDetailsAdapter.OrderDetailsAdapterCallback {

	/**
	 * The host activity, cast once per view creation. It supplies progress and alert dialogs, the
	 * isInternetConnected flag, session logout and startActivityForResult.
	 */
	AppBaseActivity mBaseActivity;
	AppContext mContext;
	ListView ordersListView;
	static OrderDetailsAdapter adapter;
	/**
	 * Rows of the adapter. Its entries are filler strings ("1", "i" or "String"+i, depending on
	 * which path filled it), so what each rebuild keeps in step is the count: one leading entry
	 * plus one per message in the order.
	 */
	ArrayList<String> orderArray;
	static Order orderObject;
	/**
	 * Name of the most recently picked image. It is sent, URL-encoded, as image_name by
	 * postRequestToUploadImage, and it starts empty.
	 */
	static String fileName = "";
	/**
	 * Set only while the re-upload dialog is open. While it is null, setSelectedBitmap stores the
	 * picked image without showing it anywhere.
	 */
	static ImageView upLoadImageForReload=null;
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A null root means no parent is attached, so layout parameters on the layout's root
		// element are not applied. The InflateParams lint warning is suppressed for this reason.
		View mFragmentView = inflater.inflate(R.layout.order_details_layout, null);
		mBaseActivity=(AppBaseActivity)getActivity();
		mContext=(AppContext)getActivity().getApplicationContext();
		// The list is seeded with one entry so the adapter has a single row to show before the
		// details reply arrives.
		orderArray=new ArrayList<String>();
		orderArray.add("1");

		ordersListView=(ListView)mFragmentView.findViewById(R.id.id_orders_details_listview);
		// Needs orderObject set and its status non-null. The exact, case-sensitive status text
		// picks the adapter tag: "Incomplete" gives 104, "Re-Upload" gives 105 and anything else
		// gives 0.
		if (orderObject.getStatus().equals("Incomplete")) {
			adapter = new OrderDetailsAdapter(mContext,
					0, orderArray, orderObject,
					104);
		} else if (orderObject.getStatus().equals("Re-Upload")) {
			adapter = new OrderDetailsAdapter(mContext,
					0, orderArray, orderObject,
					105);
		} else {
			adapter = new OrderDetailsAdapter(mContext,
					0, orderArray, orderObject,
					0);
		}
		// Registers this fragment so the adapter's actions reach sendOrderMessage, saveIncomplete,
		// getImageFromPhone, clickToReuploadPicture and viewOnInstagram.
		adapter.setCallBack(this);
		
		
		AppConstants.addActionBarWithBalanceOnly(
				getActivity().getActionBar(), mActivity);
		// A null title and an empty title both fall back to "My Order".
		if (orderObject.getTitle()!=null) {
			if (orderObject.getTitle().length() > 0) {
				AppConstants.setActionBarTitle(orderObject.getTitle(),
						mBaseActivity);
			} else {
				AppConstants.setActionBarTitle("My Order", mBaseActivity);
			}
		} else {
			AppConstants.setActionBarTitle("My Order", mBaseActivity);
		}
		
		// Check for deep link
		Intent intent = getActivity().getIntent();
		// When the launching intent carries a data URI, its full text is passed as campaign
		// parameters on the screen-view hit. Otherwise a plain hit is sent.
		Uri campaignData = intent.getData();
		Tracker t = mContext.getTracker(AppContext.TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true);
		// The screen name is set on the tracker before send so the hit below carries it.
		t.setScreenName("Order Details Screen");

		if (campaignData != null) {
			t.send(new HitBuilders.AppViewBuilder()
					.setCampaignParamsFromUrl(campaignData.toString()).build());
		} else {
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		// A fresh details request goes out on every view creation, and its reply rebuilds the list
		// from scratch.
		postRequestForOrderDetails();
		return mFragmentView;
	}

	/**
	 * Stores the file name and bitmap on the shared order whatever the tag is, so a later upload
	 * always sends the last pick. The incomplete tags (gallery or camera) redraw the adapter rows.
	 * The re-upload tags show the bitmap in the dialog's image view when that view is set. Any
	 * other tag only stores the image. orderObject must be non-null, and adapter must be too for
	 * the incomplete tags.
	 */
	public static void setSelectedBitmap(Bitmap gImage,String fName,int screenTag) {
		fileName = fName;
		orderObject.setUploadImage(gImage);
		if (screenTag==AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE||screenTag==AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE_CAMERA) {
			adapter.order = orderObject;
			adapter.notifyDataSetChanged();
		}else if (screenTag==AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD||screenTag==AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD_CAMERA) {
			if (upLoadImageForReload!=null) {
				upLoadImageForReload.setImageBitmap(gImage);
			}
		}
	}

	/**
	 * Leaves this screen through the base fragment's activity reference. It is used only after a
	 * successful upload.
	 */
	private void closeFragment() {
		mActivity.popFragments();
	}

	private void postRequestForOrderDetails() {
		// When offline, only an alert is shown: no progress dialog opens and no request is sent.
		if (mBaseActivity.isInternetConnected) {
			mBaseActivity.showProgressDialog("Loading Order Details...");
			final AppWebService webservice = new AppWebService(
					"https://www.app.example/api/v1/order/details", 0, false, true, "", true);
			HashMap<String, Object> requestHM = new HashMap<String, Object>();
			requestHM.put("order_id", orderObject.getOrderID());
			String reqString = new JSONObject(requestHM).toString();
			// parseOrderDetails runs on the reply first, and the same text is then parsed again
			// here only to read order_status. If the status is "completed", the progress dialog is
			// left open for postRequestForCompletedOrder to close. Every other outcome closes it
			// here.
			webservice.postRequest(
					reqString,
					webservice.new WebResultsHandler() {

						@Override
						protected void onWebSuccess(String response, Integer tag) {
							if (response != null && response.length() > 0) {
								parseOrderDetails(response);
								try {
									final JSONObject jsonObject = new JSONObject(
											response);
									if (jsonObject != null) {
										// A missing order_detail key makes getJSONObject throw,
										// and the catch below handles that by closing the dialog.
										final JSONObject detailObject = jsonObject
												.getJSONObject("order_detail");
										if (detailObject != null) {
											String status = "";
											if (detailObject.isNull("order_status")) {
												status = "";
											} else {
												status = detailObject
														.getString("order_status");
											}
											// For example, order_status "completed" with
											// network_media_id "m1" chains a request for "m1". A
											// null network_media_id sends an empty media id.
											if (status.equals("completed")) {
												String s_media_id="";
												if (!detailObject
														.isNull("network_media_id")) {
													s_media_id = detailObject
															.getString("network_media_id");
												}
												postRequestForCompletedOrder(s_media_id);
											} else {
												mBaseActivity
														.hideProgressDialog();
											}
										} else {
											mBaseActivity.hideProgressDialog();
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
									mBaseActivity.hideProgressDialog();
								}
							} else {
								mBaseActivity.showDismissiveAlerts(
										"Invalid response.", false);
								mBaseActivity.hideProgressDialog();
							}
						}

						@Override
						protected void onWebFailure(String error, Integer tag) {
							mBaseActivity.showDismissiveAlerts(error, false);
							mBaseActivity.hideProgressDialog();
						}
					});
		} else {
			mBaseActivity
					.showDismissiveAlerts(
							"Internet connection seems to be offline", false);
		}
	}



	/**
	 * Sends one message to the order's vendor. The text is URL-encoded before it goes into the
	 * JSON body. The user and vendor ids come from the order as last filled by parseOrderDetails.
	 */
	private void postRequestToSendMessage(String message) {
		if (mBaseActivity.isInternetConnected) {
			mBaseActivity.showProgressDialog("Sending Message...");
			final AppWebService webservice = new AppWebService(
					"https://www.app.example/api/v1/conversations/send_order_message", 0, false, true, "",
					true);
			HashMap<String, Object> requestHM = new HashMap<String, Object>();
			requestHM.put("user_id", orderObject.getUserID());
			requestHM.put("message", AppConstants.urlEncodedString(message));
			requestHM.put("order_id", orderObject.getOrderID());
			requestHM.put("recipient_user_id", orderObject.getVendorID());
			String reqString = new JSONObject(requestHM).toString();
			webservice.postRequest(
					reqString,
					webservice.new WebResultsHandler() {

						@Override
						protected void onWebSuccess(String response, Integer tag) {
							if (response != null && response.length() > 0) {
								parseMessages(response);
							} else {
								mBaseActivity.showDismissiveAlerts(
										"Invalid response.", false);
							}
							// The dialog is closed after parsing on both branches, so an empty
							// reply still clears it.
							mBaseActivity.hideProgressDialog();
						}

						@Override
						protected void onWebFailure(String error, Integer tag) {
							mBaseActivity.showDismissiveAlerts(error, false);
							mBaseActivity.hideProgressDialog();
						}
					});
		} else {
			mBaseActivity
					.showDismissiveAlerts(
							"Internet connection seems to be offline", false);
		}
	}

	/**
	 * Shared by the incomplete-order save and the re-upload dialog. Without a stored upload image
	 * it only alerts. Otherwise the bitmap is compressed to JPEG at quality 50 and Base64-encoded
	 * without line breaks, then posted with the picked file name and the caption.
	 */
	private void postRequestToUploadImage(String caption) {
		if (orderObject.getUploadImage()!=null) {
			if (mBaseActivity.isInternetConnected) {
				mBaseActivity.showProgressDialog("Loading...");
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				orderObject.getUploadImage().compress(
						Bitmap.CompressFormat.JPEG, 50, stream);
				byte[] image = stream.toByteArray();
				// Base64 output is plain ASCII, so building the String with the platform charset
				// keeps it unchanged.
				String img_str = new String(Base64.encodeBase64(image));
				final AppWebService webservice = new AppWebService(
						"https://www.app.example/api/v1/order/app_order_media_upsert", 0, false, true, "",
						true);
				HashMap<String, Object> requestHM = new HashMap<String, Object>();
				requestHM.put("user_id", orderObject.getUserID());
				requestHM.put("order_id", orderObject.getOrderID());
				requestHM.put("media_code", img_str);
				requestHM.put("image_type", "image/jpeg");
				requestHM.put("image_name", AppConstants.urlEncodedString(fileName));
				requestHM.put("post_caption", AppConstants.urlEncodedString(caption));
				String reqString = new JSONObject(requestHM).toString();
				webservice.postRequest(
						reqString,
						webservice.new WebResultsHandler() {

							@Override
							protected void onWebSuccess(String response,
									Integer tag) {
								// The reply counts as success only when "status" is exactly 1. A
								// missing "message" keeps the default text. If the reply is not
								// JSON at all, jsonObject stays null and status false, so
								// errorCode stays 0 and the default text is alerted.
								JSONObject jsonObject = null;
								Boolean status = false;
								Integer errorCode = 0;
								String message = "Could'nt upload image";
								try {
									jsonObject = new JSONObject(response);
									if (jsonObject.isNull("status")) {
										status = false;
									} else if (jsonObject.getInt("status") == 1) {
										status = true;
									} else {
										status = false;
									}
									if (jsonObject.isNull("message")) {
										message = "Could'nt upload image";
									} else {
										message = jsonObject.getString("message");
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (!status) {
									try {
										if (jsonObject != null) {
											errorCode = jsonObject
													.getInt("error_code");
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// Error code 1000 ends the session with the server's message
									// instead of alerting. For example,
									// {"status":0,"error_code":1000,"message":"x"} leads to
									// sessionLogOut("x").
									if (errorCode == 1000) {
										mBaseActivity.sessionLogOut(message);
									} else {
										mBaseActivity.showDismissiveAlerts(
												message, false);
									}
								} else {
									// On success the server's message is shown and the fragment is
									// popped. The progress dialog is still closed afterwards.
									mBaseActivity.showDismissiveAlerts(
											message, false);
									closeFragment();
								}
								mBaseActivity.hideProgressDialog();
							}

							@Override
							protected void onWebFailure(String error,
									Integer tag) {
								mBaseActivity.showDismissiveAlerts(error, false);
								mBaseActivity.hideProgressDialog();
							}
						});
			} else {
				mBaseActivity
						.showDismissiveAlerts(
								"Internet connection seems to be offline",
								false);
			}
		} else {
			mBaseActivity.showDismissiveAlerts("Please select an image to upload", false);
		}
	}

	/**
	 * Opens no progress dialog of its own. It is reached only from the details reply, whose dialog
	 * is still open, and both callbacks here close that dialog.
	 */
	private void postRequestForCompletedOrder(String mediaId) {
		if (mBaseActivity.isInternetConnected) {
			final AppWebService webservice = new AppWebService(
					"https://www.app.example/api/v1/order/get_completed_order", 0, false, true, "",
					true);
			HashMap<String, Object> requestHM = new HashMap<String, Object>();
			requestHM.put("media_id", mediaId);
			String reqString = new JSONObject(requestHM).toString();
			webservice.postRequest(
					reqString,
					webservice.new WebResultsHandler() {

						@Override
						protected void onWebSuccess(String response, Integer tag) {
							if (response != null && response.length() > 0) {
								parseOrderCompletedResponse(response);
							} else {
								mBaseActivity.showDismissiveAlerts(
										"Invalid response.", false);
							}
							mBaseActivity.hideProgressDialog();
						}

						@Override
						protected void onWebFailure(String error, Integer tag) {
							mBaseActivity.showDismissiveAlerts(error, false);
							mBaseActivity.hideProgressDialog();
						}
					});
		} else {
			mBaseActivity.showDismissiveAlerts(
					"Internet connection seems to be offline", false);
		}
	}

	/**
	 * Fills the order's link, completed date, caption and thumbnail URL from
	 * vendor_instagram_posts.data. It then rebinds the list with tag 106. created_time goes
	 * through Long.parseLong before formatting; a null one leaves the date empty.
	 */
	private void parseOrderCompletedResponse(String response) {
		// Same status, message and error_code handling as the upload reply, with its own default
		// message.
		JSONObject jsonObject = null;
		Boolean status = false;
		Integer errorCode = 0;
		String message = "Failed to get order completed details";
		try {
			jsonObject = new JSONObject(response);
			if (jsonObject.isNull("status")) {
				status = false;
			} else if (jsonObject.getInt("status") == 1) {
				status = true;
			} else {
				status = false;
			}
			if (jsonObject.isNull("message")) {
				message = "Failed to get order completed details";
			} else {
				message = jsonObject.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!status) {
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
			// Each nested object is fetched with getJSONObject, so a missing one throws partway
			// through. Fields set before that point stay on the order, but the list is not
			// rebound.
			if (jsonObject != null) {
				try {
					final JSONObject instaObject = jsonObject
							.getJSONObject("vendor_instagram_posts");
					final JSONObject dataObject = instaObject
							.getJSONObject("data");

					String link = "";
					if (dataObject.isNull("link")) {
						link = "";
					} else {
						link = dataObject.getString("link");
					}
					orderObject.setLink(link);

					String date = "";
					if (dataObject.isNull("created_time")) {
						date = "";
					} else {
						date = dataObject.getString("created_time");
					}
					// A non-empty created_time is parsed as a long and formatted by
					// AppConstants.formatDate. For example, "1400000000" becomes
					// formatDate(1400000000L).
					orderObject.setCompletedDate(date.length() > 0 ? AppConstants
							.formatDate(Long.parseLong(date)) : "");

					final JSONObject captionObject = dataObject
							.getJSONObject("caption");
					String caption = "";
					if (captionObject.isNull("text")) {
						caption = "";
					} else {
						caption = captionObject.getString("text");
					}
					orderObject.setCaption(caption);

					final JSONObject imagesObject = dataObject
							.getJSONObject("images");
					final JSONObject thumbNailObject = imagesObject
							.getJSONObject("thumbnail");
					String imageURL = "";
					if (thumbNailObject.isNull("url")) {
						imageURL = "";
					} else {
						imageURL = thumbNailObject.getString("url");
					}
					orderObject.setThumbnailURL(imageURL);
					// downloadThumbnailImage rebinds the list by itself on a cache hit or once the
					// download arrives. The rebind that follows here also applies tag 106 straight
					// away.
					downloadThumbnailImage(imageURL);
					adapter.clear();
					adapter.addAll(orderArray);
					adapter.order = orderObject;
					// The tag is set before setAdapter, so the rows rebuilt by this rebind are
					// drawn with 106.
					adapter.setTag(106);
					ordersListView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}  catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles the send-message reply with the same status, message and error_code rules as the
	 * other replies. On success it appends the new conversation entry to the order's messages,
	 * without reloading the whole thread.
	 */
	private void parseMessages(String response) {
		JSONObject jsonObject = null;
		Boolean status = false;
		Integer errorCode = 0;
		String message = "Message not sent";
		try {
			jsonObject = new JSONObject(response);
			if (jsonObject.isNull("status")) {
				status = false;
			} else if (jsonObject.getInt("status") == 1) {
				status = true;
			} else {
				status = false;
			}
			if (jsonObject.isNull("message")) {
				message = "Message not sent";
			} else {
				message = jsonObject.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!status) {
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
					final JSONObject messageIds = jsonObject.getJSONObject("message_ids");
					if (messageIds != null) {
						// The key is read exactly as the server spells it, "current_coversation".
						final JSONObject conversation = messageIds
								.getJSONObject("current_coversation");
						if (conversation != null) {
							orderObject.getMessagesArray().add(conversation);
							// This goes over every message again, not only the new one. Cached
							// avatars just trigger a redraw.
							downloadMessageImages();
							// Rebuilds the row count as one plus the message count. For example,
							// three earlier messages plus the new one give five entries: "1"
							// followed by four "i".
							orderArray.clear();
							orderArray.add("1");
							for (int i = 0; i < orderObject.getMessagesArray()
									.size(); i++) {
								orderArray.add("i");
							}
							adapter.clear();
							adapter.addAll(orderArray);
							adapter.order = orderObject;
							ordersListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Handles the details reply with the same status, message and error_code rules, then refills
	 * the order and the list.
	 */
	private void parseOrderDetails(String response) {
		JSONObject jsonObject = null;
		Boolean status = false;
		Integer errorCode = 0;
		String message = "Failed to get details";
		try {
			jsonObject = new JSONObject(response);
			if (jsonObject.isNull("status")) {
				status = false;
			} else if (jsonObject.getInt("status") == 1) {
				status = true;
			} else {
				status = false;
			}
			if (jsonObject.isNull("message")) {
				message = "Failed to get details";
			} else {
				message = jsonObject.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (!status) {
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
				// The list is emptied before parsing. If a key is missing, a JSONException leaves
				// it empty, while the adapter keeps showing its previous rows because it is not
				// rebound.
				orderArray.clear();
				try {
					final JSONObject order_detail = jsonObject.getJSONObject("order_detail");
					if (order_detail != null) {
						String u_id = "";
						// Null ids are stored as empty strings, and those are the values later
						// sent by postRequestToSendMessage and postRequestToUploadImage.
						if (order_detail.isNull("user_id")) {
							u_id = "";
						} else {
							u_id = order_detail.getString("user_id");
						}
						orderObject.setUserID(u_id);

						String v_id = "";
						if (order_detail.isNull("vendor_id")) {
							v_id = "";
						} else {
							v_id = order_detail.getString("vendor_id");
						}
						orderObject.setVendorID(v_id);

						final JSONArray postDetailsArray = order_detail
								.getJSONArray("post_details");
						// Only the first post_details entry is read. An empty array leaves the
						// large-image fields as they were.
						if (postDetailsArray.length() > 0) {
							final JSONObject detailsObject = postDetailsArray
									.getJSONObject(0);
							if (detailsObject != null) {
								String fileName = "";
								String imageURL = "";
								// The URL is cleared only when both keys are null. Otherwise
								// image_url and file_name are joined with no separator added: "a/"
								// and "b.jpg" give "a/b.jpg".
								if (detailsObject.isNull("file_name")
										&& detailsObject.isNull("image_url")) {
									orderObject.setLargeImageUrl("");
								} else {
									imageURL = detailsObject
											.getString("image_url");
									fileName = detailsObject
											.getString("file_name");
									orderObject.setLargeImageUrl(imageURL
											+ fileName);
									
								}
								// The flag is true exactly when a URL exists.
								// downloadOrderLargeImage clears it once a bitmap is found or the
								// download ends, whether or not it succeeded.
								if (orderObject.getLargeImageUrl().length() > 0) {
									orderObject.setHasLargeImage(true);
								} else {
									orderObject.setHasLargeImage(false);
								}
							}
						}
						final JSONArray msgsArray = order_detail
								.getJSONArray("message");
						// A new list replaces the old messages, so reloading never duplicates the
						// thread.
						orderObject.setMessagesArray(new ArrayList<JSONObject>());
						for (int i = 0; i < msgsArray.length(); i++) {
							final JSONObject mObject = msgsArray
									.getJSONObject(i);
							orderObject.getMessagesArray().add(mObject);
						}
						// The header entry goes in first, then one entry per message. Two messages
						// give ["1","String0","String1"].
						orderArray.add("1");
						// The downloads start before the rebind below. Their callbacks only call
						// notifyDataSetChanged on the static adapter, so they rely on the rebind
						// having happened by the time they finish.
						downloadOrderLargeImage();
						downloadMessageImages();
						adapter.clear();
						for (int i = 0; i < orderObject.getMessagesArray()
								.size(); i++) {
							orderArray.add("String" + i);
						}
						adapter.addAll(orderArray);
						adapter.order = orderObject;
						ordersListView.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * Does nothing when the URL is empty. On a cache hit the bitmap is set and the rows are
	 * redrawn at once. On a miss it downloads at the large size on the thread pool and stores the
	 * result with insert, without first deleting a row for that URL as the other two download
	 * methods do. A failed download sets the image to null.
	 */
	private void downloadOrderLargeImage() {
		if (orderObject.getLargeImageUrl().length() > 0) {
			DisplayImage tempImage = new DisplayImage();
			Bitmap cachedBitmap = tempImage.getImageBitmap(orderObject
					.getLargeImageUrl());
			if (cachedBitmap == null) {
				new AppConstants.ImageDownload(new Size(AppContext.largeWidth,
						AppContext.largeHeight)) {

					@Override
					protected void onPostExecute(Bitmap result) {
						orderObject.setHasLargeImage(false);
						if (result != null) {
							orderObject.setLargeOrderImage(result);
							DisplayImage newImage = new DisplayImage();
							newImage.setImageUrl(orderObject.getLargeImageUrl());
							newImage.setImage(AppConstants
									.getImageByteArray(result));
							newImage.insert();
							adapter.notifyDataSetChanged();
						} else {
							orderObject.setLargeOrderImage(null);
							adapter.notifyDataSetChanged();
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						orderObject.getLargeImageUrl());
			} else {
				orderObject.setLargeOrderImage(cachedBitmap);
				orderObject.setHasLargeImage(false);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * For each message with a non-empty profile_pic, a cached image only causes a redraw. A miss
	 * downloads at thumbnail size, replaces any cached row for that URL and redraws. A message
	 * without the profile_pic key throws inside its own try, so the loop goes on with the next
	 * message.
	 */
	private void downloadMessageImages() {
		if (orderObject.getMessagesArray().size() > 0) {
			for (final JSONObject message : orderObject.getMessagesArray()) {
				try {
					if (message.getString("profile_pic") != null
							&& message.getString("profile_pic").length() > 0) {
						DisplayImage tempImage = new DisplayImage();
						Bitmap cachedBitmap = tempImage.getImageBitmap(message
								.getString("profile_pic"));
						if (cachedBitmap == null) {
							new AppConstants.ImageDownload(new Size(AppContext.thumbWidth,
									AppContext.thumbHeight)) {

								@Override
								protected void onPostExecute(Bitmap result) {
									if (message != null) {
										if (result != null) {
											DisplayImage newImage = new DisplayImage();
											try {
												// Deleting before inserting keeps a single cached
												// row per URL.
												newImage.deleteRowForImageUrl(message.getString("profile_pic"));
												newImage.setImageUrl(message.getString("profile_pic"));
												newImage.setImage(AppConstants
														.getImageByteArray(result));
												newImage.insert(); 
											} catch (JSONException e) {
												e.printStackTrace();
											}
											
											adapter.notifyDataSetChanged();
										} else {
											adapter.notifyDataSetChanged();
										}
									}
								}
							}.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									message.getString("profile_pic"));
						} else {
							adapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Does nothing for a null or empty URL. A cache hit rebinds the list at once. A miss downloads
	 * at thumbnail size, replaces the cached row for that URL and then rebinds. A null download
	 * result leaves the list as it is.
	 */
	private void downloadThumbnailImage(final String imageURL) {
		if (imageURL != null && imageURL.length() != 0) {
			DisplayImage tempImage = new DisplayImage();
			Bitmap cachedBitmap = tempImage.getImageBitmap(imageURL);
			if (cachedBitmap != null) {
				adapter.clear();
				adapter.addAll(orderArray);
				adapter.order = orderObject;
				ordersListView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			} else {
				new AppConstants.ImageDownload(new Size(AppContext.thumbWidth,
						AppContext.thumbHeight)) {

					@Override
					protected void onPostExecute(Bitmap result) {
						if (result != null) {
							DisplayImage newImage = new DisplayImage();
							newImage.deleteRowForImageUrl(imageURL);
							newImage.setImageUrl(imageURL);
							newImage.setImage(AppConstants
									.getImageByteArray(result));
							newImage.insert();
							adapter.clear();
							adapter.addAll(orderArray);
							adapter.order = orderObject;
							ordersListView.setAdapter(adapter);
							adapter.notifyDataSetChanged();

						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageURL);
			}
		}
	}

	@Override
	public void sendOrderMessage(String getMsg) {
		postRequestToSendMessage(getMsg);
	}

	/**
	 * The text from the adapter is used as the upload caption.
	 */
	@Override
	public void saveIncomplete(String getMsg) {
		postRequestToUploadImage(getMsg);
	}

	@Override
	public void getImageFromPhone() {
		// Opens the gallery-or-camera chooser with the incomplete-order request code.
		selectFromDialog(AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE);
	}

	/**
	 * Opens the re-upload dialog. Save checks that an image is stored and that the caption is not
	 * blank after trimming, and the untrimmed caption is what gets sent. The dialog closes only
	 * when an upload starts. Tapping the feature text opens the chooser with the re-upload code.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void clickToReuploadPicture() {
		final View dialoglayout = mBaseActivity.getLayoutInflater().inflate(
				R.layout.order_details_reupload_layout, null);
		final TextView featureText = (TextView) dialoglayout
				.findViewById(R.id.id_image_feature_text);
		final EditText captionText = (EditText) dialoglayout
				.findViewById(R.id.id_order_caption);
		// Kept in the static field so that setSelectedBitmap can show the chosen image inside
		// this dialog.
		upLoadImageForReload = (ImageView) dialoglayout
				.findViewById(R.id.id_upload_image);
		final TextView saveText = (TextView) dialoglayout
				.findViewById(R.id.id_order_save);
		featureText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		captionText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		saveText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		@SuppressWarnings("deprecation")
		final AlertDialog builder = new AlertDialog.Builder(mBaseActivity)
				.create();
		builder.setView(dialoglayout);
		builder.show();
		saveText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (orderObject.getUploadImage()==null) {
					mBaseActivity.showDismissiveAlerts(
							"Please select an image", false);
				} else if (captionText.getText().toString().trim().length() == 0) {
					mBaseActivity.showDismissiveAlerts(
							"Please enter a caption", false);
				} else {
					postRequestToUploadImage(captionText.getText()
							.toString());
					builder.dismiss();
				}
			}
		});
		featureText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				selectFromDialog(AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD);
			}
		});
	}

	/**
	 * Gallery picks use gTag itself as the request code. Camera shots map gTag: the incomplete
	 * code becomes the incomplete-camera code, and any other value becomes the re-upload-camera
	 * code. Requests are started on the activity, so results go to the activity, not to this
	 * fragment.
	 */
	@SuppressLint("InflateParams")
	public void selectFromDialog(int gTag) {
		final View dialoglayout = mBaseActivity.getLayoutInflater().inflate(
				R.layout.upload_image_dialog, null);
		TextView useLibrary = (TextView) dialoglayout
				.findViewById(R.id.id_use_library);
		TextView takeCameraText = (TextView) dialoglayout
				.findViewById(R.id.id_take_from_camera);
		TextView cancelText = (TextView) dialoglayout
				.findViewById(R.id.id_cancel_text);
		useLibrary.setTypeface(AppContext.mHelveticaLTCondensedLight);
		takeCameraText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		cancelText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		@SuppressWarnings("deprecation")
		final AlertDialog builder = new AlertDialog.Builder(mBaseActivity)
				.create();
		builder.setView(dialoglayout);
		builder.show();
		useLibrary.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// call android default gallery
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				mBaseActivity.startActivityForResult(i, gTag);
				builder.dismiss();
			}
		});
		takeCameraText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The photo file is named "Pic" plus the current time in yyyyMMdd_HHmmss, in the
				// external storage root. The same name is recorded through
				// AppContext.setPictureFileName.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
				File photo = new File(Environment.getExternalStorageDirectory(),
						"Pic" + timeStamp + ".jpg");
				AppContext.setPictureFileName("Pic" + timeStamp + ".jpg");
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photo));

				// start the image capture Intent
				if (gTag==AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE) {
					mBaseActivity.startActivityForResult(cameraIntent,AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE_CAMERA);
				} else {
					mBaseActivity.startActivityForResult(cameraIntent,AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD_CAMERA);
				}
				builder.dismiss();
			}
		});
		cancelText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				builder.dismiss();
			}
		});
	}

	/**
	 * Opens the given URL with ACTION_VIEW, exactly as the adapter supplies it. If no app can
	 * handle the intent, startActivity throws ActivityNotFoundException.
	 */
	@Override
	public void viewOnInstagram(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

}
