/*
 * Shows a titled message with one OK button that dismisses it; setCancelable(false) keeps the back
 * key and outside touches from closing it.
 */
package com.quarelor.grandfatherclock;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MessageDialog extends Dialog
{
	public MessageDialog(Context context, String title, String message)
	{
		super(context);
		setCancelable(false);
		setTitle(title);
		setContentView(R.layout.mesgbox);
		
		TextView messageText = findViewById(R.id.mesgbox_text);
		messageText.setText(message);
		
		Button okButton = findViewById(R.id.button_okay);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				dismiss();
			}
		});
		
		// A cancel that does occur, such as a call to cancel(), ends in dismiss.
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				dismiss();
			}
		});
	}
}
