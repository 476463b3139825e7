/*
 * Shows the tasks of one stored view and keeps them current on every resume. onCreate reads the
 * view's top_level and view_name and builds the command bar; onResume calls refreshData, which
 * looks up the views row, loads its tasks through loadTasks and binds them to a row adapter. Each
 * row shows the title plus a details line built by getDetails from the view's display options.
 * Tapping a row opens the editor or a details dialog, depending on a setting. loadTasks,
 * getDueString and getDetails are also used outside this class.
 */
package com.quatevio.android.utl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** The tasks of one view (extras title, top_level, view_name), sorted and filtered by the view. */
public class TaskList extends ListActivity {
	private String _topLevel;
	private String _viewName;
	private String _displayOptions = "";
	/**
	 * Replaced, not refilled, by refreshData; onListItemClick indexes it by list position, so it
	 * must stay the same list the adapter holds.
	 */
	private ArrayList<UTLTaskDisplay> _tasks = new ArrayList<UTLTaskDisplay>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Bundle b = getIntent().getExtras();
		// Without top_level there is no view to look up, so the activity closes before any layout
		// is set.
		if (b == null || !b.containsKey("top_level")) {
			Util.log("TaskList started without a view.");
			finish();
			return;
		}
		_topLevel = b.getString("top_level");
		// Built-in views have no name, so a missing view_name is looked up as "".
		_viewName = b.containsKey("view_name") ? b.getString("view_name") : "";
		Util.log("Started TaskList for " + _topLevel + " / " + _viewName);
		setContentView(R.layout.task_list);
		if (b.getString("title") != null)
			setTitle(b.getString("title"));
		Util.setFontSize(this, new int[] { android.R.id.empty });

