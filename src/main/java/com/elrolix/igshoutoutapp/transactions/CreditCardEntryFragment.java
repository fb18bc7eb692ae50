/*
 * Collects card number, expiry, CVV and the cardholder's names, then runs a chain of asynchronous
 * web calls to buy coins with the card. Pressing continue checks the fields and asks the app's
 * backend for an invoice number. On success it gets a PayPal OAuth token, posts a card payment
 * with intent "authorize", pulls the authorization id out of the reply and sends it with the
 * invoice number to the backend deposit endpoint. A successful deposit updates the user's coin
 * balance and leaves the screen. The invoiceNumber and amountEntered fields are the shared state
 * every later step reads, so amountEntered must be set before continue is pressed.
 */
package com.elrolix.igshoutoutapp.transactions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each network step starts the next one from its success callback, so the order invoice, token,
 * payment, deposit is fixed by the callbacks rather than by one caller.
 */
public class CreditCardEntryFragment extends BaseFragment {
    AppBaseActivity mBaseActivity;
    EditText creditCardNumberEntryText;
    EditText expiryEditText;
    EditText cvvEntryText;
    EditText firstnameEntryText;
    EditText lastnameEntryText;
    AppContext mContext;
    /**
     * Sent unchanged as the transaction total in USD; it stays empty unless setAmountEntered is
     * called before the payment request is built.
     */
    private String amountEntered = "";
    /**
     * Filled by parseInvoiceNumber and read later by both the payment body and the deposit body,
     * so those two calls always carry the same invoice number.
     */
    private String invoiceNumber = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mFragmentView = inflater.inflate(R.layout.creditcard_entry_layout, null);
        TextView creditCardText = (TextView) mFragmentView.findViewById(R.id.id_credit_debit_card_number);
        creditCardNumberEntryText = (EditText) mFragmentView.findViewById(R.id.id_credit_debit_card_number_text);
        expiryEditText = (EditText) mFragmentView.findViewById(R.id.id_mm_yy_text);
        cvvEntryText = (EditText) mFragmentView.findViewById(R.id.id_cvv_text);
        firstnameEntryText = (EditText) mFragmentView.findViewById(R.id.id_first_name);
        lastnameEntryText = (EditText) mFragmentView.findViewById(R.id.id_last_name);
        TextView continueText= (TextView)mFragmentView.findViewById(R.id.id_continue);

        // Both casts throw ClassCastException if the host activity is not an AppBaseActivity or
        // the application is not an AppContext.
        mBaseActivity = (AppBaseActivity) getActivity();
        mContext = (AppContext) getActivity().getApplicationContext();
        creditCardText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        creditCardNumberEntryText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        expiryEditText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        cvvEntryText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        firstnameEntryText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        lastnameEntryText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        continueText.setTypeface(AppContext.mHelveticaLTCondensedLight);

