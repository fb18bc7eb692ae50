/*
 * Robolectric tests that drive sign-up, the timezone picker, the tab bar, settings, session expiry
 * and crash reporting through the real activity views, using the shared AppTestSupport helpers.
 * The tests read and write static AppContext state (the session map, the current user, the
 * category list), so assertions on it come only after a wait for the server's reply. Replies
 * arrive asynchronously, so the private helpers at the end either drain the main looper or poll
 * until views gain content. signedIn waits for the tab bar's first calls before a test touches the
 * tabs, and each test uses a new email so accounts never collide.
 */
package com.elrolix.igshoutoutapp;

import static com.elrolix.igshoutoutapp.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TabWidget;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.products.AppProductDetailFragment;
import com.elrolix.igshoutoutapp.products.AppProductsTabFragment;
import com.elrolix.igshoutoutapp.settings.AppSettingsTabFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

/** Issue 4: sign-up, the timezone picker, the tab bar, settings, session expiry and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class SignUpAndSettingsTest {

	/**
	 * Passing "Tag" 101 opens the plain form, with full name and timezone hidden; the second click
	 * sends the same email and must be refused without starting any activity.
	 */
	@Test
	public void plainSignUpShowsTheServersMessageAndRefusesTheSameEmailAgain() {
		AppSignUpActivity signUp = startLauncher(AppSignUpActivity.class, new Intent().putExtra("Tag", 101));
		assertEquals(View.INVISIBLE, signUp.findViewById(R.id.id_full_name).getVisibility());
		assertEquals(View.INVISIBLE, signUp.findViewById(R.id.id_timezone).getVisibility());
		fillSignUp(signUp, newEmail(), "secret1", "secret1");
		signUp.findViewById(R.id.id_sign_up).performClick();
		assertEquals("Your account has been created. Sign in with your social profile to start.", waitForAlert());
		signUp.findViewById(R.id.id_sign_up).performClick();
		assertEquals("This email address is already registered", waitForAlert());
		assertNull(shadowOf(signUp).getNextStartedActivity());
	}

	/**
	 * The checks run in form order (email, username, password, confirmation, match), and each case
	 * fills every earlier field correctly. Whitespace-only values count as missing, and a trailing
	 * space in the confirmation makes the passwords differ.
	 */
	@Test
	public void eachMissingFieldGivesItsAlertAndSendsNothingAndTheServersRefusalShows() throws Exception {
		AppSignUpActivity plain = startLauncher(AppSignUpActivity.class, new Intent().putExtra("Tag", 101));
		String email = newEmail();
		assertEquals("Please enter your email address", tryForm(plain, "", "u1", "secret1", "secret1"));
		assertEquals("Please enter a username", tryForm(plain, email, " ", "secret1", "secret1"));
		assertEquals("Please enter your passowrd", tryForm(plain, email, "u1", "  ", "secret1"));
		assertEquals("Please confirm your password", tryForm(plain, email, "u1", "secret1", ""));
		assertEquals("Your passwords dont match", tryForm(plain, email, "u1", "secret1", "secret1 "));
		// With no extras the social form opens and checks full name and timezone after the fields
		// above.
		AppSignUpActivity social = startLauncher(AppSignUpActivity.class, null);
		assertEquals(View.VISIBLE, social.findViewById(R.id.id_full_name).getVisibility());
		assertEquals("Please enter your full name", tryForm(social, email, "u1", "secret1", "secret1"));
		((EditText) social.findViewById(R.id.id_full_name)).setText("Ann Lee");
		assertEquals("Please select your timezone", tryForm(social, email, "u1", "secret1", "secret1"));
		// No ProgressDialog was shown, which shows that none of the refused forms sent a request.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse("a request was sent", dialog instanceof ProgressDialog);
		}
		// the server refuses a known email with another password; the user stays signed out
		signInElsewhere(email);
		pickTimezone(social);
		fillSignUp(social, email, "other12", "other12");
		social.findViewById(R.id.id_sign_up).performClick();
		assertEquals("The password does not match this account", waitForAlert());
		assertNull(shadowOf(social).getNextStartedActivity());
		// The session key must read as an empty string, not null, after the refusal.
		assertEquals("", AppContext.sessionHashMap.get("ACCESS_KEY"));
	}

	@Test
	public void socialSignUpStoresTheSessionAndTheUserAndOpensProducts() {
		String email = newEmail();
		// The username contains non-ASCII letters, so the assertion below checks that they reach
		// the stored user unchanged.
		AppContext.socialMediaHashMap.put("username", "zoë.łukasz");
		AppSignUpActivity social = startLauncher(AppSignUpActivity.class, null);
		fillSignUp(social, email, "secret1", "secret1");
		((EditText) social.findViewById(R.id.id_full_name)).setText("Ann Lee");
		pickTimezone(social);
		social.findViewById(R.id.id_sign_up).performClick();
		// The tab bar starts only after the reply, so peek is used to poll without consuming the
		// intent that the next line takes.
		waitFor("the tab bar", () -> shadowOf(social).peekNextStartedActivity() != null);
		Intent next = shadowOf(social).getNextStartedActivity();
		assertEquals(AppTabBarActivity.class.getName(), next.getComponent().getClassName());
		// A successful sign-up stores a 32-character session key and a non-empty signature.
		assertEquals(32, AppContext.sessionHashMap.get("ACCESS_KEY").length());
		assertFalse(AppContext.sessionHashMap.get("ACCESS_SIGNATURE").isEmpty());
		assertEquals(email, AppContext.getCurrentUser().getmEmailID());
		assertEquals("customer", AppContext.getCurrentUser().getmType());
		assertEquals("zoë.łukasz", AppContext.getCurrentUser().getInstagramName());
		// Builds the tab bar from the intent the sign-up started; it must open on the first
		// (products) tab.
		AppTabBarActivity tabs = Robolectric.buildActivity(AppTabBarActivity.class, next).setup().get();
		assertEquals("tab_a_identifier", tabs.mCurrentTab);
		assertTrue(shown(tabs) instanceof AppProductsTabFragment);
		waitForLoad(tabs, R.id.id_products_listview);
	}

	@Test
	public void timezonePickerListsTheServersTimezonesAndTheTapShowsOnTheForm() {
		AppSignUpActivity social = startLauncher(AppSignUpActivity.class, null);
		social.findViewById(R.id.id_timezone).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(social).getNextStartedActivityForResult();
		assertEquals(AppTimezonesActivity.class.getName(), pick.intent.getComponent().getClassName());
		AppTimezonesActivity picker = Robolectric.buildActivity(AppTimezonesActivity.class, pick.intent).setup().get();
		ListView list = (ListView) picker.findViewById(R.id.id_timezone_listview);
		// The list fills from the server's reply, so this polls until all four rows are there.
		waitFor("the timezones", () -> list.getAdapter().getCount() == 4);
		assertEquals("(GMT+00:00) London", list.getAdapter().getItem(2));
		// Tapping row 2 finishes the picker with timezone_id "3", so the id returned is not the
		// row position.
		shadowOf(list).performItemClick(2);
		assertTrue(picker.isFinishing());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("3", result.getStringExtra("timezone_id"));
		// Hands the picker's result code and intent back to the sign-up under the original request
		// intent, as the framework would.
		shadowOf(social).receiveResult(pick.intent, shadowOf(picker).getResultCode(), result);
		assertEquals("(GMT+00:00) London", ((TextView) social.findViewById(R.id.id_timezone)).getText().toString());
	}

	@Test
	public void tabBarHasFourTabsEachWithItsOwnStackAndSendsThePushSetting() throws Exception {
		// the first launch sends settings_status 1, and the reply sets the user's setting
		AppTabBarActivity tabs = signedIn(newEmail());
		TabWidget widget = (TabWidget) tabs.findViewById(android.R.id.tabs);
		String[] titles = { "Products List", "My Orders", "Transactions", "Settings" };
		// Four tabs, each with a title in the order of titles and a non-null icon.
		assertEquals(4, widget.getTabCount());
		for (int i = 0; i < 4; i++) {
			View tab = widget.getChildTabViewAt(i);
			assertEquals(titles[i], ((TextView) tab.findViewById(R.id.tab_title)).getText().toString());
			assertNotNull(((ImageView) tab.findViewById(R.id.tab_icon)).getDrawable());
		}
		assertHighlighted(tabs, 0);
		// Tapping the first product pushes the detail fragment onto the products tab's own stack.
		shadowOf((ListView) tabs.findViewById(R.id.id_products_listview)).performItemClick(0);
		idle();
		Fragment detail = shown(tabs);
		assertTrue(detail instanceof AppProductDetailFragment);
		waitForLoad(tabs, R.id.id_pricing_linear_layout);
		// Switching to Settings and back must restore the very same detail instance, so each tab
		// keeps its own stack.
		openTab(tabs, 3);
		assertTrue(shown(tabs) instanceof AppSettingsTabFragment);
		assertHighlighted(tabs, 3);
		openTab(tabs, 0);
		assertSame(detail, shown(tabs));
		waitForLoad(tabs, R.id.id_pricing_linear_layout);
		// The first Back pops the detail and returns to the list without closing; the second Back,
		// with only the root left, finishes the tab bar.
		tabs.onBackPressed();
		idle();
		assertTrue(shown(tabs) instanceof AppProductsTabFragment);
		waitForLoad(tabs, R.id.id_products_listview);
		assertFalse(tabs.isFinishing());
		tabs.onBackPressed();
		assertTrue(tabs.isFinishing());
		// a later launch sends no status and reads the stored one (here 0) into the user
		api("user/pushsettings_status", "{\"settings_status\":0}");
		// Built without an intent, as a later launch would be.
		AppTabBarActivity later = Robolectric.buildActivity(AppTabBarActivity.class).setup().get();
		// The stored 0 from the reply turns the user's notification flag off.
		waitFor("the stored push setting", () -> !AppContext.getCurrentUser().getIsNotificationEnabled());
		waitForLoad(later, R.id.id_products_listview);
	}

	@Test
	public void settingsTogglesPushOpensTheVendorLinkAndLogsOut() {
		AppTabBarActivity tabs = signedIn(newEmail());
		openTab(tabs, 3);
		Switch push = (Switch) tabs.findViewById(R.id.id_switch_settings);
		// The switch starts checked because signedIn waited for the first push reply to turn the
		// flag on.
		assertTrue(push.isChecked());
		// Each click sends the new state, and the switch follows once the user's flag has changed.
		push.performClick();
		waitFor("push off", () -> !AppContext.getCurrentUser().getIsNotificationEnabled());
		assertFalse(push.isChecked());
		push.performClick();
		waitFor("push on", () -> AppContext.getCurrentUser().getIsNotificationEnabled());
		assertTrue(push.isChecked());
		// a refused change puts the switch back without sending the old value again
		replyOnce("user/pushsettings_status", 200, "{\"status\":0,\"message\":\"Could not save\"}");
		// Clears the dialogs recorded so far, so the count below sees only this click's progress
		// dialog: exactly one request, and the switch is put back without a second one.
		ShadowDialog.reset();
		push.performClick();
		assertEquals("Could not save", waitForAlert());
		assertTrue(push.isChecked());
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
		View vendor = tabs.findViewById(R.id.id_become_vendor_text);
		// A newly signed-up user is a customer, so the vendor option shows.
		assertEquals(View.VISIBLE, vendor.getVisibility());
		vendor.performClick();
		Intent link = shadowOf(tabs).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.app-service.example/customer/vendor_application", link.getDataString());
		tabs.findViewById(R.id.id_logout_text).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you wish to logout?", String.valueOf(shadowOf(ask).getMessage()));
		// Confirming the alert signs the user out.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertSignedOut(tabs);
	}

	@Test
	public void vendorOptionIsForCustomersOnlyAndLogoutNoStaysSignedIn() {
		AppTabBarActivity tabs = signedIn(newEmail());
		// The type is changed before Settings opens, so the screen is built for a vendor and the
		// option is GONE, not merely invisible.
		AppContext.getCurrentUser().setmType("vendor");
		openTab(tabs, 3);
		assertEquals(View.GONE, tabs.findViewById(R.id.id_become_vendor_text).getVisibility());
		tabs.findViewById(R.id.id_logout_text).performClick();
		// Declining the logout alert leaves the activity running, starts nothing and keeps the
		// session key.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(tabs).getNextStartedActivity());
		assertFalse(tabs.isFinishing());
		assertFalse(AppContext.sessionHashMap.get("ACCESS_KEY").isEmpty());
	}

	@Test
	public void aSecondSignInElsewhereLogsOutWithTheServersMessage() throws Exception {
		String email = newEmail();
		AppTabBarActivity tabs = signedIn(email);
		openTab(tabs, 3);
		// Signing the same email in elsewhere makes this session stale. The next request, the push
		// toggle, is refused, and the app logs out to sign-up with the expiry toast.
		signInElsewhere(email);
		tabs.findViewById(R.id.id_switch_settings).performClick();
		waitFor("the logout", () -> shadowOf(tabs).peekNextStartedActivity() != null);
		assertSignedOut(tabs);
		assertEquals("Your session has expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUncaughtExceptionIsReportedThenHandedToTheDefaultHandler() throws Exception {
		// Starting an activity first sets up the app, whose handler is the default one fetched
		// below.
		startLauncher(AppSignUpActivity.class, null);
		// the handler that the app kept (none under Robolectric) is replaced by one that records
		Field kept = AppContext.class.getDeclaredField("mDefaultHandler");
		kept.setAccessible(true);
		List<Throwable> handedOn = new ArrayList<>();
		// The replacement only records, so handing the crash on does not end the test thread.
		kept.set(RuntimeEnvironment.getApplication(), (Thread.UncaughtExceptionHandler) (t, e) -> handedOn.add(e));
		// nanoTime makes the marker unique, so reportWith finds this run's report among any
		// earlier ones.
		String marker = "crash " + System.nanoTime();
		Exception crash = new IllegalStateException(marker);
		// Calls the handler directly instead of throwing, so the test keeps running.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(1, handedOn.size());
		assertSame(crash, handedOn.get(0));
		// A one-element array lets the lambda store the report it finds, since captured locals
		// must be effectively final.
		JSONObject[] report = new JSONObject[1];
		waitFor("the report", () -> (report[0] = reportWith(marker)) != null);
		assertEquals("IGSCustomer", report[0].getString("app_name"));
		assertEquals("1.0", report[0].getString("app_version"));
		assertFalse(report[0].getString("device_type").trim().isEmpty());
		// The trace starts in Throwable.toString form: class name, colon, space, message.
		assertTrue(report[0].getString("stack_trace").startsWith("java.lang.IllegalStateException: " + marker));
	}

	@Test
	public void anImagePickedFromAProviderWithNoFilePathShowsOnThePost() throws Exception {
		AppTabBarActivity tabs = signedIn(newEmail());
		shadowOf((ListView) tabs.findViewById(R.id.id_products_listview)).performItemClick(0);
		idle();
		waitForLoad(tabs, R.id.id_pricing_linear_layout);
		// Chooses the option tagged PRICING1, then opens the post details screen.
		tabs.findViewById(R.id.id_pricing_linear_layout).findViewWithTag("PRICING1").performClick();
		tabs.findViewById(R.id.id_add_details).performClick();
		waitFor("the post details", () -> tabs.findViewById(R.id.id_feature_image_text) != null);
		tabs.findViewById(R.id.id_feature_image_text).performClick();
		// The library choice starts an image pick for result, taken here to answer it.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.id_use_library).performClick();
		Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
		Uri image = Uri.parse("content://documents.example/document/image%3A7");
		// The fake cursor has only the DATA column and always returns null for it, so the image
		// has no file path and must be read through the resolver's stream.
		shadowOf(tabs.getContentResolver()).setCursor(image, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String name) { return MediaStore.Images.Media.DATA.equals(name) ? 0 : -1; }
			public String getString(int column) { return null; }
			public void close() { }
		});
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 40×30 PNG is registered as the URI's stream; a shown width of 40 proves the bitmap was
		// decoded from it.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
		shadowOf(tabs.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
		Bitmap shown = ((BitmapDrawable) ((ImageView) tabs.findViewById(R.id.id_feature_image)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
	}

	/** Signs in and waits for the tab bar's first calls (the push setting, the pages, the categories). */
	private static AppTabBarActivity signedIn(String email) {
		AppTabBarActivity tabs = signIn(email);
		// Both must hold: the push reply has turned notifications on, and the category list has
		// been filled.
		waitFor("the first calls", () -> AppContext.getCurrentUser().getIsNotificationEnabled()
				&& AppContext.productsCategoryArray.size() > 0);
		return tabs;
	}

	/** Waits until the screen's list or layout has rows, that is, until its call has answered. */
	private static void waitForLoad(AppTabBarActivity tabs, int id) {
		// Any child at all counts as loaded.
		waitFor("the screen's data", () -> ((ViewGroup) tabs.findViewById(id)).getChildCount() > 0);
	}

	private static String tryForm(AppSignUpActivity form, String email, String username, String password, String confirm) {
		// fillSignUp gets a placeholder when the case's email is empty. Email and username are
		// then overwritten with the case's own values, so an empty email or blank username reaches
		// the form.
		fillSignUp(form, email.isEmpty() ? "x@mail.example" : email, password, confirm);
		((EditText) form.findViewById(R.id.id_email_adrress)).setText(email);
		((EditText) form.findViewById(R.id.id_username)).setText(username);
		form.findViewById(R.id.id_sign_up).performClick();
		// Validation alerts appear without a request, so the message is read at once, and
		// dismissing the alert leaves the next case a clean screen.
		String message = alertMessage();
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return message;
	}

	/** Waits for the alert with the server's reply (not the progress dialog) and dismisses it. */
	private static void idle() {
		// Runs every task now queued on the main looper, so posted fragment transactions and
		// handlers finish before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void openTab(AppTabBarActivity tabs, int index) {
		((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
		idle();
	}

	private static Fragment shown(AppTabBarActivity tabs) {
		// The fragment in realtabcontent is the one the current tab shows.
		return tabs.getFragmentManager().findFragmentById(R.id.realtabcontent);
	}

	private static void assertHighlighted(AppTabBarActivity tabs, int current) {
		TabWidget widget = (TabWidget) tabs.findViewById(android.R.id.tabs);
		for (int i = 0; i < 4; i++) {
			View tab = widget.getChildTabViewAt(i);
			int colour = ((TextView) tab.findViewById(R.id.tab_title)).getCurrentTextColor();
			// Only the current tab has a selected icon and an orange title; every other tab must
			// have neither.
			assertEquals(i == current, tab.findViewById(R.id.tab_icon).isSelected());
			assertEquals(i == current, colour == tabs.getResources().getColor(R.color.orange_color));
		}
	}

	private static void assertSignedOut(AppTabBarActivity tabs) {
		Intent start = shadowOf(tabs).getNextStartedActivity();
		assertEquals(AppSignUpActivity.class.getName(), start.getComponent().getClassName());
		// CLEAR_TASK makes sign-up replace the whole task, so Back cannot return to the tabs.
		assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(tabs.isFinishing());
		assertEquals("", AppContext.sessionHashMap.get("ACCESS_KEY"));
		// Sign-out leaves the key as "" and the user's email as null.
		assertNull(AppContext.getCurrentUser().getmEmailID());
	}

	private static JSONObject reportWith(String marker) {
		try {
			// Fetches the server's report list and returns the report whose description equals the
			// marker. It returns null when there is none, so waitFor keeps polling; checked
			// exceptions are rethrown unchecked for use in a lambda.
			JSONArray reports = new JSONObject(read(new URL("https://api.example/control/reports").openStream()))
					.getJSONArray("reports");
			for (int i = 0; i < reports.length(); i++) {
				JSONObject report = reports.getJSONObject(i).getJSONObject("report");
				if (marker.equals(report.optString("description"))) {
					return report;
				}
			}
			return null;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String read(InputStream in) throws Exception {
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			// The \A delimiter matches only the start of input, so next() returns the whole
			// stream; an empty stream gives "".
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}
}
