/*
 * Converts between Date values and strings. It builds relative phrases such as "x minutes ago"
 * from string resources, and formats epoch milliseconds as a localized long date with short time.
 * It parses either epoch milliseconds or text in the default locale's date format. One DateFormat,
 * created in the static block, is shared by parseFormatted, and parse falls back to it when the
 * input is not a number.
 */
package com.zenvevik.snipper.helpers;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {
	
	private static final String TAG = DateFormatter.class.getSimpleName();
	
	private static DateFormat mDateFormat;
	
	static {
		mDateFormat = SimpleDateFormat.getDateInstance();
	}
	
	/**
	 * Formats a timestamp as human readable format
	 */
	public static String formatAsHuman(Resources resources, Date date) {
		String result;

		// Both times are cut to whole seconds; a date in the future gives a negative delta and so
		// lands in the "now" branch.
		long now = new Date().getTime() / 1000;
		long then = date.getTime() / 1000;
		long delta = now - then;
		// delta / 60 is long division before widening, so min holds whole minutes: a delta of 150
		// gives 2.0, not 2.5.
		double min = delta / 60;
		int hours;
		int days;
		int weeks;
		int months;
		int years;
		if (delta < 5) {
			result = resources.getString(R.string.timeformat_now);
		} else if (delta < 60) {
			result = resources.getString(R.string.timeformat_x_seconds_ago, delta);
		} else if (delta < 120) {
			result = resources.getString(R.string.timeformat_a_minute_ago);
		} else if (min < 60) {
			result = resources.getString(R.string.timeformat_x_minutes_ago, ((long) min));
		} else if (min < 120) {
			result = resources.getString(R.string.timeformat_an_hour_ago);
		} else if (min < 60 * 24) {
			hours = (int) Math.floor(min / 60);
			result = resources.getString(R.string.timeformat_x_hours_ago, hours);
		} else if (min < 60 * 48) { // 2 days
			result = resources.getString(R.string.timeformat_yesterday);
		} else if (min < 60 * 24 * 7) {
			days = (int) Math.floor(min / (60 * 24));
			result = resources.getString(R.string.timeformat_x_days_ago, days);
		} else if (min < 60 * 24 * 14) {
			result = resources.getString(R.string.timeformat_last_week);
		} else if (min < 60 * 24 * 31) {
			weeks = (int) Math.floor(min / (60 * 24 * 7));
			result = resources.getString(R.string.timeformat_x_weeks_ago, weeks);
		} else if (min < 60 * 24 * 61) {
			result = resources.getString(R.string.timeformat_last_month);
		} else if (min < 60 * 24 * 365.25) {
			months = (int) Math.floor(min / (60 * 24 * 30));
			result = resources.getString(R.string.timeformat_x_months_ago, months);
		} else if (min < 60 * 24 * 731) {
			result = resources.getString(R.string.timeformat_last_year);
		} else {
			// Reached only at 731 days or more, so years is at least 2.
			years = (int) Math.floor(min / (60 * 24 * 365));
			result = resources.getString(R.string.timeformat_x_years_ago, years);
		}

		return result;
	}

	public static String formatEpochDate(String epochDate) {
		// epochDate must be milliseconds as a decimal string; null or non-numeric text throws
		// NumberFormatException to the caller.
		Date d = new Date(Long.parseLong(epochDate));

		return doFormatDate(d);
	}
	
	private static String doFormatDate(Date date) {
		String result = null;
		if ( date != null ) {
			// Built on each call in the default locale, with a long date style and a short time
			// style.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, SimpleDateFormat.SHORT);
			result = df.format(date);
		}
		return result;
	}

	/**
	 * Parses a date in the default locale's date format
	 */
	public static Date parseFormatted(String formattedDate) {
		Date result = null;
		try {
			result = mDateFormat.parse(formattedDate);
		} catch (ParseException e) {
			// Logged whatever DBGConfig.allowLogs says; the caller sees only the null result.
			Log.d(TAG, "parse: " + e.getMessage());
		}

		return result;
	}
	
	public static Date parse(String date) {
		Date result;
		
		if (TextUtils.isEmpty(date)) {
			result = null;
		}
		else {
			try {
				// Numeric strings always count as epoch milliseconds, so "1000" means one second
				// after the epoch, not a formatted date.
				result = new Date(Long.parseLong(date));
			} catch (NumberFormatException e) {
				// not a timestamp, try the date format
				result = DateFormatter.parseFormatted(date);
			}
		}
		return result;
	}

	public static String formatAsTimestamp(Date datePosted) {
		// Matches the numeric branch of parse, so a Date survives a round trip through its
		// milliseconds.
		return datePosted == null ? null : String.valueOf(datePosted.getTime());
	}

}
