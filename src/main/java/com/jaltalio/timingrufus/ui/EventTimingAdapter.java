/*
 * Binds TimeEvent items to rows of a given layout. Each row shows the event's name and its start
 * time as formatted by Utils.formatTime. A row is inflated only when the list view supplies no
 * recycled row.
 */
package com.jaltalio.timingrufus.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.common.Utils;
import com.jaltalio.timingrufus.model.TimeEvent;

import java.util.List;

public class EventTimingAdapter extends ArrayAdapter<TimeEvent> {

	/**
	 * Layout id used to inflate rows; it must contain the timing_event_name and timing_event_date
	 * views.
	 */
	private int myLayout;

	public EventTimingAdapter(Context context, int layout_resource,	List<TimeEvent> items) {		
		super(context, layout_resource, items);
		myLayout = layout_resource;
	}
	
	@Override
	public View getView(final int position, View row, ViewGroup parent) {
	
		// A null row means there is nothing to recycle. Otherwise the old row is reused and its
		// text is overwritten.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(myLayout, parent, false);			
		}
		
		TextView eventName = (TextView) row.findViewById(R.id.timing_event_name);
		TextView eventDate = (TextView) row.findViewById(R.id.timing_event_date);	
		
		TimeEvent event = getItem(position);
		
		// A null item leaves a recycled row showing its previous text.
		if (event != null) {
			eventName.setText(event.getName());			
			eventDate.setText(Utils.formatTime(event.getStartTime()));
		}
		
		return row;
	}

}
