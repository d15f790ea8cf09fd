/*
 * Robolectric tests of the alarm screen, built on the static helpers of MainActivityTest. Each
 * test calls ring(), which saves the music setting, opens Nathaniel's character screen, fires the
 * alarm that screen scheduled in the shadow AlarmManager, and builds AlarmReceiverActivity from
 * the intent that firing started. Before each test the static wake-up flag is cleared and every
 * sound is given a two-second length and recorded in played. After each test the alarm controller
 * is torn down, so each test has to ring at least once or that step has no controller to close.
 */
package com.lanvavel.controller;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import lanvavel.dreamof.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.lanvavel.controller.MainActivityTest.alarms;
import static com.lanvavel.controller.MainActivityTest.play;
import static com.lanvavel.controller.MainActivityTest.recordSounds;
import static com.lanvavel.controller.MainActivityTest.settings;
import static com.lanvavel.controller.MainActivityTest.shownText;
import static com.lanvavel.controller.MainActivityTest.sound;
import static com.lanvavel.controller.MainActivityTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AlarmReceiverActivityTest {

	/**
	 * Built from the same resource URI form the app plays, so it can be compared for equality with
	 * the recorded sources.
	 */
	private static final DataSource WAKE_UP_MUSIC = sound(R.raw.music_wakeup);
	/**
	 * Filled in play order by the media info provider that recordSounds installs; JUnit makes a
	 * fresh instance, and so a fresh list, for every test.
	 */
	private final List<DataSource> played = new ArrayList<DataSource>();
	/**
	 * Kept so a test can bring the character screen back once the alarm screen is left.
	 */
	private ActivityController<MainActivity> character;
	private ActivityController<AlarmReceiverActivity> alarm;

	@Before
	public void soundsLastTwoSeconds() {
		// The flag is static and outlives a test, so a value left by an earlier test would make
		// the character wake up at once.
		AlarmReceiverActivity.createWakeUpAction = false;
		recordSounds(played, 2000);
	}

	@After
	public void closeTheAlarm() {
		alarm.pause().stop().destroy();
	}

	/** Opens the character screen, then lets the alarm it schedules go off. */
	private AlarmReceiverActivity ring(boolean playMusic) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Committed before the character screen opens, because that screen reads it when it
		// schedules the alarm and puts it into the alarm's intent.
		settings().putBoolean("musicAlarm", playMusic).commit();
		character = play("Nathaniel", false);
		// Sends the scheduled PendingIntent, which starts an activity that the shadow application
		// only records.
		alarms().getNextScheduledAlarm().operation.send();
		Intent ringing = shadowOf(app).getNextStartedActivity();
		// The character screen goes to the background as it would under the alarm screen; it stays
		// alive so it can be restarted later.
		character.pause().stop();
		alarm = Robolectric.buildActivity(AlarmReceiverActivity.class, ringing).setup();
		// Runs the posted work, such as showing the dialog and starting the vibration.
		shadowOf(Looper.getMainLooper()).idle();
		return alarm.get();
	}

	private static ShadowVibrator vibrator() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
	}

	private static void press(View button) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void assertRinging() {
		assertTrue(vibrator().isVibrating());
		// Vibrator patterns alternate off and on times: no delay, 1 s on, 0.5 s off, 1 s on, 2 s
		// off.
		assertArrayEquals(new long[] { 0, 1000, 500, 1000, 2000 }, vibrator().getPattern());
		assertTrue(dialog().isShowing());
	}

	@Test
	public void ringsVibratesPlaysTheMusicAndAsksToGetUp() throws Exception {
		ring(true);

		assertRinging();
		assertEquals("Alarme", shadowOf(dialog()).getTitle().toString());
		assertEquals("Debout !", shadowOf(dialog()).getMessage().toString());
		// The last sound is checked because the character screen may have played sounds before the
		// alarm rang.
		assertEquals(WAKE_UP_MUSIC, played.get(played.size() - 1));
	}

	@Test
	public void ringsWithoutMusicWhenTheSettingIsOff() throws Exception {
		ring(false);

		assertRinging();
		assertFalse(played.contains(WAKE_UP_MUSIC));
	}

	@Test
	public void snoozeStopsAndRingsAgainFiveMinutesLater() throws Exception {
		ring(true);
		// Cleared so that only sounds played after the snooze are seen.
		played.clear();

		// The negative button is the snooze.
		press(dialog().getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(vibrator().isVibrating());
		assertFalse(dialog().isShowing());
		// the screen goes off and on: the snooze still waits
		alarm.pause().stop().restart().start().resume();
		assertFalse(vibrator().isVibrating());
		assertFalse(dialog().isShowing());
		assertTrue(played.isEmpty());

		// Four minutes 58 seconds after the snooze it is still silent; three seconds more passes
		// the five-minute mark, at 5:01.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusSeconds(2));
		assertFalse(vibrator().isVibrating());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertRinging();
		assertEquals(WAKE_UP_MUSIC, played.get(played.size() - 1));
	}

	@Test
	public void quitAndTheStopButtonStopTheAlarmAndCloseTheScreen() throws Exception {
		AlarmReceiverActivity ringing = ring(true);
		// The positive button quits.
		press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertFalse(vibrator().isVibrating());
		assertTrue(ringing.isFinishing());
		// Closes the first alarm here because ring() reassigns alarm, and the closing step after
		// the test only reaches the second one.
		closeTheAlarm();

		ringing = ring(true);
		assertEquals(ringing.getString(R.string.stop_alarm), ((TextView) ringing.findViewById(R.id.stopAlarm)).getText().toString());
		press(ringing.findViewById(R.id.stopAlarm));
		assertFalse(vibrator().isVibrating());
		assertTrue(ringing.isFinishing());
	}

	@Test
	public void leavingTheAlarmMakesTheCharacterWakeUp() throws Exception {
		ring(true);

		press(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
		// The alarm screen leaves the foreground before the character screen comes back, as on a
		// device.
		alarm.pause();
		character.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(texts(R.raw.nathaniel, "WAKEUP").contains(shownText(character.get())));
		// The character screen clears the flag once it has acted on it.
		assertFalse(AlarmReceiverActivity.createWakeUpAction);
	}
}
