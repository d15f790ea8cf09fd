/*
 * Runs a full-screen alarm-clock screen where a chosen character's picture reacts to touches,
 * talks on its own at random times, falls asleep after a set delay and is woken by a scheduled
 * alarm. onCreate loads the character's data from a raw resource and wires the touch handler.
 * onStart loads the pictures, user settings, the sleep countdown and the alarm. A tap or timer
 * picks an area, createNextAction swaps in a temporary picture, text and sound, and ReleaseHandler
 * later restores the default picture. The static flag blocked lets only one reaction or easter egg
 * run at a time; each starter sets it and the release methods clear it.
 */
package com.lanvavel.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DigitalClock;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import lanvavel.dreamof.R;

import com.lanvavel.model.NpcModel;
import com.lanvavel.model.SettingsModel;
import com.lanvavel.utils.BitmapManager;
import com.lanvavel.utils.ColorTool;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

public class MainActivity extends Activity {

	/**
	 * Message codes for ReleaseHandler: RELEASE ends a normal reaction, EASTEREGG ends the easter
	 * egg.
	 */
	public static final int RELEASE = 0;
	public static final int EASTEREGG = 1;
	/**
	 * Request code shared by the scheduling and both cancelling PendingIntents; cancel only finds
	 * the alarm when code and target activity match those used in CreateAlarmClock.
	 */
	public static final int ALARM = 123456789;
	/**
	 * soundDuration holds the current sound's length in ms and sets the release delay; cptTouche
	 * counts finger lifts inside the current 300 ms touch window.
	 */
	private int soundDuration, cptTouche;
	private Button menuButton;
	private TextView timeView, textView;
	private ImageView touchArea, easterEgg, colorImage;
	/**
	 * Static, so these timers outlive a single activity instance; onStart, onDestroy and
	 * backToMainMenu cancel the old timer before or instead of replacing it.
	 */
	private static CountDownTimer cdtNpc, cdtAction, cdtSleep;
	/**
	 * Set to true by whatever starts a reaction or the easter egg, and set back to false only by
	 * releaseAction, releaseEasterEgg or onDestroy; while true, new touches and self-started
	 * speech are ignored.
	 */
	public static boolean blocked;
	private DigitalClock digitalClock;
	private SettingsModel mySettings;
	private NpcModel npc;
	private InputStream inputStream;
	private ReleaseHandler handler;
	/**
	 * Screen-to-image scale factors from onWindowFocusChanged, later read by the touch handler;
	 * some branches there overwrite them with pixel differences instead of ratios.
	 */
	private float diffWidth, diffHeight;
	private ImageView background;
	private MediaPlayer mediaPlayer;
	/**
	 * The character's default picture, kept so releaseAction can put it back after a temporary
	 * picture.
	 */
	private Bitmap bMapBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
	
		////////////////////////////////
		// Variables initialisation   //
		////////////////////////////////
		
		mySettings = new SettingsModel();
		npc = new NpcModel();
		soundDuration = 0;
		MainActivity.blocked = false;
		handler = new ReleaseHandler(this);
		cptTouche = 0;

		////////////////////////////////
		// Views initialisation       //
		////////////////////////////////
		
		menuButton = (Button)findViewById(R.id.back_to_menu);
		timeView = (TextView)findViewById(R.id.alarm_time);
		textView = (TextView)findViewById(R.id.display_text);
		touchArea = (ImageView)findViewById(R.id.touch_area);
		easterEgg = (ImageView)findViewById(R.id.easterEgg);
		colorImage = (ImageView)findViewById(R.id.color_image);
		background = (ImageView)findViewById(R.id.background_image);
		digitalClock = (DigitalClock)findViewById(R.id.clock);

		////////////////////////////////
		// Load the Npc name and data //
		////////////////////////////////
		
		Intent intent = this.getIntent();
		// The name is lower-cased because GetTemporaryBackground builds drawable field names from
		// it, and those names are lower case.
		npc.setName(intent.getStringExtra("characterName").toLowerCase());
		npc.setNaked(intent.getBooleanExtra("isNaked", false));
		
