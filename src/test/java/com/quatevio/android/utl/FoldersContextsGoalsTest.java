/*
 * Exercises the folder, context, goal, tag and status screens under Robolectric: each test makes
 * items through an Add screen or a database adapter, opens the matching list Activity, reads its
 * rows and drives context menus and dialogs. The static helpers are shared with other test classes
 * by static import, so a change to them affects those tests too. Main-looper work runs only when
 * idle is called, so UI steps are followed by idle before results are read. Sync requests are seen
 * as started services, and syncItem drains that queue each time it is called.
 */
package com.quatevio.android.utl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs J9 folders, J10 contexts, J11 goals, J13 tags, J14 statuses. */
@RunWith(AppTestRunner.class)
public class FoldersContextsGoalsTest {
	/**
	 * Id of the account made in setUp; every task from addTask belongs to it.
	 */
	private long _acct;

	@Before public void setUp() {
		_acct = init(1);
	}

	/** App, synchronous counts, a bound sync service and one account (returned). */
	static long init(int syncService) {
		Application app = RuntimeEnvironment.getApplication();
		Util.appInit(app);
		// AsyncTask bodies run inline on the calling thread, but their posted results still wait
		// on the paused main looper, which is why the helpers call idle after binding rows.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Any screen that binds Synchronizer gets the binder of a real service instance created
		// here, so the bind succeeds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Synchronizer.class),
			Robolectric.buildService(Synchronizer.class).create().get().onBind(null));
		UTLAccount a = new UTLAccount();
		a.name = "Main";
		a.sync_service = syncService;
		// Returns the row id that addAccount gives the new account.
		return new AccountsDbAdapter().addAccount(a);
	}

	/**
	 * Runs everything queued on the main looper, such as count results, dialog callbacks and
	 * follow-up work after a click.
	 */
	static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	static <T extends Activity> T start(Class<T> c, Intent i) {
		// setup() takes the Activity through create, start, resume and visible, so its views exist
		// before the test touches them.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** The list row whose first text starts with name (binding it runs the count task). */
	static ViewGroup row(ListActivity a, String name) {
		// Each row is built fresh with no recycled view and the looper is idled right after, so
		// the count task bound to that row has filled its text before it is compared. Returns null
		// when no row's first text starts with name.
		for (int p = 0; p < a.getListAdapter().getCount(); p++) {
			ViewGroup r = (ViewGroup) a.getListAdapter().getView(p, null, a.getListView());
			idle();
			if (text(r, 0).startsWith(name)) return r;
		}
		return null;
	}

	/**
	 * Follows path as child indexes, stopping early at a non-group view, then descends through
	 * first children to a leaf, which must be a TextView or the cast fails. Example: text(r, 1)
	 * takes r's second child and then its first leaf; an empty path gives v's first leaf.
	 */
	static String text(View v, int... path) {
		for (int i : path) {
			if (!(v instanceof ViewGroup)) break;
			v = ((ViewGroup) v).getChildAt(i);
		}
		while (v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(0);
		return ((TextView) v).getText().toString();
	}

	static void menu(Activity a, View row, int itemID) {
		// The builder stands in for the menu a long press would show: the Activity fills it for
		// this row, and the chosen item is found by id and handed back as if tapped.
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		a.onCreateContextMenu(m, row, null);
		a.onContextItemSelected(m.findItem(itemID));
		idle();
	}

	/**
	 * Depth-first search that returns the first EditText under v, or null when there is none.
	 */
	static EditText edit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = edit(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}

	/** Answers the latest dialog: types input (if any), presses the positive button. */
	static void confirm(String input) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null input leaves the dialog's fields untouched, which is how plain confirmations such
		// as delete are answered.
		if (input != null) edit(d.getWindow().getDecorView()).setText(input);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void save(Activity a) {
		a.findViewById(R.id.save_wrapper).performClick();
		idle();
	}

	/** The last sync_item request started since the previous call. */
	static Intent syncItem() {
		Intent i, last = null;
		// Every started service is taken off the queue, not only sync ones, so the next call sees
		// only services started after this one. Returns null when no sync_item command was
		// started.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if ("sync_item".equals(i.getStringExtra("command"))) last = i;
		return last;
	}

	static String str(int id) { return Util.getString(id); }

	/**
	 * Tests pass 0 where the task should have no folder, context or goal.
	 */
	long addTask(String title, long folder, long context, long goal, int status) {
		UTLTask t = new UTLTask();
		t.account_id = _acct;
		t.title = title;
		t.folder_id = folder;
		t.context_id = context;
		t.goal_id = goal;
		t.status = status;
		return new TasksDbAdapter().addTask(t);
	}

	@Test public void folderAddListOpenRenameDelete() {
		AddFolder add = start(AddFolder.class, null);
		((EditText) add.findViewById(R.id.add_folder_title2)).setText("Work");
		// Accounts through ItemPicker: the picker opens with the account checked and returns it.
		add.findViewById(R.id.add_folder_accounts2).performClick();
		// The account button starts ItemPicker. Its intent is replayed in a picker built here, and
		// the picker's result is fed back to AddFolder with receiveResult, because nothing passes
		// results between these separately built Activities.
		Intent pick = shadowOf(add).getNextStartedActivity();
		ItemPicker picker = start(ItemPicker.class, pick);
		assertTrue(((android.widget.ListView) picker.findViewById(R.id.item_picker_list)).isItemChecked(0));
		save(picker);
		assertArrayEquals(new long[] { _acct }, shadowOf(picker).getResultIntent().getLongArrayExtra("selected_item_ids"));
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		save(add);
		assertTrue(add.isFinishing());
		Intent sync = syncItem();
		// These are the item_type and operation values a new folder's sync request carries;
		// item_id holds the folder's new row id.
		assertEquals(3, sync.getIntExtra("item_type", 0));
		assertEquals(1, sync.getIntExtra("operation", 0));
		long fid = sync.getLongExtra("item_id", 0);
		addTask("T", fid, 0, 0, 0);

		FolderList fl = start(FolderList.class, null);
		ViewGroup r = row(fl, "Work");
		// The row's second child holds the task count, "1" for the task just added.
		assertEquals("1", text(r, 1));
		r.performClick();
		Intent open = shadowOf(fl).getNextStartedActivity();
		assertEquals("folders", open.getStringExtra("top_level"));
		assertEquals(Long.toString(fid), open.getStringExtra("view_name"));

		menu(fl, r, 1);  // rename
		confirm("Office");
		// Rename rereads the list, so the row must be looked up again by its new name before it
		// can be deleted.
		assertNotNull(row(fl, "Office"));
		menu(fl, row(fl, "Office"), 2);  // delete
		confirm(null);
		assertEquals(0, fl.getListAdapter().getCount());
	}

	@Test public void contextAddListOpen() {
		AddContext add = start(AddContext.class, null);
		((EditText) add.findViewById(R.id.add_context_title2)).setText("Home");
		save(add);
		// The new context's id is read from the sync request that the save queued.
		long cid = syncItem().getLongExtra("item_id", 0);
		addTask("T", 0, cid, 0, 0);
		ContextList cl = start(ContextList.class, null);
		ViewGroup r = row(cl, "Home");
		assertEquals("1", text(r, 1));
		r.performClick();
		assertEquals(Long.toString(cid), shadowOf(cl).getNextStartedActivity().getStringExtra("view_name"));
	}

	@Test public void goalWithLevelAndContributesTo() {
		AddGoal add = start(AddGoal.class, null);
		((EditText) add.findViewById(R.id.add_goal_title2)).setText("Health");
		((Spinner) add.findViewById(R.id.add_goal_level_spinner)).setSelection(1);
		save(add);
		AddGoal add2 = start(AddGoal.class, null);
		((EditText) add2.findViewById(R.id.add_goal_title2)).setText("Run");
		save(add2);  // short-term, the default level
		// syncItem returns only the last request, which is the one for Run.
		assertEquals(5, syncItem().getIntExtra("item_type", 0));

		GoalList gl = start(GoalList.class, null);
		assertEquals(str(R.string.Long_Term_Goal), text(row(gl, "Health"), 0, 1).trim());
		menu(gl, row(gl, "Run"), 5);  // contributes to
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Position 0 of the choice list is Health, the only other goal.
		d.getListView().performItemClick(null, 0, 0);  // "Health"
		idle();
		assertTrue(text(row(gl, "Run"), 0, 2).contains("\"Health\""));
	}

	@Test public void tagsByNameAndByRecentUse() throws InterruptedException {
		TasksDbAdapter db = new TasksDbAdapter();
		db.setTags(addTask("A", 0, 0, 0, 0), new String[] { "alpha" });
		Thread.sleep(5);  // last_used is wall-clock ms
		db.setTags(addTask("Z", 0, 0, 0, 0), new String[] { "zeta" });
		TagList tl = start(TagList.class, null);
		// The list starts sorted by name, so alpha comes first.
		assertEquals("alpha", text(tl.getListAdapter().getView(0, null, tl.getListView()), 0));
		assertEquals("1", text(row(tl, "zeta"), 1));
		// The command bar is the placeholder's first child, and its third child switches the sort.
		ViewGroup bar = (ViewGroup) ((ViewGroup) tl.findViewById(R.id.command_bar_placeholder)).getChildAt(0);
		bar.getChildAt(2).performClick();  // sort by recent use
		assertEquals("zeta", text(tl.getListAdapter().getView(0, null, tl.getListView()), 0));
		row(tl, "zeta").performClick();
		assertEquals("zeta", shadowOf(tl).getNextStartedActivity().getStringExtra("view_name"));

		// A row queued for alpha (2) and recycled for the cached zeta keeps zeta's count.
		db.setTags(addTask("B", 0, 0, 0, 0), new String[] { "alpha" });
		tl = Robolectric.buildActivity(TagList.class).create().resume().get();  // not laid out: no counts yet
		// The same view r is bound to several positions before their count results are delivered,
		// so a stale result for an earlier binding must not overwrite the count of the position it
		// shows last.
		ViewGroup r = (ViewGroup) tl.getListAdapter().getView(1, null, tl.getListView());
		idle();
		tl.getListAdapter().getView(0, r, tl.getListView());
		tl.getListAdapter().getView(1, r, tl.getListView());
		idle();
		assertEquals("1", text(r, 1));
	}

	@Test public void statusRowCountAndList() {
		addTask("T", 0, 0, 0, 2);
		StatusList sl = start(StatusList.class, null);
		// Index 2 of the statuses array matches the status 2 given to the task and the view_name
		// "2" expected below.
		String name = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.statuses)[2];
		ViewGroup r = row(sl, name);
		assertEquals("1", text(r, 1));
		r.performClick();
		Intent i = shadowOf(sl).getNextStartedActivity();
		assertEquals("by_status", i.getStringExtra("top_level"));
		assertEquals("2", i.getStringExtra("view_name"));
	}

	@Test public void addRefusals() {
		AddFolder add = start(AddFolder.class, null);
		save(add);
		assertEquals(str(R.string.Please_enter_a_name), ShadowToast.getTextOfLatestToast());
		// Adding "Work" directly and then typing "WORK" shows that the duplicate check ignores
		// letter case.
		new FoldersDbAdapter().addFolder(-1, _acct, "Work", false);
		((EditText) add.findViewById(R.id.add_folder_title2)).setText("WORK");
		save(add);
		assertEquals(str(R.string.Name_already_exists), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// With the default account missing, the new folder has no account and saving it is
		// refused.
		Util.updatePref("default_account", 999L);  // an account that no longer exists
		AddFolder none = start(AddFolder.class, null);
		((EditText) none.findViewById(R.id.add_folder_title2)).setText("New");
		save(none);
		assertEquals(str(R.string.Please_select_an_account), ShadowToast.getTextOfLatestToast());

		// No preselected ids are passed, so nothing is checked, and saving the picker must not
		// finish it.
		Intent pick = new Intent().putExtra("item_ids", new long[] { _acct }).putExtra("item_names", new String[] { "Main" });
		ItemPicker picker = start(ItemPicker.class, pick);
		save(picker);
		assertFalse(picker.isFinishing());
	}

	@Test public void deleteClearsTasksAndQueuesServerItemsOnly() {
		FoldersDbAdapter fdb = new FoldersDbAdapter();
		// The first argument is what later appears as td_id: deleting the folder added with 55
		// queues a pending delete, while the folder added with -1 queues none, so the cursor holds
		// one row.
		long onServer = fdb.addFolder(55, _acct, "Server", false);
		fdb.addFolder(-1, _acct, "Local", false);
		long task = addTask("T", onServer, 0, 0, 0);
		FolderList fl = start(FolderList.class, null);
		menu(fl, row(fl, "Server"), 2);
		confirm(null);
		menu(fl, row(fl, "Local"), 2);
		confirm(null);
		assertEquals(0, fl.getListAdapter().getCount());
		// Deleting the folder resets its task's folder_id to 0 rather than leaving a dangling id.
		assertEquals(0, new TasksDbAdapter().getTask(task).folder_id);
		Cursor pd = new PendingDeletesDbAdapter().getPendingDeletes(_acct);
		assertEquals(1, pd.getCount());
		pd.moveToFirst();
		assertEquals(55, Util.cLong(pd, "td_id"));
		pd.close();
	}
}
