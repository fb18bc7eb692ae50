/*
 * Collects the order details for the selected product: an email address, an Instagram name, and
 * one image and caption per post, up to the post count of the selected pricing option. The row for
 * the first post is part of the layout. Extra post rows are inflated into a container on demand
 * and tracked in parallel lists, where row i pairs with image slot i+1 and slot 0 belongs to the
 * first post. Tapping an image button records the target ImageView and opens a library/camera
 * chooser. The static setImageForFeature then stores a picked bitmap for that view. Checkout
 * validates the fields, copies them and Base64 JPEG images into the product's CheckoutProduct,
 * then pushes the address screen.
 */
package com.elrolix.igshoutoutapp.products;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.CheckoutProduct;
import com.elrolix.igshoutoutapp.ds.ProductOption;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.codec.binary.Base64;

public class AppAddDetailsFragment extends BaseFragment implements View.OnTouchListener
{
	AppContext mContext;
	AppBaseActivity mBaseActivity;
	LayoutInflater mInflater;
	/**
	 * Set by validateFields when a check fails, and shown as an alert by the checkout listener.
	 */
	private String mValidateMessage="";
	private EditText mEmailEditText,mInstagramEditText;
	ListView mListView;
	private Button newPostButton;
	private EditText mCaptionEditText;
	private Typeface helvetica;
	HashMap<String, View> layOutHashMap;
	/**
	 * Delete buttons of the extra rows, at the same index as postLayoutArray, so index i is post
	 * number i+2.
	 */
	ArrayList<TextView> deleteButtonArray;
	/**
	 * Image buttons of the extra rows, kept at the same index as postLayoutArray so a click can be
	 * mapped to its row.
	 */
	static ArrayList<Button> featureButtonArray;
	/**
	 * Extra post rows only; the first post's row is not in this list.
	 */
	static ArrayList<View> postLayoutArray;
	/**
	 * One map per post, created empty for every slot the pricing option allows; a filled map holds
	 * a single file-name-to-bitmap entry.
	 */
	static ArrayList<HashMap<String, Bitmap>> imagesArray;
	static ImageView mFeatureImageView;
	/**
	 * The ImageView that the next picked image goes into; set by featureButtonClickListener before
	 * the chooser opens.
	 */
	static ImageView mSelectedImageView;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mInflater=inflater;
		View view=inflater.inflate(R.layout.product_add_detail_fragment_layout, null);

		mContext=(AppContext)getActivity().getApplicationContext();
		mBaseActivity=(AppBaseActivity)getActivity();
		// These static lists are rebuilt on every view creation, so state from an earlier visit to
		// this screen is dropped.
		postLayoutArray=new ArrayList<View>();
		layOutHashMap=new HashMap<String,View>();
		deleteButtonArray = new ArrayList<TextView>();
		featureButtonArray=new ArrayList<Button>();
		imagesArray=new ArrayList<HashMap<String,Bitmap>>();
		
		// The post count arrives as a string; for example "3" prepares image slots 0, 1 and 2.
		int postCount=Integer.valueOf(AppContext.getSelectedProduct().getSelectedPricingOption().getPostCount());
		for(int i=0;i<postCount;i++)
		{
			HashMap<String, Bitmap> map=new HashMap<String, Bitmap>();
			imagesArray.add(map);
		}
		
		helvetica=AppContext.mHelveticaLTCondensedLight;
		
		AppConstants.addActionBarWithBalanceandCancel(getActivity().getActionBar(),mActivity);		
		AppConstants.setActionBarTitle(AppContext.getSelectedProduct().getTitle(),getActivity());
		
		mEmailEditText=(EditText)view.findViewById(R.id.id_email_edit_text);
		mInstagramEditText=(EditText)view.findViewById(R.id.id_instagram_name_edit_text);
		Button featureButton=(Button)view.findViewById(R.id.id_feature_image_text);
		mCaptionEditText=(EditText)view.findViewById(R.id.id_caption_edit_text);
		TextView postNoText=(TextView)view.findViewById(R.id.id_post_number_text);
		TextView totalPriceText=(TextView)view.findViewById(R.id.id_total_text);
		TextView totalText=(TextView)view.findViewById(R.id.id_total);
		newPostButton=(Button)view.findViewById(R.id.id_new_post);
		Button selectAddressButton=(Button)view.findViewById(R.id.id_checkout);
		TextView deleteButton=(TextView)view.findViewById(R.id.id_delete_post);
		mFeatureImageView=(ImageView)view.findViewById(R.id.id_feature_image);
		
