/*
 * mActivity is set by a cast in onAttach, so it is null before attachment, and a host that is not
 * an AppTabBarActivity throws ClassCastException there.
 */
package com.elrolix.igshoutoutapp;

import android.app.Activity;
import android.app.Fragment;

/**
 * Every fragment pushed onto a tab's stack extends this. mActivity is the tab bar activity the
 * fragment is attached to, so it can push and pop fragments of its tab.
 */
public class BaseFragment extends Fragment {

	public AppTabBarActivity mActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (AppTabBarActivity) activity;
	}

	/**
	 * Returns true when the fragment consumed the back press. By default it does not.
	 */
	public boolean onBackPressed() {
		return false;
	}
}
