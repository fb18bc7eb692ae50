/*
 * Confirmation screen shown after an order: it displays the purchase number handed in through
 * setPurchaseNo, sets fonts and a balance-only action bar titled "Done". Its return button pops
 * the tab's stack back to the main fragment. The number is written into the view once, in
 * onCreateView, so setPurchaseNo must be called before the view is created.
 */
package com.elrolix.igshoutoutapp.products;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;

public class AppCheckOutDoneFragment extends BaseFragment
{
	AppContext mContext;
	AppBaseActivity mBaseActivity;
	/**
	 * Read only in onCreateView; a later change does not update the text already shown.
	 */
	private String mPurchaseNo;
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view=inflater.inflate(R.layout.product_checkout_done_layout, null);

		TextView thankuText = (TextView)view.findViewById(R.id.id_thank_you);
		TextView yourOrderText = (TextView)view.findViewById(R.id.id_your_order);
		TextView purchaseNoText = (TextView)view.findViewById(R.id.id_purchase_no);
		TextView deliveryText = (TextView)view.findViewById(R.id.id_order_delivery);
		Button returnButton = (Button)view.findViewById(R.id.id_return_products);
		
		purchaseNoText.setText(mPurchaseNo);
		
		thankuText.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		yourOrderText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		purchaseNoText.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		deliveryText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		returnButton.setTypeface(AppContext.mHelveticaLTCondensedLight);
		
		mContext=(AppContext)getActivity().getApplicationContext();
		mBaseActivity=(AppBaseActivity)getActivity();

		AppConstants.addActionBarWithBalanceOnly(getActivity().getActionBar(),mActivity);		
		AppConstants.setActionBarTitle("Done",getActivity());
		
		returnButton.setOnClickListener(returnProductClickListener);
		
		return view;
	}

	
	/**
	 * Returns to the root fragment of the "tab_a_identifier" stack, leaving this screen and the
	 * steps before it.
	 */
	private View.OnClickListener returnProductClickListener=new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			mActivity.popToMainFragment("tab_a_identifier");
		}
	};
	
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * Call before the fragment is displayed, because the value is only copied into the view during
	 * onCreateView.
	 */
	public void setPurchaseNo(String purchaseNo)
	{
		this.mPurchaseNo=purchaseNo;
	}
}
