/*
 * Shows the products fetched from the server in a swipe-to-refresh list, with a category list
 * behind it that appears when the product list slides right by half its width. onCreateView wires
 * up the views and at once requests products for the index stored in
 * AppContext.selectedProductCategory. The shared AppContext.productsCategoryArray holds the
 * category names, with "All" at index 0 once categories load, and index 0 is sent as no filter. A
 * successful product response refills productsArray, then loads images that update visible rows in
 * place, and loads categories only while none are stored. Tapping a product stores it in
 * AppContext and pushes the detail fragment, while horizontal flings or taps on the action bar
 * category text or filter icon toggle the category panel.
 */
package com.elrolix.igshoutoutapp.products;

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
import com.elrolix.igshoutoutapp.ds.Product;
import com.elrolix.igshoutoutapp.ds.Size;
import com.elrolix.igshoutoutapp.utils.AppWebService;
import com.elrolix.igshoutoutapp.utils.CustomSwipeRefreshActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's callback, so a row can open its product page URL in another app.
 */
public class AppProductsTabFragment extends BaseFragment implements
		ProductsListAdapter.ProductsListAdapterCallback {

	AppBaseActivity mBaseActivity;
	AppContext mContext;
	ListView productsListview,categoriesListview;
	CategoriesListAdapter categoryAdapter;
	private CustomSwipeRefreshActivity swipeRefreshLayout;

	ProductsListAdapter productsAdapter;
	/**
	 * Backing list for the product rows, refilled on each successful product response and indexed
	 * by both the row click handler and reloadRowForIndex, so its order must match the adapter's.
	 */
	ArrayList<Product> productsArray;
	View mFragmentView;
	/**
	 * True while the list is shifted right to show categories: set when a slide right starts and
	 * cleared only when a slide back left finishes.
	 */
	Boolean isCategoryShown=false;
	private GestureDetector gestureDetector;
	int xTouch=0;

	
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

		mFragmentView = inflater.inflate(R.layout.products_tab_activity, null);
		productsArray=new ArrayList<Product>();
		
		productsListview=(ListView)mFragmentView.findViewById(R.id.id_products_listview);
		categoriesListview=(ListView)mFragmentView.findViewById(R.id.id_categories_listview);
		mBaseActivity=(AppBaseActivity)getActivity();
		mContext=((AppContext)getActivity().getApplicationContext());

		gestureDetector = new GestureDetector(mContext,new SwipeGestureDetector());

		// Index 0 is the "All" entry and is sent as an empty name, so the request has no filter;
		// any other index is looked up in the shared category list, which must then hold that
		// index.
		if(AppContext.selectedProductCategory==0){
			postRequestProductList("");
		}else if(AppContext.selectedProductCategory==0){
			postRequestProductList("");
		}else{
			postRequestProductList(AppContext.productsCategoryArray.get(AppContext.selectedProductCategory));
		}

		Intent intent = getActivity().getIntent();
		Uri campaignData = intent.getData();
		// Reports a screen view to the analytics tracker; when the activity was started with a
		// data URI, campaign parameters from that URI are attached to the hit.
		Tracker t = mContext.getTracker(AppContext.TrackerName.APP_TRACKER);
		t.enableAdvertisingIdCollection(true);

		t.setScreenName("Products List Screen");
		if (campaignData != null){
			t.send(new HitBuilders.AppViewBuilder().setCampaignParamsFromUrl(campaignData.toString()).build());
		}else{
			t.send(new HitBuilders.AppViewBuilder().build());
		}

		productsAdapter=new ProductsListAdapter(mContext, 0, productsArray);
		productsAdapter.setCallBack(this);
		productsListview.setAdapter(productsAdapter);

		categoryAdapter=new CategoriesListAdapter(mContext, 0, AppContext.productsCategoryArray);
		categoryAdapter.addAll(AppContext.productsCategoryArray);
		categoriesListview.setAdapter(categoryAdapter);

		// Touch events on the product list go to the gesture detector first so flings can slide
		// the panel; a NullPointerException from it is swallowed, and returning false lets the
		// list still scroll and handle taps.
		productsListview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					if (gestureDetector.onTouchEvent(event)){
						return true;
				    }
				}catch (NullPointerException nE){

				}
				return false;
			}
		});

		// The action bar gets its category layout before setActionBarCategoryClick runs, because
		// that method looks up views inside this custom view.
		AppConstants.setActionBarWithCategoryAndBalance(getActivity().getActionBar(),mActivity);
		
		AppConstants.setActionBarTitle("Instagram Pages",getActivity());
		setActionBarCategoryClick();

		AppConstants.setActionBarCategoryBackGround(false,getActivity());
		// With no categories stored yet the name falls back to "All"; otherwise the stored index
		// picks it.
		if(AppContext.productsCategoryArray.size()>0){
			AppConstants.setActionBarCategoryName(AppContext.productsCategoryArray.get(AppContext.selectedProductCategory),getActivity());
		}else{
			AppConstants.setActionBarCategoryName("All",getActivity());
		}

		// Picking a category stores its index globally so refreshes and recreated views reuse it,
		// reloads products for it with position 0 meaning unfiltered, and slides the list back
		// over the panel.
		categoriesListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

				AppContext.selectedProductCategory=pos;

				if(pos==0){
					postRequestProductList("");
				}else{
					postRequestProductList(AppContext.productsCategoryArray.get(pos));
				}

				AppConstants.setActionBarCategoryName(AppContext.productsCategoryArray.get(pos),getActivity());

				animateToLeft(true);
			}
		});
		// pos indexes productsArray directly, which works because the adapter is filled from that
		// list in the same order and the list has no header rows.
		productsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				AppContext.setSelectedProduct(productsArray.get(pos));
				mActivity.pushFragments("tab_a_identifier",new AppProductDetailFragment(),true,true);
			}
		});

		swipeRefreshLayout =
				(CustomSwipeRefreshActivity) mFragmentView.findViewById(R.id.id_swipe_refresh_layout);
		swipeRefreshLayout.setColorScheme(R.color.orange_color,
				R.color.light_blue,
				R.color.orange_color,
				R.color.light_blue);
		swipeRefreshLayout.setView(productsListview);
		// Pull-to-refresh repeats the request for the current category; the spinner is stopped in
		// the request's success, failure or offline branch.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if(AppContext.selectedProductCategory==0){
					postRequestProductList("");
				}else{
					postRequestProductList(AppContext.productsCategoryArray.get(AppContext.selectedProductCategory));
				}
			}
		});

		return mFragmentView;
	}

	/**
	 * Feeds an event to the same gesture detector and reports whether the detector consumed it.
	 */
	public boolean onTouch(View v, MotionEvent event){
		if (gestureDetector.onTouchEvent(event))
			return true;
		return false;
	}

	/**
	 * Toggles the panel: when categories are showing the list slides back left, otherwise it
	 * slides right to reveal them.
	 */
	View.OnClickListener categoryClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if(isCategoryShown){
				animateToLeft(true);
			}else{
				animateToLeft(false);
			}
		}
	};

	/**
	 * Attaches the toggle to the category name text and filter icon inside the action bar's custom
	 * view; each view is checked for null because the layout may lack it.
	 */
	private void setActionBarCategoryClick(){
		ActionBar mActionBar=getActivity().getActionBar();
		View customView=mActionBar.getCustomView();
		TextView cText = (TextView)customView.findViewById(R.id.id_category_name_text);
		ImageView fImage=(ImageView)customView.findViewById(R.id.id_filter_image);
		if(cText!=null){
			cText.setOnClickListener(categoryClickListener);
		}
		if(fImage!=null){
			fImage.setOnClickListener(categoryClickListener);
		}
	}

	/**
	 * Turns horizontal flings into panel slides; onDown returns true so the detector keeps
	 * tracking the gesture and can later report the fling.
	 */
	class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2,float velocityX, float velocityY) {
            // A fling that moves more than 250 pixels vertically is left to the list as a scroll.
            if (Math.abs(e1.getY() - e2.getY()) > 250){
                return false;
            }else{
				// The list is disabled during a slide so the fling does not also pick a row, and
				// re-enabled when the animation ends or at once if the fling was too short or
				// slow. Example: start x 400, end x 250, speed 500 gives 150 > 120 and 500 > 200,
				// so the list slides left and the panel hides.
				productsListview.setEnabled(false);
                if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
					animateToLeft(true);
                } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
					animateToLeft(false);
                }else{
					productsListview.setEnabled(true);
				}
            }
			return false;
		}
	}
	/**
	 * Slides the list for 300 ms, then makes the move stick by changing its left margin, since a
	 * TranslateAnimation only moves what is drawn. Sliding right moves it by half its width,
	 * sliding left by its current left offset. Example: width 600 slides right by 300 and sets
	 * margin 300; the next left slide reads getLeft 300 and moves by -300.
	 */
	private void animateToLeft(Boolean toLeft) {
		TranslateAnimation anim;
		if(toLeft){
			anim = new TranslateAnimation(0, -productsListview.getLeft(), 0,0);
			AppConstants.setActionBarCategoryBackGround(false,getActivity());
		}else{
			AppConstants.setActionBarCategoryBackGround(true,getActivity());
			isCategoryShown=true;
			anim = new TranslateAnimation(0, productsListview.getWidth()/2, 0,0);
		}
		anim.setDuration(300);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// A 1 ms identity translation replaces the finished one before the margins change,
				// so the list is drawn at its laid-out position.
				Animation resetAnim = new TranslateAnimation(0, 0, 0,0);
				resetAnim.setDuration(1);
				productsListview.startAnimation(resetAnim);

				// Keeps the list's current size and top and only changes the left margin: zero
				// after sliding left, half the width after sliding right.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(productsListview.getWidth(),
						productsListview.getHeight());
				if(toLeft){
					isCategoryShown=false;
					params.setMargins( 0,productsListview.getTop(), 0, productsListview.getBottom());
				}else{
					params.setMargins( productsListview.getWidth()/2,productsListview.getTop(), 0, productsListview.getBottom());
				}

				productsListview.setLayoutParams(params);
				productsListview.setEnabled(true);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		productsListview.startAnimation(anim);
	}

	/**
	 * Fetches category names, which parseCategoriesList reads; an empty response body gives an
	 * alert.
	 */
	private void getCategoryList(){
		if(mBaseActivity.isInternetConnected) {

			AppWebService webservice =new AppWebService("https://www.pagestore.example/api/v1/categories/list",
					0, false, true, "", true);

			webservice.postRequest("",webservice.new WebResultsHandler() {
				@Override
				protected void onWebSuccess(String responseString, Integer requestTag) {

					if(responseString!=null && responseString.length()>0){
						parseCategoriesList(responseString);
					}else{
						mBaseActivity.showDismissiveAlerts("Invalid response.", false);
					}
				}

				@Override
				protected void onWebFailure(String errorCode, Integer requestTag) {
				}
			});
		}else{
			mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
		}
	}

	/**
	 * Treats the response as failed unless status is 1. On failure an error_code of 1000 ends the
	 * session and any other code only alerts; on success the shared list becomes "All" followed by
	 * each entry's category_name, skipping entries without that key, and the category adapter is
	 * refilled. A body that is not valid JSON leaves jsonObject null, so nothing is shown.
	 */
	private void parseCategoriesList(String resultString){

		JSONObject jsonObject = null;
		Boolean statusValue=false;

		try {
			jsonObject = new JSONObject(resultString);
			if (jsonObject.isNull("status")){
				statusValue=false;
			}else {
				int status = jsonObject.getInt("status");
				if(status==1){
					statusValue=true;
				}else{
					statusValue=false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(jsonObject!=null) {
			if (!statusValue) {

				// A missing error_code leaves 0, which leads to the plain alert.
				Integer errorCodeInt = 0;

				try {
					errorCodeInt = jsonObject.getInt("error_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (errorCodeInt==1000) {
					mBaseActivity.sessionLogOut("Failed to get categories list");
				} else {
					mBaseActivity.showDismissiveAlerts("Failed to get categories list", false);
				}
			} else {

				if (jsonObject != null) {
					try {

						JSONArray cList = jsonObject.getJSONArray("category_list");
						// Cleared before refilling so a repeated load does not duplicate names;
						// "All" goes first because index 0 stands for no filter.
						AppContext.productsCategoryArray.clear();
						AppContext.productsCategoryArray.add("All");
						for (int i = 0; i < cList.length(); i++) {
							JSONObject cObject=cList.getJSONObject(i);
							if(cObject.has("category_name")){
								String catNameString=cObject.getString("category_name")==null? "":cObject.getString("category_name");
								AppContext.productsCategoryArray.add(catNameString);
							}
						}
						if(AppContext.productsCategoryArray.size()>0){
							AppConstants.setActionBarCategoryName(AppContext.productsCategoryArray.get(AppContext.selectedProductCategory),getActivity());
						}
						categoryAdapter.clear();
						categoryAdapter.addAll(AppContext.productsCategoryArray);
						categoriesListview.setAdapter(categoryAdapter);
						categoryAdapter.notifyDataSetChanged();

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Posts a product list request: an empty name sends {} and any other name sends
	 * {"filters":{"category_name":name}}. The progress dialog shown here is hidden in both
	 * callbacks, along with the refresh spinner.
	 */
	private void postRequestProductList(String  categoryName) {

		if(mBaseActivity.isInternetConnected) {
			mBaseActivity.showProgressDialog("Loading Products...");

			AppWebService webservice =new AppWebService("https://www.pagestore.example/api/v1/products/list",
					0, false, true, "", true);

			HashMap<String, Object> requestHM = new HashMap<String, Object>();
			HashMap<String, Object> filtersHM = new HashMap<String, Object>();

			if(categoryName.length()>0){
				filtersHM.put("category_name", categoryName);
				requestHM.put("filters", new JSONObject(filtersHM));
			}

			String reqString=(new JSONObject(requestHM)).toString();

			webservice.postRequest(reqString,webservice.new WebResultsHandler() {
				@Override
				protected void onWebSuccess(String responseString, Integer requestTag) {

					if(responseString!=null && responseString.length()>0){
						parseProductsList(responseString);
					}else{
						mBaseActivity.showDismissiveAlerts("Invalid response.", false);
					}
					mBaseActivity.hideProgressDialog();
					swipeRefreshLayout.setRefreshing(false);
				}

				@Override
				protected void onWebFailure(String errorCode, Integer requestTag) {
					mBaseActivity.showDismissiveAlerts(errorCode, false);
					swipeRefreshLayout.setRefreshing(false);
					mBaseActivity.hideProgressDialog();
				}
			});
		}else{
			mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
			// Not yet there on the first load, which onCreateView starts before it finds the layout.
			if(swipeRefreshLayout!=null){
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * Uses the same status and error_code rules as the category parser, but the alert shows the
	 * server's message when one is present. An unparseable body leaves status false and jsonObject
	 * null, so error_code stays 0 and the default message is shown. On success each product_list
	 * entry becomes a Product, with missing or null text fields set to "" and missing, null or
	 * empty counts set to "0"; a malformed entry ends the loop, keeping products added before it.
	 */
	private void parseProductsList(String resultString){

		JSONObject jsonObject = null;
		Boolean statusValue=false;
		String messageString="Failed to fetch products list.";
		try {
			jsonObject = new JSONObject(resultString);

			if (jsonObject.isNull("status")){
				statusValue=false;
			}else {
				int status = jsonObject.getInt("status");
				if(status==1){
					statusValue=true;
				}else{
					statusValue=false;
				}
			}
			if (jsonObject.isNull("message")){
				messageString="Failed to fetch products list.";
			}else {
				messageString = jsonObject.getString("message");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if(!statusValue){

			Integer errorCodeInt=0;

			try {
				if(jsonObject!=null){
					errorCodeInt = jsonObject.getInt("error_code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(errorCodeInt==1000){
				mBaseActivity.sessionLogOut(messageString);
			}else{
				mBaseActivity.showDismissiveAlerts(messageString, false);
			}
		}else{

			if (jsonObject != null) {
				try {
					JSONArray productsList = jsonObject.getJSONArray("product_list");
					productsArray.clear();
					for (int i=0; i<productsList.length(); i++) {

						JSONObject pObject =(JSONObject)productsList.get(i);
						Product newPObject=new Product();

						newPObject.setProductID(pObject.isNull("product_id")?"":pObject.getString("product_id"));
						newPObject.setTitle(pObject.isNull("title")?"":pObject.getString("title"));
						newPObject.setCategoryName(pObject.isNull("category_name")?"":pObject.getString("category_name"));

						newPObject.setDescription(pObject.isNull("meta_description")?"":pObject.getString("meta_description"));
						newPObject.setKeywords(pObject.isNull("meta_keywords")?"":pObject.getString("meta_keywords"));

						newPObject.setLowPrice(pObject.isNull("low_price")?"":pObject.getString("low_price"));
						newPObject.setHighPrice(pObject.isNull("high_price")?"":pObject.getString("high_price"));

						newPObject.setVendorImageUrl(pObject.isNull("vendor_image")?"":pObject.getString("vendor_image"));

						if(!pObject.isNull("media_count")){
							if(pObject.getString("media_count").length()>0){
								newPObject.setMediaCount(pObject.getString("media_count"));
							}else{
								newPObject.setMediaCount("0");
							}
						}else{
							newPObject.setMediaCount("0");
						}
						if(!pObject.isNull("followers")){
							if(pObject.getString("followers").length()>0){
								newPObject.setFollowersCount(pObject.getString("followers"));
							}else{
								newPObject.setFollowersCount("0");
							}
						}else{
							newPObject.setFollowersCount("0");
						}
						if(!pObject.isNull("following")){
							if(pObject.getString("following").length()>0){
								newPObject.setFollowingCount(pObject.getString("following"));
							}else{
								newPObject.setFollowingCount("0");
							}
						}else{
							newPObject.setFollowingCount("0");
						}
						newPObject.setInstagramUrl(pObject.isNull("instagram_url")?"":pObject.getString("instagram_url"));

						// hasVendorImage marks a product whose image still has to be loaded;
						// downloadProductImages clears it once the product is handled.
						if(newPObject.getVendorImageUrl().length()>0){
							newPObject.setHasVendorImage(true);
						}else{
							newPObject.setHasVendorImage(false);
						}

						productsArray.add(newPObject);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			// Cached images are set on each product here, but reloadRowForIndex only reaches rows
			// already on screen; the bitmap is also kept on the product itself.
			downloadProductImages();
			productsAdapter.clear();
			productsAdapter.addAll(productsArray);
			productsListview.setAdapter(productsAdapter);
			productsAdapter.notifyDataSetChanged();

			// Categories are fetched only while the shared list is empty, so normally once, after
			// the first successful product load.
			if(AppContext.productsCategoryArray.size()==0){
				getCategoryList();
			}

		}
	}
	/**
	 * For each flagged product with a URL, tries the image cache first. On a miss it downloads a
	 * thumbnail sized by AppContext.thumbWidth and thumbHeight on a pool of 10 threads, saves the
	 * result to the cache in place of any old row for that URL, and updates the visible row. A
	 * failed download still reloads the row with null, so the default image and hidden spinner
	 * show.
	 */
	public void downloadProductImages(){

		ExecutorService executor = Executors.newFixedThreadPool(10);
		for (final Product product: productsArray) {

			if(product.getHasVendorImage()){

				if(product.getVendorImageUrl().length()>0){

					DisplayImage tempImage=new DisplayImage();

					// Use the cached image if there is one, otherwise download and cache it
					Bitmap bitmap=tempImage.getImageBitmap(product.getVendorImageUrl());

					if(bitmap==null){
						 new AppConstants.ImageDownload(new Size(AppContext.thumbWidth,AppContext.thumbHeight)){
							protected void onPostExecute(Bitmap result) {
								// The flag is cleared even when the download fails, so a later
								// call over the same list does not fetch this product again.
								product.setHasVendorImage(false);
								if(result!=null){
									product.setVendorImage(result);
									DisplayImage newImage=new DisplayImage();
									newImage.deleteRowForImageUrl(product.getVendorImageUrl());
									newImage.setImageUrl(product.getVendorImageUrl());
									newImage.setImage(AppConstants.getImageByteArray(result));
									newImage.insert();
									// indexOf finds the product's current row; if the list was
									// refilled meanwhile it returns -1, which is below every
									// visible position, so no row changes.
									reloadRowForIndex(productsArray.indexOf(product),result);
								}else{
									product.setVendorImage(null);
									reloadRowForIndex(productsArray.indexOf(product),null);
								}
								
							}
						}.executeOnExecutor(executor,product.getVendorImageUrl());
					}else{
						product.setVendorImage(bitmap);
						product.setHasVendorImage(false);
						reloadRowForIndex(productsArray.indexOf(product),bitmap);
					}
				}
			}
		}
		// The downloads submitted above still run; the pool's threads end once they finish.
		executor.shutdown();
	}
	/**
	 * Turns a list position into a child index by subtracting the first visible position. Example:
	 * with rows 5 to 12 on screen, index 8 updates child 3 and index 14 is skipped.
	 */
	public void reloadRowForIndex(Integer index,Bitmap image) {

		int start = productsListview.getFirstVisiblePosition();
		int last=productsListview.getLastVisiblePosition();

		// Only rows on screen have a child view to update
		if ((index >= start)  && (index <= last)) {

			View tempView = productsListview.getChildAt(index - start);

			if (tempView != null) {


				ImageView productImageView=(ImageView)tempView.findViewById(R.id.id_products_image);

				if(productImageView!=null){
					if(image!=null){
						productImageView.setImageBitmap(image);
					}else{
						// If loading the default drawable runs out of memory, the error is caught,
						// a garbage collection is requested and the row keeps its previous image.
						try{
							productImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaultimage_small));
						} catch (OutOfMemoryError oE) {
							oE.printStackTrace();
							System.gc();
						}
					}
				}

				// The row's spinner is hidden whether or not an image arrived.
				ProgressBar imageProgressBar=(ProgressBar) tempView.findViewById(R.id.id_products_progressbar);

				if(imageProgressBar!=null){
					imageProgressBar.setVisibility(View.INVISIBLE);
				}

			}
		}
	}

	/**
	 * Opens the given URL with whatever app handles a view intent for it.
	 */
	@Override
	public void goToInstagramPage(String instagramUrl) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(instagramUrl));
		startActivity(i);
	}
}
