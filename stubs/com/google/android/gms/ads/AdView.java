// Stand-in for the play-services banner ad view (com.google.android.gms.ads), which no registry
// serves. It never loads an ad, so its listener's onAdLoaded never fires and the ad strip stays
// hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	private String mAdUnitId;
	private AdSize mAdSize;
	private AdListener mAdListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	public void setAdListener(AdListener adListener) {
		mAdListener = adListener;
	}

	public void loadAd(AdRequest request) {
		// no ad service: nothing is loaded
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
