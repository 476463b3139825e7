/*
 * Keeps the tasks whose ID column holds one of a fixed set of IDs. The same array feeds three
 * outputs: a readable label with each item's title looked up by field, a stored "ids|field|list"
 * string, and an SQL "in" clause whose placeholders line up with getSQLArgs.
 */
package com.quatevio.android.utl;

import android.database.Cursor;

/** A rule that matches tasks whose ID field (folder, context, goal, location, account) is one of
 * a list of items. ID 0 stands for "none". */
public class IDListViewRule extends ViewRule {
	/**
	 * The array passed in is kept as is, not copied. Its order sets the order of the names, the
	 * stored list and the SQL arguments.
	 */
	private long[] _ids;

	public IDListViewRule(String dbField, long[] ids) {
		this.dbField = dbField;
		_ids = ids;
	}

	public String getReadableString() {
		// For example, IDs {0, 7} give the field label, a colon, then "None, " followed by item
		// 7's title.
		String names = "";
		for (long id : _ids) {
			if (names.length() > 0)
				names += ", ";
			names += itemName(id);
		}
		return ViewRulesList.fieldLabel(dbField) + ": " + names;
	}

	/** The title of an item of this rule's field, or None for ID 0. */
	private String itemName(long id) {
		if (id == 0)
			return Util.getString(R.string.None);
		if (dbField.equals("account_id")) {
			UTLAccount a = new AccountsDbAdapter().getAccount(id);
			return a == null ? "?" : a.name;
		}
		if (dbField.equals("location_id")) {
			UTLLocation loc = new LocationsDbAdapter().getLocation(id);
			return loc == null ? "?" : loc.title;
		}
		// Any field other than account, location, folder and context is looked up as a goal.
		Cursor c = dbField.equals("folder_id") ? new FoldersDbAdapter().getFolder(id) :
			dbField.equals("context_id") ? new ContextsDbAdapter().getContext(id) :
			new GoalsDbAdapter().getGoal(id);
		// An ID with no row shows as "?" instead of failing.
		String title = c.moveToFirst() ? Util.cString(c, "title") : "?";
		c.close();
		return title;
	}

	public String getDatabaseString() {
		String list = "";
		for (long id : _ids)
			list += (list.length() > 0 ? "," : "") + id;
		return "ids|" + dbField + "|" + list;
	}

	public String getSQLWhere() {
		String marks = "";
		// There is one "?" per ID, so three IDs give "folder_id in (?,?,?)".
		for (int i = 0; i < _ids.length; i++)
			marks += (i > 0 ? "," : "") + "?";
		return dbField + " in (" + marks + ")";
	}

	public String[] getSQLArgs() {
		String[] args = new String[_ids.length];
		for (int i = 0; i < _ids.length; i++)
			args[i] = String.valueOf(_ids[i]);
		return args;
	}
}
