/*
 * Runs the Synchronizer service against SyncServer, a local HTTP server on a loopback port whose
 * URL is written into the td_server_url preference. After each sync the test checks both sides.
 * ToodledoInterface is called directly to seed or read server data, under a UTLAccount that
 * carries only email and password, while local rows go through the DbAdapters. run() starts one
 * sync command and then blocks on the service's _worker. Tests can therefore alternate local
 * edits, syncs and checks in a fixed order. tearDown stops the server after every test.
 */
package com.quatevio.android.utl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quatevio.android.utl.stubs.SyncServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Toodledo sync against the stand-in server on a loopback port. */
@RunWith(AppTestRunner.class)
public class SyncTest {
	private Application _app;
	/**
	 * One server per test instance; setUp starts it and tearDown stops it.
	 */
	private SyncServer _server = new SyncServer();

	@Before
	public void setUp() throws Exception {
		_app = RuntimeEnvironment.getApplication();
		Util.appInit(_app);
		Util.updatePref("td_server_url", "http://127.0.0.1:" + _server.start(0));
		// The service built here answers binds, so screens that bind to Synchronizer connect to
		// it.
		Synchronizer service = Robolectric.buildService(Synchronizer.class).create().get();
		shadowOf(_app).setComponentNameAndServiceForBindService(new ComponentName(_app, Synchronizer.class),
			service.onBind(null));
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	@Test @Config(shadows = LocationsTest.ProximityShadow.class)
	public void existingAccountSetupDownloadsFoldersAndTasks() throws Exception {
		// remote() creates the server-side account, and the items below are added there before any
		// local account exists.
		UTLAccount other = remote("me@x.example");
		long folderTd = ToodledoInterface.addItem(other, "folders", f("title", "Work")).getLong("id");
		// The location's server id is given to the task so the download also carries a location
		// reminder.
		long libraryTd = ToodledoInterface.addItem(other, "locations", f("title", "Library", "lat", "40.5", "lon",
			"-74")).getLong("id");
		ToodledoInterface.addItem(other, "tasks", f("title", "Report", "folder_id", "" + folderTd, "tags", "a,b",
			"location_id", "" + libraryTd, "location_reminder", "1"));
		// Cleared after seeding so only alerts registered by the sync are counted.
		LocationsTest.ProximityShadow.alerts.clear();

		ToodledoLoginInfo login = Robolectric.buildActivity(ToodledoLoginInfo.class, new Intent(_app,
			ToodledoLoginInfo.class).putExtra("mode", 0).putExtra("td_status", 3).putExtra("sync_mode", 4)
			.putExtra("account_name", "Mine")).setup().get();
		((TextView) login.findViewById(R.id.td_login_email2)).setText("me@x.example");
		((TextView) login.findViewById(R.id.td_login_password2)).setText("pw");
		// Done with email and password starts AccountSetupResult, whose message says sync will run
		// in the background.
		login.findViewById(R.id.td_login_done).performClick();
		AccountSetupResult result = Robolectric.buildActivity(AccountSetupResult.class,
			shadowOf(login).getNextStartedActivity()).setup().get();
		assertEquals(Util.getString(R.string.Synchronization_will_run_in_background), text(result,
			R.id.setup_result_message));

		// Runs the sync command the setup screen started, then idles the looper so the screen's
		// progress text and bar are updated.
		run(startedSync());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Util.getString(R.string.Sync_Successful), text(result, R.id.setup_sync_progress_txt));
		ProgressBar bar = (ProgressBar) result.findViewById(R.id.setup_sync_progress_bar);
		assertEquals(bar.getMax(), bar.getProgress());
		UTLAccount a = new AccountsDbAdapter().getAccount("Mine");
		// The stored account takes the server's user id.
		assertEquals(ToodledoInterface.testUserID, a.td_userid);
		UTLTask t = new TasksDbAdapter().getTask(localID("tasks", "Report"));
		// The task's folder comes back as the local id of the downloaded Work folder, not the
		// server id.
		assertEquals(localID("folders", "Work"), t.folder_id);
		assertEquals("a,b", String.join(",", new TasksDbAdapter().getTags(t._id)));
		// The downloaded task's location reminder is registered.
		assertEquals(1, LocationsTest.ProximityShadow.alerts.size());
		// The recorded alert's first value matches the 40.5 latitude given to Library.
		assertEquals(40.5, (double) LocationsTest.ProximityShadow.alerts.get(0)[0], 0);
	}

