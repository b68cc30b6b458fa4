/*
 * Runs the clock screen. It scales the clock picture and buttons to the display, loads the saved
 * options into ClockOptions, and starts or cancels a repeating alarm that sends the GONG broadcast
 * to AlarmReceiver. StartAlarm sets the first broadcast for the next quarter hour and repeats it
 * every minute; the receiver ignores minutes that are not quarters. The options menu opens the
 * volume, music and about dialogs, or stops the alarm and exits the process. The lifecycle methods
 * keep ClockOptions.paused and backPressed in step with how the screen was left.
 */
package com.quarelor.grandfatherclock;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends Activity
{
	private AlarmManager alarmManager = null;
	private PendingIntent alarmIntent = null;
	private Resources resources;
	Bitmap clockBitmap;
	Context context;

	String minuteText;
	String hourText;
	
	SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
	/**
	 * Uses the 24-hour hour, unlike the 12-hour pattern in AlarmReceiver, so StartAlarm can roll
	 * over at 24 and set HOUR_OF_DAY.
	 */
	SimpleDateFormat hourFormat = new SimpleDateFormat("HH");
	
	String logTag = "GrandfatherClock";
	String configFileName = "gclock.cfg";

	boolean debug = false;
	
	private void log(String msg) 
	{
	    if (debug)
		Log.d("MainActivity", msg);
	}

	private void sizeClockViews()
	{
		int screenWidth;
		int screenHeight;

		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;
		log("screen width is " + screenWidth);
		log("screen height is " + screenHeight);

		Bitmap clock = BitmapFactory.decodeResource(resources, R.drawable.clock);
		int cWidth = clock.getWidth();
		int cHeight = clock.getHeight();
		log("cWidth is " + cWidth);
		log("cHeight is " + cHeight);
		// Keeps the picture's aspect ratio: a 400x800 bitmap on a 1080x1920 screen gives f 0.5,
		// height 1344, width 672 and a left margin of 204 that centres it.
		float f = (float) cWidth / cHeight;
		log("f is " + f);

		int newHeight = (int) (screenHeight * .7);
		int newWidth = (int) (f * newHeight);
		log("newWidth is " + newWidth);
		log("newHeight is " + newHeight);

		clockBitmap = Bitmap.createScaledBitmap(clock, newWidth, newHeight, false);

		ImageView clockView = findViewById(R.id.clock);
		clockView.setImageBitmap(clockBitmap);
		LinearLayout.LayoutParams clockLayout = new LinearLayout.LayoutParams(newWidth, newHeight);
		clockLayout.leftMargin = (screenWidth - newWidth) / 2;
		clockView.setLayoutParams(clockLayout);

		Button startbutton = findViewById(R.id.startbutton);
		Button stopbutton = findViewById(R.id.stopbutton);

		// On that screen each button is 432 by 213 pixels.
		int bwidth = (screenWidth * 2) / 5;
		int bheight = screenHeight / 9;

		startbutton.setWidth(bwidth);
		startbutton.setHeight(bheight);
		stopbutton.setWidth(bwidth);
		stopbutton.setHeight(bheight);

		// alarmContext is static and lasts as long as the process, so a recreated screen shows an
		// alarm that is already set.
		if (ClockOptions.alarmContext == null)
			stopbutton.setEnabled(false);
		else
			startbutton.setEnabled(false);

		clockView.invalidate();
	}

	private void showVolumeDialog()
	{
		new VolumeDialog(this).show();
	}
	
	public void StartAlarm()
	{
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            	Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("com.quarelor.grandfatherclock.GONG");
		// Request code 0, flags 0 and this action and receiver class let StopAlarm's getBroadcast
		// return a matching PendingIntent that it can cancel.
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		
		ClockOptions.alarmIntent = alarmIntent;
		ClockOptions.alarmContext = context;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		minuteText = minuteFormat.format(Calendar.getInstance().getTime());
		hourText = hourFormat.format(Calendar.getInstance().getTime());	
		int minute = Integer.parseInt(minuteText);
		int hour = Integer.parseInt(hourText);
                    
                    // Rounds up to the next quarter hour, always strictly later: 10:37 becomes
                    // 10:45, 10:00 becomes 10:15, 10:50 becomes 11:00, and 23:50 rolls to 0:00 on
                    // the next day.
                    if (minute >= 45)
                    {
                    	if (++hour == 24)
                    	{
                    		hour=0;
                    		minute=0;
                    		calendar.add(Calendar.DATE, 1);
                    	}
                    	else
                    		minute=0;	
                    }
                    else if (minute >= 30)    	
                    	minute = 45;   
                    else if (minute >= 15)    	
                    	minute = 30;
                    else if (minute >= 0)    	
                    	minute = 15;                   
             
                // Only the hour and minute change, so the date stays today unless the 23 o'clock
                // rollover added a day.
                calendar.set(Calendar.HOUR_OF_DAY, (hour));
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);

		// Fires every 60 seconds from the first quarter hour; AlarmReceiver chimes only when the
		// minute is a multiple of 15.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 60 * 1000, alarmIntent);

		Toast.makeText(context, "Alarm Will Start At " + (hour)  + ":" + String.format("%02d",minute), Toast.LENGTH_LONG).show();
		Button startbutton = findViewById(R.id.startbutton);
		Button stopbutton = findViewById(R.id.stopbutton);
		startbutton.setEnabled(false);
		stopbutton.setEnabled(true);
	}

	public void StartAlarm(View v)
	{
		StartAlarm();
	}

	public void StopAlarm(View v)
	{
		log("Stopping alarm...");
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("com.quarelor.grandfatherclock.GONG");
		alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);	
		// Cancelling the matching PendingIntent stops the repeating broadcasts. The ClockOptions
		// handles are then cleared so the screen shows no alarm set.
		alarmIntent.cancel();
		Toast.makeText(context, "Alarm Canceled", Toast.LENGTH_LONG).show();
		Button startbutton = findViewById(R.id.startbutton);
		Button stopbutton = findViewById(R.id.stopbutton);
		startbutton.setEnabled(true);
		stopbutton.setEnabled(false);
		ClockOptions.alarmIntent = null;
		ClockOptions.alarmContext = null;
		alarmManager = null;
	}

	public void showAboutDialog()
	{
		new MessageDialog(this, "About Grandfather Clock", "by Alex Morgan\r\n\r\nalex.morgan@mail.example").show();
	}

	public void showMusicDialog()
	{
		new MusicOptionDialog(this).show();
	}

	@Override
	public void onBackPressed()
	{
		log("in onBackPressed...");
		// Set before moveTaskToBack because leaving the screen calls onPause, which then leaves
		// paused false.
		ClockOptions.backPressed = true;
		moveTaskToBack(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		log("in onCreate...");
		setContentView(R.layout.activity_main);
		resources = getResources();
		sizeClockViews();
		context = getApplicationContext();
		ClockOptions.activity = this;
		ClockOptions.appContext = context;
		ClockOptions.resources = resources;
		// appContext must be set before load, which opens the config file through it.
		ClockOptions.load();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, 1, Menu.NONE, "Set Volume");
		// Item ids match the cases in onOptionsItemSelected: 1 volume, 3 music option, 2 about, 4
		// exit.
		menu.add(Menu.NONE, 3, Menu.NONE, "Chime Off During Music");
		menu.add(Menu.NONE, 2, Menu.NONE, "About This Program");
		menu.add(Menu.NONE, 4, Menu.NONE, "Exit");
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		log("inside onDestroy()");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnval = true;

		switch(item.getItemId()) 
		{
			case 3:
				showMusicDialog();
				break;
	
			case 1:
				showVolumeDialog();
				break;
	
			case 2:
				showAboutDialog();
				break;
			case 4:
				// Cancels the alarm before ending the process; the null view is not used.
				StopAlarm(null);
				System.exit(0);
				break;
			default:
				returnval = false;
				break;
		}
		return returnval;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		log("inside onPause()");
		if (ClockOptions.backPressed == false)
		{
			ClockOptions.paused = true;
			log("setting isPaused to true...");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		log("inside onResume()");
		ClockOptions.paused = false;
		ClockOptions.backPressed = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		log("inside onStop()");
	}
}
