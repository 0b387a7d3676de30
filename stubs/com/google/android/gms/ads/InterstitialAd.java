// Stand-in for com.google.android.gms.ads.InterstitialAd of Google Mobile Ads
// (play-services-ads 19 and older), which no registry here serves. Only the members the app
// calls; no ad is ever loaded, so none is shown.
package com.google.android.gms.ads;

public class InterstitialAd {

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
