package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

/** This class is used to store log entries in the database.
 * 
 *
 */
public class Logger {
    private SQLiteDatabase mDb;

	private static final String TABLE_CREATE = "create table if not exists log_data (" +
	"timestamp integer not null, string text not null);"; 

	/**
	 * This is static, so the create statement runs once per process rather than once per Logger.
	 * "if not exists" keeps reruns harmless.
	 */
	private static boolean tablesCreated = false;

    public Logger() throws SQLException {
    	mDb = Util.dbHelper.getWritableDatabase();
    	if (!tablesCreated) {
    		mDb.execSQL(TABLE_CREATE);
    		tablesCreated = true;
    	}
    }
    
    public void log(String str) {
    	ContentValues initialValues = new ContentValues();
    	initialValues.put("timestamp", System.currentTimeMillis());
    	initialValues.put("string", str);
    	mDb.insert("log_data", null, initialValues);
    }
  
    /** Retrieves all log entries in ascending order.
     * 
     * @return a string with all log entries on separate lines, prefixed with
     *         a date/time.
     */
    public String getLogEntries() {
    	String result = "";
    	Cursor c = mDb.query("log_data", new String[]{"timestamp","string"}, 
    			null, null, null, null, "timestamp");
    	// An empty table returns an empty string.
    	Boolean moreData = c.moveToFirst();
        // Timestamps are epoch milliseconds, formatted in the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat  
        ("yyyy-MM-dd HH:mm:ss");
    	while (moreData) {
    		Date d = new Date(c.getLong(0));
    		result += formatter.format(d) + ": " + c.getString(1) + "\n";
    		moreData = c.moveToNext();
    	}
    	c.close();
    	return result;
    }	
    
}
