/*
 * Hosts a four-tab screen in which each tab keeps its own stack of fragments, all shown in the
 * single realtabcontent container. Tab changes reach tabClicked through the listener. On a tab's
 * first visit it pushes that tab's root fragment; on later visits it reshows the top of that tab's
 * stack. pushFragments, popFragments and popToMainFragment keep mStacks and the visible fragment
 * in step, and onBackPressed unwinds them. onCreate also seeds the country and state caches and
 * reports the push-notification setting to the server. onActivityResult turns gallery and camera
 * picks into bitmaps for the product and order detail fragments, then forwards every result to the
 * current tab's top fragment.
 */
package com.elrolix.igshoutoutapp;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.orders.AppOrdersDetailsFragment;
import com.elrolix.igshoutoutapp.orders.AppOrdersTabFragment;
import com.elrolix.igshoutoutapp.products.AppAddDetailsFragment;
import com.elrolix.igshoutoutapp.products.AppCheckOutDoneFragment;
import com.elrolix.igshoutoutapp.products.AppProductsTabFragment;
import com.elrolix.igshoutoutapp.settings.AppSettingsTabFragment;
import com.elrolix.igshoutoutapp.transactions.AppTransactionsTabFragment;
import com.elrolix.igshoutoutapp.transactions.PayPalTransactionActivity;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class AppTabBarActivity extends AppBaseActivity {
	
	/**
	 * Identifier of the tab whose stack is current. It is set by tabClicked and popToMainFragment
	 * and read by onBackPressed, popFragments and onActivityResult.
	 */
	public String mCurrentTab;
	private TabHost mTabHost;
	/**
	 * One stack per tab identifier; the top element is the fragment shown for that tab. Fragments
	 * are swapped with replace and are never added to the FragmentManager back stack, so these
	 * stacks are the only record of navigation.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	TabWidget tabWidget;
	
	/**
	 * Indicator views, filled in by createTabView as each tab is added. setSelectedTab null-checks
	 * them because it can run before all four exist.
	 */
	View tab1;
	View tab2;
	View tab3;
	View tab4;

	/**
	 * Routes every tab selection, including the host's own selection of the first tab, to
	 * tabClicked.
	 */
	TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			tabClicked(tabId);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tabbar);
		
		getActionBar().show();

		tabWidget = (TabWidget) findViewById(android.R.id.tabs);
		
		// Keys must match the tab spec tags in initializeTabs and the identifiers tested in
		// tabClicked and setSelectedTab; for a tag without a stack here, mStacks.get returns null.
		mStacks = new HashMap<String, Stack<Fragment>>();
		mStacks.put("tab_a_identifier", new Stack<Fragment>());
		mStacks.put("tab_b_identifier", new Stack<Fragment>());
		mStacks.put("tab_c_identifier", new Stack<Fragment>());
		mStacks.put("tab_d_identifier", new Stack<Fragment>());
		
		// The countries ship with the app; the states of each country are cached as they are fetched.
		AppContext.setCountryList(AppConstants.loadCountryList(this));
		AppContext.setStateList(new ArrayList<HashMap<String, ArrayList<HashMap<String, String>>>>());

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);

		// The listener is set before initializeTabs adds the tabs, so the first addTab, which
		// selects tab A, already pushes its root fragment.
		mTabHost.setOnTabChangedListener(listener);
		mTabHost.setup();
		
		// The first_time flag reads false until it is written. On the first launch it is stored as
		// true and the request carries settings_status 1; later launches send no settings_status
		// and only read back the server's value.
		SharedPreferences sharedPref = getSharedPreferences("shoutout",Context.MODE_PRIVATE);
		Boolean fTime = sharedPref.getBoolean("first_time", false);
		if(fTime)
		{
			postRequestForNotification(false);
		}else
		{
			sharedPref.edit().putBoolean("first_time", true).commit();
			postRequestForNotification(true);
		}
		
		initializeTabs();
	}

	/**
	 * Posts the user id, the GCM registration id (empty when none is stored), the OS and the app
	 * type as JSON; nothing is sent when offline. On status 1 the response's settings_status sets
	 * the current user's notification flag. On error_code 1000 the session is logged out with the
	 * server message; failures are ignored.
	 */
	private void postRequestForNotification(Boolean isCurrentStatus)
	{
		if(isInternetConnected)
		{
			AppWebService webservice = new AppWebService("https://www.brandapp.example/api/v1/user/pushsettings_status", 0, false, true, "", true);
			HashMap<String, Object> requestHM = new HashMap<String, Object>();
			requestHM.put("user_id", AppContext.getCurrentUser().getmUserID());
			String token = getGCMPreferences().getString("registration_id", "");
			String deviceToken = "";
			if(token != null && token.length() > 0)
			{
				deviceToken = token;
			}
			requestHM.put("device_token", deviceToken);
			requestHM.put("device_os", "android");
			requestHM.put("app_type", "customer");
			if(isCurrentStatus)
			{
				requestHM.put("settings_status", 1);
			}
			String reqString = new JSONObject(requestHM).toString();
			webservice.postRequest(reqString, webservice.new WebResultsHandler()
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
							message = null;
						}else
						{
							message = jsonObject.getString("message");
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					// A response that is not valid JSON leaves jsonObject null and skips all
					// handling below.
					if(jsonObject != null)
					{
						if(!status)
						{
							Integer errorCode = 0;
							try {
								errorCode = jsonObject.getInt("error_code");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (errorCode == 1000)
							{
								sessionLogOut(message);
							}
						}else
						{
							try {
								Boolean switchStatus = false;
								if(jsonObject.isNull("settings_status"))
								{
									switchStatus = false;
								}else
								{
									// A missing settings_status or any value other than 1 leaves
									// switchStatus false.
									if(jsonObject.getInt("settings_status") == 1)
										switchStatus = true;
									else if(jsonObject.getInt("settings_status") == 0)
										switchStatus = false;
								}
								AppContext.getCurrentUser().setIsNotificationEnabled(switchStatus);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}

				@Override
				protected void onWebFailure(String error, Integer tag) {
					
				}
				
			});
		}
	}
	
	
	
	/**
	 * Inflates one indicator and stores it in the tab1..tab4 field chosen by the label, so
	 * setSelectedTab can recolor it later. text must be one of the four labels tested here, since
	 * the icon and title are looked up on the chosen view.
	 */
	private View createTabView(int id, String text) {
		View view = null;
		if (text.equals("Products List")) {
			tab1 = LayoutInflater.from(this).inflate(
					R.layout.tab_indicator, tabWidget, false);
			view = tab1;
		} else if (text.equals("My Orders")) {
			
			tab2 = LayoutInflater.from(this).inflate(
					R.layout.tab_indicator, tabWidget, false);
			view = tab2;
		} else if (text.equals("Transactions")) {
			tab3 = LayoutInflater.from(this).inflate(
					R.layout.tab_indicator, tabWidget, false);
			view = tab3;
		} else if (text.equals("Settings")) {
			tab4 = LayoutInflater.from(this).inflate(
					R.layout.tab_indicator, tabWidget, false);
			view = tab4;
		}

		ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
		imageView.setImageDrawable(getResources().getDrawable(id));

		TextView title = (TextView) view.findViewById(R.id.tab_title);
		title.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		title.setTextColor(getResources().getColor(R.color.text_main_color));
		title.setText(text);
		return view;
	}

	/**
	 * Tags here must match the keys of mStacks set up in onCreate. Each content factory hands back
	 * the same container, so the host never swaps views itself and pushFragments does all content
	 * changes.
	 */
	public void initializeTabs() {
		/* All four tabs share the same content view; fragments are swapped into it. */
		TabHost.TabSpec spec = mTabHost
				.newTabSpec("tab_a_identifier");
		mTabHost.setCurrentTab(-3);

		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		spec.setIndicator(createTabView(R.drawable.tab_products,
				"Products List"));
		mTabHost.addTab(spec);

		spec = mTabHost.newTabSpec("tab_b_identifier");
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		spec.setIndicator(createTabView(R.drawable.tab_myorders,
				"My Orders"));
		mTabHost.addTab(spec);
		
		spec = mTabHost.newTabSpec("tab_c_identifier");
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		spec.setIndicator(createTabView(R.drawable.tab_transactions,
				"Transactions"));
		mTabHost.addTab(spec);
		
		spec = mTabHost.newTabSpec("tab_d_identifier");
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return findViewById(R.id.realtabcontent);
			}
		});
		spec.setIndicator(createTabView(R.drawable.tab_settings,
				"Settings"));
		mTabHost.addTab(spec);
	}
	
	/**
	 * Resets all four indicators to unselected with the main text color, then marks only the
	 * matching one selected in orange. An identifier that matches none of the four leaves every
	 * tab unselected.
	 */
	private void setSelectedTab(String identifier) 
	{
		ImageView imageView1 = null, imageView2 = null, imageView3 = null, imageView4 = null;
		TextView titleview1 = null, titleview2 = null, titleview3 = null, titleview4 = null;
		if(tab1 != null)
		{
			imageView1 = (ImageView)tab1.findViewById(R.id.tab_icon);
			titleview1 = (TextView)tab1.findViewById(R.id.tab_title);
		}
		if(tab2 != null)
		{
			imageView2 = (ImageView)tab2.findViewById(R.id.tab_icon);
			titleview2 = (TextView)tab2.findViewById(R.id.tab_title);
		}
		if(tab3 != null)
		{
			imageView3 = (ImageView)tab3.findViewById(R.id.tab_icon);
			titleview3 = (TextView)tab3.findViewById(R.id.tab_title);
		}
		if(tab4 != null)
		{
			imageView4 = (ImageView)tab4.findViewById(R.id.tab_icon);
			titleview4 = (TextView)tab4.findViewById(R.id.tab_title);
		}
		
		
		if(imageView1 != null)
			imageView1.setSelected(false);
		if(imageView2 != null)
			imageView2.setSelected(false);
		if(imageView3 != null)
			imageView3.setSelected(false);
		if(imageView4 != null)
			imageView4.setSelected(false);
		
		if(titleview1 != null)
			titleview1.setTextColor(getResources().getColor(R.color.text_main_color));
		if(titleview2 != null)
		titleview2.setTextColor(getResources().getColor(R.color.text_main_color));
		if(titleview3 != null)
		titleview3.setTextColor(getResources().getColor(R.color.text_main_color));
		if(titleview4 != null)
		titleview4.setTextColor(getResources().getColor(R.color.text_main_color));
		
		if(identifier.equals("tab_a_identifier"))
		{
			if(imageView1 != null)
				imageView1.setSelected(true);
			if(titleview1 != null)
				titleview1.setTextColor(getResources().getColor(R.color.orange_color));
		}
		else if(identifier.equals("tab_b_identifier"))
		{
			if(imageView2 != null)
				imageView2.setSelected(true);
			if(titleview2 != null)
			titleview2.setTextColor(getResources().getColor(R.color.orange_color));
		}
		else if(identifier.equals("tab_c_identifier"))
		{
			if(imageView3 != null)
				imageView3.setSelected(true);
			if(titleview3 != null)
			titleview3.setTextColor(getResources().getColor(R.color.orange_color));
		}
		else if(identifier.equals("tab_d_identifier"))
		{
			if(imageView4 != null)
				imageView4.setSelected(true);
			if(titleview4 != null)
			titleview4.setTextColor(getResources().getColor(R.color.orange_color));
		}
	}

	public void tabClicked(String tabId) {
	
		// Recorded first, because popFragments, onBackPressed and onActivityResult all read the
		// current tab from this field.
		mCurrentTab = tabId;
		if (mStacks.get(tabId).size() == 0) {
			setSelectedTab(tabId);
			/*
			 * First time this tab is selected. So add first fragment of that tab.
			 * Dont need animation, so that argument is false. We are adding a new fragment which is not present in stack. So add to stack is true.
			 */
			if (tabId.equals("tab_a_identifier")) {
				pushFragments(tabId, new AppProductsTabFragment(), false,true);
			} else if (tabId.equals("tab_b_identifier")) {
				pushFragments(tabId, new AppOrdersTabFragment(), false,true);
			} else if (tabId.equals("tab_c_identifier")) {
				pushFragments(tabId, new AppTransactionsTabFragment(), false,true);
			} else if (tabId.equals("tab_d_identifier")) {
				pushFragments(tabId, new AppSettingsTabFragment(), false,true);
			} 
		} else {
			setSelectedTab(tabId);
			/*
			 * We are switching tabs, and target tab is already has atleast one fragment. 
			 * No need of animation, no need of stack pushing. Just show the target fragment
			 */
			pushFragments(tabId, mStacks.get(tabId).lastElement(), false,false);
		}
	} 
	
	/**
	 * Selecting a different tab through the host fires the listener, so this also runs tabClicked.
	 */
	public void setCurrentTab(int val) {
		mTabHost.setCurrentTab(val);
	}
	
	/*
	 * To add fragment to a tab. 
	 * tag -> Identifier of the tab whose stack receives the fragment
	 * fragment -> Fragment to be added
	 * shouldAnimate -> should animate transition of fragment (currently unused)
	 * shouldAdd -> whether the fragment is pushed onto the tab's stack
	 */ 
	public void pushFragments(String tag, Fragment fragment,boolean shouldAnimate, boolean shouldAdd) {
		// Pushing is skipped when reshowing a fragment that is already on top, so it is not stored
		// twice.
		if(shouldAdd)
			mStacks.get(tag).push(fragment);

		FragmentManager manager = getFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// The commit runs asynchronously; the new fragment is attached when the transaction
		// executes, not on return.
		ft.replace(R.id.realtabcontent, fragment);
		ft.commit();
	}

	/*
	 * Pop the top fragment from the stack.
	 * This will be called in the onBackPressed() of activity.
	 */
	public void popFragments() {

		/*
		 * Select the second last fragment in current tab's stack.. 
		 * which will be shown after the fragment transaction.
		 */
		Fragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);
		// Example: stack [A, B, C] shows B and leaves [A, B]. Reading the element below the top
		// needs at least two entries; onBackPressed calls this only when the size is not 1.
		mStacks.get(mCurrentTab).pop();

		FragmentManager manager = getFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		ft.replace(R.id.realtabcontent, fragment);
		ft.commit();
	}
	
	/**
	 * Makes the given tab current and drops every fragment above its root, then shows the root.
	 * For [A, B, C] it removes C, then B, and replaces the content with A.
	 */
	public void popToMainFragment(String tabIdentifier) {
		
		mCurrentTab = tabIdentifier;
		
		for(int i=mStacks.get(mCurrentTab).size()-1; i >= 0; i--)
		{
			Fragment fragment = mStacks.get(mCurrentTab).get(i);
			if(i != 0)
			{
				mStacks.get(mCurrentTab).remove(fragment);
			}else
			{
				FragmentManager manager = getFragmentManager();
				FragmentTransaction ft = manager.beginTransaction();
				ft.replace(R.id.realtabcontent, fragment);
				manager.popBackStack("", FragmentManager.POP_BACK_STACK_INCLUSIVE);
				ft.commit();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// The top fragment of the current tab gets the back press first and returns true when it
		// consumed it. Every fragment kept in mStacks must therefore be a BaseFragment for this
		// cast.
		if(!((BaseFragment)mStacks.get(mCurrentTab).lastElement()).onBackPressed())
        {
			/*
			 * Top fragment in current tab doesn't handles the back key, we do as our requirements.
			 */
			Fragment fragment = mStacks.get(mCurrentTab).lastElement();
			// After checkout completes, back returns to the root of the products tab rather than
			// stepping back through the checkout screens.
			if(fragment.getClass().equals(AppCheckOutDoneFragment.class))
			{
				//SHOW FIRST TAB FRAGMENT
				Log.e("BACK", "BACK PRESSED");
				popToMainFragment("tab_a_identifier");
			}else
			{
				// With only the root left, the activity's default back behavior runs; otherwise
				// the top fragment is popped.
				if (mStacks.get(mCurrentTab).size() == 1) 
				{
					super.onBackPressed();
				} else 
				{
					popFragments();				
				}
			}
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Gallery picks for a product feature image or an order image are handled here only when
		// the picker returned OK with data.
		if ((AppConstants.RESULT_LOAD_IMAGE == requestCode || AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE == requestCode || AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD == requestCode)
				&& resultCode == Activity.RESULT_OK && null != data)
		{
			final Uri selectedImage = data.getData();
			if(selectedImage != null)
			{
            	String[] filePathColumn = { MediaStore.Images.Media.DATA };
             
            	// Reads the file path of the picked image from the MediaStore DATA column; the
            	// file name is derived from it. A provider with no file path (a document or
            	// cloud image) gives the last segment of the Uri instead.
            	Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            	cursor.moveToFirst();
             
            	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            	String picturePath = cursor.getString(columnIndex);
            	cursor.close();
            	if(picturePath == null)
            		picturePath = selectedImage.getLastPathSegment();
             
            	// Example: a path ending in /DCIM/photo.jpg gives photo.jpg. A path with no slash
            	// is used whole, since lastIndexOf returns -1 and the substring starts at 0.
            	String filename = picturePath.substring(picturePath.lastIndexOf("/")+1);
            	if(requestCode == AppConstants.RESULT_LOAD_IMAGE)
            	{
            		try {
						// Decodes at full size with default options. An OutOfMemoryError is
						// caught, logged and followed by a garbage-collection hint, and the
						// fragment then gets no image.
						BitmapFactory.Options options = new BitmapFactory.Options();
						InputStream imageStream = getContentResolver().openInputStream(selectedImage);
	                  Bitmap bitMap = BitmapFactory.decodeStream(imageStream, null, options);
	                  imageStream.close();
	                  
	                  AppAddDetailsFragment.setImageForFeature(bitMap, filename);
	                  
					} 
					catch (Exception e) {
						e.printStackTrace();
					}
					catch(OutOfMemoryError e)
					{
						e.printStackTrace();
						System.gc();
					}
            	} else if(requestCode == AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE || requestCode == AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD)
            	{
            		if (picturePath.length() > 0) 
            		{
						try {
							BitmapFactory.Options options = new BitmapFactory.Options();
							InputStream imageStream = getContentResolver().openInputStream(selectedImage);
		                  Bitmap bitMap = BitmapFactory.decodeStream(imageStream, null, options);
		                  imageStream.close();
							
							// requestCode is passed on so the orders fragment can tell an
							// incomplete-order image from a re-upload.
							AppOrdersDetailsFragment.setSelectedBitmap(bitMap, filename, requestCode);
		                  
						} 
						catch (Exception e) {
							e.printStackTrace();
						}
						catch(OutOfMemoryError e)
						{
							e.printStackTrace();
							System.gc();
						}
            		}
            	}
			}
		}
		else if(requestCode == 1220) //PAYPAL
		{
			// 1220 is the request code goToPayPalPaymentsView starts with; whatever the PayPal
			// screen returns, the transactions tab goes back to its root.
			popToMainFragment("tab_c_identifier");
		}
		else if(requestCode == AppConstants.RESULT_LOAD_IMAGE_CAMERA
				|| requestCode == AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE_CAMERA
				|| requestCode == AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD_CAMERA)
		{
			// The camera writes to a file on external storage named by
			// AppContext.getPictureFileName(); that file is read back here.
			if(resultCode == Activity.RESULT_OK)
			{
				
				final BitmapFactory.Options options = new BitmapFactory.Options();
				// ARGB_8888 keeps full color depth at 4 bytes per pixel.
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		        File photo = new File(Environment.getExternalStorageDirectory(),  AppContext.getPictureFileName());
		        try {
		        	FileInputStream photoStream = new FileInputStream(photo);
		        	Bitmap bitmap = BitmapFactory.decodeStream(photoStream, null, options);
		        	photoStream.close();
		        	if(bitmap != null)
		        	{
		        		if(requestCode == AppConstants.RESULT_LOAD_IMAGE_CAMERA)
		        			AppAddDetailsFragment.setImageForFeature(bitmap, AppContext.getPictureFileName());
		        		else if(requestCode == AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE_CAMERA || requestCode == AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD_CAMERA)
		        			AppOrdersDetailsFragment.setSelectedBitmap(bitmap, AppContext.getPictureFileName(), requestCode);
		        		
		        	}
		        	// The file is deleted once its stream has been read, whether or not decoding
		        	// produced a bitmap.
		        	photo.delete();
		        } catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				catch(OutOfMemoryError e){
					e.printStackTrace();
					System.gc();
				}
			}
		}
		// Every result, including those handled above, is also forwarded to the top fragment of
		// the current tab; an empty stack skips this step.
		if (mStacks.get(mCurrentTab).size() != 0) 
        {
        	mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);
        }
	}

	/**
	 * Opens the PayPal screen with the amount and invoice as extras; its result arrives in
	 * onActivityResult under request code 1220.
	 */
	public void goToPayPalPaymentsView(String amount, String invoiceNumber) {
		Intent newIntent = new Intent(this, PayPalTransactionActivity.class);
		newIntent.putExtra("amount", amount);
		newIntent.putExtra("invoice", invoiceNumber);
		startActivityForResult(newIntent,1220);
	}
	
}
