package com.evnodor.rifferlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestBase {

	static void click(mainActivity main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean shown(mainActivity main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static int resourceShown(mainActivity main, int id) {
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Waits for the animation to end on the play screen, whose two images must differ. */
	static void assertPairShown(mainActivity main) throws InterruptedException {
		assertTrue(shown(main, R.id.mainrl2));
		assertFalse(shown(main, R.id.mainrl1) || shown(main, R.id.mainrl3));
		Start.waitUntil(() -> shown(main, R.id.mainrl3), 5000);
		assertFalse(shown(main, R.id.mainrl2));
		assertEquals(R.drawable.bg, resourceShown(main, R.id.animation_image));
		assertNotEquals(centre(main.findViewById(R.id.img_1)), centre(main.findViewById(R.id.img_2)));
	}

	@Test
	public void clickToContinueHidesTheDescriptionAndItself() throws Exception {
		mainActivity main = mainScreen();
		click(main, R.id.click_to_continue_txt);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.description).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.click_to_continue_txt).getVisibility());
	}

	@Test
	public void rButtonAnimatesWithTheCrushSoundThenShowsTwoImages() throws Exception {
		mainActivity main = mainScreen();
		click(main, R.id.r_btn);
		assertEquals(R.drawable.animation_1, resourceShown(main, R.id.animation_image));
		assertPairShown(main);
		assertEquals(R.raw.long_crush, shadowOf(main.mplayer).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(main.mplayer).getState());
		assertPlaysAtTheRingLevel(main.mplayer);
	}

	@Test
	public void playRButtonShowsNewPairsThatAlwaysDifferAndReleasesTheLastSound() throws Exception {
		// Three images leave one in the pool after each pair, which must not be paired with itself.
		storeImages("guitar.png", "drums.png", "bass.png");
		mainActivity main = mainScreen();
		click(main, R.id.r_btn);
		assertPairShown(main);
		for (int round = 0; round < 3; round++) {
			MediaPlayer last = main.mplayer;
			click(main, R.id.play_r_btn);
			assertPairShown(main);
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
		}
	}

	@Test
	public void rButtonDoesNothingWithFewerThanTwoImages() throws Exception {
		storeImages("guitar.png");
		mainActivity main = mainScreen();
		click(main, R.id.r_btn);
		assertTrue(shown(main, R.id.mainrl1));
		assertFalse(shown(main, R.id.mainrl2) || shown(main, R.id.mainrl3));
	}

	@Test
	public void promptShowsForFiveSecondsWithTheButtonsDisabled() throws Exception {
		mainActivity main = mainScreen();
		TextView title = main.findViewById(R.id.play_title);
		View prompt = main.findViewById(R.id.play_prompt_txt), again = main.findViewById(R.id.play_r_btn);
		long clicked = System.currentTimeMillis();
		click(main, R.id.play_prompt_txt);
		Start.waitUntil(() -> shown(main, R.id.play_title), 2000);
		assertTrue(lines("src/main/assets/prompt.txt").contains(title.getText().toString()));
		assertFalse(prompt.isEnabled() || again.isEnabled() || shown(main, R.id.play_riffer_title));
		assertEquals(R.drawable.r_btn_disable, resourceShown(main, R.id.play_r_btn));
		assertEquals(R.raw.prompt, shadowOf(main.mplayer).getSourceResId());

		Start.waitUntil(() -> shown(main, R.id.play_riffer_title), 7000);
		assertTrue(System.currentTimeMillis() - clicked >= 5000);
		assertFalse(shown(main, R.id.play_title) || prompt.isEnabled());
		Start.waitUntil(prompt::isEnabled, 2000);
		assertTrue(again.isEnabled());
		assertEquals(R.drawable.menu_button_selector, resourceShown(main, R.id.play_r_btn));
	}

	@Test
	public void promptPoolShowsEveryPromptOnceBeforeAnyRepeats() throws Exception {
		mainActivity main = mainScreen();
		TextView title = main.findViewById(R.id.play_title);
		List<String> prompts = lines("src/main/assets/prompt.txt");
		for (int cycle = 0; cycle < 2; cycle++) {
			HashSet<String> shownPrompts = new HashSet<>();
			for (int i = 0; i < prompts.size(); i++) {
				title.setText("");
				click(main, R.id.play_prompt_txt);
				Start.waitUntil(() -> title.getText().length() > 0, 2000);
				shownPrompts.add(title.getText().toString());
			}
			assertEquals(new HashSet<>(prompts), shownPrompts);
		}
		// Lets every prompt's timer end on this screen.
		long last = System.currentTimeMillis();
		Start.waitUntil(() -> System.currentTimeMillis() - last > 6500, 8000);
	}

	@Test
	public void infoScreenOpensFromBothScreensWithItsSoundAndBackClosesIt() throws Exception {
		mainActivity main = mainScreen();
		click(main, R.id.play_info_txt);
		assertEquals(infoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.id.info_txt);
		infoActivity info = (infoActivity) Start.next(main);
		assertEquals(R.raw.info, shadowOf(info.mplayer).getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(info.mplayer).getState());
		assertPlaysAtTheRingLevel(info.mplayer);
		info.findViewById(R.id.info_back).performClick();
		assertTrue(info.isFinishing());
	}
}
