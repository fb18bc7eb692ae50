/*
 * Checks the app's start under Robolectric. The application's fonts, shared database and image
 * sizes must be ready, and then the launcher opens the sign-up form.
 */
package com.elrolix.igshoutoutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.database.Cursor;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void appStartsOnTheSignUpForm() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppContext);
		assertNotNull(AppContext.mHelveticaLTCondensedLight);
		assertNotNull(AppContext.mHelveticaLTCondensedRoman);
		// The display_image table must hold exactly one row once the application has started.
		Cursor cursor = AppContext.getSharedDB().rawQuery("SELECT * FROM " + "display_image", null);
		assertEquals(1, cursor.getCount());
		cursor.close();
		assertTrue(AppContext.largeWidth > 0 && AppContext.thumbHeight > 0);

		// With no extras the launch intent goes unchanged. The form must show the SignUp title, a
		// visible email field and the Timezone placeholder.
		AppSignUpActivity activity = AppTestSupport.startLauncher(AppSignUpActivity.class, null);
		assertTrue(activity.getActionBar().isShowing());
		TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.id_actionbar_title);
		assertEquals("SignUp", title.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.id_email_adrress).getVisibility());
		assertEquals("Timezone", ((TextView) activity.findViewById(R.id.id_timezone)).getText().toString());
	}
}
