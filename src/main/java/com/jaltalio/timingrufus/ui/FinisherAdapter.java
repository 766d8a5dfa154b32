/*
 * Fills the rows of a finisher list shown by TimerPadActivity and sends row actions back to that
 * activity. Each row shows the name, the bib (a dash for -1, red when not synced) and the time
 * elapsed since the event started. In deleting mode a tap deletes the finisher through
 * delFinisherHandler, and the row shows a delete icon. Otherwise a tap opens a popup menu to edit
 * the time, edit the bib or mark the finisher for resync. The two edit dialogs turn picker values
 * into a duration or a bib and pass them to the activity, which performs the update.
 */
package com.jaltalio.timingrufus.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.common.Utils;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.view.MyTimePickerDialog;
import com.jaltalio.timingrufus.view.TimePicker;

import java.util.List;

/**
 * Creates Adapter to show the list of finishers in the interface.
 */
public class FinisherAdapter extends ArrayAdapter<Finisher> {

	private int myLayout;
	private TimerPadActivity activity;
	/**
	 * Switches rows between delete-on-tap and the edit menu. A row picks up the new mode only when
	 * getView runs for it again.
	 */
	private boolean deleting;
	/**
	 * Set at the start of each getView, so listeners built in that same call capture this row's
	 * item when they are constructed.
	 */
	private int position;
	private TimeEvent event;

	public FinisherAdapter(TimerPadActivity activity, int layout_resource,
			List<Finisher> items, TimeEvent event) {
		super(activity, layout_resource, items);
		this.myLayout = layout_resource;
		this.activity = activity;
		this.deleting = false;
		this.event = event;
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		this.position = position;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(myLayout, parent, false);
		}

		// Find the place to change the text view.
		TextView fl_name = (TextView) row.findViewById(R.id.fl_name);
		TextView fl_number = (TextView) row.findViewById(R.id.fl_number);
		TextView fl_time = (TextView) row.findViewById(R.id.fl_time);
		ImageView fl_del = (ImageView) row.findViewById(R.id.del_btn_mini);

		Finisher finisher = getItem(position);
		Log.d("LIST", finisher.toString());

		int bib = finisher.getNumber();
		// -1 marks a finisher with no bib yet; it shows as a dash and is never red.
		if (bib == -1) {
			fl_number.setText("-");
			fl_number.setTextColor(Color.WHITE);
		} else {
			fl_number.setText(Integer.toString(bib));
			Log.d("ADAPTER macsha", finisher.toString());
			// Red marks an unsynced bib. The sync menu action clears this flag, so the row turns
			// red on its next redraw.
			if (!finisher.getSynced()) {
				fl_number.setTextColor(Color.RED);
			} else {
				fl_number.setTextColor(Color.WHITE);
			}
		}

		// The time is shown relative to the event's start time rather than as a clock time.
		String ellapsedTime = Utils.getEllapsedTime(event.getStartTime(),
				finisher.getTime());
		fl_name.setText(finisher.getName());
		fl_time.setText(ellapsedTime);

		if (deleting) {
			// In deleting state a click on the row deletes the finisher.
			row.setOnClickListener(new View.OnClickListener() {
				// Captured when the listener is built, so later getView calls that change position
				// do not change which finisher this row deletes.
				Finisher model = getItem(FinisherAdapter.this.position);

				@Override
				public void onClick(View v) {
					activity.delFinisherHandler(model);
				}
			});
			fl_del.setVisibility(View.VISIBLE);
		} else {
			// Final copy so the popup can anchor to this row.
			final View view = row;
			row.setOnClickListener(new View.OnClickListener() {
				Finisher model = getItem(FinisherAdapter.this.position);

				@Override
				public void onClick(View v) {

					PopupMenu popup = new PopupMenu(activity, view);

					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(R.menu.update_finisher, popup.getMenu());
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							int id = item.getItemId();
							// Each menu id is tested with its own if; each item matches only one
							// of them.
							if (id == R.id.action_update_time) {
								FinisherAdapter.this.showDialogUpdateTime(model);
							}

							if (id == R.id.action_update_bib) {
								FinisherAdapter.this.showDialogBib(model);
							}

							if (id == R.id.action_sync) {
								// Clears the flag first, then lets the activity handle the resync
								// of this finisher.
								model.setSynced(false);
								activity.updateFinisherSync(model);	
							}
							
							return true;
						}	
					});
					popup.show();
				}

			});
			fl_del.setVisibility(View.GONE);
		}

		return row;
	}

	public void setDeleting(boolean isDeleting) {
		this.deleting = isDeleting;
	}

	public boolean isDeleting() {
		return this.deleting;
	}

	/**
	 * Linear scan that returns the first finisher with this bib, or null when none matches. If
	 * bibs repeat, the later ones are never returned.
	 */
	public Finisher getItemByNumber(int number) {
		for (int i = 0; i < getCount(); i++) {
			if (getItem(i).getNumber() == number)
				return getItem(i);
		}
		return null;
	}

	public void updateFinisherTime(Finisher newFinisher) {
		// Precondition: the given bib must already be in the list. Only the time is copied onto
		// the matched item.
		Finisher oldFinisher = getItemByNumber(newFinisher.getNumber());
		oldFinisher.setTime(newFinisher.getTime());
	}

	public void showDialogUpdateTime(final Finisher finisher) {
		MyTimePickerDialog mTimePicker = new MyTimePickerDialog(
				activity,
				new MyTimePickerDialog.OnTimeSetListener() {
				    @Override
				    public void onTimeSet(TimePicker view, int hour, int minute, int seconds) {
   						// Converts the picked time to milliseconds. Example: 1 h 2 min 3 s gives
   						// 3,600,000 + 120,000 + 3,000 = 3,723,000 ms.
   						long mHour = hour * 60 * 60 * 1000;
   						long mMin = minute * 60 * 1000;
   						long mSec = seconds * 1000;
   						long elapsedTime = mHour + mMin + mSec;	
   						
   						activity.updateFinisherTime(finisher, elapsedTime);
				    }
				}, 0, 0, 0, true);
		mTimePicker.show();
	}

	public void showDialogBib(final Finisher finisher) {
		final Dialog d = new Dialog(activity);
		d.setTitle(activity.getString(R.string.action_update_bib));
		d.setContentView(R.layout.number_picker_dialog);
		Button btnCancel = (Button) d.findViewById(R.id.btn_pick_cancel);
		Button btnUpdate = (Button) d.findViewById(R.id.btn_pick_update);
		NumberPicker np = (NumberPicker) d.findViewById(R.id.bibPicker);
		// Bibs from 0 to 100000 can be picked. Wrapping is off, so the wheel stops at both ends,
		// and -1 cannot be chosen here.
		np.setMaxValue(100000);
		np.setMinValue(0);
		np.setWrapSelectorWheel(false);

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});

		btnUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NumberPicker picker = (NumberPicker) d.findViewById(R.id.bibPicker);
				// clearFocus commits any value typed into the picker's text field before getValue
				// reads it.
				picker.clearFocus();
				activity.updateFinisherBib(finisher,
						picker.getValue());
				d.dismiss();
			}
		});
		d.show();
	}

}
