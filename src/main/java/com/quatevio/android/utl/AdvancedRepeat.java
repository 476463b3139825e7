/*
 * Parses a free-text repeat pattern into one of three kinds, writes it back in one normal
 * spelling, and computes the next date it falls on. initFromString sets _type and only the fields
 * that kind uses; getStandardString and getNextDate read them, so they are meaningful only after a
 * successful parse, and a failed parse leaves any earlier pattern in place. The static nextDate
 * handles a task's plain repeat choices with Calendar arithmetic and hands only the last option to
 * an AdvancedRepeat instance.
 */
package com.quatevio.android.utl;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An advanced repeat pattern, in one of three forms (case-insensitive, singular or plural):
 * "Every 3 days" / "Every 1 week" / "Every 2 months" / "Every 1 year";
 * "Every Mon, Wed and Fri" / "Every weekday" / "Every weekend";
 * "On the 2nd Tue of each month" (1st..5th, first..fifth, 1..5 or last).
 */
public class AdvancedRepeat {
	private static final String[] DAYS = {"sunday","monday","tuesday","wednesday","thursday",
		"friday","saturday"};
	private static final String[] ORDINALS = {"last","1st","2nd","3rd","4th","5th"};
	private static final String[] ORDINAL_WORDS = {"last","first","second","third","fourth","fifth"};
	private static final String[] UNITS = {"day","week","month","year"};
	/**
	 * Parallel to UNITS; a week step adds WEEK_OF_YEAR, which is 7 days at a time.
	 */
	private static final int[] UNIT_FIELDS = {Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH,
		Calendar.YEAR};

	private static final Pattern EVERY_N = Pattern.compile("every (\\d{1,3}) (day|week|month|year)s?");
	private static final Pattern EVERY_DAYS = Pattern.compile("every (.+)");
	private static final Pattern ON_THE = Pattern.compile("on the (\\w+) (\\w+) of (?:each|every|the) month");

	private static final int EVERY_INTERVAL = 1, WEEKDAYS = 2, MONTHLY = 3;
	private int _type;
	private int _count;          // interval count (EVERY_INTERVAL)
	private int _unit;           // index in UNITS
	private boolean[] _days;     // index 0 = Sunday (WEEKDAYS)
	private int _ordinal;        // 0 = last, 1..5 (MONTHLY)
	private int _dayOfWeek;      // 0 = Sunday (MONTHLY)

	/** Parses the text. Returns false (and keeps nothing) if it is not a valid pattern. */
	public boolean initFromString(String text) {
		if (text == null) return false;
		// Normalizes case and spacing so the patterns can be literal: "  Every  Mon ,Wed" becomes
		// "every mon, wed".
		String s = text.trim().toLowerCase().replaceAll("\\s+", " ").replaceAll(" ?, ?", ", ");
		// EVERY_N must be tried before EVERY_DAYS, which would also match "every 3 days" and then
		// reject it because "3 days" is no weekday.
		Matcher m = EVERY_N.matcher(s);
		if (m.matches()) {
			// At most three digits, so parseInt cannot overflow; only 0, 00 or 000 fail the n < 1
			// check.
			int n = Integer.parseInt(m.group(1));
			if (n < 1) return false;
			_type = EVERY_INTERVAL;
			_count = n;
			// The regex admits only the four unit words, so indexOf never returns -1 here.
			_unit = indexOf(UNITS, m.group(2));
			return true;
		}
		m = ON_THE.matcher(s);
		if (m.matches()) {
			int ord = ordinal(m.group(1));
			int day = day(m.group(2));
			if (ord < 0 || day < 0) return false;
			_type = MONTHLY;
			_ordinal = ord;
			_dayOfWeek = day;
			return true;
		}
		m = EVERY_DAYS.matcher(s);
		if (m.matches()) {
			boolean[] days = new boolean[7];
			String list = m.group(1);
			// weekday(s) and weekend(s) count only as the whole list; "mon, weekend" goes to the
			// day loop and fails on "weekend".
			if (list.matches("weekdays?")) {
				for (int i=1; i<=5; i++) days[i] = true;
			} else if (list.matches("weekends?")) {
				days[0] = days[6] = true;
			} else {
				// Splits on a comma with an optional following "and", or on " and ", so "mon, wed
				// and fri" and "mon, wed, and fri" both give mon, wed and fri; a repeated day just
				// sets its flag again.
				for (String token : list.split(" ?, ?(?:and )?| and ")) {
					int day = day(token);
					if (day < 0) return false;
					days[day] = true;
				}
			}
			_type = WEEKDAYS;
			_days = days;
			return true;
		}
		return false;
	}

	/** The one normal spelling of the pattern, e.g. "Every 3 days", "Every Mon, Wed",
	 * "On the last Fri of each month". */
	public String getStandardString() {
		switch (_type) {
		case EVERY_INTERVAL:
			// Count 1 gives "Every 1 week", count 3 gives "Every 3 weeks".
			return "Every " + _count + " " + UNITS[_unit] + (_count == 1 ? "" : "s");
		case MONTHLY:
			return "On the " + ORDINALS[_ordinal] + " " + abbrev(_dayOfWeek) + " of each month";
		case WEEKDAYS:
			// Only the exact Monday-to-Friday and Saturday-plus-Sunday sets get the keywords; any
			// other set is spelled out.
			if (!_days[0] && !_days[6] && _days[1] && _days[2] && _days[3] && _days[4] && _days[5])
				return "Every weekday";
			if (_days[0] && _days[6] && !_days[1] && !_days[2] && !_days[3] && !_days[4] && !_days[5])
				return "Every weekend";
			StringBuilder b = new StringBuilder("Every ");
			// i runs 1..7 and i % 7 maps 7 to 0, so Sunday comes last: {Sun, Mon, Fri} prints
			// "Every Mon, Fri, Sun"; no separator is added while the builder holds only "Every "
			// (6 characters).
			for (int i=1; i<=7; i++) {  // Monday first, Sunday last
				if (_days[i % 7]) b.append(b.length() > 6 ? ", " : "").append(abbrev(i % 7));
			}
			return b.toString();
		}
		// Reached before any successful parse, while _type is still 0.
		return "";
	}

