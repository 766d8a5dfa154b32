/*
 * Drives the finish, results, upload and previous-events screens under Robolectric and reads back
 * what they show. Helpers open ResultsActivity either by finishing a timer pad or by an intent
 * carrying an event id, then give the main looper time so the tables are built. tables() turns the
 * screen back into a map from table title to rows of text, which each test compares. An upload
 * goes through the save-results menu item and its confirmation dialog, after which the test
 * inspects the server's data and the local database.
 */
package com.jaltalio.timingrufus;

import static com.jaltalio.timingrufus.TimerPadTest.enter;
import static com.jaltalio.timingrufus.TimerPadTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.ui.PrevEventsActivity;
import com.jaltalio.timingrufus.ui.ResultsActivity;
import com.jaltalio.timingrufus.ui.SelectEventTypeActivity;
import com.jaltalio.timingrufus.ui.TimerPadActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Finish, upload results, previous events and their results. */
public class ResultsTest extends TimingRufusTestBase {

	/**
	 * The results tables on screen by title ("" for the overall table, whose title is hidden),
	 * each row as its five cells joined by "|".
	 */
	private static Map<String, List<String>> tables(Activity results) {
		// A LinkedHashMap keeps the tables in screen order, so a test can compare the key list
		// with the order it expects.
		Map<String, List<String>> tables = new LinkedHashMap<>();
		// views() walks the decor view depth first, so tables arrive in layout order.
		for (TableLayout table : views(results.getWindow().getDecorView(), TableLayout.class)) {
			TextView title = (TextView) table.findViewById(R.id.results_table_title);
			List<String> rows = new ArrayList<>();
			for (TableRow row : views(table, TableRow.class)) {
				List<String> cells = new ArrayList<>();
				for (TextView cell : views(row, TextView.class)) {
					cells.add(cell.getText().toString());
				}
				// Cells are joined in layout order, so a row reads like 1|8|Marta
				// Sanz|Veteran|0:01:05.
				rows.add(String.join("|", cells));
			}
			// Only the overall table hides its title, so it is the one stored under the empty key.
			tables.put(title.getVisibility() == View.VISIBLE ? title.getText().toString() : "", rows);
		}
		return tables;
	}

	private static ResultsActivity finish(TimerPadActivity pad) {
		// Finish starts ResultsActivity; follow() checks the started intent and opens it, and the
		// 100 ms of looper time lets delayed posts such as layout run before tables are read.
		click(pad, R.id.btn_finish);
		ResultsActivity results = follow(pad, ResultsActivity.class);
		idleFor(100);
		return results;
	}

	private static ResultsActivity resultsFromPad(TimeEvent event) {
		// The two extras open the stored local results of this event id as if the screen were
		// reached from the pad, with no pad open.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class);
		intent.putExtra("event_extra_tag", event.getId());
		intent.putExtra("from_pad_extra_tag", true);
		ResultsActivity results = start(ResultsActivity.class, intent);
		idleFor(100);
		return results;
	}

	private static List<ListView> prevEventLists(PrevEventsActivity prev) {
		return views(prev.getWindow().getDecorView(), ListView.class);
	}

	private static void upload(ResultsActivity results) {
		// The save action asks for confirmation; answerDialog idles the upload's background work,
		// and the extra second lets delayed main-looper posts, such as the toast, run.
		shadowOf(results).clickMenuItem(R.id.action_save_results);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
		idleFor(1000);
	}

	private static TimerPadActivity quickPad() {
		// Starts a quick timing (id 0, type 11) begun a minute ago, so the pad's clock runs
		// forward.
		signIn();
		Facade.startEvent(event(0, "Morning run", 11, System.currentTimeMillis() - 60000));
		return TimerPadTest.pad();
	}

	@Test
	public void finishRenumbersAndShowsOverallCategoryAndDnfTables() {
		TimerPadActivity pad = TimerPadTest.eventPad();
		enter(pad, "8");
		enter(pad, "7");
		ResultsActivity results = finish(pad);

		// Bib 9 was never entered, so finishing gives it position 3, after the two bibs that were
		// entered.
		assertEquals(3, stored(9).getPosition());
		Map<String, List<String>> tables = tables(results);
		// The expected order is the overall table, then Veteran (bib 8, first in) before Senior
		// (bib 7), then DNF.
		assertEquals(List.of("", "Veteran", "Senior", "DNF"), new ArrayList<>(tables.keySet()));
		// Only the prefix up to the minute is compared, since the exact seconds depend on when the
		// pad's clock ran.
		assertTrue(tables.get("").get(0).startsWith("1|8|Marta Sanz|Veteran|0:01:"));
		assertTrue(tables.get("").get(1).startsWith("2|7|Luis Gil|Senior|0:01:"));
		// The DNF table numbers its rows from 1 and shows '-' in place of a time.
		assertEquals(List.of("1|9|Pablo Ortiz|DNF|-"), tables.get("DNF"));
		// Two action-bar tabs for this event; the quick timing in the next test gets one.
		assertEquals(2, results.getActionBar().getTabCount());
	}