	@Test
	public void localAddsAndDeletesReachTheServer() throws Exception {
		UTLAccount other = remote("up@x.example");
		long acct = linkedAccount("up@x.example");
		long folder = new FoldersDbAdapter().addFolder(-1, acct, "Home", false);
		// Single-item sync of the new folder, with item type 3 and operation 1.
		run(new Intent(_app, Synchronizer.class).putExtra("command", "sync_item").putExtra("item_type", 3)
			.putExtra("item_id", folder).putExtra("account_id", acct).putExtra("operation", 1));
		assertEquals("Home", serverTitles(other, "folders"));

		UTLTask t = new UTLTask();
		t.account_id = acct;
		t.title = "Call";
		t.folder_id = folder;
		new TasksDbAdapter().addTask(t);
		// The full sync uploads the task and gives the folder a server id, read back with tdID.
		run(fullSync());
		long folderTd = tdID("folders", folder);
		assertEquals("Call", serverTitles(other, "tasks"));
		// The uploaded task refers to its folder by that server id.
		assertEquals(folderTd, ToodledoInterface.getItems(other, "tasks", 0).getJSONObject(0).getLong("folder_id"));

		// Deleting as the folder list does: a pending delete, then the local row.
		new PendingDeletesDbAdapter().addPendingDelete("folder", folderTd, acct);
		new FoldersDbAdapter().deleteFolder(folder);
		run(fullSync());
		assertEquals("", serverTitles(other, "folders"));
		// The pending-delete row is removed once the deletion has reached the server.
		assertEquals(0, new PendingDeletesDbAdapter().getPendingDeletes(acct).getCount());
	}

	@Test
	public void wrongPasswordShowsItsFailureString() {
		remote("pw@x.example");
		AccountSetupResult result = Robolectric.buildActivity(AccountSetupResult.class, new Intent(_app,
			AccountSetupResult.class).putExtra("td_status", 3).putExtra("sync_mode", 4).putExtra("account_name",
			"X").putExtra("td_email", "pw@x.example").putExtra("td_password", "wrong")).setup().get();
		// The message is the login failure text, two spaces, then the specific reason. The server
		// account's password is pw, so wrong fails.
		assertEquals(Util.getString(R.string.Unable_to_login_to_td) + "  " + Util.getString(R.string.td_fail_login),
			text(result, R.id.setup_result_message));
		// A failed login stores no account.
		assertNull(new AccountsDbAdapter().getAccount("X"));
	}

	@Test
	public void newerChangeWinsAndServerDeletionsComeDown() throws Exception {
		UTLAccount other = remote("m@x.example");
		long[] td = new long[4];
		// Creates server tasks titled A to D, one letter each.
		for (int i = 0; i < 4; i++)
			td[i] = ToodledoInterface.addItem(other, "tasks", f("title", "ABCD".substring(i, i + 1))).getLong("id");
		long acct = linkedAccount("m@x.example");
		run(fullSync());
		// The last_sync taken after the first sync is the reference for the local edit times
		// below.
		long lastSync = new AccountsDbAdapter().getAccount(acct).last_sync;
		for (int i = 0; i < 3; i++)
			ToodledoInterface.editItem(other, "tasks", td[i], f("title", "ABC".substring(i, i + 1) + "-server"));
		ToodledoInterface.deleteItem(other, "tasks", td[3]);
		editLocally(localID("tasks", "B"), "B-local", System.currentTimeMillis() + 60000);  // newer than the server's
		editLocally(localID("tasks", "C"), "C-local", lastSync + 1);                         // older than the server's

		// Per task, the newer side wins. A and C take the server title, B keeps the local one, and
		// D, deleted on the server, is removed locally too.
		run(fullSync());
		assertEquals("A-server,B-local,C-server", localTitles());
		// Both sides end with the same titles.
		assertEquals("A-server,B-local,C-server", serverTitles(other, "tasks"));
	}