	/** The first date after the given one (ms) that matches the pattern; the time of day is kept. */
	public long getNextDate(long date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		if (_type == EVERY_INTERVAL) {
			// Calendar.add clamps to the month's end, so one month after Jan 31 is the last day of
			// February.
			c.add(UNIT_FIELDS[_unit], _count);
		} else if (_type == WEEKDAYS) {
			// Starts from tomorrow, so a date already on a chosen day moves to the next one;
			// DAY_OF_WEEK - 1 gives 0 for Sunday, matching the _days index.
			do { c.add(Calendar.DATE, 1); } while (!_days[c.get(Calendar.DAY_OF_WEEK) - 1]);
		} else if (_type == MONTHLY) {
			// Searches the current month, where only days after today count, then up to 12
			// following months for the first one that has the wanted occurrence; "5th fri" skips
			// months with only four Fridays, and if no month qualifies, c is left on the 1st of
			// the month after the last one tried.
			int today = c.get(Calendar.DAY_OF_MONTH);
			// Moving to the 1st lets dayInMonth read the month's first weekday; the time of day is
			// not touched.
			c.set(Calendar.DAY_OF_MONTH, 1);
			for (int i=0; i<=12; i++) {
				int day = dayInMonth(c);
				// In the current month the occurrence must fall after today, so a date on the
				// occurrence itself moves on to the next month; in later months any occurrence is
				// accepted.
				if (day > 0 && (i > 0 || day > today)) {
					c.set(Calendar.DAY_OF_MONTH, day);
					break;
				}
				c.add(Calendar.MONTH, 1);
			}
		}
		return c.getTimeInMillis();
	}

	/** The day of the month (of c's month) of the pattern's weekday, or 0 if there is none. */
	private int dayInMonth(Calendar c) {
		int first = c.get(Calendar.DAY_OF_WEEK) - 1;
		int max = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Days from the 1st to the first wanted weekday: if the 1st is a Wednesday (first = 3) and
		// Friday (5) is wanted, 1 + (5 - 3 + 7) % 7 = 3, so the first Friday is the 3rd.
		int day = 1 + (_dayOfWeek - first + 7) % 7;
		// "last" steps forward a week at a time while still inside the month: a first Friday on
		// the 3rd of a 31-day month gives 10, 17, 24 and finally 31.
		if (_ordinal == 0) {
			while (day + 7 <= max) day += 7;
			return day;
		}
		// For the 5th Friday, 3 + 28 = 31, which exists in a 31-day month and gives 0 (no such
		// day) in a 30-day month.
		day += 7 * (_ordinal - 1);
		return day <= max ? day : 0;
	}

	/** Next due date for a task's repeat setting (index in R.array.repeat_options, last = advanced). */
	public static long nextDate(int repeat, String advanced, long date, int numOptions) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		// The last option is the advanced one; advanced text that doesn't parse gives 0, the same
		// as no repeat.
		if (repeat == numOptions - 1) {
			AdvancedRepeat ar = new AdvancedRepeat();
			return ar.initFromString(advanced) ? ar.getNextDate(date) : 0;
		}
		// None, Daily, Weekly, Biweekly, Monthly, Bimonthly, Quarterly, Semiannually, Yearly
		int[] fields = {0, Calendar.DATE, Calendar.DATE, Calendar.DATE, Calendar.MONTH, Calendar.MONTH,
			Calendar.MONTH, Calendar.MONTH, Calendar.YEAR};
		int[] amounts = {0, 1, 7, 14, 1, 2, 3, 6, 1};
		// Index 0 (none), a negative index or one past the table gives 0; repeat 6 (quarterly)
		// adds 3 months.
		if (repeat <= 0 || repeat >= fields.length) return 0;
		c.add(fields[repeat], amounts[repeat]);
		return c.getTimeInMillis();
	}

	private static int indexOf(String[] a, String s) {
		for (int i=0; i<a.length; i++) if (a[i].equals(s)) return i;
		return -1;
	}

	private static int ordinal(String s) {
		int i = indexOf(ORDINALS, s);
		if (i < 0) i = indexOf(ORDINAL_WORDS, s);
		// ORDINALS and ORDINAL_WORDS put each number at its own index, and "1".."5" map to
		// themselves, so "2nd", "second" and "2" all give 2.
		if (i < 0 && s.matches("[1-5]")) i = Integer.parseInt(s);
		return i;
	}

	/** Weekday index (0 = Sunday) of a name or abbreviation of 3+ letters, plural allowed; -1 if none. */
	private static int day(String s) {
		s = s.trim();
		// A trailing dot allows forms such as "mon.".
		if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
		for (int i=0; i<7; i++) {
			// A prefix of at least 3 letters counts: "wed", "wedn" and "wednesday" give 3,
			// "wednesdays" matches as the plural, and "we" gives -1.
			if ((s.length() >= 3 && DAYS[i].startsWith(s)) || s.equals(DAYS[i] + "s")) return i;
		}
		return -1;
	}

	private static String abbrev(int day) {
		String d = DAYS[day];
		// The capitalized first three letters, e.g. 3 gives "Wed".
		return Character.toUpperCase(d.charAt(0)) + d.substring(1, 3);
	}
}
