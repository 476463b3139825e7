/*
 * Turns a day range relative to today into a label, a stored string and a SQL test whose bounds
 * are computed when the query is built.
 */
package com.quatevio.android.utl;

import java.util.Calendar;

/** A rule that matches tasks whose date field lies within a range of days around today:
 * from today+fromDays up to and including today+toDays. Tasks without that date never match. */
public class DateViewRule extends ViewRule {
	private int _fromDays, _toDays;

	public DateViewRule(String dbField, int fromDays, int toDays) {
		this.dbField = dbField;
		_fromDays = fromDays;
		_toDays = toDays;
	}

	public String getReadableString() {
		return ViewRulesList.fieldLabel(dbField) + " " + Util.getString(R.string.from_today_plus) + " " +
			_fromDays + " .. " + _toDays + " " + Util.getString(R.string.days);
	}

	public String getDatabaseString() {
		return "date|" + dbField + "|" + _fromDays + "|" + _toDays;
	}

	public String getSQLWhere() {
		// The >0 test keeps tasks without the date (0) out; the lower bound is inclusive and the
		// upper bound exclusive.
		return "(" + dbField + ">0 and " + dbField + ">=? and " + dbField + "<?)";
	}

	public String[] getSQLArgs() {
		// Bounds run from midnight of today + fromDays to midnight of the day after today +
		// toDays: from 0 and to 6 gives the 7 days starting today, and Calendar.add keeps local
		// midnight across daylight-saving changes.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		day.add(Calendar.DATE, _fromDays);
		String start = String.valueOf(day.getTimeInMillis());
		day.add(Calendar.DATE, _toDays - _fromDays + 1);
		return new String[] { start, String.valueOf(day.getTimeInMillis()) };
	}
}
