/*
 * Static helpers the screens share: session keys go into AppContext.sessionHashMap, the signed-in
 * User is blanked on logout, the bundled country list is parsed from assets, and request maps get
 * device fields. One custom action-bar layout is installed, with its category, balance and cancel
 * parts shown or hidden per screen. The later setters find their views through
 * activity.getActionBar().getCustomView(), so they work only after an add method has run. The
 * formatters return their input unchanged when it does not parse.
 */
package com.elrolix.igshoutoutapp;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.elrolix.igshoutoutapp.ds.Size;
import com.elrolix.igshoutoutapp.ds.User;
import com.elrolix.igshoutoutapp.utils.BitmapUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request codes, the session and user helpers, the custom action bar and the formatting the
 * screens share.
 */
public class AppConstants {

	// Request codes for picking an image from the library or the camera
	public static final int RESULT_LOAD_IMAGE = 1;
	/**
	 * Odd codes are library picks and even codes are the camera variant of the same request, so a
	 * result handler can tell both source and purpose from the code alone.
	 */
	public static final int RESULT_LOAD_IMAGE_CAMERA = 2;
	public static final int RESULT_LOAD_IMAGE_ORDER_INCOMPLETE = 3;
	public static final int RESULT_LOAD_IMAGE_ORDER_INCOMPLETE_CAMERA = 4;
	public static final int RESULT_LOAD_IMAGE_ORDER_REUPLOAD = 5;
	public static final int RESULT_LOAD_IMAGE_ORDER_REUPLOAD_CAMERA = 6;

	// List types of the country and state picker
	public static final int COUNTRY_LIST = 1;
	public static final int STATE_LIST = 2;

	// MARK: Session and user

	public static void setUPSessionHashmap(String accessKey, String signature) {
		// Both keys are overwritten on each call, so a new sign-in replaces the previous session.
		AppContext.sessionHashMap.put("ACCESS_KEY", accessKey);
		AppContext.sessionHashMap.put("ACCESS_SIGNATURE", signature);
	}

	public static void extractSetSession(JSONObject session) throws JSONException {
		// Both arguments are read before the call, so a missing key throws JSONException and
		// leaves the map untouched.
		setUPSessionHashmap(session.getString("access_key"), session.getString("access_signature"));
	}

	public static void clearOffUser(User user) {
		// Fields become empty strings rather than null, so the getters still return non-null
		// values after logout.
		user.setmUserID("");
		user.setmEmailID("");
		user.setmName("");
		user.setmFullName("");
		user.setmType("");
		user.setmCoinsBalance("");
		user.setmStatus("");
		user.setmTimezoneID("");
		user.setmKik("");
		user.setInstagramName("");
		user.setIsNotificationEnabled(false);
	}

	/**
	 * The country list shipped with the app in assets/countries.json.
	 */
	public static ArrayList<HashMap<String, String>> loadCountryList(Context context) {
		ArrayList<HashMap<String, String>> countryList = new ArrayList<HashMap<String, String>>();
		try {
			InputStream stream = context.getAssets().open("countries.json");
			// available() is taken as the file size; the whole asset is read into one buffer and
			// then decoded as UTF-8.
			byte[] buffer = new byte[stream.available()];
			stream.read(buffer);
			stream.close();
			JSONArray countries = new JSONArray(new String(buffer, "UTF-8"));
			for (int i = 0; i < countries.length(); i++) {
				JSONObject country = countries.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("country_id", country.getString("country_id"));
				map.put("country_name", country.getString("country_name"));
				map.put("abbrv", country.getString("abbrv"));
				countryList.add(map);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A read or parse failure returns the countries added before it, possibly none; the list
		// is never null.
		return countryList;
	}

	public static String urlEncodedString(String value) {
		try {
			// Spaces become "+" and reserved characters become percent escapes, e.g. "a b&c" gives
			// "a+b%26c".
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return value;
		}
	}

	public static void addDeviceInfo(HashMap<String, Object> requestHashMap, Context context) {
		requestHashMap.put("device_os", "android");
		requestHashMap.put("device_model", Build.MANUFACTURER + " " + Build.MODEL);
		requestHashMap.put("os_version", Build.VERSION.RELEASE);
	}

	// MARK: Action bar. One custom view; each screen shows the parts it needs.

	private static View addCustomActionBar(ActionBar actionBar, boolean showCategory, boolean showBalance, boolean showCancel) {
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// setCustomView inflates a fresh copy of the layout, so listeners set on an earlier copy
		// are gone; the cancel listener is therefore attached after this returns.
		actionBar.setCustomView(R.layout.actionbar_custom);
		View view = actionBar.getCustomView();
		view.findViewById(R.id.id_category_name_text).setVisibility(showCategory ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.id_filter_image).setVisibility(showCategory ? View.VISIBLE : View.GONE);
		TextView balanceText = (TextView) view.findViewById(R.id.id_actionbar_balance);
		balanceText.setVisibility(showBalance ? View.VISIBLE : View.GONE);
		// The balance is filled even when hidden, using the balance at build time;
		// setActionBarBalance updates it later.
		balanceText.setText("$" + AppContext.getCurrentUser().getmCoinsBalance());
		view.findViewById(R.id.id_actionbar_cancel).setVisibility(showCancel ? View.VISIBLE : View.GONE);
		return view;
	}

	public static void addActionBarWithSingleTitle(ActionBar actionBar) {
		addCustomActionBar(actionBar, false, false, false);
	}

	public static void setActionBarWithCategoryAndBalance(ActionBar actionBar, AppTabBarActivity activity) {
		addCustomActionBar(actionBar, true, true, false);
	}

	public static void addActionBarWithBalanceOnly(ActionBar actionBar, AppTabBarActivity activity) {
		addCustomActionBar(actionBar, false, true, false);
	}

	/**
	 * Cancel ends the checkout and returns to the products list.
	 */
	public static void addActionBarWithBalanceandCancel(ActionBar actionBar, final AppTabBarActivity activity) {
		View view = addCustomActionBar(actionBar, false, true, true);
		view.findViewById(R.id.id_actionbar_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.popToMainFragment("tab_a_identifier");
			}
		});
	}

