/* Stand-in for AdMob's banner AdView: an empty view, since no ad ever loads. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// with no ad to show, the banner takes no height
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}

	/**
	 * Requests nothing and never shows an ad, where AdMob's view would fetch and display one.
	 */
	public void loadAd(AdRequest request) {
		Log.i("AdView", "banner requested: no ad");
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
