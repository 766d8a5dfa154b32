/*
 * Builds a cancellable confirmation dialog whose positive button replaces the current time event
 * with the given one. Through Facade, it deletes the current event with its finishers, then starts
 * the new event and asks the activity to download its participants. A failure at either step stops
 * the chain and passes the response's message to ErrorHandler, tagged with the activity's class.
 */
package com.jaltalio.timingrufus.view;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jaltalio.timingrufus.R;
import com.jaltalio.timingrufus.common.ErrorHandler;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.BaseResponse;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.ui.QuickTimingActivity;

public class ConfirmNewEventDialog extends AlertDialog.Builder {

	
	/**
	 * Kept so the click listener can start and download this event once the old one is gone.
	 */
	private TimeEvent newEvent;

	public ConfirmNewEventDialog(final QuickTimingActivity context, TimeEvent newEvent) {
		super(context);
		this.newEvent = newEvent;
		String message = context.getResources().getString(R.string.msg_confirm_new_event);
		setMessage(message);
		setCancelable(true);
		String msg_cancel = context.getResources().getString(R.string.cancel);
		// With a null listener, the negative button only dismisses the dialog.
		setNegativeButton(msg_cancel, null);
		String msg_continue = context.getResources().getString(R.string.event_type_continue);
		setPositiveButton(msg_continue,new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int which) {
					//proceed to delete old event
					TimeEvent currentEvent = Facade.getCurrentTimeEvent();
					// Deletion runs first; if it fails, the new event is never started.
					BaseResponse res = Facade.deleteEventAndFinishers(currentEvent);
					if (res.isOK()){
						//start new event
						BaseResponse started = Facade.startEvent(ConfirmNewEventDialog.this.newEvent);
						// Start success is judged by error code 0, while deletion success is
						// judged by isOK().
						if (started.getErrCode() == 0) {
							//download with new event
							context.startDownParticipantsTaks(ConfirmNewEventDialog.this.newEvent);
				
							} else {
								ErrorHandler.handle(context.getClass(), started.getErrMessage());
							}
					}
					else{
						ErrorHandler.handle(context.getClass(),res.getErrMessage());
					}
				 }
		});
	}
	
	

}
