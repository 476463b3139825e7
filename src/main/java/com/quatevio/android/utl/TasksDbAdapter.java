/*
 * Reads and writes task rows and each task's tags, and turns a stored view into a task query. Each
 * adapter takes the helper's writable database when built. queryTasksForView reads the views row,
 * builds a where clause and its bound arguments in viewWhere, rewrites the sort order so undated
 * tasks go first or last, and hands all three to queryTasks. Task rows map to UTLTask through
 * getUTLTask and toValues, which list the same columns. Adds and modifications record a short
 * summary in a static field that getLastTaskString returns.
 */
package com.quatevio.android.utl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;

/** Access to the tasks table and to each task's tags (the tags table). */
public class TasksDbAdapter {
	private SQLiteDatabase _db;

	/** A short description of the last task added or modified, for crash reports. */
	private static String _lastTaskString = "";

	public TasksDbAdapter() {
		// Opening in the constructor means each new adapter shares whatever database the helper
		// holds.
		_db = Util.dbHelper.getWritableDatabase();
	}

	public static String getLastTaskString() {
		return _lastTaskString;
	}

	/** @return the new _id (also stored in task._id), or -1 on failure. */
	public long addTask(UTLTask task) {
		long id = _db.insert("tasks", null, toValues(task));
		// On failure the task keeps its old _id; remember still runs, so the summary shows the
		// attempt.
		if (id != -1)
			task._id = id;
		remember("added", task);
		return id;
	}

	/** Stores every field of the task (the caller sets mod_date). */
	public boolean modifyTask(UTLTask task) {
		remember("modified", task);
		return _db.update("tasks", toValues(task), "_id=?", new String[] { Long.toString(task._id) }) > 0;
	}

	/** @return the task, or null if there is none with this ID. */
	public UTLTask getTask(long id) {
		Cursor c = queryTasks("_id=?", new String[] { Long.toString(id) }, null);
		UTLTask t = c.moveToFirst() ? getUTLTask(c) : null;
		c.close();
		return t;
	}

	/** Deletes the task and its tags. */
	public boolean deleteTask(long id) {
		String[] args = new String[] { Long.toString(id) };
		// Tags are removed first so none point at a deleted task; the result reflects only the
		// tasks row.
		_db.delete("tags", "task_id=?", args);
		return _db.delete("tasks", "_id=?", args) > 0;
	}

	/** Tasks matching a where clause (null = all), ordered by orderBy (null = none). */
	public Cursor queryTasks(String where, String orderBy) {
		return queryTasks(where, null, orderBy);
	}

	public Cursor queryTasks(String where, String[] args, String orderBy) {
		return _db.query("tasks", null, where, args, null, null, orderBy);
	}

	/** The tasks of a views row (TASKS), sorted by the view's sort order with undated tasks first
	 *  (undated_sort_order 0) or last (1); empty if the row is missing. Every list but my_views and
	 *  recently_completed leaves out completed tasks. Hotlist: priority High/Top, or due before the
	 *  end of the day after tomorrow (overdue included). Overdue: due before today. Recently
	 *  completed: completed within the last 7 days. Util.getNumTasksForView counts this query. */
	public Cursor queryTasksForView(long viewID) {
		Cursor v = new ViewsDbAdapter().getView(viewID);
		if (!v.moveToFirst()) {
			v.close();
			// "0" is always false in SQL, giving an empty cursor with the usual columns instead of
			// null.
			return queryTasks("0", null);
		}
		String top = Util.cString(v, "top_level");
		String name = Util.cString(v, "view_name");
		String sort = Util.cString(v, "sort_order");
		v.close();
		ArrayList<String> args = new ArrayList<String>();
		String where = viewWhere(viewID, top, name, args);
		// Each date column is preceded by a flag so undated tasks group together; e.g. with
		// setting 0, "due_date desc,title" becomes "(due_date!=0),due_date desc,title", and as
		// false sorts before true, undated tasks come first. Any desc stays on the date alone, not
		// on the flag.
		String order = sort.length() == 0 ? null : sort.replaceAll("\\b(due_date|start_date)\\b",
			"($1" + (Util.settings.getInt("undated_sort_order", 0) == 0 ? "!=0" : "=0") + "),$1");
		return queryTasks(where, args.toArray(new String[args.size()]), order);
	}

