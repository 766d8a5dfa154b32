/*
 * Tests the timer pad, where typing bibs on its keys records finishers with times and positions,
 * and its delete, no-bib, sync, correction, start-now and continue paths. eventPad() starts event
 * 101 with its participants downloaded, pad() opens the screen, and enter() types a bib and
 * presses OK; ResultsTest uses these helpers too. Checks read the stored finishers through Facade,
 * the list the pad shows, its dialogs and toasts, and the server's data after a sync.
 */
package com.jaltalio.timingrufus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.util.ISO8601Utils;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.ui.SelectEventTypeActivity;
import com.jaltalio.timingrufus.ui.TimerPadActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The timer pad. */
public class TimerPadTest extends TimingRufusTestBase {

	/**
	 * Indexed by digit value, so DIGITS['7' - '0'] is the seven key.
	 */
	private static final int[] DIGITS = {R.id.btn_zero, R.id.btn_one, R.id.btn_two, R.id.btn_three,
			R.id.btn_four, R.id.btn_five, R.id.btn_six, R.id.btn_seven, R.id.btn_eight, R.id.btn_nine};

	/**
	 * Set by eventPad(); tests compare stored finishing times against it.
	 */
	static long startTime;

	/** Event 101 at checkpoint "Km 5", started a minute ago, with its participants stored. */
	static TimerPadActivity eventPad() {
		signIn();
		// A minute in the past, so the pad's clock runs forward from the start.
		startTime = System.currentTimeMillis() - 60000;
		TimeEvent riverside = event(101, "Riverside 10K", 10, startTime);
		riverside.setCheckpointName("Km 5");
		Facade.startEvent(riverside);
		// Downloading the participants stores the event's runners, so entered bibs get their names
		// and categories.
		Facade.downloadParticipants(riverside);
		return pad();
	}

	/** The pad of the current event, past its first timer tick. */
	static TimerPadActivity pad() {
		TimerPadActivity pad = start(TimerPadActivity.class);
		// 100 ms of looper time lets the first delayed timer tick run.
		idleFor(100);
		return pad;
	}

	/** Types the bib on the pad's keys, then presses OK (Delete in delete mode). */
	static void enter(TimerPadActivity pad, String bib) {
		for (char digit : bib.toCharArray()) {
			// Each character must be a digit; any other character gives an index outside 0-9 and
			// an exception.
			click(pad, DIGITS[digit - '0']);
		}
		click(pad, R.id.btn_ok);
	}

	private static ListView finisherList(TimerPadActivity pad) {
		ListView list = (ListView) pad.findViewById(R.id.finishers_list);
		// The list's item views must be populated before getChildAt can return rows.
		shadowOf(list).populateItems();
		return list;
	}

