/*
 * Drives the task screens through Robolectric and checks the rules behind them. Covered are
 * EditTask with TagPicker, GetAdvancedRepeat and EditTaskNote; the built-in TaskList views and
 * their counts; QuickSearch; and the list widget. Also covered are AdvancedRepeat parsing and date
 * stepping, and UTLTimePicker's five-minute snapping. Screens start with the shared helpers from
 * FoldersContextsGoalsTest, and answer() hands a helper screen's result back to the editor. After
 * each save the test reads the stored task, the sync request it sent, or the view query that lists
 * it.
 */
package com.quatevio.android.utl;

import static com.quatevio.android.utl.FoldersContextsGoalsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs J5 task lists, J6 task editor, J7 quick search, J21 widgets, and the rules they rest on. */
@RunWith(AppTestRunner.class)
public class TasksTest {
	private static final long DAY = 24*60*60*1000L;
	/**
	 * Account from init(1) and the Work folder created for it in setUp; tasks added below belong
	 * to this account.
	 */
	private long _acct, _folder;

	@Before public void setUp() {
		_acct = FoldersContextsGoalsTest.init(1);
		_folder = new FoldersDbAdapter().addFolder(-1, _acct, "Work", false);
	}

	/** Local midnight n days from today. */
	static long day(int n) {
		// The time fields are cleared before days are added, so day(0) is today's midnight and
		// day(0) - 1 is the last millisecond of yesterday.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, n);
		return c.getTimeInMillis();
	}

	/**
	 * Opens TaskList on the view named by top_level and view_name, with a fixed title.
	 */
	static TaskList list(String top, String name) {
		return start(TaskList.class, new Intent().putExtra("title", "T").putExtra("top_level", top)
			.putExtra("view_name", name));
	}

	static String row(TaskList tl, int pos) {
		// Text of child 0 of the row view at pos.
		return text(tl.getListAdapter().getView(pos, null, tl.getListView()), 0);
	}

	static int count(String top, String name) {
		// Finds the view's row by top_level and name and counts its tasks by that row's _id; the
		// view must exist.
		Cursor v = new ViewsDbAdapter().getView(top, name);
		v.moveToFirst();
		return Util.getNumTasksForView(Util.cLong(v, "_id"));
	}

	/** Saves the editor and returns the (last) sync_item request it sent. */
	static Intent saveAndSync(EditTask et) {
		// Drains every started service Intent and keeps the last sync_item one; returns null when
		// the save sent none.
		save(et);
		assertTrue(et.isFinishing());
		Intent sync = null, i;
		while ((i = shadowOf(et).getNextStartedService()) != null)
			if ("sync_item".equals(i.getStringExtra("command"))) sync = i;
		return sync;
	}

