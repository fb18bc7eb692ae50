/*
 * Fills each row of a transaction list from a JSONObject, using the platform's two-line layout.
 * The first line is the capitalized type and the formatted amount; the second is the invoice and
 * the converted date. Every field goes through getField, so a missing or null value shows as empty
 * text rather than failing.
 */
package com.elrolix.igshoutoutapp.transactions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Adapter for transaction rows: the type and amount, then the invoice number and the date.
 */
public class TransactionListAdapter extends ArrayAdapter<JSONObject>
{
	/**
	 * Created once from the constructor's context and reused for every new row.
	 */
	LayoutInflater mInflater;

	public TransactionListAdapter(Context context, int resource, ArrayList<JSONObject> transactionsList)
	{
		// The list argument is not passed to super: the caller clear()s and addAll()s the same
		// list it passed in.
		super(context, resource);
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows keep their inflated layout; only the fonts and texts are set again each
		// time.
		if (convertView == null)
		{
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		TextView typeText = (TextView) convertView.findViewById(android.R.id.text1);
		TextView detailText = (TextView) convertView.findViewById(android.R.id.text2);
		typeText.setTypeface(AppContext.mHelveticaLTCondensedRoman);
		detailText.setTypeface(AppContext.mHelveticaLTCondensedLight);

		JSONObject transaction = getItem(position);
		String type = getField(transaction, "transaction_type");
		// The guard keeps substring(0, 1) from throwing on an empty type. For example,
		// "paypal_capture" becomes "Paypal_capture", with the rest unchanged.
		if (type.length() > 0)
		{
			type = type.substring(0, 1).toUpperCase() + type.substring(1);
		}
		typeText.setText(type + "  $" + AppConstants.formatNumbersForCommasAndDecimal(getField(transaction, "amount")));

		String invoice = getField(transaction, "invoice_number");
		String created = AppConstants.convertCreatedToRequiredFormat(getField(transaction, "created"));
		// Without an invoice the second line is the date alone. Invoice "INV1" gives "Invoice
		// INV1", two spaces, then the date.
		detailText.setText(invoice.length() > 0 ? "Invoice " + invoice + "  " + created : created);
		return convertView;
	}

	// A missing or null field is shown as "".
	private String getField(JSONObject transaction, String key)
	{
		return transaction.isNull(key) ? "" : transaction.optString(key);
	}
}
