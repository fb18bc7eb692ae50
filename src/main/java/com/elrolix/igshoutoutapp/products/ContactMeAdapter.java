/*
 * A chat-style list adapter: row 0 is a compose row whose send tap hands the trimmed text to the
 * ContactMeAdapterCallback, and every later row shows one entry of mMessageArray with name,
 * formatted date, text and profile picture. The row count comes from the rowList given to
 * ArrayAdapter, while the row content comes from mMessageArray, so row n reads message n-1.
 * setMessageArray only replaces the reference. getView inflates and returns a new view on each
 * call.
 */
package com.elrolix.igshoutoutapp.products;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.DisplayImage;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactMeAdapter extends ArrayAdapter<String>
{
	private Context mContext;
	private LayoutInflater mInflator;
	/**
	 * Each map is read by the keys "username", "created", "message" and "profile_pic", and the
	 * list must hold at least rowList.size() - 1 entries.
	 */
	private ArrayList<HashMap<String, String>> mMessageArray;

	public interface ContactMeAdapterCallback
	{
		public void sendMessage(String message);
	}

	/**
	 * Must be set through setCallBack before the send text is tapped, since the click handler
	 * calls it directly.
	 */
	private ContactMeAdapterCallback callback;

	public void setCallBack(ContactMeAdapterCallback cBack)
	{
		this.callback = cBack;
	}


	public ContactMeAdapter(Context context, int resource, ArrayList<String> rowList, ArrayList<HashMap<String, String>> messageArray)
	{
		super(context, resource, rowList);
		this.mContext = context;
		this.mInflator = LayoutInflater.from(context);
		this.mMessageArray = messageArray;
	}


	public void setMessageArray(ArrayList<HashMap<String, String>> messageArray)
	{
		this.mMessageArray = messageArray;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
			if(convertView == null)
			{
				if(position == 0)
				{
					convertView = mInflator.inflate(R.layout.contact_me_row_one_layout, null);
				}
				else	
				{
					convertView = mInflator.inflate(R.layout.order_details_message_row, null);
				}
			}

		Typeface mHelveticaLTCondensedLight = AppContext.mHelveticaLTCondensedLight;

		// The first row holds the message input; the message rows follow it.
		if(position == 0)
		{
			final View view = mInflator.inflate(R.layout.contact_me_row_one_layout, null);
			final EditText messageEditText = (EditText) view.findViewById(R.id.id_type_message);
			TextView sendMessageText = (TextView) view.findViewById(R.id.id_send_message);
			messageEditText.setTypeface(mHelveticaLTCondensedLight);
			sendMessageText.setTypeface(mHelveticaLTCondensedLight);
			sendMessageText.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Leading and trailing spaces are dropped; an empty or all-space box still
					// reaches the callback as "".
					callback.sendMessage(messageEditText.getText().toString().trim());
				}
			});
			return view;
		}
		else
		{

			final View view = mInflator.inflate(R.layout.order_details_message_row, null);
			final TextView nameText = (TextView) view.findViewById(R.id.id_message_name_text);
			final TextView dateText= (TextView) view.findViewById(R.id.id_time_date_text);
			final TextView messageText = (TextView) view.findViewById(R.id.id_message_text);
			final ImageView profileImageView = (ImageView) view.findViewById(R.id.id_message_image);
			final ProgressBar progressbar= (ProgressBar) view.findViewById(R.id.id_message_progressbar);
			nameText.setTypeface(mHelveticaLTCondensedLight);
			dateText.setTypeface(mHelveticaLTCondensedLight);
			messageText.setTypeface(mHelveticaLTCondensedLight);
			// Message rows alternate by list position: position 1, the first message, is odd and
			// gets message_bg, position 2 gets text_white.
			if(position % 2 == 0)
			{
				view.setBackgroundColor(mContext.getResources().getColor(R.color.text_white));
			}
			else
			{
				view.setBackgroundColor(mContext.getResources().getColor(R.color.message_bg));	
			}
			// Offset by one for the compose row, so position 3 reads the third message at index 2.
			HashMap<String, String> messageMap = mMessageArray.get(position-1);
			nameText.setText(messageMap.get("username"));
			dateText.setText(AppConstants.convertCreatedToRequiredFormat(messageMap.get("created")));
			messageText.setText(messageMap.get("message"));

			// profile_pic must be present because length() is called on it; an empty string skips
			// the cache lookup and shows the default image.
			if(messageMap.get("profile_pic").length() != 0)
			{
				DisplayImage tempImage = new DisplayImage();
				// Only a bitmap DisplayImage already returns is shown; on null the default image
				// is used, and the progress bar ends hidden in every branch.
				Bitmap cachedBitmap = tempImage.getImageBitmap(messageMap.get("profile_pic"));
				if(cachedBitmap != null)
				{
					profileImageView.setImageBitmap(cachedBitmap);
					progressbar.setVisibility(View.INVISIBLE);
				}
				else
				{
					progressbar.setVisibility(View.INVISIBLE);
					
					try
					{
						profileImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaultimage_small));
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
					profileImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaultimage_small));
				}
				catch(OutOfMemoryError e)
				{
					e.printStackTrace();
					System.gc();
				}
				
				progressbar.setVisibility(View.INVISIBLE);
			}
			
			return view;
		}

	}


}
