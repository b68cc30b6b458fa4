/*
 * Holds the app's shared settings and handles as static fields that the activity, the alarm
 * receiver and the dialogs read and write. The options persist as one line in a private app file:
 * the volume and a 0/1 flag, separated by a comma. load needs appContext set first, and any read
 * failure falls back to the defaults.
 */
package com.quarelor.grandfatherclock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ClockOptions
{
	public static MainActivity activity = null;
	public static Context appContext = null;
	/**
	 * Non-null once an alarm is scheduled or received; StopAlarm clears it and sizeClockViews uses
	 * it to pick the enabled button.
	 */
	public static Context alarmContext = null;
	public static Resources resources = null;
	public static PendingIntent alarmIntent = null;	
	/**
	 * Set in onPause unless the back key caused the pause; onResume clears it and backPressed.
	 */
	public static boolean paused = false;
	public static boolean backPressed = false;
	public static boolean verbose = false;
	public static boolean noChimeDuringMusic = false;
	public static boolean defaultNoChimeDuringMusic = false;
	
	public static int defaultVolume = 50;
	/**
	 * Percent value that AlarmReceiver turns into a log-scaled playback gain.
	 */
	public static int volume = defaultVolume;
	public static String logTag = "GrandfatherClock";
	public static String configFileName = "gclock.cfg";
	
	public static void log(String msg)
	{
		if (verbose)
			Log.d("Globals",msg);
	}

	public static void setDefaults()
	{
		log("setting default option values...");
		volume = defaultVolume;
		noChimeDuringMusic = defaultNoChimeDuringMusic;
	}

	public static boolean load()
	{
		String line;
		String[] options;
		InputStream instream = null;

		log("Loading options from file... " + configFileName);

		try
		{
			instream = appContext.openFileInput(configFileName);

			if (instream != null)
			{
				InputStreamReader inreader = new InputStreamReader(instream);
				BufferedReader reader = new BufferedReader(inreader);

				line = reader.readLine();
				log("line is " + line);
				// An empty file has no line, and falls back to the defaults below.
				if (line == null)
					line = "";
				// Only the first line is read: "75,1" gives volume 75 with chimes muted during
				// music. Any line without exactly two fields falls back to the defaults.
				options = line.split(",");
			
				log("Loaded option count is " + options.length);
				if (options.length==2)
				{	
					volume = parseNumber(options[0]);
					// parseNumber returns -1 for a missing or non-numeric value.
					if (volume < 0)
						volume = defaultVolume;
					noChimeDuringMusic = parseFlag(options[1]);
				}
				else
					setDefaults();
				
				
				log("loaded clock volume is " + volume);
				log("loaded nochimeonmushc is " + noChimeDuringMusic);
				// True means the file was read, even when defaults were applied; false means it
				// could not be opened or read.
				return true;
			}
			else
			{
				Log.e(logTag,"Couldn't open instream to read config file...");
				setDefaults();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e(logTag,"config file not found");
			setDefaults();
		}
		catch (IOException e)
		{
			Log.e(logTag,"IO exception when loading config file.");
			setDefaults();
		}
		finally
		{
			try
			{
				if (instream != null)
					instream.close();
			}
			catch (IOException e)
			{
				Log.e(logTag,"IO exception when closing config file.");
			}
		}
		return false;
	}

	public static void save()
	{
		String row = "";
		OutputStreamWriter outstream;
		
		log("Saving configuration file " + configFileName + "...");
		log("saved clock volume is " + volume);
		log("saved nochimeonmushc is " + noChimeDuringMusic);
		
		// Writes the same format load reads: volume 75 with the flag on becomes "75,1\n".
		row = volume + ",";
		if (noChimeDuringMusic)
			row += "1";
		else
			row += "0";
		
		row += "\n";
		log("saveopt string is " + row);

		try
		{
			// MODE_PRIVATE replaces the whole file on each save.
			outstream = new OutputStreamWriter(appContext.openFileOutput(configFileName, Context.MODE_PRIVATE));
			outstream.write(row);
			outstream.flush();
			outstream.close();
			log("Save was successful. ");
		}
		catch (FileNotFoundException e)
		{
			Log.e(logTag,"Can't Save " + configFileName);
		} 
		catch (IOException e)
		{
			Log.e(logTag,"IO Exception Saving " + configFileName);
		}
	}
	
	public static int parseNumber(String s)
    {	
		// Null input and parse failures both return -1, which load treats as a missing value.
		int val = -1;
		try
		{
	    	if (s!=null)
	    	{
				val = Integer.parseInt(s);
	    	}
		}
		catch (NumberFormatException e)
		{
			Log.e(logTag,"Integer Parse Error");
			// A non-numeric field resets both options, so "70,x" in load ends with the default
			// volume as well as the flag off.
			setDefaults();
		}
		return val;
    }
	
	public static boolean parseFlag(String s)
    {	
		int val = parseNumber(s);
		// Any positive number is on; zero, negatives, null and non-numeric text are off.
		if (val < 0)
			return false;
		else if (val == 0)
			return false;
		else
			return true;
    }
}
