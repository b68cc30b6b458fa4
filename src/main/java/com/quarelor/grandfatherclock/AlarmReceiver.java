/*
 * Plays grandfather-clock sounds when the alarm broadcast arrives. onReceive stores the context
 * and loads options if the process has none. It skips the chime during a call, or while music
 * plays if the option asks. Otherwise checkTime reads the clock and plays one quarter sound, or on
 * the hour the full chime followed by one strike per hour. Each sound's completion listener
 * releases its player and starts the next sound, so the strikes run in order by counting down the
 * shared hour field.
 */
package com.quarelor.grandfatherclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Set in onReceive before checkTime runs; every play method builds its MediaPlayer from it.
	 */
	Context context;
	private int minute;
	/**
	 * Hour on a 12-hour clock (1 to 12) from the "hh" pattern; the strike listeners count it down.
	 */
	private int hour;
	/**
	 * Zero only on minutes 0, 15, 30 and 45, the minutes that chime.
	 */
	private int minuteInQuarter;
	
	private boolean debug = false;
	private String minuteText;
	private String hourText;
	
	private static AudioManager audioManager;
	private SimpleDateFormat minuteFormat = new SimpleDateFormat("mm");
	private SimpleDateFormat hourFormat = new SimpleDateFormat("hh");
	
	private void log(String msg)
	{
		if (debug)
			Log.d("AlarmReceiver",msg);
	}

	public void checkTime() 
	{
		minuteText = minuteFormat.format(Calendar.getInstance().getTime());
		hourText = hourFormat.format(Calendar.getInstance().getTime());
		
		minute = Integer.parseInt(minuteText);
		hour = Integer.parseInt(hourText);
		minuteInQuarter = minute % 15;
		
		log("Checking time...");
		
		if (minuteInQuarter == 0)
		{
			log("Preparing to chime...");
			if (minute==0)
				playChimed();
			else if (minute==15)			
				playChime(R.raw.clocka);
			else if (minute==30)			
				playChime(R.raw.clockb);
			else if (minute==45)			
				playChime(R.raw.clockc);
			else
				log("Minute not defined...");
		}
	}
	
	public void playChime(int chime)
	{
		try
		{
			final MediaPlayer mp = MediaPlayer.create(context, chime);
			log("Playing chime...");

			if (mp != null)
			{
				// Maps the option onto a logarithmic gain: volume 50 gives log 50 / log 100 ≈ 0.85
				// attenuation, so gain ≈ 0.15; volume 0 gives gain 0 and 99 gives gain 1.
				float attenuation=(float)(Math.log(100-ClockOptions.volume)/Math.log(100));
				mp.setVolume(1-attenuation, 1-attenuation);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer player)
					{
						mp.reset();
						mp.release();
					}
				});
				mp.start();
			}
		}
		catch (Exception e) 
		{
			Log.e("AlarmReceiver","Error trying to create mediaplayer in chime() - " + e.getMessage());
		}
	}
	
	public void playChimed()
	{
		log("Inside chimed...");
		try
		{
			final MediaPlayer mp = MediaPlayer.create(context, R.raw.clockd);
	
			if (mp != null)
			{
				float attenuation=(float)(Math.log(100-ClockOptions.volume)/Math.log(100));
				mp.setVolume(1-attenuation, 1-attenuation);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer player) 
					{
						mp.reset();
						mp.release();
						// hour is at least 1 here: at 3 o'clock playGong plays twice (hour 3, then
						// 2) before playLastGong plays the third strike; at 1 o'clock only the
						// last strike plays.
						if (hour>1)
							playGong();
						else
							playLastGong();
					}
				});
				mp.start();
			}
		} 
		catch (Exception e)
		{
			Log.e("AlarmReceiver","Error trying to create mediaplayer in chimed - " + e.getMessage());
		}
	}
	
	public void playGong()
	{
		try
		{
			final MediaPlayer mp = MediaPlayer.create(context, R.raw.clockchime);

			if (mp != null)
			{
				float attenuation=(float)(Math.log(100-ClockOptions.volume)/Math.log(100));
				mp.setVolume(1-attenuation, 1-attenuation);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
				{
					public void onCompletion(MediaPlayer player) 
					{
						player.reset();
						player.release();
						// Each finished strike uses up one hour; when one hour is left, the
						// final-strike sound plays instead.
						hour--;
						if (hour > 1)
							playGong();
						else
							playLastGong();
					}
				});
				mp.start();
			}
		} 
		catch (Exception e)
		{
			Log.e("AlarmReceiver","Error trying to create mediaplayer in PlayGong - " + e.getMessage());
		}
	}
	
	public void playLastGong()
	{
		try
		{
			final MediaPlayer mp = MediaPlayer.create(context, R.raw.clocklastchime);

			if (mp != null)
			{
				float attenuation=(float)(Math.log(100-ClockOptions.volume)/Math.log(100));
				mp.setVolume(1-attenuation, 1-attenuation);
				mp.setOnCompletionListener( new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(MediaPlayer player) 
					{
						player.reset();
						player.release();
						// Counts the final strike; after a normal sequence hour reaches 0 and the
						// chain stops here.
						hour--;
						if (hour > 0)
							playGong();
					}
				});
				mp.start();
			}
		} 
		catch (Exception e)
		{
			Log.e("AlarmReceiver","Error trying to create mediaplayer in PlayLastGong- " + e.getMessage());
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		//We're getting the alarm intent
		log("Intent is " + intent.getAction());
		log("Receieved the Alarm");

		this.context = context;
		// A non-null alarmContext tells MainActivity which button to enable.
		ClockOptions.alarmContext = this.context;
		// Only the activity loads the options, so a process that the alarm restarts loads them here.
		if (ClockOptions.appContext == null)
		{
			ClockOptions.appContext = context.getApplicationContext();
			ClockOptions.load();
		}
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 

		//Making sure the phone isn't in use
		if (telephony.getCallState() != TelephonyManager.CALL_STATE_IDLE)
		{
			log("Phone is in use, can't chime...");
			return;
		}
		else
		{
			audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager.isMusicActive())
			{
				log("Music or Video is playing");				
				if (ClockOptions.noChimeDuringMusic==true)
				{
					log("User doesn't want chimes during music.");
					return;	
				}
			}
			checkTime();
		}
    }
}
