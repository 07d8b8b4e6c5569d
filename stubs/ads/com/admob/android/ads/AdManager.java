// Stand-in for the ad network's AdManager: ad services are not rebuilt here. It keeps the test
// devices the app names and nothing more.
package com.admob.android.ads;

public class AdManager {
	private static String[] testDevices = new String[0];

	public static void setTestDevices(String[] devices) {
		testDevices = devices.clone();
	}
}
