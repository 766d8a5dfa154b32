/*
 * Drives the event screens through Robolectric. A test opens the event list, taps an entry to
 * reach QuickTimingActivity, presses Start, then checks what the Facade reports as the current
 * event, its checkpoints and its participants. The helpers below find the list, click an item, run
 * the work that click queued and follow on to the started activity. checkpointChoices copies the
 * spinner's items into a list, so a test can compare them as a whole. Every test begins with
 * signIn.
 */
package com.jaltalio.timingrufus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.jaltalio.timingrufus.common.Utils;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.ui.EventTimingActivity;
import com.jaltalio.timingrufus.ui.QuickTimingActivity;
import com.jaltalio.timingrufus.ui.SelectEventTypeActivity;
import com.jaltalio.timingrufus.ui.TimerPadActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** List events, open one, start event and quick timings, replace the current event. */
public class EventSelectionTest extends TimingRufusTestBase {

	/**
	 * Parsed as UTC. Utils formats with the default locale and time zone, so the expected date and
	 * time strings follow the machine's zone.
	 */
	private static final long RIVERSIDE_START = ISO8601Utils.parse("2026-06-01T08:00:00Z").getTime();

	private static ListView eventList(EventTimingActivity activity) {
		return (ListView) activity.findViewById(R.id.timing_events_list);
	}

	/** Taps the event at that place of the list and follows on to QuickTimingActivity. */
	private static QuickTimingActivity openEvent(int position) {
		return openEvent(start(EventTimingActivity.class), position);
	}

	/**
	 * idle runs what the item click queued before follow looks for the QuickTimingActivity that
	 * the click started.
	 */
	private static QuickTimingActivity openEvent(EventTimingActivity events, int position) {
		shadowOf(eventList(events)).performItemClick(position);
		idle();
		return follow(events, QuickTimingActivity.class);
	}