	private static TextView actionBarText(Activity activity, int id) {
		// Throws NullPointerException when the activity has no action bar or no custom view yet.
		return (TextView) activity.getActionBar().getCustomView().findViewById(id);
	}

	public static void setActionBarTitle(String title, Activity activity) {
		actionBarText(activity, R.id.id_actionbar_title).setText(title);
	}

	public static void setActionBarCategoryName(String name, Activity activity) {
		actionBarText(activity, R.id.id_category_name_text).setText(name);
	}

	/**
	 * Highlights the category name while the category list is shown.
	 */
	public static void setActionBarCategoryBackGround(boolean isShown, Activity activity) {
		actionBarText(activity, R.id.id_category_name_text).setBackgroundColor(
				activity.getResources().getColor(isShown ? R.color.orange_color : android.R.color.transparent));
	}

	public static void setActionBarBalance(String balance, Activity activity) {
		// Adds the same "$" prefix as addCustomActionBar, so the caller passes the bare number.
		actionBarText(activity, R.id.id_actionbar_balance).setText("$" + balance);
	}

	public static void hideActionBarBalance(Activity activity) {
		actionBarText(activity, R.id.id_actionbar_balance).setVisibility(View.GONE);
	}

	// MARK: Formatting

	public static String formatNumbersForCommas(String number) {
		try {
			// Whole numbers only: "1234567" gives "1,234,567", while "12.5" or "1,234" fail
			// Long.parseLong and come back unchanged.
			return new DecimalFormat("#,##0").format(Long.parseLong(number.trim()));
		} catch (Exception e) {
			return number;
		}
	}

	public static String formatNumbersForCommasAndDecimal(String number) {
		try {
			// Commas are stripped before parsing, so "1,234.5" gives "1,234.50"; text such as
			// "abc" comes back unchanged.
			return new DecimalFormat("#,##0.00").format(Double.parseDouble(number.replace(",", "").trim()));
		} catch (Exception e) {
			return number;
		}
	}

	/**
	 * The server's "yyyy-MM-dd HH:mm:ss" as "MMM dd, yyyy"; anything else is returned as it is.
	 */
	public static String convertCreatedToRequiredFormat(String created) {
		try {
			// Locale.US keeps the month abbreviation in English on any device, and both formats
			// use the default time zone, so the day does not shift.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(created);
			return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(date);
		} catch (Exception e) {
			return created;
		}
	}

	/**
	 * A time in seconds since the epoch, as "MMM dd, yyyy".
	 */
	public static String formatDate(long seconds) {
		// Date takes milliseconds, hence the factor 1000; seconds is a long, so the product is
		// computed in long arithmetic.
		return new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date(seconds * 1000));
	}

	/**
	 * The card type PayPal expects, from the number's prefix.
	 */
	public static String getCreditCardTypeFromNumber(String number) {
		// The prefixes are checked in this order: a leading 4, then 51 to 55, then 34 or 37, then
		// 6011 or 65. For example, a number starting 37 gives "amex", and any other prefix, or an
		// empty string, gives "".
		if (number.startsWith("4")) {
			return "visa";
		} else if (number.matches("^5[1-5].*")) {
			return "mastercard";
		} else if (number.matches("^3[47].*")) {
			return "amex";
		} else if (number.startsWith("6011") || number.startsWith("65")) {
			return "discover";
		}
		return "";
	}

	public static byte[] getImageByteArray(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Downloads the image at the URL, fitted to the size; null on any failure.
	 */
	public static class ImageDownload extends AsyncTask<String, Void, Bitmap> {

		Size mSize;

		public ImageDownload(Size size) {
			super();
			mSize = size;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			try {
				// try-with-resources closes the stream even when decoding throws; only params[0]
				// is used.
				try (InputStream in = new URL(params[0]).openStream()) {
					return BitmapUtils.decodeFile(in, mSize);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any network or decode error yields null in onPostExecute, so a subclass must
				// check for it.
				return null;
			}
		}
	}
}
