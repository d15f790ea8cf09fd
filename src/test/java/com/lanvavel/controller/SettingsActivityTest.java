/*
 * Robolectric tests of the settings screen against the settingsPrefs file the character screen
 * reads. open builds the activity without an intent and idles; assertShows compares the two time
 * buttons' texts and four toggles' states; pick drives the time picker a button opens and confirms
 * it. Normal screens use the relative layout and "large" screens the scroll layout. Times are
 * saved when the picker is confirmed, switches only when the screen is left, and the exit button
 * brings the menu back and finishes.
 */
package com.lanvavel.controller;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ToggleButton;

import lanvavel.dreamof.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	private static SharedPreferences prefs() {
		// The same file name MainActivityTest uses for the screens' settings.
		return RuntimeEnvironment.getApplication().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
	}

	private static ActivityController<SettingsActivity> open() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	private static String text(Activity activity, int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	private static boolean checked(Activity activity, int id) {
		return ((ToggleButton) activity.findViewById(id)).isChecked();
	}

	/**
	 * Parameters in screen order: alarm time, sleep delay, then the music, text, speak-alone and
	 * speak-when-touched toggles.
	 */
	private static void assertShows(Activity settings, String alarm, String sleep, boolean music, boolean text,
			boolean alone, boolean touch) {
		assertEquals(alarm, text(settings, R.id.alarm_time_choice));
		assertEquals(sleep, text(settings, R.id.time_to_sleep));
		assertEquals(music, checked(settings, R.id.alarm_music_choice));
		assertEquals(text, checked(settings, R.id.show_text_choice));
		assertEquals(alone, checked(settings, R.id.speak_alone_choice));
		assertEquals(touch, checked(settings, R.id.speak_when_touch_choice));
	}

	/** Opens the picker behind a button, picks a time and confirms it. */
	private static void pick(Activity activity, int buttonId, int hour, int minute) {
		activity.findViewById(buttonId).performClick();
		// The picker is the latest dialog, which holds only when the click opened it.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hour, minute);
		// Confirming runs the picker's listener, which shows and saves the time.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void normalScreenShowsTheSavedSettings() {
		// Every setting is saved before the screen opens, so nothing here is a default.
		prefs().edit().putInt("alarmTimeHour", 6).putInt("alarmTimeMinute", 30).putInt("characSleepHour", 1)
				.putInt("characSleepMinute", 5).putBoolean("musicAlarm", false).putBoolean("showText", true)
				.putBoolean("speakByHimself", false).putBoolean("speakWhenTouch", true).commit();

		SettingsActivity settings = open().get();

		// A normal screen uses the relative layout and has no scroll layout.
		assertNotNull(settings.findViewById(R.id.layoutRelative));
		assertNull(settings.findViewById(R.id.layoutScroll));
		assertTrue(settings.findViewById(R.id.layoutRelative).getBackground() instanceof BitmapDrawable);
		// Saved times show as HH:mm.
		assertShows(settings, "06:30", "01:05", false, true, false, true);
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenShowsTheDefaultsInItsScrollLayout() {
		SettingsActivity settings = open().get();

		assertNotNull(settings.findViewById(R.id.layoutScroll));
		assertTrue(settings.findViewById(R.id.layoutScroll).getBackground() instanceof BitmapDrawable);
		// With nothing saved the screen shows an 08:00 alarm, a 15-minute sleep delay and every
		// toggle on.
		assertShows(settings, "08:00", "00:15", true, true, true, true);
	}

	@Test
	public void alarmTimePickerSavesAndShowsTheTime() {
		SettingsActivity settings = open().get();

		pick(settings, R.id.alarm_time_choice, 6, 45);

		// After a pick the time shows with spaces around the colon, unlike the "06:30" form read
		// at start.
		assertEquals("06 : 45", text(settings, R.id.alarm_time_choice));
		assertEquals(6, prefs().getInt("alarmTimeHour", -1));
		assertEquals(45, prefs().getInt("alarmTimeMinute", -1));
		assertEquals("00:15", text(settings, R.id.time_to_sleep));
	}

	@Test
	@Config(qualifiers = "large")
	public void sleepDelayPickerSavesAndShowsTheDelay() {
		SettingsActivity settings = open().get();

		pick(settings, R.id.time_to_sleep, 0, 40);

		assertEquals("00 : 40", text(settings, R.id.time_to_sleep));
		assertEquals(0, prefs().getInt("characSleepHour", -1));
		assertEquals(40, prefs().getInt("characSleepMinute", -1));
		// Picking the sleep delay saves only its own keys.
		assertFalse(prefs().contains("alarmTimeHour"));
	}

	@Test
	public void switchesAreSavedWhenTheScreenIsLeft() {
		ActivityController<SettingsActivity> controller = open();
		SettingsActivity settings = controller.get();
		settings.findViewById(R.id.alarm_music_choice).performClick();
		settings.findViewById(R.id.speak_when_touch_choice).performClick();
		// Music and speak-when-touched are turned off, but nothing is saved yet.
		assertFalse(prefs().contains("musicAlarm"));

		controller.pause().stop().destroy();

		// Leaving saves all four switches, the untouched ones too.
		assertFalse(prefs().getBoolean("musicAlarm", true));
		assertTrue(prefs().getBoolean("showText", false));
		assertTrue(prefs().getBoolean("speakByHimself", false));
		assertFalse(prefs().getBoolean("speakWhenTouch", true));
	}

	@Test
	@Config(qualifiers = "large")
	public void reopenedLargeScreenStillHasItsPictures() {
		// A first screen is opened and destroyed before the one checked.
		open().pause().stop().destroy();

		SettingsActivity settings = open().get();

		// The background bitmaps of the three views are still usable on the second screen.
		for (int id : new int[] { R.id.alarm, R.id.boy_settings, R.id.voice }) {
			assertFalse(((BitmapDrawable) settings.findViewById(id).getBackground()).getBitmap().isRecycled());
		}
	}

	@Test
	@Config(qualifiers = "large")
	public void exitButtonBringsTheMenuBackAndCloses() {
		ActivityController<SettingsActivity> controller = open();
		SettingsActivity settings = controller.get();

		settings.findViewById(R.id.exit).performClick();

		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), started.getComponent().getClassName());
		// Equality means REORDER_TO_FRONT is the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
		assertTrue(settings.isFinishing());
		controller.pause().stop().destroy();
	}
}
