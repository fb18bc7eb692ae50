/*
 * Shows the signed-in user's transaction history with their balance and lets them filter it by
 * transaction type. onCreateView builds the fixed category list, wires the views, and starts a
 * load for whichever category index is stored on AppContext. Picking a category in the side list,
 * a pull-to-refresh, or that first load all go through postRequestForTransactions, which posts the
 * user id and an optional type filter. parseTransactions then updates the balance and the rows.
 * The category list sits beneath the transactions layout, which a tap on the action bar's category
 * controls or a horizontal fling slides right to reveal and back left to hide.
 */
package com.elrolix.igshoutoutapp.transactions;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.products.CategoriesListAdapter;
import com.elrolix.igshoutoutapp.utils.AppWebService;
import com.elrolix.igshoutoutapp.utils.CustomSwipeRefreshActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppTransactionsTabFragment extends BaseFragment {

    ArrayList<JSONObject> transactionArray;
    ArrayList<String> categoriesArray;
    ListView transactionListview;
    ListView categoriesListview;
    TransactionListAdapter adapter;
    CategoriesListAdapter cAdapter;
    LinearLayout listLinearLayout;
    AppBaseActivity mBaseActivity;
    TextView mBalanceText;
    TextView mNoTransactionsTextView;
    private CustomSwipeRefreshActivity swipeRefreshLayout;

    AppContext mContext;

    /**
     * True from the moment a reveal slide starts; it is cleared only when a slide back to the left
     * finishes, so it decides which way the action-bar toggle moves the list.
     */
    Boolean isCategoryShown = false;
    int xTouch = 0;
    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mFragmentView;

        mFragmentView = inflater.inflate(R.layout.transactions_tab_activity, null);

        // The order of categoriesArray is the index kept in
        // AppContext.selectedTransactionCategory, and position 0, "All", means no filter.
        // "Earning" is appended last, so index 4 exists only for users whose type is not
        // "customer".
        transactionArray = new ArrayList<JSONObject>();
        categoriesArray = new ArrayList<String>();
        categoriesArray.add("All");
        categoriesArray.add("Purchase");
        categoriesArray.add("Refund");
        categoriesArray.add("Prepay");
        if(!AppContext.getCurrentUser().getmType().equals("customer")){
            categoriesArray.add("Earning");
        }

        listLinearLayout = (LinearLayout)mFragmentView.findViewById(R.id.id_list_layout);
        transactionListview = (ListView) mFragmentView.findViewById(R.id.id_products_listview);
        categoriesListview = (ListView) mFragmentView.findViewById(R.id.id_categories_listview);
        TextView availableBalance = (TextView)mFragmentView.findViewById(R.id.id_availabe_balance);
        mBalanceText = (TextView)mFragmentView.findViewById(R.id.id_balance_text);
        TextView depositText = (TextView)mFragmentView.findViewById(R.id.id_deposit_text);
        mNoTransactionsTextView = (TextView)mFragmentView.findViewById(R.id.id_no_transactions_text);

        mNoTransactionsTextView.setTypeface(AppContext.mHelveticaLTCondensedRoman);

        availableBalance.setTypeface(AppContext.mHelveticaLTCondensedLight);
        mBalanceText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        depositText.setTypeface(AppContext.mHelveticaLTCondensedLight);

        mBaseActivity = (AppBaseActivity)getActivity();
        mContext = (AppContext)getActivity().getApplicationContext();
        // One detector serves both the list layout and the list view below, so a fling over either
        // one slides the panel.
        gestureDetector = new GestureDetector(mContext, new SwipeGestureDetector());
        adapter = new TransactionListAdapter(mContext, 0, transactionArray);
        transactionListview.setAdapter(adapter);

        cAdapter = new CategoriesListAdapter(mContext, 0, categoriesArray);
        cAdapter.addAll(categoriesArray);
        categoriesListview.setAdapter(cAdapter);

        // The balance shown here is the stored value; it is overwritten when parseTransactions
        // reads a fresh balance from the server.
        mBalanceText.setText("$" + AppContext.getCurrentUser().getmCoinsBalance());

        listLinearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return gestureDetector.onTouchEvent(event);
            }
        });

        transactionListview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // If the launching intent carries a data URI, its campaign parameters go out with the
        // screen-view hit; otherwise a plain screen-view hit is sent.
        Intent intent = getActivity().getIntent();
        Uri campaignData = intent.getData();
        // Get tracker.
        Tracker t = mContext.getTracker(AppContext.TrackerName.APP_TRACKER);
        // Enable Advertising Features.
        t.enableAdvertisingIdCollection(true);
        // Set screen name.
        t.setScreenName("Transactions List Screen");
        if(campaignData!=null){

            t.send(new HitBuilders.AppViewBuilder().setCampaignParamsFromUrl(campaignData.toString()).build());
        }
        else{
            t.send(new HitBuilders.AppViewBuilder().build());
        }

        categoriesListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The choice is kept in a static on AppContext, so a recreated fragment reads it
                // back when it sets the action-bar name and makes its first request.
                AppContext.selectedTransactionCategory = position;
                AppConstants.setActionBarCategoryName(categoriesArray.get(position), getActivity());
                // Slides the list back over the categories before the filtered load starts.
                animateToLeft(true);
                if(position == 0){
                    postRequestForTransactions("");
                    return;
                }else{
                    // Category names are lowercased to form the filter value, e.g. "Refund"
                    // becomes "refund" in transaction_type.
                    postRequestForTransactions(categoriesArray.get(position).toLowerCase());
                }
            }
        });
        AppConstants.setActionBarWithCategoryAndBalance(getActivity().getActionBar(), mActivity);
        AppConstants.hideActionBarBalance(getActivity());
        // It looks up views inside the action bar's custom view, so it runs after the action bar
        // setup on the line above.
        setActionBarCategoryClick();
        AppConstants.setActionBarTitle("Transactions", getActivity());
        // This lookup relies on the stored index being in range for this user's list; for a
        // customer, the list has only four entries.
        AppConstants.setActionBarCategoryName(categoriesArray.get(AppContext.selectedTransactionCategory), getActivity());
        AppConstants.setActionBarCategoryBackGround(false, getActivity());

        depositText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DepositAmountFragment fragment = new DepositAmountFragment();
                mActivity.pushFragments("tab_c_identifier", fragment, true, true);

            }
        });

        // The first load uses the stored category, so the screen reopens on the last filter
        // chosen.
        if(AppContext.selectedTransactionCategory == 0){
            postRequestForTransactions("");
        }else{
            postRequestForTransactions(categoriesArray.get(AppContext.selectedTransactionCategory).toLowerCase());
        }

        swipeRefreshLayout = (CustomSwipeRefreshActivity)mFragmentView.findViewById(R.id.id_swipe_refresh_layout);
        swipeRefreshLayout.setColorScheme(R.color.orange_color, R.color.light_blue, R.color.orange_color, R.color.light_blue);
        swipeRefreshLayout.setView(transactionListview);
        // A pull-to-refresh reloads the stored category, and both web callbacks end the spinner
        // via setRefreshing(false).
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

            @Override
            public void onRefresh() {

                if(AppContext.selectedTransactionCategory == 0){
                    postRequestForTransactions("");
                }else{
                    postRequestForTransactions(categoriesArray.get(AppContext.selectedTransactionCategory).toLowerCase());
                }
            }
        });
        return mFragmentView;
    }

    private void setActionBarCategoryClick() {

        ActionBar mActionBar = getActivity().getActionBar();
        View customView = mActionBar.getCustomView();


        TextView cText = (TextView)customView.findViewById(R.id.id_category_name_text);
        ImageView fImage = (ImageView)customView.findViewById(R.id.id_filter_image);
        // Each control is wired only if the custom view contains it; either tap runs the same
        // toggle.
        if(cText != null){

            cText.setOnClickListener(categoryClickListener);
        }

        if(fImage != null){

            fImage.setOnClickListener(categoryClickListener);
        }

    }

    /**
     * Toggles the panel: when categories are showing it slides the list back, otherwise it slides
     * it right to reveal them.
     */
    View.OnClickListener categoryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            if(isCategoryShown){
                animateToLeft(true);
            }else{
                animateToLeft(false);
            }
        }
    };

    /**
     * Feeds an event to the same swipe detector that the list touch listeners use.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    // true slides the list back over the categories, false slides it right to reveal them
    private void animateToLeft(Boolean toLeft) {

        TranslateAnimation anim = null;

        if(toLeft){
            // Moves the layout left by its current left offset, so it ends at x = 0; e.g. with the
            // left edge at 360 px, the move is -360 px.
            anim = new TranslateAnimation(0, -listLinearLayout.getLeft(), 0, 0);

            AppConstants.setActionBarCategoryBackGround(false, getActivity());
        }else{
            AppConstants.setActionBarCategoryBackGround(true, getActivity());
            isCategoryShown = true;
            // Reveals the categories by shifting the layout right by half its width, e.g. 360 px
            // for a 720 px wide layout.
            anim = new TranslateAnimation(0, listLinearLayout.getWidth()/2 , 0, 0);
        }

        // Both slides take 300 ms; the layout's real position changes only when the slide ends.
        anim.setDuration(300);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // A TranslateAnimation moves only where the view is drawn, not where it is laid
                // out. So a no-op one-millisecond animation replaces the finished one, and the
                // shift is then made permanent through margins.
                TranslateAnimation anim = new TranslateAnimation(0, 0 , 0, 0);
                anim.setDuration(1);
                listLinearLayout.startAnimation(anim);
                // The new params keep the layout's current size and top, so only the left margin
                // differs between the two states: 0 when hidden, half the width when revealed.
                FrameLayout.LayoutParams params = new  FrameLayout.LayoutParams(listLinearLayout.getWidth(), listLinearLayout.getHeight());

                if(toLeft){
                    isCategoryShown = false;
                    params.setMargins(0, listLinearLayout.getTop(), 0 , listLinearLayout.getBottom());
                }else{

                    params.setMargins(listLinearLayout.getWidth()/2, listLinearLayout.getTop(), 0 , listLinearLayout.getBottom());
                }

                listLinearLayout.setLayoutParams(params);
                // This turns the list back on after onFling turned it off for the swipe.
                transactionListview.setEnabled(true);
            }
        });

        listLinearLayout.startAnimation(anim);
    }

    class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener
    {


        /**
         * Returning true for the down event lets the detector report the touch as handled, and it
         * goes on to see the rest of the gesture, including the fling.
         */
        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            {
                // Ignore swipes that move too far along the Y-axis.
                if (Math.abs(e1.getY() - e2.getY()) > 250 )
                    return false;
                else{


                    // The list is disabled while a possible swipe is judged, so the gesture does
                    // not also act on a row; every branch below re-enables it, at once or when the
                    // slide ends.
                    transactionListview.setEnabled(false);
                }
                // A leftward fling needs more than 120 px of travel and more than 200 px/s of
                // speed. For example, x 500 to 300 at -900 px/s hides the categories, and the
                // mirror case reveals them.
                if(e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200 ){
                    animateToLeft(true);
                }
                else if(e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200  ){
                    animateToLeft(false);
                }
                else{
                    transactionListview.setEnabled(true);
                }
            }
            // Returning false means the touch listeners do not report the final fling event as
            // consumed.
            return false;
        }
    }

    /**
     * An empty categoryName means "All": only user_id is sent. Otherwise the body also gets a
     * nested filters object, e.g. {"user_id":…, "filters":{"transaction_type":"refund"}}.
     */
    private void postRequestForTransactions(String categoryName){

        // With no connection, no request is made and the user is shown an offline alert instead.
        if(mBaseActivity.isInternetConnected){

            mBaseActivity.showProgressDialog("Loading Transactions...");
            AppWebService webservice = new AppWebService("https://www.app-service.example/api/v1/user/transactions", 0, false, true, "", true);
            HashMap<String, Object> requestHM = new HashMap<String, Object>();
            HashMap<String, Object> filtersHM = new HashMap<String, Object>();

            requestHM.put("user_id", AppContext.getCurrentUser().getmUserID());
            if(categoryName.length() > 0 ){
                filtersHM.put("transaction_type", categoryName);
                requestHM.put("filters", new JSONObject(filtersHM));
            }
            String reqString = new JSONObject(requestHM).toString();

            webservice.postRequest(reqString, webservice.new WebResultsHandler(){

                @Override
                protected void onWebSuccess(String response, Integer tag) {

                    // An empty or null body counts as a failure and leaves the current rows in
                    // place.
                    if(response != null && response.length() > 0){

                        parseTransactions(response);
                    }else{

                        mBaseActivity.showDismissiveAlerts("Invalid response.", false);
                    }

                    // Both callbacks stop the refresh spinner and hide the progress dialog.
                    swipeRefreshLayout.setRefreshing(false);
                    mBaseActivity.hideProgressDialog();
                }

                @Override
                protected void onWebFailure(String error, Integer tag) {

                    mBaseActivity.showDismissiveAlerts(error, false);
                    swipeRefreshLayout.setRefreshing(false);
                    mBaseActivity.hideProgressDialog();
                }});
        }else{

            mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
            // Null on the first load, which onCreateView starts before it finds the layout.
            if(swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Reads the server's JSON reply. On failure it either logs the user out or shows an alert; on
     * success it updates the stored balance, the balance text and the rows.
     */
    private void parseTransactions(String response){

        JSONObject jsonObject = null;
        JSONArray transactionList;

        Boolean status = false;
        String message = null;

        try {
            jsonObject = new JSONObject(response);

            // Status counts as success only when "status" is present and equals 1; a missing key,
            // another number or unparseable JSON is a failure.
            if (jsonObject.isNull("status"))
                status = false;
            else {

                if(jsonObject.getInt("status") == 1)
                    status = true;
                else{
                    status = false;
                }
            }

            // Any missing message or parse error falls back to the generic text, so the alert
            // below always has something to show.
            if (jsonObject.isNull("message"))
                message = "Failed to get transactions";
            else
                message = jsonObject.getString("message");


        } catch (JSONException e) {
            e.printStackTrace();
            message = "Failed to get transactions";
        }

        if(!status){

            // Stays 0 when error_code is absent or the body did not parse, because getInt throws
            // and the exception is swallowed.
            Integer errorCode = 0;
            try {
                if (jsonObject != null) {
                    errorCode = jsonObject.getInt("error_code");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Error code 1000 ends the session with the server's message instead of showing the
            // usual alert.
            if (errorCode == 1000) {

                mBaseActivity.sessionLogOut(message);
                return;
            }

            mBaseActivity.showDismissiveAlerts( message, false);
            return;

        }else{

            // Old rows are dropped before the new list is read.
            transactionArray.clear();

            if(jsonObject != null){
                try {
                    Log.e("COIN BALANCE", jsonObject.isNull("igcoins_balance") ? "" : jsonObject.getString("igcoins_balance"));
                    // A null igcoins_balance is stored as an empty string, so the label then reads
                    // just "$".
                    AppContext.getCurrentUser().setmCoinsBalance(jsonObject.isNull("igcoins_balance") ? "" : jsonObject.getString("igcoins_balance"));
                    mBalanceText.setText("$"+AppContext.getCurrentUser().getmCoinsBalance());
                    // getJSONArray throws if transaction_list is missing; the catch below then
                    // skips the rest, after the rows were already cleared and the balance already
                    // updated.
                    transactionList = jsonObject.getJSONArray("transaction_list");
                    if(transactionList != null){

                        for(int i = 0; i< transactionList.length(); i++){

                            JSONObject jObject = transactionList.getJSONObject(i);
                            transactionArray.add(jObject);
                        }
                    }

                    // The "no transactions" text appears only when the reply held zero rows.
                    if(transactionArray != null && transactionArray.size() > 0){

                        mNoTransactionsTextView.setVisibility(View.GONE);
                    }else{

                        mNoTransactionsTextView.setVisibility(View.VISIBLE);
                    }

                    adapter.clear();
                    adapter.addAll(transactionArray);
                    transactionListview.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
