package eu.valriza.game.northamericamap.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
	 * threads.
	 */
	public static String formatDate(final long dateValue, final String formatSpec) {
		Locale locale;
		SimpleDateFormat formatter;

		// uses the default locale of the device
		locale = Locale.getDefault();
		formatter = new SimpleDateFormat(formatSpec, locale);
		Date date = new Date(dateValue);
		return formatter.format(date);
	}

	public static String formatNow(final String formatSpec) {
		Locale locale;
		SimpleDateFormat formatter;

		// uses the default locale of the device
		locale = Locale.getDefault();
		formatter = new SimpleDateFormat(formatSpec, locale);
		Date date = new Date();
		return formatter.format(date);
	}

	public static String formatTime(final long timeValue) {
		Locale locale;
		SimpleDateFormat formatter;

		// uses the default locale of the device
		locale = Locale.getDefault();
		// "HH" is the 24-hour clock, so 13:05 prints as "13:05:00.000" and 01:05 as "01:05:00.000".
		formatter = new SimpleDateFormat("HH:mm:ss.SSS", locale);
		Date time = new Date(timeValue);
		return formatter.format(time);
	}

	/**
	 * This is epoch milliseconds, the same value System.currentTimeMillis gives.
	 */
	public static long currentTimeMillis() {
		return Calendar.getInstance().getTimeInMillis();
	}

}
