/*
 * Runs a finish-line timing pad for the event that Facade reports as current. A numeric keypad
 * builds a bib number, and confirming it records a finisher stamped with the current wall-clock
 * time, saves it through Facade and adds it to a time-sorted list. onCreate loads the
 * participants, keeps those with a nonzero time as finishers, and starts a Handler loop that shows
 * a countdown before the event's start time and the elapsed time after it. The first tick at or
 * after the start installs the keypad listeners, so input does nothing until then. A delete mode
 * swaps the OK button's listener, the finish button renumbers positions and opens the results
 * screen, and an AsyncTask pushes unsynced finishers.
 */
package com.jaltalio.timingrufus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.common.Constants;
import com.jaltalio.timingrufus.common.ErrorHandler;
import com.jaltalio.timingrufus.common.Utils;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.BaseResponse;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.FinisherTimeComparator;
import com.jaltalio.timingrufus.model.TimeEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerPadActivity extends Activity
{
	private static final Class<?> TAG = TimerPadActivity.class;

	private FinisherAdapter finisher_adapter;
	/**
	 * Every participant loaded in onCreate. For events of type 10, addNewFinisher copies name,
	 * category and id from here by bib.
	 */
	private List<Finisher> participants_list;
	/**
	 * Only the participants with a nonzero time. addNewFinisher scans it to detect a bib that was
	 * already recorded.
	 */
	private List<Finisher> finishers_list;

	private ListView lv_finishers;
	private SyncFinishersTask sync_task;
	private TextView txt_number;
	private ImageButton btn_backspace, btn_finish, btn_del, btn_sync;
	private Button btn_ok;
	private TimeEvent currentEvent;
	/**
	 * Position given to the next new finisher. It starts at the last stored position plus one and
	 * rises only after a successful save, so a last stored position of 7 gives 8.
	 */
	private int nextPosition = 0;
	/**
	 * True between onResume and onPause. The timer loop skips its label and listener work while
	 * this is false.
	 */
	private boolean isActive = false;
	/**
	 * Makes setUserListeners run once, on the first tick at or after the start time.
	 */
	private boolean setListeners = false;
	private TableLayout tablePad;
	private TextView lblEllapsedTime;

	private Handler customHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			setContentView(R.layout.activity_timer_pad);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// This local shadows the field until it is assigned at the end of the branch.
			TimeEvent currentEvent = Facade.getCurrentTimeEvent();
			if (currentEvent == null)
			{
				nextPosition = 1;
				participants_list = new ArrayList<Finisher>();
				finishers_list = new ArrayList<Finisher>();
				// With no event in progress there is nothing to time, so the pad closes.
				finish();
				return;
			}
			else
			{
				nextPosition = Facade.getLastPosition(currentEvent) + 1;
				participants_list = Facade.getAllEventParticipants(currentEvent.getId());
				// This list will only store finishers but not participants who haven't finished yet
				finishers_list = new ArrayList<Finisher>();
				for (int i = 0; i < participants_list.size(); i++)
				{
					Finisher p = participants_list.get(i);
					// A time of 0 marks a participant who has not crossed the line.
					if (p.getTime() != 0)
						finishers_list.add(p);
				}
			}
			this.currentEvent = currentEvent;

			associateViews();

			finisher_adapter = new FinisherAdapter(this, R.layout.finishers_list_layout, finishers_list, this.currentEvent);
			lv_finishers.setAdapter(finisher_adapter);
			lv_finishers.smoothScrollToPosition(finisher_adapter.getCount() - 1);

			lblEllapsedTime = (TextView) findViewById(R.id.lbl_ellapsed_time);

			// While the start is in the future, OK starts the event instead. The next tick sees
			// start <= now, relabels OK and installs OkListener through setUserListeners.
			if (this.currentEvent.getStartTime() > System.currentTimeMillis())
			{
				btn_ok.setText(R.string.start_now);
				btn_ok.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						try
						{
							// This is the same epoch milliseconds as System.currentTimeMillis, so
							// the elapsed-time label starts from zero.
							long startTime = Calendar.getInstance().getTimeInMillis();
							currentEvent.setStartTime(startTime);
							Facade.startEvent(currentEvent);
						}
						catch (Exception e)
						{
							ErrorHandler.handle(TAG, e);
						}
					}
				});
			}
			// A delay of 0 queues the first tick right away. Each tick then reposts itself.
			customHandler.postDelayed(updateTimerThread, 0);
		}
		catch (Exception e)
		{
			ErrorHandler.handle(TAG, e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		isActive = true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		isActive = false;
	}

	@Override
	protected void onDestroy()
	{
		// The timer loop ends with the screen.
		customHandler.removeCallbacks(updateTimerThread);
		super.onDestroy();
	}

	private void associateViews()
	{
		lv_finishers = (ListView) findViewById(R.id.finishers_list);

		txt_number = (TextView) findViewById(R.id.lbl_current_number);
		btn_backspace = (ImageButton) findViewById(R.id.btn_backspace);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_finish = (ImageButton) findViewById(R.id.btn_finish);
		btn_sync = (ImageButton) findViewById(R.id.btn_sync);
		btn_del = (ImageButton) findViewById(R.id.btn_del);

		// This is used to change the background color when de delete button is pressed
		tablePad = (TableLayout) findViewById(R.id.dialpad);
	}

	private void setUserListeners()
	{
		btn_sync.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each click builds a new task because an AsyncTask instance can be executed only
				// once.
				TimeEvent event = Facade.getCurrentTimeEvent();
				Toast.makeText(getBaseContext(), "Syncing " + String.valueOf(event.getId()), Toast.LENGTH_LONG).show();
				Toast.makeText(getBaseContext(), "Syncing " + event.getCheckpointName(), Toast.LENGTH_LONG).show();
				sync_task = new SyncFinishersTask();
				sync_task.execute((Void) null);
			}
		});

		btn_finish.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Positions are rebuilt from storage in the order Facade returns participants.
				// Finishers take 1..n, then non-finishers follow. For A(timed), B(0), C(timed)
				// this gives A=1, C=2, B=3. The local list shadows the field.
				TimeEvent event = Facade.getCurrentTimeEvent();
				int pos = 0;
				List<Finisher> not_finishers = new ArrayList<Finisher>();
				List<Finisher> finishers_list = Facade.getAllEventParticipants(event.getId());
				for (Finisher finisher : finishers_list)
				{
					if (finisher.getTime() == 0)
					{
						not_finishers.add(finisher);
					}
					else
					{
						pos++;
						finisher.setPosition(pos);
					}
					// Non-finishers are saved here with their old position and saved again below
					// with the new one.
					Facade.saveFinisher(event, finisher);
				}
				for (Finisher not_finisher : not_finishers)
				{
					pos++;
					not_finisher.setPosition(pos);
					Facade.saveFinisher(event, not_finisher);
				}

				Intent intent = new Intent(TimerPadActivity.this, ResultsActivity.class);
				intent.putExtra(Constants.EVENT_EXTRA_TAG, event.getId());
				intent.putExtra(Constants.FROM_PAD_EXTRA_TAG, true);
				startActivity(intent);
			}
		});

		btn_ok.setOnClickListener(OkListener);

		btn_del.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles delete mode. In that mode the pad turns the delete colour and OK runs
				// DeleteListener. Leaving the mode restores OkListener.
				txt_number.setText("");
				if (finisher_adapter.isDeleting())
				{
					finisher_adapter.setDeleting(false);
					changeButtonsBackground(R.drawable.number_background);
					btn_del.setImageResource(R.drawable.ic_action_discard);
					btn_ok.setText(R.string.ok);
					btn_ok.setOnClickListener(OkListener);
				}
				else
				{
					finisher_adapter.setDeleting(true);
					changeButtonsBackground(R.drawable.number_background_del);
					btn_del.setImageResource(R.drawable.ic_action_new);
					btn_ok.setText(R.string.delete);
					btn_ok.setOnClickListener(DeleteListener);
				}
				// Re-sorts and refreshes so the rows redraw for the new mode.
				finisher_adapter.sort(new FinisherTimeComparator());
				finisher_adapter.notifyDataSetChanged();
			}
		});

		btn_backspace.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CharSequence curr_input = txt_number.getText();
				if (curr_input.length() > 0)
				{
					curr_input = curr_input.subSequence(0, curr_input.length() - 1);
					txt_number.setText(curr_input);
				}
			}
		});

		btn_backspace.setOnLongClickListener(new OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				txt_number.setText("");
				// Returning false leaves the event unconsumed, so a plain click may follow.
				// Backspace on the now empty text is a no-op.
				return false;
			}
		});

		OnClickListener number_buttons_listener = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each digit button's own label is the digit that gets appended.
				String new_digit = ((Button) v).getText().toString();
				String curr_input = txt_number.getText().toString();
				txt_number.setText(curr_input + new_digit);
			}
		};

		findViewById(R.id.btn_zero).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_one).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_two).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_three).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_four).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_five).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_six).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_seven).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_eight).setOnClickListener(number_buttons_listener);
		findViewById(R.id.btn_nine).setOnClickListener(number_buttons_listener);

		findViewById(R.id.btn_no_bib).setOnClickListener(no_bib_listener);
	}

	/**
	 * Held in a field so the delete toggle can reinstall it. Empty input is ignored, and the field
	 * is cleared before the bib is handled.
	 */
	OnClickListener OkListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String new_finisher_id = txt_number.getText().toString();
			txt_number.setText("");
			if (!new_finisher_id.isEmpty())
			{
				addNewFinisher(new_finisher_id);
			}
		}
	};

	/**
	 * Looks the typed bib up among the adapter's rows. A bib with no row gives null, which
	 * delFinisherHandler reports with a toast.
	 */
	OnClickListener DeleteListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String new_finisher_id = txt_number.getText().toString();
			txt_number.setText("");
			if (!new_finisher_id.isEmpty())
			{
				Finisher f = finisher_adapter.getItemByNumber(Integer.parseInt(new_finisher_id));
				delFinisherHandler(f);
			}
		}
	};

	/**
	 * Bib -1 records a finisher with no number. The view argument is unused, so OkListener is
	 * called with null.
	 */
	OnClickListener no_bib_listener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			txt_number.setText("-1");
			OkListener.onClick(null);
		}
	};

	/**
	 * For a new bib, builds an unsynced entry with the current time, the next position and "-"
	 * placeholders, and saves it. Only after a successful save is it listed and nextPosition
	 * advanced. A failed save shows the error and keeps the position.
	 */
	public void addNewFinisher(String finisher_id)
	{
		int bib = Integer.parseInt(finisher_id);
		boolean repeated = false;
		Finisher finisher = null;

		// Bib -1 skips the duplicate check, so any number of no-bib entries can exist.
		if (!finisher_id.contentEquals("-1"))
		{
			for (Finisher f : finishers_list)
				if (f.getNumber() == bib)
				{
					repeated = true;
					finisher = f;
					break;
				}
		}
		// A bib already in finishers_list is not added again. The user is asked to confirm before
		// the entry is replaced.
		if (repeated)
		{
			updateFinisherTimeHandler(finisher);
		}
		else
		{
			Finisher newFinisher = new Finisher();
			newFinisher.setPosition(nextPosition);
			newFinisher.setNumber(bib);
			newFinisher.setTime(System.currentTimeMillis());
			newFinisher.setEventId(currentEvent.getId());
			newFinisher.setName("-");
			newFinisher.setCategory("-");
			newFinisher.setSynced(false);

			// For events of type 10, the entry takes the participant's name, category and id when
			// the bib matches. Otherwise the placeholders stay.
			if (currentEvent.getType() == 10)
			{
				for (Finisher f : participants_list)
					if (f.getNumber() == bib)
					{
						newFinisher.setCategory(f.getCategory());
						newFinisher.setName(f.getName());
						newFinisher.setId(f.getId());
						break;
					}
			}
			BaseResponse res = Facade.saveFinisher(currentEvent, newFinisher);

			if (res.isOK())
			{
				finisher_adapter.add(newFinisher);
				finisher_adapter.sort(new FinisherTimeComparator());
				finisher_adapter.notifyDataSetChanged();
				lv_finishers.smoothScrollToPosition(finisher_adapter.getCount() - 1);
				nextPosition++;
			}
			else
			{
				Toast.makeText(this, res.getErrMessage(), Toast.LENGTH_SHORT).show();
			}
		}
		// The loop runs again at once for a fresh label; the pending tick is dropped, so one loop
		// stays.
		customHandler.removeCallbacks(updateTimerThread);
		customHandler.postDelayed(updateTimerThread, 0);
	}

	/**
	 * Asks before a repeated bib is recorded again. Cancel leaves the entry as it is, and the
	 * dialog can't be dismissed any other way.
	 */
	private void updateFinisherTimeHandler(final Finisher finisher)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String message = getResources().getString(R.string.dialog_title_sure_to_update);
		message += " " + finisher.getNumber() + "?";
		builder.setTitle(message);
		builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				updateFinisher(finisher);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.setCancelable(false);
		builder.show();
	}

	/**
	 * Only reached from DeleteListener in delete mode. After deletion, performClick on the delete
	 * button toggles the mode back off.
	 */
	protected void delFinisherHandler(final Finisher finisher)
	{
		if (finisher == null)
		{
			Toast.makeText(getApplicationContext(), R.string.msg_error_deleting_finisher_title, Toast.LENGTH_SHORT).show();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String message = getResources().getString(R.string.dialog_title_sure_to_del);
			message += " " + finisher.getNumber() + "?";
			builder.setTitle(message);
			builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					delFinisher(finisher);
					btn_del.performClick();
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.setCancelable(false);
			builder.show();
		}
	}

	/**
	 * The Facade call depends on the event type. Either way, the row is removed from the adapter
	 * afterwards.
	 */
	private void delFinisher(Finisher finisher)
	{
		if (currentEvent.getType() == 10)
			Facade.deleteFinisher(finisher);
		else
			Facade.deleteParticipant(finisher);

		finisher_adapter.remove(finisher);
	}

	/**
	 * Re-records a finisher as a fresh entry with the current time and the next position, not its
	 * old position.
	 */
	private void updateFinisher(Finisher finisher)
	{
		finisher.setSynced(false);
		delFinisher(finisher);
		addNewFinisher(String.valueOf(finisher.getNumber()));
	}

	/**
	 * Marks the entry unsynced so the next sync sends it again, saves it and re-sorts the list.
	 */
	public void updateFinisherSync(Finisher finisher)
	{

		finisher.setSynced(false);
		BaseResponse res = Facade.saveFinisher(currentEvent, finisher);

		if (res.isOK())
		{
			finisher_adapter.sort(new FinisherTimeComparator());
			finisher_adapter.notifyDataSetChanged();
		}
		else
		{
			Toast.makeText(this, res.getErrMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * time is an offset from the event start, and the stored value is absolute. With a start of
	 * 1,000,000 ms and an offset of 90,000, the stored time is 1,090,000.
	 */
	public void updateFinisherTime(Finisher finisher, long time)
	{
		long startTime = currentEvent.getStartTime();
		finisher.setTime(startTime + time);
		finisher.setSynced(false);
		BaseResponse res = Facade.saveFinisher(currentEvent, finisher);

		if (res.isOK())
		{
			finisher_adapter.sort(new FinisherTimeComparator());
			finisher_adapter.notifyDataSetChanged();
		}
		else
		{
			Toast.makeText(this, res.getErrMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Refuses a bib that already has a row, so bibs stay unique among listed entries.
	 */
	public void updateFinisherBib(Finisher finisher, int bib)
	{

		if (finisher_adapter.getItemByNumber(bib) != null)
		{
			Toast.makeText(this, R.string.finisher_already_exists, Toast.LENGTH_SHORT).show();
		}
		else
		{
			finisher.setNumber(bib);
			finisher.setSynced(false);
			BaseResponse res = Facade.saveFinisher(currentEvent, finisher);

			if (res.isOK())
			{
				finisher_adapter.sort(new FinisherTimeComparator());
				finisher_adapter.notifyDataSetChanged();
			}
			else
			{
				Toast.makeText(this, res.getErrMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Each child of the pad must be a TableRow, because the cast below throws otherwise.
	 */
	private void changeButtonsBackground(int background)
	{
		for (int i = 0; i < tablePad.getChildCount(); i++)
		{
			TableRow row = (TableRow) tablePad.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++)
			{
				row.getChildAt(j).setBackgroundResource(background);
			}
		}
	}

	private Runnable updateTimerThread = new Runnable()
	{
		public void run()
		{
			if (isActive)
			{
				if (currentEvent.getStartTime() <= System.currentTimeMillis())
				{
					// Listener setup happens once. Before it, only the start-now handler on OK
					// responds.
					if (!setListeners)
					{
						setListeners = true;
						btn_ok.setText(R.string.ok);
						btn_finish.setVisibility(View.VISIBLE);
						setUserListeners();
					}
					// After the start the label counts up. Before it, the label counts down to the
					// start.
					String ellapsedTime = Utils.getEllapsedTime(currentEvent.getStartTime(), System.currentTimeMillis());
					lblEllapsedTime.setText(ellapsedTime);
				}
				else
				{
					String remainingTime = Utils.getRemainingTime(currentEvent.getStartTime(), System.currentTimeMillis());
					lblEllapsedTime.setText(remainingTime);
				}
			}
			// Reposts itself every 100 ms even while paused. isActive only skips the label update,
			// so the loop keeps ticking until onDestroy removes it.
			customHandler.postDelayed(this, 100);
		}
	};

	/**
	 * Has its own currentEvent and finishers_list, which shadow the activity's fields.
	 */
	private class SyncFinishersTask extends AsyncTask<Void, Void, BaseResponse>
	{
		private final Class<?> TAG = SyncFinishersTask.class;

		private TimeEvent currentEvent;

		List<Finisher> finishers_list = new ArrayList<Finisher>();

		@Override
		protected void onPreExecute()
		{
			try
			{
				// Runs on the UI thread before the background work. It gathers the participants
				// with a positive time that are not yet synced.
				TimeEvent currentEvent = Facade.getCurrentTimeEvent();
				if (currentEvent == null)
				{
					// With no current event, an empty TimeEvent and an empty list are used, and
					// doInBackground then goes by that object's type.
					this.currentEvent = new TimeEvent();
					finishers_list = new ArrayList<Finisher>();
				}
				else
				{
					this.currentEvent = currentEvent;
					List<Finisher> participants = Facade.getAllEventParticipants(currentEvent.getId());
					for (Finisher f : participants)
					{
						boolean is_finisher = f.getTime() > 0;
						boolean is_not_synced = !f.getSynced();
						if (is_finisher & is_not_synced)
							finishers_list.add(f);
					}
				}
				super.onPreExecute();
			}
			catch (Exception e)
			{
				ErrorHandler.handle(TAG, e);
			}
		}

		@Override
		protected BaseResponse doInBackground(Void... params)
		{
			// Only events of type 10 are sent. Other types get BaseResponse(0, null), which
			// onPostExecute treats as success and marks the entries synced without sending them.
			if (currentEvent.getType() == 10)
				return Facade.syncParticipants(currentEvent, finishers_list);

			return new BaseResponse(0, null);
		}

		@Override
		protected void onPostExecute(BaseResponse res)
		{
			// Error code 0 is success. Each entry is marked synced both in the adapter's copy,
			// looked up by id since no-bib entries share bib -1, and in the stored copy. An entry
			// deleted while the sync ran is no longer listed and is left as deleted.
			if (res.getErrCode() == 0)
			{
				Finisher adapterFinisher;
				for (Finisher f : finishers_list)
				{
					// Compares every collected entry with every adapter row, so the cost grows
					// with the product of both counts.
					for (int i = 0; i < finisher_adapter.getCount(); i++)
					{
						adapterFinisher = finisher_adapter.getItem(i);
						if (adapterFinisher.getId() == f.getId())
						{
							adapterFinisher.setSynced(true);
							f.setSynced(true);
							Facade.saveFinisher(currentEvent, f);
						}
					}
					Log.d("LISTADO sync", f.toString());
				}

				finisher_adapter.sort(new FinisherTimeComparator());
				finisher_adapter.notifyDataSetChanged();
				Toast.makeText(getBaseContext(), "Synced Participants", Toast.LENGTH_SHORT).show();
			}
			else
			{
				Log.d("LISTADO sync", "No se actualiza nada");
				ErrorHandler.handle(TAG, res.getErrMessage());
			}
		}
	}
}
