/*
 * Fills home-screen widgets with the title and due date of up to twenty open tasks from the
 * all_tasks view, in that view's order, and opens the app when tapped. onUpdate answers the
 * system's refresh for one provider; updateAll pushes the same content to every placed widget of
 * each size class listed in SIZES. Both build their views with buildViews, which reads the
 * database through the same adapters the activities use.
 */
package com.quatevio.android.utl;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.RemoteViews;

/** Home-screen widget listing the open tasks of the All Tasks view (title and due date), in the
 *  view's sort order. A tap opens the app. The size subclasses add nothing. */
public class TaskListWidgetBase extends AppWidgetProvider {
	/**
	 * Each size is its own provider component, so updateAll must ask for the IDs of each class in
	 * turn; a size left out here would not be refreshed by updateAll.
	 */
	private static final Class<?>[] SIZES = { TaskListWidget2x2.class, TaskListWidget2x3.class,
		TaskListWidget2x4.class, TaskListWidget3x2.class, TaskListWidget3x3.class,
		TaskListWidget3x4.class, TaskListWidget4x2.class, TaskListWidget4x3.class,
		TaskListWidget4x4.class };
	private static final int MAX_TASKS = 20;

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		// Initialises the app first, since a widget update can run when no activity has started,
		// and buildViews reads the database.
		Util.appInit(context);
		manager.updateAppWidget(appWidgetIds, buildViews(context));
	}

	/** Refreshes every placed widget of every size. */
	public static void updateAll(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager == null) return;
		RemoteViews views = null;
		for (Class<?> size : SIZES) {
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, size));
			if (ids == null || ids.length == 0) continue;
			// Built lazily and once, so nothing is queried when no widget is placed, and all sizes
			// share one result.
			if (views == null) views = buildViews(context);
			manager.updateAppWidget(ids, views);
		}
	}

	private static RemoteViews buildViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.task_list_widget);
		views.setTextViewText(R.id.widget_title, context.getString(R.string.AllTasks));
		StringBuilder text = new StringBuilder();
		Cursor v = new ViewsDbAdapter().getView("all_tasks", "");
		if (v.moveToFirst()) {
			TasksDbAdapter db = new TasksDbAdapter();
			Cursor c = db.queryTasksForView(Util.cLong(v, "_id"));
			// The count check comes first, so the cursor is not advanced past the twentieth task.
			for (int i=0; i<MAX_TASKS && c.moveToNext(); i++) {
				UTLTask t = db.getUTLTask(c);
				text.append(text.length() > 0 ? "\n" : "").append(t.title);
				if (t.due_date > 0) text.append("  (").append(TaskList.getDueString(t)).append(")");
			}
			c.close();
		}
		v.close();
		// An empty text means no view row or no open tasks, and the No_tasks string is shown
		// instead.
		views.setTextViewText(R.id.widget_tasks, text.length() > 0 ? text.toString() :
			context.getString(R.string.No_tasks));
		Intent i = new Intent(context, main.class);
		// One pending intent serves every widget; FLAG_UPDATE_CURRENT reuses it, updating its
		// extras, on each rebuild.
		views.setOnClickPendingIntent(R.id.widget_container, PendingIntent.getActivity(context, 0, i,
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return views;
	}
}
