/*
 * Binds one recycled row per Product: title, keywords, a coloured price or price range,
 * comma-formatted media, follower and following counts, a vendor image or placeholder, and a View
 * Instagram link. Items are read through ArrayAdapter's getItem. A ViewHolder is tagged on each
 * new row and taken back when the row is recycled. Link taps go to the ProductsListAdapterCallback
 * from setCallBack, which must be set before a tap.
 */
package com.elrolix.igshoutoutapp.products;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.Product;

import java.util.ArrayList;

public class ProductsListAdapter extends ArrayAdapter<Product>
{	
	LayoutInflater mInflater;
	Context mContext;

	public interface ProductsListAdapterCallback
	{
		public void goToInstagramPage(String instagramUrl);
	}

	private ProductsListAdapterCallback callback;

	public void setCallBack(ProductsListAdapterCallback cBack)
	{
		this.callback = cBack;
	}


	public ProductsListAdapter(Context context, int resource, ArrayList<Product> productsList)
	{
		super(context, resource);
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
	}


	/**
	 * Its fields are found again and reassigned on each getView call, so a recycled row's holder
	 * always points at that row's own views.
	 */
	private class ViewHolder
	{
		ImageView mProductImage;
		TextView mTitleText, mDescriptionText, mPriceText, mViewInstagramText,mMediaText,mFollowersText,mFollowingText;
		ProgressBar mProgressBar;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.products_list_adapter, null);
			convertView.setTag(holder);

		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mProductImage = (ImageView) convertView.findViewById(R.id.id_products_image);
		holder.mTitleText = (TextView) convertView.findViewById(R.id.id_title);
		holder.mDescriptionText = (TextView) convertView.findViewById(R.id.id_details);
		holder.mPriceText = (TextView) convertView.findViewById(R.id.id_price);
		holder.mViewInstagramText = (TextView) convertView.findViewById(R.id.id_view);
		holder.mMediaText = (TextView) convertView.findViewById(R.id.id_media);
		holder.mFollowersText= (TextView) convertView.findViewById(R.id.id_followers);
		holder.mFollowingText = (TextView) convertView.findViewById(R.id.id_following);
		holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.id_products_progressbar);

		holder.mTitleText.setText(getItem(position).getTitle());
		holder.mDescriptionText.setText(getItem(position).getKeywords());
		holder.mTitleText.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		holder.mDescriptionText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		holder.mPriceText.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		holder.mViewInstagramText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		holder.mMediaText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		holder.mFollowersText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		holder.mFollowingText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		
		// A single price shows when both ends are equal under equals; otherwise a range is built,
		// so low 10 and high 25 render as orange "$10", grey "to", orange "$25".
		if((getItem(position).getLowPrice()).equals(getItem(position).getHighPrice()))
		{
			holder.mPriceText.setText(Html.fromHtml("<font color=#ef7b07>$"+getItem(position).getLowPrice()));
		}
		else
		{
			holder.mPriceText.setText(Html.fromHtml("<font color=#ef7b07>$"+getItem(position).getLowPrice()+"</font> <font color=#c0c0c0> to </font> <font color=#ef7b07> $"+getItem(position).getHighPrice()+" </font>"));
		}

		String mediaCount = AppConstants.formatNumbersForCommas(getItem(position).getMediaCount());
		String followersCount = AppConstants.formatNumbersForCommas(getItem(position).getFollowersCount());
		String followingCount = AppConstants.formatNumbersForCommas(getItem(position).getFollowingCount());
		
		// The line break puts each count above its grey label; followers is green with a size
		// attribute, media and following are blue.
		String media = "<font color=#2a8ef2>"+mediaCount+"<br/></font> <font color=#c0c0c0> Media</font>";
		String followers = "<font size=15 color=#14a700 >"+followersCount+"<br/></font> <font color=#c0c0c0> Followers</font>";
		String following = "<font color=#2a8ef2>"+followingCount+"<br/></font> <font color=#c0c0c0> Following</font>";
		
		holder.mMediaText.setText(Html.fromHtml(media));
		holder.mFollowersText.setText(Html.fromHtml(followers));
		holder.mFollowingText.setText(Html.fromHtml(following));
		
		// With getHasVendorImage true the row shows only the spinner; the bitmap is cleared first
		// because a recycled row may still hold the previous product's image.
		if(getItem(position).getHasVendorImage())
		{
			holder.mProductImage.setImageBitmap(null);
			holder.mProgressBar.setVisibility(View.VISIBLE);
		}
		else 
		{
			// With an empty URL, or a URL but a null bitmap, the placeholder is shown; the spinner
			// is hidden in both cases.
			if(getItem(position).getVendorImageUrl().length()>0)
			{
				holder.mProgressBar.setVisibility(View.INVISIBLE);
				if(getItem(position).getVendorImage() != null)
				{
					holder.mProductImage.setImageBitmap(getItem(position).getVendorImage());
				}
				else
				{

					try
					{
						holder.mProductImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaultimage_small));
					}
					catch(OutOfMemoryError e)
					{
						e.printStackTrace();
						System.gc();
					}
	
				}
			}
			else
			{
				try
				{
					holder.mProductImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaultimage_small));
				}
				catch(OutOfMemoryError e)
				{
					e.printStackTrace();
					System.gc();
				}
				
				
				holder.mProgressBar.setVisibility(View.INVISIBLE);
			}
		}
		
		// INVISIBLE keeps the link's space so rows line up, and the listener is attached whether
		// or not the link shows.
		if((getItem(position).getInstagramUrl()).length()>0)
		{
			holder.mViewInstagramText.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.mViewInstagramText.setVisibility(View.INVISIBLE);
		}

		holder.mViewInstagramText.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The item is looked up by the captured position at tap time, not when the row was
				// bound.
				callback.goToInstagramPage(getItem(position).getInstagramUrl());
			}
		});

		return convertView;
	}

}
