/*
 * Tests user-defined views: creating one from MyViews, adding a rule in ViewRulesList, its count
 * and TaskList, sort order, display options, and refusal of duplicate names. A second test runs
 * one rule of each ViewRule kind through its database string and parseRule, and checks the SQL
 * filter each gives against a fixed set of tasks. The account comes from
 * FoldersContextsGoalsTest.init with sync_service 0, and that class's helpers are used alongside
 * clickItem, rowText and titles.
 */
package com.quatevio.android.utl;

import static com.quatevio.android.utl.FoldersContextsGoalsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Job J16: my views with their filter rules, sort order and display options. */
@RunWith(AppTestRunner.class)
public class MyViewsTest {
	private long _acct;

	@Before public void setUp() {
		_acct = FoldersContextsGoalsTest.init(0);
	}

	/**
	 * Uses a new adapter for the insert and for the tags; with no tags the varargs array is empty.
	 */
	long task(String title, int priority, int star, long folder, long due, String... tags) {
		UTLTask t = new UTLTask();
		t.account_id = _acct;
		t.title = title;
		t.priority = priority;
		t.star = star;
		t.folder_id = folder;
		t.due_date = due;
		long id = new TasksDbAdapter().addTask(t);
		new TasksDbAdapter().setTags(id, tags);
		return id;
	}

	static void clickItem(int index) {
		// Taps item index in the latest dialog's list, then idles so the choice takes effect.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(index);
		idle();
	}

	static String rowText(TaskList tl, int pos, int path) {
		return text(tl.getListAdapter().getView(pos, null, tl.getListView()), path);
	}

	@Test public void addFilterCountOpenSortDisplay() {
		task("alpha", 3, 1, 0, 0);
		task("Beta", 1, 1, 0, 0);
		task("Gamma", 4, 0, 0, 0);
		MyViews mv = start(MyViews.class, null);
		ViewGroup bar = (ViewGroup) ((ViewGroup) mv.findViewById(R.id.command_bar_placeholder)).getChildAt(0);
		// The third command-bar child adds a view; once its name is confirmed, MyViews starts
		// ViewRulesList for it.
		bar.getChildAt(2).performClick();
		confirm("Stars");
		Intent rules = shadowOf(mv).getNextStartedActivity();
		assertEquals(ViewRulesList.class.getName(), rules.getComponent().getClassName());

		// The rule "Star = Yes": field, then value.
		ViewRulesList rl = start(ViewRulesList.class, rules);
		rl.findViewById(R.id.view_rules_list_add).performClick();
		// Field item 7, then value item 0, build the rule checked below, Star = Yes.
		clickItem(7);
		clickItem(0);
		assertEquals(str(R.string.Field_Star) + " = " + str(R.string.Yes), rl.getListAdapter().getItem(0));

		// Listed in My Views with its count; a tap opens its TaskList.
		mv = start(MyViews.class, null);
		ViewGroup row = row(mv, "Stars");
		// Two tasks are starred, alpha and Beta.
		assertEquals("2", text(row, 1));
		row.performClick();
		Intent open = shadowOf(mv).getNextStartedActivity();
		assertEquals("my_views", open.getStringExtra("top_level"));
		TaskList tl = start(TaskList.class, open);
		assertEquals(2, tl.getListAdapter().getCount());
		// alpha has priority 3 and Beta 1, so under the default order alpha comes first.
		assertEquals("alpha", rowText(tl, 0, 0));	// default: priority desc

		// Sort by title, descending.
		menu(mv, row, Menu.FIRST + 3);
		SortOrder so = start(SortOrder.class, shadowOf(mv).getNextStartedActivity());
		assertEquals(str(R.string.DueDate), ((Spinner) so.findViewById(R.id.sort_order_field1)).getSelectedItem());
		((Spinner) so.findViewById(R.id.sort_order_field1)).setSelection(5);
		((CheckBox) so.findViewById(R.id.sort_order_desc1)).setChecked(true);
		((Spinner) so.findViewById(R.id.sort_order_field2)).setSelection(0);
		((Spinner) so.findViewById(R.id.sort_order_field3)).setSelection(0);
		save(so);
		tl = start(TaskList.class, open);
		assertEquals("Beta", rowText(tl, 0, 0));
		assertEquals("alpha", rowText(tl, 1, 0));

		// Priority is shown on each row until its display option is unchecked.
		String low = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.priorities)[1];
		assertTrue(rowText(tl, 0, 1).contains(low));
		menu(mv, row, Menu.FIRST + 4);
		Activity dO = start(EditDisplayOptions.class, shadowOf(mv).getNextStartedActivity());
		// The fourth checkbox in the display options list is Priority, as the next assertion
		// confirms.
		CheckBox priority = (CheckBox) ((ViewGroup) dO.findViewById(R.id.edit_display_options_list)).getChildAt(3);
		assertEquals(str(R.string.Priority), priority.getText().toString());
		priority.setChecked(false);
		save(dO);
		tl = start(TaskList.class, open);
		assertFalse(rowText(tl, 0, 1).contains(low));

