/*
 * Shows and stores the user's settings: an alarm time, a time before sleeping and four on/off
 * toggles. onCreate picks a layout by screen size, and every later method branches on which root
 * view that layout provides. Each onStart reloads the settings model, sets a display-sized
 * background bitmap through an AsyncTask and fills the controls. Once the window has focus, the
 * controls are placed in proportion to the heights of the layout's pictures. Picked times are
 * written to "settingsPrefs" at once, toggles are written in onPause, and onStop recycles the
 * background that the next onStart rebuilds.
 */
package com.lanvavel.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import lanvavel.dreamof.R;

import com.lanvavel.model.SettingsModel;
import com.lanvavel.utils.BitmapManager;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.concurrent.ExecutionException;

/**
 * Built through the Android lifecycle: onCreate once, then onStart/onStop and onPause for each
 * time the screen is shown and hidden, and onDestroy at the end.
 */
public class SettingsActivity extends Activity{

	/**
	 * Only one of scrollLayout and relativeLayout is set in onCreate; the other stays null, and
	 * onStop and onPostExecute test scrollLayout for null to tell the layouts apart.
	 */
	private ScrollView scrollLayout;
	private RelativeLayout relativeLayout;
	private Button alarmTime, timeToSleep;
	private ToggleButton musicAlarm, showText, speakByHimself, speakWhenTouch;
	private ImageButton	backToMenu;

