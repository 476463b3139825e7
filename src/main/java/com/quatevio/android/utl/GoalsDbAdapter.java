/*
 * Wraps the goals table in the same way as the folders adapter. It holds one writable database
 * from the shared helper, returns cursors the caller must close, and keeps a views row per goal in
 * step on insert and delete. Each single-field setter goes through modify(), which also stamps
 * mod_date. Unlike folders, goals also store a level and a contributes link, and each can be set
 * on its own.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Access to the goals table (level 0 lifelong, 1 long term, 2 short term; contributes = the
 *  _id of a higher goal or 0). Each goal has a views row ("goals", its _id). */
public class GoalsDbAdapter {
	private SQLiteDatabase _db;

	public GoalsDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** The goal with this _id (0 or 1 row). */
	public Cursor getGoal(long id) {
		// The id is bound as an argument, and a missing id gives an empty cursor.
		return _db.query("goals", null, "_id=?", new String[] { Long.toString(id) }, null, null, null);
	}

	/** Unarchived goals by account, level, then title (case-insensitive). */
	public Cursor getAllGoalsNoCase() {
		// Goals of one account, level 0 first, then sorted by title ignoring case.
		return queryGoals("archived=0", "account_id,level,lower(title)");
	}

	/** Unarchived goals by title. */
	public Cursor getAllGoals() {
		return queryGoals("archived=0", "title");
	}

	/** Goals matching a where clause (null = all), ordered by orderBy (null = none). */
	public Cursor queryGoals(String where, String orderBy) {
		// Passes the clauses through as raw SQL. EditTask calls this with null to get archived
		// goals as well.
		return _db.query("goals", null, where, null, null, null, orderBy);
	}

	/** Adds a goal and its views row. @return the new _id, or -1 on failure. */
	public long addGoal(long tdID, long accountID, String title, boolean archived, long contributes,
		int level) {
		ContentValues v = new ContentValues();
		v.put("td_id", tdID);
		v.put("account_id", accountID);
		v.put("title", title);
		v.put("archived", archived ? 1 : 0);
		v.put("contributes", contributes);
		v.put("level", level);
		v.put("mod_date", System.currentTimeMillis());
		long id = _db.insert("goals", null, v);
		// Called only for its side effect on the views table, and only after a successful insert.
		// The cursor is closed unread.
		if (id != -1)
			new ViewsDbAdapter().getView("goals", Long.toString(id)).close();
		return id;
	}

	public boolean renameGoal(long id, String title) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		return modify(id, v);
	}

	public boolean setArchiveStatus(long id, boolean archived) {
		ContentValues v = new ContentValues();
		v.put("archived", archived ? 1 : 0);
		return modify(id, v);
	}

	/**
	 * Stores the given id without checking it. 0 means the goal contributes to none.
	 */
	public boolean setContributes(long id, long contributesGoalID) {
		ContentValues v = new ContentValues();
		v.put("contributes", contributesGoalID);
		return modify(id, v);
	}

	public boolean setLevel(long id, int level) {
		ContentValues v = new ContentValues();
		v.put("level", level);
		return modify(id, v);
	}

	/** Deletes the goal and its views row. */
	public boolean deleteGoal(long id) {
		// The views row goes only after a goal row is actually removed. The method does not change
		// other goals whose contributes points at this id.
		boolean ok = _db.delete("goals", "_id=?", new String[] { Long.toString(id) }) > 0;
		if (ok)
			new ViewsDbAdapter().deleteView("goals", Long.toString(id));
		return ok;
	}

	/**
	 * Each change also sets mod_date to now. It returns true only when a row with this id was
	 * updated.
	 */
	private boolean modify(long id, ContentValues v) {
		v.put("mod_date", System.currentTimeMillis());
		return _db.update("goals", v, "_id=?", new String[] { Long.toString(id) }) > 0;
	}
}
