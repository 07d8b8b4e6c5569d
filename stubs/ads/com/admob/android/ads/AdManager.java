// Stand-in for the ad network's AdManager: ad services are not rebuilt here. The stand-in's
// AdView fetches no ads, so the test devices the app names change nothing.
package com.admob.android.ads;

public class AdManager {
	public static void setTestDevices(String[] devices) {
	}
}
