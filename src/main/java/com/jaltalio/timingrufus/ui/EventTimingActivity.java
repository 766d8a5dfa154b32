/*
 * Lists upcoming events the user can time and opens quick timing for the chosen event. Each
 * onResume with no load pending starts GetEventsTask. That task fetches events with
 * Facade.getTimeEvents(STATUS_UPCOMING_EVENTS) in the background, then filters them on the UI
 * thread and puts them in a new EventTimingAdapter. A tap on a row runs GetCheckpointsTask, which
 * downloads that event's checkpoints and then starts QuickTimingActivity with the event as an
 * extra. onStop cancels the load and clears the field, so the next resume reloads.
 */
package com.jaltalio.timingrufus.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.common.Constants;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.Checkpoint;
import com.jaltalio.timingrufus.model.TimeEvent;

import java.util.ArrayList;
import java.util.List;

public class EventTimingActivity extends Activity implements AdapterView.OnItemClickListener {
	
	ListView eventsList;
	EventTimingAdapter eventAdapter;
	
	/**
	 * Log tag handed to the app's Log helper, which takes a class rather than a string.
	 */
	private static final Class<?> TAG = EventTimingAdapter.class;
	
	/**
	 * Non-null while a load has been started and not yet cleared by onStop.
	 */
	private GetEventsTask getEventsTaks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_event_timing);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onStop clears the field, so events load again each time the screen comes back.
		if (getEventsTaks  == null) {
			getEventsTaks = new GetEventsTask();		
			getEventsTaks.execute((Void) null);
		}
	}
	
	@Override
	protected void onStop() {
		// onResume always sets this field before onStop runs, so it is non-null here. cancel has
		// no effect if the fetch already finished.
		getEventsTaks.cancel(true);
		getEventsTaks = null;
		super.onStop();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions index the filtered list built in GetEventsTask, not the raw fetch result.
		TimeEvent event = eventAdapter.getItem(position);		
		new GetCheckpointsTask().execute(event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true; 

		if (item.getItemId() == android.R.id.home) { 
			finish();
		}

		else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	
	/**
	 * Represents an asynchronous get active events task.
	 */
	private class GetEventsTask extends AsyncTask<Void, Void, List<TimeEvent>> {
		
		@Override
		protected List<TimeEvent> doInBackground(Void... params) {			
			return Facade.getTimeEvents(Constants.STATUS_UPCOMING_EVENTS);
		}

		@Override
		protected void onPostExecute(List<TimeEvent> events) {	
			List<TimeEvent> items = new ArrayList<>();		
			
			// A null result counts as a failure: it only shows a toast and leaves any earlier list
			// in place.
			if (events != null) {
				Log.d(TAG, "onPostExecute: events: " + events.toString());
				
				TimeEvent currEvent = Facade.getCurrentTimeEvent();				
				for (TimeEvent timeEvent : events) {
					// Only unfinished events of type 10, except the current one
					if (timeEvent.getEndTime() == 0 && timeEvent.getType() == 10) {
						// With no current event, every matching event is listed. Otherwise equals
						// decides which single event is skipped.
						if (currEvent != null) {
							if (!(currEvent.equals(timeEvent))) {
								items.add(timeEvent);
							}
						}
						else {
							items.add(timeEvent);
						}
					}
				}
				
				// Each load builds a new adapter that replaces the old one. The list view and
				// click listener are bound here because an adapter first exists at this point.
				eventAdapter = new EventTimingAdapter(getApplicationContext(), R.layout.timing_event_item, items);
				
				eventsList = (ListView) findViewById(R.id.timing_events_list);
				eventsList.setAdapter(eventAdapter);
				eventsList.setOnItemClickListener(EventTimingActivity.this);
				
				eventAdapter.setNotifyOnChange(true);
				eventAdapter.notifyDataSetChanged();
				
			}
			else {
				Log.d(TAG, "onPostExecute: events == null");
				Toast.makeText(getApplicationContext(), "Unexpected error", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Represents an asynchronous get checkpoints task. Checkpoints are retrieved from the backend. 
	 */
	private class GetCheckpointsTask extends AsyncTask<TimeEvent, TimeEvent, List<Checkpoint>> {

		private TimeEvent event;

		@Override
		protected List<Checkpoint> doInBackground(TimeEvent... e) {
			// Kept in a field because onPostExecute receives only the checkpoint list, yet the
			// next screen needs the event.
			event = e[0];
			// The download runs before the read-back by event id.
			Facade.downloadCheckpoints(e[0]);
			return Facade.getAllEventCheckpoints(e[0].getId());
		}

		@Override
		protected void onPostExecute(List<Checkpoint> checkpoints) {
			Intent selectQuickTimingIntent = new Intent(EventTimingActivity.this, QuickTimingActivity.class);
			// Only the event is passed on, under Constants.EVENT_EXTRA_TAG.
			selectQuickTimingIntent.putExtra(Constants.EVENT_EXTRA_TAG, event);
			startActivity(selectQuickTimingIntent);
		}
	}
}
