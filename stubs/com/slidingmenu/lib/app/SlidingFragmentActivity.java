/*
 * Small working replacement of the SlidingMenu library's SlidingFragmentActivity (not served): the
 * menu view lies over the content, hidden, and toggle() shows or hides it.
 */
package com.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup.LayoutParams;

import org.holoeverywhere.app.Activity;

public class SlidingFragmentActivity extends Activity {
	private View behind;

	public void setBehindContentView(int layoutResID) {
		behind = getLayoutInflater().inflate(layoutResID, null);
		behind.setVisibility(View.GONE);
		addContentView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Shows or hides the menu at once with no slide, and setBehindContentView must be called
	 * first.
	 */
	public void toggle() {
		behind.setVisibility(behind.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