	private static String viewWhere(long viewID, String top, String name, ArrayList<String> args) {
		Calendar c = Calendar.getInstance();
		// Midnight today in local time is the base for every day boundary below.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		String today = Long.toString(c.getTimeInMillis());
		c.add(Calendar.DATE, 2);
		// Two days on: the start of the day after tomorrow, the end of the due today/tomorrow
		// range.
		String in2Days = Long.toString(c.getTimeInMillis());
		c.add(Calendar.DATE, 1);
		// Three days on: the end of the day after tomorrow, the hotlist cutoff.
		String in3Days = Long.toString(c.getTimeInMillis());
		String open = "completed=0";
		if (top.equals("all_tasks"))
			return open;
		if (top.equals("starred"))
			return open + " and star=1";
		if (top.equals("hotlist")) {
			args.add(in3Days);
			// priority>=3 is High and Top; due_date>0 keeps undated tasks out of the date branch.
			return open + " and (priority>=3 or (due_date>0 and due_date<?))";
		}
		if (top.equals("due_today_tomorrow")) {
			args.add(today);
			args.add(in2Days);
			return open + " and due_date>=? and due_date<?";
		}
		if (top.equals("overdue")) {
			args.add(today);
			return open + " and due_date>0 and due_date<?";
		}
		if (top.equals("recently_completed")) {
			// Seven days in milliseconds is 604,800,000, counted back from now rather than from
			// midnight.
			args.add(Long.toString(System.currentTimeMillis() - 7*24*60*60*1000L));
			return "completed=1 and completion_date>=?";
		}
		// The view_name is bound as the single argument for each of the lists below.
		args.add(name);
		if (top.equals("folders"))
			return open + " and folder_id=?";
		if (top.equals("contexts"))
			return open + " and context_id=?";
		if (top.equals("goals"))
			return open + " and goal_id=?";
		if (top.equals("locations"))
			return open + " and location_id=?";
		if (top.equals("tags"))
			return open + " and _id in (select task_id from tags where name=?)";
		if (top.equals("by_status"))
			return open + " and status=?";
		// Clears the name added above, so my_views and unknown lists start with no arguments.
		args.clear();
		if (top.equals("my_views")) {
			// The view's rules; null = no rules = every task.
			return new ViewRulesDbAdapter().getWhere(viewID, args);
		}
		// Unknown top-level names match nothing.
		return "0";
	}

	/** Builds a task from the cursor's current row. */
	public UTLTask getUTLTask(Cursor c) {
		UTLTask t = new UTLTask();
		t._id = Util.cLong(c, "_id");
		t.account_id = Util.cLong(c, "account_id");
		t.td_id = Util.cLong(c, "td_id");
		t.title = Util.cString(c, "title");
		t.completed = Util.cInt(c, "completed");
		t.completion_date = Util.cLong(c, "completion_date");
		t.folder_id = Util.cLong(c, "folder_id");
		t.context_id = Util.cLong(c, "context_id");
		t.goal_id = Util.cLong(c, "goal_id");
		t.location_id = Util.cLong(c, "location_id");
		t.location_reminder = Util.cInt(c, "location_reminder");
		t.priority = Util.cInt(c, "priority");
		t.status = Util.cInt(c, "status");
		t.star = Util.cInt(c, "star");
		t.start_date = Util.cLong(c, "start_date");
		t.due_date = Util.cLong(c, "due_date");
		t.uses_due_time = Util.cInt(c, "uses_due_time");
		t.repeat = Util.cInt(c, "repeat");
		t.rep_advanced = Util.cString(c, "rep_advanced");
		t.note = Util.cString(c, "note");
		t.mod_date = Util.cLong(c, "mod_date");
		t.sync_date = Util.cLong(c, "sync_date");
		return t;
	}

	/** The task's tag names, in the order they were set. */
	public String[] getTags(long taskID) {
		Cursor c = _db.query("tags", new String[] { "name" }, "task_id=?",
			new String[] { Long.toString(taskID) }, null, null, "_id");
		// Sized from getCount, so the array is exactly filled; no tags gives an empty array, not
		// null.
		String[] tags = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			tags[i] = c.getString(0);
		c.close();
		return tags;
	}

	/** Replaces the task's tags and records them as recently used. Blank names are skipped. */
	public void setTags(long taskID, String[] tags) {
		String[] args = new String[] { Long.toString(taskID) };
		// Deleting first makes this a full replace; an empty array leaves the task with no tags.
		_db.delete("tags", "task_id=?", args);
		for (String tag : tags) {
			if (tag == null || tag.trim().length() == 0)
				continue;
			ContentValues v = new ContentValues();
			v.put("task_id", taskID);
			// Names are stored trimmed; duplicates in the array are inserted twice.
			v.put("name", tag.trim());
			_db.insert("tags", null, v);
		}
		// The whole array as given is passed on, blank entries included.
		new CurrentTagsDbAdapter().addToRecent(tags);
	}

	private static void remember(String what, UTLTask t) {
		// Overwritten on every add or modify, so it only ever describes the latest one.
		_lastTaskString = "Task " + what + ": _id=" + t._id + ", td_id=" + t.td_id + ", account_id=" +
			t.account_id + ", title=\"" + t.title + "\", mod_date=" + t.mod_date;
	}

	/**
	 * _id is not included, so inserts get a new ID and updates never change it.
	 */
	private ContentValues toValues(UTLTask t) {
		ContentValues v = new ContentValues();
		v.put("account_id", t.account_id);
		v.put("td_id", t.td_id);
		v.put("title", t.title);
		v.put("completed", t.completed);
		v.put("completion_date", t.completion_date);
		v.put("folder_id", t.folder_id);
		v.put("context_id", t.context_id);
		v.put("goal_id", t.goal_id);
		v.put("location_id", t.location_id);
		v.put("location_reminder", t.location_reminder);
		v.put("priority", t.priority);
		v.put("status", t.status);
		v.put("star", t.star);
		v.put("start_date", t.start_date);
		v.put("due_date", t.due_date);
		v.put("uses_due_time", t.uses_due_time);
		v.put("repeat", t.repeat);
		v.put("rep_advanced", t.rep_advanced);
		v.put("note", t.note);
		v.put("mod_date", t.mod_date);
		v.put("sync_date", t.sync_date);
		return v;
	}
}
