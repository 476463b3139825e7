/*
 * Holds process-wide state and helpers. appInit must run first, because it sets the application
 * context, preferences, database helper, logger and date/time formats that the other methods read
 * through static fields. It also schedules a daily ConfigManager service until the server-date
 * flag is set, and installs the crash handler. The other methods are helpers for views, spinners,
 * cursors and prefs. There is also the trial state kept in three prefs, location reminders through
 * LocationManager, and sync scheduling through AlarmManager and Synchronizer.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

/** Static helpers shared by all screens: settings, database, logging, resources, fonts,
 *  spinners, cursors, date strings and the trial / licence state. */
public class Util {
	public static final String TAG = "UTL";

	public static final boolean IS_AMAZON = false;

	/**
	 * These stay null until appInit runs; getString, the updatePref methods and the database
	 * helpers need them set.
	 */
	public static SharedPreferences settings;
	public static UTLDbHelper dbHelper;
	public static Logger logger;
	/** The application context, for getString() and friends. */
	public static Context context;

	// Colours for text on the dark theme.
	public static final int TEXT_COLOR_ON_BLACK = 0xFFDDDDDD;
	public static final int BLUE_ON_BLACK = 0xFF66AAFF;

	public static final int MAX_FOLDER_TITLE_LENGTH = 64;
	public static final int MAX_CONTEXT_TITLE_LENGTH = 64;
	public static final int MAX_GOAL_TITLE_LENGTH = 64;

	// Bounds (sp) for the zoomed font sizes; prefs min_font_size / max_font_size.
	public static final int DEFAULT_MIN_FONT_SIZE = 10;
	public static final int DEFAULT_MAX_FONT_SIZE = 30;

	/** Date format codes. Position k > 0 of R.array.date_formats is code k; position 0 follows
	 *  the system. */
	public static final int DATE_FORMAT_MDY = 1;  // M/d/yyyy
	public static final int DATE_FORMAT_DMY = 2;  // d/M/yyyy
	public static final int DATE_FORMAT_YMD = 3;  // yyyy-MM-dd
	/**
	 * Holds the default until appInit reads date_format, where 0 means follow the system.
	 */
	public static int currentDateFormat = DATE_FORMAT_MDY;
	/** DateTimePrefs.TIME_PREF_12H or TIME_PREF_24H. */
	public static int currentTimeFormat = DateTimePrefs.TIME_PREF_12H;

	/** The user's primary account name, sent to the servers. No account lookup here. */
	public static String primaryAccountName = "";

	// Trial / licence storage (prefs).
	private static final String PREF_FIRST_RUN = "general_config1";       // long, ms; 0 = unset
	private static final String PREF_DATE_FROM_SERVER = "general_config2"; // boolean
	private static final String PREF_LICENSED = "general_config3";        // boolean
	public static final int TRIAL_DAYS = 14;
	/**
	 * One day in ms; trial days are counted as whole 24-hour spans since the first-run time.
	 */
	private static final long DAY_MS = 24*60*60*1000L;

