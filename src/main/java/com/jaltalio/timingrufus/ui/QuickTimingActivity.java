/*
 * Starts a timing session: either a new quick timing named in a text field, or an existing event
 * passed in the launching intent as a serialized TimeEvent. onCreate binds the views and, when an
 * event is passed, fills the labels and a checkpoint spinner from it. The date and time pickers
 * store their picks in selectedDate and selectedTime, which the start button combines into one
 * start time. When no event is current, the start goes to Facade.startEvent, and on success a
 * background task runs before TimerPadActivity opens. When one is current, the event goes to a
 * confirmation dialog instead.
 */
package com.jaltalio.timingrufus.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.common.Constants;
import com.jaltalio.timingrufus.common.ErrorHandler;
import com.jaltalio.timingrufus.common.Log;
import com.jaltalio.timingrufus.common.Utils;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.BaseResponse;
import com.jaltalio.timingrufus.model.Checkpoint;
import com.jaltalio.timingrufus.model.QuickTimeEvent;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.view.ConfirmNewEventDialog;
import com.jaltalio.timingrufus.view.MyTimePickerDialog;
import com.jaltalio.timingrufus.view.TimePicker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class QuickTimingActivity extends Activity implements View.OnClickListener {

	private static final Class<?> TAG = QuickTimingActivity.class;

	private ActionBar actionBar;

	/**
	 * Event taken from the intent extra; null means the screen creates a new quick timing from the
	 * name field.
	 */
	private TimeEvent timeEvent;

	// ********
	// UI stuff
	// ********
	private EditText txtName;

	private TextView lblStartDate;

	private TextView lblStartTime;

	private TextView lblEventName;
	
	private TextView lblEventId;

	private TextView lblCheckpointName;
	
	private Spinner spinnerSel;

	private TextView lblTitle;
	
	// ***********
	// Auxiliaries
	// ***********
	private DownloadParticipantsTask downParticipantsTask;
	
	/**
	 * Zero means not yet picked; the start button then fills it with the current moment when the
	 * matching label is still empty.
	 */
	private long selectedDate = 0;

	private long selectedTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_timing);
		actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Must run before prepareActivity, which writes to the spinner and labels found here.
		associateViews();
		
		prepareActivity();
	}

	private void prepareActivity() {
		// With no extra, the name field stays visible and the spinner gets no adapter, so its
		// selected item is null.
		timeEvent = (TimeEvent) getIntent().getSerializableExtra(Constants.EVENT_EXTRA_TAG);
		if (timeEvent != null) {
			// Prepare ArrayList
			ArrayList<String> checkpoints = new ArrayList<String>();
			// Get all Checkpoints
			List<Checkpoint> checkArray = Facade.getAllEventCheckpoints(timeEvent.getId());
			for (int i = 0; i < checkArray.size(); i++) {
				Checkpoint cp = checkArray.get(i);
				checkpoints.add(cp.getName());
			}
			// The two fixed entries always come after the event's own checkpoints, so an event
			// with three checkpoints gives five spinner items.
			checkpoints.add("Gunshot");
			checkpoints.add("Meta");
			// Cria o ArrayAdapter usando o array de strings e um layout default
		    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,
		    		android.R.layout.simple_spinner_dropdown_item, checkpoints);
		    spinnerSel.setAdapter(spinnerArrayAdapter);
			
			// Filling the labels here means the start button's empty-label defaults are skipped
			// for an existing event.
			selectedTime = Utils.getTimeFromMillis(timeEvent.getStartTime());
			selectedDate = Utils.getDateFromMillis(timeEvent.getStartTime());
			actionBar.setTitle(R.string.event_type_time_event);
			lblTitle.setText(R.string.confirm_event_timing);
			txtName.setVisibility(View.GONE);
			lblEventName.setText(timeEvent.getName());
			lblEventName.setVisibility(View.VISIBLE);
			lblStartDate.setText(Utils.formatDate(selectedDate));
			lblStartTime.setText(Utils.formatOnlyTime(selectedTime));
			lblEventId.setText(String.valueOf(timeEvent.getId()));
		}
	}

	
	private void associateViews() {
		Button btn = (Button) findViewById(R.id.btn_start);
		btn.setOnClickListener(this);

		txtName = (EditText) findViewById(R.id.txt_session_name);

		lblStartDate = (TextView) findViewById(R.id.lbl_start_date);
		lblStartDate.setOnClickListener(this);

		lblStartTime = (TextView) findViewById(R.id.lbl_start_time);
		lblStartTime.setOnClickListener(this);

		lblEventName = (TextView) findViewById(R.id.lbl_event_name);

		lblTitle = (TextView) findViewById(R.id.quick_timing_title);
		
		lblEventId = (TextView) findViewById(R.id.quick_event_id);

		spinnerSel  = (Spinner) findViewById(R.id.quick_checkpoint_sel);
	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
			case R.id.lbl_start_date:
				final Calendar c2 = Calendar.getInstance();
				int mYear = c2.get(Calendar.YEAR);
				int mMonth = c2.get(Calendar.MONTH);
				int mDay = c2.get(Calendar.DAY_OF_MONTH);
				// The picker opens on today's date, not on any date picked before.
				DatePickerDialog dialog = new DatePickerDialog(
						QuickTimingActivity.this, mDateSetListener, mYear, mMonth,
						mDay);
				dialog.show();
				break;
			case R.id.lbl_start_time:
				// Use the current time as the default values for the picker
				final Calendar now = Calendar.getInstance();
				MyTimePickerDialog mTimePicker;
				mTimePicker = new MyTimePickerDialog(QuickTimingActivity.this,
						new MyTimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hour,
									int minute, int seconds) {
								try {
									java.util.Calendar c = java.util.Calendar
											.getInstance();
									// Clearing first leaves only the time of day set, so
									// selectedTime holds just hours, minutes and seconds for
									// combineDateAndTime to join with the date.
									c.clear();
									c.set(java.util.Calendar.HOUR_OF_DAY, hour);
									c.set(java.util.Calendar.MINUTE, minute);
									c.set(java.util.Calendar.SECOND, seconds);
									selectedTime = c.getTimeInMillis();
									// Each part is zero-padded, so hour 9, minute 5, second 3
									// shows as 09:05:03.
									lblStartTime.setText(String.format("%02d",
											hour)
											+ ":"
											+ String.format("%02d", minute)
											+ ":"
											+ String.format("%02d", seconds));
								} catch (Exception e) {
									ErrorHandler.handle(TAG, e);
								}
							}
						}, now.get(Calendar.HOUR_OF_DAY), now
								.get(Calendar.MINUTE), now.get(Calendar.SECOND),
						true);
				mTimePicker.show();
				break;
			case R.id.btn_start:
				QuickTimeEvent event = new QuickTimeEvent();
				boolean retorno = false;
				// A missing name only sets the flag; the date and time defaults below still run
				// before the start is skipped.
				if ((timeEvent == null) && (txtName.getText().length() <= 0)) {
					Toast.makeText(this, R.string.msg_error_empty_name, Toast.LENGTH_SHORT).show();
					retorno = true;
				}
				if (lblStartTime.getText().length() <= 0) {
					// Fill with current time
					String currTime = Utils.getCurrentTime();
					lblStartTime.setText(currTime);
					java.util.Calendar c = java.util.Calendar.getInstance();
					// Unlike a picked time, this is the full current instant including its date;
					// combineDateAndTime decides which part it keeps.
					selectedTime = c.getTimeInMillis();
				}
				if (lblStartDate.getText().length() <= 0) {
					java.util.Calendar c = java.util.Calendar.getInstance();
					java.text.DateFormat mDateFormat = android.text.format.DateFormat
							.getDateFormat(this);
					selectedDate = c.getTimeInMillis();
					lblStartDate.setText(mDateFormat.format(selectedDate));
				}
				// Fill start time
				long startTime = Utils.combineDateAndTime(selectedDate,
						selectedTime);
				Log.d(TAG, "Start time: " + Utils.formatTime(startTime));
				if (!retorno) {
					// A new quick timing is built only in memory, anew on each press from the name
					// as it stands. An existing event has its start time updated; startEvent stores
					// either one.
					TimeEvent startingEvent = timeEvent;
					if (startingEvent == null) {
						// Fill start time
						event.setStartTime(startTime);
						event.setName(txtName.getText().toString());
						event.setType(11);
						startingEvent = event;
					} else {
						startingEvent.setStartTime(startTime);
					}
					// The spinner holds the checkpoint names; a quick timing has none selected.
					startingEvent.setCheckpointName((String) spinnerSel.getSelectedItem());
					// Only one event may be current, so starting while another runs is handed to
					// the confirmation dialog instead of Facade.
					if (Facade.getCurrentTimeEvent() == null) {
						BaseResponse res = Facade.startEvent(startingEvent); 
						// An error code of zero means success; any other code shows the response
						// message and the screen stays open.
						if (res.getErrCode() == 0) {
							startDownParticipantsTaks(startingEvent);
						} else {
							ErrorHandler.handle(TAG, res.getErrMessage());
						}					
					} else {
						ConfirmNewEventDialog confirmDialog = new ConfirmNewEventDialog(
								this, startingEvent);
						confirmDialog.create().show();
					}
				}
	
				break;
			default:
				ErrorHandler.handle(TAG, "Invalid selection");
			}
		} catch (Exception e) {
			ErrorHandler.handle(TAG, e);
		}
	}
	
	/**
	 * Only the first call starts a task; later calls find the field set and do nothing.
	 */
	public void startDownParticipantsTaks(TimeEvent event) {
		if (downParticipantsTask == null) {
			downParticipantsTask = new DownloadParticipantsTask(event);
			downParticipantsTask.execute((Void) null);
		}
	}

	private class DownloadParticipantsTask extends
			AsyncTask<Void, Void, BaseResponse> {

		private TimeEvent event;

		public DownloadParticipantsTask(TimeEvent event) {
			super();
			this.event = event;
		}

		/**
		 * Other event types get a success response with code 0 and a null message, so
		 * onPostExecute takes the same path without any download.
		 */
		@Override
		protected BaseResponse doInBackground(Void... params) {
			BaseResponse retorno;
			// Download participants only if Time Events
			if (event.getType() == 10)
				retorno = Facade.downloadParticipants(event); 
			else
				retorno = new BaseResponse(0, null);
			return retorno;
		}

		@Override
		protected void onPostExecute(BaseResponse res) {
			if (res.getErrCode() == 0) {
				Intent intent = new Intent(QuickTimingActivity.this,
						TimerPadActivity.class);
				startActivity(intent);
				// Finishing removes this screen from the back stack once the timer screen has
				// started.
				finish();
			} else {
				ErrorHandler.handle(TAG, res.getErrMessage());
			}
		}
	}

	DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			try {
				java.util.Calendar c = java.util.Calendar.getInstance();
				// Clearing leaves the time fields at zero, so selectedDate is local midnight of
				// the picked day; monthOfYear is zero-based, so March arrives as 2.
				c.clear();
				c.set(java.util.Calendar.YEAR, year);
				c.set(java.util.Calendar.MONTH, monthOfYear);
				c.set(java.util.Calendar.DAY_OF_MONTH, dayOfMonth);
				DateFormat mDateFormat = android.text.format.DateFormat
						.getDateFormat(QuickTimingActivity.this);
				selectedDate = c.getTimeInMillis();
				// The label uses the device's date format, the same one the start button uses when
				// it fills in today.
				lblStartDate.setText(mDateFormat.format(selectedDate));
			} catch (Exception e) {
				ErrorHandler.handle(TAG, e);
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno = false;
		 // The up arrow simply finishes this activity and returns to whatever started it.
		 if (item.getItemId() == android.R.id.home) {
		        finish();
		 	 	retorno = true;
		 } else
		    retorno = super.onOptionsItemSelected(item);
		    
		 return retorno;
	}

}
