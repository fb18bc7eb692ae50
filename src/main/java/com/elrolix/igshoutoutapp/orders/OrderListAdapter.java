/*
 * Builds one row per Order item, showing an image or a spinner, the purchase number, title, date
 * and price, plus a coloured status label when isAll is true. Rows are recycled: a ViewHolder is
 * created with each new view and stored as its tag. isAll is a Boolean with no default and is
 * unboxed in getView, so setIsAll must be called before the list first draws. Items come from
 * ArrayAdapter's own list, because the constructor does not pass ordersList on.
 */
package com.elrolix.igshoutoutapp.orders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.Order;

import java.util.ArrayList;

public class OrderListAdapter extends ArrayAdapter<Order> {

    LayoutInflater mInflater;
    Context mContext;
    /**
     * Null until setIsAll is called.
     */
    private Boolean isAll;

    /**
     * The adapter starts empty, and rows appear only for items added through ArrayAdapter's add
     * methods.
     */
    public OrderListAdapter(Context context, int textViewResourceId, ArrayList<Order> ordersList) {
        super(context, textViewResourceId);
        mInflater = LayoutInflater.from(context);
        mContext = context;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Reuses the recycled view and its holder. The findViewById calls below still run on every
        // call, so the holder only saves the allocation.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.order_list_item_adapter_layout, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mOrderImage = (ImageView) convertView.findViewById(R.id.id_products_image);
        holder.mOrderName = (TextView) convertView
                .findViewById(R.id.id_order_name);
        holder.mOrderIDText = (TextView) convertView
                .findViewById(R.id.id_order_id_text);
        holder.mTimeDateText = (TextView) convertView
                .findViewById(R.id.id_time_date);
        holder.mPrice = (TextView) convertView.findViewById(R.id.id_order_price);
        holder.mStatusText = (TextView)convertView.findViewById(R.id.id_order_status);

        holder.mOrderIDText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        holder.mOrderName.setTypeface(AppContext.mHelveticaLTCondensedRoman);
        holder.mTimeDateText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        holder.mPrice.setTypeface(AppContext.mHelveticaLTCondensedRoman);
        holder.mStatusText.setTypeface(AppContext.mHelveticaLTCondensedLight);


        holder.mProgressBar = (ProgressBar) convertView.findViewById(R.id.id_products_progressbar);

        // When getHasOrderImage is true, the image is cleared and the spinner shown. Otherwise
        // there are three cases: a non-empty URL with a bitmap shows the bitmap, a non-empty URL
        // without a bitmap shows the default picture, and an empty URL shows the default picture.
        if (getItem(position).getHasOrderImage()){
            holder.mOrderImage.setImageBitmap(null);
            holder.mProgressBar.setVisibility(View.VISIBLE);
        } else {
            if (getItem(position).getOrderImageUrl().length() > 0) {
                if (getItem(position).getOrderImage() == null) {
                    try {
                        // If loading the default picture runs out of memory, the error is printed
                        // and a collection is requested. The view keeps whatever it showed before,
                        // which on a recycled row is the previous order's image.
                        holder.mOrderImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaultimage_small));
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        System.gc();
                    }
                } else {
                    holder.mOrderImage.setImageBitmap(getItem(position).getOrderImage());
                }
                holder.mProgressBar.setVisibility(View.INVISIBLE);
            } else {
                try {
                    holder.mOrderImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.defaultimage_small));
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    System.gc();
                }
                holder.mProgressBar.setVisibility(View.INVISIBLE);
            }
        }

        holder.mOrderIDText.setText(getItem(position).getPurchaseNumber());
        holder.mOrderName.setText(getItem(position).getTitle());
        holder.mTimeDateText.setText(getItem(position).getCreated());
        holder.mPrice.setText("$"+getItem(position).getAmount());

        // The status label shows only when isAll is true. Its colour is set only on this path.
        if (isAll){
            holder.mStatusText.setVisibility(View.VISIBLE);
            setColorForTextAccordingToStatus(holder.mStatusText, getItem(position).getStatus());
        } else {
            holder.mStatusText.setVisibility(View.INVISIBLE);
        }



        // The text is set in both modes. In the non-isAll mode it is simply hidden.
        holder.mStatusText.setText(getItem(position).getStatus());

        return convertView;
    }

    /**
     * Uses exact, case-sensitive matching against eight status strings. A null status throws. An
     * unmatched status leaves the colour unchanged, so a recycled row keeps the previous row's
     * colour.
     */
    private void setColorForTextAccordingToStatus(TextView statusText, String status)
    {
        if (status.equals("Approved"))
        {
            statusText.setTextColor(mContext.getResources().getColor(R.color.approved_color));
        }
        else if (status.equals("Completed"))
        {
            statusText.setTextColor(mContext.getResources().getColor(R.color.complete_color));
        }
        else if (status.equals("Incomplete"))
        {
            statusText.setTextColor(mContext.getResources().getColor(R.color.incomplete_color));
        }
        else if (status.equals("Pending Approval"))
        {
            statusText.setTextColor(mContext.getResources().getColor(R.color.pending_color));
        }
        else if (status.equals("Posting"))
        {
            statusText.setTextColor(mContext.getResources().getColor(R.color.posting_color));
        }
        else if (status.equals("Posted"))
        {
            statusText.setTextColor(mContext.getResources().getColor(R.color.posted_color));
        }
        else if (status.equals("Re-Upload"))
        {
            statusText.setTextColor(mContext.getResources().getColor(R.color.reupload_color));
        }
        else if (status.equals("Rejected"))
        {
            statusText.setTextColor(mContext.getResources().getColor(R.color.reject_color));
        }

    }


    /**
     * Holds view references for one recycled row.
     */
    private class ViewHolder {
        ImageView mOrderImage;
        TextView mOrderName, mOrderIDText, mTimeDateText, mPrice, mStatusText;
        ProgressBar mProgressBar;
    }

    public Boolean getIsAll() {
        return isAll;
    }

    public void setIsAll(Boolean isAll) {
        this.isAll = isAll;
    }
}
