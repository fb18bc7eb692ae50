/*
 * Each test signs a fresh user in, may deposit coins through the PayPal screen, and then walks the
 * tab bar's checkout screens. It finds the current screen with top and polls with waitFor until
 * the expected fragment or value appears. A failure is forced one request at a time with
 * replyOnce, just before the tap that sends that request. Addresses are saved straight through
 * api, so the lists start with known rows. Replies can still be in flight when a test ends, so
 * settle waits for quiet after each test and drain absorbs stragglers before the next.
 */
package com.elrolix.igshoutoutapp;

import static com.elrolix.igshoutoutapp.AppTestSupport.alertMessage;
import static com.elrolix.igshoutoutapp.AppTestSupport.api;
import static com.elrolix.igshoutoutapp.AppTestSupport.control;
import static com.elrolix.igshoutoutapp.AppTestSupport.replyOnce;
import static com.elrolix.igshoutoutapp.AppTestSupport.waitFor;
import static com.elrolix.igshoutoutapp.AppTestSupport.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.ds.Order;
import com.elrolix.igshoutoutapp.orders.AppOrdersTabFragment;
import com.elrolix.igshoutoutapp.products.AppAddDetailsFragment;
import com.elrolix.igshoutoutapp.products.AppCheckOutDoneFragment;
import com.elrolix.igshoutoutapp.products.AppCountryStateListFragment;
import com.elrolix.igshoutoutapp.products.AppNewAddressFragment;
import com.elrolix.igshoutoutapp.products.AppProductDetailFragment;
import com.elrolix.igshoutoutapp.products.AppProductsTabFragment;
import com.elrolix.igshoutoutapp.products.AppSelectAddressFragment;
import com.elrolix.igshoutoutapp.transactions.AppTransactionsTabFragment;
import com.elrolix.igshoutoutapp.transactions.PayPalTransactionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

