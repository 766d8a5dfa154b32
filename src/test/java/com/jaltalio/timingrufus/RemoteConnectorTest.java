/*
 * Checks RemoteConnector, and the Facade calls built on it, against the test server, which is
 * reset from its data file before each test. The tests cover event lists, participants,
 * checkpoints and the download of results. On success they expect filled model objects. When the
 * server refuses the caller or can't be reached, they expect null, false or a nonzero error code.
 */
package com.jaltalio.timingrufus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.jaltalio.timingrufus.connector.RemoteConnector;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.TimeEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** How RemoteConnector reads each reply shape of the server, and its error codes. */
public class RemoteConnectorTest extends TimingRufusTestBase {

	/**
	 * Taken once from its singleton accessor and shared by all tests, unlike the DAO singletons
	 * that the base class drops before each test.
	 */
	private static final RemoteConnector REMOTE = RemoteConnector.getInstance();

	@Test
	public void eventListReadsTypesAndTimesAndIsRefusedToUnknownCallers() {
		List<TimeEvent> events = REMOTE.getUserEvents(EMAIL, "all");
		assertEquals(4, events.size());
		// Index 2 is the third of the four events listed for this user; its type 10 and its start
		// and end are compared as epoch milliseconds parsed from ISO 8601 text.
		TimeEvent half = events.get(2);
		assertEquals(10, half.getType());
		assertEquals(ISO8601Utils.parse("2026-03-08T09:00:00Z").getTime(), half.getStartTime());
		assertEquals(ISO8601Utils.parse("2026-03-08T12:00:00Z").getTime(), half.getEndTime());
		assertEquals(11, events.get(3).getType());

		// An email the server does not know gives null, not an empty list.
		assertNull(REMOTE.getUserEvents("nobody@example.com", "all"));
	}

	@Test
	public void anErrcodeOtherThanZeroGivesNoParticipantsOrCheckpoints() {
		assertNull(REMOTE.getEventParticipants(EMAIL, 999));
		assertNull(REMOTE.getEventCheckpoints(EMAIL, 999));

		// The Facade calls below take no email, so a user is signed in first.
		signIn();
		TimeEvent unknown = event(999, "Unknown", 10, 0);
		assertEquals("Error: no participants retrieved", Facade.downloadParticipants(unknown).getErrMessage());
		assertEquals(1, Facade.downloadCheckpoints(unknown).getErrCode());
	}

	@Test
	public void resultsWithoutAParticipantGetADashAndNoCategory() {
		// The event carries only its id; the download fills in its name and type from the reply,
		// as the checks below show.
		TimeEvent club = event(104, null, 0, 0);
		List<Finisher> finishers = new ArrayList<>();
		assertEquals(0, REMOTE.downloadEventResults(club, finishers, EMAIL).getErrCode());

		assertEquals("Club training", club.getName());
		assertEquals(11, club.getType());
		assertEquals(31, finishers.get(0).getNumber());
		assertEquals("-", finishers.get(0).getName());
		assertEquals("No category", finishers.get(0).getCategory());
	}

	@Test
	public void anUnreachableServerGivesAnErrorOrNothing() throws Exception {
		// Every call inside runs while nothing listens on the server's port.
		withServerDown(() -> {
			assertFalse(Facade.validateUser(EMAIL, PASSWORD).isOK());
			assertFalse(Facade.registerUser("new@example.com", "pw").isOK());
			assertNull(REMOTE.getUserEvents(EMAIL, "all"));
			assertFalse(Facade.unbind("uuid", "password"));
			assertEquals(1, REMOTE.downloadEventResults(event(103, null, 0, 0), new ArrayList<>(), EMAIL).getErrCode());
		});
		// The failed validateUser leaves no current user stored.
		assertNull(Facade.getCurrentUserId());
	}
}
