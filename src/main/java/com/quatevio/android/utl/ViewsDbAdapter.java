/*
 * Reads and writes rows of the views table; each row holds a top level, a view name, a sort order
 * and display options. getView(topLevel, viewName) creates a missing row on demand with the
 * default sort order and display options, so those callers get a row. The exception is "my_views"
 * and "temp", which return an empty cursor instead. Column updates all go through setColumn.
 * deleteView(topLevel, viewName) clears each matching view's rules before deleting its row.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Access to the views table. A view is keyed by (top_level, view_name); see UTLDbHelper for the
 *  built-in ones. */
public class ViewsDbAdapter {
	private SQLiteDatabase _db;

	public ViewsDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** The default sort order of a top level: an ORDER BY clause of task columns. */
	public static String getDefaultSortOrder(String topLevel) {
		// Example: the hotlist sorts by highest priority first, then earliest due date, then title
		// ignoring case.
		if ("hotlist".equals(topLevel) || "starred".equals(topLevel))
			return "priority desc,due_date,lower(title)";
		if ("recently_completed".equals(topLevel))
			return "completion_date desc,lower(title)";
		return "due_date,priority desc,lower(title)";
	}

	/** The row of (topLevel, viewName). A missing row is created with the defaults, except for
	 *  the top levels "my_views" and "temp" (the user's own views), where the cursor is empty. */
	public Cursor getView(String topLevel, String viewName) {
		String[] args = new String[] { topLevel, viewName };
		Cursor c = _db.query("views", null, "top_level=? and view_name=?", args, null, null, "_id");
		// An existing row, or a user level, is returned without inserting anything.
		if (c.getCount() > 0 || "my_views".equals(topLevel) || "temp".equals(topLevel))
			return c;
		// The first cursor is closed before the insert, and a fresh query is returned in its
		// place.
		c.close();
		addView(topLevel, viewName, getDefaultSortOrder(topLevel),
			DisplayOptions.getDefaultDisplayOptions(topLevel));
		// The re-query returns the row just added. If the insert failed, it can come back empty.
		return _db.query("views", null, "top_level=? and view_name=?", args, null, null, "_id");
	}

	/** The row with this _id; empty if it was deleted. */
	public Cursor getView(long id) {
		return _db.query("views", null, "_id=?", new String[] { Long.toString(id) }, null, null, null);
	}

	public Cursor getViewsByLevel(String topLevel) {
		// lower() sorts the names without regard to case.
		return _db.query("views", null, "top_level=?", new String[] { topLevel }, null, null,
			"lower(view_name)");
	}

	/** @return the new _id, or -1 on failure. */
	public long addView(String topLevel, String viewName, String sortOrder, String displayOptions) {
		ContentValues v = new ContentValues();
		v.put("top_level", topLevel);
		v.put("view_name", viewName);
		v.put("sort_order", sortOrder);
		v.put("display_options", displayOptions);
		return _db.insert("views", null, v);
	}

	public boolean renameView(long id, String viewName) {
		return setColumn(id, "view_name", viewName);
	}

	public boolean setSortOrder(long id, String sortOrder) {
		return setColumn(id, "sort_order", sortOrder);
	}

	public boolean setDisplayOptions(long id, String displayOptions) {
		return setColumn(id, "display_options", displayOptions);
	}

	public boolean deleteView(long id) {
		return _db.delete("views", "_id=?", new String[] { Long.toString(id) }) > 0;
	}

	/** Deletes the view of an item (a folder, context, goal or location) with its rules. */
	public void deleteView(String topLevel, String viewName) {
		Cursor c = _db.query("views", new String[] { "_id" }, "top_level=? and view_name=?",
			new String[] { topLevel, viewName }, null, null, null);
		while (c.moveToNext()) {
			// Every matching row is handled, and each view's rules are cleared by the same _id
			// before the row itself is deleted.
			new ViewRulesDbAdapter().clearAllRules(c.getLong(0));
			deleteView(c.getLong(0));
		}
		c.close();
	}

	private boolean setColumn(long id, String column, String value) {
		ContentValues v = new ContentValues();
		v.put(column, value);
		// A name that another row of the same top level has is refused (no row changed).
		return _db.updateWithOnConflict("views", v, "_id=?", new String[] { Long.toString(id) },
			SQLiteDatabase.CONFLICT_IGNORE) > 0;
	}
}
