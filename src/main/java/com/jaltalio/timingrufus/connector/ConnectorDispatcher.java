/*
 * Routes the app's data calls to one of two back ends. Local work on events, properties, finishers
 * and checkpoints goes to the DAO singletons, while event lists, result uploads and downloads,
 * participant sync and login or token calls go to the RemoteConnector singleton. Almost every
 * method is a static pass-through that returns the callee's result unchanged. saveParticipants and
 * saveCheckpoints instead loop the local inserts and fold the outcome into a BaseResponse, so
 * lists fetched by the remote download methods can be stored locally through them.
 */
package com.jaltalio.timingrufus.connector;

import com.jaltalio.timingrufus.dao.CheckpointDao;
import com.jaltalio.timingrufus.dao.FinisherDao;
import com.jaltalio.timingrufus.dao.PropertyDao;
import com.jaltalio.timingrufus.dao.TimeEventDao;
import com.jaltalio.timingrufus.model.BaseResponse;
import com.jaltalio.timingrufus.model.Checkpoint;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.LoginProviderEnum;
import com.jaltalio.timingrufus.model.ProfileInfo;
import com.jaltalio.timingrufus.model.Property;
import com.jaltalio.timingrufus.model.RemoteResponse;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.model.User;

import java.util.List;

public class ConnectorDispatcher {


    /**
     * Returns the DAO insert result unchanged; the save loops at the bottom treat -1 from inserts
     * like this one as a failed insert.
     */
    public static long createEvent(TimeEvent event) {
        return TimeEventDao.getInstance().insert(event);
    }

    public static int updateEvent(TimeEvent model) {
        return TimeEventDao.getInstance().update(model);
    }

    /**
     * Moves a locally stored event from oldId to newId and returns the DAO's int result.
     */
    public static int updateEventId(long oldId, long newId) {
        return TimeEventDao.getInstance().updateId(oldId, newId);
    }

    public static TimeEvent getEvent(long eventId) {
        return TimeEventDao.getInstance().getEventById(eventId);
    }

    public static boolean eventExistsLocally(TimeEvent event) {
        return TimeEventDao.getInstance().exists(event);
    }

    public static List<TimeEvent> getAllEvents() {
        return TimeEventDao.getInstance().getAll();
    }

    /**
     * Unlike the no-argument overload, which reads the local store, this one asks the remote
     * server for the user's events filtered by queryType.
     */
    public static List<TimeEvent> getAllEvents(String userId, String queryType) {
        return RemoteConnector.getInstance().getUserEvents(userId, queryType);
    }

    public static int deleteEvent(TimeEvent model) {
        return TimeEventDao.getInstance().delete(model);
    }

    //***************** PROPERTIES **********************************
    public static long createProperty(Property model){
        return PropertyDao.getInstance().insert(model);
    }

    public static int updateProperty(Property model) {
        return PropertyDao.getInstance().update(model);
    }

    public static Property getProperty(String property) {
        return PropertyDao.getInstance().getProperty(property);
    }

    public static int deleteProperty(Property model) {
        return PropertyDao.getInstance().delete(model);
    }


    //***************** FINISHERS & CHECKPOINTS **********************************
    public static long createFinisher(Finisher model) {
        return FinisherDao.getInstance().insert(model);
    }


    public static long createCheckpoint(Checkpoint model) {
        return CheckpointDao.getInstance().insert(model);
    }

    public static int updateFinisher(Finisher runner) {
        return FinisherDao.getInstance().update(runner);
    }

    public static int getLastPosition() {
        return FinisherDao.getInstance().getLastPosition();
    }

    public static int deleteFinisher(Finisher model) {
        return FinisherDao.getInstance().delete(model);
    }

    /**
     * Removes every local finisher tied to eventId; checkpoints must be cleared separately with
     * deleteAllCheckpointsFromEvent.
     */
    public static int deleteAllFinishersFromEvent(long eventId) {
        return FinisherDao.getInstance().deleteAllFromEvent(eventId);
    }

    public static int deleteAllCheckpointsFromEvent(long eventId) {
        return CheckpointDao.getInstance().deleteAllFromEvent(eventId);
    }

    /**
     * Reads participants from the local store only; dowloadParticipants below is the remote
     * counterpart taking the same event id.
     */
    public static List<Finisher> getAllParticipants(long eventId) {
        return FinisherDao.getInstance().getAll(eventId);
    }

    public static List<Checkpoint> getAllCheckpoints(long eventId) {
        return CheckpointDao.getInstance().getAll(eventId);
    }

    // ************************* REMOTE ***************************************
    public static RemoteResponse uploadEventResults(TimeEvent event, List<Finisher> finishers, String userId) {
        return RemoteConnector.getInstance().uploadEventResults(event, finishers, userId);
    }

    public static RemoteResponse syncParticipants(String userId, TimeEvent event, List<Finisher> syncable) {
        return RemoteConnector.getInstance().syncParticipants(userId, event, syncable);
    }

    public static RemoteResponse downloadEventResults(TimeEvent event, List<Finisher> finishers, String userId) {
        return RemoteConnector.getInstance().downloadEventResults(event, finishers, userId);
    }

    public static ProfileInfo notifyUserLogin(User user, LoginProviderEnum loginProvider) {
        return RemoteConnector.getInstance().notifyUserLogin(user, loginProvider);
    }

    // ************************* LOGIN ***************************************

    public static ProfileInfo validateUser(String userId, String password) {
        return RemoteConnector.getInstance().validateUser(userId, password);
    }

    public static ProfileInfo registerUser(String userId, String password) {
        return RemoteConnector.getInstance().registerUser(userId, password);
    }


    public static ProfileInfo bindToken(String googleToken) {
        return RemoteConnector.getInstance().bindToken(googleToken);
    }

    /**
     * Returns a plain boolean, unlike the other login calls, which return a ProfileInfo.
     */
    public static boolean unbind(String userId, String password) {
        return RemoteConnector.getInstance().unbind(userId, password);
    }

    /**
     * Fetches the checkpoints from the server without storing them; pass the list to
     * saveCheckpoints to keep it locally.
     */
    public static List<Checkpoint> dowloadCheckpoints(String userId, long eventId) {
        return RemoteConnector.getInstance().getEventCheckpoints(userId, eventId);
    }

    public static List<Finisher> dowloadParticipants(String userId, long eventId) {
        return RemoteConnector.getInstance().getEventParticipants(userId, eventId);
    }

    //Saves participants into the db, stopping at the first one that fails
    public static BaseResponse saveParticipants(List<Finisher> finishers){
        // An empty list skips the loop and reports success (code 0, no message). Inserts are not
        // rolled back: with three finishers where the second insert returns -1, the first stays
        // saved, the third is never tried and code 1 comes back.
        for(Finisher finisher : finishers){
            if(createFinisher(finisher) == -1){
                // The message appends the failing finisher's toString output so the caller can
                // tell which entry stopped the save.
                return new BaseResponse(1, "Error while saving participant:" + finisher.toString());
            }
        }
        return new BaseResponse(0, null);
    }

    //Saves checkpoints into the db, stopping at the first one that fails
    public static BaseResponse saveCheckpoints(List<Checkpoint> checkpoints){
        // Same contract as saveParticipants: empty input gives code 0, and the first -1 from the
        // DAO stops the loop with code 1, leaving earlier checkpoints stored.
        for(Checkpoint checkpoint : checkpoints){
            if(createCheckpoint(checkpoint) == -1){
                return new BaseResponse(1, "Error while saving participant:" + checkpoint.toString());
            }
        }
        return new BaseResponse(0, null);
    }
}
