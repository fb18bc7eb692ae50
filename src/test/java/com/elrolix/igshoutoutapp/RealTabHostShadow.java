/*
 * Registers Robolectric shadows with no methods for TabHost and its TabSpec, so tests run the
 * framework's own tab-switching code.
 */
package com.elrolix.igshoutoutapp;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow neither ignores a tab index out of range nor selects the first
 * tab added, as Android's TabHost does. These empty shadows take its place, so the real TabHost runs.
 */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {

	/**
	 * TabSpec gets an empty shadow too, so building tab specs also runs the framework code.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpecShadow {
	}
}
