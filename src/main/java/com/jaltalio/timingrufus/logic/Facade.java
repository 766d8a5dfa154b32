/*
 * Exposes the app's login and quick-timing operations as static methods. Login calls go to the
 * single LoginManager instance, and timing calls go to QuickTimingManager, with no logic added
 * here except the logged-in check. Login state lives in stored properties read through
 * LoginManager, and most timing methods that contact the server read the stored user id from there
 * as well. So a user has to be logged in, through validateUser or notifyLogin, before events are
 * listed, downloaded, uploaded or synced.
 */
package com.jaltalio.timingrufus.logic;

import com.jaltalio.timingrufus.model.BaseResponse;
import com.jaltalio.timingrufus.model.Checkpoint;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.LoginProviderEnum;
import com.jaltalio.timingrufus.model.Participant;
import com.jaltalio.timingrufus.model.ProfileInfo;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.model.User;

import java.util.List;

public class Facade {

	// Login
	public static String getCurrentUserId() {
		// Read from the stored user-id property, not from the cached profile, so this is null
		// whenever that property is absent.
		return LoginManager.getInstance().getCurrentUserId();
	}
	
	public static LoginProviderEnum getCurrentUserType() {
		// Null when no provider type is stored; otherwise the stored text is turned back into the
		// enum constant.
		return LoginManager.getInstance().getCurrentUserType();
	}
	
	public static ProfileInfo registerUser(String email, String password) {
		return LoginManager.getInstance().register(email, password);
	}

	public static ProfileInfo bindToken(String token) {
		return LoginManager.getInstance().bindToken(token);
	}

	public static boolean unbind(String uuid, String password) {
		return LoginManager.getInstance().unbind(uuid, password);
	}

	public static ProfileInfo validateUser(String email, String password) {
		// Only a successful validation stores the email as the current user id and keeps the
		// profile in memory.
		return LoginManager.getInstance().validate(email, password);
	}
	
    public static ProfileInfo notifyLogin(LoginProviderEnum loginType, User user) {
    	return LoginManager.getInstance().notifyLogin(loginType, user);
    }

    public static ProfileInfo notifyLogout() {
    	// Deletes the stored user properties and always returns null.
    	return LoginManager.getInstance().notifyLogout();
    }
	
	public static boolean userLoggedExists() {
		// Depends only on the stored id, so it can be true while LoginManager still holds no
		// profile in memory, for example before any login in this process.
		return LoginManager.getInstance().getCurrentUserId() != null;
	}
	
	// Quick timing
	public static BaseResponse createEvent(TimeEvent event) {
		return QuickTimingManager.saveEvent(event);
	}

	// utiliza el id de la web para sustituir al local creado
	public static BaseResponse updateEventId(long fakeEventId, long realEventId) {
		// Fails with code 1 unless exactly one stored event had fakeEventId.
		return QuickTimingManager.updateEventId(fakeEventId, realEventId);
	}
	
	public static BaseResponse startEvent(TimeEvent event) {
		// Saves the event first, and records it as the current event only if that save succeeded.
		return QuickTimingManager.startEvent(event);
	}

	public static TimeEvent getCurrentTimeEvent() {
		// Null when no event has been started, or after disableEvent cleared the marker.
		return QuickTimingManager.getCurrentEvent();
	}
	
	public static TimeEvent getTimeEvent(long eventId) {
		return QuickTimingManager.getEvent(eventId);
	}
	
	public static List<TimeEvent> getTimeEvents(String timeframe) {
		return QuickTimingManager.getEvents(timeframe);
	}

	public static BaseResponse downloadParticipants(TimeEvent event) {
		return QuickTimingManager.downloadParticipants(event);
	}

	public static BaseResponse downloadCheckpoints(TimeEvent event) {
		return QuickTimingManager.downloadCheckpoints(event);
	}

	public static BaseResponse saveFinisher(TimeEvent event, Finisher finisher) {
		return QuickTimingManager.saveFinisher(event, finisher);
	}

	public static BaseResponse deleteParticipant(Finisher finisher) {
		// Removes the finisher's row entirely.
		return QuickTimingManager.deleteParticipant(finisher);
	}

	public static BaseResponse deleteFinisher(Finisher finisher) {
		// Keeps the row and only resets its time to 0.
		return QuickTimingManager.deleteFinisher(finisher);
	}

	public static int getLastPosition(TimeEvent event) {
		return QuickTimingManager.getLastPosition(event);
	}

	public static BaseResponse disableEvent(TimeEvent event) {
		// Only clears the current-event marker; the event and its finishers stay stored.
		return QuickTimingManager.disableEvent(event);
	}

	public static BaseResponse deleteEventAndFinishers(TimeEvent event) {
		// Reports success even if nothing was stored for the event.
		return QuickTimingManager.deleteEventAndFinishers(event);
	}
	
	public static List<Finisher> getAllEventParticipants(long eventId){
		return QuickTimingManager.getAllParticipants(eventId);
	}
	
	public static List<Checkpoint> getAllEventCheckpoints(long eventId){
		return QuickTimingManager.getAllCheckpoints(eventId);
	}

	public static Participant getParticipantByNumber(int participantNumber){
		// Looks only among the current event's participants, so it returns null when no event is
		// in progress.
		return QuickTimingManager.getParticipantByNumber(participantNumber);
	}

	public static BaseResponse sendResults(TimeEvent event, List<Finisher> finishers) {
		return QuickTimingManager.uploadResult(event, finishers);
	}
	
	public static BaseResponse syncParticipants(TimeEvent event, List<Finisher> finishers) {
		return QuickTimingManager.syncParticipants(event, finishers);
	}
	
	public static BaseResponse downloadResults(TimeEvent event, List<Finisher> finishers) {
		return QuickTimingManager.downloadResults(event, finishers);
	}

}
