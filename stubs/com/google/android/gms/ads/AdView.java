/*
 * Stand-in for the ad service's banner view, written from this app's callers. It loads no ad: it
 * shows a plain grey box of its ad size, so that the banner being shown or gone can be seen.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdSize adSize = AdSize.BANNER;

	public AdView(Context context) {
		super(context);
		setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * The id is ignored here, whereas the ads SDK's AdView keeps it and needs it set before
	 * loadAd.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (adSize.width * density + 0.5f),
				(int) (adSize.height * density + 0.5f));
	}
}
