package com.evnodor.rifferlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoScreenTest extends AppTestBase {

	@AfterClass
	public static void stopBackend() throws Exception {
		backendDown();
	}

	static infoActivity infoScreen(mainActivity main) throws Exception {
		main.findViewById(R.id.info_txt).performClick();
		return (infoActivity) Start.next(main);
	}

	static Intent click(infoActivity info, int id) {
		info.findViewById(id).performClick();
		return shadowOf(info).getNextStartedActivity();
	}

	/** Fills the news update dialog and presses its Ok. */
	static void register(infoActivity info, String name, String email) {
		info.findViewById(R.id.news_update).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(1)).setText(name);
		((EditText) fields.getChildAt(2)).setText(email);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void bothScreensAskForAnAd() throws Exception {
		mainActivity main = mainScreen();
		assertEquals("Ad requested (stand-in)", ((TextView) main.findViewById(R.id.main_ad_position_top)).getText().toString());
		infoActivity info = infoScreen(main);
		assertEquals("Ad requested (stand-in)", ((TextView) info.findViewById(R.id.ad_position_top)).getText().toString());
	}

	@Test
	public void getFullVersionOpensTheFullAppsStorePage() throws Exception {
		Intent intent = click(infoScreen(mainScreen()), R.id.get_full_version);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.evnodor.riffer", intent.getDataString());
	}

	@Test
	public void websiteAndOtherProductsOpenTheirPages() throws Exception {
		infoActivity info = infoScreen(mainScreen());
		Intent website = click(info, R.id.visit_website), products = click(info, R.id.other_products);
		assertEquals(Intent.ACTION_VIEW, website.getAction());
		assertEquals("http://www.studio.example/", website.getDataString());
		assertEquals(Intent.ACTION_VIEW, products.getAction());
		assertEquals("http://www.softwarehouse.example/products/apps.php?d=android", products.getDataString());
	}

	@Test
	public void tellAFriendOffersAMailThroughAChooser() throws Exception {
		Intent chooser = click(infoScreen(mainScreen()), R.id.tell_a_friend);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send mail...", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("plain/text", mail.getType());
		assertArrayEquals(new String[0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Check out the Riffer Lite App!", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void newsUpdatePostsNameAndEmailToTheBackendAndEndsItsDialogEvenWithNoAnswer() throws Exception {
		backendUp();
		infoActivity info = infoScreen(mainScreen());
		register(info, " Ann Lee ", "ann@example.com");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connecting to server...", shadowOf(progress).getMessage().toString());
		Start.waitUntil(() -> info.responseText != null && !progress.isShowing(), 10000);
		assertEquals("registered Ann Lee <ann@example.com>", info.responseText);

		backendDown();
		register(info, "Ann Lee", "ann@example.com");
		ProgressDialog unanswered = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertNotSame(progress, unanswered);
		Start.waitUntil(() -> !unanswered.isShowing(), 10000);
	}

	@Test
	public void newsUpdateRefusesEmptyFieldsAndNoConnectedNetwork() throws Exception {
		infoActivity info = infoScreen(mainScreen());
		register(info, "  ", "ann@example.com");
		assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
		register(info, "Ann", "");
		assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());

		// Wi-Fi on but not connected, and no other network.
		ConnectivityManager connectivity = connectivity();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		register(info, "Ann", "ann@example.com");
		assertEquals("Failed to connect . Check internet connection!", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

		// A device without Wi-Fi.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		int toasts = ShadowToast.shownToastCount();
		register(info, "Ann", "ann@example.com");
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}
}
