/*
 * Adds three NumberPickers to the layout in hour, minute, seconds order, each starting at 0.
 * setCurrentTime and the getters write and read these pickers directly, without any range checks
 * of their own.
 */
package com.jaltalio.timingrufus.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Picks a time of day with seconds: hours 0-23, minutes and seconds 0-59, side by side.
 */
public class TimePicker extends LinearLayout {

	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondsPicker;

	public TimePicker(Context context) {
		super(context);
		hourPicker = addPicker(context, 23);
		minutePicker = addPicker(context, 59);
		secondsPicker = addPicker(context, 59);
	}

	/**
	 * Each call appends a picker to the layout, so the order of the three calls in the constructor
	 * sets the left-to-right order on screen.
	 */
	private NumberPicker addPicker(Context context, int maxValue) {
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(0);
		picker.setMaxValue(maxValue);
		addView(picker);
		return picker;
	}

	public void setCurrentTime(int hour, int minute, int seconds) {
		hourPicker.setValue(hour);
		minutePicker.setValue(minute);
		secondsPicker.setValue(seconds);
	}

	public int getCurrentHour() {
		return hourPicker.getValue();
	}

	public int getCurrentMinute() {
		return minutePicker.getValue();
	}

	public int getCurrentSeconds() {
		return secondsPicker.getValue();
	}
}
