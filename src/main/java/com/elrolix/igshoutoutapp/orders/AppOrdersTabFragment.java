/*
 * Fragment that lists the user's orders, filtered by a status category picked from a side list
 * that appears when the orders list slides right. onCreateView builds the nine category labels,
 * asks the server for the current category, and wires adapters, analytics, swipe gestures and
 * pull-to-refresh. A successful reply goes to parseOrdersList, which rebuilds ordersArray, turns
 * raw statuses into display labels and refills the adapter. downloadOrdersImages then loads each
 * thumbnail from the local image store or the network and patches visible rows through
 * reloadRowForIndex. The static AppContext.selectedOrderCategory index is shared state that must
 * line up with both the label list and getCategoryNameForRequest.
 */
package com.elrolix.igshoutoutapp.orders;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.elrolix.igshoutoutapp.products.CategoriesListAdapter;
import com.elrolix.igshoutoutapp.utils.AppWebService;
import com.elrolix.igshoutoutapp.utils.CustomSwipeRefreshActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppOrdersTabFragment extends BaseFragment
{
	AppContext mContext;
	AppBaseActivity mBaseActivity;
	ArrayList<Order> ordersArray;
	ArrayList<String> ordercategoriesArray;
	ListView ordersListview, categoriesListview;
	TextView mNoOrderTextView;
	OrderListAdapter orderAdapter;
	CategoriesListAdapter cAdapter;
	/**
	 * True while the category list is revealed. It becomes true when the slide to the right
	 * starts, but false only when the slide back to the left ends.
	 */
	Boolean isCategoryShown = false;
	int xTouch=0;
	private CustomSwipeRefreshActivity swipeRefreshLayout;
	
	/**
	 * Turns raw touches on the orders list into fling callbacks on SwipeGestureDetector.
	 */
	private GestureDetector gestureDetector;
    
    @Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) 
	{
		View mFragmentView=inflater.inflate(R.layout.orders_tab_framelayout, null);
		
		ordersArray = new ArrayList<Order>();
		ordercategoriesArray = new ArrayList<String>();
		
		mNoOrderTextView = (TextView)mFragmentView.findViewById(R.id.id_no_orders_text);
		// Label order is an index contract: position N here, selectedOrderCategory N and case N in
		// getCategoryNameForRequest must agree. For example, position 3 "Incomplete" sends
		// "not_applied".
		ordercategoriesArray.add("All");
		ordercategoriesArray.add("Approved");
		ordercategoriesArray.add("Completed");
		ordercategoriesArray.add("Incomplete");
		ordercategoriesArray.add("Pending Approval");
		ordercategoriesArray.add("Posting");
		ordercategoriesArray.add("Posted");
		ordercategoriesArray.add("Re-Upload");
		ordercategoriesArray.add("Rejected");
		// Stays hidden until a successful load returns zero orders.
		mNoOrderTextView.setVisibility(View.INVISIBLE);
		mNoOrderTextView.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		
		ordersListview = (ListView)mFragmentView.findViewById(R.id.id_products_listview);
		categoriesListview = (ListView)mFragmentView.findViewById(R.id.id_categories_listview);

		mBaseActivity = (AppBaseActivity)this.getActivity();
		
		mContext = (AppContext)getActivity().getApplicationContext();
        gestureDetector = new GestureDetector(mContext, new SwipeGestureDetector());
		
		// The request goes out before orderAdapter and swipeRefreshLayout are assigned below, and
		// the reply handlers use both. The reply must therefore arrive after this method returns.
		postRequestOrderList(getCategoryNameForRequest());
		orderAdapter = new OrderListAdapter(mContext, 0, ordersArray);
		ordersListview.setAdapter(orderAdapter);
		
		// The adapter's all-categories mode follows the shared index: it is on only for category
		// 0. parseOrdersList sets it again on every reload.
		if(AppContext.selectedOrderCategory == 0)
			orderAdapter.setIsAll(true);
		else
			orderAdapter.setIsAll(false);
		
		cAdapter = new CategoriesListAdapter(mContext, 0, ordercategoriesArray);
		cAdapter.addAll(ordercategoriesArray);
		categoriesListview.setAdapter(cAdapter);
		
		
		//intialize the google stat tracking
		Intent intent = getActivity().getIntent();
        // If the launching intent carries a URI, its campaign parameters are attached to the
        // screen-view hit. Otherwise a plain screen view is sent.
        Uri campaignData = intent.getData();

        Tracker t = mContext.getTracker(AppContext.TrackerName.APP_TRACKER);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Orders List Screen");
        if(campaignData != null)
        	t.send(new HitBuilders.AppViewBuilder().setCampaignParamsFromUrl(campaignData.toString()).build());
        else
        	t.send(new HitBuilders.AppViewBuilder().build());
        
		
		
		// Every touch on the orders list goes through the gesture detector, so horizontal flings
		// can open or close the category panel.
		ordersListview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
		
		
		AppConstants.setActionBarWithCategoryAndBalance(getActivity().getActionBar(), mActivity);
		setActionBarCategoryClick();
		
		
		
		AppConstants.setActionBarTitle("My Shoutouts", getActivity());
		AppConstants.setActionBarCategoryName(ordercategoriesArray.get(AppContext.selectedOrderCategory), getActivity());
		// false gives the action bar category control its closed-panel look, matching the panel's
		// starting state.
		AppConstants.setActionBarCategoryBackGround(false, getActivity());
		
		

		// Picking a category stores its index in the shared static, reloads orders with that
		// filter, updates the action bar label and slides the list back over the panel.
		categoriesListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,int position, long id)
		    {
		    	AppContext.selectedOrderCategory = position;
		    	postRequestOrderList(getCategoryNameForRequest());
        		AppConstants.setActionBarCategoryName(ordercategoriesArray.get(position), getActivity());
        		animateToLeft(true);
		    }
		});
		
		// The tapped position indexes ordersArray directly. This works because the adapter is
		// filled from ordersArray in the same order. The order is handed to the details screen
		// through its static field before that screen is pushed.
		ordersListview.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view,int position, long id)
		    {
		    	
		    	AppOrdersDetailsFragment orderDetailFrag = new AppOrdersDetailsFragment();
		    	AppOrdersDetailsFragment.orderObject = ordersArray.get(position);
	    	    
		    	mActivity.pushFragments("tab_b_identifier", orderDetailFrag, true, true);
		    	
		    }
		});
		
		swipeRefreshLayout = (CustomSwipeRefreshActivity)mFragmentView.findViewById(R.id.id_swipe_refresh_layout);
	    swipeRefreshLayout.setView(ordersListview);
		swipeRefreshLayout.setColorScheme(R.color.orange_color, R.color.light_blue, R.color.orange_color, R.color.light_blue);
	    // Pull-to-refresh re-requests the currently selected category. Both reply handlers stop
	    // the spinner.
	    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() 
	    {
	            @Override
	            public void onRefresh()
	            {
	            	postRequestOrderList(getCategoryNameForRequest());
	            }
	    });

		
		return mFragmentView;	
	}
	
	/**
	 * Maps the category index to the server's status value. Index 0, or any index outside 0–8,
	 * gives "", which postRequestOrderList sends as an unfiltered request.
	 */
	private String getCategoryNameForRequest()
	{
		String categoryName = "";
		switch (AppContext.selectedOrderCategory) 
		{
		case 0:
			categoryName = "";
			break;
		case 1:
			categoryName = "approved";
			break;
		case 2:
			categoryName = "completed";
			break;
		case 3:
			categoryName = "not_applied";
			break;
		case 4:
			categoryName = "processing";
			break;
		case 5:
			categoryName = "posting";
			break;
		case 6:
			categoryName = "posted";
			break;
		case 7:
			categoryName = "reupload";
			break;
		case 8:
			categoryName = "rejected";
			break;
		}
		
		return categoryName;
	}
	
	/**
	 * Overwrites the raw server status in place with its display label. Both "rejected" and
	 * "on_hold" become "Rejected", matching the two-value filter sent for the Rejected category.
	 * Unknown values are left unchanged.
	 */
	private void setListedStatus(Order orderObject)
	{
		if(orderObject.getStatus().equals("approved"))
    	{
			orderObject.setStatus("Approved");
    	}else if(orderObject.getStatus().equals("completed"))
    	{
    		orderObject.setStatus("Completed");
    	}else if(orderObject.getStatus().equals("not_applied"))
    	{
    		orderObject.setStatus("Incomplete");
    	}else if(orderObject.getStatus().equals("processing"))
    	{
    		orderObject.setStatus("Pending Approval");
    	}else if(orderObject.getStatus().equals("posted"))
    	{
    		orderObject.setStatus("Posted");
    	}else if(orderObject.getStatus().equals("posting"))
    	{
    		orderObject.setStatus("Posting");
    	}else if(orderObject.getStatus().equals("reupload"))
    	{
    		orderObject.setStatus("Re-Upload");
    	}else if(orderObject.getStatus().equals("rejected"))
    	{
    		orderObject.setStatus("Rejected");
    	}else if(orderObject.getStatus().equals("on_hold"))
    	{
    		orderObject.setStatus("Rejected");
    	}
	}
	
	/**
	 * Needs the action bar to already have a custom view, because a null custom view would throw
	 * on findViewById. The text and the image are each optional.
	 */
	private void setActionBarCategoryClick()
	{
		ActionBar mActionBar = getActivity().getActionBar();
		View customView = mActionBar.getCustomView();
		TextView cText = (TextView)customView.findViewById(R.id.id_category_name_text);
		ImageView fImage = (ImageView)customView.findViewById(R.id.id_filter_image);
		if(cText != null)
			cText.setOnClickListener(categoryClickListener);
		
		if(fImage != null)
			fImage.setOnClickListener(categoryClickListener);
	}
	
	/**
	 * Toggles the panel: if it is shown, the list slides back left to cover it; otherwise it
	 * slides right to reveal it.
	 */
	View.OnClickListener categoryClickListener = new View.OnClickListener() 
	{
		
		@Override
		public void onClick(View v) 
		{
			if(isCategoryShown)
				animateToLeft(true);
			else
				animateToLeft(false);
		}
	};
	
	 /**
	  * onDown returns true so the detector keeps following the gesture and can report a fling.
	  */
	 class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
	 {
	    @Override
	    public boolean onDown(MotionEvent event) { 
	        return true;
	    }
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) 
	    {
	    	// A fling with more than 250 px of vertical travel counts as a scroll and is ignored.
	    	if(Math.abs(e1.getY() - e2.getY()) > 250)
	            return false;
	    	
	    	// The list is disabled while it slides. onAnimationEnd re-enables it, or the else
	    	// branch below does so at once if no slide happens.
	    	ordersListview.setEnabled(false);
	    	
	    	// Example: a fling from x=400 to x=250 (150 > 120) at velocity 300 (> 200) closes the
	    	// panel. The same distance to the right opens it.
	    	if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200)
	    	{
	    		
	    		animateToLeft(true);
	        }  
	    	else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) 
	        {
	    		animateToLeft(false);
	        }
	    	else
	    		ordersListview.setEnabled(true);
	        return false;
	    }
	}
	    public boolean onTouch(View v, MotionEvent event) 
	    {
	        return gestureDetector.onTouchEvent(event);
	    }
	    
	    /**
	     * A TranslateAnimation moves only where the list is drawn. onAnimationEnd commits the move
	     * by setting layout margins. Example: with width 720, opening slides by 360 and leaves a
	     * left margin of 360. Closing slides by -getLeft(), which is -360, and resets the margin
	     * to 0.
	     */
	    private void animateToLeft(Boolean toLeft)
	    {
	    	TranslateAnimation anim;
	    	if(toLeft)
	    	{
	    		anim = new TranslateAnimation(0, -ordersListview.getLeft(), 0, 0);
	    		AppConstants.setActionBarCategoryBackGround(false, getActivity());
	    	}
	    	else
	    	{
	    		AppConstants.setActionBarCategoryBackGround(true, getActivity());
	    		isCategoryShown = true;
	    		anim = new TranslateAnimation(0, ordersListview.getWidth()/2, 0, 0);
	    	}
        	anim.setDuration(300);
        	anim.setAnimationListener(new Animation.AnimationListener() 
        	{
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					// A zero-distance, 1 ms animation replaces the finished translation before the
					// new margins are applied.
					Animation animation1 = new TranslateAnimation(0, 0, 0, 0);
		        	animation1.setDuration(1);
		        	ordersListview.startAnimation(animation1);
		        	// The new params keep the list's current size. Only the left margin differs
		        	// between the open and closed states.
		        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		        			ordersListview.getWidth(),ordersListview.getHeight());
		        	if(toLeft)
		        	{
		        		isCategoryShown = false;
		        		params.setMargins(0, ordersListview.getTop(), 0, ordersListview.getBottom());
		        	}
		        	else
		        		params.setMargins(ordersListview.getWidth()/2, ordersListview.getTop(), 0, ordersListview.getBottom());
		        	
		        	// The empty-state text moves with the list only when there are no orders, the
		        	// same condition under which it was animated.
		        	if(ordersArray.size() == 0)
		        		mNoOrderTextView.setLayoutParams(params);
		        	
		        	ordersListview.setLayoutParams(params);
		        	ordersListview.setEnabled(true);
				}
			});
        	ordersListview.startAnimation(anim);
        	if(ordersArray.size() == 0)
        		mNoOrderTextView.startAnimation(anim);
	    }
    
    /**
     * Sends {} for All, or {"filters":{"order_status":value}} otherwise. Category 2, for example,
     * sends "completed". Rejected sends the array ["on_hold","rejected"] so that held orders are
     * listed too. When offline, only an alert is shown and nothing is requested.
     */
    private void postRequestOrderList(String categoryName)
	{
		if(mBaseActivity.isInternetConnected)
		{
			mBaseActivity.showProgressDialog("Loading Orders...");
			AppWebService webservice = new AppWebService("https://api.example/api/v1/orders/list",0, false, true, "",true);
			HashMap<String, Object> requestHM = new HashMap<String, Object>();
			HashMap<String, Object> filtersHM = new HashMap<String, Object>();
			
			if(categoryName.length() > 0)
			{
				if(categoryName.equals("rejected"))
				{
					JSONArray stringArray = new JSONArray();
					stringArray.put("on_hold");
					stringArray.put(categoryName);
					filtersHM.put("order_status", stringArray);
				}else
					filtersHM.put("order_status", categoryName);
				requestHM.put("filters", new JSONObject(filtersHM));
			}
			String reqString = new JSONObject(requestHM).toString();
			webservice.postRequest(reqString, webservice.new WebResultsHandler()
			{
				
				@Override
				protected void onWebSuccess(String response, Integer tag)
				{
					// A null or empty body is reported as invalid. Both the success and failure
					// paths hide the progress dialog and stop the refresh spinner.
					if (response != null && response.length() > 0) 
					{
						parseOrdersList(response);
					} else 
					{
						mBaseActivity.showDismissiveAlerts("Invalid response.", false);
					}
					mBaseActivity.hideProgressDialog();
					swipeRefreshLayout.setRefreshing(false);
					
				}
				
				@Override
				protected void onWebFailure(String error, Integer tag) 
				{
					mBaseActivity.showDismissiveAlerts(error, false);
					mBaseActivity.hideProgressDialog();
					swipeRefreshLayout.setRefreshing(false);
				}
			});
		}
		else
		{
			mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
			// Null on the first load, which onCreateView starts before it finds the layout.
			if(swipeRefreshLayout != null)
				swipeRefreshLayout.setRefreshing(false);
		}
	}
	
	/**
	 * Only "status" equal to 1 counts as success. A missing status, any other value, or unparsable
	 * JSON goes to the failure branch with the server message or the default text.
	 */
	private void parseOrdersList(String response)
	{
		JSONObject jsonObject = null;
		Boolean status = false;
		String message = "Failed to get Order list.";
		
		try {
			jsonObject = new JSONObject(response);
			if (jsonObject.isNull("status")) {
				status = false;
			} else if (jsonObject.getInt("status") == 1) {
				status = true;
			} else
				status = false;

			if (jsonObject.isNull("message"))
				message = "Failed to get Order list.";
			else
				message = jsonObject.getString("message");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (!status)
		{
			// Stays 0 if the body could not be parsed or has no error_code, so the message alert
			// is shown rather than a logout.
			Integer errorCode = 0;
			try
			{
				if (jsonObject != null)
					errorCode = jsonObject.getInt("error_code");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// 1000 means the session has expired
			if(errorCode == 1000)
			{
				mBaseActivity.sessionLogOut(message);
			}else
			{
				mBaseActivity.showDismissiveAlerts(message, false);
			}

		} else 
		{
			// The list is cleared only on success. A JSONException partway through the loop keeps
			// the orders already parsed.
			ordersArray.clear();
			if (jsonObject != null) 
			{
				
				try {
					JSONArray orders = jsonObject.getJSONArray("orders_list");
					for (int i = 0; i < orders.length(); i++) 
					{
						JSONObject pObject = orders.getJSONObject(i);
						Order newOrder = new Order();
						// Missing or null fields become "", so later length checks such as the
						// image URL test below never see null.
						newOrder.setOrderID(pObject.isNull("order_id") ? "" : pObject.getString("order_id")); 
						newOrder.setAmount(pObject.isNull("amount") ? "" : pObject.getString("amount"));
						newOrder.setCreated(pObject.isNull("created") ? ""  : AppConstants.convertCreatedToRequiredFormat(pObject.getString("created")));
						newOrder.setFullname(pObject.isNull("fullname") ? "" : pObject.getString("fullname"));
						newOrder.setStatus(pObject.isNull("order_status") ? "" : pObject.getString("order_status"));
						
						setListedStatus(newOrder);
						
						newOrder.setPurchaseNumber(pObject.isNull("purchase_number") ? "" : pObject.getString("purchase_number"));
						newOrder.setTitle(pObject.isNull("title") ? "" : pObject.getString("title"));
						newOrder.setUsername(pObject.isNull("username") ? "" : pObject.getString("username"));
						newOrder.setOrderImageUrl(pObject.isNull("s_size_order_image_url") ? "" : pObject.getString("s_size_order_image_url"));
						
						// Marks orders whose thumbnail still has to be fetched.
						// downloadOrdersImages clears the flag once the image is resolved.
						if(newOrder.getOrderImageUrl().length() > 0)
							newOrder.setHasOrderImage(true);
						else
							newOrder.setHasOrderImage(false);
						
						ordersArray.add(newOrder);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}

				
				if(ordersArray != null && ordersArray.size() > 0)
				{
					mNoOrderTextView.setVisibility(View.GONE);
				}else
					mNoOrderTextView.setVisibility(View.VISIBLE);
				
				// The adapter is emptied and refilled from ordersArray so that row positions match
				// list indices for row clicks and reloadRowForIndex.
				orderAdapter.clear();
				if(AppContext.selectedOrderCategory == 0)
					orderAdapter.setIsAll(true);
				else
					orderAdapter.setIsAll(false);
				orderAdapter.addAll(ordersArray);
				ordersListview.setAdapter(orderAdapter);
				orderAdapter.notifyDataSetChanged();
				downloadOrdersImages();
				
			}
		}
	}
	
	/**
	 * For each flagged order, the local image store is checked by URL. A hit is applied at once; a
	 * miss runs ImageDownload on a 10-thread pool created for this call. shutdown lets queued
	 * downloads finish but accepts no new tasks.
	 */
	public void downloadOrdersImages()
	{
		ExecutorService executor = Executors.newFixedThreadPool(10);
		for (final Order order : ordersArray)
		{
			if(order.getHasOrderImage() && order.getOrderImageUrl().length() > 0)
			{
				DisplayImage tempImage = new DisplayImage();
				Bitmap cachedBitmap = tempImage.getImageBitmap(order.getOrderImageUrl());
				if (cachedBitmap == null) 
				{
					new AppConstants.ImageDownload(new Size(AppContext.thumbWidth,AppContext.thumbHeight)) {
						@Override
						protected void onPostExecute(Bitmap result) 
						{
							
							// Cleared whether or not the download succeeds, so later calls over
							// the same list skip this order.
							order.setHasOrderImage(false);
							if(result != null)
							{
								order.setOrderImage(result);
								
								DisplayImage newImage = new DisplayImage();
								// The old row for this URL is deleted before the insert, so the
								// store keeps one image per URL.
								newImage.deleteRowForImageUrl(order.getOrderImageUrl());
								newImage.setImageUrl(order.getOrderImageUrl());
								newImage.setImage(AppConstants.getImageByteArray(result));
								newImage.insert();
								
								// The index is looked up at completion time. If the list was
								// reloaded meanwhile, indexOf gives -1 and reloadRowForIndex
								// changes nothing.
								reloadRowForIndex(ordersArray.indexOf(order), result);
							}
							else
							{
								// On failure the order keeps no image and its visible row falls
								// back to the default drawable.
								order.setOrderImage(null);
								reloadRowForIndex(ordersArray.indexOf(order), null);
							}

						}
					}.executeOnExecutor(executor,order.getOrderImageUrl());
				}
				else
				{
					order.setOrderImage(cachedBitmap);
					order.setHasOrderImage(false);
					reloadRowForIndex(ordersArray.indexOf(order), cachedBitmap);
				}
			}
		}
		executor.shutdown();
	}
	
	/**
	 * Updates only a row that is currently on screen; rows off screen are left alone. Example:
	 * with rows 5–9 visible, index 7 maps to child 2. Index -1, for an order no longer in the
	 * list, is below any start position, so nothing changes.
	 */
	public void reloadRowForIndex(Integer index, Bitmap image)
	{
		int start = ordersListview.getFirstVisiblePosition();
		int last = ordersListview.getLastVisiblePosition();
		if(index >= start && index <= last)
		{
			// child views are indexed relative to the first visible row
			View tempView = ordersListview.getChildAt(index - start);
			 if(tempView != null)
			 {
				 ImageView orderImageView = (ImageView)tempView.findViewById(R.id.id_products_image);
				 if(orderImageView != null)
				 {
					 if(image != null)
						 orderImageView.setImageBitmap(image);
					 else
					 {
						 // If loading the default drawable runs out of memory, the error is
						 // caught, a collection is requested, and the image view is left as it
						 // was.
						 try
						 {
							 orderImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaultimage_small));
						 }catch(OutOfMemoryError e)
						 {
							 e.printStackTrace();
							 System.gc();
						 }
					}
					 
					 
					
				}
				 
				 // The row's spinner is hidden whether a bitmap or the default image was applied.
				 ProgressBar imageProgressBar = (ProgressBar)tempView.findViewById(R.id.id_products_progressbar);
				 if(imageProgressBar != null)
					 imageProgressBar.setVisibility(View.INVISIBLE);
			 }
		}
	}

}
