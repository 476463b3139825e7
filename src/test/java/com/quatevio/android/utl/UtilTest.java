/*
 * Robolectric tests, run under AppTestRunner, that check Util's static behaviour after appInit and
 * two pieces of UI. They cover the values getNetworkStatus and getNetworkConfig give for first-run
 * dates passed to setDatabaseConfig, quote doubling in makeSafeForDatabase, entries in the shared
 * Util.logger, the default uncaught exception handler, and the Help activity's command bar. Each
 * test reads results back through Util's static getters, the logger text or Robolectric shadows
 * rather than through return values.
 */
package com.quatevio.android.utl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class UtilTest {
	/**
	 * Milliseconds in one day (86,400,000), used to move the date given to setDatabaseConfig by
	 * whole days.
	 */
	private static final long DAY = 24*60*60*1000L;
	private Context ctx;

	/**
	 * Runs before every test; the handler test relies on appInit having installed a
	 * MyExceptionHandler as the default handler, and the first test relies on it having set an
	 * alarm.
	 */
	@Before public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		Util.appInit(ctx);
	}

	@Test public void trialRunsFourteenDaysThenExpires() {
		// appInit schedules ConfigManager until the server supplied the install date.
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		// With today's date the test expects status 1 and 14 from getNetworkConfig; fifteen days
		// back it expects status 2 and exactly 0, so the count stops at zero rather than going
		// negative.
		Util.setDatabaseConfig(System.currentTimeMillis());
		assertEquals(1, Util.getNetworkStatus());
		assertEquals(14, Util.getNetworkConfig());
		Util.setDatabaseConfig(System.currentTimeMillis() - 15*DAY);
		assertEquals(2, Util.getNetworkStatus());
		assertEquals(0, Util.getNetworkConfig());
		// A first-run date in the future does not extend the trial.
		Util.setDatabaseConfig(System.currentTimeMillis() + 30*DAY);
		assertEquals(2, Util.getNetworkStatus());
		// Setting this flag changes the status from 2 to 3 while the first-run date stays in the
		// future.
		Util.setEnhancedReminders(true);
		assertEquals(3, Util.getNetworkStatus());
	}

	@Test public void makeSafeForDatabaseDoublesQuotes() {
		// Every single quote becomes two, the escape SQL string literals use; other characters
		// pass unchanged.
		assertEquals("Bob''s ''list''", Util.makeSafeForDatabase("Bob's 'list'"));
	}

	@Test public void logGoesToLoggerAndOneTimeEventsOnce() {
		Util.log("hello log");
		// The same event name is logged twice, yet the log must hold it only once.
		Util.logOneTimeEvent(ctx, "home_page", null);
		Util.logOneTimeEvent(ctx, "home_page", null);
		String log = Util.logger.getLogEntries();
		assertTrue(log.contains(": hello log\n"));
		// A split limit of -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of matches even when the log ends with one.
		assertEquals(1, log.split("Event: home_page", -1).length - 1);
	}

	@Test public void exceptionHandlerLogsAndHandsOn() {
		Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(installed instanceof MyExceptionHandler);
		// A one-element array lets the anonymous handler record the throwable, because locals
		// captured by an inner class must be effectively final.
		final Throwable[] passed = new Throwable[1];
		// This recording handler becomes the default before MyExceptionHandler runs, so the test
		// can see that the throwable is handed on to it after logging.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) { passed[0] = e; }
		});
		try {
			RuntimeException boom = new RuntimeException("boom", new IllegalStateException("inner"));
			new MyExceptionHandler(ctx).uncaughtException(Thread.currentThread(), boom);
			assertSame(boom, passed[0]);
			String log = Util.logger.getLogEntries();
			assertTrue(log.contains("An exception has occurred. boom"));
			// The cause's class name must follow "Caused By: " in the log.
			assertTrue(log.contains("Caused By: java.lang.IllegalStateException"));
			// With no earlier handler the trace is printed, as the JVM does without one.
			Thread.setDefaultUncaughtExceptionHandler(null);
			java.io.PrintStream err = System.err;
			java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
			// System.err goes to an autoflushing buffer so the printed trace can be checked; the
			// finally block restores it even if the call throws.
			System.setErr(new java.io.PrintStream(printed, true));
			try {
				new MyExceptionHandler(ctx).uncaughtException(Thread.currentThread(), boom);
			} finally {
				System.setErr(err);
			}
			assertTrue(printed.toString().contains("Exception in thread \"" +
				Thread.currentThread().getName() + "\" java.lang.RuntimeException: boom"));
		} finally {
			// Puts back the handler appInit installed, even after a failed assertion, so the JVM
			// is not left with the recording handler.
			Thread.setDefaultUncaughtExceptionHandler(installed);
		}
	}

	@Test public void helpScreenShowsTextAndItsBarGoesHome() {
		Help help = Robolectric.setupActivity(Help.class);
		assertTrue(help.getString(R.string.Help_Text).length() > 100);
		// The command bar is the first child of the placeholder; the test expects six children,
		// the third of them invisible.
		ViewGroup bar = (ViewGroup) ((ViewGroup) help.findViewById(R.id.command_bar_placeholder)).getChildAt(0);
		assertEquals(6, bar.getChildCount());
		assertEquals(View.INVISIBLE, bar.getChildAt(2).getVisibility());
		// Clicking the first child must start HomePage, read back from Robolectric's record of
		// started activities.
		bar.getChildAt(0).performClick();
		Intent next = shadowOf(help).getNextStartedActivity();
		assertEquals(HomePage.class.getName(), next.getComponent().getClassName());
	}
}
