/*
 * Runs a chain of four web steps, and each step starts only from the success callback of the one
 * before. onCreate reads the extras and calls authorizeUsingPayPal. Its token feeds
 * postRequestToPayUsingPayPal, whose reply parsePaymentTransaction turns into an authorization id
 * for postRequestForDeposit, and parseDeposit reads that reply. The amount and invoice are set
 * once in onCreate and read again by the payment and deposit steps. Every branch that stops the
 * chain hides the progress dialog and shows one alert with the flag true, so no later step runs
 * after a failure.
 */
package com.elrolix.igshoutoutapp.transactions;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays the "amount" extra for the "invoice" extra through PayPal (a token, then an authorized
 * payment with payer "paypal"), then deposits the coins with that authorization. A deposit made
 * finishes with RESULT_DEPOSITED; the tab bar goes back to the transactions list however the
 * screen closes. Any failure shows its reason and closes the screen with no coins moved.
 */
public class PayPalTransactionActivity extends AppBaseActivity {

    /**
     * Set only by parseDeposit when the server reports status 1; every other ending leaves the
     * activity's default result.
     */
    public static final int RESULT_DEPOSITED = 1220;

    /**
     * Both start empty and are replaced in onCreate; a missing extra makes the field null.
     */
    private String amountEntered = "";
    private String invoiceNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        amountEntered = getIntent().getStringExtra("amount");
        invoiceNumber = getIntent().getStringExtra("invoice");

        // The whole screen is this single centered text; the payment itself runs behind progress
        // dialogs and ends in alerts.
        TextView progressText = new TextView(this);
        progressText.setGravity(Gravity.CENTER);
        progressText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        progressText.setText("PayPal payment of $" + AppConstants.formatNumbersForCommasAndDecimal(amountEntered)
                + "\nInvoice " + invoiceNumber);
        setContentView(progressText);

