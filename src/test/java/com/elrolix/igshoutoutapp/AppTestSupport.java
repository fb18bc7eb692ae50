/*
 * Drives the app under Robolectric against a server reached over HTTP. startLauncher and signIn
 * take a new user from the launcher to the tab bar. waitFor and waitForAlert poll by idling the
 * main looper, so that replies posted there get handled. Every direct call goes through post, and
 * control, replyOnce, api and the deposit helper build on it. api reads the session headers the
 * app stored at sign-in, so it only works after signIn.
 */
package com.elrolix.igshoutoutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * Shared steps of the job tests: the app's start, waiting for the stand-in server's replies, the
 * latest alert, and the stand-in's control path.
 */
public class AppTestSupport {

	/** The manifest's launcher activity, started as the launcher starts it. */
	public static <T extends Activity> T startLauncher(Class<T> expected, Intent extras) {
		// Extras are merged into the manifest's launch intent, and setup() runs the activity
		// through create, start and resume before returning it.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elrolix.igshoutoutapp");
		if (extras != null) {
			intent.putExtras(extras);
		}
		ActivityController<T> controller = Robolectric.buildActivity(expected, intent);
		return controller.setup().get();
	}

	/** A new user's email, unique in this run. */
	public static String newEmail() {
		// nanoTime keeps every email distinct across calls in one run.
		return "user" + System.nanoTime() + "@mail.example";
	}

	/** Fills the sign-up form's four common fields. */
	public static void fillSignUp(Activity activity, String email, String password, String confirm) {
		((EditText) activity.findViewById(R.id.id_email_adrress)).setText(email);
		((EditText) activity.findViewById(R.id.id_username)).setText(email.substring(0, email.indexOf('@')));
		((EditText) activity.findViewById(R.id.id_password)).setText(password);
		((EditText) activity.findViewById(R.id.id_confirm_password)).setText(confirm);
	}

	/** Picks the first timezone through the timezone picker, as a tap on "Timezone" does. */
	public static void pickTimezone(AppSignUpActivity signUp) {
		// The tap starts the picker for a result. The same start is also taken off the plain
		// started list, so that a later peekNextStartedActivity, as in signIn, sees the tab bar
		// rather than the picker.
		signUp.findViewById(R.id.id_timezone).performClick();
		Intent pick = shadowOf(signUp).getNextStartedActivityForResult().intent;
		shadowOf(signUp).getNextStartedActivity();
		// The picker runs as its own activity on the captured intent. Its list fills
		// asynchronously, and its result is handed back to the sign-up by hand.
		AppTimezonesActivity timezones = Robolectric.buildActivity(AppTimezonesActivity.class, pick).setup().get();
		ListView list = (ListView) timezones.findViewById(R.id.id_timezone_listview);
		waitFor("the timezones", () -> list.getAdapter().getCount() > 0);
		shadowOf(list).performItemClick(0);
		shadowOf(signUp).receiveResult(pick, shadowOf(timezones).getResultCode(), shadowOf(timezones).getResultIntent());
	}

	/**
	 * Signs a new user up from the app's start (plain sign-up, then the social-profile sign-up with
	 * the same email) and opens the tab bar that the sign-up starts.
	 */
	public static AppTabBarActivity signIn(String email) {
		// The Tag 101 extra gives the plain sign-up form; its outcome is an alert, awaited and
		// dismissed before the second form opens.
		Intent plain = new Intent().putExtra("Tag", 101);
		AppSignUpActivity signUp = startLauncher(AppSignUpActivity.class, plain);
		fillSignUp(signUp, email, "secret1", "secret1");
		signUp.findViewById(R.id.id_sign_up).performClick();
		waitForAlert();
		// Without extras the launcher opens the social-profile form, which also needs the full
		// name and a timezone.
		AppSignUpActivity social = startLauncher(AppSignUpActivity.class, null);
		fillSignUp(social, email, "secret1", "secret1");
		((EditText) social.findViewById(R.id.id_full_name)).setText("Test User");
		pickTimezone(social);
		social.findViewById(R.id.id_sign_up).performClick();
		// The tab bar is only started, not created, so it is built here from the captured intent.
		waitFor("the tab bar", () -> shadowOf(social).peekNextStartedActivity() != null);
		Intent tabs = shadowOf(social).getNextStartedActivity();
		return Robolectric.buildActivity(AppTabBarActivity.class, tabs).setup().get();
	}

