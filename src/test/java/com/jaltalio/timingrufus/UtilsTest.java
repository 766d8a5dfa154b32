package com.jaltalio.timingrufus;

import static org.junit.Assert.assertEquals;

import com.jaltalio.timingrufus.common.Utils;

import java.util.Calendar;

import org.junit.Test;

/** The time arithmetic that start times, the pad's clock and the results rest on. */
public class UtilsTest {

	private static long at(int year, int month, int day, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, hour, minute, second);
		return c.getTimeInMillis();
	}

	@Test
	public void anInstantSplitsIntoItsDayAndTimeOfDayAndJoinsBack() {
		long instant = at(2026, Calendar.JUNE, 1, 10, 20, 30);
		long date = Utils.getDateFromMillis(instant);
		long time = Utils.getTimeFromMillis(instant);

		assertEquals(at(2026, Calendar.JUNE, 1, 0, 0, 0), date);
		assertEquals(at(1970, Calendar.JANUARY, 1, 10, 20, 30), time);
		assertEquals(instant, Utils.combineDateAndTime(date, time));
		assertEquals(at(2026, Calendar.DECEMBER, 24, 10, 20, 30),
				Utils.combineDateAndTime(at(2026, Calendar.DECEMBER, 24, 0, 0, 0), time));
	}

	@Test
	public void elapsedAndRemainingTimesReadAsHoursMinutesAndSeconds() {
		assertEquals("1:01:05", Utils.getEllapsedTime(1000, 1000 + 3665000));
		assertEquals("25:00:00", Utils.getTimeFormat(90000000));
		assertEquals("-0:00:42", Utils.getRemainingTime(50000, 8000));
	}
}