	private static List<Integer> listedBibs(TimerPadActivity pad) {
		ListView list = finisherList(pad);
		List<Integer> bibs = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			bibs.add(((Finisher) list.getAdapter().getItem(i)).getNumber());
		}
		return bibs;
	}

	static Finisher stored(int bib) {
		// getParticipantByNumber's result is cast, as finishers are read back through it.
		return (Finisher) Facade.getParticipantByNumber(bib);
	}

	/** Taps a row of the finisher list and picks an item of its menu. */
	private static void rowMenu(TimerPadActivity pad, int row, int item) {
		// A row click opens a PopupMenu; its listener is called directly with the chosen item,
		// then idle() runs whatever that started.
		finisherList(pad).getChildAt(row).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		idle();
	}

	private static void pickBib(int bib) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((NumberPicker) dialog.findViewById(R.id.bibPicker)).setValue(bib);
		dialog.findViewById(R.id.btn_pick_update).performClick();
		idle();
	}

	/** How many ticks of the pad's timer loop wait in the main looper's queue. */
	private static int timerTicks(TimerPadActivity pad) throws Exception {
		// The tick Runnable is held in a private field, so reflection reads it to learn its class
		// name.
		Field loop = TimerPadActivity.class.getDeclaredField("updateTimerThread");
		loop.setAccessible(true);
		StringBuilder queue = new StringBuilder();
		// dump() writes each queued message, with its callback's class name, as lines of text.
		Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
		// Splitting on the class name plus a space counts its occurrences; with the limit -1,
		// trailing empty parts are kept, so one queued tick gives two parts and a count of 1.
		return queue.toString().split(Pattern.quote(loop.get(pad).getClass().getName() + " "), -1).length - 1;
	}

	@Test
	public void recordingStoresEachBibWithTimePositionAndParticipant() {
		TimerPadActivity pad = eventPad();
		enter(pad, "7");
		Finisher luis = stored(7);
		// Times are absolute epoch milliseconds, so they are at least the event's start.
		assertTrue(luis.getTime() >= startTime);
		assertEquals(1, luis.getPosition());
		assertEquals("Luis Gil", luis.getName());
		assertEquals("Senior", luis.getCategory());

		// The no-bib key records an entry under number -1, named '-', at the next position, 2.
		click(pad, R.id.btn_no_bib);
		assertEquals(2, stored(-1).getPosition());
		assertEquals("-", stored(-1).getName());

		// Five seconds pass on the looper's clock, so an updated time would differ from the first.
		idleFor(5000);
		enter(pad, "7");
		// Entering a bib already listed asks before updating; the title ends with the bib and a
		// question mark.
		assertEquals(pad.getString(R.string.dialog_title_sure_to_update) + " 7?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Answering no keeps the first time, both in the list and in the database.
		answerDialog(AlertDialog.BUTTON_NEGATIVE);
		enter(pad, "8");
		// The list runs in order of entry: 7, the no-bib -1, then 8.
		assertEquals(List.of(7, -1, 8), listedBibs(pad));
		assertEquals(luis.getTime(), ((Finisher) finisherList(pad).getAdapter().getItem(0)).getTime());
		assertEquals(luis.getTime(), stored(7).getTime());

		enter(pad, "7");
		// Answering yes gives bib 7 a new time and moves it to the end, at position 4, the next
		// after 1, 2 and 3.
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of(-1, 8, 7), listedBibs(pad));
		assertEquals(4, stored(7).getPosition());
	}

	@Test
	public void deletingABibAfterConfirmingKeepsTheEventsParticipantWithoutTime() {
		TimerPadActivity pad = eventPad();
		enter(pad, "7");
		enter(pad, "8");
		// The delete key switches the pad into delete mode, where OK deletes the typed bib once
		// confirmed.
		click(pad, R.id.btn_del);
		enter(pad, "8");
		answerDialog(AlertDialog.BUTTON_POSITIVE);

		assertEquals(List.of(7), listedBibs(pad));
		// Bib 8 is one of the event's participants, so its stored row stays, with time 0.
		assertEquals(0, stored(8).getTime());
		// After one deletion the OK key reads OK again, so delete mode lasts for one bib.
		assertEquals(pad.getString(R.string.ok), text(pad, R.id.btn_ok));

		click(pad, R.id.btn_del);
		// Bib 99 was never entered, so deleting it fails with a toast.
		enter(pad, "99");
		assertEquals(pad.getString(R.string.msg_error_deleting_finisher_title), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingARowOfAQuickTimingRemovesItsStoredRow() {
		signIn();
		// A quick timing of type 11, with no downloaded participants.
		Facade.startEvent(event(0, "Morning run", 11, System.currentTimeMillis() - 60000));
		TimerPadActivity pad = pad();
		enter(pad, "5");
		enter(pad, "6");
		click(pad, R.id.btn_del);
		// In delete mode, tapping a row asks whether to delete it.
		finisherList(pad).getChildAt(0).performClick();
		answerDialog(AlertDialog.BUTTON_POSITIVE);

		assertEquals(List.of(6), listedBibs(pad));
		// Only bib 6's row remains stored for this event.
		assertEquals(1, Facade.getAllEventParticipants(Facade.getCurrentTimeEvent().getId()).size());
	}

	@Test
	public void correctingAFinisherSetsElapsedTimeAndAFreeBibAndMarksItUnsynced() {
		TimerPadActivity pad = eventPad();
		enter(pad, "7");
		enter(pad, "8");
		// Syncing first marks both finishers synced, so an unsynced flag after the correction
		// comes from the correction.
		click(pad, R.id.btn_sync);

		rowMenu(pad, 0, R.id.action_update_time);
		// Setting 0:00:30 puts the time 30 seconds after the start: startTime + 30000.
		pickTime(0, 0, 30);
		assertEquals(startTime + 30000, stored(7).getTime());
		assertFalse(stored(7).getSynced());

		rowMenu(pad, 0, R.id.action_update_bib);
		pickBib(8);
		// Bib 8 is taken, so it is refused with a toast; the free bib 12 is picked next.
		assertEquals(pad.getString(R.string.finisher_already_exists), ShadowToast.getTextOfLatestToast());
		pickBib(12);
		// The finisher keeps its name under the new bib.
		assertEquals("Luis Gil", stored(12).getName());

		rowMenu(pad, 1, R.id.action_sync);
		// The row menu's sync item leaves bib 8, synced by the pad's sync, unsynced.
		assertFalse(stored(8).getSynced());
	}

	@Test
	public void syncSendsUnsyncedTimesForTheCheckpointAndMarksThemSynced() {
		TimerPadActivity pad = eventPad();
		enter(pad, "7");
		enter(pad, "8");
		click(pad, R.id.btn_sync);

		// The server keeps times by event and checkpoint name, here "Km 5" of event 101.
		JsonNode times = server.getData().get("events").get(0).get("times").get("Km 5");
		assertEquals(2, times.size());
		assertEquals(7, times.get(0).get("bib").asInt());
		assertTrue(stored(7).getSynced());
		TextView bib = (TextView) finisherList(pad).getChildAt(0).findViewById(R.id.fl_number);
		// A synced bib is drawn in white.
		assertEquals(Color.WHITE, bib.getCurrentTextColor());

		// both no-bib entries are marked synced, and one deleted while the sync runs stays deleted
		click(pad, R.id.btn_no_bib);
		click(pad, R.id.btn_no_bib);
		enter(pad, "9");
		// performClick without idle() leaves the sync's background work waiting while bib 9 is
		// deleted.
		pad.findViewById(R.id.btn_sync).performClick();
		pad.findViewById(R.id.btn_del).performClick();
		pad.findViewById(R.id.btn_nine).performClick();
		pad.findViewById(R.id.btn_ok).performClick();
		// The dialog's answer idles, so the waiting sync finishes only after the delete.
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, stored(9).getTime());
		// After bib 9 is deleted, rows 2 and 3 are the two no-bib entries, following bibs 7 and 8.
		for (int i = 2; i < 4; i++) {
			assertTrue(((Finisher) finisherList(pad).getAdapter().getItem(i)).getSynced());
		}
	}

	@Test
	public void startNowStartsAnEventWhoseStartLiesAhead() {
		signIn();
		// A start years ahead makes the pad count down.
		TimeEvent trail = event(102, "Mountain Trail", 10, ISO8601Utils.parse("2030-09-15T07:30:00Z").getTime());
		Facade.startEvent(trail);
		Facade.downloadParticipants(trail);
		TimerPadActivity pad = pad();
		// Before the start, elapsed time is negative, OK reads Start now, and finish is hidden.
		assertTrue(text(pad, R.id.lbl_ellapsed_time).startsWith("-"));
		assertEquals(pad.getString(R.string.start_now), text(pad, R.id.btn_ok));
		assertFalse(shown(pad, R.id.btn_finish));

		long before = System.currentTimeMillis();
		// Pressing OK before the start sets the start to the current time.
		click(pad, R.id.btn_ok);
		idleFor(100);
		long start = Facade.getCurrentTimeEvent().getStartTime();
		// The new start lies between the clock readings taken around the press.
		assertTrue(start >= before && start <= System.currentTimeMillis());
		assertTrue(shown(pad, R.id.btn_finish));
		enter(pad, "21");
		assertEquals("Irene Mora", stored(21).getName());
	}

	@Test
	public void continueReopensThePadWithItsFinishersAndNumberingGoesOn() throws Exception {
		// With no current event the pad finishes itself at once.
		assertTrue(start(TimerPadActivity.class).isFinishing());
		TimerPadActivity pad = eventPad();
		enter(pad, "7");
		enter(pad, "8");
		// While the pad runs, one tick waits in the main looper's queue.
		assertEquals(1, timerTicks(pad));
		// Destroying the pad removes its pending tick, so the loop stops.
		new Instrumentation().callActivityOnDestroy(pad);
		assertEquals(0, timerTicks(pad));

		SelectEventTypeActivity menu = start(SelectEventTypeActivity.class);
		click(menu, R.id.btn_continue);
		// Continue reopens the pad of the current event.
		TimerPadActivity again = follow(menu, TimerPadActivity.class);
		idleFor(100);
		assertEquals(List.of(7, 8), listedBibs(again));
		enter(again, "9");
		// Positions go on from the stored finishers, so bib 9 gets 3.
		assertEquals(3, stored(9).getPosition());
	}
}
