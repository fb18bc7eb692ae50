/*
 * Shows each string in the platform's simple_list_item_1 row with the app's condensed typeface.
 * Rows come only from items added to the adapter, so an adapter built here starts with zero rows.
 */
package com.elrolix.igshoutoutapp.products;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppContext;

import java.util.ArrayList;

/**
 * Adapter for plain text rows: categories and timezones.
 */
public class CategoriesListAdapter extends ArrayAdapter<String>
{
	LayoutInflater mInflater;

	public CategoriesListAdapter(Context context, int resource, ArrayList<String> categoriesList)
	{
		// The list argument is not passed to super: callers clear() and addAll() the same list
		// they passed in, which would empty it if the adapter held it.
		super(context, resource);
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A row is inflated only when the list has no recycled row to reuse; attachToRoot is false
		// because the list adds the row itself.
		if (convertView == null)
		{
			convertView = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		TextView nameText = (TextView) convertView.findViewById(android.R.id.text1);
		nameText.setTypeface(AppContext.mHelveticaLTCondensedLight);
		nameText.setText(getItem(position));
		return convertView;
	}
}
