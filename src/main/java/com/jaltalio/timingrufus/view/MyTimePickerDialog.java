package com.jaltalio.timingrufus.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jaltalio.timingrufus.R;

/**
 * A dialog around TimePicker. OK hands the picked hour, minute and seconds to the listener; Cancel
 * only closes it. Hours always run 0-23.
 */
public class MyTimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

	public interface OnTimeSetListener {
		void onTimeSet(TimePicker view, int hour, int minute, int seconds);
	}

	private OnTimeSetListener callback;
	private TimePicker timePicker;

	public MyTimePickerDialog(Context context, OnTimeSetListener callback, int hour, int minute,
			int seconds, boolean is24HourView) {
		super(context);
		this.callback = callback;
		timePicker = new TimePicker(context);
		timePicker.setCurrentTime(hour, minute, seconds);
		setView(timePicker);
		setButton(BUTTON_POSITIVE, context.getString(R.string.ok), this);
		setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// clearFocus commits a value typed into a picker before it is read.
		timePicker.clearFocus();
		callback.onTimeSet(timePicker, timePicker.getCurrentHour(), timePicker.getCurrentMinute(),
				timePicker.getCurrentSeconds());
	}
}
