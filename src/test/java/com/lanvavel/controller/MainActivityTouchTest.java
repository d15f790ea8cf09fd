/*
 * Robolectric tests of how the character screen answers touches, run in native graphics mode.
 * tap() turns a point of the 1024x724 picture into view coordinates and sends a down and an up
 * event there; the test then idles 350 ms and uses shownAction to find the dialogue file's action
 * whose text is shown, comparing its picture and sound with what the screen shows and plays. Every
 * sound lasts SOUND_MS, after which the text hides and the default picture returns. Other tests
 * cover touches during an action, the text and touch settings, the four-tap easter egg, speaking
 * alone, and falling asleep and waking.
 */
package com.lanvavel.controller;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvavel.model.Action;

import lanvavel.dreamof.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.lanvavel.controller.MainActivityTest.picture;
import static com.lanvavel.controller.MainActivityTest.play;
import static com.lanvavel.controller.MainActivityTest.recordSounds;
import static com.lanvavel.controller.MainActivityTest.sensor;
import static com.lanvavel.controller.MainActivityTest.settings;
import static com.lanvavel.controller.MainActivityTest.shownText;
import static com.lanvavel.controller.MainActivityTest.sound;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Touches read the colour map's real pixels, so these run in native graphics mode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainActivityTouchTest {

	/**
	 * Every recorded sound lasts this long; idling for it lets an action end.
	 */
	private static final int SOUND_MS = 2000;
	private final List<DataSource> played = new ArrayList<DataSource>();

	@Before
	public void soundsLastTwoSeconds() {
		// The static flag is cleared so an earlier alarm cannot trigger a wake-up action.
		AlarmReceiverActivity.createWakeUpAction = false;
		recordSounds(played, SOUND_MS);
	}

	private static void idle(long millis) {
		// Moves the main looper's clock forward and runs every task due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Taps the place (x, y) of the 1024x724 picture, which is fitted into the view. */
	private static void tap(MainActivity main, int x, int y) {
		View picture = main.findViewById(R.id.background_image);
		// The picture is fitted by the smaller ratio: in an 800x480 view, 480/724 ≈ 0.663 against
		// 800/1024 ≈ 0.781, giving a picture about 679 wide and 60 left on each side.
		float scale = Math.min(picture.getWidth() / 1024f, picture.getHeight() / 724f);
		// With that fit, x 512 lands at about 60.5 + 339.4 ≈ 400; y needs no offset because the
		// height is filled.
		float viewX = (picture.getWidth() - 1024 * scale) / 2 + x * scale;
		float viewY = (picture.getHeight() - 724 * scale) / 2 + y * scale;
		long now = SystemClock.uptimeMillis();
		// Down and up share one time and one place, so they form a plain tap.
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, viewX, viewY, 0));
	}

	/** The action of that sensor whose text is shown, or null. */
	private static Action shownAction(MainActivity main, int rawId, String type) {
		for (Action action : sensor(rawId, type).getActionsList()) {
			// shownText may be null, and equals then fails, so null comes back when no text shows;
			// with two equal texts the first action wins.
			if (action.getMyText().equals(shownText(main))) {
				return action;
			}
		}
		return null;
	}

	private static int id(Class<?> type, String name) throws Exception {
		// Reads the named public static int field, so a name stored in a dialogue file maps to its
		// resource id; an unknown name throws NoSuchFieldException.
		return type.getField(name).getInt(null);
	}

	@Test
	public void eachZoneShowsItsTextPictureAndSoundThenTheDefaultPictureComesBack() throws Exception {
		MainActivity main = play("Nathaniel", false).get();
		String[] zones = { "LIPS", "FACE", "TORSE", "BED", "HAIR", "GLOBAL" };
		// Points in picture coordinates, one per zone in the same order.
		int[][] places = { { 512, 290 }, { 512, 220 }, { 512, 450 }, { 512, 660 }, { 512, 120 }, { 150, 300 } };

		for (int i = 0; i < zones.length; i++) {
			tap(main, places[i][0], places[i][1]);
			// Gives the screen time to show its answer to the tap.
			idle(350);

			Action action = shownAction(main, R.raw.nathaniel, zones[i]);
			assertNotNull(zones[i] + " shows " + shownText(main), action);
			assertEquals(id(R.drawable.class, action.getMyPictureUrl()), picture(main, R.id.background_image));
			assertEquals(sound(id(R.raw.class, action.getMySoundUrl())), played.get(played.size() - 1));

			// Once the sound has run its length the action ends.
			idle(SOUND_MS);
			assertNull(shownText(main));
			assertEquals(R.drawable.nathaniel_normal, picture(main, R.id.background_image));
		}
	}

	@Test
	public void touchesWhileAnActionPlaysAreIgnored() {
		MainActivity main = play("Castiel", true).get();
		tap(main, 512, 290);
		idle(350);
		String lips = shownText(main);

		// A second tap during the lips action, on the hair.
		tap(main, 512, 120);
		idle(350);

		assertNotNull(shownAction(main, R.raw.castiel_shirtless, "LIPS"));
		assertEquals(lips, shownText(main));
	}

	@Test
	public void settingsHideTheTextOrSilenceTouches() {
		settings().putBoolean("showText", false).commit();
		ActivityController<MainActivity> controller = play("Lysandre", false);
		MainActivity main = controller.get();
		tap(main, 512, 450);
		idle(350);
		assertNull(shownText(main));
		// With the text hidden the touch still changes the picture.
		assertTrue(picture(main, R.id.background_image) != R.drawable.lysandre_normal);
		idle(SOUND_MS);

		settings().putBoolean("showText", true).putBoolean("speakWhenTouch", false).commit();
		// The restart makes the screen read the changed settings.
		controller.pause().stop().restart().start().resume();
		int heard = played.size();
		tap(main, 512, 450);
		idle(350);
		assertNull(shownText(main));
		assertEquals(R.drawable.lysandre_normal, picture(main, R.id.background_image));
		// No new sound was played, so the touch was fully ignored.
		assertEquals(heard, played.size());
	}

	@Test
	public void fourQuickTapsShowTheEasterEggForASecond() {
		MainActivity main = play("Nathaniel", false).get();

		// The four taps come without idling, at one clock time.
		for (int i = 0; i < 4; i++) {
			tap(main, 512, 450);
		}
		idle(350);

		assertEquals(View.VISIBLE, main.findViewById(R.id.easterEgg).getVisibility());
		assertEquals(sound(R.raw.toasty), played.get(played.size() - 1));
		assertNull(shownText(main));
		idle(1000);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.easterEgg).getVisibility());
	}

	@Test
	public void heSpeaksByHimselfAfterTenToFortyFourMinutesOnlyWhenAllowed() throws Exception {
		// A two-hour sleep delay keeps him awake through the 45 minutes watched here.
		settings().putInt("characSleepHour", 2).commit();
		List<DataSource> globalSounds = new ArrayList<DataSource>();
		for (Action action : sensor(R.raw.nathaniel, "GLOBAL").getActionsList()) {
			globalSounds.add(sound(id(R.raw.class, action.getMySoundUrl())));
		}
		ActivityController<MainActivity> controller = play("Nathaniel", false);

		// Ten minutes less one second: nothing may have been said yet.
		idle(Duration.ofMinutes(10).toMillis() - 1000);
		assertTrue(played.isEmpty());
		// By 44 minutes 59 seconds he has spoken at least once, and only sounds from GLOBAL.
		idle(Duration.ofMinutes(35).toMillis());
		assertTrue(played.size() >= 1);
		assertTrue(globalSounds.containsAll(played));

		controller.pause().stop().destroy();
		played.clear();
		settings().putBoolean("speakByHimself", false).commit();
		play("Nathaniel", false);
		// With speakByHimself off, 45 minutes pass in silence.
		idle(Duration.ofMinutes(45).toMillis());
		assertTrue(played.isEmpty());
	}

	@Test
	public void heFallsAsleepAfterTheDelayAndATouchWakesHimUp() {
		// Asleep after one minute; speaking alone is turned off so no sound mixes in.
		settings().putInt("characSleepHour", 0).putInt("characSleepMinute", 1).putBoolean("speakByHimself", false).commit();
		MainActivity main = play("Castiel", false).get();

		// 61 seconds passes the 60-second delay.
		idle(61 * 1000);
		assertEquals(R.drawable.castiel_dormir_normal, picture(main, R.id.background_image));

		tap(main, 512, 120);
		idle(350);
		// A tap on the hair of the sleeping character gives a WAKEUP action instead of a HAIR one.
		assertNotNull(shownAction(main, R.raw.castiel, "WAKEUP"));
		idle(SOUND_MS);
		assertEquals(R.drawable.castiel_normal, picture(main, R.id.background_image));

		tap(main, 512, 120);
		idle(350);
		// Once awake, the same place gives its own zone's action.
		assertNotNull(shownAction(main, R.raw.castiel, "HAIR"));
	}
}
