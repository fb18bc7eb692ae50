package com.elrolix.igshoutoutapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

	@Test
	public void socialSignUpStoresTheSessionAndOpensProducts() {
		String email = AppTestSupport.newEmail();
		AppTabBarActivity tabs = AppTestSupport.signIn(email);
		assertEquals(email, AppContext.getUser_2().getmEmailID());
		assertTrue(AppContext.sessionHashMap.get("ACCESS_KEY").length() > 0);
		assertEquals("tab_a_identifier", tabs.mCurrentTab);
	}
}
