package com.evnodor.rifferlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: the way to the main screen, reading the store, and the backend stand-in. */
abstract class AppTestBase {
	/** The ring stream's volume on the test phone; the app's sounds follow it. */
	static final int RING_VOLUME = 3;
	private static Process backend;

	static ConnectivityManager connectivity() {
		return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	static AudioManager audio() {
		return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
	}

	/** From the launcher to the main screen, the splash seeing no network, which it then gets back. */
	static mainActivity mainScreen() throws Exception {
		audio().setStreamVolume(AudioManager.STREAM_RING, RING_VOLUME, 0);
		NetworkInfo active = connectivity().getActiveNetworkInfo();
		NetworkInfo wifi = connectivity().getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		mainActivity main = (mainActivity) Start.next(Start.launch());
		shadowOf(connectivity()).setActiveNetworkInfo(active);
		shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		return main;
	}

	/** Stores raw images before the first start, so that the splash seeds none. */
	static void storeImages(String... names) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication());
		db.open();
		for (String name : names) {
			db.add_img(name, null, 0);
		}
		db.close();
	}

	static List<String> column(Cursor cursor, int index) {
		List<String> values = new ArrayList<>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			values.add(cursor.getString(index));
		}
		return values;
	}

	static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Path.of(file));
	}

	/** The colour in the middle of the image shown, which tells the placeholder pictures apart. */
	static int centre(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Both channels at the ring stream's volume, as a level from 0 to 1. */
	static void assertPlaysAtTheRingLevel(MediaPlayer player) {
		float level = (float) RING_VOLUME / audio().getStreamMaxVolume(AudioManager.STREAM_RING);
		assertEquals(level, shadowOf(player).getLeftVolume(), 0.001f);
		assertEquals(level, shadowOf(player).getRightVolume(), 0.001f);
	}

	static void backendUp() throws Exception {
		if (backend != null && backend.isAlive()) {
			return;
		}
		backend = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/Backend.java").redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.contains("listening")) {
			System.out.println(line);
		}
		if (line == null) {
			throw new AssertionError("the backend stand-in did not start");
		}
	}

	static void backendDown() throws Exception {
		if (backend != null) {
			backend.destroy();
			backend.waitFor();
		}
	}
}
