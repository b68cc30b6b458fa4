/*
 * Robolectric tests drive MainActivity through its start and stop buttons and its menu, call
 * AlarmReceiver directly, and check alarm scheduling, which sounds are played, and how options
 * move between ClockOptions and gclock.cfg. ClockOptions statics persist across tests, so setUp
 * resets them, and setClock changes the JVM-wide default zone, which tearDown restores. Each test
 * must call launch before start or menu, and chime results depend on the media info registered for
 * each raw sound.
 */
package com.quarelor.grandfatherclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class GrandfatherClockTest
{
	/**
	 * Captured before any test runs setClock, so tearDown can put the real zone back.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private MainActivity activity;
	/**
	 * Filled by the create listener in chime, in the order the receiver creates players.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		// Cleared so no alarm left over from an earlier test is seen, since ClockOptions fields
		// are static.
		ClockOptions.alarmContext = null;
		ClockOptions.setDefaults();
	}

	@After
	public void tearDown()
	{
		TimeZone.setDefault(zone);
	}

	/** Sets the default zone so that the local clock reads hour:minute, with a minute to spare. */
	private static void setClock(int hour, int minute)
	{
		long day = 24 * 3600000L;
		// The double modulo folds a negative remainder into 0..day, because Java's % keeps the
		// sign of the dividend. The local time, now plus offset, then equals the target exactly,
		// at second zero.
		long offset = (((hour * 60 + minute) * 60000L - System.currentTimeMillis()) % day + day) % day;
		// Keeps the offset within half a day either way. With now at 10:00 UTC and a target of
		// 23:50, the raw offset is 13h50m, which becomes -10h10m.
		if (offset > day / 2)
			offset -= day;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
	}

	private void writeConfig(String text) throws Exception
	{
		Files.writeString(new File(app.getFilesDir(), "gclock.cfg").toPath(), text);
	}

	private String readConfig() throws Exception
	{
		return Files.readString(new File(app.getFilesDir(), "gclock.cfg").toPath());
	}

	private void launch()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private ShadowAlarmManager.ScheduledAlarm start()
	{
		activity.findViewById(R.id.startbutton).performClick();
		// The scheduled alarm is read back from the shadow AlarmManager, not from MainActivity.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	private Dialog menu(int id)
	{
		shadowOf(activity).clickMenuItem(id);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void launchSizesClockAndLoadsOptions() throws Exception
	{
		writeConfig("70,1\n");
		launch();
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		LinearLayout.LayoutParams clock = (LinearLayout.LayoutParams) activity.findViewById(R.id.clock).getLayoutParams();
		// Expects a height of 70% of the display height, a width of 0.8 of that height, and
		// horizontal centering. On an 800 by 480 display this gives a height of 560, a width of
		// 448 and a left margin of 16.
		assertEquals((int) (size.y * .7), clock.height);
		assertEquals((int) (clock.height * 0.8f), clock.width);
		assertEquals((size.x - clock.width) / 2, clock.leftMargin);
		assertTrue(activity.findViewById(R.id.startbutton).isEnabled());
		assertFalse(activity.findViewById(R.id.stopbutton).isEnabled());
		assertEquals(70, ClockOptions.volume);
		assertTrue(ClockOptions.noChimeDuringMusic);
	}

	@Test
	public void loadFallsBackToDefaults() throws Exception
	{
		launch();
		// Covers a missing field, a non-numeric line and an empty file.
		for (String line : new String[] {"70\n", "loud,x\n", ""})
		{
			// Non-default values are set first, so passing proves that load replaced them with the
			// defaults of 50 and false.
			ClockOptions.volume = 70;
			ClockOptions.noChimeDuringMusic = true;
			writeConfig(line);
			ClockOptions.load();
			assertEquals(line, 50, ClockOptions.volume);
			assertFalse(line, ClockOptions.noChimeDuringMusic);
		}
	}

	@Test
	public void startSetsRepeatingAlarmAtNextQuarter()
	{
		// Each row holds the current hour and minute, then the expected first trigger hour and
		// minute. 23:50 rolls over to 0:00.
		int[][] cases = {{0, 5, 0, 15}, {14, 2, 14, 15}, {23, 50, 0, 0}};
		for (int[] c : cases)
		{
			setClock(c[0], c[1]);
			launch();
			ShadowAlarmManager.ScheduledAlarm alarm = start();
			// The alarm repeats every minute, and the receiver itself decides whether to sound. At
			// 4:07 it stays silent.
			assertEquals(60000, alarm.interval);
			Calendar first = Calendar.getInstance();
			first.setTimeInMillis(alarm.triggerAtTime);
			assertEquals(c[2], first.get(Calendar.HOUR_OF_DAY));
			assertEquals(c[3], first.get(Calendar.MINUTE));
			assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
			assertEquals(String.format("Alarm Will Start At %d:%02d", c[2], c[3]), ShadowToast.getTextOfLatestToast());
			Intent gong = shadowOf(alarm.operation).getSavedIntent();
			assertEquals("com.quarelor.grandfatherclock.GONG", gong.getAction());
			// The gong action must resolve to AlarmReceiver through the package's receiver
			// declarations.
			assertEquals(AlarmReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(gong, 0).get(0).activityInfo.name);
			assertFalse(activity.findViewById(R.id.startbutton).isEnabled());
			assertTrue(activity.findViewById(R.id.stopbutton).isEnabled());
			// Reset on each pass so the next launch and start begin in the same state that setUp
			// gives.
			ClockOptions.alarmContext = null;
		}
	}

	@Test
	public void stopCancelsAlarm()
	{
		launch();
		ShadowAlarmManager.ScheduledAlarm alarm = start();
		activity.findViewById(R.id.stopbutton).performClick();
		assertTrue(shadowOf(alarm.operation).isCanceled());
		assertEquals("Alarm Canceled", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.startbutton).isEnabled());
		assertFalse(activity.findViewById(R.id.stopbutton).isEnabled());
		assertNull(ClockOptions.alarmContext);
	}

	private List<Integer> chime(Intent gong, int hour, int minute)
	{
		players.clear();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		setClock(hour, minute);
		new AlarmReceiver().onReceive(app, gong);
		// Idling the main looper for a minute lets chained sounds start after earlier ones
		// complete.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		List<Integer> played = new ArrayList<>();
		for (ShadowMediaPlayer player : players)
			played.add(player.getSourceResId());
		return played;
	}

	@Test
	public void receiverChimesQuartersAndStrikesHours() throws Exception
	{
		// Each raw sound gets a 1000 ms duration, so its shadow player can prepare and finish.
		for (int id : new int[] {R.raw.clocka, R.raw.clockb, R.raw.clockc, R.raw.clockd, R.raw.clockchime, R.raw.clocklastchime})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.quarelor.grandfatherclock/" + id), new ShadowMediaPlayer.MediaInfo(1000, 0));
		launch();
		Intent gong = shadowOf(start().operation).getSavedIntent();
		assertEquals(Arrays.asList(R.raw.clocka), chime(gong, 4, 15));
		assertEquals(Arrays.asList(R.raw.clockb), chime(gong, 4, 30));
		assertEquals(Arrays.asList(R.raw.clockc), chime(gong, 4, 45));
		// 15:00 gives the full-hour tune and then three strikes: two clockchime and a final
		// clocklastchime. At 1:00 only the last strike follows.
		assertEquals(Arrays.asList(R.raw.clockd, R.raw.clockchime, R.raw.clockchime, R.raw.clocklastchime), chime(gong, 15, 0));
		assertEquals(Arrays.asList(R.raw.clockd, R.raw.clocklastchime), chime(gong, 1, 0));
		assertEquals(Arrays.asList(), chime(gong, 4, 7));

		// In memory noChimeDuringMusic is still false, so the chime plays even though music is
		// active.
		ClockOptions.volume = 90;
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		assertEquals(Arrays.asList(R.raw.clocka), chime(gong, 4, 15));
		assertEquals(0.5f, players.get(0).getLeftVolume(), 1e-6);
		// A process that the alarm restarts has only the saved options.
		ClockOptions.appContext = null;
		// With appContext null, the receiver's options come from this file, and its set flag
		// silences the chime while music plays.
		writeConfig("90,1\n");
		assertEquals(Arrays.asList(), chime(gong, 4, 15));
		shadowOf(audio).setIsMusicActive(false);
		// With music stopped, an off-hook call alone still keeps the clock silent.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(Arrays.asList(), chime(gong, 4, 15));
	}

	@Test
	public void volumeDialogAppliesSavesAndCancels() throws Exception
	{
		launch();
		Dialog dialog = menu(1);
		SeekBar bar = dialog.findViewById(R.id.volumeValBar);
		assertEquals(50, bar.getProgress());
		assertEquals("50%", ((TextView) dialog.findViewById(R.id.volumeTextVal)).getText().toString());
		// Moving the bar changes ClockOptions.volume at once, before any button is pressed.
		bar.setProgress(30);
		assertEquals(30, ClockOptions.volume);
		dialog.findViewById(R.id.button_save).performClick();
		assertFalse(dialog.isShowing());
		// The file holds volume and flag on one line, with the flag written as 0 or 1.
		assertEquals("30,0\n", readConfig());

		dialog = menu(1);
		((SeekBar) dialog.findViewById(R.id.volumeValBar)).setProgress(80);
		assertEquals(80, ClockOptions.volume);
		dialog.findViewById(R.id.button_cancel).performClick();
		// Cancel brings back the volume from when the dialog opened, and the file stays untouched.
		assertEquals(30, ClockOptions.volume);
		assertEquals("30,0\n", readConfig());
	}

	@Test
	public void musicDialogSavesAndCancels() throws Exception
	{
		launch();
		// The checkbox starts from the in-memory flag, which setUp left false.
		Dialog dialog = menu(3);
		CheckBox box = dialog.findViewById(R.id.musicCheckBox);
		assertFalse(box.isChecked());
		box.setChecked(true);
		dialog.findViewById(R.id.button_save).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(ClockOptions.noChimeDuringMusic);
		assertEquals("50,1\n", readConfig());

		dialog = menu(3);
		box = dialog.findViewById(R.id.musicCheckBox);
		assertTrue(box.isChecked());
		box.setChecked(false);
		dialog.findViewById(R.id.button_cancel).performClick();
		assertFalse(dialog.isShowing());
		// Cancel drops the unchecked box, so the flag saved earlier stays true.
		assertTrue(ClockOptions.noChimeDuringMusic);
	}

	@Test
	public void aboutDialogClosesOnlyWithOkay()
	{
		launch();
		Dialog dialog = menu(2);
		assertEquals("About Grandfather Clock", shadowOf(dialog).getTitle().toString());
		assertTrue(((TextView) dialog.findViewById(R.id.mesgbox_text)).getText().toString().startsWith("by Alex Morgan"));
		// The dialog ignores back and closes only through its okay button.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.button_okay).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void backKeepsActivityAndAlarm()
	{
		launch();
		ShadowAlarmManager.ScheduledAlarm alarm = start();
		// Back neither finishes the activity nor cancels the pending alarm, and the alarm context
		// stays set.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertFalse(shadowOf(alarm.operation).isCanceled());
		assertTrue(ClockOptions.alarmContext != null);
	}
}
