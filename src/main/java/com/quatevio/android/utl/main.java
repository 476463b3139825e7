/*
 * Launcher activity that does startup work, hands off to another screen and finishes at once.
 * onCreate initializes Util, records the database config as the current time when it reads 0, and
 * deletes old completed tasks. It then starts the Intent from nextScreen, which checks in order: a
 * network status of 2, an extra-large screen without the override, no accounts yet, and finally
 * the startup_screen setting.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;

/** The launcher: initializes the app, then opens the screen the state calls for and finishes. */
public class main extends Activity {

	// Startup screen codes (as PrefsMain stores them) that open a task list, and their titles.
	private static final String[] TASK_VIEWS = {"all_tasks", "hotlist", "due_today_tomorrow",
		"overdue", "starred", "recently_completed"};
	/**
	 * Parallel to TASK_VIEWS: entry i is the title of screen code i.
	 */
	private static final int[] TASK_VIEW_TITLES = {R.string.AllTasks, R.string.Hotlist,
		R.string.DueTodayTomorrow, R.string.Overdue, R.string.Starred, R.string.RecentlyCompleted};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.log("Starting main");
		// Only written when it reads 0, so later launches keep the first value stored.
		if (Util.getDatabaseConfig() == 0)
			Util.setDatabaseConfig(System.currentTimeMillis());
		purgeCompletedTasks();
		startActivity(nextScreen());
		finish();
	}

	/** Deletes completed tasks older than the "delete completed after N days" setting. */
	private void purgeCompletedTasks() {
		// The long literal keeps the product from overflowing int: with the default of 365 days,
		// 365 * 86400000 = 31,536,000,000 ms, which is past the int range.
		long cutoff = System.currentTimeMillis() - Util.settings.getInt("purge_completed", 365) * 86400000L;
		TasksDbAdapter db = new TasksDbAdapter();
		Cursor c = db.queryTasks("completed=1 and completion_date<?", new String[] {Long.toString(cutoff)}, null);
		// Tasks are removed one at a time through deleteTask rather than with a single SQL delete.
		while (c.moveToNext())
			db.deleteTask(Util.cLong(c, "_id"));
		c.close();
	}

	private Intent nextScreen() {
		if (Util.getNetworkStatus() == 2)
			return new Intent(this, ConfigInvalid.class);
		// The mask keeps only the screen-size bits of screenLayout.
		int size = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE && !Util.settings.getBoolean("large_screen_msg_override", false))
			return new Intent(this, LargeScreenDetected.class);
		Cursor c = new AccountsDbAdapter().getAllAccounts();
		int numAccounts = c.getCount();
		c.close();
		// With no account, setup opens before any list, whatever the startup setting says.
		if (numAccounts == 0)
			return new Intent(this, BeginSetup.class);

		String screen = Util.settings.getString("startup_screen", "home");
		for (int i = 0; i < TASK_VIEWS.length; i++) {
			if (TASK_VIEWS[i].equals(screen)) {
				Intent i2 = new Intent(this, TaskList.class);
				i2.putExtra("title", Util.getString(TASK_VIEW_TITLES[i]));
				// An empty view name is the key of the built-in view for this top level.
				i2.putExtra("top_level", screen);
				i2.putExtra("view_name", "");
				return i2;
			}
		}
		if (screen.equals("my_views")) return new Intent(this, MyViews.class);
		if (screen.equals("by_status")) return new Intent(this, StatusList.class);
		if (screen.equals("folders")) return new Intent(this, FolderList.class);
		if (screen.equals("contexts")) return new Intent(this, ContextList.class);
		if (screen.equals("tags")) return new Intent(this, TagList.class);
		if (screen.equals("goals")) return new Intent(this, GoalList.class);
		if (screen.equals("locations")) return new Intent(this, LocationsList.class);
		if (screen.equals("notes")) {
			// As on the home page: without note folders, all notes are listed.
			if (Util.settings.getBoolean("note_folders_enabled", true))
				return new Intent(this, NoteFoldersList.class);
			// folder_id 0 lists every note.
			return new Intent(this, NoteList.class).putExtra("folder_id", (long) 0);
		}
		// The default "home", and any code not matched above, open HomePage.
		return new Intent(this, HomePage.class);
	}
}
