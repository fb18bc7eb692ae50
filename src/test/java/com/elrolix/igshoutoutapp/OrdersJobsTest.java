/*
 * Robolectric tests that drive the order screens from start to finish. Each test signs in a new
 * user, buys one order through the test server API and moves it through vendor steps with control
 * calls, then opens My Orders through the tab bar to check the list, the detail, messages, uploads
 * and the status filter. The static number field is set by buy() and read by the list and detail
 * assertions, so it always refers to the last purchase. Screens load in the background, so each
 * check waits on a condition through waitFor. alert() dismisses every alert it reads, so the next
 * call finds only a new one.
 */
package com.elrolix.igshoutoutapp;

import static com.elrolix.igshoutoutapp.AppTestSupport.api;
import static com.elrolix.igshoutoutapp.AppTestSupport.control;
import static com.elrolix.igshoutoutapp.AppTestSupport.depositOnServer;
import static com.elrolix.igshoutoutapp.AppTestSupport.pullToRefresh;
import static com.elrolix.igshoutoutapp.AppTestSupport.replyOnce;
import static com.elrolix.igshoutoutapp.AppTestSupport.signInElsewhere;
import static com.elrolix.igshoutoutapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.ds.DisplayImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** Issue 7: My Orders, its list by status, an order's detail and messages, uploads, the finished post. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest {

	/**
	 * The list and the detail show the server's dates in UTC. The posted-on date is shown in the
	 * device zone instead (see the completed-order test).
	 */
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	/**
	 * The vendor's picture in order messages; tests read it back from the DisplayImage cache to
	 * compare it with what the row shows.
	 */
	private static final String VENDOR_PICTURE = "https://www.shoutapp.example/images/vendor1.png";

	/** The purchase number of the order bought last. */
	private static String number;

	/** A 1x1 PNG, the post's image of each order made here. */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	/**
	 * With no vendor step the new order is listed as "Pending Approval", with the purchase number
	 * from buy(), $10.00 and today's UTC date.
	 */
	@Test
	public void ordersListShowsTheUsersOrders() throws Exception {
		AppTabBarActivity tabs = signInWithOrder();
		ListView list = openOrders(tabs);
		// The orders list fills in the background, so its rows exist only once the load ends.
		waitFor("the order", () -> list.getChildCount() > 0);
		View row = list.getChildAt(0);
		assertEquals(number, text(row, R.id.id_order_id_text));
		assertEquals("Daily Style Picks", text(row, R.id.id_order_name));
		assertEquals(today(UTC), text(row, R.id.id_time_date));
		assertEquals("$10.00", text(row, R.id.id_order_price));
		assertEquals("Pending Approval", text(row, R.id.id_order_status));
	}

	@Test
	public void orderDetailShowsTheOrderAndSendsAMessage() throws Exception {
		AppTabBarActivity tabs = signInWithOrder();
		// The vendor message is posted before the detail opens, so the detail loads with a header
		// row and one message row, two rows in all.
		control("message", "{\"purchase_number\":\"" + number + "\",\"message\":\"Thanks for your order\"}");
		ListView detail = openOrder(tabs, R.id.id_send_message);
		// Also waits for the vendor picture to reach the image cache, so the width comparison
		// below compares against the cached bitmap.
		waitFor("the images", () -> detail.getCount() == 2 && image(detail.getChildAt(0), R.id.id_order_image) != null
				&& new DisplayImage().getImageBitmap(VENDOR_PICTURE) != null);
		View head = detail.getChildAt(0);
		assertEquals("Daily Style Picks", text(head, R.id.id_order_name_text));
		assertEquals(number, text(head, R.id.id_purchase_number_text));
		assertEquals(today(UTC), text(head, R.id.id_time_date_text));
		assertEquals("$10.00", text(head, R.id.id_price_text));
		// Message rows may be below the screen, so the adapter builds them instead of getChildAt.
		View message = row(detail, 1);
		assertEquals("stylehub", text(message, R.id.id_message_name_text));
		assertEquals("Thanks for your order", text(message, R.id.id_message_text));
		assertEquals(today(UTC), text(message, R.id.id_time_date_text));
		// Equal widths show that the message row uses the cached vendor bitmap rather than a
		// placeholder.
		assertEquals(new DisplayImage().getImageBitmap(VENDOR_PICTURE).getWidth(), image(message, R.id.id_message_image).getWidth());

		type(head, R.id.id_message_edit_text, "Is it live?");
		click(head, R.id.id_send_message);
		// Three rows: the header, the vendor's message and the message just sent.
		waitFor("the sent message", () -> detail.getCount() == 3);
		assertEquals("Is it live?", text(row(detail, 2), R.id.id_message_text));
	}

	@Test
	public void incompleteOrderUploadsAnImageWithACaption() throws Exception {
		// The "incomplete" step makes the detail show the upload layout for an image and a
		// caption.
		AppTabBarActivity tabs = signInWithOrder("incomplete");
		ListView detail = openOrder(tabs, R.id.id_order_incomplete_layout);
		click(detail.getChildAt(0), R.id.id_image_feature_text);
		// The request code must be the incomplete-order one, or the activity would route the
		// picked image elsewhere.
		pickFromLibrary(tabs, AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE);
		waitFor("the picked image", () -> image(detail.getChildAt(0), R.id.id_upload_image) != null);
		type(detail.getChildAt(0), R.id.id_order_caption, "New look");
		click(detail.getChildAt(0), R.id.id_order_save);
		assertEquals("Image uploaded. The vendor will review it.", alert());
		ListView list = (ListView) tabs.findViewById(R.id.id_products_listview);
		// The no-orders text exists only on the orders screen, so finding it means the app went
		// back to the list after the upload. The upload returned the order to Pending Approval.
		waitFor("the list again", () -> tabs.findViewById(R.id.id_no_orders_text) != null && list.getChildCount() > 0);
		assertEquals("Pending Approval", text(list.getChildAt(0), R.id.id_order_status));
	}

	@Test
	public void completedOrderShowsThePostAndOpensIt() throws Exception {
		AppTabBarActivity tabs = signInWithOrder("approve");
		// Posts the link and caption first; the "completed" step then makes the detail show the
		// finished post.
		control("order", "{\"step\":\"posted\",\"link\":\"https://www.instagram.com/p/abc/\",\"caption\":\"Summer\"}");
		vendor("completed");
		ListView detail = openOrder(tabs, R.id.id_view_completed);
		waitFor("the thumbnail", () -> image(detail.getChildAt(0), R.id.id_order_instagram_image) != null);
		View head = detail.getChildAt(0);
		assertEquals("Summer", text(head, R.id.id_order_caption_text));
		// Unlike order dates, the posted-on date is shown in the device's default zone.
		assertEquals("Posted on " + today(TimeZone.getDefault()), text(head, R.id.id_order_posted_on_text));
		click(head, R.id.id_order_view_on_instagram);
		// getNextStartedActivity removes the intent, so the next started activity is not mixed up
		// with it.
		Intent view = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://www.instagram.com/p/abc/", view.getDataString());

		tabs.onBackPressed();
		waitFor("the list again", () -> tabs.findViewById(R.id.id_no_orders_text) != null);
		// replyOnce changes only the next reply. An HTML body with status 200 can't be read as
		// JSON, so loading the completed order fails with an alert while the detail still opens
		// with its message button.
		replyOnce("order/get_completed_order", 200, "<html>Server Error</html>");
		openOrder(tabs, R.id.id_send_message);
		assertEquals("Failed to get order completed details", alert());
		tabs.onBackPressed();
		waitFor("the list again", () -> tabs.findViewById(R.id.id_no_orders_text) != null);
		// With an empty link and thumbnail and a null created_time the caption still shows, and
		// the posted-on label ends after "Posted on ".
		replyOnce("order/get_completed_order", 200, "{\"status\":1,\"vendor_instagram_posts\":{\"data\":{\"link\":\"\","
				+ "\"created_time\":null,\"caption\":{\"text\":\"Summer\"},\"images\":{\"thumbnail\":{\"url\":\"\"}}}}}");
		View again = openOrder(tabs, R.id.id_view_completed).getChildAt(0);
		assertEquals("Summer", text(again, R.id.id_order_caption_text));
		assertEquals("Posted on ", text(again, R.id.id_order_posted_on_text));
	}

	@Test
	public void incompleteSaveNeedsCaptionAndImageAndShowsARefusal() throws Exception {
		AppTabBarActivity tabs = signInWithOrder("incomplete");
		ListView detail = openOrder(tabs, R.id.id_order_incomplete_layout);
		View head = detail.getChildAt(0);
		// Counting dialogs before and after shows that a caption of spaces only is refused
		// silently, with no alert.
		int shown = ShadowDialog.getShownDialogs().size();
		type(head, R.id.id_order_caption, "   ");
		click(head, R.id.id_order_save);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		type(head, R.id.id_order_caption, "New look");
		click(head, R.id.id_order_save);
		// Caption is checked first; with a caption but no image the save stops here.
		assertEquals("Please select an image to upload", alert());

		click(head, R.id.id_image_feature_text);
		// The camera path: the app starts a capture and later reads the photo from a fixed file.
		click(latestDialog(), R.id.id_take_from_camera);
		ShadowActivity.IntentForResult camera = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(AppConstants.RESULT_LOAD_IMAGE_ORDER_INCOMPLETE_CAMERA, camera.requestCode);
		// The photo is written where the app expects the camera output, under external storage
		// with the name from AppContext.getPictureFileName.
		File photo = new File(Environment.getExternalStorageDirectory(), AppContext.getPictureFileName());
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), Base64.getDecoder().decode(PNG));
		shadowOf(tabs).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitFor("the photo", () -> image(detail.getChildAt(0), R.id.id_upload_image) != null);
		// After reading the photo the app deletes its file.
		assertFalse(photo.exists());
		// Only this upload fails, with a body that isn't JSON; the next save reaches the server
		// again.
		replyOnce("order/app_order_media_upsert", 200, "<html>Server Error</html>");
		click(detail.getChildAt(0), R.id.id_order_save);
		assertEquals("Could'nt upload image", alert());

		// The vendor rejects the order while its detail is open. The next save is refused by the
		// server, and the app stays on the detail screen.
		vendor("rejected");
		click(detail.getChildAt(0), R.id.id_order_save);
		assertEquals("This order does not need an image", alert());
		assertNotNull(tabs.findViewById(R.id.id_orders_details_listview));
	}

	@Test
	public void reuploadDialogAsksForAnImageAndACaptionThenUploads() throws Exception {
		// The "reupload" step makes the detail offer a dialog to send a new image.
		AppTabBarActivity tabs = signInWithOrder("reupload");
		ListView detail = openOrder(tabs, R.id.id_order_click_to_reupload);
		click(detail.getChildAt(0), R.id.id_order_click_to_reupload);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's decor view is the root for finding its fields.
		View box = dialog.getWindow().getDecorView();
		type(box, R.id.id_order_caption, "Second try");
		click(box, R.id.id_order_save);
		// In this dialog the image is checked before the caption: a caption alone is refused for
		// the missing image.
		assertEquals("Please select an image", alert());
		click(box, R.id.id_image_feature_text);
		pickFromLibrary(tabs, AppConstants.RESULT_LOAD_IMAGE_ORDER_REUPLOAD);
		// Unlike the incomplete layout, the dialog shows the picked image without a wait.
		assertNotNull(image(box, R.id.id_upload_image));
		type(box, R.id.id_order_caption, "  ");
		click(box, R.id.id_order_save);
		assertEquals("Please enter a caption", alert());
		type(box, R.id.id_order_caption, "Second try");
		click(box, R.id.id_order_save);
		assertEquals("Image uploaded. The vendor will review it.", alert());
		// A successful upload closes the dialog and returns to the orders list.
		assertFalse(dialog.isShowing());
		waitFor("the list again", () -> tabs.findViewById(R.id.id_no_orders_text) != null);
	}

	@Test
	public void detailSendsNoBlankMessageAndAStaleSessionLogsOut() throws Exception {
		AppTabBarActivity tabs = signInWithOrder();
		// Only the first details request fails; the later openOrder gets a normal reply.
		replyOnce("order/details", 200, "<html>Server Error</html>");
		ListView list = openOrders(tabs);
		waitFor("the order", () -> list.getChildCount() > 0);
		// The row is clicked directly, since openOrder would wait for a detail that never loads.
		shadowOf(list).performItemClick(0);
		assertEquals("Failed to get details", alert());
		tabs.onBackPressed();
		waitFor("the list again", () -> tabs.findViewById(R.id.id_no_orders_text) != null);
		ListView detail = openOrder(tabs, R.id.id_send_message);
		View head = detail.getChildAt(0);
		// A blank message must send nothing and open no dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		type(head, R.id.id_message_edit_text, "  ");
		click(head, R.id.id_send_message);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		// A reply that isn't JSON makes the send fail with an alert.
		replyOnce("conversations/send_order_message", 200, "<html>Server Error</html>");
		type(head, R.id.id_message_edit_text, "Hello?");
		click(head, R.id.id_send_message);
		assertEquals("Message not sent", alert());

		// The same user signs in elsewhere, which ends this session.
		signInElsewhere(AppContext.getCurrentUser().getmEmailID());
		type(head, R.id.id_message_edit_text, "Hello?");
		click(head, R.id.id_send_message);
		// peekNextStartedActivity leaves the intent in place, so the next line can still read it.
		waitFor("the sign-up screen", () -> shadowOf(tabs).peekNextStartedActivity() != null);
		assertEquals(AppSignUpActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
		// Ending the session sends the user to sign-up with a toast and finishes the tab activity.
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void statusFilterAndLabelsUnderAll() throws Exception {
		// Three orders, oldest first: on_hold, rejected, approve. Under All the list is newest
		// first, so it reads Approved, Rejected, Rejected: the on-hold order is labelled Rejected.
		AppTabBarActivity tabs = signInWithOrder("on_hold");
		buy();
		vendor("rejected");
		buy();
		vendor("approve");
		ListView list = openOrders(tabs);
		waitFor("three orders", () -> list.getChildCount() == 3);
		String[] labels = { "Approved", "Rejected", "Rejected" };
		int[] colours = { R.color.approved_color, R.color.reject_color, R.color.reject_color };
		for (int i = 0; i < 3; i++) {
			TextView status = (TextView) list.getChildAt(i).findViewById(R.id.id_order_status);
			assertEquals(labels[i], status.getText().toString());
			assertEquals(View.VISIBLE, status.getVisibility());
			// Each label's colour follows its status: approved green for the first row, reject
			// colour for the other two.
			assertEquals(tabs.getColor(colours[i]), status.getCurrentTextColor());
		}

		// The category text in the action bar's custom view opens the filter list and turns orange
		// while it is open.
		TextView category = tabs.getActionBar().getCustomView().findViewById(R.id.id_category_name_text);
		category.performClick();
		assertEquals(tabs.getColor(R.color.orange_color), ((ColorDrawable) category.getBackground()).getColor());
		ListView categories = (ListView) tabs.findViewById(R.id.id_categories_listview);
		// Position 8 selects the filter whose label is "Rejected". It keeps two orders, the
		// on-hold one included, and hides the status label on each row.
		shadowOf(categories).performItemClick(8);
		waitFor("the rejected orders", () -> list.getCount() == 2);
		assertEquals("Rejected", category.getText().toString());
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.id_order_status).getVisibility());
		// Position 2 is the completed filter; with no completed order the list is empty and the
		// no-orders text shows.
		shadowOf(categories).performItemClick(2);
		waitFor("no completed orders", () -> list.getCount() == 0);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.id_no_orders_text).getVisibility());
	}

	@Test
	public void sideSwipeOpensTheFilterAndPullReloadsFromTheImageCache() throws Exception {
		AppTabBarActivity tabs = signInWithOrder();
		ListView list = openOrders(tabs);
		// Waiting for the image means it has been downloaded and stored in the cache under its
		// order image URL.
		waitFor("the image", () -> list.getChildCount() == 1 && image(list.getChildAt(0), R.id.id_products_image) != null);
		// The order's image URL comes from the API, so the cache can be looked up with the same
		// key the app uses.
		String url = api("orders/list", "{}").getJSONArray("orders_list").getJSONObject(0).getString("s_size_order_image_url");
		assertNotNull(new DisplayImage().getImageBitmap(url));

		TextView category = tabs.getActionBar().getCustomView().findViewById(R.id.id_category_name_text);
		// A drag from x 20 to x 320 at a fixed height counts as a side swipe; it opens the filter
		// just as a tap on the category does.
		drag(list, 20, 100, 320, 100);
		assertEquals(tabs.getColor(R.color.orange_color), ((ColorDrawable) category.getBackground()).getColor());

		// The cached image is replaced by a 3x5 bitmap. A row image of height 5 after the refresh
		// proves that the app read the cache instead of downloading.
		DisplayImage marker = new DisplayImage();
		marker.deleteRowForImageUrl(url);
		marker.setImageUrl(url);
		marker.setImage(AppConstants.getImageByteArray(Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888)));
		marker.insert();
		vendor("approve");
		pullToRefresh(tabs);
		waitFor("the reloaded order", () -> list.getChildCount() == 1
				&& text(list.getChildAt(0), R.id.id_order_status).equals("Approved"));
		waitFor("the cached image", () -> image(list.getChildAt(0), R.id.id_products_image) != null
				&& image(list.getChildAt(0), R.id.id_products_image).getHeight() == 5);

		// Threads are recorded before the cache entry is removed, so the threads started by the
		// download can be told apart.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		marker.deleteRowForImageUrl(url);
		pullToRefresh(tabs);
		waitFor("the downloaded image", () -> list.getChildCount() == 1 && image(list.getChildAt(0), R.id.id_products_image) != null
				&& image(list.getChildAt(0), R.id.id_products_image).getHeight() != 5);
		// Waits for the download pool threads to end, so none of them runs on into the next test.
		waitFor("the download threads to end", () -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("pool-") && !before.contains(t)));
	}

	/** Drags a finger over the view in 100 ms, from (x1, y1) to (x2, y2). */
	private static void drag(View view, float x1, float y1, float x2, float y2) {
		// Touches go down at t, move to the midpoint at t+50 and to the end at t+90, then go up at
		// t+100. From (20,100) to (320,100) the midpoint is (170,100).
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_MOVE, x2, y2, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	/**
	 * Returns null for a missing row or for a drawable that isn't a bitmap, such as an empty
	 * ImageView, so callers can wait on it.
	 */
	private static Bitmap image(View row, int id) {
		Drawable drawable = row == null ? null : ((ImageView) row.findViewById(id)).getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** Waits for a showing alert other than a progress dialog; returns its message and dismisses it. */
	private static String alert() {
		// The one-element array lets the lambda store its find. If more than one alert shows, the
		// last shown one wins.
		AlertDialog[] found = new AlertDialog[1];
		waitFor("an alert", () -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
						&& shadowOf((AlertDialog) dialog).getMessage() != null) {
					found[0] = (AlertDialog) dialog;
				}
			}
			return found[0] != null;
		});
		// Dismissed before returning, so a later alert() can't find this one again.
		found[0].dismiss();
		return shadowOf(found[0]).getMessage().toString();
	}

	/** A row of the list as its adapter makes it (rows below the screen have no view yet). */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh view each time.
		return list.getAdapter().getView(position, null, list);
	}

	/** Opens My Orders and the newest order; waits until its first row shows the view; returns the detail's list. */
	private static ListView openOrder(AppTabBarActivity tabs, int shown) {
		// Waits until no progress dialog shows, so an alert raised by the load is present before
		// the caller checks for one.
		ListView list = openOrders(tabs);
		waitFor("the orders", () -> list.getChildCount() > 0);
		shadowOf(list).performItemClick(0);
		waitFor("the order's detail", () -> tabs.findViewById(R.id.id_orders_details_listview) != null);
		ListView detail = (ListView) tabs.findViewById(R.id.id_orders_details_listview);
		waitFor("the order", () -> detail.getChildAt(0) != null && detail.getChildAt(0).findViewById(shown).isShown()
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		return detail;
	}

	/** In the image source dialog, takes "Use library"; a gallery returns a PNG's Uri, path and bytes. */
	private static void pickFromLibrary(AppTabBarActivity tabs, int requestCode) {
		click(latestDialog(), R.id.id_use_library);
		ShadowActivity.IntentForResult pick = shadowOf(tabs).getNextStartedActivityForResult();
		assertEquals(requestCode, pick.requestCode);
		// The content URI is arbitrary. The stream gives the image bytes, and the cursor answers
		// every query with column 0 and a file path, so the app can read both.
		Uri uri = Uri.parse("content://gallery.test/images/7");
		shadowOf(tabs.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Base64.getDecoder().decode(PNG)));
		shadowOf(tabs.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String name) { return 0; }
			public String getString(int column) { return "/sdcard/DCIM/look.png"; }
			public void close() { }
		});
		shadowOf(tabs).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Today in the zone, as the app shows dates (the server's are UTC). */
	private static String today(TimeZone zone) {
		// US month abbreviation, two-digit day and four-digit year, matching the app's date text.
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		format.setTimeZone(zone);
		return format.format(new Date());
	}

	private static void click(View root, int id) {
		root.findViewById(id).performClick();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	private static View latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens My Orders through the tab bar and returns its list. */
	private static ListView openOrders(AppTabBarActivity tabs) {
		// The filter is a static field and would otherwise carry over from an earlier test.
		AppContext.selectedOrderCategory = 0; // as in a new process: the filter starts on All
		ListView products = (ListView) tabs.findViewById(R.id.id_products_listview);
		// The products list and its categories must be loaded before the tab switch, or the orders
		// screen may open too early.
		waitFor("the products", () -> products.getCount() > 0 && AppContext.productsCategoryArray.size() > 0);
		((TabHost) tabs.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		waitFor("the orders list", () -> tabs.findViewById(R.id.id_no_orders_text) != null);
		return (ListView) tabs.findViewById(R.id.id_products_listview);
	}

	/** Signs a new user in and buys one order, which the vendor then takes through the steps. */
	private static AppTabBarActivity signInWithOrder(String... steps) throws Exception {
		// A new email for each test, so orders bought in other tests never appear in its list.
		AppTabBarActivity tabs = AppTestSupport.signIn(AppTestSupport.newEmail());
		buy();
		vendor(steps);
		return tabs;
	}

	private static void vendor(String... steps) {
		for (String step : steps) {
			// Each step is one control call, sent in the given order, so later steps build on
			// earlier ones.
			control("order", "{\"step\":\"" + step + "\"}");
		}
	}

	/**
	 * Buys one post of "Daily Style Picks" (10.00) as the app does over HTTPS: a PayPal deposit,
	 * an address in Monaco (no tax), the tax, then the purchase.
	 */
	private static void buy() throws Exception {
		// The deposit covers the 10.00 price before the purchase.
		depositOnServer("10.00");
		String address = api("user/add_address", "{\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"address1\":\"1 Quai\","
				+ "\"city\":\"Monaco\",\"country_id\":\"3\",\"state_id\":\"\"}").getString("address_id");
		// The tax rule comes from the address just added, and the purchase then needs its id.
		String tax = api("tax/calculate", "{\"amount\":\"10.00\",\"address_id\":\"" + address + "\"}")
				.getJSONObject("tax_details").getString("tax_id");
		// The purchase carries the test PNG as the post's image. Its purchase number is stored for
		// the assertions, replacing any earlier one.
		number = api("checkout/app_purchase", "{\"product_id\":\"1\",\"product_pricing_id\":\"1\",\"product_option_ids\":[],"
				+ "\"user_address_id\":\"" + address + "\",\"tax_rule_id\":\"" + tax + "\",\"amount\":\"10.00\","
				+ "\"email_id\":\"ann@mail.example\",\"instagram_name\":\"ann\",\"media_data\":[{\"media_code\":\"" + PNG
				+ "\",\"post_caption\":\"Hello\",\"image_name\":\"a.png\",\"image_type\":\"image/jpeg\"}]}")
				.getString("purchase_number");
	}

}
