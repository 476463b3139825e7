/*
 * Keeps tag names with the time each was last used, so recent tags can be offered by name or by
 * recency.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** The recently used tags (current_tags: name, last_used). */
public class CurrentTagsDbAdapter {
	private SQLiteDatabase _db;

	public CurrentTagsDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** Tags by name. */
	public Cursor getTags() {
		return _db.query("current_tags", null, null, null, null, null, "lower(name)");
	}

	/** Tags, most recently used first. */
	public Cursor getTagsByUsage() {
		return _db.query("current_tags", null, null, null, null, null, "last_used desc,lower(name)");
	}

	/** Marks each tag as used now, adding the ones not yet listed. Blank names are skipped. */
	public void addToRecent(String[] tags) {
		// One timestamp for the whole batch, so tags saved together tie and getTagsByUsage orders
		// them by name.
		long now = System.currentTimeMillis();
		for (String tag : tags) {
			if (tag == null || tag.trim().length() == 0)
				continue;
			ContentValues v = new ContentValues();
			v.put("last_used", now);
			// Update first and insert only when no row matched, so a listed tag is never added
			// twice; names match exactly, so "Work" and "work" are separate rows.
			if (_db.update("current_tags", v, "name=?", new String[] { tag.trim() }) == 0) {
				v.put("name", tag.trim());
				_db.insert("current_tags", null, v);
			}
		}
	}
}
