package com.quarelor.grandfatherclock;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

/**
 * Sets whether the clock stays silent while music plays. Save writes the choice to the file, and
 * Cancel leaves the flag as it was.
 */
public class MusicOptionDialog extends Dialog
{
	CheckBox musicBox;

	public MusicOptionDialog(Context context)
	{
		super(context);
		setContentView(R.layout.musicoption);
		setCancelable(false);
		setTitle("Chime Off During Music");
		musicBox = findViewById(R.id.musicCheckBox);
		musicBox.setChecked(ClockOptions.noChimeDuringMusic);

		Button button = findViewById(R.id.button_save);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ClockOptions.noChimeDuringMusic = musicBox.isChecked();
				ClockOptions.save();
				dismiss();
			}
		});

		button = findViewById(R.id.button_cancel);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}
}