	/** Answers the activity's last request with the result the started screen gave. */
	static void answer(Activity from, Activity to) {
		// Passes the child screen's result code and data to the parent's next pending request,
		// taken in the order the requests were made.
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		shadowOf(from).receiveResult(req.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	static void setDue(EditTask et, long date) {
		et.findViewById(R.id.edit_task_due_date).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		// Sets the date and presses the positive button as a user would; idle lets the result
		// reach the editor.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test public void newTaskFromDefaultsListedCountedSearchedAndInWidget() {
		// Defaults set before EditTask opens, so the new task starts with the Work folder,
		// priority 2 and tag home, and the goal row is hidden.
		Util.updatePref("default_folder", _folder);
		Util.updatePref("default_priority", 2);
		Util.updatePref("default_tags", "home");
		Util.updatePref("goals_enabled", false);
		AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widget = shadowOf(awm).createWidget(TaskListWidget3x3.class, R.layout.task_list_widget);

		EditTask et = start(EditTask.class, null);
		assertEquals(View.GONE, et.findViewById(R.id.edit_task_goal_container).getVisibility());
		assertEquals("Work", ((Spinner) et.findViewById(R.id.edit_task_folder)).getSelectedItem());
		// Saving with no title toasts and keeps the editor open.
		save(et);
		assertEquals(str(R.string.Please_enter_a_title), ShadowToast.getTextOfLatestToast());
		assertFalse(et.isFinishing());
		((EditText) et.findViewById(R.id.edit_task_title)).setText("Buy milk");
		// Tags through TagPicker: the default one is checked, a new one is added.
		et.findViewById(R.id.edit_task_tags).performClick();
		TagPicker tp = start(TagPicker.class, shadowOf(et).peekNextStartedActivity());
		((EditText) tp.findViewById(R.id.tag_picker_new_tag)).setText("errand");
		tp.findViewById(R.id.tag_picker_add).performClick();
		save(tp);
		answer(et, tp);
		// The default tag comes first and the tag added in TagPicker after it.
		assertEquals("home,errand", ((TextView) et.findViewById(R.id.edit_task_tags)).getText().toString());
		Intent sync = saveAndSync(et);
		assertEquals("sync_item", sync.getStringExtra("command"));
		// A new task is sent with item type 1 and operation 1.
		assertEquals(1, sync.getIntExtra("item_type", 0));
		assertEquals(1, sync.getIntExtra("operation", 0));
		long id = sync.getLongExtra("item_id", 0);
		UTLTask t = new TasksDbAdapter().getTask(id);
		assertEquals(2, t.priority);
		assertArrayEquals(new String[] { "home", "errand" }, new TasksDbAdapter().getTags(id));

		TaskList all = list("all_tasks", "");
		assertEquals("Buy milk", row(all, 0));
		assertEquals("Buy milk", row(list("folders", Long.toString(_folder)), 0));
		// The task appears in the all, folder and errand-tag views, is counted once, and shows on
		// the home page after the looper runs.
		assertEquals("Buy milk", row(list("tags", "errand"), 0));
		assertEquals(1, count("all_tasks", ""));
		HomePage home = start(HomePage.class, null);
		idle();
		assertEquals("1", ((TextView) home.findViewById(R.id.home_all_tasks_count)).getText().toString());

		// A tap shows the details, with a way on to the editor; with open_editor_on_tap it opens it.
		all.getListView().performItemClick(null, 0, 0);
		// Without open_editor_on_tap the tap shows details first; confirm(null) goes on to the
		// editor with the task's id.
		confirm(null);
		assertEquals(id, shadowOf(all).getNextStartedActivity().getLongExtra("id", 0));
		Util.updatePref("open_editor_on_tap", true);
		all.getListView().performItemClick(null, 0, 0);
		assertEquals(id, shadowOf(all).getNextStartedActivity().getLongExtra("id", 0));

		QuickSearch qs = start(QuickSearch.class, null);
		((EditText) qs.findViewById(R.id.quick_search_text)).setText("MILK");
		ListView results = (ListView) qs.findViewById(R.id.quick_search_list);
		// The search ignores case, so MILK finds Buy milk.
		assertEquals(1, results.getAdapter().getCount());
		((EditText) qs.findViewById(R.id.quick_search_text)).setText("mil%");
		// The percent sign is matched literally, not as a SQL wildcard, so mil% finds nothing.
		assertEquals(0, results.getAdapter().getCount());

		// The widget created before the task existed lists it by now.
		String shown = ((TextView) shadowOf(awm).getViewFor(widget).findViewById(R.id.widget_tasks)).getText().toString();
		assertTrue(shown, shown.contains("Buy milk"));
	}

	@Test public void overdueTaskCompletedMovesToRecentlyCompleted() {
		EditTask et = start(EditTask.class, null);
		((EditText) et.findViewById(R.id.edit_task_title)).setText("Pay bill");
		// Due yesterday, so the saved task counts as overdue.
		setDue(et, day(-1));
		long id = saveAndSync(et).getLongExtra("item_id", 0);
		assertEquals("Pay bill", row(list("overdue", ""), 0));
		assertEquals(0, count("recently_completed", ""));

		et = start(EditTask.class, new Intent().putExtra("id", id));
		((CheckBox) et.findViewById(R.id.edit_task_completed)).setChecked(true);
		// Completing an existing task sends operation 3 and moves it from overdue to recently
		// completed.
		assertEquals(3, saveAndSync(et).getIntExtra("operation", 0));
		assertEquals(0, count("overdue", ""));
		assertEquals("Pay bill", row(list("recently_completed", ""), 0));
	}

	@Test public void advancedRepeatAndNoteThroughTheirScreens() {
		EditTask et = start(EditTask.class, null);
		((EditText) et.findViewById(R.id.edit_task_title)).setText("Gym");
		Calendar monday = Calendar.getInstance();
		// A Monday at midnight; the next occurrence is checked against it below.
		monday.set(2030, Calendar.JANUARY, 7, 0, 0, 0);
		setDue(et, monday.getTimeInMillis());
		Spinner repeat = (Spinner) et.findViewById(R.id.edit_task_repeat);
		// The last repeat choice opens GetAdvancedRepeat.
		repeat.setSelection(repeat.getCount() - 1);
		idle();
		GetAdvancedRepeat gar = start(GetAdvancedRepeat.class, shadowOf(et).peekNextStartedActivity());
		EditText pattern = (EditText) gar.findViewById(R.id.advanced_repeat_edit_text);
		save(gar);
		assertEquals(str(R.string.This_cannot_be_blank), ShadowToast.getTextOfLatestToast());
		// Not a recognised pattern, so the format toast appears.
		pattern.setText("every fortnight");
		save(gar);
		assertEquals(str(R.string.This_is_not_properly_formatted), ShadowToast.getTextOfLatestToast());
		// Accepted and normalised to day abbreviations in week order.
		pattern.setText("every wednesday and monday");
		save(gar);
		answer(et, gar);
		assertEquals("Every Mon, Wed", ((TextView) et.findViewById(R.id.edit_task_rep_advanced)).getText().toString());

		et.findViewById(R.id.edit_task_note_button).performClick();
		EditTaskNote note = start(EditTaskNote.class, shadowOf(et).peekNextStartedActivity());
		EditText body = (EditText) note.findViewById(R.id.edit_task_note_body);
		// 32001 characters draws the too-long toast for a task note.
		body.setText(new String(new char[32001]).replace('\0', 'x'));
		save(note);
		assertEquals(str(R.string.Note_is_too_long), ShadowToast.getTextOfLatestToast());
		body.setText("bring towel");
		save(note);
		answer(et, note);

		// Completing a repeating task adds the next occurrence (Wednesday).
		((CheckBox) et.findViewById(R.id.edit_task_completed)).setChecked(true);
		// Saving a completed repeating task stores a second row for the next occurrence.
		save(et);
		Cursor c = new TasksDbAdapter().queryTasks(null, "_id");
		assertEquals(2, c.getCount());
		c.moveToLast();
		// The row with the highest _id is the new one: not completed, with the same note and
		// pattern.
		UTLTask next = new TasksDbAdapter().getUTLTask(c);
		c.close();
		assertEquals(0, next.completed);
		assertEquals("bring towel", next.note);
		assertEquals("Every Mon, Wed", next.rep_advanced);
		// From Monday, Every Mon, Wed gives Wednesday two days on, compared within one hour
		// (3600000 ms).
		assertEquals(monday.getTimeInMillis() + 2*DAY, next.due_date, 3600000);
	}

	/** Adds a task with the given fields set and returns its title. */
	private String add(String title, Consumer<UTLTask> fields) {
		UTLTask t = new UTLTask();
		t.account_id = _acct;
		t.title = title;
		fields.accept(t);
		new TasksDbAdapter().addTask(t);
		return title;
	}

	private String titles(String top, String name) {
		Cursor v = new ViewsDbAdapter().getView(top, name);
		v.moveToFirst();
		TasksDbAdapter db = new TasksDbAdapter();
		Cursor c = db.queryTasksForView(Util.cLong(v, "_id"));
		ArrayList<String> list = new ArrayList<String>();
		while (c.moveToNext()) list.add(db.getUTLTask(c).title);
		c.close();
		assertEquals(list.size(), count(top, name));
		return String.join(",", list);
	}

	@Test public void builtInViewFiltersAtTheirEdges() {
		long now = System.currentTimeMillis();
		// Due dates sit one millisecond either side of view edges: day(0) - 1 is yesterday's last
		// moment and day(2) - 1 is tomorrow's last.
		add("yesterday", t -> t.due_date = day(0) - 1);
		add("today", t -> t.due_date = day(0));
		add("tomorrowEnd", t -> t.due_date = day(2) - 1);
		add("in2Days", t -> t.due_date = day(2));
		add("in3Days", t -> t.due_date = day(3));
		// high has no due date but priority 3, a star, the Work folder and status 2.
		add("high", t -> { t.priority = 3; t.star = 1; t.folder_id = _folder; t.status = 2; });
		// done6 shares high's fields but was completed six days ago, so only the completed view
		// should list it.
		add("done6", t -> { t.completed = 1; t.completion_date = now - 6*DAY; t.due_date = day(-1);
			t.priority = 4; t.star = 1; t.folder_id = _folder; t.status = 2; });
		add("done8", t -> { t.completed = 1; t.completion_date = now - 8*DAY; });
		Util.updatePref("undated_sort_order", 1);  // undated last
		// Completed tasks are left out, and with undated last, high ends the list.
		assertEquals("yesterday,today,tomorrowEnd,in2Days,in3Days,high", titles("all_tasks", ""));
		assertEquals("yesterday", titles("overdue", ""));
		// Today through tomorrow's last millisecond; in2Days starts at day(2) and is excluded.
		assertEquals("today,tomorrowEnd", titles("due_today_tomorrow", ""));
		// Hotlist takes high by priority and due dates up to day(2), leaving out in3Days and the
		// completed tasks.
		assertEquals("high,yesterday,today,tomorrowEnd,in2Days", titles("hotlist", ""));
		assertEquals("high", titles("starred", ""));
		// A task completed six days ago is listed, eight days ago is not.
		assertEquals("done6", titles("recently_completed", ""));
		assertEquals("high", titles("folders", Long.toString(_folder)));
		assertEquals("high", titles("by_status", "2"));
		// The six incomplete tasks are all counted under location view 0.
		assertEquals(6, count("locations", "0"));
		Util.updatePref("undated_sort_order", 0);  // undated first
		// Equal dates and priorities: titles in case-insensitive order.
		add("Buy milk", t -> {});
		add("apple pie", t -> {});
		// Undated first puts high ahead. The two new tasks share priority, and apple pie sorts
		// before Buy milk although B precedes a in plain character order.
		assertTrue(titles("all_tasks", "").startsWith("high,apple pie,Buy milk,"));
	}

	@Test public void advancedRepeatPatterns() {
		AdvancedRepeat ar = new AdvancedRepeat();
		int[] examples = { R.string.Advanced_Repeat_Ex1, R.string.Advanced_Repeat_Ex2, R.string.Advanced_Repeat_Ex3,
			R.string.Advanced_Repeat_Ex4, R.string.Advanced_Repeat_Ex5, R.string.Advanced_Repeat_Ex6,
			R.string.Advanced_Repeat_Ex7, R.string.Advanced_Repeat_Ex8, R.string.Advanced_Repeat_Ex9,
			R.string.Advanced_Repeat_Ex10, R.string.Advanced_Repeat_Ex11 };
		for (int ex : examples) {
			// Each shipped example must parse and print back unchanged.
			assertTrue(str(ex), ar.initFromString(str(ex)));
			assertEquals(str(ex), ar.getStandardString());
		}
		// Variants in other case, spacing, abbreviations or ordinals must print in the standard
		// form.
		String[][] variants = { { "EVERY 1 DAYS", "Every 1 day" }, { " every  2 week ", "Every 2 weeks" },
			{ "Every Friday and Tues", "Every Tue, Fri" }, { "every mon,tue, wed, thu and fri", "Every weekday" },
			{ "Every Weekends", "Every weekend" }, { "on the FIRST monday of every month", "On the 1st Mon of each month" },
			{ "On the 3 Sat of each month", "On the 3rd Sat of each month" } };
		for (String[] v : variants) {
			assertTrue(v[0], ar.initFromString(v[0]));
			assertEquals(v[1], ar.getStandardString());
		}
		// Rejected inputs: empty or incomplete text, a zero count, unknown units or days, a wrong
		// leading word, a sixth week, and last without of each month.
		for (String bad : new String[] { "", "Every", "Every 0 days", "Every 3 fortnights", "Every Mon, Funday",
				"Each 3 days", "On the 6th Mon of each month", "On the last Fri", "Every day" })
			assertFalse(bad, ar.initFromString(bad));

		Calendar c = Calendar.getInstance();
		c.set(2030, Calendar.JANUARY, 25, 9, 0, 0);  // the last Friday of January 2030
		ar.initFromString("On the last Fri of each month");
		c.setTimeInMillis(ar.getNextDate(c.getTimeInMillis()));
		// Months count from zero: month 1, day 22 is the next month's last Friday, with hour 9
		// kept.
		assertEquals("1 22 9", c.get(Calendar.MONTH) + " " + c.get(Calendar.DAY_OF_MONTH) + " " + c.get(Calendar.HOUR_OF_DAY));
		ar.initFromString("On the 5th Mon of each month");  // February 2030 has none
		c.setTimeInMillis(ar.getNextDate(c.getTimeInMillis()));
		// From day 22 of month 1, neither that month nor the next has a fifth Monday, so the
		// answer is the 29th of month 3.
		assertEquals("3 29", c.get(Calendar.MONTH) + " " + c.get(Calendar.DAY_OF_MONTH));
		ar.initFromString("Every weekday");  // Friday 2030-05-03 -> Monday
		// c.set leaves the hour and minute as they were.
		c.set(2030, Calendar.MAY, 3);
		c.setTimeInMillis(ar.getNextDate(c.getTimeInMillis()));
		assertEquals(6, c.get(Calendar.DAY_OF_MONTH));
	}

	@Test public void timePickerSnapsMinutesToFive() {
		Context a = RuntimeEnvironment.getApplication();
		// Starts at 10:10. Each onTimeChanged call is judged against the time last shown and
		// writes the snapped time into view.
		UTLTimePicker p = new UTLTimePicker(a, null, 10, 10, true);
		TimePicker view = new TimePicker(a);
		// One minute above the shown value snaps up to the next multiple of five, one below snaps
		// down. So 10:10 with 11 gives 10:15, then 14 gives 10:10. From 10:00, 9:59 is a wrap and
		// gives 10:55, then 10:56 gives 10:00 with the hour kept.
		int[][] steps = {  // hour, minute given -> hour, minute shown (from 10:10)
			{ 10, 11, 10, 15 }, { 10, 14, 10, 10 }, { 10, 9, 10, 5 }, { 10, 4, 10, 0 }, { 9, 59, 10, 55 },
			{ 10, 56, 10, 0 } };
		for (int[] s : steps) {
			p.onTimeChanged(view, s[0], s[1]);
			assertEquals(s[2] + ":" + s[3], view.getCurrentHour() + ":" + view.getCurrentMinute());
		}
		// The hour change the widget makes when minutes wrap is undone, also around midnight.
		p = new UTLTimePicker(a, null, 23, 55, true);
		// Minutes rolling up from 55 to 0 carried the hour to 0; it is set back to 23.
		p.onTimeChanged(view, 0, 0);
		assertEquals("23:0", view.getCurrentHour() + ":" + view.getCurrentMinute());
		p = new UTLTimePicker(a, null, 0, 0, true);
		// Rolling down from 0:00 to 23:59 gives 0:55.
		p.onTimeChanged(view, 23, 59);
		assertEquals("0:55", view.getCurrentHour() + ":" + view.getCurrentMinute());
		// With minutes at 0 the user's own hour step is kept, and a later wrap undone from it.
		p = new UTLTimePicker(a, null, 12, 0, true);
		p.onTimeChanged(view, 13, 0);
		// From 13:00, reached by the user's own hour step, 12:59 is a wrap and gives 13:55.
		p.onTimeChanged(view, 12, 59);
		assertEquals("13:55", view.getCurrentHour() + ":" + view.getCurrentMinute());
	}
}
