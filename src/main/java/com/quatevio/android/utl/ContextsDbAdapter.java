/*
 * Reads and writes the contexts table and keeps each context's row in the views table in step:
 * adding a context creates its views row, and deleting one removes it. Inserts and renames stamp
 * mod_date with the current time.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Access to the contexts table. Each context has a views row ("contexts", its _id). */
public class ContextsDbAdapter {
	private SQLiteDatabase _db;

	public ContextsDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** The context with this _id (0 or 1 row). */
	public Cursor getContext(long id) {
		return _db.query("contexts", null, "_id=?", new String[] { Long.toString(id) }, null, null, null);
	}

	public Cursor getContextsByNameNoCase() {
		// lower(title) sorts case-insensitively; getContextsByName uses SQLite's default binary
		// order, where capitals come before lower case.
		return queryContexts(null, "lower(title)");
	}

	public Cursor getContextsByName() {
		return queryContexts(null, "title");
	}

	/** Contexts matching a where clause (null = all), ordered by orderBy (null = none). */
	public Cursor queryContexts(String where, String orderBy) {
		// The where text takes no arguments, so any values must already be written into it.
		return _db.query("contexts", null, where, null, null, null, orderBy);
	}

	/** Adds a context and its views row. @return the new _id, or -1 on failure. */
	public long addContext(long tdID, long accountID, String title) {
		ContentValues v = new ContentValues();
		v.put("td_id", tdID);
		v.put("account_id", accountID);
		v.put("title", title);
		v.put("mod_date", System.currentTimeMillis());
		long id = _db.insert("contexts", null, v);
		if (id != -1)
			new ViewsDbAdapter().getView("contexts", Long.toString(id)).close();
		return id;
	}

	public boolean renameContext(long id, String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("mod_date", System.currentTimeMillis());
		return _db.update("contexts", v, "_id=?", new String[] { Long.toString(id) }) > 0;
	}

	/** Deletes the context and its views row. */
	public boolean deleteContext(long id) {
		// The views row is removed only when a context row was actually deleted.
		boolean ok = _db.delete("contexts", "_id=?", new String[] { Long.toString(id) }) > 0;
		if (ok)
			new ViewsDbAdapter().deleteView("contexts", Long.toString(id));
		return ok;
	}
}
