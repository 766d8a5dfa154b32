package com.jaltalio.timingrufus.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utils {

	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = is.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		is.close();
		return out.toString("UTF-8");
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Date and time of an instant, e.g. "20/12/2026 09:30:00".
	 */
	public static String formatTime(long millis) {
		return format("dd/MM/yyyy HH:mm:ss", millis);
	}

	public static String formatDate(long millis) {
		return format("dd/MM/yyyy", millis);
	}

	public static String formatOnlyTime(long millis) {
		return format("HH:mm:ss", millis);
	}

	public static String getCurrentTime() {
		return formatOnlyTime(System.currentTimeMillis());
	}

	private static String format(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
	}

	/**
	 * Midnight of the instant's day, as the date picker gives it.
	 */
	public static long getDateFromMillis(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		c.clear();
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	/**
	 * The instant's time of day on a cleared Calendar, as the time picker gives it.
	 */
	public static long getTimeFromMillis(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		int second = c.get(Calendar.SECOND);
		c.clear();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		return c.getTimeInMillis();
	}

	/**
	 * The day of date at the hours, minutes and seconds of time.
	 */
	public static long combineDateAndTime(long date, long time) {
		Calendar t = Calendar.getInstance();
		t.setTimeInMillis(time);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		c.set(Calendar.HOUR_OF_DAY, t.get(Calendar.HOUR_OF_DAY));
		c.set(Calendar.MINUTE, t.get(Calendar.MINUTE));
		c.set(Calendar.SECOND, t.get(Calendar.SECOND));
		c.set(Calendar.MILLISECOND, t.get(Calendar.MILLISECOND));
		return c.getTimeInMillis();
	}

	public static String getEllapsedTime(long start, long now) {
		return getTimeFormat(now - start);
	}

	/**
	 * The countdown to start, shown with a leading "-".
	 */
	public static String getRemainingTime(long start, long now) {
		return "-" + getTimeFormat(start - now);
	}

	/**
	 * A duration as H:mm:ss; hours go past 24, e.g. 90000000 ms gives "25:00:00".
	 */
	public static String getTimeFormat(long duration) {
		long seconds = duration / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
	}
}
