/*
 * Compares one integer column with a constant through one of three operators. It stores itself as
 * "int|field|op|value" and gives an SQL condition with a single bound argument.
 */
package com.quatevio.android.utl;

/** A rule that compares a number field (priority, status) with a value: =, >= or <=. */
public class IntViewRule extends ViewRule {
	public static final String[] OPERATORS = { "=", ">=", "<=" };
	private String _operator;
	private int _value;

	public IntViewRule(String dbField, String operator, int value) {
		this.dbField = dbField;
		_operator = operator;
		_value = value;
	}

	public String getReadableString() {
		// Priority and status are stored as positions in their arrays, so show the array text.
		String[] names = Util.context.getResources().getStringArray(dbField.equals("priority") ?
			R.array.priorities : R.array.statuses);
		// A value outside the array's range shows as the bare number; for example, 7 with fewer
		// names prints "7".
		String valueText = _value >= 0 && _value < names.length ? names[_value] : String.valueOf(_value);
		return ViewRulesList.fieldLabel(dbField) + " " + _operator + " " + valueText;
	}

	public String getDatabaseString() {
		return "int|" + dbField + "|" + _operator + "|" + _value;
	}

	public String getSQLWhere() {
		// For example, ("priority", ">=", 2) gives "priority>=?" with the argument "2".
		return dbField + _operator + "?";
	}

	public String[] getSQLArgs() {
		return new String[] { String.valueOf(_value) };
	}
}