        // Every field shares one listener that only records the tapped field in mSelectedEditText.
        creditCardNumberEntryText.setOnClickListener(editTextClickListener);
        expiryEditText.setOnClickListener(editTextClickListener);
        cvvEntryText.setOnClickListener(editTextClickListener);
        firstnameEntryText.setOnClickListener(editTextClickListener);
        lastnameEntryText.setOnClickListener(editTextClickListener);
        continueText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Spaces are stripped because cardWatcher inserts them while the user types; "4111
                // 1111 " becomes "41111111".
                String cardNumber = creditCardNumberEntryText.getText().toString().trim().replaceAll(" ","");
                // Fields are checked top to bottom, and only the first empty one gets an alert;
                // nothing beyond non-emptiness is checked here.
                if (cardNumber.length() == 0) {
                    mBaseActivity.showDismissiveAlerts("Please enter your credit/debit card number.", false);
                }
                else if (expiryEditText.getText().toString().trim().length() == 0) {
                    mBaseActivity.showDismissiveAlerts("Please enter the expiry date.", false);
                }
                else if (cvvEntryText.getText().toString().trim().length() == 0) {
                    mBaseActivity.showDismissiveAlerts("Please enter CVV.", false);
                }
                else if (firstnameEntryText.getText().toString().trim().length() == 0) {
                    mBaseActivity.showDismissiveAlerts("Please enter your first name.", false);
                }
                else if (lastnameEntryText.getText().toString().trim().length() == 0) {
                    mBaseActivity.showDismissiveAlerts("Please enter your last name.", false);
                }
                else {
                    // Starts the network chain; every later request is reached only through this
                    // call's success path.
                    postRequestToGetInvoiceNumber();
                }
            }

        });

        AppConstants.addActionBarWithBalanceOnly(getActivity().getActionBar(), mActivity);
        AppConstants.setActionBarTitle("Credit Card Details", mBaseActivity);

        // Attached after the views are set up, so the watcher only reacts to the user's typing.
        creditCardNumberEntryText.addTextChangedListener(cardWatcher);

        Intent intent = getActivity().getIntent();
        // A data URI on the launching intent is treated as a campaign link, and its parameters are
        // attached to the screen-view hit.
        Uri campaignData = intent.getData();

        Tracker t = mContext.getTracker(AppContext.TrackerName.APP_TRACKER);
        // To set the Advertising ID
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("Credit Card Entry Screen");
        if (campaignData != null) {
            t.send(new HitBuilders.AppViewBuilder()
                    .setCampaignParamsFromUrl(campaignData.toString())
                            // Specify the campaign parameters.
                    .build()
            );
        }
        else {
            t.send(new HitBuilders.AppViewBuilder().build());
        }

        return mFragmentView;
    }

    /**
     * Tapping a field stores it in mSelectedEditText; the cast assumes the listener is only set on
     * EditText views.
     */
    private View.OnClickListener editTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mSelectedEditText = (EditText) view;
        }
    };
    private EditText mSelectedEditText;

    // Inserts a space after every group of four card digits
    private TextWatcher cardWatcher = new TextWatcher() {
        // Holds the text from the previous change, so a longer text means the user typed and a
        // shorter one means the user deleted.
        String prevNo = "";
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // setText below fires afterTextChanged again, so the watcher is detached first to stop
            // it calling itself without end.
            creditCardNumberEntryText.removeTextChangedListener(cardWatcher);
            String cardNo = s.toString();
            // A space is added only while the text grows and reaches 4, 9 or 14 characters. Typing
            // the fourth digit turns "4111" into "4111 ", and the ninth character turns "4111
            // 1111" into "4111 1111 ". This gives 4-4-4-4 grouping, and deleting never re-adds a
            // space.
            if((cardNo.length() > prevNo.length()) && (cardNo.length()==4 || cardNo.length()==9 || cardNo.length()==14)){
                cardNo = cardNo+" ";
            }
            prevNo = cardNo;
            creditCardNumberEntryText.setText(cardNo);
            // Putting the cursor at the end keeps typing after the inserted space, but an edit in
            // the middle also sends the cursor to the end.
            creditCardNumberEntryText.setSelection(cardNo.length());  //Set cursor to end of line
            creditCardNumberEntryText.addTextChangedListener(cardWatcher);
        }
    };
    /**
     * Parses the expiry text as two month digits and two year digits and returns the month as two
     * digits, so "0526" gives "05". A parse failure is only printed, and the empty string is
     * returned.
     */
    private String getMonth(String fullString) {
        String month="";
        SimpleDateFormat sdf = new SimpleDateFormat("MMyy");
        try {
            Date date = sdf.parse(fullString);
            SimpleDateFormat newSdf = new SimpleDateFormat("MM");
            month = newSdf.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return month;
    }
    /**
     * Uses the same "MMyy" parse as getMonth but formats a four-digit year. SimpleDateFormat
     * places a two-digit year within 80 years before and 20 years after the current time. A parse
     * failure returns the empty string.
     */
    private String getYear(String fullString) {
        String year="";
        SimpleDateFormat sdf = new SimpleDateFormat("MMyy");
        try {
            Date date = sdf.parse(fullString);
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy");
            year = sdf1.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  year;
    }

    /**
     * Builds a card payment body, with intent, payer and its funding instruments, and transactions
     * with amount and invoice number. It posts the body with the OAuth token. The progress dialog
     * shown by authorizeUsingPayPal stays open through this call, and this method opens another
     * one.
     */
    private void postRequestToPayUsingCreditCard(String token) {
        if (mBaseActivity.isInternetConnected) {
            mBaseActivity.showProgressDialog("Paying...Please wait");

            HashMap<String, Object> requestDictionary = new HashMap<String, Object>();
            requestDictionary.put("intent", "authorize");

            HashMap<String, Object> payerDict = new HashMap<String, Object>();
            payerDict.put("payment_method", "credit_card");

            // Month and year are both taken from the raw expiry text, so the text must be exactly
            // in MMyy form for both to be non-empty.
            String year = getYear(expiryEditText.getText().toString());

            HashMap<String, Object> ccDict = new HashMap<String, Object>();
            // Uses the same space stripping as the validation step, so the card type is chosen
            // from digits only.
            ccDict.put("number", creditCardNumberEntryText.getText().toString().trim().replaceAll(" ",""));
            ccDict.put("type", AppConstants.getCreditCardTypeFromNumber(creditCardNumberEntryText.getText().toString().trim().replaceAll(" ","")));
            ccDict.put("expire_month",getMonth(expiryEditText.getText().toString()));
            ccDict.put("expire_year", year);
            ccDict.put("cvv2", cvvEntryText.getText().toString());
            ccDict.put("first_name", firstnameEntryText.getText().toString());
            ccDict.put("last_name", lastnameEntryText.getText().toString());

            HashMap<String, Object> fundingInstrument = new HashMap<String, Object>();
            // Each nested map is wrapped in a JSONObject before it is put into its parent map, so
            // the final toString nests objects and arrays correctly.
            fundingInstrument.put("credit_card", new JSONObject(ccDict));

            JSONArray fundingInstruments = new JSONArray();
            fundingInstruments.put(new JSONObject(fundingInstrument));

            payerDict.put("funding_instruments", fundingInstruments);
            requestDictionary.put("payer", new JSONObject(payerDict));

            HashMap<String, Object> transactDict = new HashMap<String, Object>();

            HashMap<String, Object> amtDict = new HashMap<String, Object>();
            // The total is whatever string was set through setAmountEntered; nothing here formats
            // or checks it.
            amtDict.put("total", amountEntered);
            amtDict.put("currency", "USD");
            transactDict.put("amount", new JSONObject(amtDict));
            transactDict.put("invoice_number", invoiceNumber);
            transactDict.put("description", "");

            JSONArray transactions = new JSONArray();
            transactions.put(new JSONObject(transactDict));

            requestDictionary.put("transactions", transactions);

            String result = new JSONObject(requestDictionary).toString();

            // The access token from authorizeUsingPayPal is passed into the web service for this
            // call only.
            AppWebService ws = new AppWebService("https://api.paypal.com/v1/payments/payment", 0, true, true, token, false);
            ws.postRequest(result, ws.new WebResultsHandler() {
                @Override
                protected void onWebSuccess(String response, Integer tag) {
                    // The dialog is left open on a non-empty reply because parsePaymentTransaction
                    // decides when to hide it.
                    if(response != null && response.length() > 0) {
                        parsePaymentTransaction(response);
                    } else {
                        mBaseActivity.showDismissiveAlerts("Invalid response.", false);
                        mBaseActivity.hideProgressDialog();
                    }
                }
                @Override
                protected void onWebFailure(String error, Integer tag) {
                    mBaseActivity.showDismissiveAlerts(error, false);
                    mBaseActivity.hideProgressDialog();
                }
            });
        } else {
            mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
        }
    }
    /**
     * Asks the PayPal token endpoint for a client-credentials access token and, on success, hands
     * it to postRequestToPayUsingCreditCard. Any other result hides the dialog, and a reply
     * without access_token or with unparseable JSON shows no alert.
     */
    private void authorizeUsingPayPal() {
        if (mBaseActivity.isInternetConnected) {
            mBaseActivity.showProgressDialog("Authorizing Credit Card...");
            AppWebService ws = new AppWebService("https://api.paypal.com/v1/oauth2/token", 0, true, false, "", false);
            // The body is form-encoded text rather than JSON, unlike the other requests here.
            ws.postRequest("grant_type=client_credentials",ws.new WebResultsHandler() {
                @Override
                protected void onWebSuccess(String response, Integer tag) {
                    if(response != null && response.length() > 0) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);
                            // Only this branch continues the chain, so the progress dialog stays
                            // open into the payment call.
                            if(jsonObject.has("access_token")) {
                                String token = jsonObject.getString("access_token");
                                postRequestToPayUsingCreditCard(token);
                            }
                            else {
                                mBaseActivity.hideProgressDialog();
                            }
                        } catch (JSONException e) {
                                e.printStackTrace();
                            mBaseActivity.hideProgressDialog();
                        }
                    } else {
                        mBaseActivity.hideProgressDialog();
                        mBaseActivity.showDismissiveAlerts("Invalid response.", false);
                    }
                }
                @Override
                protected void onWebFailure(String error, Integer tag) {
                    mBaseActivity.showDismissiveAlerts(error, false);
                    mBaseActivity.hideProgressDialog();
                }
            });
        }
        else {
            mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
        }
    }
    /**
     * Sends the PayPal authorization id with the current user id and the invoice number to the
     * backend deposit endpoint. Its reply goes to parseDeposit, and the dialog is hidden after
     * parsing in both branches.
     */
    private void postRequestForDeposit(final String authKey) {
        if (mBaseActivity.isInternetConnected) {
            mBaseActivity.showProgressDialog("Loading ...");
            AppWebService webservice = new AppWebService("https://api.shoutapp.example/api/v1/coins/deposit", 0, false, true, "", true);
            HashMap<String, Object> requestHM = new HashMap<String, Object>();
            requestHM.put("user_id", AppContext.getCurrentUser().getmUserID());
            // The transaction type tells the backend that the id comes from an authorization it
            // should capture.
            requestHM.put("transaction_type", "paypal_capture");
            requestHM.put("authorization_id", authKey);
            requestHM.put("invoice_number", invoiceNumber);

            String reqString = new JSONObject(requestHM).toString();

            webservice.postRequest(reqString, webservice.new WebResultsHandler() {
                @Override
                protected void onWebSuccess(String response, Integer tag) {
                    if(response != null && response.length() > 0) {
                        parseDeposit(response);
                    } else {
                        mBaseActivity.showDismissiveAlerts("Invalid response.", false);
                    }
                    mBaseActivity.hideProgressDialog();
                }
                @Override
                protected void onWebFailure(String error, Integer tag) {
                    mBaseActivity.showDismissiveAlerts(error, false);
                    mBaseActivity.hideProgressDialog();
                }
            });
        } else {
            mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
        }
    }
    /**
     * First network step; it is started only after all fields passed the check in the continue
     * listener.
     */
    private void postRequestToGetInvoiceNumber() {
        if (mBaseActivity.isInternetConnected) {
            mBaseActivity.showProgressDialog("Please wait...");
        AppWebService webservice = new AppWebService("https://api.shoutapp.example/api/v1/coins/generate_invoice_number", 0, false, true, "", true);
        // The request body is empty; the invoice number comes entirely from the reply.
        webservice.postRequest("", webservice.new WebResultsHandler() {
            @Override
            protected void onWebSuccess(String response, Integer tag) {
                // Hidden before parsing because authorizeUsingPayPal shows its own dialog if the
                // chain goes on.
                mBaseActivity.hideProgressDialog();
                if(response != null && response.length() > 0) {
                    parseInvoiceNumber(response);
                } else {
                    mBaseActivity.showDismissiveAlerts("Invalid response.", false);
                }
            }
            @Override
            protected void onWebFailure(String error, Integer tag) {
                mBaseActivity.showDismissiveAlerts(error, false);
                mBaseActivity.hideProgressDialog();
            }
        });
        } else {
            mBaseActivity.showDismissiveAlerts("Internet connection seems to be offline", false);
        }
    }
    /**
     * Reads status and message from the invoice reply. Status counts as success only when it is
     * present and equal to 1; a missing status, another number or a JSON error all lead to the
     * failure branch.
     */
    private void parseInvoiceNumber(String response) {
        Log.e("Response",response);
        JSONObject jsonObject = null;
        Boolean status = false;
        String message = null;
        try {
            jsonObject = new JSONObject(response);
            if(jsonObject.isNull("status")) {
                status = false;
            } else {
                if(jsonObject.getInt("status") == 1) {
                    status = true;
                } else {
                    status  = false;
                }
            }
            if(jsonObject.isNull("message")) {
                // The fallback message is used when the reply has no message or could not be
                // parsed.
                message = "Failed to generate Invoice Number";
            } else {
                message = jsonObject.getString("message");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            message = "Failed to generate Invoice Number";
        }
        // On failure, error_code 1000 logs the session out with the message, and any other or
        // missing code just shows the message.
        if(!status) {
            Integer errorCode = 0;
            try {
                if(jsonObject != null) {
                    // A missing error_code throws here, leaving errorCode at 0, so a plain alert
                    // is shown.
                    errorCode = jsonObject.getInt("error_code");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if(errorCode == 1000) {
                mBaseActivity.sessionLogOut(message );
            } else {
                mBaseActivity.showDismissiveAlerts(message, false);
            }
        } else {
            if(jsonObject != null) {
                try {
                    if(jsonObject.isNull("invoice_number")){
                        invoiceNumber = "";
                    }
                    else {
                        invoiceNumber = jsonObject.getString("invoice_number");
                    }
                    // An empty or null invoice number ends the chain quietly with no alert, since
                    // PayPal is contacted only when a number was received.
                    if(!invoiceNumber.equals("")) {
                        authorizeUsingPayPal();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Reads PayPal's payment reply. A present but null id means an error reply, and its name is
     * shown. A non-null id leads to transactions[0].related_resources[0].authorization.id, which
     * is passed to postRequestForDeposit.
     */
    private void parsePaymentTransaction(String response) {
        if(response.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if(jsonObject.has("id")) {
                    if(jsonObject.isNull("id")){
                        if(jsonObject.has("name")) {
                            mBaseActivity.showDismissiveAlerts("PAYPAL: "+jsonObject.getString("name"), false);
                        } else {
                            mBaseActivity.showDismissiveAlerts("Could not complete yout request", false);
                        }
                        mBaseActivity.hideProgressDialog();
                    } else {
                        mBaseActivity.hideProgressDialog();
                        // getJSONArray and getJSONObject throw when a key is missing, which lands
                        // in the catch below. An empty array only ends the chain, since the dialog
                        // is already hidden.
                        JSONArray transactions = jsonObject.getJSONArray("transactions");
                        if(transactions != null && transactions.length() > 0) {
                            JSONObject firstObject = transactions.getJSONObject(0);
                            if(firstObject != null) {
                               JSONArray related_resources = firstObject.getJSONArray("related_resources");
                                if(related_resources != null && related_resources.length() > 0) {
                                    JSONObject rFirstObject =  related_resources.getJSONObject(0);
                                    if(rFirstObject != null) {
                                        JSONObject authorization =  rFirstObject.getJSONObject("authorization");
                                        if(authorization != null) {
                                           String authKey = authorization.getString("id");
                                            postRequestForDeposit(authKey);

                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The reply has no id key at all, so it is neither a payment nor an error with
                    // a null id.
                    mBaseActivity.showDismissiveAlerts("Could not complete yout request.", false);
                    mBaseActivity.hideProgressDialog();
                }

            } catch (JSONException e) {
                // Any parse error ends the chain and shows the JSON exception text to the user.
                mBaseActivity.hideProgressDialog();
                e.printStackTrace();
                mBaseActivity.showDismissiveAlerts(e.getLocalizedMessage(), false);
            }
        } else {
            mBaseActivity.hideProgressDialog();
        }
    }
    /**
     * Uses the same status, message and error_code rules as parseInvoiceNumber. On success it
     * stores the returned coin balance on the current user, shows the server message, hides the
     * keyboard and leaves the screen.
     */
    private void parseDeposit(String response) {
        JSONObject jsonObject = null;
        Boolean status = false;
        String message = null;
        try {
            jsonObject = new JSONObject(response);
            if(jsonObject.isNull("status")) {
                status = false;
            } else {
                if(jsonObject.getInt("status") == 1) {
                    status = true;
                } else {
                    status  = false;
                }
            }
            if(jsonObject.isNull("message")) {
                message = "Could'nt complete request";
            } else {
                message = jsonObject.getString("message");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            message = "Could'nt complete request";
        }
        if(!status) {
            Integer errorCode = 0;
            try {
                if(jsonObject != null) {
                    errorCode = jsonObject.getInt("error_code");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            if(errorCode == 1000) {
                mBaseActivity.sessionLogOut(message);
            } else {
                mBaseActivity.showDismissiveAlerts(message, false);
            }
        } else {
            if(jsonObject != null) {
                try {
                    // A missing igcoins_balance or message throws and skips the balance update and
                    // the alert, but the keyboard is still hidden and the screen still closes.
                    String balance = jsonObject.getString("igcoins_balance");
                    AppContext.getCurrentUser().setmCoinsBalance(balance);
                    mBaseActivity.showDismissiveAlerts(jsonObject.getString("message"), false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissKeyboard();
                closeFragment();
            }
        }
    }

    /**
     * Hides the soft keyboard once for each listed field's window token; all fields share one
     * window, so any single token would do.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(creditCardNumberEntryText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(cvvEntryText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(firstnameEntryText.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(lastnameEntryText.getWindowToken(), 0);
    }
    /**
     * Returns the total that will be sent; it is empty unless the caller set it.
     */
    public String getAmountEntered() {
        return amountEntered;
    }

    /**
     * Must be called before continue is pressed, because the payment body reads the field when it
     * is built.
     */
    public void setAmountEntered(String amountEntered) {
        this.amountEntered = amountEntered;
    }

    /**
     * Leaves this screen by asking the hosting activity to go back to its main fragment under the
     * given tab identifier.
     */
    private void closeFragment() {
        mActivity.popToMainFragment("tab_c_identifier");
    }
}
