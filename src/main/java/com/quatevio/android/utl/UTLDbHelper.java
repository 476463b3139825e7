/*
 * Creates the SQLite schema the first time the file is opened: every statement in TABLES in order,
 * then one row per built-in view with its default sort order and display options. Tasks, folders,
 * contexts, goals, locations and notes keep a server ID in td_id (-1 when none) beside the local
 * _id. They refer to one another through plain integer columns such as account_id and folder_id,
 * with no foreign-key constraints.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database, "utl.db". Every *DbAdapter opens it through Util.dbHelper.
 *  Logger makes its own table, log_data. */
public class UTLDbHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "utl.db";
	/**
	 * SQLiteOpenHelper calls onUpgrade when this exceeds the version stored in the file; because
	 * onUpgrade is empty, raising it without adding upgrade steps leaves existing databases with
	 * the old schema.
	 */
	public static final int DATABASE_VERSION = 1;

	/** The built-in views (top_level, view_name ""). */
	public static final String[] BUILT_IN_VIEWS = { "all_tasks", "hotlist", "due_today_tomorrow",
		"overdue", "starred", "recently_completed" };

	/**
	 * Prefix for every table's first column; its trailing comma and space let the remaining
	 * columns follow directly.
	 */
	private static final String ID = "_id integer primary key autoincrement, ";

	/**
	 * onCreate runs these in order, so the indexes come after their tables. views_key makes each
	 * (top_level, view_name) pair unique, and current_tags names are unique, while tags rows may
	 * repeat.
	 */
	private static final String[] TABLES = {
		"create table accounts (" + ID + "name text not null, sync_service integer default 0, " +
			"td_email text default '', td_password text default '', td_userid text default '', " +
			"last_sync integer default 0, token_expiry integer default 0, current_key text default '', " +
			"current_token text default '')",
		"create table tasks (" + ID + "account_id integer default 0, td_id integer default -1, " +
			"title text default '', completed integer default 0, completion_date integer default 0, " +
			"folder_id integer default 0, context_id integer default 0, goal_id integer default 0, " +
			"location_id integer default 0, location_reminder integer default 0, priority integer default 0, " +
			"status integer default 0, star integer default 0, start_date integer default 0, " +
			"due_date integer default 0, uses_due_time integer default 0, repeat integer default 0, " +
			"rep_advanced text default '', note text default '', mod_date integer default 0, " +
			"sync_date integer default 0)",
		"create table tags (" + ID + "task_id integer, name text)",
		"create table current_tags (" + ID + "name text unique, last_used integer default 0)",
		"create table folders (" + ID + "td_id integer default -1, account_id integer default 0, " +
			"title text default '', archived integer default 0, ordering integer default 0, " +
			"remote_id text default '', mod_date integer default 0)",
		"create table contexts (" + ID + "td_id integer default -1, account_id integer default 0, " +
			"title text default '', mod_date integer default 0)",
		"create table goals (" + ID + "td_id integer default -1, account_id integer default 0, " +
			"title text default '', archived integer default 0, contributes integer default 0, " +
			"level integer default 0, mod_date integer default 0)",
		"create table locations (" + ID + "td_id integer default -1, account_id integer default 0, " +
			"title text default '', description text default '', lat real default 0, lon real default 0, " +
			"mod_date integer default 0)",
		"create table notes (" + ID + "td_id integer default -1, account_id integer default 0, " +
			"title text default '', note text default '', folder_id integer default 0, " +
			"mod_date integer default 0, sync_date integer default 0)",
		"create table views (" + ID + "top_level text, view_name text, sort_order text default '', " +
			"display_options text default '')",
		"create table view_rules (" + ID + "view_id integer, position integer default 0, rule text default '')",
		"create table pending_deletes (" + ID + "type text, td_id integer default -1, " +
			"account_id integer default 0, remote_id text default '', remote_tasklist_id text default '')",
		"create index tags_task on tags (task_id)",
		"create unique index views_key on views (top_level, view_name)"
	};

	public UTLDbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tables must exist before the built-in view rows are inserted below.
		for (String sql : TABLES)
			db.execSQL(sql);
		// An empty view_name marks the built-in entries. getWritableDatabase cannot be called from
		// inside onCreate, so these defaults must not be read from the database.
		for (String topLevel : BUILT_IN_VIEWS) {
			ContentValues values = new ContentValues();
			values.put("top_level", topLevel);
			values.put("view_name", "");
			values.put("sort_order", ViewsDbAdapter.getDefaultSortOrder(topLevel));
			values.put("display_options", DisplayOptions.getDefaultDisplayOptions(topLevel));
			db.insert("views", null, values);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Version 1 is the only schema so far.
	}
}
