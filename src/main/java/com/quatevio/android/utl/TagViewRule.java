/*
 * A view rule that matches tasks having a given tag in the tags table, and stores itself as
 * "tag|tags|<tag>".
 */
package com.quatevio.android.utl;

/** A rule that matches tasks carrying a tag. */
public class TagViewRule extends ViewRule {
	private String _tag;

	public TagViewRule(String tag) {
		dbField = "tags";
		_tag = tag;
	}

	public String getReadableString() {
		return ViewRulesList.fieldLabel(dbField) + ": " + _tag;
	}

	public String getDatabaseString() {
		return "tag|" + dbField + "|" + _tag;
	}

	public String getSQLWhere() {
		// The tag is bound through getSQLArgs rather than pasted in, so quotes in a tag name need
		// no escaping.
		return "_id in (select task_id from tags where name=?)";
	}

	public String[] getSQLArgs() {
		return new String[] { _tag };
	}
}
