/*
 * Holds user settings for music, speech, text display, an alarm time and a time before sleeping,
 * with defaults on the fields. loadUserSettings copies saved shared preferences into a given
 * model, using defaults for missing keys; the rest are getters, setters and a padding helper.
 */
package com.lanvavel.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class SettingsModel {
	
	public static final String PREFS_NAME = "SettingsPreference";
	private boolean myPlayMusic = true;
	private boolean mySpeakByHimself = true;
	private boolean mySpeakWhenTouch = true;
	private boolean myShowText = true;
	private Date myAlarmClock = new Date();
	private Date myTimeBeforeSleeping = new Date();
	
	/**
	 * Writes into the settingsModel argument, not this instance, unless the two are the same
	 * object.
	 */
	public void loadUserSettings(SettingsModel settingsModel, Context context){
		SharedPreferences settingsPreferences = context.getSharedPreferences("settingsPrefs", Context.MODE_PRIVATE);
		Calendar c = Calendar.getInstance();
		// Clearing zeroes seconds and milliseconds, which the five-argument set below leaves
		// untouched.
		c.clear();
		int hour = settingsPreferences.getInt("alarmTimeHour", 8);
		int minute = settingsPreferences.getInt("alarmTimeMinute", 0);
		// Only hour and minute carry meaning, since the date fields are fixed at zero. With no
		// saved values the alarm is 8:00.
		c.set(0, 0, 0, hour, minute);
		settingsModel.setAlarmClock(c.getTime());
		
		hour = settingsPreferences.getInt("characSleepHour", 0);
		minute = settingsPreferences.getInt("characSleepMinute", 15);
		// The same calendar is reused and fully overwritten; missing entries give hour 0, minute
		// 15, that is 00:15.
		c.set(0, 0, 0, hour, minute);
		settingsModel.setTimeBeforeSleeping(c.getTime());
		
		settingsModel.setPlayMusicValue((settingsPreferences.getBoolean("musicAlarm", true)));
		settingsModel.setShowTextValue((settingsPreferences.getBoolean("showText", true)));
		settingsModel.setSpeakByHimselfValue((settingsPreferences.getBoolean("speakByHimself", true)));
		settingsModel.setSpeakWhenTouchValue((settingsPreferences.getBoolean("speakWhenTouch", true)));
	}
	
	/**
	 * Pads to two digits: 7 gives "07", 12 stays "12".
	 */
	public String pad(int c) {
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	 }
	
	public boolean getPlayMusic(){ return this.myPlayMusic; }
	public boolean getSpeakByHimself(){ return this.mySpeakByHimself; }
	public boolean getSpeakWhenTouch(){ return this.mySpeakWhenTouch; }
	public boolean getShowingText(){ return this.myShowText; }
	public Date getAlarmClock(){ return this.myAlarmClock; }
	public Date getTimeBeforeSleeping(){ return this.myTimeBeforeSleeping; }
	
	public void setPlayMusicValue(boolean value){ this.myPlayMusic = value; }
	public void setSpeakByHimselfValue(boolean value){ this.mySpeakByHimself = value; }
	public void setSpeakWhenTouchValue(boolean value){ this.mySpeakWhenTouch = value; }
	public void setShowTextValue(boolean value){ this.myShowText = value; }
	public void setAlarmClock(Date value){this.myAlarmClock = value; }
	public void setTimeBeforeSleeping(Date value){ this.myTimeBeforeSleeping = value; }
}