        // Called straight from onCreate, so each creation of the activity requests a new token and
        // a new payment.
        authorizeUsingPayPal();
    }

    private void authorizeUsingPayPal() {
        // Offline, no request is made and only the alert is shown.
        if (isInternetConnected) {
            showProgressDialog("Connecting to PayPal...");
            AppWebService ws = new AppWebService("https://api.paypal.com/v1/oauth2/token", 0, true, false, "", false);
            // The token request body is form-encoded client credentials, not JSON, and only the
            // access_token key of the reply is used.
            ws.postRequest("grant_type=client_credentials", ws.new WebResultsHandler() {
                @Override
                protected void onWebSuccess(String response, Integer tag) {
                    String token = null;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.has("access_token")) {
                            token = jsonObject.getString("access_token");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A reply that is not JSON or has no access_token leaves token null and ends
                    // here. On success the dialog is not hidden, and the payment step shows its
                    // own right after.
                    if (token != null) {
                        postRequestToPayUsingPayPal(token);
                    } else {
                        hideProgressDialog();
                        showDismissiveAlerts("Invalid response.", true);
                    }
                }
                @Override
                protected void onWebFailure(String error, Integer tag) {
                    hideProgressDialog();
                    showDismissiveAlerts(error, true);
                }
            });
        } else {
            showDismissiveAlerts("Internet connection seems to be offline", true);
        }
    }

    private void postRequestToPayUsingPayPal(String token) {
        showProgressDialog("Paying...Please wait");

        // Nested maps are wrapped as JSONObjects so the body serializes as
        // {"intent":"authorize","payer":{"payment_method":"paypal"},"transactions":[{"amount":{"total":amount,"currency":"USD"},"invoice_number":invoice,"description":""}]}.
        HashMap<String, Object> requestDictionary = new HashMap<String, Object>();
        requestDictionary.put("intent", "authorize");

        HashMap<String, Object> payerDict = new HashMap<String, Object>();
        payerDict.put("payment_method", "paypal");
        requestDictionary.put("payer", new JSONObject(payerDict));

        HashMap<String, Object> amtDict = new HashMap<String, Object>();
        // The amount goes out as the extra's text, unchanged: an extra of "100.00" is sent as the
        // string "100.00", so its format is the caller's to get right.
        amtDict.put("total", amountEntered);
        amtDict.put("currency", "USD");

        HashMap<String, Object> transactDict = new HashMap<String, Object>();
        transactDict.put("amount", new JSONObject(amtDict));
        transactDict.put("invoice_number", invoiceNumber);
        transactDict.put("description", "");

        JSONArray transactions = new JSONArray();
        transactions.put(new JSONObject(transactDict));
        requestDictionary.put("transactions", transactions);

        // The token from authorizeUsingPayPal is handed to the web service for this call only.
        AppWebService ws = new AppWebService("https://api.paypal.com/v1/payments/payment", 0, true, true, token, false);
        ws.postRequest(new JSONObject(requestDictionary).toString(), ws.new WebResultsHandler() {
            @Override
            protected void onWebSuccess(String response, Integer tag) {
                // Hidden before parsing, since every parse outcome either shows an alert or starts
                // the deposit, which shows its own dialog.
                hideProgressDialog();
                parsePaymentTransaction(response);
            }
            @Override
            protected void onWebFailure(String error, Integer tag) {
                hideProgressDialog();
                showDismissiveAlerts(error, true);
            }
        });
    }

    /**
     * An unpaid payment comes back with a null id and PayPal's reason in "name". A paid one holds
     * the authorization in transactions[0].related_resources[0].authorization.
     */
    private void parsePaymentTransaction(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Three cases in order: no id key, an id that is JSON null (PayPal's reason is then in
            // name), and a real id.
            if (!jsonObject.has("id")) {
                showDismissiveAlerts("Could not complete yout request.", true);
            } else if (jsonObject.isNull("id")) {
                if (jsonObject.has("name")) {
                    showDismissiveAlerts("PAYPAL: " + jsonObject.getString("name"), true);
                } else {
                    showDismissiveAlerts("Could not complete yout request", true);
                }
            } else {
                // A missing array, index 0 or key anywhere on this path throws JSONException,
                // which lands in the catch below and shows the exception's message.
                JSONObject authorization = jsonObject.getJSONArray("transactions").getJSONObject(0)
                        .getJSONArray("related_resources").getJSONObject(0)
                        .getJSONObject("authorization");
                // Only the authorization's id is passed on; the payment's own id is not used.
                postRequestForDeposit(authorization.getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showDismissiveAlerts(e.getLocalizedMessage(), true);
        }
    }

    private void postRequestForDeposit(final String authKey) {
        showProgressDialog("Loading ...");
        // The deposit goes to the app's own server with the current user's id, transaction_type
        // paypal_capture and the same invoice number that was sent to PayPal.
        AppWebService webservice = new AppWebService("https://api.shoutapp.example/api/v1/coins/deposit", 0, false, true, "", true);
        HashMap<String, Object> requestHM = new HashMap<String, Object>();
        requestHM.put("user_id", AppContext.getCurrentUser().getmUserID());
        requestHM.put("transaction_type", "paypal_capture");
        requestHM.put("authorization_id", authKey);
        requestHM.put("invoice_number", invoiceNumber);

        webservice.postRequest(new JSONObject(requestHM).toString(), webservice.new WebResultsHandler() {
            @Override
            protected void onWebSuccess(String response, Integer tag) {
                hideProgressDialog();
                // A null or empty body counts as a failure; any other body, even non-JSON, goes to
                // parseDeposit.
                if (response != null && response.length() > 0) {
                    parseDeposit(response);
                } else {
                    showDismissiveAlerts("Invalid response.", true);
                }
            }
            @Override
            protected void onWebFailure(String error, Integer tag) {
                hideProgressDialog();
                showDismissiveAlerts(error, true);
            }
        });
    }

    private void parseDeposit(String response) {
        JSONObject jsonObject = null;
        // status stays false unless the key is present, not null and equal to 1 as an integer; a
        // reply that fails to parse keeps it false with jsonObject null.
        Boolean status = false;
        String message = null;
        try {
            jsonObject = new JSONObject(response);
            if (!jsonObject.isNull("status")) {
                status = jsonObject.getInt("status") == 1;
            }
            // A missing message falls back to the generic text, so the alert always has something
            // to show.
            if (jsonObject.isNull("message")) {
                message = "Could'nt complete request";
            } else {
                message = jsonObject.getString("message");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            message = "Could'nt complete request";
        }
        if (!status) {
            // Stays 0 when the reply did not parse or has no error_code, which leads to the plain
            // alert.
            Integer errorCode = 0;
            try {
                if (jsonObject != null) {
                    errorCode = jsonObject.getInt("error_code");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // A reply such as status 0 with error_code 1000 ends the session through sessionLogOut
            // instead of a plain alert.
            if (errorCode == 1000) {
                sessionLogOut(message);
            } else {
                showDismissiveAlerts(message, true);
            }
        } else {
            try {
                // A missing igcoins_balance is only logged: the stored balance stays as it was,
                // yet the deposit still counts as made below.
                AppContext.getCurrentUser().setmCoinsBalance(jsonObject.getString("igcoins_balance"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Set before the alert, so the result is already in place when the screen closes.
            setResult(RESULT_DEPOSITED);
            showDismissiveAlerts(message, true);
        }
    }
}