	/** Call first in every onCreate / onHandleIntent. Repeat calls are cheap. */
	public static synchronized void appInit(Context c) {
		// Falls back to c itself when there is no application context.
		Context app = c.getApplicationContext();
		if (app == null) app = c;
		// Setup runs only when the context changes, so a repeat call with the same application
		// skips straight to the handler check.
		if (context != app) {
			context = app;
			settings = app.getSharedPreferences("UTL_Prefs", Context.MODE_PRIVATE);
			dbHelper = new UTLDbHelper(app);
			// Logger creates log_data once per process; a new database in the same process
			// (tests) needs it again.
			dbHelper.getWritableDatabase().execSQL("create table if not exists log_data (" +
				"timestamp integer not null, string text not null);");
			logger = new Logger();
			// A missing or 0 date_format follows the system; any other value is used as a
			// DATE_FORMAT code unchanged.
			int df = settings.getInt("date_format", 0);
			if (df == 0) updateDateFormatFromSystem(app); else currentDateFormat = df;
			int tf = settings.getInt("time_format", 0);
			// Only TIME_PREF_SYSTEM follows the system; any other stored value is used as the
			// format.
			if (tf == DateTimePrefs.TIME_PREF_SYSTEM) updateTimeFormatFromSystem(app);
			else currentTimeFormat = tf;
			// ConfigManager asks the trial server for the install date until it has it.
			if (!settings.getBoolean(PREF_DATE_FROM_SERVER, false)) {
				// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time,
				// so a later appInit replaces this alarm rather than adding one; it first fires a
				// minute from now, then about daily.
				PendingIntent pi = PendingIntent.getService(app, 0, new Intent(app,
					ConfigManager.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
				am.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis()+60000,
					AlarmManager.INTERVAL_DAY, pi);
			}
		}
		// Checked on every call, so a default handler installed by other code is replaced by a new
		// MyExceptionHandler.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new MyExceptionHandler(app));
	}

	/** Writes to logcat and to the debug log in the database. Safe from any thread. */
	public static synchronized void log(String s) {
		Log.d(TAG, s);
		// Before appInit only logcat receives the line.
		if (logger != null) logger.log(s);
	}

	public static String getString(int resId) {
		return context.getString(resId);
	}

	public static void popup(final Context c, final String msg) {
		// Toasts must be shown on the main thread, so from any other thread the toast is posted to
		// the main Looper.
		if (Looper.myLooper() == Looper.getMainLooper())
			Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
		else
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() { Toast.makeText(c, msg, Toast.LENGTH_SHORT).show(); }
			});
	}

	public static void popup(Context c, int resId) {
		popup(c, c.getString(resId));
	}

	/** A long toast with a title line. */
	public static void longerPopup(Context c, String title, String msg) {
		Toast.makeText(c, title + "\n" + msg, Toast.LENGTH_LONG).show();
	}

	/** Applies the theme pref (0 light, 1 dark). Call before setContentView. */
	public static void setTheme(Activity a) {
		// Any theme value other than 1 gives the light theme.
		a.setTheme(settings.getInt("theme", 0) == 1 ? android.R.style.Theme_Black :
			android.R.style.Theme_Light);
	}

	/** Zooms a view's text by the font_size pref, within min_font_size..max_font_size (sp). */
	public static void setFontSize(TextView tv) {
		if (tv == null) return;
		// Unknown names, medium included, keep zoom 1.
		String size = settings.getString("font_size", "medium").toLowerCase();
		float zoom = 1f;
		if (size.equals("tiny")) zoom = 0.7f;
		else if (size.equals("small")) zoom = 0.85f;
		else if (size.equals("large")) zoom = 1.2f;
		else if (size.equals("huge")) zoom = 1.45f;
		// getTextSize is in pixels; dividing by scaledDensity gives sp before zooming. For
		// example, 16 sp at large becomes 19.2 sp, and 28 sp at huge becomes 40.6, cut to 30 by
		// the default maximum.
		float sp = tv.getTextSize() / tv.getResources().getDisplayMetrics().scaledDensity * zoom;
		// The minimum is applied before the maximum, so if min_font_size exceeds max_font_size the
		// maximum wins.
		sp = Math.max(sp, settings.getInt("min_font_size", DEFAULT_MIN_FONT_SIZE));
		sp = Math.min(sp, settings.getInt("max_font_size", DEFAULT_MAX_FONT_SIZE));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
	}

	public static void setFontSize(Activity a, int[] viewIDs) {
		if (viewIDs == null) return;
		for (int id : viewIDs) {
			View v = a.findViewById(id);
			if (v instanceof TextView) setFontSize((TextView) v);
		}
	}

	public static void setTextColor(Activity a, int color, int[] viewIDs) {
		for (int id : viewIDs) {
			View v = a.findViewById(id);
			if (v instanceof TextView) ((TextView) v).setTextColor(color);
		}
	}

	public static long cLong(Cursor c, String col) {
		// Reads the cursor's current row, so it must already be positioned on one.
		return c.getLong(c.getColumnIndex(col));
	}

	public static int cInt(Cursor c, String col) {
		return c.getInt(c.getColumnIndex(col));
	}

	/** Never null. */
	public static String cString(Cursor c, String col) {
		String s = c.getString(c.getColumnIndex(col));
		return s == null ? "" : s;
	}

	/** Attaches an empty, growable String adapter to the spinner and returns it. */
	public static ArrayAdapter<String> initSpinner(Activity a, int spinnerID) {
		// Backed by a fresh ArrayList so add() works; an adapter built over a fixed array throws
		// on add.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(a,
			android.R.layout.simple_spinner_item, new ArrayList<String>());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) a.findViewById(spinnerID)).setAdapter(adapter);
		return adapter;
	}

	/** Fills the spinner from a string-array resource. */
	public static ArrayAdapter<String> initSpinner(Activity a, int spinnerID, int arrayID) {
		ArrayAdapter<String> adapter = initSpinner(a, spinnerID);
		for (String s : a.getResources().getStringArray(arrayID)) adapter.add(s);
		return adapter;
	}

	/** Selects the spinner item whose text equals text (no change if none does). */
	public static void setSpinnerSelection(Activity a, int spinnerID, String text) {
		Spinner s = (Spinner) a.findViewById(spinnerID);
		// Items are compared through String.valueOf, so non-String items match by toString; the
		// first match wins.
		for (int i = 0; i < s.getCount(); i++) {
			if (String.valueOf(s.getItemAtPosition(i)).equals(text)) {
				s.setSelection(i);
				return;
			}
		}
	}

	public static void updatePref(String key, String value) {
		// commit writes synchronously, so the value is stored when the call returns.
		settings.edit().putString(key, value).commit();
	}

	public static void updatePref(String key, int value) {
		settings.edit().putInt(key, value).commit();
	}

	public static void updatePref(String key, long value) {
		settings.edit().putLong(key, value).commit();
	}

	public static void updatePref(String key, boolean value) {
		settings.edit().putBoolean(key, value).commit();
	}

	/** Escapes text for a single-quoted SQL literal. */
	public static String makeSafeForDatabase(String s) {
		// Only doubles single quotes, so it's becomes it''s; the result belongs inside '...'.
		return s.replace("'", "''");
	}

	public static void limitNumChars(EditText e, int max) {
		// Replaces any filters the field already had with this single length limit.
		e.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
	}

	/** Saves the text of the listed TextViews (Buttons, EditTexts). */
	public static void saveInstanceState(Activity a, int[] viewIDs, Bundle b) {
		for (int id : viewIDs) {
			View v = a.findViewById(id);
			// The key is view_text_ plus the view ID, so restoreInstanceState must get the same
			// IDs.
			if (v instanceof TextView) b.putString("view_text_" + id, ((TextView) v).getText().toString());
		}
	}

	public static void restoreInstanceState(Activity a, int[] viewIDs, Bundle b) {
		for (int id : viewIDs) {
			View v = a.findViewById(id);
			// Views whose key is absent keep their current text.
			if (v instanceof TextView && b.containsKey("view_text_" + id))
				((TextView) v).setText(b.getString("view_text_" + id));
		}
	}

	public static String[] iteratorToStringArray(Iterator<String> it, int size) {
		String[] result = new String[size];
		// Stops at size or at the iterator's end; unfilled slots stay null here and 0 in the long
		// version.
		for (int i = 0; i < size && it.hasNext(); i++) result[i] = it.next();
		return result;
	}

	public static long[] iteratorToLongArray(Iterator<Long> it, int size) {
		long[] result = new long[size];
		for (int i = 0; i < size && it.hasNext(); i++) result[i] = it.next();
		return result;
	}

	/** The column of every row. Rewinds first and leaves the cursor open. */
	public static long[] cursorToLongArray(Cursor c, String col) {
		long[] result = new long[c.getCount()];
		// Position -1 is before the first row, so moveToNext visits every row whatever the
		// cursor's earlier position.
		c.moveToPosition(-1);
		for (int i = 0; c.moveToNext(); i++) result[i] = cLong(c, col);
		return result;
	}

	/** The column of every row. Rewinds first and leaves the cursor open. */
	public static String[] cursorToStringArray(Cursor c, String col) {
		String[] result = new String[c.getCount()];
		c.moveToPosition(-1);
		for (int i = 0; c.moveToNext(); i++) result[i] = cString(c, col);
		return result;
	}

	/** True if regex is found in text. */
	public static boolean regularExpressionMatch(String text, String regex) {
		// The pattern is compiled on every call; find() matches anywhere in text, so whole-text
		// matching needs anchors. A malformed regex throws PatternSyntaxException.
		return Pattern.compile(regex).matcher(text).find();
	}

	/** Never null; "" when unknown. */
	public static String getAndroidID() {
		if (context == null) return "";
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	// Date and time strings, by currentDateFormat / currentTimeFormat.

	public static void updateDateFormatFromSystem(Context c) {
		// Only the first field of the locale's date order picks the code: d-M-y gives DMY, y-M-d
		// gives YMD, and anything else gives MDY.
		char[] order = DateFormat.getDateFormatOrder(c);
		if (order[0] == 'd') currentDateFormat = DATE_FORMAT_DMY;
		else if (order[0] == 'y') currentDateFormat = DATE_FORMAT_YMD;
		else currentDateFormat = DATE_FORMAT_MDY;
	}

	public static void updateTimeFormatFromSystem(Context c) {
		currentTimeFormat = DateFormat.is24HourFormat(c) ? DateTimePrefs.TIME_PREF_24H :
			DateTimePrefs.TIME_PREF_12H;
	}

	public static String getDateString(long millis) {
		String pattern = "M/d/yyyy";
		if (currentDateFormat == DATE_FORMAT_DMY) pattern = "d/M/yyyy";
		else if (currentDateFormat == DATE_FORMAT_YMD) pattern = "yyyy-MM-dd";
		// Builds a new formatter per call, in the default locale and time zone.
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static String getTimeString(long millis) {
		// 15:05 reads 15:05 in 24-hour mode and 3:05 PM otherwise.
		String pattern = currentTimeFormat == DateTimePrefs.TIME_PREF_24H ? "HH:mm" : "h:mm a";
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	public static String getDateTimeString(long millis) {
		return getDateString(millis) + " " + getTimeString(millis);
	}

	// Events: there is no analytics service; events go into the debug log.

	/** Logs the event once per install. */
	public static void logOneTimeEvent(Context c, String event, String extra) {
		// Once the flag is stored, later calls for the same event name return here.
		String key = "event_logged_" + event;
		if (settings.getBoolean(key, false)) return;
		updatePref(key, true);
		logEvent(c, event, extra);
	}

	public static void logEvent(Context c, String event, String extra) {
		// extra is appended in parentheses only when it is non-null.
		log("Event: " + event + (extra != null ? " (" + extra + ")" : ""));
	}

	// Trial and licence. The licensed flag is set only by a licence server's reply.

	/** 1 = trial running, 2 = trial expired, 3 = licensed. */
	public static int getNetworkStatus() {
		// The licensed pref wins outright. Otherwise a stored date more than a day ahead of the
		// clock gives 2, and any days left give 1; for example, a first run 20 days ago leaves 0
		// days, so 2.
		if (settings.getBoolean(PREF_LICENSED, false)) return 3;
		long first = getDatabaseConfig();
		// A first-run date in the future cannot lengthen the trial.
		if (first > System.currentTimeMillis() + DAY_MS) return 2;
		return getNetworkConfig() > 0 ? 1 : 2;
	}

	/** Days left in the 14-day trial (0..14). */
	public static long getNetworkConfig() {
		// An unset date gives the full 14. Days are whole elapsed spans, so 3.5 days after the
		// first run gives 11 and 20 days gives 0 after the clamp. A date in the future makes
		// daysUsed negative, and the clamp caps the result at 14.
		long first = getDatabaseConfig();
		if (first == 0) return TRIAL_DAYS;
		long daysUsed = (System.currentTimeMillis() - first) / DAY_MS;
		return Math.max(0, Math.min(TRIAL_DAYS, TRIAL_DAYS - daysUsed));
	}

	/** First-run / install date, ms; 0 = not set. */
	public static long getDatabaseConfig() {
		return settings.getLong(PREF_FIRST_RUN, 0);
	}

	public static void setDatabaseConfig(long millis) {
		updatePref(PREF_FIRST_RUN, millis);
	}

	/** Records that the install date came from the server. */
	public static void setDbConfigStatus(boolean fromServer) {
		// While this is false, every appInit schedules the ConfigManager alarm again.
		updatePref(PREF_DATE_FROM_SERVER, fromServer);
	}

	/** The licensed flag. Only a licence server's "success: " reply sets it true. */
	public static void setEnhancedReminders(boolean licensed) {
		updatePref(PREF_LICENSED, licensed);
	}

	public static void openMarketForPurchase(Activity a) {
		// The market: scheme opens this package's store page; when no app handles it, a toast is
		// shown instead.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + a.getPackageName()));
		try {
			a.startActivity(i);
		}
		catch (ActivityNotFoundException e) {
			popup(a, R.string.Market_Not_Installed);
		}
	}

	public static int getNumTasksForView(long viewID) {
		// Runs the view's full query only to count its rows, then closes the cursor.
		Cursor c = new TasksDbAdapter().queryTasksForView(viewID);
		int n = c.getCount();
		c.close();
		return n;
	}

	public static void updateWidgets() {
		// Does nothing before appInit.
		if (context != null) TaskListWidgetBase.updateAll(context);
	}

	/** (Re)registers the proximity alert of a task with a location reminder, radius pref
	 *  loc_alarm_radius (meters). The PendingIntent (request code = task _id) is removed first, so
	 *  the new alert replaces any earlier one; a task without a reminder just loses it. */
	public static void scheduleLocationReminder(UTLTask task) {
		android.location.LocationManager lm = (android.location.LocationManager) context.
			getSystemService(Context.LOCATION_SERVICE);
		// FLAG_MUTABLE lets LocationManager add its entering/leaving extra to the intent when the
		// alert fires.
		PendingIntent pi = PendingIntent.getBroadcast(context, (int) task._id, new Intent(context,
			LocationReminderReceiver.class).putExtra("task_id", task._id),
			PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		// A location_id of 0 or below means the task has no location.
		UTLLocation loc = task.location_id > 0 ? new LocationsDbAdapter().getLocation(task.location_id) : null;
		try {
			// Removal comes first, so a completed task or a switched-off reminder loses its old
			// alert.
			lm.removeProximityAlert(pi);
			if (loc != null && task.completed == 0 && task.location_reminder == 1)
				lm.addProximityAlert(loc.lat, loc.lon, settings.getInt("loc_alarm_radius", 200), -1, pi);
		} catch (SecurityException e) {
			log("No location permission for the reminder of task " + task._id);
		}
	}

	/** Reregisters the reminders of the tasks at this location, after it changed. */
	public static void scheduleLocationReminders(long locationID) {
		TasksDbAdapter tasksDB = new TasksDbAdapter();
		// Every task at the location is handled, including completed ones, whose alerts are
		// removed.
		Cursor c = tasksDB.queryTasks("location_id=?", new String[] { Long.toString(locationID) }, null);
		while (c.moveToNext()) scheduleLocationReminder(tasksDB.getUTLTask(c));
		c.close();
	}

	/** True if location beats currentBestLocation (null: true): a fix over two minutes newer
	 *  wins and one over two minutes older loses; otherwise the more accurate wins, or the newer
	 *  one unless it is less accurate (by at most 200 m, and from the same provider). */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (currentBestLocation == null) return true;
		// Accuracy is a radius in meters, so a smaller value is better. For example, a fix 30 s
		// newer and 50 m less accurate wins when it comes from the same provider and loses when it
		// comes from another.
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > 120000) return true;
		if (timeDelta < -120000) return false;
		float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
		if (accuracyDelta < 0) return true;
		if (timeDelta <= 0) return false;
		return accuracyDelta == 0 || (accuracyDelta <= 200 && location.getProvider() != null &&
			location.getProvider().equals(currentBestLocation.getProvider()));
	}

	/** Starts a full sync without progress when a Toodledo account's last sync is older than
	 *  sync_interval minutes (0 = auto-sync off), and sets the auto-sync alarm if it is missing. */
	public static void doMinimalSync(Context c) {
		// sync_interval defaults to 60 minutes; zero or less returns before any alarm or query.
		int interval = settings.getInt("sync_interval", 60);
		if (interval <= 0)
			return;
		// FLAG_NO_CREATE returns null when no matching PendingIntent exists, which is taken to
		// mean the alarm is gone.
		if (syncAlarmIntent(PendingIntent.FLAG_NO_CREATE) == null)
			refreshSystemAlarms();
		// The cutoff is now minus the interval, so with 60 minutes any Toodledo account last
		// synced over an hour ago makes a sync due; the long multiplier keeps large intervals from
		// overflowing.
		Cursor cu = dbHelper.getWritableDatabase().query("accounts", new String[] { "_id" },
			"sync_service=1 and last_sync<?", new String[] { Long.toString(System.currentTimeMillis() -
			interval * 60000L) }, null, null, null);
		boolean due = cu.getCount() > 0;
		cu.close();
		// One full_sync command serves every due account, and none is started while Synchronizer
		// reports a sync in progress.
		if (due && !Synchronizer.isSyncing())
			c.startService(new Intent(c, Synchronizer.class).putExtra("command", "full_sync"));
	}

	/** Sets the auto-sync alarm every sync_interval minutes, or cancels it at 0. */
	public static void refreshSystemAlarms() {
		int interval = settings.getInt("sync_interval", 60);
		PendingIntent pi = syncAlarmIntent(PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so an alarm that falls due while it sleeps
		// fires when it next wakes; the first one is one interval from now.
		if (interval > 0)
			am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, android.os.SystemClock.elapsedRealtime() +
				interval * 60000L, interval * 60000L, pi);
		else
			am.cancel(pi);
	}

	private static PendingIntent syncAlarmIntent(int flags) {
		// Request code 0 and the same receiver intent give one shared PendingIntent, so setting,
		// cancelling and the FLAG_NO_CREATE check all refer to the same alarm.
		return PendingIntent.getBroadcast(context, 0, new Intent(context, Synchronizer.AlarmReceiver.class),
			flags | PendingIntent.FLAG_IMMUTABLE);
	}
}
