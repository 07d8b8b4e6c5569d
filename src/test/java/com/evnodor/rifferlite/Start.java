package com.evnodor.rifferlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does a phone launcher's part under Robolectric, the app's host here. It opens the
 * launcher activity named in the manifest, lets the main looper and the background work run until
 * that screen asks for the next one, starts it and prints the texts it shows. Run it with the
 * backend stand-in running: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Activity splash = launch();
		Activity next = next(splash);
		System.out.println("== " + next.getClass().getSimpleName());
		for (String text : shownTexts(next.getWindow().getDecorView())) {
			System.out.println(text);
		}
	}

	/** Registers the raw sounds with the media shadow, then creates the launcher activity. */
	static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (int sound : new int[] { R.raw.info, R.raw.long_crush, R.raw.prompt }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
					+ context.getPackageName() + "/" + sound), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		return start(launcher);
	}

	/** Runs the main looper and the background work until from asks for its next activity. */
	static Activity next(Activity from) throws Exception {
		waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000);
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Idles the main looper, letting background work go on, until the condition holds. */
	static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static List<String> shownTexts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