	private static List<String> checkpointChoices(QuickTimingActivity quick) {
		Spinner spinner = (Spinner) quick.findViewById(R.id.quick_checkpoint_sel);
		List<String> items = new ArrayList<>();
		// Reads every adapter entry, not just the selected one, so the assertions check the full
		// list of choices in order.
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			items.add((String) spinner.getAdapter().getItem(i));
		}
		return items;
	}

	@Test
	public void eventListShowsTheActiveServerEventsButTheCurrentOne() {
		signIn();
		// With Riverside 10K (101) as the current event, the list holds only the other active
		// event, Mountain Trail.
		Facade.startEvent(event(101, "Riverside 10K", 10, RIVERSIDE_START));

		ListView list = eventList(start(EventTimingActivity.class));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Mountain Trail", ((TimeEvent) list.getAdapter().getItem(0)).getName());

		// a current quick timing that shares a listed event's id hides nothing
		Facade.startEvent(event(101, "Tempo Tuesday", 11, System.currentTimeMillis()));
		// Once the quick timing is current, the count returns to 2, so Riverside 10K is listed
		// again even though its id is also 101.
		assertEquals(2, eventList(start(EventTimingActivity.class)).getAdapter().getCount());

		// left before the list came, the screen loads it when it is back
		ActivityController<EventTimingActivity> left = Robolectric.buildActivity(EventTimingActivity.class).setup();
		// idle runs only after stop, so any loading that setup began finishes while the activity
		// is out of view.
		left.pause().stop();
		idle();
		left.restart().start().resume();
		idle();
		assertEquals(2, eventList(left.get()).getAdapter().getCount());
	}

	@Test
	public void openingAnEventStoresItsCheckpointsAndShowsIt() {
		signIn();
		QuickTimingActivity quick = openEvent(0);

		assertEquals("Riverside 10K", text(quick, R.id.lbl_event_name));
		assertEquals("101", text(quick, R.id.quick_event_id));
		assertEquals(Utils.formatDate(RIVERSIDE_START), text(quick, R.id.lbl_start_date));
		assertEquals(Utils.formatOnlyTime(RIVERSIDE_START), text(quick, R.id.lbl_start_time));
		// The store holds only Km 5 and Km 10 for event 101. Gunshot and Meta appear in the
		// spinner without being stored checkpoint rows.
		assertEquals(Arrays.asList("Km 5", "Km 10", "Gunshot", "Meta"), checkpointChoices(quick));
		assertEquals(2, Facade.getAllEventCheckpoints(101).size());
	}

	@Test
	public void reopeningEventsShowsOnlyTheOpenedEventsCheckpointsOnce() {
		signIn();
		openEvent(0);
		// Opening event 101 a second time must not add its checkpoints again. Event 102 shows only
		// its own Summit before the two fixed choices.
		assertEquals(Arrays.asList("Km 5", "Km 10", "Gunshot", "Meta"), checkpointChoices(openEvent(0)));
		assertEquals(Arrays.asList("Summit", "Gunshot", "Meta"), checkpointChoices(openEvent(1)));
	}

	@Test
	public void startingAnEventStoresItAndItsParticipantsAndOpensThePad() {
		signIn();
		QuickTimingActivity quick = openEvent(0);
		// The spinner is left at its first choice, so Km 5 becomes the current checkpoint.
		click(quick, R.id.btn_start);

		follow(quick, TimerPadActivity.class);
		TimeEvent current = Facade.getCurrentTimeEvent();
		assertEquals(101, current.getId());
		assertEquals("Km 5", current.getCheckpointName());
		assertEquals(RIVERSIDE_START, current.getStartTime());
		List<Finisher> participants = Facade.getAllEventParticipants(101);
		// Start stores the event's participants as well as the event. The first row is the runner
		// that FacadeTest finds under bib 7.
		assertEquals(3, participants.size());
		assertEquals("Luis Gil", participants.get(0).getName());
		assertEquals("Senior", participants.get(0).getCategory());
	}

	@Test
	public void quickTimingNeedsANameThenStartsAndOpensThePad() {
		signIn();
		SelectEventTypeActivity menu = start(SelectEventTypeActivity.class);
		click(menu, R.id.btn_quick_timing);
		QuickTimingActivity quick = follow(menu, QuickTimingActivity.class);

		click(quick, R.id.btn_start);
		assertEquals(quick.getString(R.string.msg_error_empty_name), ShadowToast.getTextOfLatestToast());
		assertNull(Facade.getCurrentTimeEvent());

		((EditText) quick.findViewById(R.id.txt_session_name)).setText("Morning run");
		click(quick, R.id.btn_start);
		follow(quick, TimerPadActivity.class);
		TimeEvent current = Facade.getCurrentTimeEvent();
		assertEquals("Morning run", current.getName());
		// A quick timing gets type 11 and takes its name from the text field.
		assertEquals(11, current.getType());
	}

	@Test
	public void startingWhileAnotherEventIsCurrentAsksBeforeReplacingIt() {
		signIn();
		TimeEvent warmUp = event(0, "Warm-up", 11, System.currentTimeMillis());
		Facade.startEvent(warmUp);
		// Gives the current event a finisher with bib 5, so the test can see whether its
		// participants are kept or removed.
		finisher(warmUp, 5, 1, System.currentTimeMillis(), "-");
		EventTimingActivity events = start(EventTimingActivity.class);
		QuickTimingActivity quick = openEvent(events, 0);

		click(quick, R.id.btn_start);
		// The negative answer keeps the warm-up as the current event, together with its bib 5 row,
		// and stores nothing for event 101.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(warmUp.getId(), Facade.getCurrentTimeEvent().getId());
		assertEquals(5, Facade.getAllEventParticipants(warmUp.getId()).get(0).getNumber());
		assertNull(Facade.getTimeEvent(101));

		click(quick, R.id.btn_start);
		// The positive answer replaces the current event: the warm-up and its participants are
		// deleted, and event 101 is stored with its three participants.
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		follow(quick, TimerPadActivity.class);
		assertEquals(101, Facade.getCurrentTimeEvent().getId());
		assertNull(Facade.getTimeEvent(warmUp.getId()));
		assertNull(Facade.getParticipantByNumber(5));
		assertEquals(3, Facade.getAllEventParticipants(101).size());

		// Back from the pad, the list still shows the current event: a changed time, then Cancel
		QuickTimingActivity again = openEvent(events, 0);
		click(again, R.id.lbl_start_time);
		// Picks 10:40:00 and the second checkpoint. After Cancel, neither change may reach the
		// stored current event.
		pickTime(10, 40, 0);
		((Spinner) again.findViewById(R.id.quick_checkpoint_sel)).setSelection(1);
		click(again, R.id.btn_start);
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		TimeEvent current = Facade.getCurrentTimeEvent();
		assertEquals(RIVERSIDE_START, current.getStartTime());
		assertEquals("Km 5", current.getCheckpointName());
	}
}
