/*
 * Manages the locally stored timing events, finishers, participants and checkpoints through
 * ConnectorDispatcher. Results come back as BaseResponse objects, with code 0 for success and 1
 * for failure. The event in progress is tracked by a property holding its id as decimal text.
 * startEvent writes that property, getCurrentEvent and getParticipantByNumber read it, and
 * disableEvent clears it. Server calls identify the user by the stored user-id property, so they
 * need a prior login.
 */
package com.jaltalio.timingrufus.logic;

import com.jaltalio.timingrufus.common.Constants;
import com.jaltalio.timingrufus.connector.ConnectorDispatcher;
import com.jaltalio.timingrufus.model.BaseResponse;
import com.jaltalio.timingrufus.model.Checkpoint;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.Participant;
import com.jaltalio.timingrufus.model.Property;
import com.jaltalio.timingrufus.model.TimeEvent;

import java.util.List;

public class QuickTimingManager {

	public static BaseResponse saveEvent(TimeEvent model) {
		// Whether the event is already stored decides between an update, which must change exactly
		// one row, and an insert.
		if (ConnectorDispatcher.eventExistsLocally(model)) {
			int affectedRows = ConnectorDispatcher.updateEvent(model);
			if (affectedRows != 1) {
				return new BaseResponse(1,
						"Error updating event " + model.getName()
								+ ", affected rows " + affectedRows);
			}
		} else {
			long id = ConnectorDispatcher.createEvent(model);
			// createEvent returns -1 when the insert failed.
			if (id == -1) {
				return new BaseResponse(1,
						"Error creating event " + model.getName());
			}
		}
		return new BaseResponse(0, null);
	}

	public static BaseResponse startEvent(TimeEvent event) {
		// The marker is written only after a successful save. For example, event id 42 is stored
		// as "42".
		BaseResponse res = saveEvent(event);
		if (res.isOK()) {
			res = PropertyManager.save(Constants.PROPERTY_CURRENT_EVENT,
					Long.toString(event.getId()));
		}
		return res;
	}

	// sirve para actualizar el id de un evento durante el volcado que tenia el ID local por el que le
	// ha generado la BBDD del servidor
	public static BaseResponse updateEventId(long oldEventId, long newEventId) {
		int affectedRows = ConnectorDispatcher.updateEventId(oldEventId, newEventId);
		// A count of 0 means no stored event had oldEventId.
		if (affectedRows != 1) {
			return new BaseResponse(1,"Error updating id of event " + oldEventId + ", affected rows " + affectedRows);
		}else{
			return new BaseResponse(0, null);
		}
	}
	
	public static BaseResponse saveFinisher(TimeEvent event, Finisher finisher) {
		// An id of 0 or less means the finisher was never stored, so it is inserted; otherwise its
		// row is updated.
		if (finisher.getId() <= 0L) {
			long id = ConnectorDispatcher.createFinisher(finisher);
			if (id == -1) {
				return new BaseResponse(1,
						"Error creating finisher " + finisher.toString());
			}
		} else {
			int affectedRows = ConnectorDispatcher.updateFinisher(finisher);
			if (affectedRows != 1) {
				return new BaseResponse(1,
						"Error updating finisher " + finisher.toString()
								+ ", affected rows " + affectedRows);
			}
		}
		return new BaseResponse(0, null);
	}

	public static TimeEvent getCurrentEvent() {
		TimeEvent res = null;
		Property propCurrentEvent = PropertyManager
				.getProperty(Constants.PROPERTY_CURRENT_EVENT);
		if (propCurrentEvent != null) {
			// parseLong throws NumberFormatException if the stored value is not a decimal number;
			// startEvent always writes one with Long.toString.
			res = ConnectorDispatcher.getEvent(Long
					.parseLong(propCurrentEvent.getValue()));
		}
		return res;
	}
	
	public static TimeEvent getEvent(long eventId) {
		return ConnectorDispatcher.getEvent(eventId);
	}
	