	/**
	 * These ids link showDialog, onCreateDialog and updateTimeDisplay, so they must stay distinct.
	 */
	public static final int TIME_ALARM_DIALOG_ID = 0, TIME_SLEEP_DIALOG_ID = 1;
	/**
	 * Shared scratch values: onCreateDialog seeds them from preferences, the time listeners
	 * overwrite them, and updateTimeDisplay reads them to show and store the pick.
	 */
	private int myHour, myMinute;
	private SettingsModel mySettings;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Masking screenLayout leaves the size class, and the comparison is true for the large and
		// xlarge classes only.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE){
			//Large screen or bigger
			setContentView(R.layout.settings);
		}
		else{
			setContentView(R.layout.settingsother);	
		}
		//Main layout buttons
		alarmTime = (Button) findViewById(R.id.alarm_time_choice);
		timeToSleep = (Button) findViewById(R.id.time_to_sleep);
		musicAlarm = (ToggleButton) findViewById(R.id.alarm_music_choice);
		showText = (ToggleButton) findViewById(R.id.show_text_choice);
		speakByHimself = (ToggleButton) findViewById(R.id.speak_alone_choice);
		speakWhenTouch = (ToggleButton) findViewById(R.id.speak_when_touch_choice);
		backToMenu = (ImageButton) findViewById(R.id.exit);

		//Background
		if (findViewById(R.id.layoutScroll) != null){//Big layout (>= large layout)
			// layoutScroll is present only in the large-screen layout, so finding it also tells
			// which layout was inflated.
			scrollLayout = (ScrollView) findViewById(R.id.layoutScroll);				
		}else{//Other layout (< large layout)
			relativeLayout = (RelativeLayout) findViewById(R.id.layoutRelative);	
		}

		alarmTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// The platform calls onCreateDialog only the first time an id is shown and then
				// reuses that dialog, so preferences are read once per id for each activity
				// instance.
				showDialog(TIME_ALARM_DIALOG_ID);
			}
		});	

		timeToSleep.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				showDialog(TIME_SLEEP_DIALOG_ID);
			}
		});	

		backToMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// REORDER_TO_FRONT brings an existing MenuActivity to the top instead of stacking
				// a new one, and finish() then takes this screen off the back stack.
				Intent intentLeave = new Intent(SettingsActivity.this,MenuActivity.class);
				intentLeave.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intentLeave);
				finish();
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().setContext(this);
		// Paired with activityStop at the end of onStop.
		EasyTracker.getInstance().activityStart(this);
		
		// Load the settings object
		if (mySettings == null) {
			// It was never loaded
			mySettings = new SettingsModel();
		}

		// Load user's settings
		mySettings.loadUserSettings(mySettings, this);

		try {
			// get() blocks until doInBackground has returned, but onPostExecute, which sets the
			// background, is posted to the main thread and runs only after onStart has returned.
			new GetDefaultImageBackground().execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		// Update everything !
		updateAllDisplay();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Need to save settings
		SharedPreferences settingsPreferences = this.getSharedPreferences("settingsPrefs", Activity.MODE_PRIVATE);
		// Only the four toggle states are saved here; the two times are saved when they are
		// picked.
		SharedPreferences.Editor editor = settingsPreferences.edit();
		// Store booleans
		editor.putBoolean("speakByHimself", speakByHimself.isChecked());
		editor.putBoolean("musicAlarm", musicAlarm.isChecked());
		editor.putBoolean("speakWhenTouch", speakWhenTouch.isChecked());
		editor.putBoolean("showText", showText.isChecked());				
		// Commit all modifications
		editor.commit();
	}
		
	@Override
	@SuppressLint("NewApi")
	protected void onStop() {
		super.onStop();
		BitmapDrawable dw;
		Bitmap bmpold;
		// Used to choose between setBackground, available from JELLY_BEAN, and the older
		// setBackgroundDrawable.
		int sdk = android.os.Build.VERSION.SDK_INT;

		if(scrollLayout != null){//Big layout
			// The cast relies on the background being the BitmapDrawable set by onPostExecute; a
			// null background is skipped.
			dw = (BitmapDrawable) scrollLayout.getBackground();
			if(dw != null){
				bmpold = dw.getBitmap();
				if (bmpold != null){
					// Recycling frees the bitmap's pixel memory at once instead of waiting for
					// garbage collection.
					bmpold.recycle();
				}
			}
			if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				// Clearing the background after recycling leaves the view without a reference to
				// the freed bitmap until onStart sets a new one.
				scrollLayout.setBackgroundDrawable(null);
			} else {
				scrollLayout.setBackground(null);
			}
		}else{	//Other layout android
			dw = (BitmapDrawable) relativeLayout.getBackground();
			if(dw != null){
				bmpold = dw.getBitmap();
				if (bmpold != null){
					bmpold.recycle();
				}
			}
			if(sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
				relativeLayout.setBackgroundDrawable(null);
			} else {
				relativeLayout.setBackground(null);
			}
		}
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BitmapDrawable dw;
		// Drops the model, so a later onStart on a new instance builds and loads a fresh one.
		mySettings = null;
		// The layout's pictures come from the resource cache, which hands the same bitmaps to the
		// next inflation of this screen, so they are only unhooked here, never recycled.

		if(scrollLayout != null){//Big layout
			//Alarm setting
			ImageView imageAlarm = (ImageView) findViewById(R.id.alarm);
			// Each picture differs by layout, so only the ids of the inflated layout are looked
			// up; a null background is skipped.
			dw = (BitmapDrawable) imageAlarm.getBackground();
			if(dw != null){
				// With the callback cleared, the drawable no longer points back at this activity's
				// view.
				dw.setCallback(null);
			}
			//Sleep setting
			ImageView boyImage = (ImageView) findViewById(R.id.boy_settings);
			dw = (BitmapDrawable) boyImage.getBackground();
			if(dw != null){
				dw.setCallback(null);
			}
			//Voice setting
			ImageView imageVoice = (ImageView) findViewById(R.id.voice);
			dw = (BitmapDrawable) imageVoice.getBackground();
			if(dw != null){
				dw.setCallback(null);
			}			
		}else{//Other layout android
			//Background image android
			ImageView background = (ImageView) findViewById(R.id.background_image);
			dw = (BitmapDrawable) background.getBackground();
			if(dw != null){
				dw.setCallback(null);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Views have real heights only after layout, which is done by the time the window gains
		// focus; the positions are recomputed on each gain of focus.
		if (hasFocus) {
			if(findViewById(R.id.layoutScroll) != null){//The screen is large layout greater than normal
				ImageView background = (ImageView) findViewById(R.id.alarm);

				//General alarm setting				
				RelativeLayout.LayoutParams parametersButton = (android.widget.RelativeLayout.LayoutParams) alarmTime.getLayoutParams(); 
				// Top margins are fractions of the alarm picture's height; with a height of 1000,
				// alarmTime sits at 420.
				parametersButton.topMargin = (int)(background.getHeight() * 0.42);
				alarmTime.setLayoutParams(parametersButton);

				parametersButton = (android.widget.RelativeLayout.LayoutParams) musicAlarm.getLayoutParams(); 
				// musicAlarm goes at 68% when the gap between 68% and 42% is taller than
				// alarmTime; with a height of 1000 the gap is 260, so a button of 80 gives 680,
				// and otherwise it goes 2 pixels below alarmTime.
				if((int)(background.getHeight() * 0.68) - (int)(background.getHeight() * 0.42) > alarmTime.getHeight()){
					parametersButton.topMargin = (int)(background.getHeight() * 0.68);					
				} else {
					parametersButton.topMargin = (int)(background.getHeight() * 0.42 + alarmTime.getHeight() + 2);
				}
				musicAlarm.setLayoutParams(parametersButton);

				//Sleep characteristic setting
				background = (ImageView) findViewById(R.id.boy_settings);

				parametersButton = (android.widget.RelativeLayout.LayoutParams) timeToSleep.getLayoutParams();
				// The sleep button has no neighbour to clear, so it only takes 57% of the boy
				// picture's height.
				parametersButton.topMargin = (int)(background.getHeight() * 0.57);				
				timeToSleep.setLayoutParams(parametersButton);
				//Voice settings
				background = (ImageView) findViewById(R.id.voice);

				parametersButton = (android.widget.RelativeLayout.LayoutParams) speakByHimself.getLayoutParams(); 
				parametersButton.topMargin = (int)(background.getHeight() * 0.24);
				speakByHimself.setLayoutParams(parametersButton);

				parametersButton = (android.widget.RelativeLayout.LayoutParams) speakWhenTouch.getLayoutParams();
				// Same rule against the voice picture: 50% when the 24%-to-50% gap exceeds
				// speakByHimself's height, otherwise 2 pixels below it.
				if((int)(background.getHeight() * 0.5) - (int)(background.getHeight() * 0.24) > speakByHimself.getHeight()){	
					parametersButton.topMargin = (int)(background.getHeight() * 0.5);	
				} else {
					parametersButton.topMargin = (int)((background.getHeight() * 0.24) + speakByHimself.getHeight() + 2);
				}
				speakWhenTouch.setLayoutParams(parametersButton);

				parametersButton = (android.widget.RelativeLayout.LayoutParams) showText.getLayoutParams();
				if((int)(background.getHeight() * 0.74) - (int)(background.getHeight() * 0.5) > speakWhenTouch.getHeight()){
				parametersButton.topMargin = (int)(background.getHeight() * 0.74);
				} else {
					// This fallback puts showText directly below speakWhenTouch, wherever that one sits.
					parametersButton.topMargin = ((RelativeLayout.LayoutParams) speakWhenTouch.getLayoutParams()).topMargin + speakWhenTouch.getHeight() + 2;
				}
				showText.setLayoutParams(parametersButton);
			}
			else{//The screen normal layout or less
				ImageView background = (ImageView) findViewById(R.id.background_image);

				//General alarm setting
				RelativeLayout.LayoutParams parametersButton = (android.widget.RelativeLayout.LayoutParams) alarmTime.getLayoutParams(); 
				// One full-screen picture drives every margin here; with a height of 800,
				// alarmTime sits at 176.
				parametersButton.topMargin = (int)(background.getHeight() * 0.22);				
				alarmTime.setLayoutParams(parametersButton);

				parametersButton = (android.widget.RelativeLayout.LayoutParams) musicAlarm.getLayoutParams();
				// With a height of 800, 30% is 240 and the gap is 64; an alarmTime of height 70
				// fails the test, so musicAlarm goes at 176 + 70 + 2 = 248.
				if((int)(background.getHeight() * 0.3) - (int)(background.getHeight() * 0.22) > alarmTime.getHeight()){
					parametersButton.topMargin = (int)(background.getHeight() * 0.3);					
				} else {
					parametersButton.topMargin = (int)(background.getHeight() * 0.22 + alarmTime.getHeight() + 2);
				}
				musicAlarm.setLayoutParams(parametersButton);

				//Sleep characteristic setting
				parametersButton = (android.widget.RelativeLayout.LayoutParams) timeToSleep.getLayoutParams();
				parametersButton.topMargin = (int)(background.getHeight() * 0.5);
				timeToSleep.setLayoutParams(parametersButton);

				//Voice settings
				parametersButton = (android.widget.RelativeLayout.LayoutParams) speakByHimself.getLayoutParams();
				parametersButton.topMargin = (int)(background.getHeight() * 0.67);
				speakByHimself.setLayoutParams(parametersButton);

				parametersButton = (android.widget.RelativeLayout.LayoutParams) speakWhenTouch.getLayoutParams();
				// Same fallback for the voice toggles, from 67% to 75%, and then to 83% for
				// showText.
				if((int)(background.getHeight() * 0.75) - (int)(background.getHeight() * 0.67) > speakByHimself.getHeight()){
					parametersButton.topMargin = (int)(background.getHeight() * 0.75);
				} else {
					parametersButton.topMargin = (int)(background.getHeight() * 0.67 + speakByHimself.getHeight() + 2);
				}
				speakWhenTouch.setLayoutParams(parametersButton);

				parametersButton = (android.widget.RelativeLayout.LayoutParams) showText.getLayoutParams();
				if((int)(background.getHeight() * 0.83) - (int)(background.getHeight() * 0.75) > speakWhenTouch.getHeight()){
					parametersButton.topMargin = (int)(background.getHeight() * 0.83);
				} else {
					// This fallback puts showText directly below speakWhenTouch, wherever that one sits.
					parametersButton.topMargin = ((RelativeLayout.LayoutParams) speakWhenTouch.getLayoutParams()).topMargin + speakWhenTouch.getHeight() + 2;
				}
					showText.setLayoutParams(parametersButton);
			}
		}
	}

	private void updateAllDisplay() {
		// Set alarm and sleep characteristic interface
		// Hour
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
		alarmTime.setText(simpleDateFormat.format(mySettings.getAlarmClock()));
		timeToSleep.setText(simpleDateFormat.format(mySettings.getTimeBeforeSleeping()));
		// Set voice interface
		musicAlarm.setChecked(mySettings.getPlayMusic());
		showText.setChecked(mySettings.getShowingText());
		speakByHimself.setChecked(mySettings.getSpeakByHimself());
		speakWhenTouch.setChecked(mySettings.getSpeakWhenTouch());
	}
	
	//Dialogs for alarm and sleep time
	@Override
	protected Dialog onCreateDialog(final int id){
		Dialog dialog = null;

		SharedPreferences settingsPreferences = this.getSharedPreferences("settingsPrefs", Activity.MODE_PRIVATE);

		// Any other id leaves the dialog null.
		switch(id){
			case TIME_ALARM_DIALOG_ID:	
				// Load time of the alarm
				myHour = settingsPreferences.getInt("alarmTimeHour", 0);
				myMinute = settingsPreferences.getInt("alarmTimeMinute", 0);
				dialog = new TimePickerDialog(this, myTimeSetListenerAlarm, myHour, myMinute, true);
				break;
			case TIME_SLEEP_DIALOG_ID:
				// Load time of the sleep
				myHour = settingsPreferences.getInt("characSleepHour", 0);
				myMinute = settingsPreferences.getInt("characSleepMinute", 0);
				dialog = new TimePickerDialog(this, myTimeSetListenerSleep, myHour, myMinute, true);
				break;
		}
		return dialog;
	}

	// Listeners
	//On set Time for alarm
	private TimePickerDialog.OnTimeSetListener myTimeSetListenerAlarm = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
			// Stores the pick in the shared fields before updateTimeDisplay reads them.
			myHour = hourOfDay;
			myMinute = minute;

			updateTimeDisplay(TIME_ALARM_DIALOG_ID);
		}
	};

	//On set Time for sleep
	private TimePickerDialog.OnTimeSetListener myTimeSetListenerSleep = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
			// Same flow as the alarm listener, but tagged with the sleep id.
			myHour = hourOfDay;
			myMinute = minute;
			
			updateTimeDisplay(TIME_SLEEP_DIALOG_ID);
		}
	};

	//Update Time
	private void updateTimeDisplay(final int dialogID) {
		StringBuilder timeFormat;
		
		// Need to save settings
		SharedPreferences settingsPreferences = this.getSharedPreferences("settingsPrefs", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settingsPreferences.edit();

		// The id decides both the button to relabel and the preference keys; onCreateDialog reads
		// the same keys back.
		switch(dialogID){
		case TIME_ALARM_DIALOG_ID:
			// To display time
			timeFormat = new StringBuilder()
			.append(mySettings.pad(myHour))
			.append(" : ")
			.append(mySettings.pad(myMinute));
			// The label joins the padded hour and minute with " : ", while updateAllDisplay uses
			// "HH:mm".
			alarmTime.setText(timeFormat);
			
			// Store time in shared preferences
			// Hours
			editor.putInt("alarmTimeHour", myHour);
			// Minutes
			editor.putInt("alarmTimeMinute", myMinute);
			// Confirm the store change
			editor.commit();	
			break;
		case TIME_SLEEP_DIALOG_ID:
			// To display time
			timeFormat = new StringBuilder()
			.append(mySettings.pad(myHour))
			.append(" : ")
			.append(mySettings.pad(myMinute));
			timeToSleep.setText(timeFormat);
			
			// Store time in shared preferences
			// Hours
			editor.putInt("characSleepHour", myHour);
			// Minutes
			editor.putInt("characSleepMinute", myMinute);
			// Confirm the store change
			editor.commit();	
			// An unknown id writes nothing, and the editor is dropped without a commit.
			break;
		}
	}
	
	@SuppressLint("NewApi")
	private class GetDefaultImageBackground extends AsyncTask<String, Void, Bitmap>{
		@SuppressWarnings("deprecation")
		@Override
		protected Bitmap doInBackground(final String... params) {
			BitmapManager bMapManager = new BitmapManager();

			// Initial screen
			DisplayMetrics metrics = new DisplayMetrics();
			// The display's pixel size is the target passed to the decoder, which loads
			// background_main for that size.
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			Bitmap bMap = bMapManager.decodeSampledBitmapFromResource(getResources(),R.drawable.background_main, width, height);			
			return bMap;
		}

		@Override
		protected void onPostExecute(final Bitmap result) {
			// Passing the resources lets the drawable use the display density.
			BitmapDrawable bMapDraw = new BitmapDrawable(getResources(), result);
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Uses the same null test on scrollLayout as onStop, so the background lands on
				// whichever root view onCreate found.
				if(scrollLayout != null){//Big layout android
					scrollLayout.setBackgroundDrawable(bMapDraw);
				} else {//Normal layout and other android
					relativeLayout.setBackgroundDrawable(bMapDraw);
				}
			} else {
				if(scrollLayout != null){//Big layout android
					scrollLayout.setBackground(bMapDraw);
				} else {//Normal layout and other android
					relativeLayout.setBackground(bMapDraw);
				}
			}
		}	
	}
}
