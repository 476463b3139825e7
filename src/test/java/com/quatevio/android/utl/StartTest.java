/*
 * Exercises app start-up and account setup through Robolectric. Launching main routes to setup,
 * the trial-expired screen, the large-screen notice or the chosen startup screen. The setup,
 * preference and account screens write their choices into Util.settings and the accounts table.
 * AsyncTasks run inline and the sync service is bound to a real Synchronizer, so background counts
 * and server calls finish inside the test. Each test follows one path: it starts a screen, clicks
 * views, takes the next started Intent with next() and starts that Intent as the following screen.
 */
package com.quatevio.android.utl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class StartTest {
	/**
	 * Milliseconds in one day; the trial and purge ages below are multiples of it.
	 */
	private static final long DAY = 24*60*60*1000L;
	private Context ctx;

	@Before public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Util.appInit(ctx);
		// Every AsyncTask runs on the calling thread instead of a pool, so its result is in place
		// when execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Binding to Synchronizer returns the binder of a service built here, so screens that bind
		// to it connect inside the test.
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(new ComponentName(ctx,
			Synchronizer.class), Robolectric.buildService(Synchronizer.class).create().get().onBind(null));
	}

	/**
	 * Starts whatever activity the Intent's component names, resolved by reflection, and takes it
	 * through setup() (create, start, resume, visible). The Intent must carry an explicit
	 * component.
	 */
	private static Activity start(Intent i) throws Exception {
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
			.asSubclass(Activity.class), i).setup().get();
	}

	/**
	 * Takes the next started Intent and checks its target class. If nothing was started the Intent
	 * is null and the call throws instead of reporting a failed assert.
	 */
	private static Intent next(Activity a, Class<?> expected) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	private Activity launchMain() throws Exception {
		return start(new Intent(ctx, main.class));
	}

	/**
	 * Stores an account directly with only the name and sync service set, and returns its row id.
	 */
	private long addAccount(String name, int syncService) {
		UTLAccount a = new UTLAccount();
		a.name = name;
		a.sync_service = syncService;
		return new AccountsDbAdapter().addAccount(a);
	}

	/** Runs the main looper until the view shows text (background counts / network replies). */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// At most 200 rounds of idling the main looper and sleeping 50 ms, about ten seconds,
		// before the final assert reports a timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test public void firstRunSetsDateAndOpensBeginSetup() throws Exception {
		Activity m = launchMain();
		// On a fresh database main finishes at once, having recorded a positive date in the
		// database config, and hands over to BeginSetup.
		assertTrue(m.isFinishing());
		assertTrue(Util.getDatabaseConfig() > 0);
		next(m, BeginSetup.class);
	}

	@Test public void noSyncAccountSetupEndsAtHomePageWithCounts() throws Exception {
		Activity setup = start(next(launchMain(), BeginSetup.class));
		// The first click has no name entered, so it must toast and start nothing.
		setup.findViewById(R.id.begin_setup_no_sync).performClick();
		assertEquals(ctx.getString(R.string.Account_Name_Required), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(setup).getNextStartedActivity());

		((EditText) setup.findViewById(R.id.begin_setup_name)).setText("Home");
		setup.findViewById(R.id.begin_setup_no_sync).performClick();
		Activity result = start(next(setup, AccountSetupResult.class));
		UTLAccount a = new AccountsDbAdapter().getAccount("Home");
		// The no-sync path stores the account with sync_service 0.
		assertEquals(0, a.sync_service);
		result.findViewById(R.id.setup_result_continue).performClick();
		Activity presets = start(next(result, ChooseTdPresetFieldsFunctions.class));
		presets.findViewById(R.id.preset_functions_keep_it_simple).performClick();
		// Keep it simple turns tags off, which later hides the tags row on the home page.
		assertFalse(Util.settings.getBoolean("tags_enabled", true));

		UTLTask t = new UTLTask();
		t.account_id = a._id;
		t.title = "Buy milk";
		// The task is stored before HomePage starts, so its all-tasks count should read 1.
		new TasksDbAdapter().addTask(t);
		final Activity home = start(next(presets, HomePage.class));
		assertTrue(presets.isFinishing());  // Back on the home page does not return to setup
		final TextView count = (TextView) home.findViewById(R.id.home_all_tasks_count);
		// The count view turns visible only when its background count is done, so the test waits
		// for that before reading the text.
		waitFor(() -> count.getVisibility() == View.VISIBLE);
		assertEquals("1", count.getText().toString());
		assertEquals(View.GONE, home.findViewById(R.id.home_tags).getVisibility());
	}

	@Test public void expiredTrialShowsConfigInvalidAndRefusesRegCode() throws Exception {
		// A recorded date 15 days back counts as an expired trial, so main routes to
		// ConfigInvalid.
		Util.setDatabaseConfig(System.currentTimeMillis() - 15*DAY);
		ConfigInvalid ci = (ConfigInvalid) start(next(launchMain(), ConfigInvalid.class));
		ci.findViewById(R.id.trial_expired_recheck_license_button).performClick();
		assertEquals(ctx.getString(R.string.No_Purchase_Detected), ShadowToast.getTextOfLatestToast());

		// Context item 2 opens the dialog whose text field takes the registration code.
		ci.onContextItemSelected(new RoboMenuItem(2));
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText("ABCD-1234");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String err = ctx.getString(R.string.Could_Not_Contact_Server_);
		// The toast may carry more text after the could-not-contact message, hence the startsWith
		// check.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(err));
		// After the failed contact the network status reads 2, and the screen stays open.
		assertEquals(2, Util.getNetworkStatus());
		assertFalse(ci.isFinishing());
	}

	@Test public void prefsMainRowsChangeTheirKeys() throws Exception {
		addAccount("Home", 2);
		Activity p = start(new Intent(ctx, PrefsMain.class));
		p.findViewById(R.id.prefs_main_startup_screen).performClick();
		// clickOnItem(1) picks the second choice of each list dialog; for the startup screen that
		// choice stores all_tasks.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("all_tasks", Util.settings.getString("startup_screen", ""));

		p.findViewById(R.id.prefs_main_completed_tasks).performClick();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText("30");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The number is taken when the positive button is pressed, and the looper is run before
		// checking that 30 was stored.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, Util.settings.getInt("purge_completed", 0));

		p.findViewById(R.id.prefs_main_theme).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(1, Util.settings.getInt("theme", 0));
		p.findViewById(R.id.prefs_main_disable_task_counts).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		assertEquals(1, Util.settings.getInt("disable_task_counts", 0));

		// An account of sync service 2 exists: the fields row still opens the presets screen.
		p.findViewById(R.id.prefs_main_fields).performClick();
		next(p, ChooseTdPresetFieldsFunctions.class);
	}

	@Test public void fontAndDateSettingsTakeEffectInUtil() throws Exception {
		// The controller is kept so the screen can be paused before its settings are checked.
		org.robolectric.android.controller.ActivityController<FontSize> fc = Robolectric.buildActivity(FontSize.class).setup();
		((android.widget.Spinner) fc.get().findViewById(R.id.font_size_zoom_spinner)).setSelection(4);  // Huge
		((EditText) fc.get().findViewById(R.id.font_size_max_edit)).setText("25");
		// Pausing the screen is expected to store the zoom and the maximum before Util.setFontSize
		// reads them.
		fc.pause();
		TextView tv = new TextView(ctx);
		tv.setTextSize(20);
		Util.setFontSize(tv);  // 20 sp zoomed to 29, held at the new maximum
		// getTextSize is in pixels; dividing by scaledDensity gives sp, compared within 0.01.
		assertEquals(25, tv.getTextSize() / ctx.getResources().getDisplayMetrics().scaledDensity, 0.01);

		Activity dt = start(new Intent(ctx, DateTimePrefs.class));
		shadowOf(Looper.getMainLooper()).idle();
		((android.widget.Spinner) dt.findViewById(R.id.date_prefs_date_format_spinner)).setSelection(3);
		((android.widget.Spinner) dt.findViewById(R.id.date_prefs_time_format_spinner)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		// Calendar months count from zero, so month 11 here is December, the 12 in the expected
		// string.
		long t = new java.util.GregorianCalendar(2011, 11, 31, 18, 5).getTimeInMillis();
		assertEquals("2011-12-31 18:05", Util.getDateTimeString(t));
	}

	@Test public void accountListOpensAccountOps() throws Exception {
		long local = addAccount("Home", 0);
		Activity list = start(new Intent(ctx, AccountList.class));
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		lv.getAdapter().getView(1, null, lv).performClick();  // row 0 is "Create New Account"
		Intent i = next(list, AccountOps.class);
		// The list passes the account's row id as account_id.
		assertEquals(local, i.getLongExtra("account_id", 0));

		Activity ops = start(i);
		// For a sync_service 0 account the change-login row is hidden, and linking an existing
		// login opens ToodledoLoginInfo in MERGE mode for that same account.
		assertEquals(View.GONE, ops.findViewById(R.id.account_ops_change_login).getVisibility());
		ops.findViewById(R.id.account_ops_link_existing).performClick();
		Intent login = next(ops, ToodledoLoginInfo.class);
		assertEquals(ToodledoLoginInfo.MERGE, login.getIntExtra("sync_mode", 0));
		assertEquals(local, login.getLongExtra("account_id", 0));
	}

	@Test public void accountOpsSavesChangedToodledoLogin() throws Exception {
		long id = addAccount("Work", 1);
		Activity ops = start(new Intent(ctx, AccountOps.class).putExtra("account_id", id));
		// For a sync_service 1 account it is the link row that is hidden.
		assertEquals(View.GONE, ops.findViewById(R.id.account_ops_link_existing).getVisibility());
		ops.findViewById(R.id.account_ops_change_login).performClick();
		Intent login = next(ops, ToodledoLoginInfo.class);
		// Feeds back a successful login result. AccountOps must write the returned email and
		// password into the stored account.
		shadowOf(ops).receiveResult(login, Activity.RESULT_OK, new Intent()
			.putExtra("td_email", "me@mail.example").putExtra("td_password", "secret"));
		UTLAccount a = new AccountsDbAdapter().getAccount(id);
		assertEquals("me@mail.example", a.td_email);
		assertEquals("secret", a.td_password);
	}

	@Test public void startupScreenChoiceAndPurge() throws Exception {
		long id = addAccount("Home", 0);
		TasksDbAdapter tasks = new TasksDbAdapter();
		UTLTask old = new UTLTask(), recent = new UTLTask();
		// Both tasks are completed. Only their completion ages differ: 40 and 10 days, on either
		// side of the 30-day purge setting.
		old.account_id = recent.account_id = id;
		old.completed = recent.completed = 1;
		old.completion_date = System.currentTimeMillis() - 40*DAY;
		recent.completion_date = System.currentTimeMillis() - 10*DAY;
		tasks.addTask(old);
		tasks.addTask(recent);
		Util.updatePref("purge_completed", 30);

		// Launching main with purge_completed at 30 deletes the task completed 40 days ago and
		// keeps the one from 10 days ago.
		next(launchMain(), HomePage.class);
		assertNull(tasks.getTask(old._id));
		assertNotNull(tasks.getTask(recent._id));

		Util.updatePref("startup_screen", "hotlist");
		// A hotlist startup screen opens TaskList with top_level hotlist and the localized Hotlist
		// title.
		Intent i = next(launchMain(), TaskList.class);
		assertEquals("hotlist", i.getStringExtra("top_level"));
		assertEquals(ctx.getString(R.string.Hotlist), i.getStringExtra("title"));
		Util.updatePref("startup_screen", "folders");
		next(launchMain(), FolderList.class);
	}

	/**
	 * The xlarge qualifier makes main show LargeScreenDetected until large_screen_msg_override is
	 * set.
	 */
	@Test @Config(qualifiers = "xlarge")
	public void largeScreenMessageUntilDismissed() throws Exception {
		addAccount("Home", 0);
		next(launchMain(), LargeScreenDetected.class);
		Util.updatePref("large_screen_msg_override", true);
		next(launchMain(), HomePage.class);
	}

	@Test public void homePageHidesDisabledRowsAndShowsDaysLeft() throws Exception {
		addAccount("Home", 0);
		// With the recorded date three days back, the trial line must contain 11.
		Util.setDatabaseConfig(System.currentTimeMillis() - 3*DAY);
		Util.updatePref("folders_enabled", false);
		Util.updatePref("due_date_enabled", false);
		// The controller is kept so the same screen can be paused and resumed below.
		org.robolectric.android.controller.ActivityController<HomePage> c =
			Robolectric.buildActivity(HomePage.class).setup();
		Activity home = c.get();
		// Disabling folders and due dates hides the folders and overdue rows, while contexts stay
		// visible.
		assertEquals(View.GONE, home.findViewById(R.id.home_folders).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.home_overdue).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_contexts).getVisibility());
		TextView trial = (TextView) home.findViewById(R.id.home_page_trial_msg);
		assertEquals(View.VISIBLE, trial.getVisibility());
		assertTrue(trial.getText().toString().contains("11"));
		// The line follows the days left on every refresh.
		Util.setDatabaseConfig(System.currentTimeMillis() - 4*DAY);
		c.pause().resume();
		// One more day back and the line reads 10 days, so the number drops by one for each day
		// since the recorded date.
		assertTrue(trial.getText().toString().contains("10 days"));
	}

	@Test public void fieldsUsedTogglesKeysAndEndsSetup() throws Exception {
		// With initial_account_setup set, Done ends setup by opening HomePage and finishing this
		// screen.
		Activity f = start(new Intent(ctx, FieldsUsed.class).putExtra("initial_account_setup", true));
		android.view.ViewGroup list = (android.view.ViewGroup) f.findViewById(R.id.fields_used_list);
		list.getChildAt(7).performClick();  // Folders
		assertFalse(Util.settings.getBoolean("folders_enabled", true));
		f.findViewById(R.id.fields_used_done).performClick();
		next(f, HomePage.class);
		assertTrue(f.isFinishing());
	}
}