		// The name is the view's key: a second "Stars" is refused on add and on rename.
		bar.getChildAt(2).performClick();
		confirm("Stars");
		assertEquals(str(R.string.DbInsertFailed), ShadowToast.getTextOfLatestToast());
		new ViewsDbAdapter().addView("my_views", "Other", "", "");
		mv = start(MyViews.class, null);
		menu(mv, row(mv, "Other"), Menu.FIRST);
		confirm("Stars");
		assertEquals(str(R.string.DbModifyFailed), ShadowToast.getTextOfLatestToast());

		// A row queued for Other (3) and recycled for the cached Stars keeps Stars' count.
		mv = Robolectric.buildActivity(MyViews.class).create().resume().get();  // not laid out: no counts yet
		ViewGroup r = (ViewGroup) mv.getListAdapter().getView(1, null, mv.getListView());
		idle();
		mv.getListAdapter().getView(0, r, mv.getListView());
		mv.getListAdapter().getView(1, r, mv.getListView());
		idle();
		assertEquals("2", text(r, 1));
	}

	@Test public void eachRuleFiltersAndRoundTrips() {
		Calendar today = Calendar.getInstance();
		// Noon keeps the due dates one day ahead and three days back on the intended calendar
		// days.
		today.set(Calendar.HOUR_OF_DAY, 12);
		long f = new FoldersDbAdapter().addFolder(-1, _acct, "Work", false);
		task("Alpha report", 3, 1, f, today.getTimeInMillis() + 24*3600000L, "work");
		task("Beta", 1, 0, 0, 0);
		// Gamma's folder is f + 1, a folder not created here, so the folder rule for f and 0 keeps
		// only Alpha report and Beta.
		task("Gamma", 4, 0, f + 1, today.getTimeInMillis() - 3*24*3600000L);
		// Worked examples: "LPH" matches "Alpha report" regardless of case, and "_" matches no
		// title, so it is not taken as a wildcard; the date rule with 0 and 1 catches tomorrow's
		// due date, the one with -5 and -1 catches three days ago.
		ViewRule[] rules = { new TextViewRule("title", "LPH"), new BooleanViewRule("star", true),
			new IntViewRule("priority", ">=", 3), new IDListViewRule("folder_id", new long[] { f, 0 }),
			new DateViewRule("due_date", 0, 1), new DateViewRule("due_date", -5, -1), new TagViewRule("work"),
			new TextViewRule("title", "_") };
		String[] expected = { "Alpha report", "Alpha report", "Alpha report,Gamma", "Alpha report,Beta",
			"Alpha report", "Gamma", "Alpha report", "" };
		for (int i = 0; i < rules.length; i++) {
			// Each rule must survive the trip to its database string and back through parseRule
			// with the same class, strings and filtered titles.
			ViewRule back = ViewRulesDbAdapter.parseRule(rules[i].getDatabaseString());
			assertEquals(rules[i].getClass(), back.getClass());
			assertEquals(rules[i].getDatabaseString(), back.getDatabaseString());
			assertEquals(rules[i].getReadableString(), back.getReadableString());
			assertEquals(expected[i], titles(back.getSQLWhere(), back.getSQLArgs()));
		}
		// Folder id 0 is shown as None after the folder's name.
		assertTrue(rules[3].getReadableString().endsWith("Work, " + str(R.string.None)));

		// A view ANDs its rules: its count and its tasks agree; deleting a rule widens it.
		long view = new ViewsDbAdapter().addView("my_views", "Mine", "title", "");
		ViewRulesDbAdapter db = new ViewRulesDbAdapter();
		long r = db.addRule(view, rules[2]);
		db.addRule(view, rules[3]);
		// priority >= 3 AND folder in (f, 0) leaves only Alpha report; after the priority rule is
		// deleted, the folder rule alone also lets in Beta, giving 2.
		assertEquals(1, Util.getNumTasksForView(view));
		ArrayList<String> args = new ArrayList<String>();
		// getWhere fills args while building the clause, so the list is converted only after the
		// call.
		assertEquals("Alpha report", titles(db.getWhere(view, args), args.toArray(new String[0])));
		db.deleteRule(r);
		assertEquals(2, Util.getNumTasksForView(view));
	}

	static String titles(String where, String[] args) {
		// Tasks come back ordered by title, so the joined names are in title order.
		android.database.Cursor c = new TasksDbAdapter().queryTasks(where, args, "title");
		String s = "";
		while (c.moveToNext()) s += (s.length() > 0 ? "," : "") + Util.cString(c, "title");
		c.close();
		return s;
	}
}