	@Test
	public void finishingAQuickTimingShowsOnlyTheOverallTable() {
		TimerPadActivity pad = quickPad();
		enter(pad, "5");
		enter(pad, "6");
		ResultsActivity results = finish(pad);

		Map<String, List<String>> tables = tables(results);
		// A quick timing shows only the untitled overall table.
		assertEquals(List.of(""), new ArrayList<>(tables.keySet()));
		assertEquals(2, tables.get("").size());
		assertEquals(1, results.getActionBar().getTabCount());
	}

	@Test
	public void categoriesGroupIgnoringCaseAndNumberFromOneWithinEach() {
		signIn();
		// Event 900 starts at 1,000,000 ms, so finishing times of 1,060,000 and 1,080,000 read
		// 0:01:00 and 0:01:20; a time of 0 leaves bib 14 as not finished.
		TimeEvent event = event(900, "Local cup", 10, 1000000);
		Facade.startEvent(event);
		finisher(event, 11, 1, 1060000, "Senior");
		finisher(event, 12, 2, 1070000, "Junior");
		// A lower-case "senior" joins the Senior table but keeps its own spelling in the category
		// cell.
		finisher(event, 13, 3, 1080000, "senior");
		finisher(event, 14, 4, 0, "Junior");

		// The table is titled with the first spelling seen, and rows are renumbered from 1 inside
		// each category, so bib 13, third overall, is second in Senior.
		Map<String, List<String>> tables = tables(resultsFromPad(event));
		assertEquals(List.of("", "Senior", "Junior", "DNF"), new ArrayList<>(tables.keySet()));
		assertEquals(List.of("1|11|Runner 11|Senior|0:01:00", "2|13|Runner 13|senior|0:01:20"), tables.get("Senior"));
		// Bib 14, with time 0, is listed under DNF and numbered from 1 there.
		assertEquals(List.of("1|14|Runner 14|DNF|-"), tables.get("DNF"));
	}

	@Test
	public void uploadStoresResultsOnTheServerDeletesTheLocalEventAndOpensTheMenu() {
		TimerPadActivity pad = TimerPadTest.eventPad();
		enter(pad, "8");
		enter(pad, "7");
		ResultsActivity results = finish(pad);
		upload(results);

		assertEquals(results.getString(R.string.upload_success_msg), ShadowToast.getTextOfLatestToast());
		// The test takes the first server event as Riverside, event 101, and expects both entered
		// bibs in its results and an end time set.
		JsonNode riverside = server.getData().get("events").get(0);
		assertEquals(2, riverside.get("results").size());
		assertTrue(riverside.has("end_time"));
		// After a successful upload the event and its finishers are gone from the local database.
		assertNull(Facade.getTimeEvent(101));
		assertTrue(Facade.getAllEventParticipants(101).isEmpty());
		// The results screen then opens the event-type menu; follow() fails if another activity
		// was started.
		follow(results, SelectEventTypeActivity.class);
	}

	@Test
	public void uploadWithTheServerDownKeepsTheQuickTimingThenItGetsAServerId() throws Exception {
		TimerPadActivity pad = quickPad();
		// The local id of the quick timing is read before the upload, to look the event up
		// afterwards.
		long localId = Facade.getCurrentTimeEvent().getId();
		enter(pad, "5");
		ResultsActivity results = finish(pad);

		// With no server the upload fails; the error toast and the still-stored event show that
		// nothing local was deleted.
		withServerDown(() -> upload(results));
		assertEquals(results.getString(R.string.upload_error_msg), ShadowToast.getTextOfLatestToast());
		assertNotNull(Facade.getTimeEvent(localId));

		upload(results);
		// Index 4 is where the test expects the new server event: numbered 105 by the server,
		// typed QUICK, with bib 5 as its first result.
		JsonNode uploaded = server.getData().get("events").get(4);
		assertEquals(105, uploaded.get("id").asInt());
		assertEquals("QUICK", uploaded.get("type").asText());
		assertEquals(5, uploaded.get("results").get(0).get("bib").asInt());
		// Once the server holds the quick timing, its local copy and finishers are deleted.
		assertNull(Facade.getTimeEvent(localId));
		assertTrue(Facade.getAllEventParticipants(localId).isEmpty());
	}