		CommandBar cb = new CommandBar(this);
		cb.addHomeButton(0);
		cb.addNewTaskButton(1);
		cb.addSearchButton(2);
		cb.addSettingsButton(3);
		cb.placeButton(4, R.drawable.cb_sync, new View.OnClickListener() {
			public void onClick(View v) {
				// Only starts a full sync when none is running, so a second tap while syncing
				// shows a message instead of starting another.
				if (!Synchronizer.isSyncing()) {
					Intent i = new Intent(TaskList.this, Synchronizer.class);
					i.putExtra("command", "full_sync");
					startService(i);
					Util.popup(TaskList.this, R.string.Sync_Started);
				} else {
					Util.popup(TaskList.this, R.string.Sync_is_currently_running);
				}
			}
		});
		cb.addHelpButton(5);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshData();
		Util.doMinimalSync(this);
	}

	/** Reloads the view row and its tasks. */
	private void refreshData() {
		// If the views row is gone, the list stays empty and the old display options remain.
		_tasks.clear();
		Cursor v = new ViewsDbAdapter().getView(_topLevel, _viewName);
		if (v.moveToFirst()) {
			_displayOptions = Util.cString(v, "display_options");
			_tasks = loadTasks(Util.cLong(v, "_id"));
		} else {
			Util.log("Cannot find the view " + _topLevel + " / " + _viewName);
		}
		v.close();
		setListAdapter(new ArrayAdapter<UTLTaskDisplay>(this, R.layout.task_list_row,
			R.id.task_list_row_title, _tasks) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The base adapter fills the title view from the item's toString; the title is
				// then overwritten with the task title.
				View row = super.getView(position, convertView, parent);
				UTLTaskDisplay td = getItem(position);
				TextView title = (TextView) row.findViewById(R.id.task_list_row_title);
				TextView details = (TextView) row.findViewById(R.id.task_list_row_details);
				title.setText(td.task.title);
				String d = getDetails(td, _displayOptions);
				details.setText(d);
				// Hiding an empty details line lets a row with nothing to show shrink to the title
				// alone.
				details.setVisibility(d.length() > 0 ? View.VISIBLE : View.GONE);
				Util.setFontSize(title);
				Util.setFontSize(details);
				return row;
			}
		});
	}

	/** The tasks of a view, with the names the rows show. */
	static ArrayList<UTLTaskDisplay> loadTasks(long viewID) {
		// One name cache is shared across all rows, so tasks in the same folder cost one lookup.
		ArrayList<UTLTaskDisplay> list = new ArrayList<UTLTaskDisplay>();
		TasksDbAdapter db = new TasksDbAdapter();
		HashMap<String,String> names = new HashMap<String,String>();
		Cursor c = db.queryTasksForView(viewID);
		while (c.moveToNext()) {
			UTLTaskDisplay td = new UTLTaskDisplay();
			td.task = db.getUTLTask(c);
			td.folderName = name(names, "folder", td.task.folder_id);
			td.contextName = name(names, "context", td.task.context_id);
			td.goalName = name(names, "goal", td.task.goal_id);
			td.locationName = name(names, "location", td.task.location_id);
			td.accountName = name(names, "account", td.task.account_id);
			// Only the tag count and the first tag are kept; getDetails needs no more for its
			// short form.
			String[] tags = db.getTags(td.task._id);
			td.numTags = tags.length;
			td.firstTagName = tags.length > 0 ? tags[0] : "";
			list.add(td);
		}
		c.close();
		return list;
	}

	/** The title (name for accounts) of a folder/context/goal/location/account, cached; "" if none. */
	private static String name(HashMap<String,String> cache, String type, long id) {
		// Zero or negative IDs mean none; they return "" without a cache entry.
		if (id <= 0) return "";
		// Type and ID are joined, e.g. "folder" and 12 give "folder12", so equal IDs of different
		// types don't collide.
		String key = type + id;
		if (!cache.containsKey(key)) {
			String n = "";
			if (type.equals("location")) {
				UTLLocation loc = new LocationsDbAdapter().getLocation(id);
				if (loc != null) n = loc.title;
			} else if (type.equals("account")) {
				UTLAccount a = new AccountsDbAdapter().getAccount(id);
				if (a != null) n = a.name;
			} else {
				// Any type other than location, account, folder or context is read as a goal.
				Cursor c = type.equals("folder") ? new FoldersDbAdapter().getFolder(id) :
					type.equals("context") ? new ContextsDbAdapter().getContext(id) :
					new GoalsDbAdapter().getGoal(id);
				if (c.moveToFirst()) n = Util.cString(c, "title");
				c.close();
			}
			// Misses are cached as "" too, so a missing folder is not queried again for each task.
			cache.put(key, n);
		}
		return cache.get(key);
	}

	/** The due date (with the time if the task uses one) in the chosen formats. */
	static String getDueString(UTLTask t) {
		return t.uses_due_time == 1 ? Util.getDateTimeString(t.due_date) : Util.getDateString(t.due_date);
	}

	/** The row's second line: the fields the display options name, that the task has. */
	static String getDetails(UTLTaskDisplay td, String options) {
		UTLTask t = td.task;
		StringBuilder b = new StringBuilder();
		// Fields come out in DisplayOptions.FIELDS order, not in the order the options string
		// lists them.
		for (String f : DisplayOptions.FIELDS) {
			if (!DisplayOptions.shows(options, f)) continue;
			String s = "";
			// Zero dates count as unset and are skipped, as is status 0 and a star other than 1.
			if (f.equals("due_date") && t.due_date > 0)
				s = Util.getString(R.string.Due_) + getDueString(t);
			else if (f.equals("start_date") && t.start_date > 0)
				s = Util.getString(R.string.Start_) + Util.getDateString(t.start_date);
			else if (f.equals("priority"))
				s = item(R.array.priorities, t.priority);
			else if (f.equals("status") && t.status > 0)
				s = item(R.array.statuses, t.status);
			else if (f.equals("star") && t.star == 1)
				s = "\u2605";
			else if (f.equals("folder")) s = td.folderName;
			else if (f.equals("context")) s = td.contextName;
			else if (f.equals("goal")) s = td.goalName;
			else if (f.equals("location")) s = td.locationName;
			else if (f.equals("tags") && td.numTags > 0)
				s = td.firstTagName + (td.numTags > 1 ? ", \u2026" : "");
			else if (f.equals("account")) s = td.accountName;
			// Parts are joined by "  |  " only between non-empty parts; e.g. a starred task with
			// only a due date gives "Due … | ★" with the wider separator.
			if (s.length() > 0) b.append(b.length() > 0 ? "  |  " : "").append(s);
		}
		return b.toString();
	}

	private static String item(int arrayID, int index) {
		String[] a = Util.context.getResources().getStringArray(arrayID);
		// Guards against values the array does not cover, returning "" instead of throwing.
		return index >= 0 && index < a.length ? a[index] : "";
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final UTLTaskDisplay td = _tasks.get(position);
		if (Util.settings.getBoolean("open_editor_on_tap", false)) {
			openEditor(td.task._id);
			return;
		}
		// Details: every field the task has, then the note.
		String details = getDetails(td, "due_date,start_date,priority,status,star,folder,context,goal," +
			"location,account");
		String[] tags = new TasksDbAdapter().getTags(td.task._id);
		if (tags.length > 0)
			details += "\n" + Util.getString(R.string.Tags_) + " " + android.text.TextUtils.join(", ", tags);
		if (td.task.note.length() > 0)
			details += "\n\n" + td.task.note;
		new AlertDialog.Builder(this)
			.setTitle(td.task.title)
			.setMessage(details)
			.setPositiveButton(R.string.Edit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openEditor(td.task._id);
				}
			})
			.setNegativeButton(R.string.OK, null)
			.show();
	}

	private void openEditor(long taskID) {
		Intent i = new Intent(this, EditTask.class);
		i.putExtra("id", taskID);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			startActivity(new Intent(this, QuickSearch.class));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
