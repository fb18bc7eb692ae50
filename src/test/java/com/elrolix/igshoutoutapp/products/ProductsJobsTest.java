/*
 * Drives the Products tab end to end under Robolectric. Each test signs in a fresh account through
 * AppTestSupport, waits for the four pages and four categories, then acts on the list, the
 * category panel, a page's detail or its messages and checks what is shown. Server replies are set
 * between steps with control and replyOnce, and image requests are counted to prove the cache
 * works. The helpers follow one pattern: act on a view, then run the main looper with settle,
 * stepUntil or waitFor before asserting, because loads and slide animations finish on later looper
 * tasks.
 */
package com.elrolix.igshoutoutapp.products;

import static com.elrolix.igshoutoutapp.AppTestSupport.control;
import static com.elrolix.igshoutoutapp.AppTestSupport.newEmail;
import static com.elrolix.igshoutoutapp.AppTestSupport.pullToRefresh;
import static com.elrolix.igshoutoutapp.AppTestSupport.replyOnce;
import static com.elrolix.igshoutoutapp.AppTestSupport.signIn;
import static com.elrolix.igshoutoutapp.AppTestSupport.waitFor;
import static com.elrolix.igshoutoutapp.AppTestSupport.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.elrolix.igshoutoutapp.AppContext;
import com.elrolix.igshoutoutapp.AppSignUpActivity;
import com.elrolix.igshoutoutapp.AppTabBarActivity;
import com.elrolix.igshoutoutapp.R;
import com.elrolix.igshoutoutapp.ds.Product;
import com.elrolix.igshoutoutapp.ds.ProductPrice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Issue 5: the Products tab, the image cache, a page's detail and the messages with its vendor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ProductsJobsTest {

	/**
	 * Runs after every test because the filtering test leaves Fitness (index 2) chosen. A later
	 * test would then start with one page, and its wait for four rows would time out.
	 */
	@After
	public void backToAll() {
		AppContext.selectedProductCategory = 0;   // a static the app keeps for the process
	}

	/**
	 * A fresh account sees four pages, and the first row's labels and view button are checked.
	 * Choosing Fitness from the opened panel cuts the list to one page and shuts the panel, and a
	 * pull-to-refresh reloads that same filtered page.
	 */
	@Test
	public void productsTabListsPagesFiltersByCategoryAndRefreshes() {
		AppTabBarActivity tabs = signIn(newEmail());
		ListView list = (ListView) tabs.findViewById(R.id.id_products_listview);
		ListView categories = (ListView) tabs.findViewById(R.id.id_categories_listview);
		waitFor("the pages and categories", () -> list.getChildCount() == 4 && categories.getAdapter().getCount() == 4);
		View row = list.getChildAt(0);
		assertEquals("Daily Style Picks", text(row, R.id.id_title));
		assertEquals("fashion, style, outfits", text(row, R.id.id_details));
		// The trailing space is part of the price label as the row shows it.
		assertEquals("$10.00 to $25.00 ", text(row, R.id.id_price));
		// Each counter label holds its number, a newline and its caption, and the three are joined
		// here with spaces, so the expected text reads as three labels, not one.
		assertEquals("1,250\nMedia 98,200\nFollowers 310\nFollowing",
				text(row, R.id.id_media) + " " + text(row, R.id.id_followers) + " " + text(row, R.id.id_following));
		// The view button must start an ACTION_VIEW intent for the page's Instagram profile;
		// Robolectric records the intent instead of launching anything.
		row.findViewById(R.id.id_view).performClick();
		Intent view = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " https://www.instagram.com/dailystylepicks/", view.getAction() + " " + view.getDataString());

		TextView category = (TextView) tabs.getActionBar().getCustomView().findViewById(R.id.id_category_name_text);
		assertEquals("All", category.getText().toString());
		category.performClick();
		settle();
		// An open panel pushes the list right by half its width, so with a 400 px list its left
		// edge sits at 200.
		assertEquals(list.getWidth() / 2, list.getLeft());
		assertEquals("All Fashion Fitness Food", items(categories));
		// Index 2 is Fitness in the order All, Fashion, Fitness, Food checked just above.
		shadowOf(categories).performItemClick(2);
		waitFor("the Fitness pages", () -> list.getAdapter().getCount() == 1);
		// Choosing a category also closes the panel with an animation, so the looper is run on
		// before the left edge is read as 0.
		settle();
		assertEquals("Fitness " + 0 + " Fit Every Day", category.getText() + " " + list.getLeft() + " "
				+ ((Product) list.getAdapter().getItem(0)).getTitle());

		// The reload builds new Product objects, so identity, not title, tells the old item from
		// the new one. The wait also needs the spinner stopped, so the count is read after the
		// refresh ends.
		Object before = list.getAdapter().getItem(0);
		SwipeRefreshLayout refresh = pullToRefresh(tabs);
		waitFor("the reload", () -> list.getAdapter().getItem(0) != before && !refresh.isRefreshing());
		assertEquals("Fit Every Day", ((Product) list.getAdapter().getItem(0)).getTitle());
		assertEquals(1, list.getAdapter().getCount());
	}

	/**
	 * With no active network, a pull only raises the offline alert. Once the network is back and
	 * the server has dropped every session, a pull logs the user out to sign-up with a toast and
	 * clears the access key.
	 */
	@Test
	public void productsRefreshOfflineAlertsAndAfterTheSessionEndedLogsOut() {
		AppTabBarActivity tabs = signIn(newEmail());
		ListView list = (ListView) tabs.findViewById(R.id.id_products_listview);
		waitFor("the pages", () -> list.getChildCount() == 4);
		ConnectivityManager connectivity = (ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The activity is resumed after each network change so it reads the new state before the
		// pull.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
		pullToRefresh(tabs);
		assertEquals("Internet connection seems to be offline", waitForAlert());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
		control("reset", "{}");   // the stand-in forgets every session
		pullToRefresh(tabs);
		// Logging out finishes the tab activity, so isFinishing marks when the later checks can
		// run.
		waitFor("the logout", tabs::isFinishing);
		assertEquals(AppSignUpActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
		assertEquals("", AppContext.sessionHashMap.get("ACCESS_KEY"));
	}

	/**
	 * While image replies are held, a row whose vendor has an image shows a spinner over an empty
	 * bitmap, and a row without one shows the small default at once. After release, the spinner
	 * hides and the downloaded bitmap is shown.
	 */
	@Test
	public void rowShowsASpinnerUntilItsVendorImageArrivesAndTheDefaultWithoutOne() {
		control("images", "{\"hold\":true}");
		AppTabBarActivity tabs;
		ListView list;
		try {
			tabs = signIn(newEmail());
			list = (ListView) tabs.findViewById(R.id.id_products_listview);
			// stepUntil runs one looper task at a time, so it stops as soon as the four items are
			// in, while the held image is still pending.
			stepUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
			// Rows are built straight from the adapter with no convertView, so they show the state
			// a fresh row has now rather than what the list last drew.
			View pending = list.getAdapter().getView(0, null, list);
			assertEquals(View.VISIBLE, pending.findViewById(R.id.id_products_progressbar).getVisibility());
			assertNull(((BitmapDrawable) image(pending)).getBitmap());
			View none = list.getAdapter().getView(1, null, list);
			assertEquals(View.INVISIBLE, none.findViewById(R.id.id_products_progressbar).getVisibility());
			assertEquals(R.drawable.defaultimage_small, shadowOf(image(none)).getCreatedFromResId());
		} finally {
			// The hold is lifted in finally so a failed assertion does not leave images held for
			// the rest of the run.
			control("images", "{\"hold\":false}");
		}

		waitFor("the vendor image", () -> list.getChildCount() == 4
				&& list.getChildAt(0).findViewById(R.id.id_products_progressbar).getVisibility() == View.INVISIBLE);
		Bitmap shown = ((BitmapDrawable) image(list.getChildAt(0))).getBitmap();
		// assertSame shows the row draws the very bitmap the Product keeps, not a copy.
		assertSame(((Product) list.getAdapter().getItem(0)).getVendorImage(), shown);
		assertEquals(96, shown.getWidth());
	}

	/**
	 * A swipe right opens the category panel and a swipe left closes it, while a mostly vertical
	 * drag leaves it shut; the filter icon toggles it the same way.
	 */
	@Test
	public void categoriesPanelFollowsSideSwipesAndTheFilterIcon() {
		AppTabBarActivity tabs = signIn(newEmail());
		ListView list = (ListView) tabs.findViewById(R.id.id_products_listview);
		waitFor("the pages", () -> list.getChildCount() == 4);
		// Taken while the panel is still shut, and used as the open position for every check
		// below.
		int half = list.getWidth() / 2;
		// With down 100 the fling moves 180 px across but 300 px down, so it counts as a scroll.
		fling(list, 20, 200, 100);   // mostly vertical: a scroll, not a side swipe
		assertEquals(0, list.getLeft());
		fling(list, 20, 200, 0);
		assertEquals(half, list.getLeft());
		// Going from x 200 to 20 is a swipe left, which closes the panel the swipe right opened.
		fling(list, 200, 20, 0);
		assertEquals(0, list.getLeft());
		View filter = tabs.getActionBar().getCustomView().findViewById(R.id.id_filter_image);
		filter.performClick();
		settle();
		assertEquals(half, list.getLeft());
		filter.performClick();
		settle();
		assertEquals(0, list.getLeft());
	}

	/**
	 * The first sign-in downloads page 1's vendor image. A refresh then builds new Product
	 * objects, and a fresh row shows the image with no spinner and the same pixel, while the
	 * server's request count for it stays the same.
	 */
	@Test
	public void imageDownloadedOnceIsShownFromTheCacheNextTime() {
		// Read before signing in, since earlier tests in the process may already have fetched this
		// file.
		int before = imageGets("vendor-page1.png");
		AppTabBarActivity tabs = signIn(newEmail());
		ListView list = (ListView) tabs.findViewById(R.id.id_products_listview);
		waitFor("the vendor image", () -> list.getChildCount() == 4
				&& ((Product) list.getAdapter().getItem(0)).getVendorImage() != null);
		int gets = imageGets("vendor-page1.png");
		assertTrue(gets > before);
		int color = ((Product) list.getAdapter().getItem(0)).getVendorImage().getPixel(5, 5);

		Object shown = list.getAdapter().getItem(0);
		pullToRefresh(tabs);
		// Stepping one task at a time builds the row as soon as the new items arrive, leaving no
		// time for a second download to finish first.
		stepUntil(() -> list.getAdapter().getItem(0) != shown);
		View again = list.getAdapter().getView(0, null, list);
		assertEquals(View.INVISIBLE, again.findViewById(R.id.id_products_progressbar).getVisibility());
		assertEquals(color, ((BitmapDrawable) image(again)).getBitmap().getPixel(5, 5));
		waitFor("the refresh", () -> !((SwipeRefreshLayout) tabs.findViewById(R.id.id_swipe_refresh_layout)).isRefreshing());
		// The unchanged count after the refresh ends proves the image came from the cache, not the
		// network.
		assertEquals(gets, imageGets("vendor-page1.png"));
	}

	/**
	 * The Fitness page lists three pricing rows and two product options. Pricing choices are
	 * exclusive while options toggle, and continuing is refused until a pricing option is chosen.
	 */
	@Test
	public void productDetailShowsPricingOptionsAndPicturesAndContinues() {
		AppTabBarActivity tabs = openDetail(newEmail(), 2);
		// The "to" label carries its own spaces, so together with the space added after the low
		// price it gives the double space in "$12.00  to".
		assertEquals("Fit Every Day $12.00  to $50.00 Workout and wellness shout-outs.",
				text(tabs, R.id.id_status_text) + " " + text(tabs, R.id.id_low_price_text) + " " + text(tabs, R.id.id_to_text)
						+ text(tabs, R.id.id_high_price_text) + " " + text(tabs, R.id.id_description_text));
		// Child 0 is the Pricing Options header, children 1 to 3 are the pricing rows, child 4 is
		// the Product Options header, and children 5 and 6 are the options.
		ViewGroup rows = (ViewGroup) tabs.findViewById(R.id.id_pricing_linear_layout);
		assertEquals("Pricing Options|1 x 30 Minutes  Feature - $12.00|2 x 2 Days  Feature - $30.00"
				+ "|1 x Lifetime/Permanent Feature - $50.00|Product Options|Story mention($4.00)|Link in bio for a day($6.50)",
				rowsText(rows));
		ViewFlipper pictures = (ViewFlipper) tabs.findViewById(R.id.id_view_flipper);
		waitFor("the pictures", () -> pictures.getChildCount() == 2);
		assertTrue(pictures.isFlipping());

		tabs.findViewById(R.id.id_add_details).performClick();
		assertEquals("Please select any pricing option", waitForAlert());
		// Choosing row 1 after row 2 clears row 2, while pressing row 6 twice turns it on and off
		// again, giving true false false true false.
		rows.getChildAt(2).performClick();
		rows.getChildAt(1).performClick();
		rows.getChildAt(5).performClick();
		rows.getChildAt(6).performClick();
		rows.getChildAt(6).performClick();
		assertEquals("true false false true false", checked(rows, 1) + " " + checked(rows, 2) + " " + checked(rows, 3)
				+ " " + checked(rows, 5) + " " + checked(rows, 6));
		// Pricing id 5 belongs to the 30-minute row, and Story mention is the only chosen option
		// left.
		Product product = AppContext.getSelectedProduct();
		assertEquals("5 Story mention", product.getSelectedPricingOption().getPricingId() + " "
				+ product.getSelectedProductOptionsArray().get(0).getOptionLabel());
		assertEquals(1, product.getSelectedProductOptionsArray().size());
		tabs.findViewById(R.id.id_add_details).performClick();
		waitFor("the post details", () -> current(tabs) instanceof AppAddDetailsFragment);
	}

	/**
	 * A price with a null duration is worded Lifetime/Permanent. The threads that download the
	 * detail pictures must all end once both pictures are shown.
	 */
	@Test
	public void detailWithANullDurationShowsALifetimeRowAndItsImageThreadsEnd() {
		AppTabBarActivity tabs = signIn(newEmail());
		ListView list = (ListView) tabs.findViewById(R.id.id_products_listview);
		waitFor("the pages", () -> list.getChildCount() == 4);
		// The threads alive before opening the detail are kept, so only the ones started
		// afterwards are judged.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// nanoTime makes the picture URLs new on every run, so no cached copy can skip the
		// download and its threads.
		String image = "{\"image_url\":\"https://www.shoutapp.example/images/detail" + System.nanoTime();
		replyOnce("products/details", 200, "{\"status\":1,\"product_detail\":{\"title\":\"Daily Style Picks\",\"low_price\":\"10.00\","
				+ "\"high_price\":\"10.00\",\"vendor_id\":\"1\",\"product_price\":[{\"product_pricing_id\":\"1\",\"price\":\"10.00\","
				+ "\"duration\":null,\"post_count\":\"1\"}],\"product_option\":[],\"product_social_images\":["
				+ image + "-1.png\"}," + image + "-2.png\"}]}}");
		openDetail(tabs, 0);
		assertEquals("Pricing Options|1 x Lifetime/Permanent Feature - $10.00",
				rowsText((ViewGroup) tabs.findViewById(R.id.id_pricing_linear_layout)));
		ViewFlipper pictures = (ViewFlipper) tabs.findViewById(R.id.id_view_flipper);
		waitFor("the pictures", () -> pictures.getChildCount() == 2);
		// The default thread factory of Executors names threads "pool-N-thread-M", so no new
		// thread with that prefix means the download pool has ended.
		waitFor("the end of the pictures' threads", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
	}

	/**
	 * getDurationText is private, so it is reached by reflection. With post count 2 and no price
	 * set, each text ends at "Feature - ".
	 */
	@Test
	public void durationTextWordsEachSpan() throws Exception {
		Method words = AppProductDetailFragment.class.getDeclaredMethod("getDurationText", ProductPrice.class);
		words.setAccessible(true);
		AppProductDetailFragment detail = new AppProductDetailFragment();
		StringBuilder all = new StringBuilder();
		// 1 and 45 show singular and plural seconds, and 60 gives 1 Minute. 5400 gives 1 Hour 30
		// Minutes, 90000 (25 h) stays in hours, and 180000 (50 h) becomes 2 Days 2 Hours.
		for (String seconds : new String[] { "1", "45", "60", "5400", "7200", "90000", "180000" }) {
			ProductPrice price = new ProductPrice();
			price.setDuration(seconds);
			price.setPostCount("2");
			all.append(words.invoke(detail, price)).append('|');
		}
		assertEquals("2 x 1 Second  Feature - |2 x 45 Seconds  Feature - |2 x 1 Minute  Feature - "
				+ "|2 x 1 Hour 30 Minutes  Feature - |2 x 2 Hours  Feature - |2 x 25 Hours  Feature - "
				+ "|2 x 2 Days 2 Hours  Feature - |", all.toString());
	}

	/**
	 * The vendor of a page gets no contact button, and an empty picture list gives one default
	 * picture that does not flip.
	 */
	@Test
	public void vendorSeesNoContactMeAndAPageWithoutPicturesShowsTheDefault() throws Exception {
		String email = newEmail();
		AppTabBarActivity tabs = signIn(email);
		AppContext.getCurrentUser().setmUserID("1");   // the signed-in user is the vendor of the first page
		tabs = openDetail(tabs, 0);
		assertEquals(View.GONE, tabs.findViewById(R.id.id_contact_me).getVisibility());

		AppProductDetailFragment detail = (AppProductDetailFragment) current(tabs);
		ViewFlipper pictures = (ViewFlipper) tabs.findViewById(R.id.id_view_flipper);
		waitFor("the pictures", () -> pictures.getChildCount() == 2);
		// The two downloaded pictures are awaited and then removed, so the count below reflects
		// only what the empty call adds.
		pictures.removeAllViews();
		detail.downloadProductImages(new org.json.JSONArray());
		assertEquals(1, pictures.getChildCount());
		assertFalse(pictures.isFlipping());
		ImageView picture = (ImageView) ((ViewGroup) pictures.getChildAt(0)).getChildAt(0);
		assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());   // defaultimage_big
	}

	/**
	 * A message queued from the vendor for this user appears under the input row. An empty send is
	 * refused at once, a typed message is added with the user's name and today's date, and a
	 * pull-to-refresh fetches the vendor's next message.
	 */
	@Test
	public void messagesWithTheVendorListSendAndRefresh() {
		String email = newEmail();
		AppTabBarActivity tabs = signIn(email);
		String user = AppContext.getCurrentUser().getmUserID();
		control("message", "{\"product_id\":\"1\",\"user_id\":\"" + user + "\",\"message\":\"Welcome to Daily Style Picks\"}");
		openDetail(tabs, 0);
		tabs.findViewById(R.id.id_contact_me).performClick();
		waitFor("the messages", () -> current(tabs) instanceof AppContactMeFragment);
		ListView list = (ListView) tabs.findViewById(R.id.id_listview);
		// Child 0 is the input row and child 1 is the vendor's message. The wait also needs the
		// vendor picture to replace the small default.
		waitFor("the vendor's message and picture", () -> list.getChildCount() == 2
				&& shadowOf(image(list.getChildAt(1))).getCreatedFromResId() != R.drawable.defaultimage_small);
		assertEquals("Stylehub", text(tabs.getActionBar().getCustomView(), R.id.id_actionbar_title));
		SimpleDateFormat day = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		day.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The row's date is compared with today in "MMM dd, yyyy" form, in UTC and US English.
		assertEquals("stylehub " + day.format(new Date()) + " Welcome to Daily Style Picks", messageRow(list, 1));

		list.getChildAt(0).findViewById(R.id.id_send_message).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());   // at once: nothing was sent
		assertEquals("Cannot send empty message!", waitForAlert());
		((EditText) list.getChildAt(0).findViewById(R.id.id_type_message)).setText("Can you post my shop & logo?");
		list.getChildAt(0).findViewById(R.id.id_send_message).performClick();
		waitFor("the sent message", () -> list.getChildCount() == 3);
		// The sender name shown is the part of the email before the @.
		String name = email.substring(0, email.indexOf('@'));
		assertEquals(name + " " + day.format(new Date()) + " Can you post my shop & logo?", messageRow(list, 2));

		// A second queued vendor message is fetched only by the pull-to-refresh, which makes four
		// rows.
		control("message", "{\"product_id\":\"1\",\"user_id\":\"" + user + "\",\"message\":\"Yes, on Friday\"}");
		pullToRefresh(tabs);
		waitFor("the vendor's reply", () -> list.getChildCount() == 4);
		assertEquals("Yes, on Friday", text(list.getChildAt(3), R.id.id_message_text));
	}

	/**
	 * A 500 reply with an HTML body when fetching messages raises an alert but still leaves the
	 * input row. A 500 on sending raises its own alert.
	 */
	@Test
	public void messagesShowTheirFailureOnAnErrorPage() {
		AppTabBarActivity tabs = openDetail(newEmail(), 0);
		replyOnce("conversations/details", 500, "<html>Server Error</html>");
		tabs.findViewById(R.id.id_contact_me).performClick();
		assertEquals("Failed to fetch Messages.", waitForAlert());
		ListView list = (ListView) tabs.findViewById(R.id.id_listview);
		waitFor("the message box", () -> list.getChildCount() == 1);
		((EditText) list.getChildAt(0).findViewById(R.id.id_type_message)).setText("Hello");
		replyOnce("conversations/send_order_message", 500, "<html>Server Error</html>");
		list.getChildAt(0).findViewById(R.id.id_send_message).performClick();
		assertEquals("Message not sent", waitForAlert());
	}

	// ---- steps

	private static AppTabBarActivity openDetail(String email, int row) {
		return openDetail(signIn(email), row);
	}

	/**
	 * Waits for the full unfiltered list so row indexes match the pages. It then clicks the row
	 * and waits until the detail fragment has built at least one pricing row.
	 */
	private static AppTabBarActivity openDetail(AppTabBarActivity tabs, int row) {
		ListView list = (ListView) tabs.findViewById(R.id.id_products_listview);
		ListView categories = (ListView) tabs.findViewById(R.id.id_categories_listview);
		waitFor("the pages and categories", () -> list.getChildCount() == 4 && categories.getAdapter().getCount() == 4);
		shadowOf(list).performItemClick(row);
		waitFor("the detail", () -> current(tabs) instanceof AppProductDetailFragment
				&& ((ViewGroup) tabs.findViewById(R.id.id_pricing_linear_layout)).getChildCount() > 0);
		return tabs;
	}

	/**
	 * Returns the fragment now shown in the tab content container.
	 */
	private static Fragment current(AppTabBarActivity tabs) {
		return tabs.getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	/** A quick horizontal fling on the view, through its touch listener. */
	private static void fling(View view, float fromX, float toX, float down) {
		// The three events are 40 ms apart, so the listener sees a fast fling. x moves from fromX
		// to toX while y starts at 300 and ends three times down lower.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300 + down / 2 * 3, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, toX, 300 + down * 3, 0));
		settle();
	}

	/** Lets the slide animations run to their end. */
	private static void settle() {
		// Advances the main looper's clock by 400 ms, running every task and animation frame due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** Runs the main looper one task at a time until the condition holds. */
	private static void stepUntil(java.util.function.BooleanSupplier condition) {
		// The limit is 20 seconds of wall-clock time. When the looper is idle, the thread sleeps 5
		// ms so background loads can post their results.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) {
				SystemClock.sleep(5);
			} else {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	private static int imageGets(String name) {
		// Reads the request count for the name from the images status reply, so
		// "vendor-page1.png": 3 gives 3. A name that is not listed counts as 0.
		java.util.regex.Matcher count = java.util.regex.Pattern.compile("\"" + name + "\": *(\\d+)").matcher(control("images", "{}"));
		return count.find() ? Integer.parseInt(count.group(1)) : 0;
	}

	private static Drawable image(View row) {
		// Product rows carry id_products_image and message rows carry id_message_image, so one
		// helper serves both kinds of row.
		return ((ImageView) row.findViewById(row.findViewById(R.id.id_products_image) != null
				? R.id.id_products_image : R.id.id_message_image)).getDrawable();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(AppTabBarActivity tabs, int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	private static String messageRow(ListView list, int i) {
		View row = list.getChildAt(i);
		return text(row, R.id.id_message_name_text) + " " + text(row, R.id.id_time_date_text) + " " + text(row, R.id.id_message_text);
	}

	private static String items(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			s.append(i > 0 ? " " : "").append(list.getAdapter().getItem(i));
		}
		return s.toString();
	}

	private static String rowsText(ViewGroup rows) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Header rows have a title text; pricing and option rows are read as their duration
			// text followed by their price text.
			s.append(i > 0 ? "|" : "").append(row.findViewById(R.id.id_title_text) != null ? text(row, R.id.id_title_text)
					: text(row, R.id.id_duration_text) + text(row, R.id.id_price_text));
		}
		return s.toString();
	}

	private static boolean checked(ViewGroup rows, int i) {
		// A row counts as chosen when its check button is in the selected state.
		return rows.getChildAt(i).findViewById(R.id.id_check_button).isSelected();
	}
}