	/** Idles the main looper until the condition holds, failing after 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The deadline is wall-clock time, so work from background threads gets 20 seconds in all
		// to land, polled every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling first runs whatever the replies posted to the main thread, so even a
			// condition that is already true costs one idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The message of the alert shown last, or null. */
	public static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into the text "null"; only the absence of any
		// dialog gives null.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits for an alert with a message and returns it, dismissing it. */
	public static String waitForAlert() {
		// A ProgressDialog is an AlertDialog too, so it is excluded; isShowing skips a latest
		// dialog that was already dismissed.
		waitFor("an alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.dismiss();
		// Reset clears the latest dialog, so the next wait cannot find this one again.
		ShadowAlertDialog.reset();
		return message;
	}

	/**
	 * Pulls the screen's list down. Robolectric draws no frame, so the spinner's animation, whose end
	 * starts the refresh, is ended as a drawn frame would end it.
	 */
	public static SwipeRefreshLayout pullToRefresh(Activity activity) {
		try {
			SwipeRefreshLayout layout = (SwipeRefreshLayout) activity.findViewById(R.id.id_swipe_refresh_layout);
			long t = SystemClock.uptimeMillis();
			// Seven events 10 ms apart at x=100: DOWN at y=20, five MOVEs from y=70 to y=270, and
			// UP at y=320, a drag of 300 px.
			for (int i = 0; i <= 6; i++) {
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
				layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 100, 20 + i * 50, 0));
			}
			// A second of looper time lets the spinner's scheduled work run before its animation
			// is ended.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// onAnimationEnd is not public, so it is called by reflection on each ImageView child
			// of the layout.
			Method end = View.class.getDeclaredMethod("onAnimationEnd");
			end.setAccessible(true);
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (layout.getChildAt(i) instanceof ImageView) {
					end.invoke(layout.getChildAt(i));
				}
			}
			return layout;
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Posts to the stand-in server's control path, returning the reply's body. */
	public static String control(String path, String json) {
		return post("https://api.example/control/" + path, json);
	}

	/** The stand-in answers the next POST to this API path (after /api/v1/) with the given status and raw body. */
	public static void replyOnce(String apiPath, int code, String body) {
		try {
			// The control body names the full path, so "user/add_address" becomes
			// /api/v1/user/add_address, together with the status code and the raw body.
			control("reply", new JSONObject().put("path", "/api/v1/" + apiPath).put("code", code).put("body", body).toString());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** A call to the stand-in with the app's session headers, as the app makes it; its status must be 1. */
	public static JSONObject api(String path, String json) {
		try {
			// The key and signature come from the app's sessionHashMap, so the call acts as the
			// signed-in user; the assertion's message is the whole reply.
			JSONObject reply = new JSONObject(post("https://api.example/api/v1/" + path, json,
					"X-Access-Key", AppContext.sessionHashMap.get("ACCESS_KEY"),
					"X-Access-Signature", AppContext.sessionHashMap.get("ACCESS_SIGNATURE")));
			assertEquals(reply.toString(), 1, reply.getInt("status"));
			return reply;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** The same user signs in again elsewhere, which ends the app's session. */
	public static void signInElsewhere(String email) {
		// The body repeats signIn's social-profile fields: the username taken from the email
		// before '@', password secret1 and timezone_id 1.
		api("auth/socialmedia_signup", "{\"email\":\"" + email + "\",\"username\":\"" + email.substring(0, email.indexOf('@')) + "\",\"fullname\":\"Test User\","
				+ "\"password\":\"secret1\",\"timezone_id\":\"1\"}");
	}

	/** A PayPal deposit that the signed-in user makes outside the app's screens, PayPal approving it. */
	public static void depositOnServer(String amount) {
		try {
			// Approval is turned on for this deposit only and turned off again once it is made.
			control("paypal", "{\"approve\":true}");
			String invoice = api("coins/generate_invoice_number", "{}").getString("invoice_number");
			// These are the same calls the app's PayPal screen makes. A token comes from a fixed
			// Basic credential, and an authorize payment is made for the amount and invoice. The
			// deposit then uses the authorization id read from the same nested path.
			String token = new JSONObject(post("https://api.paypal.com/v1/oauth2/token", "grant_type=client_credentials",
					"Authorization", "Basic eDp5")).getString("access_token");
			JSONObject payment = new JSONObject(post("https://api.paypal.com/v1/payments/payment", "{\"intent\":\"authorize\","
					+ "\"payer\":{\"payment_method\":\"paypal\"},\"transactions\":[{\"amount\":{\"total\":\"" + amount
					+ "\",\"currency\":\"USD\"},\"invoice_number\":\"" + invoice + "\"}]}", "Authorization", "Bearer " + token));
			String authorization = payment.getJSONArray("transactions").getJSONObject(0).getJSONArray("related_resources")
					.getJSONObject(0).getJSONObject("authorization").getString("id");
			api("coins/deposit", "{\"invoice_number\":\"" + invoice + "\",\"authorization_id\":\"" + authorization + "\"}");
			control("paypal", "{\"approve\":false}");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** A POST to the stand-in with the given header names and values, returning the reply's body. */
	public static String post(String url, String body, String... headers) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			// headers holds name and value pairs; an odd count throws on the last name.
			for (int i = 0; i < headers.length; i += 2) {
				connection.setRequestProperty(headers[i], headers[i + 1]);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			// A status of 400 or more is read from the error stream, so an error page such as a
			// 500's HTML comes back as text instead of an IOException.
			InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			try (Scanner scanner = new Scanner(in, "UTF-8")) {
				// The \A delimiter makes the whole stream one token; an empty body returns "".
				return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
