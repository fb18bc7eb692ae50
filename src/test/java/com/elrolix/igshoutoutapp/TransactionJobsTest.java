/*
 * Robolectric tests for the Transactions tab: the balance and rows, category filtering, deposits
 * by card and by PayPal, and logout on a stale session. openTransactions signs in a new user and
 * walks the tab bar to the third tab. The tests then drive the screens through clicks and poll
 * with waitFor until no progress dialog shows and the list holds the expected row count. Whether
 * payment is approved is set on the server through control, and @After sets it back to unapproved.
 * Alerts are matched to the activity that showed them, and PayPal's screen is built by hand and
 * its result handed back.
 */
package com.elrolix.igshoutoutapp;

import static com.elrolix.igshoutoutapp.AppTestSupport.depositOnServer;
import static com.elrolix.igshoutoutapp.AppTestSupport.pullToRefresh;
import static com.elrolix.igshoutoutapp.AppTestSupport.signInElsewhere;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.transactions.PayPalTransactionActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Issue 8: the Transactions tab, deposits by card and by PayPal. */
@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {

	/**
	 * The alert text when payment is not approved; tests that never approve get it.
	 */
	static final String DECLINED = "PAYPAL: INSTRUMENT_DECLINED";

	/**
	 * Sets payment back to unapproved after each test, so one test's approval never carries into
	 * the next.
	 */
	@After
	public void unpaid() {
		AppTestSupport.control("paypal", "{\"approve\":false}");
	}

	@Test
	public void transactionsTabListsBalanceAndRowsFilteredByType() throws Exception {
		AppTabBarActivity tabs = openTransactions(AppTestSupport.newEmail());
		assertEquals("$0.00", text(tabs, R.id.id_balance_text));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.id_no_transactions_text).getVisibility());
		assertEquals("All", actionBar(tabs, R.id.id_category_name_text).getText().toString());
		// Customers get four categories.
		assertEquals(4, ((ListView) tabs.findViewById(R.id.id_categories_listview)).getAdapter().getCount());

		// A deposit made straight on the server shows only after a pull-to-refresh.
		depositOnServer("12.50");
		pullToRefresh(tabs);
		waitForRows(tabs, 1);
		assertEquals("$12.50", text(tabs, R.id.id_balance_text));
		// A row reads "Prepay", two spaces and the amount, then " | ", "Invoice INV" with six
		// digits, two spaces and a date as a three-letter month, two-digit day, comma and year.
		assertTrue(row(tabs, 0), row(tabs, 0).matches("Prepay  \\$12\\.50 \\| Invoice INV\\d{6}  [A-Z][a-z]{2} \\d{2}, \\d{4}"));
		assertEquals(View.GONE, tabs.findViewById(R.id.id_no_transactions_text).getVisibility());

		// Tapping the category title slides the category list in and turns the title orange.
		actionBar(tabs, R.id.id_category_name_text).performClick();
		assertTrue(categoriesShown(tabs));
		// Position 1 is Purchase, which this user has none of.
		chooseCategory(tabs, 1);
		waitForRows(tabs, 0);
		assertEquals("Purchase", actionBar(tabs, R.id.id_category_name_text).getText().toString());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.id_no_transactions_text).getVisibility());

		// Dragging right across the list from x 10 to 250 also opens the categories.
		swipe(tabs.findViewById(R.id.id_products_listview), 10, 250);
		assertTrue(categoriesShown(tabs));
		// Position 3 is Prepay, so the one deposit row returns.
		chooseCategory(tabs, 3);
		waitForRows(tabs, 1);
		assertEquals("Prepay", actionBar(tabs, R.id.id_category_name_text).getText().toString());
		assertTrue(row(tabs, 0).startsWith("Prepay  $12.50"));
	}

	@Test
	public void onlyUsersWhoAreNotCustomersGetTheEarningFilter() {
		ListView categories = (ListView) openTransactions(AppTestSupport.newEmail(), "vendor").findViewById(R.id.id_categories_listview);
		// Non-customers get a fifth category, Earning, at index 4.
		assertEquals(5, categories.getAdapter().getCount());
		assertEquals("Earning", categories.getAdapter().getItem(4));
	}

	@Test
	public void aStaleSessionLogsOutFromTheListAndFromTheDeposit() throws Exception {
		String email = AppTestSupport.newEmail();
		AppTabBarActivity tabs = openTransactions(email);
		signInElsewhere(email);
		pullToRefresh(tabs);
		assertLoggedOut(tabs);

		email = AppTestSupport.newEmail();
		tabs = openTransactions(email);
		openDeposit(tabs, "5");
		signInElsewhere(email);
		tabs.findViewById(R.id.id_deposit_paypal).performClick();
		assertLoggedOut(tabs);
	}

	@Test
	public void depositByCardCreditsTheAmountAndListsAPrepayRow() {
		AppTabBarActivity tabs = openTransactions(AppTestSupport.newEmail());
		AppTestSupport.control("paypal", "{\"approve\":true}");
		openDeposit(tabs, "25");
		assertEquals("Deposit", actionBar(tabs, R.id.id_actionbar_title).getText().toString());
		openCardScreen(tabs);
		EditText number = (EditText) tabs.findViewById(R.id.id_credit_debit_card_number_text);
		// Appending one digit at a time lets the field's formatting insert a space after every
		// fourth digit.
		for (char digit : "4111111111111111".toCharArray()) {
			number.getText().append(digit);
		}
		assertEquals("4111 1111 1111 1111", number.getText().toString());
		fillCard(tabs, "1230", "123", "Ann", "Lee");
		tabs.findViewById(R.id.id_continue).performClick();

		// After the success alert the app returns to Transactions with the new balance and a
		// Prepay row.
		assertEquals("$25.00 has been added to your balance", alert(tabs));
		waitForRows(tabs, 1);
		assertEquals("Transactions", actionBar(tabs, R.id.id_actionbar_title).getText().toString());
		assertEquals("$25.00", text(tabs, R.id.id_balance_text));
		assertTrue(row(tabs, 0).startsWith("Prepay  $25.00 | Invoice INV"));
	}

	@Test
	public void depositAlertsEachEmptyFieldAndAnUnpaidCardMovesNoCoins() {
		AppTabBarActivity tabs = openTransactions(AppTestSupport.newEmail());
		openDeposit(tabs, "");
		// With an empty amount the card button alerts instead of opening the card screen.
		tabs.findViewById(R.id.id_deposit_card).performClick();
		assertEquals("Please enter the amount.", alert(tabs));
		((EditText) tabs.findViewById(R.id.id_deposit_amount)).setText("40");
		openCardScreen(tabs);

		String[] alerts = { "Please enter your credit/debit card number.", "Please enter the expiry date.",
				"Please enter CVV.", "Please enter your first name.", "Please enter your last name." };
		int[] fields = { R.id.id_credit_debit_card_number_text, R.id.id_mm_yy_text, R.id.id_cvv_text,
				R.id.id_first_name, R.id.id_last_name };
		String[] values = { "4111 1111 1111 1111", "1230", "123", "Ann", "Lee" };
		// Each press alerts for the first empty field, which is then filled, so the checks follow
		// field order.
		for (int i = 0; i < fields.length; i++) {
			tabs.findViewById(R.id.id_continue).performClick();
			assertEquals(alerts[i], alert(tabs));
			((EditText) tabs.findViewById(fields[i])).setText(values[i]);
		}
		tabs.findViewById(R.id.id_continue).performClick();
		// Without approval the card is declined and the card screen stays open.
		assertEquals(DECLINED, alert(tabs));
		assertEquals("Credit Card Details", actionBar(tabs, R.id.id_actionbar_title).getText().toString());

		// Two Backs go from the card screen to the amount screen, then to the list.
		tabs.onBackPressed();
		tabs.onBackPressed();
		waitForRows(tabs, 0);
		assertEquals("$0.00", text(tabs, R.id.id_balance_text));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.id_no_transactions_text).getVisibility());
	}

	@Test
	public void depositByPayPalReturnsToTheListWithTheNewBalance() {
		AppTabBarActivity tabs = openTransactions(AppTestSupport.newEmail());
		// Approval must be set before the PayPal screen runs, since it decides the outcome there.
		AppTestSupport.control("paypal", "{\"approve\":true}");
		assertEquals("$7.25 has been added to your balance", payByPayPal(tabs, "7.25"));
		waitForRows(tabs, 1);
		// The result brings the tab bar back on the third tab.
		assertEquals("tab_c_identifier", tabs.mCurrentTab);
		assertEquals("$7.25", text(tabs, R.id.id_balance_text));
		assertTrue(row(tabs, 0).startsWith("Prepay  $7.25 | Invoice INV"));
	}

	@Test
	public void anUnpaidPayPalPaymentShowsItsReasonAndMovesNoCoins() {
		AppTabBarActivity tabs = openTransactions(AppTestSupport.newEmail());
		assertEquals(DECLINED, payByPayPal(tabs, "7.25"));
		waitForRows(tabs, 0);
		assertEquals("$0.00", text(tabs, R.id.id_balance_text));
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.id_no_transactions_text).getVisibility());
	}

	/** Signs a new user in and opens the Transactions tab through the tab bar. */
	static AppTabBarActivity openTransactions(String email) {
		return openTransactions(email, "customer");
	}

	/** The same, for a user of the type given (the sign-in reply's user_type). */
	static AppTabBarActivity openTransactions(String email, String type) {
		// Clears shared state so an earlier test's user or categories cannot satisfy the waits
		// below.
		AppContext.clearOffAllValues(); // as in a new process
		AppTabBarActivity tabs = AppTestSupport.signIn(email);
		AppContext.getCurrentUser().setmType(type);
		// getNext removes each intent, so later peeks in payByPayPal see only new ones.
		while (shadowOf(tabs).getNextStartedActivityForResult() != null) {
			// the sign-up's, so that the next one is the tab bar's own
		}
		// The products tab's replies need their screen, so they come in before the tab changes.
		AppTestSupport.waitFor("the products", () -> AppContext.productsCategoryArray.size() > 0 && !progressShowing());
		((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		AppTestSupport.waitFor("the transactions", () -> tabs.findViewById(R.id.id_balance_text) != null && !progressShowing());
		return tabs;
	}

	static void openDeposit(AppTabBarActivity tabs, String amount) {
		tabs.findViewById(R.id.id_deposit_text).performClick();
		AppTestSupport.waitFor("the amount screen", () -> tabs.findViewById(R.id.id_deposit_amount) != null);
		((EditText) tabs.findViewById(R.id.id_deposit_amount)).setText(amount);
	}

	static void openCardScreen(AppTabBarActivity tabs) {
		tabs.findViewById(R.id.id_deposit_card).performClick();
		AppTestSupport.waitFor("the card screen", () -> tabs.findViewById(R.id.id_credit_debit_card_number_text) != null);
	}

	static void fillCard(AppTabBarActivity tabs, String expiry, String cvv, String first, String last) {
		((EditText) tabs.findViewById(R.id.id_mm_yy_text)).setText(expiry);
		((EditText) tabs.findViewById(R.id.id_cvv_text)).setText(cvv);
		((EditText) tabs.findViewById(R.id.id_first_name)).setText(first);
		((EditText) tabs.findViewById(R.id.id_last_name)).setText(last);
	}

	/** From the amount screen by PayPal: runs the PayPal screen, returns its alert, hands its result back. */
	static String payByPayPal(AppTabBarActivity tabs, String amount) {
		openDeposit(tabs, amount);
		tabs.findViewById(R.id.id_deposit_paypal).performClick();
		AppTestSupport.waitFor("the PayPal screen", () -> shadowOf(tabs).peekNextStartedActivityForResult() != null);
		IntentForResult started = shadowOf(tabs).getNextStartedActivityForResult();
		// PayPal must start with request code 1220, the amount string unchanged, and an invoice of
		// INV and six digits.
		assertEquals(1220, started.requestCode);
		assertEquals(amount, started.intent.getStringExtra("amount"));
		assertTrue(started.intent.getStringExtra("invoice").matches("INV\\d{6}"));
		// Runs the PayPal activity on the started intent; its alert is read and it must finish
		// before its result goes back.
		PayPalTransactionActivity payPal = Robolectric.buildActivity(PayPalTransactionActivity.class, started.intent).setup().get();
		String message = alert(payPal);
		assertTrue(payPal.isFinishing());
		shadowOf(tabs).receiveResult(started.intent, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
		return message;
	}

	static boolean progressShowing() {
		// Only the most recent dialog is checked.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	/** Waits for the screen's alert (not a progress dialog), returns its message and taps its OK. */
	static String alert(Activity screen) {
		AppTestSupport.waitFor("an alert", () -> shownAlert(screen) != null);
		AlertDialog dialog = shownAlert(screen);
		String message = String.valueOf(shadowOf(dialog).getMessage());
		// Taps OK and drains the looper so the button's handler has run before returning.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	static AlertDialog shownAlert(Activity screen) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()
					&& ((ContextWrapper) dialog.getContext()).getBaseContext() == screen) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	static void assertLoggedOut(AppTabBarActivity tabs) {
		AppTestSupport.waitFor("the logout", tabs::isFinishing);
		assertEquals(AppSignUpActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
	}

	static void waitForRows(AppTabBarActivity tabs, int count) {
		AppTestSupport.waitFor(count + " rows", () -> tabs.findViewById(R.id.id_products_listview) != null
				&& !progressShowing() && list(tabs).getAdapter().getCount() == count);
	}

	static ListView list(AppTabBarActivity tabs) {
		return (ListView) tabs.findViewById(R.id.id_products_listview);
	}

	static String row(AppTabBarActivity tabs, int position) {
		// Builds a fresh row view with no recycled view and joins its two text lines with " | ".
		View row = list(tabs).getAdapter().getView(position, null, list(tabs));
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
				+ ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	static String text(AppTabBarActivity tabs, int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	static TextView actionBar(AppTabBarActivity tabs, int id) {
		// The titles and category name live in the action bar's custom view, not in the activity
		// layout.
		return (TextView) tabs.getActionBar().getCustomView().findViewById(id);
	}

	static boolean categoriesShown(AppTabBarActivity tabs) {
		ColorDrawable background = (ColorDrawable) actionBar(tabs, R.id.id_category_name_text).getBackground();
		// An orange title background means the category list is showing.
		return background.getColor() == tabs.getResources().getColor(R.color.orange_color);
	}

	static void chooseCategory(AppTabBarActivity tabs, int position) {
		// Advances one second of looper time so the slide finishes before the tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the slide
		shadowOf((ListView) tabs.findViewById(R.id.id_categories_listview)).performItemClick(position);
	}

	static void swipe(View view, float fromX, float toX) {
		// Sends a down at fromX, five evenly spaced moves 10 ms apart and an up at 60 ms, all at y
		// 50; from 10 to 250 the moves land at 58, 106, 154, 202 and 250.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 50, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 50, 0));
	}

}