	@Test
	public void minimalSyncStartsOnlyWhenDueAndSetsTheAlarm() {
		long acct = linkedAccount("due@x.example");
		UTLAccount a = new AccountsDbAdapter().getAccount(acct);
		// A last sync 30 minutes back is within the interval, so nothing starts yet.
		a.last_sync = System.currentTimeMillis() - 30 * 60000L;
		new AccountsDbAdapter().modifyAccount(a);
		Util.doMinimalSync(_app);  // the default interval is 60 minutes
		assertNull(startedSync());
		// FLAG_NO_CREATE returns null unless a matching broadcast PendingIntent exists, so a
		// non-null result shows the alarm's intent was registered.
		assertNotNull(PendingIntent.getBroadcast(_app, 0, new Intent(_app, Synchronizer.AlarmReceiver.class),
			PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
		// At 20 minutes the 30-minute gap is overdue, so a full_sync starts.
		Util.updatePref("sync_interval", 20);
		Util.doMinimalSync(_app);
		assertEquals("full_sync", startedSync().getStringExtra("command"));
	}

	@Test
	public void taskMovedToAnotherAccountMovesOnTheServer() throws Exception {
		UTLAccount r1 = remote("a1@x.example"), r2 = remote("a2@x.example");
		UTLTask t = new UTLTask();
		t.account_id = linkedAccount("a1@x.example");
		t.title = "Move";
		new TasksDbAdapter().addTask(t);
		linkedAccount("a2@x.example");
		run(fullSync());
		EditTask et = Robolectric.buildActivity(EditTask.class, new Intent(_app, EditTask.class).putExtra("id",
			t._id)).setup().get();
		((Spinner) et.findViewById(R.id.edit_task_account)).setSelection(1);
		// Account selection 1 is a2. The sync_item request the save sent runs first, then a full
		// sync; the task must leave a1's server account and appear under a2.
		run(TasksTest.saveAndSync(et));
		run(fullSync());
		assertEquals("", serverTitles(r1, "tasks"));
		assertEquals("Move", serverTitles(r2, "tasks"));
	}

	/**
	 * createAccount must return 1. The returned object is never stored locally and only carries
	 * the credentials for ToodledoInterface calls.
	 */
	private UTLAccount remote(String email) {
		assertEquals(1, ToodledoInterface.createAccount(email, "pw"));
		UTLAccount a = new UTLAccount();
		a.td_email = email;
		a.td_password = "pw";
		return a;
	}

	/**
	 * A local account with sync service 1 and the same credentials as a remote() account, so its
	 * syncs reach that server account.
	 */
	private long linkedAccount(String email) {
		UTLAccount a = new UTLAccount();
		a.name = email;
		a.sync_service = 1;
		a.td_email = email;
		a.td_password = "pw";
		return new AccountsDbAdapter().addAccount(a);
	}

	/**
	 * Builds an ordered map from alternating keys and values; an odd count throws on the missing
	 * value.
	 */
	private static Map<String, String> f(String... kv) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private Intent fullSync() {
		return new Intent(_app, Synchronizer.class).putExtra("command", "full_sync");
	}

	/**
	 * Skips started service Intents that have no command extra and returns the first one that has
	 * it, or null once none remain.
	 */
	private Intent startedSync() {
		Intent i;
		while ((i = shadowOf(_app).getNextStartedService()) != null && i.getStringExtra("command") == null);
		return i;
	}

	private void run(Intent i) throws Exception {
		Robolectric.buildService(Synchronizer.class, i).create().startCommand(0, 1);
		// An empty task submitted to _worker completes after the work queued before it, provided
		// the worker runs its tasks one at a time in order. The 30-second limit turns a hang into
		// a failure.
		Synchronizer._worker.submit(() -> { }).get(30, TimeUnit.SECONDS);
	}

	private void editLocally(long id, String title, long modDate) {
		UTLTask t = new TasksDbAdapter().getTask(id);
		t.title = title;
		// mod_date is set explicitly so the test decides which side counts as newer.
		t.mod_date = modDate;
		new TasksDbAdapter().modifyTask(t);
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static long localID(String table, String title) {
		return column(table, "_id", "title=?", title);
	}

	private static long tdID(String table, long id) {
		return column(table, "td_id", "_id=?", Long.toString(id));
	}

	/**
	 * Reads one column of the first matching row. A matching row must exist, since the cursor is
	 * read without checking moveToFirst.
	 */
	private static long column(String table, String col, String where, String arg) {
		Cursor c = Util.dbHelper.getReadableDatabase().query(table, new String[] { col }, where,
			new String[] { arg }, null, null, null);
		c.moveToFirst();
		long v = c.getLong(0);
		c.close();
		return v;
	}

	private static String localTitles() {
		// Local task titles ordered by title and joined with commas.
		Cursor c = new TasksDbAdapter().queryTasks(null, "title");
		ArrayList<String> titles = new ArrayList<String>();
		while (c.moveToNext())
			titles.add(Util.cString(c, "title"));
		c.close();
		return String.join(",", titles);
	}

	private static String serverTitles(UTLAccount a, String kind) throws Exception {
		JSONArray items = ToodledoInterface.getItems(a, kind, 0);
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++)
			titles.add(items.getJSONObject(i).getString("title"));
		// Sorted so the result does not depend on the server's order; an empty list gives an empty
		// string.
		Collections.sort(titles);
		return String.join(",", titles);
	}
}
