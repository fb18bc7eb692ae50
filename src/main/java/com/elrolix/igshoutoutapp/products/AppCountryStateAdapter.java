/*
 * Adapts a list of country or state maps for a selection list, with the mType flag choosing which
 * name and id keys each row reads. A row whose id equals the selection held in AppContext becomes
 * mSelectedRow when it is drawn, and only that position shows the check image.
 */
package com.elrolix.igshoutoutapp.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AppCountryStateAdapter extends
		ArrayAdapter<HashMap<String, String>> {

	private Context mContext;
	private ArrayList<HashMap<String, String>> mList;
	private LayoutInflater mInflator;
	private int mType;
	/**
	 * -1 means no row is checked.
	 */
	private int mSelectedRow = -1;
	
	public AppCountryStateAdapter(Context ctx, int textViewResourceId,
			ArrayList<HashMap<String, String>> list,int type) {
		super(ctx, textViewResourceId, list);

		mContext = ctx;
		mInflator = LayoutInflater.from(mContext);
		mList = list;
		mType = type;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflator.inflate(R.layout.country_state_adapter_layout,
					null);
		}

		ImageButton checkButton = (ImageButton) convertView
				.findViewById(R.id.id_check_button);
		TextView nameText = (TextView) convertView
				.findViewById(R.id.id_name_text);

				
		  nameText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		 
		
		HashMap<String, String> map = mList.get(position);
		
		if(mType==AppConstants.COUNTRY_LIST)
		{
			nameText.setText(map.get("country_name"));
			if(AppContext.getSelectedCountry()!=null){
				// Because the row is matched against AppContext while it is drawn, a value given
				// to setSelectedRow is replaced whenever the matching row is drawn again.
				if(map.get("country_id").equals(AppContext.getSelectedCountry().get("country_id")))
				{
					mSelectedRow =position;
				}
			}
			
		}else if(mType==AppConstants.STATE_LIST)
		{
			nameText.setText(map.get("state_name"));
			if(AppContext.getSelectedState()!=null){
				if(map.get("state_id").equals(AppContext.getSelectedState().get("state_id")))
				{
					mSelectedRow =position;
				}
			}
		}

		// The else branch clears the image on every other row because convertView is reused;
		// without it, a recycled view that showed the check would keep it.
		if (position == mSelectedRow) {

			checkButton.setImageResource(R.drawable.checked);
		}
		else
			checkButton.setImageBitmap(null);
		
		return convertView;
	}
	
	public void setSelectedRow(int row)
	{
		mSelectedRow =row;
	}
	public int getSelectedRow()
	{
		return mSelectedRow;
	}
}
