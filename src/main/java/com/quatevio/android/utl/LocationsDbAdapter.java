/*
 * Reads and writes the locations table and converts between its rows and UTLLocation objects.
 * Adding or deleting a location also makes or removes the matching views row through
 * ViewsDbAdapter, which keeps the two paired. Each instance takes the shared writable database
 * when it is constructed.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/** Access to the locations table. Each location has a views row ("locations", its _id);
 *  ("locations", "0") is the view of tasks with no location. */
public class LocationsDbAdapter {
	private SQLiteDatabase _db;

	public LocationsDbAdapter() {
		_db = Util.dbHelper.getWritableDatabase();
	}

	/** @return the location, or null if there is none with this ID. */
	public UTLLocation getLocation(long id) {
		// The null column list selects every column, which cursorToUTLLocation relies on for lat
		// and lon.
		Cursor c = _db.query("locations", null, "_id=?", new String[] { Long.toString(id) }, null,
			null, null);
		UTLLocation loc = c.moveToFirst() ? cursorToUTLLocation(c) : null;
		c.close();
		return loc;
	}

	/** All locations by title. */
	public Cursor getAllLocations() {
		return queryLocations(null, "lower(title)");
	}

	/** Locations matching a where clause (null = all), ordered by orderBy (null = none). */
	public Cursor queryLocations(String where, String orderBy) {
		return _db.query("locations", null, where, null, null, null, orderBy);
	}

	/** Builds a location from the cursor's current row. */
	public UTLLocation cursorToUTLLocation(Cursor c) {
		UTLLocation loc = new UTLLocation();
		loc._id = Util.cLong(c, "_id");
		loc.td_id = Util.cLong(c, "td_id");
		loc.account_id = Util.cLong(c, "account_id");
		loc.title = Util.cString(c, "title");
		loc.description = Util.cString(c, "description");
		// getColumnIndex returns -1 for a column the cursor lacks, so the cursor must include lat
		// and lon.
		loc.lat = c.getDouble(c.getColumnIndex("lat"));
		loc.lon = c.getDouble(c.getColumnIndex("lon"));
		loc.mod_date = Util.cLong(c, "mod_date");
		return loc;
	}

	/** Adds a location and its views row. @return the new _id (also stored in loc._id), or -1. */
	public long addLocation(UTLLocation loc) {
		long id = _db.insert("locations", null, toValues(loc));
		if (id != -1) {
			loc._id = id;
			// This getView call is what makes the views row; its cursor is not needed and is
			// closed at once.
			new ViewsDbAdapter().getView("locations", Long.toString(id)).close();
		}
		return id;
	}

	/** Stores every field of loc, with mod_date = now. */
	public boolean modifyLocation(UTLLocation loc) {
		// The stamp is also written back into loc, so the caller sees the new mod_date. Sync
		// compares it with server times.
		loc.mod_date = System.currentTimeMillis();
		return _db.update("locations", toValues(loc), "_id=?", new String[] { Long.toString(loc._id) }) > 0;
	}

	/** Deletes the location and its views row. */
	public boolean deleteLocation(long id) {
		boolean ok = _db.delete("locations", "_id=?", new String[] { Long.toString(id) }) > 0;
		// The views row is removed only when a location row was actually deleted.
		if (ok)
			new ViewsDbAdapter().deleteView("locations", Long.toString(id));
		return ok;
	}

	/**
	 * _id is left out, so an insert gets a fresh ID and an update never changes it.
	 */
	private ContentValues toValues(UTLLocation loc) {
		ContentValues v = new ContentValues();
		v.put("td_id", loc.td_id);
		v.put("account_id", loc.account_id);
		v.put("title", loc.title);
		v.put("description", loc.description);
		v.put("lat", loc.lat);
		v.put("lon", loc.lon);
		v.put("mod_date", loc.mod_date);
		return v;
	}
}
