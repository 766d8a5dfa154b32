package com.jaltalio.timingrufus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltalio.timingrufus.common.ErrorHandler;
import com.jaltalio.timingrufus.dao.CheckpointDao;
import com.jaltalio.timingrufus.dao.FinisherDao;
import com.jaltalio.timingrufus.dao.PropertyDao;
import com.jaltalio.timingrufus.dao.TimeEventDao;
import com.jaltalio.timingrufus.logic.Facade;
import com.jaltalio.timingrufus.logic.LoginManager;
import com.jaltalio.timingrufus.model.Finisher;
import com.jaltalio.timingrufus.model.TimeEvent;
import com.jaltalio.timingrufus.view.TimePicker;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import racetiming.server.RaceTimingServer;

/**
 * Runs the app under Robolectric against the server stand-in, started once on 127.0.0.1 and
 * reloaded from its data file before each test. The DAO and login singletons are dropped so that
 * each test opens its own fresh database. AsyncTasks' background work waits in an executor until
 * idle() runs it, as a network call ends after the screen has been laid out.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TimingRufusTestBase {

	protected static final String EMAIL = "ana@example.com";
	protected static final String PASSWORD = "secret1";
	protected static final File DATA_FILE = new File("stubs/server-data.json");

	protected static RaceTimingServer server;
	private static PausedExecutorService background;

	@Before
	public void startApp() throws Exception {
		if (server == null) {
			server = new RaceTimingServer(DATA_FILE, 0);
			System.setProperty("timingrufus.server_url", server.getUrl());
		}
		server.reset();
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		for (Class<?> singleton : new Class<?>[] {TimeEventDao.class, FinisherDao.class, PropertyDao.class,
				CheckpointDao.class, LoginManager.class}) {
			setStatic(singleton, "instance", null);
		}
		setStatic(ErrorHandler.class, "context", RuntimeEnvironment.getApplication());
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Stops the server stand-in, runs the action, then serves again on the same port. */
	protected static void withServerDown(Runnable action) throws Exception {
		int port = server.getPort();
		server.stop();
		try {
			action.run();
		} finally {
			server = new RaceTimingServer(DATA_FILE, port);
		}
	}

	protected static void signIn() {
		assertEquals(0, Facade.validateUser(EMAIL, PASSWORD).getErrCode());
	}

	protected static TimeEvent event(long id, String name, int type, long startTime) {
		TimeEvent event = new TimeEvent();
		event.setId(id);
		event.setName(name);
		event.setType(type);
		event.setStartTime(startTime);
		return event;
	}

	/** Stores a finisher of the event, as the pad does. */
	protected static Finisher finisher(TimeEvent event, int bib, int position, long time, String category) {
		Finisher finisher = new Finisher();
		finisher.setNumber(bib);
		finisher.setPosition(position);
		finisher.setTime(time);
		finisher.setName("Runner " + bib);
		finisher.setCategory(category);
		finisher.setEventId(event.getId());
		assertEquals(0, Facade.saveFinisher(event, finisher).getErrCode());
		return finisher;
	}

	/** Runs the main looper and the AsyncTasks' background work until neither has more to do. */
	protected static void idle() {
		do {
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.runAll() > 0);
	}

	/** Lets the main looper's clock run on, so that delayed posts (timer ticks, layout) run. */
	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Every view of the given type under root, in layout order. */
	protected static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		// the first frames lay the screen out before any background work comes back
		idleFor(20);
		idle();
		return activity;
	}

	/** The activity that from started last, which must be of the given type, started in turn. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return start(type, next);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE or _NEGATIVE) of the latest dialog. */
	protected static void answerDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		idle();
	}

	/** Sets the time picker of the latest dialog and presses its OK. */
	protected static void pickTime(int hour, int minute, int seconds) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		views(dialog.getWindow().getDecorView(), TimePicker.class).get(0).setCurrentTime(hour, minute, seconds);
		answerDialog(AlertDialog.BUTTON_POSITIVE);
	}
}
