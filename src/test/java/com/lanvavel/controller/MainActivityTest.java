/*
 * Robolectric tests of the character screen, plus static helpers that the alarm and touch tests
 * import. The helpers build the intent the menu sends, edit the saved settings, start the screen,
 * and read back the resource a picture was decoded from, the text shown, a dialogue file's sensors
 * through the app's NpcModel, the sounds played through ShadowMediaPlayer and the alarms held by
 * the shadow AlarmManager. The tests check the opening picture, label and scheduled alarm,
 * reloading for another character, cancelling on leaving, replacing timers on a restart and
 * recovering when a sound fails.
 */
package com.lanvavel.controller;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvavel.model.Action;
import com.lanvavel.model.NpcModel;
import com.lanvavel.model.Sensor;

import lanvavel.dreamof.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainActivityTest {

	@Before
	public void noAlarmHasRung() {
		// The flag is static, so it is cleared to keep an alarm set by an earlier test from waking
		// the character.
		AlarmReceiverActivity.createWakeUpAction = false;
	}

	/** The intent the menu's sleep button sends. */
	static Intent playIntent(String characterName, boolean isNaked) {
		// The extras and the REORDER_TO_FRONT flag match what MenuActivityTest checks on the
		// intent the sleep button starts.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("characterName", characterName);
		intent.putExtra("isNaked", isNaked);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	/** The settings screen's saved settings, to change before a screen reads them. */
	static SharedPreferences.Editor settings() {
		// The same file SettingsActivityTest reads; callers must commit before the screen is set
		// up, since it reads the values when it starts.
		return RuntimeEnvironment.getApplication().getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE).edit();
	}

	static ActivityController<MainActivity> play(String characterName, boolean isNaked) {
		// setup() runs the activity through create, start and resume and makes it visible.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, playIntent(characterName, isNaked)).setup();
		// Runs the work the screen posted while starting.
		shadowOf(Looper.getMainLooper()).idle();
		// Gives the window focus, as a device does once the screen shows.
		controller.windowFocusChanged(true);
		return controller;
	}

	static int picture(MainActivity main, int id) {
		// Only works when the ImageView holds a BitmapDrawable; the shadow bitmap reports the
		// resource id it was decoded from.
		return shadowOf(((BitmapDrawable) ((ImageView) main.findViewById(id)).getDrawable()).getBitmap()).getCreatedFromResId();
	}

	static String shownText(MainActivity main) {
		TextView text = (TextView) main.findViewById(R.id.display_text);
		// A hidden text gives null, so tests can assert that nothing is shown whatever text is
		// left in the view.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
	}

	/** One sensor of a dialogue file, read with the app's own model. */
	static Sensor sensor(int rawId, String type) {
		NpcModel model = new NpcModel();
		// Parses the whole raw JSON resource, then picks the sensor whose type matches, for
		// example WAKEUP or LIPS.
		model.parseJsonObject(RuntimeEnvironment.getApplication().getResources().openRawResource(rawId));
		return model.getSensorByType(type);
	}

	static List<String> texts(int rawId, String type) {
		List<String> texts = new ArrayList<String>();
		// Texts are kept in the file's order of actions.
		for (Action action : sensor(rawId, type).getActionsList()) {
			texts.add(action.getMyText());
		}
		return texts;
	}

	/** Gives every sound a duration and records, in order, the sounds that are played. */
	static void recordSounds(List<DataSource> played, int durationMillis) {
		// The shadow player asks this provider for each source it prepares, so each prepared sound
		// is recorded in order; MediaInfo takes the duration and a preparation delay of zero.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(durationMillis, 0);
		});
	}

	static DataSource sound(int rawId) {
		// Equality with the recorded sources holds only when the app builds the very same URI
		// string for its sounds.
		return DataSource.toDataSource("android.resource://lanvavel.dreamof/" + rawId);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void opensWithHisPictureTheAlarmLabelAndSchedulesTheAlarm() {
		// Alarm at 06:05 with music off, saved before the screen opens.
		settings().putInt("alarmTimeHour", 6).putInt("alarmTimeMinute", 5).putBoolean("musicAlarm", false).commit();

		MainActivity main = play("Nathaniel", false).get();

		assertEquals(R.drawable.nathaniel_normal, picture(main, R.id.background_image));
		assertEquals(R.drawable.color_nathaniel, picture(main, R.id.color_image));
		assertEquals("  |  Réveil à 06:05", ((TextView) main.findViewById(R.id.alarm_time)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.clock).getVisibility());
		// 800x480: the picture is fitted to the height, 679 px wide, 60 px left on each side
		assertEquals(60, ((RelativeLayout.LayoutParams) main.findViewById(R.id.clock).getLayoutParams()).leftMargin);
		assertEquals(60, ((RelativeLayout.LayoutParams) main.findViewById(R.id.back_to_menu).getLayoutParams()).rightMargin);

		// The next 06:05 must lie within 24 hours: at 07:00 it is tomorrow, 23 h 05 later; at
		// 05:00 it is 1 h 05 later.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		Calendar ring = Calendar.getInstance();
		ring.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(6, ring.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, ring.get(Calendar.MINUTE));
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 24 * 3600 * 1000L);
		Intent ringing = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiverActivity.class.getName(), ringing.getComponent().getClassName());
		// The default is true, so false can only come from the saved music setting.
		assertFalse(ringing.getBooleanExtra("playMusic", true));
	}

	@Test
	public void anotherCharacterOrVersionReadsHisFileAgain() {
		// A provider is installed so that MediaPlayer.create can find the wake-up sound; the
		// recorded list itself is not checked.
		recordSounds(new ArrayList<DataSource>(), 2000);
		ActivityController<MainActivity> controller = play("Nathaniel", false);

		controller.pause().stop();
		// The new intent arrives while the screen is stopped, as when the menu brings the existing
		// screen to the front for another version.
		controller.newIntent(playIntent("Castiel", true));
		controller.restart().start();
		// Set after start but before resume, so the resume sees that an alarm has rung and plays a
		// wake-up action from the newly read file.
		AlarmReceiverActivity.createWakeUpAction = true;
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();

		MainActivity main = controller.get();
		assertTrue(texts(R.raw.castiel_shirtless, "WAKEUP").contains(shownText(main)));
		// Either of the two sleeping-smile pictures can be chosen, so the id must match one side
		// of the regular expression.
		assertTrue(String.valueOf(picture(main, R.id.background_image)).matches(
				R.drawable.castiel_dormir_sourire_shirtless + "|" + R.drawable.castiel_dormir_rouge_sourire_shirtless));
		assertEquals(R.drawable.color_castiel, picture(main, R.id.color_image));
	}

	@Test
	public void backToMenuCancelsTheTimersAndTheAlarm() {
		MainActivity main = play("Lysandre", false).get();
		// Opening the screen schedules exactly one alarm.
		assertEquals(1, alarms().getScheduledAlarms().size());

		main.findViewById(R.id.back_to_menu).performClick();

		assertTrue(alarms().getScheduledAlarms().isEmpty());
		Intent menu = shadowOf(main).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		// Equality means no flag other than REORDER_TO_FRONT is set.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, menu.getFlags());
		// neither the sleep delay (15 min) nor the speak-alone timer (at most 44 min) goes off
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50));
		// After 50 minutes the picture is still the default one and no text shows, so no timer
		// ran.
		assertEquals(R.drawable.lysandre_normal, picture(main, R.id.background_image));
		assertEquals(null, shownText(main));
	}

	@Test
	public void leavingTheScreenCancelsTheAlarm() {
		ActivityController<MainActivity> controller = play("Castiel", false);

		// Destroying the screen, and not only the back button, removes the alarm.
		controller.pause().stop().destroy();

		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void startingAgainReplacesTheTimersInsteadOfAddingSome() {
		// The character falls asleep one minute after a start.
		settings().putInt("characSleepHour", 0).putInt("characSleepMinute", 1).commit();
		ActivityController<MainActivity> controller = play("Lysandre", false);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// At 70 seconds after the first start but 30 after the restart he is still awake, so the
		// first start's sleep timer was replaced.
		assertEquals(R.drawable.lysandre_normal, picture(controller.get(), R.id.background_image));

		controller.pause().stop().destroy();
		// no timer of the first start goes off on the closed screen
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(50));
	}

	@Test
	public void anActionWhoseSoundFailsStillGivesTheScreenBack() {
		// no sound is known to the player here, so MediaPlayer.create fails
		ActivityController<MainActivity> controller = play("Nathaniel", false);
		controller.pause();
		// The flag is set between pause and resume, so the resume plays the wake-up action whose
		// sound cannot be created.
		AlarmReceiverActivity.createWakeUpAction = true;
		controller.resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(null, shownText(controller.get()));
		assertEquals(R.drawable.nathaniel_normal, picture(controller.get(), R.id.background_image));
		// The blocked flag is cleared, so touches are taken again after the failed action.
		assertFalse(MainActivity.blocked);
	}
}