		postNoText.setText("Post #"+1);
		// The total is fixed to two decimals before the comma formatting, e.g. 12.5 becomes
		// "12.50".
		String total=String.format("%.2f",getTotalPrice());
		totalPriceText.setText(" $"+AppConstants.formatNumbersForCommasAndDecimal(total));
		
		mEmailEditText.setText(AppContext.getCurrentUser().getmEmailID());
		mInstagramEditText.setText(AppContext.getCurrentUser().getInstagramName());
		
		mEmailEditText.setTypeface(helvetica);
		mInstagramEditText.setTypeface(helvetica);
		featureButton.setTypeface(helvetica);
		mCaptionEditText.setTypeface(helvetica);
		postNoText.setTypeface(helvetica);
		totalPriceText.setTypeface(helvetica);
		totalText.setTypeface(helvetica);
		newPostButton.setTypeface(helvetica);
		selectAddressButton.setTypeface(helvetica);
		
		// The first post is always required, so its delete control is hidden.
		deleteButton.setVisibility(View.INVISIBLE);
		
		newPostButton.setOnClickListener(newPostClickListener);
		deleteButton.setOnClickListener(deletePostClickListener);
		featureButton.setOnClickListener(featureButtonClickListener);
		selectAddressButton.setOnClickListener(selectAddressClickListener);
		
