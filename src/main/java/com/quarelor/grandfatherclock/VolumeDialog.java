/*
 * Lets the user pick the chime volume with a seek bar. Moving the bar writes ClockOptions.volume
 * at once, so chimes during the dialog already use the new value. Save persists it to the config
 * file, while Cancel restores the value captured when the dialog opened.
 */
package com.quarelor.grandfatherclock;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

public class VolumeDialog extends Dialog
{
	SeekBar volumeBar;
	private int pendingVolume;
	private int savedVolume;

	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
	{
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			updateVolume();	
		}
	
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}
	
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	public VolumeDialog(Context context)
	{
		super(context);
		setContentView(R.layout.setvolume);
		setCancelable(false);
		volumeBar = findViewById(R.id.volumeValBar);
		volumeBar.setOnSeekBarChangeListener(seekListener);
		setTitle("Clock Volume");

		Button button = findViewById(R.id.button_save);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ClockOptions.volume = pendingVolume;
				ClockOptions.save();
				dismiss();
			}
		});
		
		button = findViewById(R.id.button_cancel);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Undoes the live edits made by updateVolume; nothing is written to the file.
				ClockOptions.volume = savedVolume;
				dismiss();
			}
		});

		// Runs after the listener is attached, so setProgress can fire updateVolume and show the
		// percentage.
		loadVolume();
	}

	private void loadVolume()
	{
		pendingVolume = ClockOptions.volume;
		savedVolume = pendingVolume;
		volumeBar.setProgress(pendingVolume);
	}

	private void updateVolume()
	{
		pendingVolume = volumeBar.getProgress();
		
		TextView volumeText = findViewById(R.id.volumeTextVal);
	
		if (pendingVolume != ClockOptions.volume)
		{
			volumeBar.setProgress(pendingVolume);
			ClockOptions.volume = pendingVolume;
		}
	
		volumeText.setText(pendingVolume + "%");
	}
}
