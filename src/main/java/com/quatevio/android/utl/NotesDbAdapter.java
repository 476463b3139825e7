/*
 * Reads and writes the notes table for UTLNote objects. It offers a lookup by ID, a folder listing
 * by case-insensitive title, insert, update and delete, and a bulk move of one folder's notes to
 * no folder. Each instance takes the shared writable database when it is constructed.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Access to the notes table (folder_id 0 = no folder). */
public class NotesDbAdapter {
	private SQLiteDatabase _db;

	public NotesDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** @return the note, or null if there is none with this ID. */
	public UTLNote getNote(long id) {
		Cursor c = _db.query("notes", null, "_id=?", new String[] { Long.toString(id) }, null, null, null);
		UTLNote n = null;
		if (c.moveToFirst()) {
			n = new UTLNote();
			n._id = Util.cLong(c, "_id");
			n.td_id = Util.cLong(c, "td_id");
			n.account_id = Util.cLong(c, "account_id");
			n.mod_date = Util.cLong(c, "mod_date");
			n.title = Util.cString(c, "title");
			n.folder_id = Util.cLong(c, "folder_id");
			n.note = Util.cString(c, "note");
			n.sync_date = Util.cLong(c, "sync_date");
		}
		c.close();
		return n;
	}

	/** The notes of a folder (0 = notes in no folder), by title. */
	public Cursor getNotesInFolder(long folderID) {
		// lower(title) makes the order ignore case, so "apple" sorts before "Banana".
		return _db.query("notes", null, "folder_id=?", new String[] { Long.toString(folderID) }, null,
			null, "lower(title)");
	}

	/** Notes matching a where clause (null = all), ordered by orderBy (null = none). */
	public Cursor queryNotes(String where, String orderBy) {
		return _db.query("notes", null, where, null, null, null, orderBy);
	}

	/** @return the new _id (also stored in note._id), or -1 on failure. */
	public long addNote(UTLNote note) {
		long id = _db.insert("notes", null, toValues(note));
		if (id != -1)
			note._id = id;
		return id;
	}

	public boolean modifyNote(UTLNote note) {
		// mod_date is written as the note holds it; unlike clearFolder, nothing here stamps the
		// time.
		return _db.update("notes", toValues(note), "_id=?", new String[] { Long.toString(note._id) }) > 0;
	}

	/** Moves the notes of a deleted folder to no folder, marking them modified. */
	public void clearFolder(long folderID) {
		ContentValues v = new ContentValues();
		v.put("folder_id", 0);
		// The new mod_date makes these notes newer than their sync_date, so the next sync uploads
		// the folder change.
		v.put("mod_date", System.currentTimeMillis());
		_db.update("notes", v, "folder_id=?", new String[] { Long.toString(folderID) });
	}

	public boolean deleteNote(long id) {
		return _db.delete("notes", "_id=?", new String[] { Long.toString(id) }) > 0;
	}

	/**
	 * _id is never written. sync_date is stored as the note holds it, and sync compares it with
	 * mod_date to find local changes.
	 */
	private ContentValues toValues(UTLNote n) {
		ContentValues v = new ContentValues();
		v.put("td_id", n.td_id);
		v.put("account_id", n.account_id);
		v.put("mod_date", n.mod_date);
		v.put("title", n.title);
		v.put("folder_id", n.folder_id);
		v.put("note", n.note);
		v.put("sync_date", n.sync_date);
		return v;
	}
}
