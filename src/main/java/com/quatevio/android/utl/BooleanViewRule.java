/*
 * Turns a yes/no condition on one task column into a readable label, a stored string and a
 * parameterized SQL test.
 */
package com.quatevio.android.utl;

/** A rule that matches tasks whose yes/no field (star, completed, ...) has a value. */
public class BooleanViewRule extends ViewRule {
	private boolean _value;

	public BooleanViewRule(String dbField, boolean value) {
		this.dbField = dbField;
		_value = value;
	}

	public String getReadableString() {
		return ViewRulesList.fieldLabel(dbField) + " = " + Util.getString(_value ? R.string.Yes :
			R.string.No);
	}

	public String getDatabaseString() {
		// Stored as "bool|field|1" or "bool|field|0", e.g. "bool|star|1".
		return "bool|" + dbField + "|" + (_value ? "1" : "0");
	}

	public String getSQLWhere() {
		// The value goes in as the SQL argument "1" or "0", never into the where text.
		return dbField + "=?";
	}

	public String[] getSQLArgs() {
		return new String[] { _value ? "1" : "0" };
	}
}
