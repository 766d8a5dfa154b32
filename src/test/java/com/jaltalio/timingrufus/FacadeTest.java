/*
 * Calls the Facade and PropertyManager directly, without screens, and checks their codes. The
 * Facade calls return 0 when a row was written or found, and 1 when the row to update, disable or
 * delete is missing or cannot be written. Deleting a property returns OK even when the key is
 * missing. Tests that need server data call signIn first; the others work on the local store
 * alone.
 */
package com.jaltalio.timingrufus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.logic.PropertyManager;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.TimeEvent;

import org.junit.Test;

/** The Facade's event calls on the local store, and the managers' rules under them. */
public class FacadeTest extends TimingRufusTestBase {

	@Test
	public void eventCallsCreateReKeyReadAndDisableTheStoredEvent() {
		TimeEvent quick = event(0, "Morning run", 11, 1000000);
		assertEquals(0, Facade.createEvent(quick).getErrCode());
		assertEquals("Morning run", Facade.getTimeEvent(quick.getId()).getName());

		// Re-keys the event from its generated id to 500. The old id then finds nothing, so a
		// second re-key from it returns 1.
		assertEquals(0, Facade.updateEventId(quick.getId(), 500).getErrCode());
		assertNull(Facade.getTimeEvent(quick.getId()));
		assertEquals(1, Facade.updateEventId(quick.getId(), 501).getErrCode());

		TimeEvent moved = Facade.getTimeEvent(500);
		// disableEvent returns 1 for an event that is stored but not current, and 0 once
		// startEvent has made it current. Afterwards no event is current.
		assertEquals(1, Facade.disableEvent(moved).getErrCode());
		Facade.startEvent(moved);
		assertEquals(0, Facade.disableEvent(moved).getErrCode());
		assertNull(Facade.getCurrentTimeEvent());
	}

	@Test
	public void participantCallsFindResetAndDeleteStoredRows() {
		signIn();
		TimeEvent riverside = event(101, "Riverside 10K", 10, 1000000);
		Facade.startEvent(riverside);
		// downloadParticipants stores the event's runners, which getParticipantByNumber then finds
		// by bib: 7 is Luis Gil, and 99 matches nobody.
		assertEquals(0, Facade.downloadParticipants(riverside).getErrCode());
		Finisher luis = (Finisher) Facade.getParticipantByNumber(7);
		assertEquals("Luis Gil", luis.getName());
		assertNull(Facade.getParticipantByNumber(99));

		luis.setTime(1060000);
		luis.setPosition(5);
		Facade.saveFinisher(riverside, luis);
		assertEquals(5, Facade.getLastPosition(riverside));

		// deleteFinisher clears only the time and keeps the participant row, which
		// deleteParticipant then removes. Once the row is gone, both calls return 1.
		assertEquals(0, Facade.deleteFinisher(luis).getErrCode());
		assertEquals(0, ((Finisher) Facade.getParticipantByNumber(7)).getTime());
		assertEquals(0, Facade.deleteParticipant(luis).getErrCode());
		assertNull(Facade.getParticipantByNumber(7));
		assertEquals(1, Facade.deleteParticipant(luis).getErrCode());
		assertEquals(1, Facade.deleteFinisher(luis).getErrCode());
	}

	@Test
	public void eachEventReadsAndDeletesOnlyItsOwnCheckpointsAndFinishers() {
		signIn();
		TimeEvent riverside = event(101, "Riverside 10K", 10, 1000000);
		TimeEvent trail = event(102, "Mountain Trail", 10, 2000000);
		Facade.downloadCheckpoints(riverside);
		Facade.downloadCheckpoints(trail);
		// Each download stores rows under its own event: Riverside gets two checkpoints and
		// Mountain Trail gets one.
		assertEquals(2, Facade.getAllEventCheckpoints(101).size());
		assertEquals(1, Facade.getAllEventCheckpoints(102).size());

		finisher(riverside, 7, 1, 1060000, "Senior");
		finisher(trail, 21, 1, 2060000, "Senior");
		// Deleting Riverside and its finishers leaves Mountain Trail's bib 21 row in place.
		Facade.deleteEventAndFinishers(riverside);
		assertTrue(Facade.getAllEventParticipants(101).isEmpty());
		assertEquals(1, Facade.getAllEventParticipants(102).size());
	}

	@Test
	public void savingUpdatesStoredRowsAndReportsRowsItCannotWrite() {
		TimeEvent event = event(0, "Morning run", 11, 1000000);
		Facade.createEvent(event);
		event.setName("Evening run");
		// A second createEvent on an event that already has an id updates the stored row.
		assertEquals(0, Facade.createEvent(event).getErrCode());
		assertEquals("Evening run", Facade.getTimeEvent(event.getId()).getName());
		// An event with a null name cannot be written, so createEvent returns 1.
		assertEquals(1, Facade.createEvent(event(0, null, 11, 0)).getErrCode());

		Finisher unknown = new Finisher();
		unknown.setId(42);
		// A finisher whose id 42 has no stored row is reported with code 1.
		assertEquals(1, Facade.saveFinisher(event, unknown).getErrCode());
	}

	@Test
	public void propertiesAreUpsertedByKey() {
		PropertyManager.save("key", "first");
		long id = PropertyManager.getProperty("key").getId();
		assertTrue(PropertyManager.save("key", "second").isOK());
		assertEquals(id, PropertyManager.getProperty("key").getId());
		assertEquals("second", PropertyManager.getProperty("key").getValue());

		assertTrue(PropertyManager.delete("key").isOK());
		assertNull(PropertyManager.getProperty("key"));
		assertTrue(PropertyManager.delete("key").isOK());
	}

	@Test
	public void aRefusedSignInKeepsTheStoredUser() {
		signIn();
		assertFalse(Facade.validateUser(EMAIL, "wrong").isOK());
		// A refused sign-in leaves the earlier user as the current one.
		assertEquals(EMAIL, Facade.getCurrentUserId());
	}
}
