/*
 * The card button checks the amount and pushes CreditCardEntryFragment, given that amount, onto
 * tab_c's stack. The PayPal button checks the amount, posts for an invoice number, then hands the
 * amount and invoice number to the tab bar activity's PayPal view. Both paths stop on an empty
 * field through isAmountEntered. parseInvoiceNumber decides the outcome: status 1 goes on,
 * error_code 1000 logs out, and anything else shows the server message or a generic one.
 */
package com.elrolix.igshoutoutapp.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.elrolix.igshoutoutapp.AppBaseActivity;
import com.elrolix.igshoutoutapp.AppConstants;
import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.BaseFragment;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.utils.AppWebService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the amount to deposit, then pays it by card (the card entry screen) or by PayPal (an
 * invoice number first, then the PayPal screen).
 */
public class DepositAmountFragment extends BaseFragment {
    /**
     * The host activity as AppBaseActivity, for alerts, the progress dialog and the connection
     * flag; it is the same object as BaseFragment's mActivity, which carries the tab bar type.
     */
    AppBaseActivity mBaseActivity;
    EditText amountEntryText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mFragmentView = inflater.inflate(R.layout.fragment_deposit_amount, null);
        amountEntryText = (EditText) mFragmentView.findViewById(R.id.id_deposit_amount);
        Button cardButton = (Button) mFragmentView.findViewById(R.id.id_deposit_card);
        Button payPalButton = (Button) mFragmentView.findViewById(R.id.id_deposit_paypal);

        mBaseActivity = (AppBaseActivity) getActivity();
        amountEntryText.setTypeface(AppContext.mHelveticaLTCondensedLight);
        cardButton.setTypeface(AppContext.mHelveticaLTCondensedLight);
        payPalButton.setTypeface(AppContext.mHelveticaLTCondensedLight);

        cardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAmountEntered()) {
                    CreditCardEntryFragment fragment = new CreditCardEntryFragment();
                    fragment.setAmountEntered(getAmount());
                    mActivity.pushFragments("tab_c_identifier", fragment, true, true);
                }
            }
        });
        payPalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isAmountEntered()) {
                    postRequestToGetInvoiceNumber();
                }
            }
        });

        // The balance-only bar is installed first, since setActionBarTitle looks up its view in
        // the custom view this call sets.
        AppConstants.addActionBarWithBalanceOnly(getActivity().getActionBar(), mActivity);
        AppConstants.setActionBarTitle("Deposit", mBaseActivity);

        return mFragmentView;
    }

    private String getAmount() {
        // Trimmed, so "  " counts as empty and " 25 " is passed on as "25".
        return amountEntryText.getText().toString().trim();
    }

    private boolean isAmountEntered() {
        if (getAmount().length() == 0) {
            mBaseActivity.showDismissiveAlerts("Please enter the amount.", false);
            return false;
        }
        return true;
    }

    private void postRequestToGetInvoiceNumber() {
        // The flag was cached at creation or resume, not checked live.
        if (mBaseActivity.isInternetConnected) {
            mBaseActivity.showProgressDialog("Please wait...");
            AppWebService webservice = new AppWebService("https://api.shoutapp.example/api/v1/coins/generate_invoice_number", 0, false, true, "", true);
            // WebResultsHandler is an inner class of AppWebService, so it is created through this
            // webservice instance.
            webservice.postRequest("", webservice.new WebResultsHandler() {
                @Override
                protected void onWebSuccess(String response, Integer tag) {
                    // The dialog is hidden before parsing, because parsing may log out or open an
                    // alert.
                    mBaseActivity.hideProgressDialog();
                    if (response != null && response.length() > 0) {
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

    private void parseInvoiceNumber(String response) {
        JSONObject jsonObject = null;
        // Starts false, so a reply that fails to parse counts as a failure.
        Boolean status = false;
        String message = null;
        try {
            jsonObject = new JSONObject(response);
            if (jsonObject.isNull("status")) {
                status = false;
            } else {
                // Only a status of exactly 1 succeeds; getInt also accepts "1" as a string, and
                // non-numeric text throws into the catch.
                status = jsonObject.getInt("status") == 1;
            }
            if (jsonObject.isNull("message")) {
                message = "Failed to generate Invoice Number";
            } else {
                message = jsonObject.getString("message");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            // On invalid JSON, jsonObject stays null, errorCode stays 0 below, and this generic
            // message is shown as an alert.
            message = "Failed to generate Invoice Number";
        }
        if (!status) {
            // Stays 0 when error_code is absent or jsonObject is null, so those cases show an
            // alert instead of logging out.
            Integer errorCode = 0;
            try {
                if (jsonObject != null) {
                    errorCode = jsonObject.getInt("error_code");
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The Integer is unboxed for the comparison, so it compares values, not references.
            if (errorCode == 1000) {
                mBaseActivity.sessionLogOut(message);
            } else {
                mBaseActivity.showDismissiveAlerts(message, false);
            }
        } else {
            // A success with no invoice_number, or a null one, gives "" and the method returns
            // without an alert.
            String invoiceNumber = jsonObject.isNull("invoice_number") ? "" : jsonObject.optString("invoice_number");
            if (invoiceNumber.length() > 0) {
                // getAmount reads the field now, so an edit made while the request ran is what
                // goes to PayPal.
                mActivity.goToPayPalPaymentsView(getAmount(), invoiceNumber);
            }
        }
    }
}