		// Picks one of six raw JSON resources from the name and the naked flag; the comparison
		// ignores case, so the lower-cased name still matches.
		if(npc.isNaked()){
			if(npc.getName().equalsIgnoreCase("Nathaniel")){
				inputStream = getResources().openRawResource(R.raw.nathaniel_shirtless);
			} else if(npc.getName().equalsIgnoreCase("Castiel")){
				inputStream = getResources().openRawResource(R.raw.castiel_shirtless);
			} else if(npc.getName().equalsIgnoreCase("Lysandre")){
				inputStream = getResources().openRawResource(R.raw.lysandre_shirtless);
			}
		} else {
			if(npc.getName().equalsIgnoreCase("Nathaniel")){
				inputStream = getResources().openRawResource(R.raw.nathaniel);
			} else if(npc.getName().equalsIgnoreCase("Castiel")){
				inputStream = getResources().openRawResource(R.raw.castiel);
			} else if(npc.getName().equalsIgnoreCase("Lysandre")){
				inputStream = getResources().openRawResource(R.raw.lysandre);
			}
		}
		
		npc.parseJsonObject(inputStream);
		
		// The stream is closed and dropped once parsed, since nothing else reads it; onNewIntent
		// opens a new one.
		try {
			inputStream.close();
			inputStream = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		////////////////////////////////
		// Button "back to menu" click//
		////////////////////////////////
		
		menuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				backToMainMenu();
			}	
		});

		////////////////////////////////
		// Touch event on screen      //
		////////////////////////////////
		
		background.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				int evX = (int)event.getX();
				int evY = (int)event.getY();

				switch(action)
				{
				case MotionEvent.ACTION_DOWN :
					// A 50x50 marker is centred on the finger by subtracting half its size, e.g. a
					// press at (200, 300) gives margins (175, 275).
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(50,50);
					// When both stored values exceed 1, the marker is also shifted by half of
					// each, to follow an image that is centred on a larger screen.
					if(diffHeight > 1 && diffWidth > 1){
						params.leftMargin = (int)(evX - 25 + (diffWidth / 2));
						params.topMargin = (int)(evY - 25 + (diffHeight / 2));
						touchArea.setLayoutParams(params);
						touchArea.setVisibility(View.VISIBLE);
					} else {
						params.leftMargin = evX - 25;
						params.topMargin = evY - 25;
						touchArea.setLayoutParams(params);
						touchArea.setVisibility(View.VISIBLE);
					}
					break;

				case MotionEvent.ACTION_UP :
					touchArea.setVisibility(View.INVISIBLE);
					cptTouche++;

					////////////////////////////////////
					// 300 ms to touch 4 times        //
					////////////////////////////////////
					
					if(cdtAction == null){
						cdtAction = new CountDownTimer(300, 1000){
							public void onTick(long millisUntilFinished){}
							public void onFinish(){
								int touchColor = 0;
								
								//////////////////////////////////////////////////
								// If touched 4 times, show the toasty surprise //
								//////////////////////////////////////////////////
								
								if(cptTouche >= 4 && !MainActivity.blocked){
									MainActivity.blocked = true;
									showEasterEgg();
								//////////////////////////////////////////////////
								// Else show a random action                    //
								//////////////////////////////////////////////////
								} else if(mySettings.getSpeakWhenTouch() && !MainActivity.blocked){
									MainActivity.blocked = true;
									// A sleeping character always wakes up, whatever area was
									// touched.
									if(npc.isSleeping()){
										createNextAction("WAKEUP");
										npc.setSleeping(false);
									} else {
										// evX and evY are read from the background's coordinates,
										// so the colour image must cover the same area for the
										// lookup to hit the right pixel.
										touchColor = getHotspotColor(R.id.color_image, evX, evY);
										ColorTool ct = new ColorTool();
										int tolerance = 25;
										
										//////////////////////////////////////////////
										// Define the touch area                    //
										//////////////////////////////////////////////
									
										if(ct.closeMatch(Color.RED, touchColor, tolerance)){
											createNextAction("LIPS");
										} else if(ct.closeMatch(Color.BLUE, touchColor, tolerance)){
											createNextAction("FACE");
										} else if(ct.closeMatch(Color.YELLOW, touchColor, tolerance)){
											createNextAction("TORSE");
										} else if(ct.closeMatch(Color.BLACK, touchColor, tolerance)){
											createNextAction("BED");
										} else if(ct.closeMatch(Color.GREEN, touchColor, tolerance)){
											createNextAction("HAIR");
										} else {
											createNextAction("GLOBAL");	
										}
									}
								}
								// Reset in every case, so the next lift starts a new window.
								cptTouche = 0;
								cdtAction = null;
							}	
						};
						cdtAction.start();
					}
					break;
				default :
					break;
				}
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

		////////////////////////////////
		// Start the analytics tracker//
		////////////////////////////////
		
		EasyTracker.getInstance().setContext(this);
		// Opens the analytics session that onStop closes.
		EasyTracker.getInstance().activityStart(this);

		////////////////////////////////
		// Change the background      //
		////////////////////////////////
		
		try {
			// get() makes each task finish before the next step, so both pictures are set before
			// settings load and timers start.
			new GetDefaultImageBackground().execute().get();
			new GetImageColorNpc().execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		////////////////////////////////
		// Load user settings         //
		////////////////////////////////
		
		mySettings.loadUserSettings(mySettings, this);

		////////////////////////////////
		// Create a countdown; when   //
		// it ends, the npc falls     //
		// asleep                     //
		////////////////////////////////
		
		int hourMillis = mySettings.getTimeBeforeSleeping().getHours()*60*60*1000;
		int minMillis = mySettings.getTimeBeforeSleeping().getMinutes()*60*1000;
		long timeBeforeSleep = hourMillis + minMillis;
		// A countdown left by an earlier start is replaced, not doubled
		if(cdtSleep != null)
			cdtSleep.cancel();
		cdtSleep = new CountDownTimer(timeBeforeSleep, 1000){
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				//////////////////////////////
				// Now is sleeping!         //
				//////////////////////////////

				npc.setSleeping(true);
				try {
					// Any argument makes GetTemporaryBackground load the sleep picture; the
					// picture stays until a reaction replaces it and its release brings back the
					// default.
					new GetTemporaryBackground().execute("sleep").get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}				
			}
		}; cdtSleep.start();

		////////////////////////////////
		// Show the alarm             //
		////////////////////////////////
		
		int myHour = mySettings.getAlarmClock().getHours();
		int myMinute = mySettings.getAlarmClock().getMinutes();
		// Shows the alarm time as hour and minute joined by a colon, with a label inserted in
		// front.
		StringBuilder time = new StringBuilder().append(mySettings.pad(myHour)).append(":").append(mySettings.pad(myMinute));
		String timeText = "  |  Réveil à ";
		time.insert(0, timeText);
		timeView.setText(time);
		// Scheduling again on each start replaces the pending alarm, since the same request code
		// and target activity are used.
		CreateAlarmClock(myHour, myMinute);
		
		////////////////////////////////
		// If the user wants to       //
		// automatically speak alone, //
		// start the randomCountdown  //
		////////////////////////////////
		
		if(cdtNpc != null)
			cdtNpc.cancel();
		if(mySettings.getSpeakByHimself())
			npcSpeakAlone();

		
	}

	@Override
	protected void onResume() {
		super.onResume();
		////////////////////////////////
		// If the alarm requested the //
		// wake up action, start this //
		// action                     //
		////////////////////////////////
		
		if(AlarmReceiverActivity.createWakeUpAction){
			MainActivity.blocked = true;
			createNextAction("WAKEUP");
			npc.setSleeping(false);
			AlarmReceiverActivity.createWakeUpAction = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		////////////////////////////////
		// if the user has the music  //
		// playing, stop it           //
		////////////////////////////////
		
		if(mediaPlayer != null){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		////////////////////////////////
		// If a touch countdown is    //
		// pending, cancel it         //
		////////////////////////////////
		
		if(cdtAction != null){
			cdtAction.cancel();
			cdtAction = null;
		}
	}

	
	@Override
	protected void onStop() {
		super.onStop();

		////////////////////////////////
		// Stop the analytics tracker //
		////////////////////////////////
		
		EasyTracker.getInstance().activityStop(this);

		////////////////////////////////
		// Hide the text, recycle the //
		// bMaps and remove them      //
		////////////////////////////////
		
		textView.setVisibility(View.INVISIBLE);
		
		// The colour map and the default picture are recycled to free their pixels, and onStart
		// decodes both again.
		BitmapDrawable dw = ((BitmapDrawable) colorImage.getDrawable());
		if(dw != null){
			Bitmap bmpold = dw.getBitmap();
			if(bmpold != null){
				bmpold.recycle();
			}
		}
		
		if(bMapBackground != null && !bMapBackground.isRecycled()){
			bMapBackground.recycle();
			bMapBackground = null;
		}
		
		colorImage.setImageBitmap(null);
		background.setImageBitmap(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		////////////////////////////////
		// Stop all countdowns        //
		////////////////////////////////
		
		npc = null;
		MainActivity.blocked = false;
		
		if(cdtNpc != null){
			cdtNpc.cancel();
			cdtNpc = null;
		}
		if(cdtSleep != null){
			cdtSleep.cancel();
			cdtSleep = null;
		}
		
		////////////////////////////////
		// If the user exit the app without the alarm is over, cancel the alarm//
		////////////////////////////////
		
		Intent i = new Intent(this, AlarmReceiverActivity.class);
		PendingIntent sender =  PendingIntent.getActivity(this,  ALARM, i, Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	
		if(intent.getStringExtra("characterName") != null) {
			String characterName = intent.getStringExtra("characterName");
			boolean isNaked = intent.getBooleanExtra("isNaked", false);
			
			// If user change the data for the same npc, do nothing
			if(!characterName.equalsIgnoreCase(npc.getName()) || isNaked != npc.isNaked()){
				npc.setName(characterName.toLowerCase());
				npc.setNaked(isNaked);
				if(isNaked){
					if(characterName.equalsIgnoreCase("Nathaniel")){
						inputStream = getResources().openRawResource(R.raw.nathaniel_shirtless);
					} else if(characterName.equalsIgnoreCase("Castiel")){
						inputStream = getResources().openRawResource(R.raw.castiel_shirtless);
					} else if(characterName.equalsIgnoreCase("Lysandre")){
						inputStream = getResources().openRawResource(R.raw.lysandre_shirtless);
					}
				} else {
					if(characterName.equalsIgnoreCase("Nathaniel")){
						inputStream = getResources().openRawResource(R.raw.nathaniel);
					} else if(characterName.equalsIgnoreCase("Castiel")){
						inputStream = getResources().openRawResource(R.raw.castiel);
					} else if(characterName.equalsIgnoreCase("Lysandre")){
						inputStream = getResources().openRawResource(R.raw.lysandre);
					}
				}
			
				npc.parseJsonObject(inputStream);
				
				try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		////////////////////////////////
		// Compare the screen size    //
		// with the 1024x724 image to //
		// set the view margins       //
		////////////////////////////////
		
		if(hasFocus){
			if(!AlarmReceiverActivity.createWakeUpAction){
				DisplayMetrics metrics = new DisplayMetrics();
				this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				float width = metrics.widthPixels;
				float height = metrics.heightPixels;
				// Scale factors against the 1024x724 image, e.g. an 800x480 screen gives about
				// 0.663 high and 0.781 wide.
				diffHeight = height / 724;
				diffWidth = width / 1024;
				
				////////////////////////////////
				// If height scale < width    //
				// scale and height scale < 1 //
				////////////////////////////////
				
				if(diffHeight < diffWidth && diffHeight < 1){
					float realSize = diffHeight * 1024;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)menuButton.getLayoutParams();
					params.rightMargin = (int)(width - realSize) / 2;
					menuButton.setLayoutParams(params);
	
					RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)digitalClock.getLayoutParams();
					params1.leftMargin = (int)(width - realSize) / 2;
					digitalClock.setLayoutParams(params1);
	
					RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)textView.getLayoutParams();
					params2.width = (int) realSize;
					params2.leftMargin = (int)(width - realSize) / 2;
					params2.rightMargin = (int)(width - realSize) / 2;
					textView.setLayoutParams(params2);
					
				////////////////////////////////
				// If height scale < width    //
				// scale and height scale > 1 //
				////////////////////////////////
					
				} else if(diffHeight < diffWidth && diffHeight > 1){
					diffWidth = (width - 1024);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)menuButton.getLayoutParams();
					params.rightMargin = (int)(diffWidth / 2);
					menuButton.setLayoutParams(params);
					
					RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)digitalClock.getLayoutParams();
					params1.leftMargin = (int) (diffWidth / 2);
					digitalClock.setLayoutParams(params1);
	
					RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)textView.getLayoutParams();
					params2.leftMargin = (int)diffWidth / 2;
					params2.rightMargin = (int)diffWidth / 2;
					textView.setLayoutParams(params2);
				}
				
				////////////////////////////////
				// If width scale < height    //
				// scale and width scale < 1  //
				////////////////////////////////
				
				if(diffHeight > diffWidth && diffWidth < 1){
					// Width limits the scaled image: its drawn height is diffWidth * 724, e.g.
					// 600x1024 gives about 424 and top margins of (1024 - 424) / 2 = 299.
					float realSize = diffWidth * 724;
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)menuButton.getLayoutParams();
					params.topMargin = (int)(height - realSize) / 2;
					menuButton.setLayoutParams(params);
	
					RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)digitalClock.getLayoutParams();
					params1.topMargin = (int)(height - realSize) / 2;
					digitalClock.setLayoutParams(params1);
	
					RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)timeView.getLayoutParams();
					params2.topMargin = (int)(height - realSize) / 2;
					timeView.setLayoutParams(params2);
	
					RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)textView.getLayoutParams();
					params3.bottomMargin = (int)(height - realSize) / 2;
					textView.setLayoutParams(params3);
					
				////////////////////////////////
				// Else if height scale > 1   //
				////////////////////////////////
					
				} else if(diffHeight > 1){
					diffHeight = (height - 724);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)menuButton.getLayoutParams();
					params.topMargin = (int)(diffHeight / 2);
					menuButton.setLayoutParams(params);
					
					RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)digitalClock.getLayoutParams();
					params1.topMargin = (int) (diffHeight / 2);
					digitalClock.setLayoutParams(params1);
	
					RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)timeView.getLayoutParams();
					params2.topMargin = (int)(diffHeight / 2);
					timeView.setLayoutParams(params2);
	
					RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)textView.getLayoutParams();
					params3.bottomMargin = (int)(diffHeight / 2);
					textView.setLayoutParams(params3);
					
					RelativeLayout.LayoutParams params4 = (RelativeLayout.LayoutParams)easterEgg.getLayoutParams();
					params4.bottomMargin = (int)(diffHeight / 2);
					easterEgg.setLayoutParams(params4);
				}
			}
		}
	}

	/**
	 * Called with blocked already set; the EASTEREGG message one second later hides the picture
	 * and clears blocked, and is still sent when the sound cannot be played.
	 */
	private void showEasterEgg(){
		////////////////////////////////
		// Start easter egg music     //
		// and show the easter egg    //
		////////////////////////////////
		
		easterEgg.setVisibility(View.VISIBLE);
		try{
			mediaPlayer = MediaPlayer.create(this, R.raw.toasty);
			mediaPlayer.start();
			Message m = new Message();
			m.what = EASTEREGG;
			handler.sendMessageDelayed(m, 1000);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessageDelayed(EASTEREGG, 1000);
		}
	}
	/**
	 * Ends the easter egg; the player is released without a stop call and dropped so onPause finds
	 * nothing to release.
	 */
	private void releaseEasterEgg(){
		////////////////////////////////
		// Hide the easter egg and    //
		// release the music          //
		////////////////////////////////
		
		easterEgg.setVisibility(View.INVISIBLE);
		if(mediaPlayer!= null)
			mediaPlayer.release();
		
		mediaPlayer = null;
		MainActivity.blocked = false;
	}
	
	/**
	 * Loads the new action's picture, text and sound and queues the RELEASE message; callers set
	 * blocked first, and releaseAction clears it.
	 */
	private void createNextAction(String area){
		////////////////////////////////
		// Generate a new action from //
		// the touched area and change//
		// the background             //
		////////////////////////////////
		
		npc.generateNextAction(area);
		try {
			// With no arguments the task loads the picture named by the current action.
			new GetTemporaryBackground().execute().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		// The text is shown only when the setting is on and an action was generated; releaseAction
		// hides it again.
		if(mySettings.getShowingText() && npc.getAction() != null){
			textView.setText(npc.getAction().getMyText());
			textView.setVisibility(View.VISIBLE);
		}
		try {
			Class<R.raw> res = R.raw.class;
			// getMySoundUrl must equal a field name in R.raw. If the lookup or the player fails,
			// the catch below skips the sound and sends the RELEASE message at once.
			Field f = res.getField(npc.getAction().getMySoundUrl());
			int soundId = f.getInt(null);
			mediaPlayer = MediaPlayer.create(this, soundId);
			soundDuration = mediaPlayer.getDuration();
			mediaPlayer.start();
			Message m = new Message();
			m.what = RELEASE;
			// Delaying RELEASE by the sound's length keeps the temporary picture and text on
			// screen until the sound ends.
			handler.sendMessageDelayed(m, soundDuration);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(RELEASE);
		}
	}
	
	/**
	 * Puts the default picture back, hides the text, frees the player and clears blocked so the
	 * next reaction can start.
	 */
	private void releaseAction(){
		textView.setVisibility(View.INVISIBLE);
		background.setImageBitmap(bMapBackground);
		if(mediaPlayer!= null)
			mediaPlayer.release();
		
		mediaPlayer = null;
		MainActivity.blocked = false;
	}

	private void npcSpeakAlone(){
		////////////////////////////////
		// After a random countdown   //
		// of 10 to 45 minutes, a new //
		// action appears             //
		////////////////////////////////
		
    	int min = 10;
    	int max = 45;
    	// Random whole minutes from 10 to 44: Math.random() * 35 + 10 is then cut to an int, e.g.
    	// 0.5 gives 27 minutes, or 1,620,000 ms.
    	int timer = (int)(Math.random() * (max - min) + min);
    	
    	cdtNpc = new CountDownTimer(timer*60*1000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {}
			@Override
			public void onFinish() {
				// The timer restarts itself whether or not it acted, so speech is only skipped
				// while busy or asleep and never stops until the timer is cancelled.
				if(!MainActivity.blocked && !npc.isSleeping()){
					MainActivity.blocked = true;
					createNextAction("GLOBAL");
					npcSpeakAlone();
				} else {
					npcSpeakAlone();
				}
				
			}
		}; cdtNpc.start();
    	
    
	}

	private void CreateAlarmClock(int hour, int minute){
		////////////////////////////////
		// Schedule the alarm clock   //
		////////////////////////////////
		
	    Calendar reveil = Calendar.getInstance();
	    reveil.set(Calendar.HOUR_OF_DAY, hour);
	    reveil.set(Calendar.MINUTE, minute);
	    reveil.set(Calendar.SECOND, 0);
	    
		// A time already past today moves to the same time tomorrow; e.g. 07:00 set at 23:00 fires
		// the next morning.
		if(reveil.compareTo(Calendar.getInstance())==-1)
			reveil.add(Calendar.DAY_OF_YEAR,1);
		
		Calendar cal = Calendar.getInstance();
		
		// cal.getTimeInMillis() + diff below gives back the alarm time itself, measured from a
		// second reading of the clock.
		long diff = reveil.getTimeInMillis() - cal.getTimeInMillis();
		
	    Intent intent = new Intent(this, AlarmReceiverActivity.class);
	    // The extra tells the alarm screen whether to play music; the reorder flag brings an
	    // existing alarm screen to the front instead of stacking a new one.
	    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("playMusic", mySettings.getPlayMusic());
	    PendingIntent sender =  PendingIntent.getActivity(this,  ALARM, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

	    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
	    
	    am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + diff, sender);
	}

	/**
	 * Reads the pixel at (x, y) from the drawing cache of the given image; returns 0 when the view
	 * is missing or the cache yields nothing, and 0 matches BLACK in the touch handler.
	 */
	private int getHotspotColor(int hotspotId, int x, int y) {
		int color = 0;

		ImageView img = (ImageView) findViewById(hotspotId);
		if(img != null) {
			img.setDrawingCacheEnabled(true);
			Bitmap hotspots = Bitmap.createBitmap(img.getDrawingCache());
			if(hotspots != null) {
				img.setDrawingCacheEnabled(false);
				color = hotspots.getPixel(x, y);
			}
		}

		return color;
	}

	/**
	 * Decodes a drawable resource scaled to the screen size by BitmapManager, using the display
	 * metrics read on each call.
	 */
	private Bitmap createBitmap(int ressource){
		////////////////////////////////
		// Create a bMap and resize it//
		////////////////////////////////
		
		BitmapManager bMapManager = new BitmapManager();
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		
		Bitmap bMap = bMapManager.decodeSampledBitmapFromResource(getResources(), ressource, width, height);
		
		return bMap;
	}

	/**
	 * Stops the speech and sleep timers and cancels the alarm before going back to the menu, so
	 * nothing from this screen fires there.
	 */
	private void backToMainMenu(){
		if(cdtNpc != null){
			cdtNpc.cancel();
			cdtNpc = null;
		}
		if(cdtSleep != null){
			cdtSleep.cancel();
			cdtSleep = null;
		}

		Intent i = new Intent(this, AlarmReceiverActivity.class);
		PendingIntent sender =  PendingIntent.getActivity(this,  ALARM, i, Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		am.cancel(sender);
		
		Intent intent = new Intent(this, MenuActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Decodes the colour-coded map for the current character, which the touch handler reads to
	 * pick a body area; an unknown name gives a null bitmap.
	 */
	private class GetImageColorNpc extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {

			String name = npc.getName();
			Bitmap npcColor = null;
			
			if(name.equalsIgnoreCase("Nathaniel")){
				npcColor = createBitmap(R.drawable.color_nathaniel);
			}else if(name.equalsIgnoreCase("Castiel")){
				npcColor = createBitmap(R.drawable.color_castiel);
			}
			else if(name.equalsIgnoreCase("Lysandre")){
				npcColor = createBitmap(R.drawable.color_lysandre);
			}
			return npcColor;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			colorImage.setImageBitmap(result);
		}
	}

	/**
	 * Decodes the default picture into bMapBackground, which releaseAction later restores and
	 * onStop recycles.
	 */
	private class GetDefaultImageBackground extends AsyncTask<String, Void, Bitmap>{

		@Override
		protected Bitmap doInBackground(String... params) {
			String name = npc.getName();
			if(npc.isNaked()){
				if(name.equalsIgnoreCase("Nathaniel")){
					bMapBackground = createBitmap(R.drawable.nathaniel_shirtless);
				}else if(name.equalsIgnoreCase("Castiel")){
					bMapBackground = createBitmap(R.drawable.castiel_shirtless);
				}
				else if(name.equalsIgnoreCase("Lysandre")){
					bMapBackground = createBitmap(R.drawable.lysandre_shirtless);
				}
			} else {
				if(name.equalsIgnoreCase("Nathaniel")){
					bMapBackground = createBitmap(R.drawable.nathaniel_normal);
				}else if(name.equalsIgnoreCase("Castiel")){
					bMapBackground = createBitmap(R.drawable.castiel_normal);
				}
				else if(name.equalsIgnoreCase("Lysandre")){
					bMapBackground = createBitmap(R.drawable.lysandre_normal);
				}
			}

			return bMapBackground;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			background.setImageBitmap(result);
		}
	}

	private class GetTemporaryBackground extends AsyncTask<String, Void, Bitmap>{
		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bitmap = null;
			// Any argument selects the sleep picture, named from the lower-case character name
			// plus a suffix for the naked flag; no argument selects the current action's picture.
			if(params.length > 0){
				try{
					Class<R.drawable> res = R.drawable.class;
					Field field;

					if(npc.isNaked()){
						field = res.getField(npc.getName() + "_dormir_shirtless");
					} else {			
						field = res.getField(npc.getName() + "_dormir_normal");
					}
					int imageId = field.getInt(null);
					bitmap = createBitmap(imageId);
				} catch (Exception e) {
					// A failed field lookup or decode leaves the bitmap null, and onPostExecute
					// then sets a null bitmap on the background.
					e.printStackTrace();
				}
			} else {
				try{
					Class<R.drawable> res = R.drawable.class;
					Field field = res.getField(npc.getAction().getMyPictureUrl());
					int imageId = field.getInt(null);
					bitmap = createBitmap(imageId);
				} catch (Exception e) {
					e.printStackTrace();
				}			
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			background.setImageBitmap(result);
		}	
	}

	/**
	 * Static and holding the activity only weakly, so delayed messages do not keep a finished
	 * activity reachable; once it is gone, messages are dropped.
	 */
	private static class ReleaseHandler extends Handler {
		private final WeakReference<MainActivity> mTarget;
		ReleaseHandler(MainActivity target){
			mTarget = new WeakReference<MainActivity>(target);
		}
		@Override
		public void handleMessage(Message msg) {
			MainActivity target = mTarget.get();
			if(target == null)
				return;
			switch(msg.what){
			case RELEASE:
				target.releaseAction();
				break;
			case EASTEREGG:
				target.releaseEasterEgg();
				break;
			default:
				break;
			}
		}
	}	

}
