/*
 * JUnit tests, run under AppTestRunner, of the database behavior the screens depend on. They check
 * that item views are added and removed with their items and that updates change mod_date. They
 * also check that pending deletes are listed per account, that views exist or are made on demand,
 * that cursors have the expected columns, and how task tags are kept. setUp initializes Util
 * against the Robolectric application and adds one account, whose id _acct the tests pass to the
 * adapters. viewRows counts rows with a raw query, so counting never creates the row being
 * checked.
 */
package com.quatevio.android.utl;

import static org.junit.Assert.*;

import android.database.Cursor;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The database rules the screens rest on. */
@RunWith(AppTestRunner.class)
public class DatabaseTest {
	private long _acct;

	@Before
	public void setUp() {
		// Runs first because the adapters below all use Util.dbHelper.
		Util.appInit(RuntimeEnvironment.getApplication());
		UTLAccount a = new UTLAccount();
		a.name = "Home";
		_acct = new AccountsDbAdapter().addAccount(a);
	}

	/** Number of views rows for the key, read without getView (which would create one). */
	private int viewRows(String topLevel, String viewName) {
		Cursor c = Util.dbHelper.getWritableDatabase().rawQuery(
			"select _id from views where top_level=? and view_name=?", new String[] { topLevel, viewName });
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void addingAnItemCreatesItsViewRowAndDeletingRemovesIt() {
		long f = new FoldersDbAdapter().addFolder(-1, _acct, "Work", false);
		long c = new ContextsDbAdapter().addContext(-1, _acct, "Phone");
		long g = new GoalsDbAdapter().addGoal(-1, _acct, "Learn", false, 0, 2);
		UTLLocation loc = new UTLLocation();
		loc.title = "Shop";
		long l = new LocationsDbAdapter().addLocation(loc);
		assertEquals(l, loc._id);
		// An item's view row is keyed by its table name and its id as text: folder 5 gives
		// ("folders", "5").
		String[][] keys = { { "folders", "" + f }, { "contexts", "" + c }, { "goals", "" + g }, { "locations", "" + l } };
		for (String[] k : keys)
			assertEquals(k[0], 1, viewRows(k[0], k[1]));

		assertTrue(new FoldersDbAdapter().deleteFolder(f));
		assertTrue(new ContextsDbAdapter().deleteContext(c));
		assertTrue(new GoalsDbAdapter().deleteGoal(g));
		assertTrue(new LocationsDbAdapter().deleteLocation(l));
		for (String[] k : keys)
			assertEquals(k[0], 0, viewRows(k[0], k[1]));
		assertNull(new LocationsDbAdapter().getLocation(l));
		// A second delete of the same folder finds no row and returns false.
		assertFalse(new FoldersDbAdapter().deleteFolder(f));
	}

	@Test
	public void renameAndArchiveChangeTheRowAndItsModDate() {
		FoldersDbAdapter folders = new FoldersDbAdapter();
		long f = folders.addFolder(-1, _acct, "Work", false);
		// Setting every mod_date to 1 means any update that stamps the current time reads back as
		// greater than 1.
		Util.dbHelper.getWritableDatabase().execSQL("update folders set mod_date=1");
		assertTrue(folders.renameFolder(f, "Job's"));
		Cursor c = folders.getFolder(f);
		assertTrue(c.moveToFirst());
		assertEquals("Job's", Util.cString(c, "title"));
		assertTrue(Util.cLong(c, "mod_date") > 1);
		c.close();
		assertTrue(folders.setArchiveStatus(f, true));
		c = folders.getFoldersByNameNoCase();
		// The only folder was just archived, so the list is expected to be empty.
		assertEquals(0, c.getCount());   // the lists hide archived folders
		c.close();
		// A rename of an id with no row is expected to return false.
		assertFalse(folders.renameFolder(f + 1, "x"));

		GoalsDbAdapter goals = new GoalsDbAdapter();
		long g = goals.addGoal(-1, _acct, "Learn", false, 0, 2);
		// && stops at the first setter that returns false, and the assert then fails.
		assertTrue(goals.renameGoal(g, "Study") && goals.setLevel(g, 1) && goals.setContributes(g, 7));
		c = goals.queryGoals("title='Study' and level=1 and contributes=7", null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void pendingDeletesAreStoredAndListedPerAccount() {
		PendingDeletesDbAdapter pd = new PendingDeletesDbAdapter();
		long id1 = pd.addPendingDelete("folder", 55, _acct);
		// The four-argument form stores an empty string and a remote task list id.
		long id2 = pd.addPendingDelete("folder", "", "list9", _acct);
		// Belongs to another account, so it is left out of the count of 2.
		pd.addPendingDelete("goal", 3, _acct + 1);
		assertTrue(id1 != -1 && id2 != -1);
		Cursor c = pd.getPendingDeletes(_acct);
		assertEquals(2, c.getCount());
		// Reads the rows in insertion order: first the td_id entry, then the remote list entry.
		c.moveToFirst();
		assertEquals("folder", Util.cString(c, "type"));
		assertEquals(55, Util.cLong(c, "td_id"));
		c.moveToNext();
		assertEquals("list9", Util.cString(c, "remote_tasklist_id"));
		c.close();
		assertTrue(pd.deletePendingDelete(id1));
		c = pd.getPendingDeletes(_acct);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void viewRowsExistForBuiltInsAndAreMadeOnDemand() {
		for (String b : UTLDbHelper.BUILT_IN_VIEWS)
			assertEquals(b, 1, viewRows(b, ""));
		ViewsDbAdapter views = new ViewsDbAdapter();
		Cursor c = views.getView("tags", "home");
		assertTrue(c.moveToFirst());
		assertEquals(ViewsDbAdapter.getDefaultSortOrder("tags"), Util.cString(c, "sort_order"));
		assertEquals(DisplayOptions.getDefaultDisplayOptions("tags"), Util.cString(c, "display_options"));
		c.close();
		views.getView("tags", "home").close();
		views.getView("by_status", "3").close();
		// Repeated getView calls return the row made by the first call instead of inserting again.
		assertEquals(1, viewRows("tags", "home"));   // no second row
		assertEquals(1, viewRows("by_status", "3"));
		// "my_views" returns an empty cursor and inserts nothing, as the next line confirms.
		c = views.getView("my_views", "Mine");   // the user's views are never made on demand
		assertEquals(0, c.getCount());
		c.close();
		assertEquals(0, viewRows("my_views", "Mine"));
	}

	@Test
	public void cursorsHaveTheColumnsTheScreensRead() {
		String[][] wanted = {
			new AccountsDbAdapter().getAllAccounts().getColumnNames(), { "_id", "name", "sync_service" },
			new FoldersDbAdapter().getFoldersByOrder().getColumnNames(), { "_id", "title", "account_id", "archived", "td_id", "remote_id" },
			new ContextsDbAdapter().getContextsByNameNoCase().getColumnNames(), { "_id", "title", "account_id", "td_id" },
			new GoalsDbAdapter().getAllGoalsNoCase().getColumnNames(), { "_id", "title", "level", "contributes", "archived" },
			new CurrentTagsDbAdapter().getTagsByUsage().getColumnNames(), { "_id", "name" },
			new ViewsDbAdapter().getViewsByLevel("my_views").getColumnNames(), { "_id", "view_name" },
		};
		// Even entries are a cursor's actual columns and odd entries the columns required.
		// containsAll allows extra columns.
		for (int i = 0; i < wanted.length; i += 2)
			assertTrue(Arrays.toString(wanted[i]), Arrays.asList(wanted[i]).containsAll(Arrays.asList(wanted[i + 1])));
	}

	@Test
	public void tasksKeepTheirTagsUntilDeleted() {
		TasksDbAdapter tasks = new TasksDbAdapter();
		UTLTask t = new UTLTask();
		t.title = "Buy milk";
		assertTrue(tasks.addTask(t) > 0);
		assertTrue(TasksDbAdapter.getLastTaskString().contains("Buy milk"));
		// The blank " " tag is dropped, and the others keep their given order.
		tasks.setTags(t._id, new String[] { "home", " ", "errand" });
		assertArrayEquals(new String[] { "home", "errand" }, tasks.getTags(t._id));
		assertEquals(-1, tasks.getTask(t._id).td_id);
		assertTrue(tasks.deleteTask(t._id));
		assertNull(tasks.getTask(t._id));
		// After the delete, getTags returns an empty array rather than null.
		assertEquals(0, tasks.getTags(t._id).length);
	}
}
