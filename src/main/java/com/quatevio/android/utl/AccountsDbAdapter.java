/*
 * Maps rows of the accounts table to UTLAccount objects and back, through the writable database
 * from Util.dbHelper. Lookups by ID, name or Toodledo user ID all go through firstAccount, which
 * returns the matching row with the lowest _id and closes its cursor. toValues and getUTLAccount
 * mirror each other, so a column added to one must be added to the other.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Access to the accounts table. */
public class AccountsDbAdapter {
	private SQLiteDatabase _db;

	public AccountsDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** All accounts (every column), by name. */
	public Cursor getAllAccounts() {
		// lower(name) makes the order case-insensitive, and _id breaks ties between equal names so
		// the order is stable; the caller must close the cursor.
		return _db.query("accounts", null, null, null, null, null, "lower(name),_id");
	}

	/** @return the account, or null if there is none with this ID. */
	public UTLAccount getAccount(long id) {
		return firstAccount("_id=?", new String[] { Long.toString(id) });
	}

	/** @return the account with this name, or null. */
	public UTLAccount getAccount(String name) {
		return firstAccount("name=?", new String[] { name });
	}

	/** @return the account linked to this Toodledo user ID, or null (also for an empty ID). */
	public UTLAccount getAccountByTDUserID(String tdUserID) {
		if (tdUserID == null || tdUserID.length() == 0)
			return null;
		return firstAccount("td_userid=?", new String[] { tdUserID });
	}

	/** @return the new account's _id (also stored in a._id), or -1 on failure. */
	public long addAccount(UTLAccount a) {
		// toValues holds no _id, so SQLite assigns the new one.
		long id = _db.insert("accounts", null, toValues(a));
		if (id != -1)
			a._id = id;
		return id;
	}

	public boolean modifyAccount(UTLAccount a) {
		// Every column but _id is overwritten from a, so a must be fully loaded (for example by
		// getAccount) before it is changed and saved; false means no row has a._id.
		return _db.update("accounts", toValues(a), "_id=?", new String[] { Long.toString(a._id) }) > 0;
	}

	/** Builds an account from the cursor's current row. */
	public UTLAccount getUTLAccount(Cursor c) {
		UTLAccount a = new UTLAccount();
		a._id = Util.cLong(c, "_id");
		a.name = Util.cString(c, "name");
		a.sync_service = Util.cInt(c, "sync_service");
		a.td_email = Util.cString(c, "td_email");
		a.td_password = Util.cString(c, "td_password");
		a.td_userid = Util.cString(c, "td_userid");
		a.last_sync = Util.cLong(c, "last_sync");
		a.token_expiry = Util.cLong(c, "token_expiry");
		a.current_key = Util.cString(c, "current_key");
		a.current_token = Util.cString(c, "current_token");
		return a;
	}

	private UTLAccount firstAccount(String where, String[] args) {
		Cursor c = _db.query("accounts", null, where, args, null, null, "_id");
		// Several rows can share a name, and ordering by _id makes the oldest one win; the cursor
		// is closed here, so only the built object leaves the method.
		UTLAccount a = c.moveToFirst() ? getUTLAccount(c) : null;
		c.close();
		return a;
	}

	private ContentValues toValues(UTLAccount a) {
		ContentValues v = new ContentValues();
		v.put("name", a.name);
		v.put("sync_service", a.sync_service);
		v.put("td_email", a.td_email);
		v.put("td_password", a.td_password);
		v.put("td_userid", a.td_userid);
		v.put("last_sync", a.last_sync);
		v.put("token_expiry", a.token_expiry);
		v.put("current_key", a.current_key);
		v.put("current_token", a.current_token);
		return v;
	}
}