	public static List<TimeEvent> getEvents(String timeframe) {
		android.util.Log.d("PROFILE", "EL uuid es " + PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_ID));
		Property propCurrentEmail = PropertyManager
				.getProperty(Constants.PROPERTY_CURRENT_USER_ID);
		PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_PASSWORD);
		// The stored user id names whose events are listed, so a login must have stored it.
		return ConnectorDispatcher.getAllEvents(propCurrentEmail.getValue(), timeframe);
	}

	
	public static int getLastPosition(TimeEvent event) {
		return ConnectorDispatcher.getLastPosition();
	}
	
	public static List<Checkpoint> getAllCheckpoints(long event_id) {
		return ConnectorDispatcher.getAllCheckpoints(event_id);
	}

	public static List<Finisher> getAllParticipants(long event_id) {
		return ConnectorDispatcher.getAllParticipants(event_id);
		
	}

	public static BaseResponse deleteParticipant(Finisher finisher) {
		
		// Removes the row outright; exactly one row must go for success.
		int affectedRows = ConnectorDispatcher.deleteFinisher(finisher);
		if (affectedRows != 1) {
			return new BaseResponse(1,
					"Error deleteting finisher " + finisher.toString()
							+ ", affected rows " + affectedRows);
		}
		return new BaseResponse(0, null);
	}
	
	public static BaseResponse deleteFinisher(Finisher finisher) {
		
		// Zeroing the time erases the recorded result but keeps the participant stored.
		finisher.setTime(0L);
		
		int affectedRows = ConnectorDispatcher.updateFinisher(finisher);
		if (affectedRows != 1) {
			return new BaseResponse(1,
					"Error deleteting finisher " + finisher.toString()
							+ ", affected rows " + affectedRows);
		}
		return new BaseResponse(0, null);
	}

	public static BaseResponse disableEvent(TimeEvent event) {
		BaseResponse response = null;
		// A null event counts as success with nothing done.
		if (event != null ) {
			Property propCurrentEvent = PropertyManager
					.getProperty(Constants.PROPERTY_CURRENT_EVENT);
			// Only the event in progress can be disabled. For example, with the marker "42", event
			// 42 clears it and returns code 0, while event 7 returns code 1.
			if (propCurrentEvent != null && Long.valueOf(propCurrentEvent.getValue()) == event.getId()) {
				PropertyManager.delete(Constants.PROPERTY_CURRENT_EVENT);
				response = new BaseResponse(0,null);
			}else{
				response = new BaseResponse(1,"Error: " + event.getName() + " is not in progress");
			}
		}else{
			response = new BaseResponse(0,null);
		}
		return response;
	}

	public static BaseResponse deleteEventAndFinishers(TimeEvent event) {
		if (event != null) {
			// The event row is deleted before its finishers; neither result is checked, so the
			// response is always code 0.
			ConnectorDispatcher.deleteEvent(event);
			ConnectorDispatcher.deleteAllFinishersFromEvent(event.getId());
		}
		return new BaseResponse(0, null);
	}

	/**
	 * The current event's stored participant with that bib, or null when there is none.
	 */
	public static Participant getParticipantByNumber(int participantNumber) {
		TimeEvent event = getCurrentEvent();
		if (event != null) {
			// A linear scan that returns the first participant whose bib matches.
			for (Finisher participant : getAllParticipants(event.getId())) {
				if (participant.getNumber() == participantNumber) {
					return participant;
				}
			}
		}
		return null;
	}

	public static BaseResponse uploadResult(TimeEvent event,
			List<Finisher> finishers) {
		Property propCurrentEmail = PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_ID);
		// The stored user id is sent along with the results.
		return ConnectorDispatcher.uploadEventResults(event, finishers, propCurrentEmail.getValue());
	}
	
	public static BaseResponse syncParticipants(TimeEvent event,
			List<Finisher> finishers) {
		Property uuid = PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_ID);
		// The stored user id identifies the account on whose behalf the participants are synced.
		return ConnectorDispatcher.syncParticipants(uuid.getValue(), event, finishers);
	}
	
	public static BaseResponse downloadResults(TimeEvent event,
			List<Finisher> finishers) {
		Property propCurrentEmail = PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_ID);
		return ConnectorDispatcher.downloadEventResults(event, finishers, propCurrentEmail.getValue());
	}
	
	public static BaseResponse downloadParticipants(TimeEvent event) {
		BaseResponse response = null;
		// A null event fails before any server call is made.
		if (event == null) {
			response = new BaseResponse(1, "Error: null event");
		}else{
			Property propCurrentEmail = PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_ID);
			List<Finisher> participants = ConnectorDispatcher.dowloadParticipants(propCurrentEmail.getValue(), event.getId());
			// A null list signals a failed download; an empty list is still passed on to be saved.
			if (participants == null) {
				response = new BaseResponse(1, "Error: no participants retrieved");
			}else{
				response = ConnectorDispatcher.saveParticipants(participants);
			}
		}
		return response;
	}
	
	public static BaseResponse downloadCheckpoints(TimeEvent event) {
		BaseResponse response = null;
		if (event == null) {
			response = new BaseResponse(1, "Error: null event");
		}else{
			android.util.Log.d("MACSHA", "Se ha pulsado sobre el evento" + event.getId());

			Property propCurrentEmail = PropertyManager.getProperty(Constants.PROPERTY_CURRENT_USER_ID);
			List<Checkpoint> checkpoints = ConnectorDispatcher.dowloadCheckpoints(propCurrentEmail.getValue(), event.getId());
			// On a failed download nothing is deleted, so checkpoints already stored stay in
			// place.
			if (checkpoints == null) {
				response = new BaseResponse(1, "Error: no participants retrieved");
			}else{
				// Checkpoints of an earlier download of this event go first.
				ConnectorDispatcher.deleteAllCheckpointsFromEvent(event.getId());
				response = ConnectorDispatcher.saveCheckpoints(checkpoints);
			}
		}
		return response;
	}
	
}
