// Stand-in for the app's ad service (a banner fragment of Google Mobile Ads), which is not in
// the code. The screens only declare a BannerFragment field; no banner is loaded or shown.
package com.velleren.cameraremote;

public class AdService {

	public static class BannerFragment {
	}
}
