/*
 * Queues deletions for the server in the pending_deletes table. Synchronizer reads an account's
 * queue oldest first, sends each deletion, and removes the row once the server confirms it. The
 * two add forms store either a td_id or remote IDs.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Deletions of server items ("folder", "context", "goal", "location", ...) that the next sync
 *  sends to the server. */
public class PendingDeletesDbAdapter {
	private SQLiteDatabase _db;

	public PendingDeletesDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** An item known to the server by its td_id. @return the new _id, or -1 on failure. */
	public long addPendingDelete(String type, long tdID, long accountID) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("td_id", tdID);
		v.put("account_id", accountID);
		// Returns the row ID from insert, or -1 on failure.
		return _db.insert("pending_deletes", null, v);
	}

	/** An item known to the server by remote IDs. @return the new _id, or -1 on failure. */
	public long addPendingDelete(String type, String remoteID, String remoteTasklistID, long accountID) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		// Rows made this way carry no td_id. The full sync sends only rows whose td_id is above
		// -1.
		v.put("remote_id", remoteID);
		v.put("remote_tasklist_id", remoteTasklistID);
		v.put("account_id", accountID);
		return _db.insert("pending_deletes", null, v);
	}

	/** The pending deletes of an account, oldest first. */
	public Cursor getPendingDeletes(long accountID) {
		// Ordering by _id replays deletions in the order they were queued.
		return _db.query("pending_deletes", null, "account_id=?", new String[] { Long.toString(accountID) },
			null, null, "_id");
	}

	public boolean deletePendingDelete(long id) {
		return _db.delete("pending_deletes", "_id=?", new String[] { Long.toString(id) }) > 0;
	}
}
