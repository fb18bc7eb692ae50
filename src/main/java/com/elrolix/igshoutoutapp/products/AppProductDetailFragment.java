/*
 * Shows one product's detail screen. It fetches the product's details from a web service, stores
 * the parsed title, prices, pricing tiers and add-on options on the shared selected product held
 * by AppContext, and builds the screen from them. onCreateView binds the views, clears earlier
 * selections and sends the request. The success callback runs parseProductDetails, which starts
 * downloadProductImages and then calls refreshUI, and refreshUI builds the pricing and option
 * rows. Images go into a ViewFlipper that advances on its own and can be swiped through
 * SwipeGestureDetector; the custom scroll view stops scrolling while a finger is on the flipper.
 * Tapping rows records the chosen tier and options on the selected product, and goToAddDetailPage
 * checks them before moving on.
 */
package com.elrolix.igshoutoutapp.products;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.CheckoutProduct;
import com.elrolix.igshoutoutapp.ds.DisplayImage;
import com.elrolix.igshoutoutapp.ds.Product;
import com.elrolix.igshoutoutapp.ds.ProductOption;
import com.elrolix.igshoutoutapp.ds.ProductPrice;
import com.elrolix.igshoutoutapp.ds.Size;
import com.elrolix.igshoutoutapp.utils.AppWebService;
import com.elrolix.igshoutoutapp.utils.CustomScrollViewLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppProductDetailFragment extends BaseFragment {
	
	/**
	 * Application context cast to AppContext; supplies the analytics tracker, resources, and the
	 * context for views and animations built in code.
	 */
	AppContext mContext;
	/**
	 * Hosting activity, used for the connectivity flag, progress dialog, alerts and session
	 * logout.
	 */
	AppBaseActivity mBaseActivity;
	
	/**
	 * refreshUI fills the title, price range and description views; the last two views act as
	 * buttons.
	 */
	TextView statusTextView, lowPriceTextView, toTextView, highPriceTextView, 
	 descriptionTextView, continueTextView, contactMeText;
	
	ListView mPricingListView;
	
	/**
	 * Kept from onCreateView so refreshPricingUI and refreshProductOptionsUI can inflate rows
	 * after the response arrives.
	 */
	LayoutInflater mInflater;
	/**
	 * Its scrolling is switched off while a finger is down on the image flipper, so vertical
	 * scrolling does not take over a horizontal swipe.
	 */
	CustomScrollViewLayout mScrollView;
	
	private LinearLayout imagesContainerLayout;
	
	/**
	 * Each child is a LinearLayout holding one product image, in the order addImageToViewFlipper
	 * received them.
	 */
	private ViewFlipper mViewFlipper;
	/**
	 * Attached to the in-animation of a swiped transition; its onAnimationEnd restarts automatic
	 * flipping.
	 */
	private Animation.AnimationListener mAnimationListener;
	/**
	 * A fling counts as a swipe only when it travels more than this many pixels horizontally and
	 * its horizontal velocity exceeds SWIPE_THRESHOLD_VELOCITY pixels per second.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * One detector serves both the flipper's touch listener and the scroll view, and hands flings
     * to SwipeGestureDetector.
     */
    private final GestureDetector detector = new GestureDetector(new SwipeGestureDetector());
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
		
		// Inflated without a parent; the fragment framework attaches the returned view.
		View view = inflater.inflate(R.layout.detail_layout, null);
		
		mContext = (AppContext) getActivity().getApplicationContext();
		mBaseActivity = (AppBaseActivity) getActivity();
		
		mInflater = inflater;
		
		// mActivity is inherited from BaseFragment; it is also used to push the next fragments.
		AppConstants.addActionBarWithBalanceOnly(getActivity().getActionBar(), mActivity);
		
		AppConstants.setActionBarTitle(AppContext.getSelectedProduct().getTitle(), getActivity());
	    
		// Clears any pricing option and product options chosen on an earlier visit, so
		// goToAddDetailPage alerts until a pricing row is tapped again.
		AppContext.getSelectedProduct().setSelectedPricingOption(null);
		AppContext.getSelectedProduct().setSelectedProductOptionsArray(new ArrayList<ProductOption>());
		
		statusTextView = (TextView) view.findViewById(R.id.id_status_text);
		lowPriceTextView = (TextView) view.findViewById(R.id.id_low_price_text);
		toTextView = (TextView) view.findViewById(R.id.id_to_text);
		highPriceTextView = (TextView) view.findViewById(R.id.id_high_price_text);
		descriptionTextView = (TextView) view.findViewById(R.id.id_description_text);
		continueTextView = (TextView) view.findViewById(R.id.id_add_details);
		contactMeText = (TextView) view.findViewById(R.id.id_contact_me);
		
		statusTextView.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		lowPriceTextView.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		toTextView.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		highPriceTextView.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		descriptionTextView.setTypeface(AppContext.mHelveticaLTCondensedLight);
		continueTextView.setTypeface(AppContext.mHelveticaLTCondensedLight);
		contactMeText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		
		// The image area is made a square whose side is the phone width.
		imagesContainerLayout = (LinearLayout) view.findViewById(R.id.id_image_animation_layout);
		imagesContainerLayout.getLayoutParams().width = AppContext.phoneWidth;
		imagesContainerLayout.getLayoutParams().height = AppContext.phoneWidth;
		
		contactMeText.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				AppContactMeFragment contactMeFragment = new AppContactMeFragment();
				mActivity.pushFragments("tab_a_identifier", contactMeFragment, true, true);
			}
		});
		
		//Google analytics tracking codes 
		Intent in = getActivity().getIntent();
		// When the activity was opened with a data URI, its full string is passed to the
		// screen-view hit so campaign parameters in it are recorded.
		Uri data = in.getData();
		
		Tracker t = mContext.getTracker(AppContext.TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true);
	    // Set screen name.
	    t.setScreenName("Product Details Screen");
	    
	    // Send a screen view.
	    if(data != null){
	    	t.send(new HitBuilders.AppViewBuilder().setCampaignParamsFromUrl(data.toString()).build());
	    }else{
	    	t.send(new HitBuilders.AppViewBuilder().build());
	    }
		
		continueTextView.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				
				goToAddDetailPage();
			}
		});
		
		mViewFlipper = (ViewFlipper) view.findViewById(R.id.id_view_flipper);
		
		// Scrolling is disabled on ACTION_DOWN and re-enabled on ACTION_UP, and every event, moves
		// included, then goes to the swipe detector. Returning true keeps the rest of the gesture
		// coming to this listener.
		mViewFlipper.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mScrollView.setScrollingEnabled(false);
		        } else if (event.getAction() == MotionEvent.ACTION_UP) {
		        	mScrollView.setScrollingEnabled(true);
		        }
				detector.onTouchEvent(event);
				
				return true;
			}
		});
		
		mAnimationListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Once a swipe has stopped automatic flipping, this restarts it. The animations
				// are then reset to the leftward pair, so auto-advance slides left even after a
				// rightward swipe.
				if (!mViewFlipper.isFlipping()) {
					mViewFlipper.setInAnimation(null);
					mViewFlipper.startFlipping();
		        }
				mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
				mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
			}
		};
		
		
		mScrollView = (CustomScrollViewLayout) view.findViewById(R.id.id_scroll_view);
		
		mScrollView.setGestureDetector(detector);
		mScrollView.setScrollingEnabled(true);
		
		mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
		mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
		// Images advance every 3000 ms; autoStart also starts flipping whenever the flipper is
		// attached to a window.
		mViewFlipper.setAutoStart(true);
		mViewFlipper.setFlipInterval(3000);
		mViewFlipper.startFlipping();
		

		// Sent last, once all views are bound, because the response handler fills them.
		postRequestProductDetails();
		return view;
	}
	
	/**
	 * A pricing option must be chosen first; product options are optional. Each successful tap
	 * attaches a new CheckoutProduct to the selected product, replacing any earlier one, before
	 * pushing the add-details screen.
	 */
	private void goToAddDetailPage() {
		
		Product product = AppContext.getSelectedProduct();
		
		if (product.getSelectedPricingOption() == null) {
			   mBaseActivity.showDismissiveAlerts("Please select any pricing option", false);
		} else {
			   AppAddDetailsFragment detailsFragment = new AppAddDetailsFragment();

			   CheckoutProduct checkOutProduct = new CheckoutProduct();
			   AppContext.getSelectedProduct().setCheckedOutProduct(checkOutProduct);
			   mActivity.pushFragments("tab_a_identifier", detailsFragment, true, true);
			   
		 }
	}
	
	/**
	 * Scales the bitmap, wraps it in a centred largeWidth square and appends it to the flipper.
	 * Because downloads finish independently, the flipper order can differ from the order of the
	 * server's image list.
	 */
	private void addImageToViewFlipper(Bitmap image) {
		
		ImageView newImgView = new ImageView(mContext);
		newImgView.setImageBitmap(getScaledBitMap(image));
	   
		LinearLayout linearLayout = new LinearLayout(mContext);
   	    LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(AppContext.largeWidth, AppContext.largeWidth);
		linearLayout.setLayoutParams(parameters);
		   
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		params.weight = 1;
		   
		newImgView.setLayoutParams(params);
		linearLayout.addView(newImgView);
		   
		mViewFlipper.addView(linearLayout);
	   
	}
	

	private Bitmap getScaledBitMap(Bitmap image) {
		
		Bitmap bitmap;
		
		// Both sides scale by the same factor, so the longer side becomes largeWidth and the
		// shape is kept. With largeWidth 500, a 1000x800 image becomes 500x400 and a 400x1000 one
		// 200x500. An image with either side exactly largeWidth falls through and is returned
		// unscaled.
		if (image.getHeight() > AppContext.largeWidth && image.getWidth() > AppContext.largeWidth) {
			   float newHeight = ((float) image.getHeight() / (float) Math.max(image.getWidth(), image.getHeight())) * ((float)AppContext.largeWidth);
			   float newWidth = ((float) AppContext.largeWidth / (float) Math.max(image.getWidth(), image.getHeight())) * ((float) image.getWidth());
			   bitmap = Bitmap.createScaledBitmap(image, (int) newWidth, (int) newHeight, true);
		} else if (image.getHeight() > AppContext.largeWidth && image.getWidth() < AppContext.largeWidth) {
			   float newWidth = ((float) image.getWidth() / (float) image.getHeight()) * ((float)AppContext.largeWidth);
			   bitmap = Bitmap.createScaledBitmap(image, (int) newWidth, AppContext.largeWidth, true);
		} else if (image.getHeight() < AppContext.largeWidth && image.getWidth() > AppContext.largeWidth) {
			   float newHeight = ((float) AppContext.largeWidth / (float) image.getWidth()) * ((float) image.getHeight());
			   bitmap = Bitmap.createScaledBitmap(image, AppContext.largeWidth, (int) newHeight, true);
		} else if (image.getHeight() < AppContext.largeWidth && image.getWidth() < AppContext.largeWidth) {
			   bitmap = image;    
		} else {
			   bitmap = image; 
		}
		return bitmap;
				  
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Sends only when the activity reports a connection; otherwise it shows an alert and nothing
	 * loads. Both callbacks hide the progress dialog, and on success that happens after the
	 * response has been parsed.
	 */
	private void postRequestProductDetails() {
		
		if (mBaseActivity.isInternetConnected) {
			   mBaseActivity.showProgressDialog("Loading Product Details...");
			   
			   AppWebService webservice = new AppWebService("https://www.productstore.example/api/v1//products/details", 0, false, true, "", true);

		   	   HashMap<String, Object> requestHM = new HashMap<String, Object>();
		   	   // The body is a one-key JSON object, e.g. {"product_id":42} for a numeric id or
		   	   // {"product_id":"42"} for a string one.
		   	   requestHM.put("product_id", AppContext.getSelectedProduct().getProductID());
		   	   
		   	   String reqString = new JSONObject(requestHM).toString();
		   	   
		   	   webservice.postRequest(reqString, webservice.new WebResultsHandler() {
		
				   @Override
				   protected void onWebSuccess(String response, Integer tag) {
		
				      // A null or empty body counts as an invalid response and is not parsed.
				      if (response != null && response.length() > 0) {
						  parseProductDetails(response);
					  } else  {
						  mBaseActivity.showDismissiveAlerts("Invalid response.", false);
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
			   mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
		   }
	}
	
	/**
	 * Status is true only when "status" reads as the integer 1. If the body is not JSON,
	 * jsonObject stays null, errorCode stays 0 and the default message is shown. If "status"
	 * cannot be read as an int, the exception skips the message lookup and the default message is
	 * used.
	 */
	private void parseProductDetails(String response) {
		
		JSONObject jsonObject = null;
		Boolean status = false;
		String message = "Failed to fetch product details.";
		
		try {
			jsonObject = new JSONObject(response);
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
				message = "Failed to fetch product details.";
		    } else {
				message = jsonObject.getString("message");
		    }
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    if (!status) {
	    	// Stays 0 when error_code is absent or unreadable. Error code 1000 ends the session
	    	// with the server's message; any other code only shows the message.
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
	    } else if (status) {
	    	  if (jsonObject!= null) {
					try {
						
					    // Missing or null scalar fields become empty text, since isNull is true
					    // for both. A missing product_detail, product_price, product_social_images
					    // or product_option array throws and stops the fill at that point.
					    JSONObject detailObj = jsonObject.getJSONObject("product_detail");
					    AppContext.getSelectedProduct().setTitle( (detailObj.isNull("title") ? "" : detailObj.getString("title")));
					    AppContext.getSelectedProduct().setLowPrice( (detailObj.isNull("low_price") ? "" : detailObj.getString("low_price")));
					    AppContext.getSelectedProduct().setHighPrice( (detailObj.isNull("high_price") ? "" : detailObj.getString("high_price")));
					    AppContext.getSelectedProduct().setDescription( (detailObj.isNull("meta_description") ? "" : detailObj.getString("meta_description")));
					    AppContext.getSelectedProduct().setVendorId((detailObj.isNull("vendor_id") ? "" : detailObj.getString("vendor_id")));
					    AppContext.getSelectedProduct().setVendorName((detailObj.isNull("vendor_username") ? "" : detailObj.getString("vendor_username")));
					    JSONArray priceJSONList = detailObj.getJSONArray("product_price");
					    
					    JSONArray imageJSONList = detailObj.getJSONArray("product_social_images");
					    
					    // Bitmaps from an earlier load are dropped before the new downloads add
					    // theirs.
					    if (AppContext.getSelectedProduct().getSocialImagesArray() != null && AppContext.getSelectedProduct().getSocialImagesArray().size() > 0) {
						    AppContext.getSelectedProduct().getSocialImagesArray().clear();
						}
					    
					    // When the signed-in user is the vendor, the contact button is hidden and
					    // continue is centred. A rule value of 0 removes right alignment.
					    if (AppContext.getCurrentUser().getmUserID().equals(AppContext.getSelectedProduct().getVendorId())) {
					        contactMeText.setVisibility(View.GONE);
					        
					        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) continueTextView.getLayoutParams();
					        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
					        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					        continueTextView.setLayoutParams(layoutParams);
					    } 
				 
					    // Image loading starts before the prices and options are read, so it still
					    // runs if a later array is missing.
					    downloadProductImages(imageJSONList);
					   
					    ArrayList<ProductPrice> priceList = new ArrayList<ProductPrice>();
					   
					    // Tiers are stored as strings in server order; refreshPricingUI tags row i
					    // with this same index.
					    for (int i = 0; i < priceJSONList.length(); i++) {
						    JSONObject priceObject = (JSONObject) priceJSONList.get(i);
						    ProductPrice productPrice = new ProductPrice();
						    productPrice.setPricingId((priceObject.isNull("product_pricing_id") ? "" : priceObject.getString("product_pricing_id")));
						    productPrice.setPrice((priceObject.isNull("price") ? "" : priceObject.getString("price")));
						    productPrice.setDuration((priceObject.isNull("duration") ? "" : priceObject.getString("duration")));
						    productPrice.setPostCount((priceObject.isNull("post_count") ? "" : priceObject.getString("post_count")));
						    priceList.add(productPrice);
					    }
					   
					    AppContext.getSelectedProduct().setProductsPriceArray(priceList);
					   
					    JSONArray optionJSONList = detailObj.getJSONArray("product_option");
					    ArrayList<ProductOption> optionsArray = new ArrayList<ProductOption>();
					    
					    for (int i = 0; i < optionJSONList.length(); i++) {
						    JSONObject optionObject = (JSONObject) optionJSONList.get(i);
						    ProductOption option = new ProductOption();
						    option.setProductOptionId((optionObject.isNull("product_option_id") ? "" : optionObject.getString("product_option_id")));
						    option.setOptionLabel((optionObject.isNull("option_label") ? "" : optionObject.getString("option_label")));
						    option.setPrice((optionObject.isNull("price") ? "" : optionObject.getString("price")));
						    // A non-null creation date is reformatted by
						    // AppConstants.convertCreatedToRequiredFormat.
						    option.setDateCreated((optionObject.isNull("created") ? "":
							                   AppConstants.convertCreatedToRequiredFormat(optionObject.getString("created"))));
						    optionsArray.add(option);
					    }
						
					    AppContext.getSelectedProduct().setProductOptionsArray(optionsArray);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				  // Runs even after a JSONException above, showing whatever fields had been set by
				  // then.
				  refreshUI();
			   }
	    }
	}
	
	/**
	 * Reads only the selected product's stored fields, so parseProductDetails must have set them;
	 * low and high price must be non-null for the equality check.
	 */
	private void refreshUI() {
		
		Product product = AppContext.getSelectedProduct();
	    statusTextView.setText(product.getTitle());
	 
	    // Equal prices show one figure. Otherwise, e.g. low 10 and high 25 show as "$" plus each
	    // formatted value with " to " between them.
	    if (product.getLowPrice().equals(product.getHighPrice())) {
	    	   lowPriceTextView.setText("$" + AppConstants.formatNumbersForCommasAndDecimal(product.getLowPrice()));
	    } else {
	    	   lowPriceTextView.setText("$" + AppConstants.formatNumbersForCommasAndDecimal(product.getLowPrice()));
	    	   toTextView.setText(" to ");
	    	   highPriceTextView.setText("$" +  AppConstants.formatNumbersForCommasAndDecimal(product.getHighPrice()));
	    }
	     
	    descriptionTextView.setText(product.getDescription());
	     
	    // Both append rows to the same container, pricing first, so each call adds another set of
	    // rows.
	    refreshPricingUI();
	    refreshProductOptionsUI();
	}
	
	//*******************REFRESH PRODUCT PRICING******************
	
    private void refreshPricingUI() {
		
		// Adds a "Pricing Options" title and one tagged row per tier. Rows are single choice:
		// tapping one selects it, clears every other pricing row and stores its tier as the
		// selected pricing option. Tapping the row that is already selected leaves it selected.
		final Product product = AppContext.getSelectedProduct();
		if (product.getProductsPriceArray() != null) {
		   
			// Found through the activity, so the fragment's view must already be in the activity's
			// hierarchy when this runs.
			final LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.id_pricing_linear_layout);
		   
		   if (product.getProductsPriceArray().size() > 0) {
			   
			   View titleView = mInflater.inflate(R.layout.product_pricing_title, null);
			   layout.addView(titleView);
		   
			   TextView titleTextView = (TextView) titleView.findViewById(R.id.id_title_text);
			   titleTextView.setTypeface(AppContext.mHelveticaLTCondensedLight);
			   titleTextView.setText("Pricing Options");
		   }
		   for (int i=0; i < product.getProductsPriceArray().size(); ++i) {
			   View pricingView = mInflater.inflate(R.layout.adapter_product_pricing_layout, null);
		   	   // The tags "PRICING0", "PRICING1", ... let the click handler find every row. Option
		   	   // rows in the same container use the "PRODUCT" prefix, so the tags do not clash.
		   	   pricingView.setTag("PRICING"+String.valueOf(i));
		   	   layout.addView(pricingView);
			   
		   	   TextView durationText = (TextView) pricingView.findViewById(R.id.id_duration_text);
		   	   TextView priceText = (TextView) pricingView.findViewById(R.id.id_price_text);
		   	   durationText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		   	   priceText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		   	   
		   	   final ProductPrice price = product.getProductsPriceArray().get(i);
		   	   
		   	   durationText.setText(getDurationText(price));
		   	   priceText.setText("$" + AppConstants.formatNumbersForCommasAndDecimal(price.getPrice()));
			   
		   	   pricingView.setOnClickListener(new View.OnClickListener() {
				 
				     @Override
				     public void onClick(View v) {
				    	    ImageButton checkButton = (ImageButton) v.findViewById(R.id.id_check_button);
				    	    if (!checkButton.isSelected()) {
				    	    	checkButton.setSelected(true);
				    	    }
				    	    
				            // Walks every tier by index, relying on row i having tag "PRICING"+i;
				            // the row equal to the tapped view supplies the stored tier.
				            for (int i=0; i < product.getProductsPriceArray().size(); ++i) {
			
								View pricingView = layout.findViewWithTag("PRICING"+String.valueOf(i));
								ImageButton button = (ImageButton) pricingView.findViewById(R.id.id_check_button);
								if (!v.equals(pricingView)) {
									 
									button.setSelected(false);
								} else {
									ProductPrice price = product.getProductsPriceArray().get(i);
									
									AppContext.getSelectedProduct().setSelectedPricingOption(price);
								}
				            }
				    }
			   });
		   }
		}
	}
    
    /**
     * Turns a tier's duration in seconds into a label prefixed with its post count, e.g. 7200 with
     * post count 3 gives "3 x 2 Hours  Feature - ". Under a day it shows hours and minutes,
     * minutes alone or seconds; from 24 to 47 hours it shows whole hours; from 48 hours it shows
     * days and hours.
     */
    private String getDurationText(ProductPrice price) {
		
		String durationText;
		// Duration is read as seconds, and an empty one (null from the server) as 0. A value
		// below one second truncates to 0 and is shown as a lifetime feature rather than a timed
		// one.
		Float time = Float.parseFloat(price.getDuration().length() > 0 ? price.getDuration() : "0");
		if (time.intValue() == 0) {
			durationText = price.getPostCount() + " x Lifetime/Permanent Feature" + " - ";
			return durationText;
		}

		// Whole hours and days are truncated: 129600 s gives hrs 36 and noOfDays 1.
		int hrs = (int) (time/ 3600);
		int noOfDays = hrs / 24;
		
		if (noOfDays == 0) {
			if (hrs > 0) {
				
				String minuteText = "";
				
				// Leftover minutes are rounded: 5400 s gives hrs 1 and (5400-3600)/60 = 30, so "1
				// Hour 30 Minutes". A zero remainder leaves the minutes out.
				int minutes = Math.round((time - (hrs * 3600))/60);
				
				String hourText = (hrs == 1)? " Hour " : " Hours ";
				hourText = String.valueOf(hrs) + hourText;
				
				if (minutes > 0) {
				  minuteText = (minutes == 1) ? " Minute " : " Minutes ";
				  minuteText = String.valueOf(minutes) + minuteText;
				} 
				
				durationText = price.getPostCount() + " x " + hourText +   minuteText + " Feature" + " - ";
			} else {
				// Under an hour the check truncates but the shown value rounds: 90 s passes with
				// mins 1 and is shown as round(1.5) = 2 Minutes.
				int mins = (int) (time/ 60);
				if (mins > 0) {
					
					int minutes = Math.round((time)/60);
					String minuteText = (minutes == 1) ? " Minute " : " Minutes ";
					minuteText = String.valueOf(minutes) + minuteText;
					durationText = price.getPostCount() + " x " + minuteText + " Feature" + " - ";
				} else {
					// Under a minute, whole seconds: 45 s gives "45 Seconds".
					String secondText = (time.intValue() == 1) ? " Second " : " Seconds ";
					secondText = String.valueOf(time.intValue()) + secondText;
					durationText = price.getPostCount() + " x " + secondText + " Feature" + " - ";
				}
			}
		} else {
			int totalHours = (int) (time/ 3600);
			// From 48 hours days are shown: 180000 s is 50 hours, so noOfDays 2 and round(50 % 24)
			// = 2 give "2 Days 2 Hours". Leftover minutes are dropped.
			if (totalHours > 47) {
				String hourText = "";
				
				int hours = Math.round(((time/ 3600)) % 24);
				String dayText = (noOfDays == 1)? " Day " : " Days ";
				dayText = String.valueOf(noOfDays) + dayText;
				
				if (hours > 0) {
					hourText = (hours == 1) ? " Hour " : " Hours ";
			        hourText = String.valueOf(hours) + hourText;
				} 
				
				durationText = price.getPostCount() + " x " + dayText + hourText + " Feature" + " - ";
			} else {
				// 24 to 47 hours stay in hours: 129600 s shows as "36 Hours".
				String hourText = String.valueOf(totalHours) + ((totalHours == 1) ? " Hour " : " Hours ");
				
				durationText = price.getPostCount() + " x " + hourText + " Feature" + " - ";
			}
		}
		return durationText;
	}
	
	
	//**************************UI FOR PRODUCT Options********************

	private void refreshProductOptionsUI() {
		
		// Adds a "Product Options" title and one tagged row per option below the pricing rows.
		// Each row reuses the pricing row layout, with the label and formatted price in its
		// duration text. Rows toggle independently, and each tap rebuilds the selected options
		// list from every row's check state, in list order.
		final Product product = AppContext.getSelectedProduct();
		
		if (product.getProductOptionsArray() != null) {
		   
			final LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.id_pricing_linear_layout);
		   
		   if (product.getProductOptionsArray().size() > 0) {
			   
			   View titleView = mInflater.inflate(R.layout.product_pricing_title, null);
			   layout.addView(titleView);
		   
			   TextView titleTextView = (TextView) titleView.findViewById(R.id.id_title_text);
			   titleTextView.setTypeface(AppContext.mHelveticaLTCondensedLight);
			   titleTextView.setText("Product Options");
		   }
		   for (int i=0; i < product.getProductOptionsArray().size(); ++i) {
			   View productOptionView = mInflater.inflate(R.layout.adapter_product_pricing_layout, null);
			   
		   	   productOptionView.setTag("PRODUCT"+String.valueOf(i));
		   	   layout.addView(productOptionView);
			   
		   	   TextView durationText = (TextView) productOptionView.findViewById(R.id.id_duration_text);
		   	   TextView priceText = (TextView) productOptionView.findViewById(R.id.id_price_text);
		   	   durationText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		   	   priceText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		   	   
		   	   final ProductOption productOption = product.getProductOptionsArray().get(i);
		   	   durationText.setTextColor(mContext.getResources().getColor(R.color.dark_grey));
		   	   // The price text view is left as inflated. For example, label Extra with price 5
		   	   // reads "Extra($" plus the formatted 5 and ")".
		   	   durationText.setText(productOption.getOptionLabel() + "($" + AppConstants.formatNumbersForCommasAndDecimal(productOption.getPrice()) + ")");
			   
		   	   productOptionView.setOnClickListener(new View.OnClickListener() {
				 
				   @Override
				   public void onClick(View v) {
				    	   ImageButton checkButton = (ImageButton) v.findViewById(R.id.id_check_button);
				    	   if (checkButton.isSelected()) {
				    		   checkButton.setSelected(false);
				    	   } else {
				    		   checkButton.setSelected(true);
				    	   }
				    	    
				    	   // A fresh list on each tap, so deselected options drop out and the
				    	   // order follows the option list, not the tap order.
				    	   ArrayList<ProductOption> optionsArray = new ArrayList<ProductOption>();
				    	   for (int i=0; i < product.getProductOptionsArray().size(); ++i) {
		
							   View optionView = layout.findViewWithTag("PRODUCT"+String.valueOf(i));
							   ImageButton button = (ImageButton) optionView.findViewById(R.id.id_check_button);
							   if (button.isSelected()) {
								   ProductOption option = product.getProductOptionsArray().get(i);
								   optionsArray.add(option);
					           }
				    	   }
				    	   
				    	   AppContext.getSelectedProduct().setSelectedProductOptionsArray(optionsArray);
				    }
			    });
		    }
		}
	}
	
	//******************PRODUCT IMAGES**********************
	
	 public void downloadProductImages(JSONArray imageList) {
		
		// An empty or null list shows the bundled default image, with flipping stopped and the
		// flipper disabled. Otherwise each entry's image_url is looked up in the DisplayImage
		// cache. A hit is added to the flipper and the product's social images at once; a miss is
		// downloaded on a 10-thread pool created per call. Cached images therefore appear before
		// downloaded ones.
		if (imageList == null || imageList.length() == 0) {
	       Log.e("IMAGE LIST", "NULL");
		   
		   Bitmap bitMap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.defaultimage_big);
		   
		   addImageToViewFlipper(bitMap);
		   mViewFlipper.stopFlipping();
		   mViewFlipper.setEnabled(false);
	   } else {
					
		   mViewFlipper.startFlipping();
		   mViewFlipper.setEnabled(true);
		   
		   ExecutorService executor = Executors.newFixedThreadPool(10);
		   
		   for (int i = 0; i< imageList.length(); ++i) {
			   try {
				   JSONObject  jsonObject  = (JSONObject) imageList.get(i);
				   String imageURL;
				   if (jsonObject.isNull("image_url")) {
					   imageURL = "";
				   } else {
					   imageURL = jsonObject.getString("image_url");
				   }
				   
				   DisplayImage tempImage = new DisplayImage();
				   
				   Bitmap cachedBitmap = tempImage.getImageBitmap(imageURL);
				   
				   if (cachedBitmap == null) {
					   
					   // Downloads are requested at largeWidth by largeHeight;
					   // addImageToViewFlipper still rescales the result.
					   Size size = new Size(AppContext.largeWidth, AppContext.largeHeight);
					   
					   new AppConstants.ImageDownload(size){
						
					   @Override
					   protected void onPostExecute(Bitmap result) {
					       // A null result adds nothing and caches nothing.
					       if(result != null)
					       {
					        	try {			        		
							        addImageToViewFlipper(result);
						
								    // cache the downloaded image
								    DisplayImage newImage = new DisplayImage();
								    // Deleting before inserting keeps one cache row per URL when
								    // the same image is fetched again.
								    newImage.deleteRowForImageUrl(imageURL);
								    newImage.setImageUrl(imageURL);
								    newImage.setImage(AppConstants.getImageByteArray(result));
								    newImage.insert();
							        
								    ArrayList<Bitmap> bitmapList = AppContext.getSelectedProduct().getSocialImagesArray();
								    if (bitmapList == null) {
								    	ArrayList<Bitmap> newBitmapList = new ArrayList<Bitmap>();
								    	newBitmapList.add(result);
								    	
								    	AppContext.getSelectedProduct().setSocialImagesArray(newBitmapList);
								    } else {
								    	// A downloaded bitmap is skipped if it is already in the
								    	// list; cached ones below are appended without that check.
								    	if (!bitmapList.contains(result)) {
								    	    bitmapList.add(result);
								    	}
								    }
							     } catch (OutOfMemoryError e) {
								       // An OutOfMemoryError while showing or caching an image is
								       // caught here, so the remaining downloads continue.
								       e.printStackTrace();
								       System.gc();
							     }
					       }
					   }
				    }.executeOnExecutor(executor, imageURL);
			        
				   } else {
				      ArrayList<Bitmap> bitmapList = AppContext.getSelectedProduct().getSocialImagesArray();
					  
				      addImageToViewFlipper(cachedBitmap);

			  		  if (bitmapList == null) {
			  		    	ArrayList<Bitmap> newBitmapList = new ArrayList<Bitmap>();
			  		    	newBitmapList.add(cachedBitmap);
			  		    	
			  		    	AppContext.getSelectedProduct().setSocialImagesArray(newBitmapList);
			  		  } else {
			  		    	bitmapList.add(cachedBitmap);
			  		  }
				   }	    
				   
			   } catch (JSONException e) {
				   e.printStackTrace();
			   }
		   	}
		   // The downloads submitted above still run; the pool's threads end once they finish.
		   executor.shutdown();
		 }
      }
	 
	 //*********************CLASS ********************	 
	 class SwipeGestureDetector  extends GestureDetector.SimpleOnGestureListener {
		 	
		    /**
		     * Scrolls are reported as unhandled; only flings act on the flipper.
		     */
		    @Override
		    public boolean onScroll(MotionEvent e1, MotionEvent e2,
								    float distanceX, float distanceY) {
				return false;
			}

			/**
			 * A right-to-left fling shows the next image with leftward animations; a left-to-right
			 * fling shows the previous one with rightward animations. Both stop automatic flipping
			 * and attach mAnimationListener, which restarts it when the in-animation ends. E.g.
			 * from x 400 to 250 at -800 px/s: 150 > 100 and 800 > 200, so showNext runs.
			 */
			@Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
		       try {
		    	   // Logs the action codes of the two events on each fling.
		    	   Log.e("Test" , (e1.getAction() + " e2 " + e2.getAction()));

		            // right to left swipe
		            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		               
		            	mViewFlipper.stopFlipping();
						mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_in));
						mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.left_out));
						mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
	                    mViewFlipper.showNext();
	                    return true;
		            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		                       
		            	mViewFlipper.stopFlipping();
						mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_in));
						mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext, R.anim.right_out));
						mViewFlipper.getInAnimation().setAnimationListener(mAnimationListener);
		                mViewFlipper.showPrevious();
		                return true;
		            }
		        } catch (Exception e) {
		        	// Any exception is logged and the fling is reported as unhandled.
		        	e.printStackTrace();
		        }
			
		        return false;
		    }
	    }
}