	@Test
	public void previousEventsListsFinishedEventsAndQuickTimingsInTwoTabs() throws Exception {
		signIn();
		PrevEventsActivity prev = start(PrevEventsActivity.class);
		idleFor(100);

		// The first list is the finished-events tab and the second the quick-timings tab, in
		// layout order.
		List<ListView> lists = prevEventLists(prev);
		assertEquals("Spring Half Marathon", ((TimeEvent) lists.get(0).getAdapter().getItem(0)).getName());
		assertEquals(1, lists.get(0).getAdapter().getCount());
		assertEquals("Club training", ((TimeEvent) lists.get(1).getAdapter().getItem(0)).getName());
		assertEquals(2, prev.getActionBar().getTabCount());
		// Each tab has its own prev_events_label; with both lists filled, both labels are gone.
		List<TextView> labels = new ArrayList<>();
		for (TextView view : views(prev.getWindow().getDecorView(), TextView.class)) {
			if (view.getId() == R.id.prev_events_label) {
				labels.add(view);
			}
		}
		assertEquals(View.GONE, labels.get(0).getVisibility());
		assertEquals(View.GONE, labels.get(1).getVisibility());

		// addAllEvents is static; given only the finished event, it leaves the quick tab empty, so
		// that tab's label shows the empty-quick-events text.
		PrevEventsActivity.PlaceholderFragment.addAllEvents(List.of((TimeEvent) lists.get(0).getAdapter().getItem(0)));
		assertEquals(View.GONE, labels.get(0).getVisibility());
		assertEquals(View.VISIBLE, labels.get(1).getVisibility());
		assertEquals(prev.getString(R.string.empty_quick_events), labels.get(1).getText().toString());

		// restored in a new process, the fragments come back without the context they were made with
		ActivityController<PrevEventsActivity> restored = Robolectric.buildActivity(PrevEventsActivity.class).setup();
		idle();
		// recreate() then rebuilds the fragments with the static context null, and the quick list
		// must still fill from the server.
		setStatic(PrevEventsActivity.PlaceholderFragment.class, "context", null);
		restored.recreate();
		// 20 ms of looper time lays the recreated screen out; idle() then runs the download and
		// delivers its result.
		idleFor(20);
		idle();
		// The one quick timing is listed, so the restored fragment filled its list without its old
		// context.
		assertEquals(1, prevEventLists(restored.get()).get(1).getAdapter().getCount());
	}

	@Test
	public void resultsOfAPreviousEventAreDownloadedWithNamesAndTimesFromTheStart() {
		signIn();
		PrevEventsActivity prev = start(PrevEventsActivity.class);
		idleFor(100);
		// Clicking the only finished event opens its results, which are downloaded from the
		// server.
		shadowOf(prevEventLists(prev).get(0)).performItemClick(0);
		ResultsActivity results = follow(prev, ResultsActivity.class);
		idleFor(100);

		assertEquals("Spring Half Marathon", results.getActionBar().getTitle().toString());
		Map<String, List<String>> tables = tables(results);
		// Times count from the event's start, and the overall table runs in order of time:
		// 1:21:05, 1:34:40, then 1:50:12.
		assertEquals(List.of("1|2|Tomas Rey|Veteran|1:21:05", "2|1|Carla Vidal|Senior|1:34:40",
				"3|3|Nora Lago|Senior|1:50:12"), tables.get(""));
		// Within Senior the rows are numbered 1 and 2, though they were 2nd and 3rd overall.
		assertEquals(List.of("1|1|Carla Vidal|Senior|1:34:40", "2|3|Nora Lago|Senior|1:50:12"), tables.get("Senior"));

		// turned while the results download, the screen shows each table once
		shadowOf(prevEventLists(prev).get(0)).performItemClick(0);
		// The activity is built from the second click's intent and recreated before any idling, so
		// the download started by the first instance ends in the new one.
		ActivityController<ResultsActivity> turned = Robolectric.buildActivity(ResultsActivity.class,
				shadowOf(prev).getNextStartedActivity()).setup();
		turned.recreate();
		idleFor(20);
		idle();
		// Three tables, overall, Veteran and Senior, each added once although two instances
		// started a download.
		assertEquals(3, views(turned.get().getWindow().getDecorView(), TableLayout.class).size());
	}

	@Test
	public void downloadedResultsDoNotTakeTheEventOfAnEarlierResultsScreen() {
		signIn();
		TimeEvent warmUp = event(0, "Warm-up", 11, 1000000);
		Facade.startEvent(warmUp);
		finisher(warmUp, 5, 1, 0, "-");
		// A local warm-up results screen is opened first, to see whether its event carries over
		// into the next one.
		resultsFromPad(warmUp);

		Intent download = new Intent(RuntimeEnvironment.getApplication(), ResultsActivity.class);
		// Without the from-pad extra, the screen downloads event 103 from the server.
		download.putExtra("event_extra_tag", 103L);
		ResultsActivity results = start(ResultsActivity.class, download);
		idleFor(100);

		// A DNF table would mean that the warm-up's event had been used in place of event 103.
		assertEquals(List.of("", "Veteran", "Senior"), new ArrayList<>(tables(results).keySet()));
	}
}
