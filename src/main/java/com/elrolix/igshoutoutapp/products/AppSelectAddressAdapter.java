/*
 * Renders each saved address as a list row with a check image, showing the selected address as
 * checked. getView reads rows from the list passed to the constructor, while the row count comes
 * from ArrayAdapter's own list, which the caller fills with addAll, so both must hold the same
 * entries in the same order. The selection is a single map held here and set by the caller, who
 * then calls notifyDataSetChanged to redraw the check images.
 */
package com.elrolix.igshoutoutapp.products;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AppSelectAddressAdapter extends ArrayAdapter<HashMap<String, String>> {

	private Context mContext;
	private LayoutInflater mInflator;
	private ArrayList<HashMap<String, String>> mAddressList;
    private HashMap<String, String> mSelectedAddress;

	/**
	 * The layout id only reaches ArrayAdapter, since getView inflates its own row layout. The list
	 * is kept by reference, so entries the caller adds later are visible here.
	 */
	public AppSelectAddressAdapter(Context context, int layout,ArrayList<HashMap<String, String>> addressList) {
		super(context, layout);

		this.mContext = context;
		this.mInflator = LayoutInflater.from(context);
		this.mAddressList = addressList;
		
	}

	@Override
	public View getView(int position,  View convertView, ViewGroup parent) {

		// A recycled row is reused as it is, and every field below is set again for each position,
		// so no text or check image from an earlier address stays.
		if (convertView == null) {
			convertView = this.mInflator.inflate(R.layout.adapter_select_address_layout, null);
		}
		
		ImageButton  checkButton = (ImageButton)convertView.findViewById(R.id.id_check_button);
		TextView   nameTextView = (TextView)convertView.findViewById(R.id.id_name_text);
		TextView   addressLine1TextView = (TextView)convertView.findViewById(R.id.id_addressline1_text);
		TextView   addressLine2TextView = (TextView)convertView.findViewById(R.id.id_addressline2_text);
		TextView   addressLine3TextView = (TextView)convertView.findViewById(R.id.id_addressline3_text);
		TextView   addressLine4TextView = (TextView)convertView.findViewById(R.id.id_addressline4_text);
		TextView   addressLine5TextView = (TextView)convertView.findViewById(R.id.id_addressline5_text);
		
	
		Typeface customTypeface = AppContext.mHelveticaLTCondensedLight;
		nameTextView.setTypeface(customTypeface);
		addressLine1TextView.setTypeface(customTypeface);
		addressLine2TextView.setTypeface(customTypeface);
		addressLine3TextView.setTypeface(customTypeface);
		addressLine4TextView.setTypeface(customTypeface);
		addressLine5TextView.setTypeface(customTypeface);

		HashMap<String, String> addressMap=mAddressList.get(position);
		
		nameTextView.setText(addressMap.get("first_name")+" "+addressMap.get("last_name"));
		addressLine1TextView.setText(addressMap.get("address1"));
		addressLine2TextView.setText(addressMap.get("address2"));
		addressLine3TextView.setText(addressMap.get("city"));
		addressLine4TextView.setText(addressMap.get("state_name"));
		addressLine5TextView.setText(addressMap.get("country_name"));

        // HashMap.equals compares contents, so a different map with the same keys and values also
        // shows as checked. With no selection (null), every row is unchecked.
        if (addressMap.equals(getSelectedAddress())) {
            checkButton.setImageResource(R.drawable.checked);
        } else {
            checkButton.setImageResource(R.drawable.unchecked);
        }
		return convertView;
	}

    public void setSelectedAddress(HashMap<String, String> selectedAddress) {
        this.mSelectedAddress = selectedAddress;
    }

    public HashMap<String, String> getSelectedAddress() {
        return mSelectedAddress;
    }
}
