package com.evnodor.rifferlite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest extends AppTestBase {
	static final String RELEASE = "stubs/release/riffer/";

	@AfterClass
	public static void stopBackend() throws Exception {
		backendDown();
	}

	@Test
	public void firstStartWithoutNetworkSeedsTheStoreFromTheAssetsAndOpensMain() throws Exception {
		shadowOf(connectivity()).setActiveNetworkInfo(null);
		Activity splash = Start.launch();
		mainActivity main = (mainActivity) Start.next(splash);

		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Configuring the app...", shadowOf(dialog).getMessage().toString());
		assertFalse(dialog.isShowing());
		assertTrue(splash.isFinishing());
		assertEquals(lines("src/main/assets/prompt.txt"), column(main.prompt_txt_cursor, 1));
		assertEquals(lines("src/main/assets/images.txt"), column(main.image_cursor, 1));
		main.image_cursor.moveToFirst();
		assertTrue(main.image_cursor.isNull(2));
		assertEquals(0, main.image_cursor.getInt(3));
	}

	@Test
	public void updateIsAppliedOnlyWhenTheFeedIsNewer() throws Exception {
		List<String> prompts = lines("src/main/assets/prompt.txt");
		List<String> images = lines("src/main/assets/images.txt");

		// No answer from the feed: the seeds alone, and still the main screen.
		backendDown();
		mainActivity main = (mainActivity) Start.next(Start.launch());
		assertEquals(prompts, column(main.prompt_txt_cursor, 1));
		assertEquals(images, column(main.image_cursor, 1));

		// A newer version: its prompts and images are added and deleted, its images downloaded.
		backendUp();
		prompts.removeAll(lines(RELEASE + "del_prompt.txt"));
		prompts.addAll(lines(RELEASE + "add_prompt.txt"));
		images.removeAll(lines(RELEASE + "del_image.txt"));
		images.add("violin.png");
		main = (mainActivity) Start.next(Start.launch());
		assertEquals(prompts, column(main.prompt_txt_cursor, 1));
		assertEquals(images, column(main.image_cursor, 1));
		main.image_cursor.moveToLast();
		assertEquals(1, main.image_cursor.getInt(3));
		assertArrayEquals(Files.readAllBytes(Path.of(RELEASE + "images/violin.png")), main.image_cursor.getBlob(2));

		// The same version again: nothing changes.
		main = (mainActivity) Start.next(Start.launch());
		assertEquals(prompts, column(main.prompt_txt_cursor, 1));
		assertEquals(images, column(main.image_cursor, 1));
	}
}
