/*
 * Wraps the folders table for the rest of the app. Every method runs against one writable database
 * taken from the shared helper when the adapter is built. The query methods return open cursors
 * that the caller must close. Adding or deleting a folder also adds or removes its views row, and
 * every update also stamps mod_date.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Access to the folders table. Each folder has a views row ("folders", its _id). */
public class FoldersDbAdapter {
	private SQLiteDatabase _db;

	public FoldersDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** The folder with this _id (0 or 1 row). */
	public Cursor getFolder(long id) {
		// The id is passed as a bound argument, not joined into the SQL.
		return _db.query("folders", null, "_id=?", new String[] { Long.toString(id) }, null, null, null);
	}

	/** Unarchived folders in their stored order. */
	public Cursor getFoldersByOrder() {
		// Folders are grouped by account, then sorted by stored ordering, with case-insensitive
		// title as the tie-break.
		return queryFolders("archived=0", "account_id,ordering,lower(title)");
	}

	/** Unarchived folders by title, case-insensitive. */
	public Cursor getFoldersByNameNoCase() {
		return queryFolders("archived=0", "lower(title)");
	}

	/** Unarchived folders by title. */
	public Cursor getFoldersByName() {
		return queryFolders("archived=0", "title");
	}

	/** Folders matching a where clause (null = all), ordered by orderBy (null = none). */
	public Cursor queryFolders(String where, String orderBy) {
		// where and orderBy are placed into the SQL as given, with no bound arguments. EditTask
		// passes null to get archived folders too and filters them itself.
		return _db.query("folders", null, where, null, null, null, orderBy);
	}

	/** Adds a folder and its views row. @return the new _id, or -1 on failure. */
	public long addFolder(long tdID, long accountID, String title, boolean archived) {
		ContentValues v = new ContentValues();
		v.put("td_id", tdID);
		v.put("account_id", accountID);
		v.put("title", title);
		v.put("archived", archived ? 1 : 0);
		v.put("mod_date", System.currentTimeMillis());
		// insert returns -1 on failure, and that value is passed straight back.
		long id = _db.insert("folders", null, v);
		if (id != -1)
			new ViewsDbAdapter().getView("folders", Long.toString(id)).close();
		return id;
	}

	public boolean renameFolder(long id, String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		return modify(id, v);
	}

	public boolean setArchiveStatus(long id, boolean archived) {
		ContentValues v = new ContentValues();
		v.put("archived", archived ? 1 : 0);
		return modify(id, v);
	}

	/** Deletes the folder and its views row. */
	public boolean deleteFolder(long id) {
		// The views row is touched only when a folder row was actually deleted, so an unknown id
		// changes nothing.
		boolean ok = _db.delete("folders", "_id=?", new String[] { Long.toString(id) }) > 0;
		if (ok)
			new ViewsDbAdapter().deleteView("folders", Long.toString(id));
		return ok;
	}

	/**
	 * The shared update path: each change also sets mod_date to now. It returns false when no row
	 * has this id.
	 */
	private boolean modify(long id, ContentValues v) {
		v.put("mod_date", System.currentTimeMillis());
		return _db.update("folders", v, "_id=?", new String[] { Long.toString(id) }) > 0;
	}
}