		return view;
	}
	
	
	/**
	 * Adds the pricing option's base price to the price of each selected option, all parsed from
	 * strings, e.g. 10.00 + 2.50 + 1.00 = 13.50; Float.parseFloat throws NumberFormatException on
	 * a non-numeric price.
	 */
	private float getTotalPrice()
	{
		float price;
		price=Float.parseFloat(AppContext.getSelectedProduct().getSelectedPricingOption().getPrice());
		for(int i=0;i<AppContext.getSelectedProduct().getSelectedProductOptionsArray().size();i++)
		{
			ProductOption option=AppContext.getSelectedProduct().getSelectedProductOptionsArray().get(i);
			price=price+Float.parseFloat(option.getPrice());
		}
		return price;
	}
	
	/**
	 * Builds one entry per post in display order: the first post, then each extra row i paired
	 * with image slot i+1. It is only called after validateFields has passed, so every post's
	 * ImageView shows an image.
	 */
	private void setCheckedOutProduct()
	{
		CheckoutProduct checkedOutProduct=AppContext.getSelectedProduct().getCheckedOutProduct();
		checkedOutProduct.setEmailId(mEmailEditText.getText().toString().trim());
		checkedOutProduct.setInstagramName(mInstagramEditText.getText().toString().trim());
		checkedOutProduct.setTaxableAmount(String.valueOf(getTotalPrice()));
		
		HashMap<String, String> dict;
		ArrayList<HashMap<String, String>> productsArray=new ArrayList<HashMap<String,String>>();

		//first element for feature image
		HashMap<String, Bitmap> imageMap=imagesArray.get(0);
		// The map holds a single entry, so element 0 of the key list and element 0 of the value
		// list belong together.
		ArrayList<String> keyList=new ArrayList<String>(imageMap.keySet());
		ArrayList<Bitmap> valueList=new ArrayList<Bitmap>(imageMap.values());
		dict=new HashMap<String, String>();
		dict.put("feature_image",getImageString(valueList.get(0)));
		dict.put("feature_image_name", keyList.get(0));
		dict.put("caption", mCaptionEditText.getText().toString().trim());
		productsArray.add(dict);
		
		for(int i=0;i<postLayoutArray.size();i++)
		{
			View view=postLayoutArray.get(i);
			EditText editText= ((EditText)view.findViewById(R.id.id_caption_edit_text));
			imageMap=imagesArray.get(i+1);
			keyList=new ArrayList<String>(imageMap.keySet());
			valueList=new ArrayList<Bitmap>(imageMap.values());
			dict=new HashMap<String, String>();
			dict.put("feature_image",getImageString(valueList.get(0)));
			dict.put("feature_image_name", keyList.get(0));
			dict.put("caption", editText.getText().toString().trim());
			productsArray.add(dict);
		}
		
		checkedOutProduct.setProductsArray(productsArray);
		
	}
	
	
	/**
	 * Compresses the bitmap as JPEG at quality 50 and returns the bytes as Base64 text, which is
	 * plain ASCII.
	 */
	private String getImageString(Bitmap bitMap)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		bitMap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
		byte[] image=stream.toByteArray();
		return new String(Base64.encodeBase64(image));
	}
	
	/**
	 * Runs validateFields first, then the email pattern check. Only when both pass does it write
	 * the checkout product and push the address screen; otherwise it alerts and stays on this
	 * screen.
	 */
	private View.OnClickListener selectAddressClickListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if(validateFields())
			{
				if(mEmailEditText.getText().toString().trim().length()>0)
				{
					if(!android.util.Patterns.EMAIL_ADDRESS.matcher(mEmailEditText.getText()).matches())
					{
						mBaseActivity.showDismissiveAlerts("Please enter a valid email address.", false);
					}
					else
					{
						AppBaseActivity.setNewAddressId("");
						setCheckedOutProduct();
						mActivity.pushFragments("tab_a_identifier", new AppSelectAddressFragment(),true, true);
					}
				}
			}
			else
			{
				mBaseActivity.showDismissiveAlerts(mValidateMessage, false);
			}
		}
	};
	
	
	/**
	 * The first post is fixed, so at most noOfPost-1 extra rows can be added. With noOfPost 3,
	 * sizes 0 and 1 each add a row; at size 2 the test 2>2 fails and the alert is shown.
	 */
	private View.OnClickListener newPostClickListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			int noOfPost=Integer.valueOf(AppContext.getSelectedProduct().getSelectedPricingOption().getPostCount());
			
			if((noOfPost-1)>postLayoutArray.size())
			{
				LinearLayout layout=(LinearLayout)getActivity().findViewById(R.id.id_new_post_layout);
				View newPostView=mInflater.inflate(R.layout.product_add_post_layout, null);
				TextView postNoText;
				EditText captionEditText;
				TextView deleteButton;
				Button featureButton;
				layout.addView(newPostView);
				// The row is added before the number is computed, so the first extra row gets size
				// 1 + 1 = post #2.
				postLayoutArray.add(newPostView);
				
				captionEditText=(EditText)newPostView.findViewById(R.id.id_caption_edit_text);
				postNoText=(TextView)newPostView.findViewById(R.id.id_post_number_text);
				deleteButton=(TextView)newPostView.findViewById(R.id.id_delete_post);
				featureButton=(Button)newPostView.findViewById(R.id.id_feature_image_text);
				deleteButton.setOnClickListener(deletePostClickListener);
				featureButton.setOnClickListener(featureButtonClickListener);
				deleteButton.setVisibility(View.VISIBLE);
				int no=postLayoutArray.size()+1;
				postNoText.setText("Post #"+String.valueOf(no));
				captionEditText.setTypeface(helvetica);
				postNoText.setTypeface(helvetica);
				featureButton.setTypeface(helvetica);
				
				// Appended at the same position as the row in postLayoutArray to keep the lists
				// aligned.
				deleteButtonArray.add(deleteButton);
				featureButtonArray.add(featureButton);
			}
			else
			{
				String message;
				message="You can add only "+String.valueOf(noOfPost)+" post for the selected option.";
				mBaseActivity.showDismissiveAlerts(message, false);
			}
		}
	};
	
	
	
	/**
	 * Finds the row whose delete button was clicked by its index in deleteButtonArray, removes it
	 * from the container, then renumbers the remaining rows.
	 */
	private View.OnClickListener deletePostClickListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			LinearLayout layout=(LinearLayout)getActivity().findViewById(R.id.id_new_post_layout);
			for(int i=0;i<deleteButtonArray.size();i++)
			{
				if(v.equals(deleteButtonArray.get(i)))
				{
					View view=postLayoutArray.get(i);
					layout.removeView(view);
					// All three parallel lists are shortened at the same index to keep them
					// aligned; the post's image slot i+1 goes to the end, for a post added later.
					postLayoutArray.remove(i);
					deleteButtonArray.remove(i);
					featureButtonArray.remove(i);
					imagesArray.add(imagesArray.remove(i+1));
					updatePostNoText();
					break;
				}
			}
		}
	};
	
	/**
	 * Defaults to the first post's image view. If the clicked button belongs to an extra row, that
	 * row's image view is targeted instead, and then the chooser opens.
	 */
	private View.OnClickListener featureButtonClickListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			mSelectedImageView=mFeatureImageView;
			for(int i=0;i<featureButtonArray.size();i++)
			{
				if(v.equals(featureButtonArray.get(i)))
				{
					mSelectedImageView=(ImageView)postLayoutArray.get(i).findViewById(R.id.id_feature_image);
				}
			}
			selectFromDialog();
		}
	};
	
	
	
	/**
	 * Row i shows post number i+2, because the first post is #1; e.g. after deleting post #2, the
	 * old #3 becomes #2.
	 */
	private void updatePostNoText()
	{
		TextView postNoText;
		for(int i=0;i<deleteButtonArray.size();i++)
		{
			postNoText=(TextView)postLayoutArray.get(i).findViewById(R.id.id_post_number_text);
			postNoText.setText("Post #"+String.valueOf(i+2));
		}
	}
	
	
	/**
	 * Offers a pick from the photo library or a camera capture. Each uses its own request code.
	 * The camera writes to a timestamped file on external storage, and that file name is stored in
	 * AppContext.
	 */
	public void selectFromDialog() 
	{
		LayoutInflater factory = mBaseActivity.getLayoutInflater();
		final View dialoglayout = factory.inflate(R.layout.upload_image_dialog, null);
		TextView useLibrary=(TextView)dialoglayout.findViewById(R.id.id_use_library);
		TextView takeCameraText=(TextView)dialoglayout.findViewById(R.id.id_take_from_camera);
		TextView cancelText=(TextView)dialoglayout.findViewById(R.id.id_cancel_text);

		useLibrary.setTypeface(AppContext.mHelveticaLTCondensedLight);
		takeCameraText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		cancelText.setTypeface(AppContext.mHelveticaLTCondensedLight);

		final AlertDialog dialog = new AlertDialog.Builder(mBaseActivity).create();
		dialog.setView(dialoglayout);
		dialog.show();

		useLibrary.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				//*****INTENTS OPENS PHOTO LIBRARY*****//
				Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				mBaseActivity.startActivityForResult(i, AppConstants.RESULT_LOAD_IMAGE);


				dialog.dismiss();
			}
		});

		takeCameraText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

				// The timestamp has one-second resolution, so each capture normally gets a
				// distinct file name.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				File photo = new File(Environment.getExternalStorageDirectory(), "Pic" + timeStamp + ".jpg");

				AppContext.setPictureFileName("Pic" + timeStamp + ".jpg");
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(photo));

				mBaseActivity.startActivityForResult(cameraIntent, AppConstants.RESULT_LOAD_IMAGE_CAMERA);

				dialog.dismiss();

			}
		});

		cancelText.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Shows the bitmap in mSelectedImageView, which must already have been set by an image-button
	 * tap. The bitmap and name then replace slot 0 for the first post, or slot i+1 for the extra
	 * row whose image view matches.
	 */
	public static void setImageForFeature(Bitmap image,String name)
	{
		mSelectedImageView.setImageBitmap(image);
		
		if(mSelectedImageView.equals(mFeatureImageView))
		{
			HashMap<String, Bitmap> imageMap=new HashMap<String, Bitmap>();
			imageMap.put(name, image);
			imagesArray.set(0, imageMap);
		}
		else
		{
			for(int i=0;i<postLayoutArray.size();i++)
			{
				ImageView imageView=(ImageView)postLayoutArray.get(i).findViewById(R.id.id_feature_image);
				if(imageView.equals(mSelectedImageView))
				{
					HashMap<String, Bitmap> imageMap=new HashMap<String, Bitmap>();
					imageMap.put(name, image);
					imagesArray.set(i+1, imageMap);
				}
			}
		}
	}
	
	/**
	 * Checks in this order: the email, the Instagram name, the first post's image, then each extra
	 * row's image. The first failure sets mValidateMessage and returns false. Image presence is
	 * judged by the ImageView's drawable, not by imagesArray.
	 */
	private Boolean validateFields()
	{
		Boolean res;
		if(mEmailEditText.getText().toString().trim().length()==0)
		{
			mValidateMessage="Please enter email ID.";
			res=false;
		}
		else if(mInstagramEditText.getText().toString().trim().length()==0)
		{
			mValidateMessage="Please enter your instagram name.";
			res=false;
		}
		else if(mFeatureImageView.getDrawable()==null)
		{
			mValidateMessage="Please add image for the posts.";
			res=false;
		}
		else
		{
			res=true;
			if(postLayoutArray.size()>0)
			{
				for(int i=0;i<postLayoutArray.size();i++)
				{
					View view=postLayoutArray.get(i);
					ImageView imageView=(ImageView)view.findViewById(R.id.id_feature_image);
					if(imageView.getDrawable()==null)
					{
						mValidateMessage="Please add image for the posts.";
						res=false;
						break;
					}
				}
			}	
		}
		
		return res;
	}
	
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event unconsumed.
		Log.e("TOUCH", "TOUCHED");
		return false;
	}
	
	
}
