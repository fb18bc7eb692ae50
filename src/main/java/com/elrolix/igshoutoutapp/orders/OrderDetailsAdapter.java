/*
 * Builds the rows of one order's detail list: position 0 is a header showing the order's title,
 * number, date, price and image, plus a section picked by mTag, and each later position shows one
 * entry of the order's message array. Text watchers copy what the user types in the header into
 * the shared fields userMessage and captionMessage. Taps forward those values, or plain requests,
 * to the OrderDetailsAdapterCallback. setCallBack must run before any of those taps, since every
 * click handler calls the callback directly. The item count must be at most the message count plus
 * one, or the message lookup goes out of range.
 */
package com.elrolix.igshoutoutapp.orders;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.DisplayImage;
import com.elrolix.igshoutoutapp.ds.Order;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsAdapter extends ArrayAdapter<String> {

	LayoutInflater mInflater;
	Integer mTag;
	Context mContext;

	/**
	 * Last text typed in the header's message box. The watcher below writes it and the send tap
	 * reads and resets it. It lives on the adapter, so it outlives any one header view.
	 */
	String userMessage = "";
	/**
	 * Last text typed in the caption box. It is only written when the header is built with tag
	 * 104.
	 */
	String captionMessage = "";
	/**
	 * The single order that the header and every message row read from.
	 */
	Order order;
	private OrderDetailsAdapterCallback callback;

	/**
	 * ordersList is not passed to ArrayAdapter, so the adapter starts with no items and its count
	 * comes from items added later through ArrayAdapter's own methods.
	 */
	public OrderDetailsAdapter(Context context, int textViewResourceId,
			ArrayList<String> ordersList, Order tOrder, Integer gTag) {

		super(context, textViewResourceId);
		mInflater = LayoutInflater.from(context);
		order = tOrder;
		mContext = context;
		mTag = gTag;
	}

	/**
	 * Takes effect only when rows are built again, for example after notifyDataSetChanged.
	 */
	public void setTag(Integer mTag) {
		this.mTag = mTag;
	}

	public void setCallBack(OrderDetailsAdapterCallback cBack) {
		callback = cBack;
	}

	/**
	 * Inflates a new row on every call and ignores convertView. The holder is local and is never
	 * stored as a tag, so it only groups the lookups for this one call.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view;
		ViewHolder holder = new ViewHolder();

		if (position == 0) {
			view = mInflater.inflate(R.layout.order_details_row_one, null);
			holder.mOrderCompletedLayout = (LinearLayout) view
					.findViewById(R.id.id_view_completed);
			holder.mOrderImage = (ImageView) view
					.findViewById(R.id.id_order_image);
			holder.mOrderName = (TextView) view
					.findViewById(R.id.id_order_name_text);
			holder.mOrderIDText = (TextView) view
					.findViewById(R.id.id_purchase_number_text);
			holder.mTimeDateText = (TextView) view
					.findViewById(R.id.id_time_date_text);
			holder.mPrice = (TextView) view.findViewById(R.id.id_price_text);
			holder.mMessageText = (EditText) view
					.findViewById(R.id.id_message_edit_text);
			holder.mSendMessage = (TextView) view
					.findViewById(R.id.id_send_message);
			holder.mProgressBar = (ProgressBar) view
					.findViewById(R.id.id_progress_bar);
			holder.mOrderImageFramelayout = (FrameLayout) view
					.findViewById(R.id.id_order_image_framelayout);
			holder.mOrderIncompleteLayout = (LinearLayout) view
					.findViewById(R.id.id_order_incomplete_layout);
			holder.mClickToReupload = (TextView) view
					.findViewById(R.id.id_order_click_to_reupload);
			holder.mCompletedCaptionText = (TextView) view
					.findViewById(R.id.id_order_caption_text);
			holder.mInstagramImageView = (ImageView) view
					.findViewById(R.id.id_order_instagram_image);
			holder.mCompletedDateText = (TextView) view
					.findViewById(R.id.id_order_posted_on_text);
			holder.mViewOnInstagramText = (TextView) view
					.findViewById(R.id.id_order_view_on_instagram);
			holder.mOrderMappedText = (TextView) view
					.findViewById(R.id.id_order_mapped_instagram);

			holder.mOrderName.setText(order.getTitle());
			holder.mOrderIDText.setText(order.getPurchaseNumber());
			holder.mTimeDateText.setText(order.getCreated());
			// Plain concatenation with no number formatting: an amount of 25 shows as "$25".
			holder.mPrice.setText("$" + order.getAmount());

			holder.mOrderName.setTypeface(AppContext.mHelveticaLTCondensedRoman);
			holder.mOrderIDText.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mTimeDateText.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mPrice.setTypeface(AppContext.mHelveticaLTCondensedRoman);
			holder.mMessageText.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mSendMessage.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mCompletedCaptionText.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mCompletedDateText.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mViewOnInstagramText.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mOrderMappedText.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mClickToReupload.setTypeface(AppContext.mHelveticaLTCondensedLight);

			// mTag is an Integer compared with an int literal, so it is unboxed here and must not
			// be null. Only tag 106 shows the completed section; every other value hides it with
			// GONE.
			if (mTag == 106) {
				holder.mOrderCompletedLayout.setVisibility(View.VISIBLE);
				holder.mCompletedCaptionText.setText(order.getCaption());
				holder.mCompletedDateText.setText("Posted on "
						+ order.getCompletedDate());

				// getThumbnailURL must not return null. An empty URL, or a null result from
				// getImageBitmap, leaves the picture blank so no earlier bitmap stays visible.
				if (order.getThumbnailURL().length() != 0) {
					DisplayImage tempImage = new DisplayImage();
					Bitmap cachedBitmap = tempImage.getImageBitmap(order.getThumbnailURL());
					if (cachedBitmap != null) {
						holder.mInstagramImageView.setImageBitmap(cachedBitmap);
					} else {
						holder.mInstagramImageView.setImageBitmap(null);
					}
				} else {
					holder.mInstagramImageView.setImageBitmap(null);
				}
				holder.mViewOnInstagramText
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads order.getLink() at tap time, not when the row was built.
								callback.viewOnInstagram(order.getLink());
							}
						});
			} else {
				holder.mOrderCompletedLayout.setVisibility(View.GONE);
			}

			// A second chain sets the incomplete editor, the image frame and the re-upload link.
			// INVISIBLE keeps their space in the layout. Tag 106 and any tag other than 104 or 105
			// give the same visibility here.
			if (mTag == 106) {
				holder.mOrderIncompleteLayout.setVisibility(View.INVISIBLE);
				holder.mOrderImageFramelayout.setVisibility(View.VISIBLE);
				holder.mClickToReupload.setVisibility(View.INVISIBLE);
			} else if (mTag == 104) {
				holder.mOrderIncompleteLayout.setVisibility(View.VISIBLE);
				holder.mOrderImageFramelayout.setVisibility(View.INVISIBLE);
				holder.mClickToReupload.setVisibility(View.INVISIBLE);
				// These editor views are looked up only in this branch, so for every other tag
				// their holder fields stay null.
				holder.mCaptionText = (EditText) view
						.findViewById(R.id.id_order_caption);
				holder.mImageFeatureText = (TextView) view
						.findViewById(R.id.id_image_feature_text);
				holder.mSaveText = (TextView) view.findViewById(R.id.id_order_save);
				holder.mUploadImage = (ImageView) view
						.findViewById(R.id.id_upload_image);
				holder.mCaptionText.setTypeface(AppContext.mHelveticaLTCondensedLight);
				holder.mImageFeatureText.setTypeface(AppContext.mHelveticaLTCondensedLight);
				holder.mSaveText.setTypeface(AppContext.mHelveticaLTCondensedLight);

				// Shows the picture stored on the order, or clears the view when there is none.
				if (order.getUploadImage() != null) {
					holder.mUploadImage.setImageBitmap(order.getUploadImage());
				} else {
					holder.mUploadImage.setImageBitmap(null);
				}

				holder.mImageFeatureText
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								callback.getImageFromPhone();
							}
						});

				holder.mSaveText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Save forwards the caption only when it is non-blank after trimming. For
						// example, "   " is ignored. Unlike the message, the caption is not reset
						// afterwards.
						if (captionMessage.trim().length() > 0) {
							callback.saveIncomplete(captionMessage);
						}
					}
				});

				holder.mCaptionText.addTextChangedListener(new TextWatcher() {
					public void afterTextChanged(Editable s) {
						captionMessage = s.toString();
					}

					public void beforeTextChanged(CharSequence s, int start,
												  int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
											  int before, int count) {
					}
				});
			} else if (mTag == 105) {
				holder.mOrderIncompleteLayout.setVisibility(View.INVISIBLE);
				holder.mOrderImageFramelayout.setVisibility(View.VISIBLE);
				holder.mClickToReupload.setVisibility(View.VISIBLE);
				holder.mClickToReupload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						callback.clickToReuploadPicture();
					}
				});
			} else {
				holder.mOrderIncompleteLayout.setVisibility(View.INVISIBLE);
				holder.mOrderImageFramelayout.setVisibility(View.VISIBLE);
				holder.mClickToReupload.setVisibility(View.INVISIBLE);
			}

			// When getHasLargeImage is true, the image stays blank with the spinner shown.
			// Otherwise the stored large bitmap is shown only if its URL is non-empty, and the
			// spinner is hidden in both cases.
			if (order.getHasLargeImage()) {
				holder.mOrderImage.setImageBitmap(null);
				holder.mProgressBar.setVisibility(View.VISIBLE);
			} else {
				if (order.getLargeImageUrl().length() > 0) {
					holder.mOrderImage.setImageBitmap(order.getLargeOrderImage());
					holder.mProgressBar.setVisibility(View.INVISIBLE);
				} else {
					holder.mOrderImage.setImageBitmap(null);
					holder.mProgressBar.setVisibility(View.INVISIBLE);
				}
			}

			holder.mSendMessage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Sends only non-blank text, then resets the field. The EditText itself keeps
					// its text, so field and box differ until the next edit fires the watcher.
					if (userMessage.trim().length() > 0) {
						callback.sendOrderMessage(userMessage);
						userMessage = "";
					}
				}
			});

			// Each getView call adds a new watcher to the freshly inflated box. Every keystroke
			// overwrites userMessage.
			holder.mMessageText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable s) {
					userMessage = s.toString();
				}

				public void beforeTextChanged(CharSequence s, int start,
											  int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
				}
			});
		} else {
			// Message rows use their own layout and reuse the holder's field names for different
			// views: mOrderName holds the message text and mOrderIDText holds the username.
			view = mInflater.inflate(R.layout.order_details_message_row, null);

			holder.mOrderImage = (ImageView) view
					.findViewById(R.id.id_message_image);
			holder.mOrderName = (TextView) view
					.findViewById(R.id.id_message_text);
			holder.mOrderIDText = (TextView) view
					.findViewById(R.id.id_message_name_text);
			holder.mTimeDateText = (TextView) view
					.findViewById(R.id.id_time_date_text);
			holder.mProgressBar = (ProgressBar) view
					.findViewById(R.id.id_message_progressbar);

			holder.mOrderName.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mOrderIDText.setTypeface(AppContext.mHelveticaLTCondensedLight);
			holder.mTimeDateText.setTypeface(AppContext.mHelveticaLTCondensedLight);

			// Backgrounds alternate by position. Position 1 gets text_white, position 2 gets
			// message_bg, and so on.
			if (position % 2 == 0) {
				view.setBackgroundColor(mContext.getResources().getColor(R.color.message_bg));
			} else {
				view.setBackgroundColor(mContext.getResources().getColor(R.color.text_white));
			}

			// Position 0 is the header, so position 1 reads messages[0] and position p reads
			// messages[p - 1].
			JSONObject messageObject = order.getMessagesArray().get(position - 1);
			try {
				// getString throws JSONException when a key is missing. The catch only prints the
				// trace, so the row's remaining fields stay as inflated.
				if (messageObject.getString("profile_pic").length() > 0) {
					DisplayImage tempImage = new DisplayImage();
					Bitmap cachedBitmap = tempImage.getImageBitmap(messageObject.getString("profile_pic"));
					if (cachedBitmap != null) {
						holder.mOrderImage.setImageBitmap(cachedBitmap);
						holder.mProgressBar.setVisibility(View.INVISIBLE);
					} else {
						// An empty profile_pic, or a null bitmap, shows the default small picture.
						// The spinner is hidden in every branch.
						holder.mOrderImage.setImageDrawable(mContext
								.getResources().getDrawable(R.drawable.defaultimage_small));
						holder.mProgressBar.setVisibility(View.INVISIBLE);
					}
				} else {
					holder.mOrderImage.setImageDrawable(mContext.getResources()
							.getDrawable(R.drawable.defaultimage_small));
					holder.mProgressBar.setVisibility(View.INVISIBLE);
				}
				holder.mOrderIDText.setText(messageObject.getString("username"));
				holder.mOrderName.setText(messageObject.getString("message"));

				// The raw "created" value is reformatted by the AppConstants helper before
				// display.
				holder.mTimeDateText.setText(AppConstants
						.convertCreatedToRequiredFormat(messageObject.getString("created")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return view;
	}

	private class ViewHolder {
		ImageView mOrderImage;
		TextView mOrderName;
		TextView mOrderIDText;
		TextView mTimeDateText;
		TextView mPrice;
		EditText mMessageText;
		TextView mSendMessage;
		ProgressBar mProgressBar;
		FrameLayout mOrderImageFramelayout;
		LinearLayout mOrderIncompleteLayout;
		TextView mClickToReupload;
		EditText mCaptionText;
		ImageView mUploadImage;
		TextView mImageFeatureText;
		TextView mSaveText;
		LinearLayout mOrderCompletedLayout;
		TextView mCompletedCaptionText;
		ImageView mInstagramImageView;
		TextView mCompletedDateText;
		TextView mViewOnInstagramText;
		TextView mOrderMappedText;
	}

	/**
	 * Each method matches one tap in the header. The two methods that take a String receive the
	 * trimmed-checked but untrimmed text typed by the user.
	 */
	public interface OrderDetailsAdapterCallback {
		void sendOrderMessage(String message);

		void getImageFromPhone();

		void saveIncomplete(String incompleteCaption);

		void viewOnInstagram(String instagramLink);

		void clickToReuploadPicture();
	}
}