/**
 * Checkout from the app's start: post details, the address list, a new address with its country
 * and state, tax, the purchase, the done screen and the action bar's cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutJobsTest {


	@Test
	public void postDetailsTakePostsWithImagesThenOpenTheAddresses() throws Exception {
		// Pricing row 1 with option 0 gives a $30.00 total. The email defaults to the user's own,
		// and the Instagram name to the social username set in signInWithCoins.
		AppTabBarActivity tabs = signInWithCoins("100.00");
		postDetails(tabs, 0, 1, true);
		assertEquals(AppContext.getCurrentUser().getmEmailID(), text(tabs, R.id.id_email_edit_text));
		assertEquals("style.fan", text(tabs, R.id.id_instagram_name_edit_text));
		assertEquals(" $30.00", text(tabs, R.id.id_total_text));
		LinearLayout posts = (LinearLayout) tabs.findViewById(R.id.id_new_post_layout);
		// After two taps the added-post layout holds rows numbered #2 and #3; a third tap exceeds
		// the limit of 3 posts and only alerts.
		tabs.findViewById(R.id.id_new_post).performClick();
		tabs.findViewById(R.id.id_new_post).performClick();
		assertEquals("Post #3", text(posts.getChildAt(1), R.id.id_post_number_text));
		tabs.findViewById(R.id.id_new_post).performClick();
		assertEquals("You can add only 3 post for the selected option.", waitForAlert());
		pickImage(tabs, posts.getChildAt(1), false);
		// Deleting the first added post renumbers the one left, so Post #3 becomes Post #2.
		posts.getChildAt(0).findViewById(R.id.id_delete_post).performClick();
		assertEquals(1, posts.getChildCount());
		assertEquals("Post #2", text(posts.getChildAt(0), R.id.id_post_number_text));
		((TextView) posts.getChildAt(0).findViewById(R.id.id_caption_edit_text)).setText("Second look");
		pickImage(tabs, top(tabs).getView(), true);
		// The feature image shows the picked 40x30 image at its 40-pixel width.
		assertEquals(40, ((BitmapDrawable) ((ImageView) tabs.findViewById(R.id.id_feature_image)).getDrawable()).getBitmap().getWidth());
		tabs.findViewById(R.id.id_checkout).performClick();
		waitFor("the addresses", () -> top(tabs) instanceof AppSelectAddressFragment);
	}

	@Test
	public void postDetailsCheckEachFieldInTurn() throws Exception {
		// No coins, and pricing row 1 with no option, so the total is $25.00.
		AppTabBarActivity tabs = signInWithCoins(null);
		postDetails(tabs, 0, 1);
		assertEquals(" $25.00", text(tabs, R.id.id_total_text));
		TextView email = (TextView) tabs.findViewById(R.id.id_email_edit_text);
		TextView instagram = (TextView) tabs.findViewById(R.id.id_instagram_name_edit_text);
		LinearLayout posts = (LinearLayout) tabs.findViewById(R.id.id_new_post_layout);
		String[] alerts = {"Please enter email ID.", "Please enter your instagram name.", "Please add image for the posts.",
				"Please add image for the posts.", "Please enter a valid email address."};
		// Each step sets the fields so that exactly one check fails, in the screen's order. Step 0
		// has an email of one space, and step 1 an empty Instagram name. Step 2 has no image. Step
		// 3 has an added post still without an image, though the main one has one. Step 4 removes
		// that post and uses an email with nothing after '@'.
		for (int step = 0; step < alerts.length; step++) {
			email.setText(step == 0 ? " " : step == 4 ? "someone@" : "someone@mail.example");
			instagram.setText(step == 1 ? "" : "style.fan");
			if (step == 3) {
				pickImage(tabs, top(tabs).getView(), true);
				tabs.findViewById(R.id.id_new_post).performClick();
			} else if (step == 4) {
				posts.getChildAt(0).findViewById(R.id.id_delete_post).performClick();
			}
			tabs.findViewById(R.id.id_checkout).performClick();
			assertEquals(alerts[step], waitForAlert());
		}
		// Failing checks keep the user on the post details.
		assertTrue(top(tabs) instanceof AppAddDetailsFragment);
	}

	@Test
	public void selectAddressTaxesItThenCheckoutPaysFromTheCoins() throws Exception {
		AppTabBarActivity tabs = signInWithCoins("100.00");
		// Los Angeles (country 1, state 1) and Toronto (country 2, state 3) are saved directly, so
		// the list shows two rows in that order.
		addAddress("Los Angeles", "1", "1");
		addAddress("Toronto", "2", "3");
		postDetails(tabs, 0, 1, true);
		tabs.findViewById(R.id.id_new_post).performClick();
		pickImage(tabs, ((LinearLayout) tabs.findViewById(R.id.id_new_post_layout)).getChildAt(0), false);
		pickImage(tabs, top(tabs).getView(), true);
		ListView addresses = addresses(tabs, 2);
		assertEquals("Toronto", text(addresses.getAdapter().getView(1, null, addresses), R.id.id_addressline3_text));
		// Choosing Toronto makes the app ask the server for tax; the total becomes 33.90 and row 1
		// shows the checked image.
		shadowOf(addresses).performItemClick(1);
		waitForTotal("33.90");
		assertEquals(R.drawable.checked, check(addresses, 1));
		tabs.findViewById(R.id.id_checkout).performClick();
		waitFor("the done screen", () -> top(tabs) instanceof AppCheckOutDoneFragment);
		String number = text(tabs, R.id.id_purchase_no);
		// Paid from the 100.00 deposit: 100.00 - 33.90 leaves $66.10 in the action bar.
		assertEquals("$66.10", actionBar(tabs, R.id.id_actionbar_balance));
		tabs.setCurrentTab(1);
		waitFor("my orders", () -> top(tabs) instanceof AppOrdersTabFragment);
		Adapter orders = ((ListView) top(tabs).getView().findViewById(R.id.id_products_listview)).getAdapter();
		// The orders list can fill before its image loads, so the wait also needs the image; the
		// order's number must match the one on the done screen.
		waitFor("the order's image", () -> orders.getCount() == 1 && ((Order) orders.getItem(0)).getOrderImage() != null);
		assertEquals(number, ((Order) orders.getItem(0)).getPurchaseNumber());
	}

	@Test
	public void checkoutNeedsAnAddressThenEnoughCoins() throws Exception {
		// No deposit is made, so the balance is zero.
		AppTabBarActivity tabs = signInWithCoins(null);
		addAddress("Albany", "1", "2");
		postDetails(tabs, 0, 0);
		pickImage(tabs, top(tabs).getView(), true);
		ListView addresses = addresses(tabs, 1);
		// Checkout before any row is chosen only alerts.
		tabs.findViewById(R.id.id_checkout).performClick();
		assertEquals("Please select any address or add a new one.", waitForAlert());
		shadowOf(addresses).performItemClick(0);
		waitForTotal("10.40");
		tabs.findViewById(R.id.id_checkout).performClick();
		// The balance alert's button is the step under test, so the dialog is taken directly
		// rather than dismissed through waitForAlert.
		AlertDialog balance = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No sufficient balance. Balance should be atleast $10.40.", String.valueOf(shadowOf(balance).getMessage()));
		balance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button switches to the transactions tab, tab_c_identifier.
		waitFor("the transactions", () -> top(tabs) instanceof AppTransactionsTabFragment);
		assertEquals("tab_c_identifier", tabs.mCurrentTab);
	}

	@Test
	public void newAddressChecksItsFieldsThenSavesAndIsChosen() throws Exception {
		AppTabBarActivity tabs = signInWithCoins(null);
		postDetails(tabs, 0, 0);
		pickImage(tabs, top(tabs).getView(), true);
		addresses(tabs, 0);
		// With no address saved, the user goes to the new-address form.
		tabs.findViewById(R.id.id_new_address).performClick();
		waitFor("the new address", () -> top(tabs) instanceof AppNewAddressFragment);
		int[] fields = {R.id.id_first_name, R.id.id_last_name, R.id.id_address1, R.id.id_city, R.id.id_phone, R.id.id_zip};
		String[] alerts = {"first name", "last name", "address", "city", "phone number", "zip code"};
		// Each save reports the first empty field in form order. Filling that field with x0, x1
		// and so on moves the next alert to the following field.
		for (int i = 0; i < fields.length; i++) {
			tabs.findViewById(R.id.id_save).performClick();
			assertEquals("Please enter " + alerts[i] + ".", waitForAlert());
			((TextView) tabs.findViewById(fields[i])).setText("x" + i);
		}
		tabs.findViewById(R.id.id_save).performClick();
		assertEquals("Please select country.", waitForAlert());
		// The state list refuses to open before a country is chosen.
		tabs.findViewById(R.id.id_state).performClick();
		assertEquals("Please select your country.", waitForAlert());
		// Row 0 is United States, whose states are California and New York; row 1, New York, is
		// then picked.
		assertEquals("United States|Canada|Monaco", pick(tabs, R.id.id_country, 0));
		tabs.findViewById(R.id.id_save).performClick();
		assertEquals("Please select state.", waitForAlert());
		assertEquals("California|New York", pick(tabs, R.id.id_state, 1));
		assertEquals("New York", text(tabs, R.id.id_state));
		// The first save gets a 500 HTML page and only alerts, leaving the form filled; the second
		// save goes through.
		replyOnce("user/add_address", 500, "<html>Server Error</html>");
		tabs.findViewById(R.id.id_save).performClick();
		assertEquals("Failed to save address.", waitForAlert());
		tabs.findViewById(R.id.id_save).performClick();
		// Back on the list, the new address is the only row, already chosen and taxed to 10.40.
		ListView addresses = addresses(tabs, 1);
		waitForTotal("10.40");
		assertEquals(R.drawable.checked, check(addresses, 0));
	}

	@Test
	public void statesAreFetchedOncePerCountry() throws Exception {
		AppTabBarActivity tabs = signInWithCoins(null);
		postDetails(tabs, 0, 0);
		pickImage(tabs, top(tabs).getView(), true);
		addresses(tabs, 0);
		tabs.findViewById(R.id.id_new_address).performClick();
		waitFor("the new address", () -> top(tabs) instanceof AppNewAddressFragment);
		// United States first; its first state fetch gets a 500.
		pick(tabs, R.id.id_country, 0);
		replyOnce("country/state", 500, "<html>Server Error</html>");
		tabs.findViewById(R.id.id_state).performClick();
		// Waiting for every reply first makes the alert read below the last one shown.
		answered();
		assertEquals("No States to display", waitForAlert());   // after "Failed to fetch States."
		tabs.onBackPressed();
		waitFor("the new address", () -> top(tabs) instanceof AppNewAddressFragment);
		// After the reset, the progress dialog asserted below shows that a new fetch is made, so
		// the failed one was not kept.
		ShadowAlertDialog.reset();
		assertEquals("California|New York", pick(tabs, R.id.id_state, 0));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		// Changing the country empties the state field, and Canada's own states load.
		pick(tabs, R.id.id_country, 1);
		assertEquals("", text(tabs, R.id.id_state));
		assertEquals("Ontario|British Columbia", pick(tabs, R.id.id_state, 0));
		pick(tabs, R.id.id_country, 0);
		// Going back to United States shows its states with no dialog at all, so each country's
		// states are fetched only once.
		ShadowAlertDialog.reset();
		assertEquals("California|New York", pick(tabs, R.id.id_state, 1));
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		// Row 2, Monaco, has no states and gives the same alert as the failed fetch.
		pick(tabs, R.id.id_country, 2);
		tabs.findViewById(R.id.id_state).performClick();
		answered();
		assertEquals("No States to display", waitForAlert());
	}

	@Test
	public void doneScreenShowsThePurchaseThenReturnAndBackGoToTheProducts() throws Exception {
		AppTabBarActivity tabs = signInWithCoins("100.00");
		addAddress("Albany", "1", "2");
		// Two purchases of 10.40 each come from the 100.00 deposit. The first leaves the done
		// screen by back, and the second by its return button.
		String[] numbers = new String[2];
		for (int i = 0; i < 2; i++) {
			postDetails(tabs, 0, 0);
			pickImage(tabs, top(tabs).getView(), true);
			shadowOf(addresses(tabs, 1)).performItemClick(0);
			waitForTotal("10.40");
			tabs.findViewById(R.id.id_checkout).performClick();
			waitFor("the done screen", () -> top(tabs) instanceof AppCheckOutDoneFragment);
			numbers[i] = text(tabs, R.id.id_purchase_no);
			if (i == 0) {
				tabs.onBackPressed();
			} else {
				tabs.findViewById(R.id.id_return_products).performClick();
			}
			waitFor("the products", () -> top(tabs) instanceof AppProductsTabFragment);
		}
		// Both purchase numbers are IGS followed by six digits, and they differ.
		assertTrue(numbers[0].matches("IGS\\d{6}") && numbers[1].matches("IGS\\d{6}") && !numbers[0].equals(numbers[1]));
	}

	@Test
	public void cancelEndsTheCheckoutOnEachScreen() throws Exception {
		AppTabBarActivity tabs = signInWithCoins(null);
		// Screen 0 is the post details, 1 the address list and 2 the new-address form; each round
		// starts again from the products list.
		for (int screen = 0; screen < 3; screen++) {
			postDetails(tabs, 1, 0);
			if (screen > 0) {
				pickImage(tabs, top(tabs).getView(), true);
				addresses(tabs, 0);
			}
			if (screen > 1) {
				tabs.findViewById(R.id.id_new_address).performClick();
				waitFor("the new address", () -> top(tabs) instanceof AppNewAddressFragment);
			}
			// The action bar's cancel returns to the products, titled Instagram Pages, from each
			// of these screens.
			tabs.getActionBar().getCustomView().findViewById(R.id.id_actionbar_cancel).performClick();
			waitFor("the products", () -> top(tabs) instanceof AppProductsTabFragment);
			assertEquals("Instagram Pages", actionBar(tabs, R.id.id_actionbar_title));
		}
	}

	@Test
	public void addressesAndCheckoutShowTheirFailureOnAnErrorPageAndANullTotal() throws Exception {
		AppTabBarActivity tabs = signInWithCoins("100.00");
		addAddress("Albany", "1", "2");
		postDetails(tabs, 0, 0);
		pickImage(tabs, top(tabs).getView(), true);
		// The address fetch fails with a 500: the list screen still opens, then alerts.
		replyOnce("user/addresses", 500, "<html>Server Error</html>");
		tabs.findViewById(R.id.id_checkout).performClick();
		waitFor("the addresses", () -> top(tabs) instanceof AppSelectAddressFragment);
		assertEquals("Failed to fetch addresses.", waitForAlert());
		tabs.onBackPressed();
		waitFor("the post details", () -> top(tabs) instanceof AppAddDetailsFragment);
		// Back on the details, the image is picked again before the list is reopened.
		pickImage(tabs, top(tabs).getView(), true);
		ListView addresses = addresses(tabs, 1);
		shadowOf(addresses).performItemClick(0);
		waitForTotal("10.40");
		// A 500 from the purchase call gives Checkout Failed.
		replyOnce("checkout/app_purchase", 500, "<html>Server Error</html>");
		tabs.findViewById(R.id.id_checkout).performClick();
		assertEquals("Checkout Failed.", waitForAlert());
		// A tax reply with a null total_amount leaves the total empty, and checkout then refuses
		// it as an invalid amount.
		replyOnce("tax/calculate", 200, "{\"status\":1,\"tax_details\":{\"tax_id\":\"2\",\"total_amount\":null}}");
		shadowOf(addresses).performItemClick(0);
		waitForTotal("");
		tabs.findViewById(R.id.id_checkout).performClick();
		assertEquals("Invalid amount", waitForAlert());
	}

	/** Lets the replies that an earlier test left in flight land first, on that test's screens. */
	@Before
	public void drain() {
		// Up to five tries. A RuntimeException thrown while an earlier test's replies land on its
		// screens is swallowed, and the wait repeats. A timeout is an AssertionError, which is not
		// caught and fails the test.
		for (int i = 0; i < 5; i++) {
			try {
				answered();
				return;
			} catch (RuntimeException onAnEarlierScreen) {
			}
		}
	}

	/** Waits until the app's requests are answered, so that none is left for the next test. */
	@After
	public void settle() {
		answered();
	}

	private static void answered() {
		// The app's requests run on AsyncTask's shared pool, so its active count shows whether any
		// request is still in flight.
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int[] quiet = {0};
		// quiet counts consecutive polls with no active task and an idle main looper, and any busy
		// poll resets it to 0. The wait therefore ends only after 11 quiet polls in a row, about
		// 20 ms apart.
		waitFor("the replies", () -> (requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle()
				? ++quiet[0] : (quiet[0] = 0)) > 10);
	}

	/** Taps "Select address" on the post details, or waits for the return from the new address, then for the rows. */
	private static ListView addresses(AppTabBarActivity tabs, int count) {
		// From the post details the checkout button opens the list. After a new-address save the
		// list is already coming, so the method only waits.
		if (top(tabs) instanceof AppAddDetailsFragment) {
			tabs.findViewById(R.id.id_checkout).performClick();
		}
		waitFor("the addresses", () -> top(tabs) instanceof AppSelectAddressFragment);
		ListView list = (ListView) tabs.findViewById(R.id.id_address_listview);
		// Rows load asynchronously, so the exact count is awaited.
		waitFor(count + " addresses", () -> list.getAdapter().getCount() == count);
		return list;
	}

	private static int check(ListView addresses, int row) {
		ImageView check = (ImageView) addresses.getAdapter().getView(row, null, addresses).findViewById(R.id.id_check_button);
		// Returns the resource id the check image was created from, which callers compare with
		// R.drawable.checked.
		return shadowOf(check.getDrawable()).getCreatedFromResId();
	}

	private static void waitForTotal(String total) {
		// The total is read from the app's selected product rather than from the screen. A null
		// total never matches, and "" matches an empty one.
		waitFor("the total " + total, () -> total.equals(AppContext.getSelectedProduct().getCheckedOutProduct().getTotalAmount()));
	}

	/** Opens the country or state list from its field, returns its rows' names and picks a row. */
	private static String pick(AppTabBarActivity tabs, int field, int row) {
		tabs.findViewById(field).performClick();
		waitFor("the list", () -> top(tabs) instanceof AppCountryStateListFragment);
		ListView list = (ListView) tabs.findViewById(R.id.id_country_listview);
		// Waiting for more rows than the index makes sure the tapped row exists.
		waitFor("its rows", () -> list.getAdapter().getCount() > row);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Names are joined with | in list order, for example California|New York.
			names.append(i > 0 ? "|" : "").append(text(list.getAdapter().getView(i, null, list), R.id.id_name_text));
		}
		shadowOf(list).performItemClick(row);
		waitFor("the new address", () -> top(tabs) instanceof AppNewAddressFragment);
		return names.toString();
	}

	/** Signs up with a social profile's Instagram name, and deposits the coins if any. */
	private static AppTabBarActivity signInWithCoins(String coins) throws Exception {
		// Set before sign-up; the post details later show this value as the Instagram name.
		AppContext.socialMediaHashMap.put("username", "style.fan");
		AppTabBarActivity tabs = AppTestSupport.signIn(AppTestSupport.newEmail());
		ListView pages = (ListView) tabs.findViewById(R.id.id_products_listview);
		// The products list needs more than three pages, and the categories must be loaded, before
		// a test taps them.
		waitFor("the pages", () -> pages.getAdapter().getCount() > 3 && AppContext.productsCategoryArray.size() > 0);
		if (coins != null) {
			deposit(tabs, coins);
		}
		return tabs;
	}

	/** Opens the page's detail from the products list, taps the pricing row (and options), Continue. */
	private static void postDetails(AppTabBarActivity tabs, int page, int priceRow, boolean... options) {
		waitFor("the products", () -> top(tabs) instanceof AppProductsTabFragment);
		ListView list = (ListView) top(tabs).getView().findViewById(R.id.id_products_listview);
		waitFor("the pages", () -> list.getAdapter().getCount() > 3);
		shadowOf(list).performItemClick(page);
		waitFor("the detail", () -> top(tabs) instanceof AppProductDetailFragment
				&& ((LinearLayout) tabs.findViewById(R.id.id_pricing_linear_layout)).getChildCount() > 0);
		View layout = tabs.findViewById(R.id.id_pricing_linear_layout);
		// Rows are found by tags PRICING<n> and PRODUCT<i>, and only options passed as true are
		// tapped. So postDetails(tabs, 0, 1, true) taps PRICING1 and PRODUCT0.
		layout.findViewWithTag("PRICING" + priceRow).performClick();
		for (int i = 0; i < options.length; i++) {
			if (options[i]) {
				layout.findViewWithTag("PRODUCT" + i).performClick();
			}
		}
		tabs.findViewById(R.id.id_add_details).performClick();
		// The total view must exist too, because callers read it right after.
		waitFor("the post details", () -> top(tabs) instanceof AppAddDetailsFragment && tabs.findViewById(R.id.id_total_text) != null);
	}

	/** Taps the image button in the post's view and picks a 40x30 image from the library or the camera. */
	private static void pickImage(AppTabBarActivity tabs, View post, boolean library) throws Exception {
		post.findViewById(R.id.id_feature_image_text).performClick();
		// The image chooser is the latest alert; it is reset once used, so later alert waits do
		// not find it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(library ? R.id.id_use_library : R.id.id_take_from_camera).performClick();
		ShadowAlertDialog.reset();
		Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40x30 PNG built in memory serves both pick paths.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		Intent result = new Intent();
		if (library) {
			// Library path: the provider answers the app's path query. Each pick gets its own
			// nanoTime URI, registered with a fresh stream of the PNG, so repeated picks in one
			// test do not share one stream.
			Robolectric.setupContentProvider(PickedImages.class, "picked.images");
			result.setData(Uri.parse("content://picked.images/pic" + System.nanoTime() + ".png"));
			shadowOf(tabs.getContentResolver()).registerInputStream(result.getData(), new ByteArrayInputStream(png.toByteArray()));
		} else {
			// Camera path: the PNG is written to the file whose URI the app put in EXTRA_OUTPUT.
			try (OutputStream file = new FileOutputStream(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
				file.write(png.toByteArray());
			}
		}
		// The result goes back to the tab bar with RESULT_OK and the intent holding the URI, if
		// any.
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, result);
	}

	/** The photo library's query: a picked image's file path, as MediaStore gives it. */
	public static class PickedImages extends ContentProvider {
		@Override
		public boolean onCreate() { return true; }
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Returns one row with a DATA path under DCIM built from the URI's last segment,
			// whatever the projection or selection.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {"/storage/emulated/0/DCIM/" + uri.getLastPathSegment()});
			return cursor;
		}

		@Override
		public String getType(Uri uri) { return "image/png"; }
		/**
		 * The write operations do nothing.
		 */
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Deposits coins through the app's PayPal screen, which the test lets PayPal approve. */
	private static void deposit(AppTabBarActivity tabs, String amount) throws Exception {
		control("paypal", "{\"approve\":true}");
		String invoice = api("coins/generate_invoice_number", "{}").getString("invoice_number");
		// The tab bar starts the PayPal screen for a result. The test builds that screen from the
		// intent, and its requests then run through to the deposit.
		tabs.goToPayPalPaymentsView(amount, invoice);
		Robolectric.buildActivity(PayPalTransactionActivity.class, shadowOf(tabs).getNextStartedActivityForResult().intent).setup();
		// String.valueOf keeps the poll from meeting null; the deposit's success alert ends with
		// "balance".
		waitFor("the deposit", () -> String.valueOf(alertMessage()).endsWith("balance"));
		// Turned off before the assertion, so a wrong message still leaves approval off for later
		// tests.
		control("paypal", "{\"approve\":false}");
		assertEquals("$" + amount + " has been added to your balance", waitForAlert());
	}

	/** Saves an address of the signed-in user, as the new-address screen does. */
	private static void addAddress(String city, String country, String state) throws Exception {
		// Sent with the signed-in user's session headers, so the address belongs to that user; the
		// country and state ids go as strings.
		api("user/add_address", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"address1\":"
				+ "\"1 Main St\",\"city\":\"" + city + "\",\"country_id\":\"" + country + "\",\"state_id\":\"" + state + "\"}");
	}

	private static Fragment top(AppTabBarActivity tabs) {
		// The fragment in realtabcontent is the screen the tab bar currently shows.
		return tabs.getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static String text(Activity activity, int id) {
		// Searches the whole window, starting from its decor view.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static String text(View view, int id) {
		return String.valueOf(((TextView) view.findViewById(id)).getText());
	}

	private static String actionBar(Activity activity, int id) {
		return text(activity.getActionBar().getCustomView(), id);
	}
}
