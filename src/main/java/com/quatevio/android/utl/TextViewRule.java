/*
 * Builds a substring match on one text column, shown as a sentence, stored as text|field|value and
 * queried with LIKE.
 */
package com.quatevio.android.utl;

/** A rule that matches tasks whose text field (title or note) contains a value. */
public class TextViewRule extends ViewRule {
	private String _value;

	public TextViewRule(String dbField, String value) {
		this.dbField = dbField;
		_value = value;
	}

	public String getReadableString() {
		return ViewRulesList.fieldLabel(dbField) + " " + Util.getString(R.string.contains) + " \"" +
			_value + "\"";
	}

	public String getDatabaseString() {
		return "text|" + dbField + "|" + _value;
	}

	public String getSQLWhere() {
		return dbField + " like ? escape '\\'";
	}

	public String[] getSQLArgs() {
		// Backslash is escaped first so the later escapes stay intact; 50%_off becomes
		// %50\%\_off%.
		return new String[] { "%" + _value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") +
			"%" };
	}
}
