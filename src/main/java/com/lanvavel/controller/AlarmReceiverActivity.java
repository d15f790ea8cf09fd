/*
 * Shows an alarm screen that vibrates and, unless told not to, plays a sound, with a dialog
 * offering a five-minute snooze or quitting. onResume rings unless a snooze timer is pending;
 * wakeUp starts vibration and music, and stopAlarm releases them and cancels the timer. The
 * player, vibrator, timer and alreadyAwake flag are static, so every instance of this activity
 * shares them. MainActivity.blocked is set true while ringing and cleared on each pause.
 */
package com.lanvavel.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import lanvavel.dreamof.R;

import com.google.analytics.tracking.android.EasyTracker;

public class AlarmReceiverActivity extends Activity {

	/**
	 * Set true on every pause; nothing in this class reads it.
	 */
	public static boolean createWakeUpAction = false;
	/**
	 * Guards wakeUp so a second ring before stopAlarm does not start a second vibration or player.
	 */
	private static boolean alreadyAwake = false;

	private static MediaPlayer mediaPlayer;
	private static Vibrator vibrator;
	private static CountDownTimer cdt;

	private boolean playMusic;
	private Button stopButton;
	private AlertDialog alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm);

		stopButton = (Button) findViewById(R.id.stopAlarm);

		Intent intent = getIntent();

		if (intent != null) {
			// Defaults to true when the extra is absent; with a null intent playMusic keeps its
			// field default, false.
			playMusic = intent.getBooleanExtra("playMusic", true);
		}

		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopAlarm();
				finish();
			}
		});

		/* --- Création des dialogues --- */
		createAlertDialog();
	}

	@Override
	protected void onStart() {
		super.onStart();

		EasyTracker.getInstance().setContext(this);
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// While a snooze waits, its timer rings again, not the return to the screen
		if (cdt == null)
			ringAlarm();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// onResume shows the dialog again through ringAlarm when no snooze is pending.
		if (alertDialog.isShowing())
			alertDialog.dismiss();

		createWakeUpAction = true;
		MainActivity.blocked = false;
	}

	@Override
	protected void onStop() {
		super.onStop();

		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		stopAlarm();
	}

	private void ringAlarm() {
		wakeUp();
		alertDialog.show();

	}

	private void wakeUp() {
		if (!alreadyAwake) {
			MainActivity.blocked = true;
			alreadyAwake = true;

			/* Avertissement sonor et vibreur */
			try {

				// Gestion du vibreur
				if (getSystemService(Context.VIBRATOR_SERVICE) != null) {
					vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Pattern is 0 ms off, 1000 on, 500 off, 1000 on, 2000 off; repeat index 0
					// loops the whole pattern until cancel() in stopAlarm.
					vibrator.vibrate(new long[] { 0, 1000, 500, 1000, 2000 }, 0);
				}

				// Gestion de la musique
				if (playMusic) {
					// The sound is not looped, so it plays once; if create returns null, start
					// throws and the catch below swallows it, leaving the vibration running.
					mediaPlayer = MediaPlayer.create(this, R.raw.music_wakeup);
					mediaPlayer.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void prepareNextAlarm() {
		if (cdt != null)
			cdt.cancel();

		// 5 min
		cdt = new CountDownTimer(300000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				// Cleared before ringing so onResume and stopAlarm do not act on a timer that has
				// already finished.
				cdt = null;
				ringAlarm();
			}
		};

		cdt.start();
	}

	private void stopAlarm() {
		/* Son */
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
		
		if (cdt != null) {
			cdt.cancel();
			cdt = null;
		}

		// Reset so the next ringAlarm starts vibration and sound again.
		alreadyAwake = false;
	}

	private void createAlertDialog() {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

		alertBuilder.setTitle("Alarme").setMessage("Debout !")
				.setNegativeButton("Répéter dans 5 minutes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// stopAlarm must run first: it nulls cdt and clears alreadyAwake, and
						// calling it after prepareNextAlarm would cancel the new snooze timer.
						stopAlarm();
						prepareNextAlarm();
						alertDialog.dismiss();
					}
				}).setPositiveButton("Quitter", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopAlarm();
						finish();
					}
				});

		alertDialog = alertBuilder.create();
	}

}
