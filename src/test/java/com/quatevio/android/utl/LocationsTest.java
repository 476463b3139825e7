/*
 * Tests the locations list with its distances, EditLocation, TaskMap's markers and location
 * reminders. ProximityShadow stands in for Robolectric's LocationManager shadow and records
 * proximity alerts in a static list cleared in setUp, so a test can see what was registered and
 * fire it. Position fixes are fed with simulateLocation, and a reminder is fired by calling its
 * receiver directly with the intent saved in the alert's PendingIntent. The UI helpers come from
 * FoldersContextsGoalsTest by static import.
 */
package com.quatevio.android.utl;

import static com.quatevio.android.utl.FoldersContextsGoalsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;
import com.google.android.maps.MapView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** Jobs J12 locations (list, EditLocation, TaskMap) and J20 location reminders. */
@RunWith(AppTestRunner.class)
@Config(shadows = LocationsTest.ProximityShadow.class)
public class LocationsTest {
	/** Robolectric's LocationManager shadow keeps no proximity alerts: this one records them. */
	@Implements(LocationManager.class)
	public static class ProximityShadow extends ShadowLocationManager {
		/**
		 * Each entry is {lat, lon, radius, PendingIntent}; the expiry is not kept. The list is
		 * static, so it outlives test instances until setUp clears it.
		 */
		static final List<Object[]> alerts = new ArrayList<Object[]>();
		@Implementation protected void addProximityAlert(double lat, double lon, float radius, long exp, PendingIntent pi) {
			alerts.add(new Object[] {lat, lon, radius, pi});
		}
		@Implementation protected void removeProximityAlert(PendingIntent pi) {
			// Removes every alert whose PendingIntent equals the one given, so a removal followed
			// by a new registration for the same task leaves one entry.
			alerts.removeIf(a -> a[3].equals(pi));
		}
	}

	private Context _c;
	private LocationManager _lm;
	private long _acct;

	@Before public void setUp() {
		_c = RuntimeEnvironment.getApplication();
		Util.appInit(_c);
		_lm = (LocationManager) _c.getSystemService(Context.LOCATION_SERVICE);
		ProximityShadow.alerts.clear();
		// Binds Synchronizer to a real service instance, as init in FoldersContextsGoalsTest does.
		shadowOf((Application) _c).setComponentNameAndServiceForBindService(new ComponentName(_c, Synchronizer.class),
			Robolectric.buildService(Synchronizer.class).create().get().onBind(null));
		UTLAccount a = new UTLAccount();
		a.name = "Main";
		a.sync_service = 1;
		_acct = new AccountsDbAdapter().addAccount(a);
	}

	/**
	 * Accuracy 10 m and the current time make this a fresh, accurate fix for isBetterLocation.
	 */
	private Location fix(String provider, double lat, double lon) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private EditLocation addLocation(String title, String lat, String lon) {
		// The action extra 1 opens the form for a new location; the reminder test opens an
		// existing one with 2 and its id.
		EditLocation e = start(EditLocation.class, new Intent(_c, EditLocation.class).putExtra("action", 1));
		((EditText) e.findViewById(R.id.edit_location_title)).setText(title);
		((EditText) e.findViewById(R.id.edit_location_lat)).setText(lat);
		((EditText) e.findViewById(R.id.edit_location_lon)).setText(lon);
		return e;
	}

	/**
	 * Inserts through the adapter alone, so no screen opens and no sync request is started.
	 */
	private long loc(String title, double lat, double lon) {
		UTLLocation l = new UTLLocation();
		l.account_id = _acct;
		l.title = title;
		l.lat = lat;
		l.lon = lon;
		return new LocationsDbAdapter().addLocation(l);
	}

	/** Opens LocationsList, delivers a good GPS fix at (lat, lon) (Robolectric has no network
	 *  provider), returns the row texts. */
	private List<String> listed(double lat, double lon) throws InterruptedException {
		_list = start(LocationsList.class, null);
		Thread.sleep(600);  // a good fix is taken after 500 ms (wall clock)
		shadowOf(_lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, lon));
		idle();
		return rows(_list);
	}
	/**
	 * Holds the last list opened by listed, so a test can keep acting on that screen.
	 */
	private LocationsList _list;

	private static List<String> rows(LocationsList ll) {
		List<String> rows = new ArrayList<String>();
		for (int p = 0; p < ll.getListAdapter().getCount(); p++) {
			android.view.ViewGroup r = (android.view.ViewGroup) ll.getListAdapter().getView(p, null, ll.getListView());
			// Each entry is the title, a colon and the trimmed distance text, e.g. "Office: 0.0 mi
			// N".
			rows.add(text(r, 0) + ": " + text(r, 1).trim());
		}
		return rows;
	}

	@Test public void addTwoLocationsAndListThemWithDistances() throws Exception {
		// A title made only of a space is refused like an empty one.
		EditLocation e = addLocation(" ", "40", "-75");
		save(e);
		assertEquals(str(R.string.Please_enter_a_title), ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());
		((EditText) e.findViewById(R.id.edit_location_title)).setText("Office");
		save(e);
		assertTrue(e.isFinishing());
		// The save starts the service from the Activity, so the request is read there; item_type 6
		// and operation 1 are what a new location's request carries.
		Intent sync = shadowOf(e).getNextStartedService();
		assertEquals(6, sync.getIntExtra("item_type", 0));
		assertEquals(1, sync.getIntExtra("operation", 0));
		assertEquals(_acct, sync.getLongExtra("account_id", 0));

		// The second one takes the last known fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(_lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 40.1, -75));
		e = addLocation("Shop", "", "");
		e.findViewById(R.id.edit_location_current).performClick();
		save(e);
		assertTrue(e.isFinishing());

		// Worked example: Shop is 0.1 degree of latitude north, about 11.1 km or 6.9 mi, while
		// Office sits on the fix and shows 0.0 mi N.
		assertEquals(Arrays.asList("Office: 0.0 mi N", "Shop: 6.9 mi N"), listed(40, -75));
	}

	@Test public void distanceUnitsAndDirections() throws Exception {
		// The value 1 switches the list from miles to kilometres.
		Util.updatePref("distance_measure", 1);  // km
		loc("a east", 40, -74.9);
		loc("b south", 39.9, -75);
		loc("c north west", 40.05, -75.05);
		// Worked example at latitude 40: 0.1 degree of longitude is about 11.1 × cos 40° ≈ 8.5 km;
		// 0.1 degree of latitude is about 11.1 km; 0.05 degree north and west gives about 5.6 and
		// 4.3 km, about 7.0 km combined.
		assertEquals(Arrays.asList("a east: 8.5 km E", "b south: 11.1 km S", "c north west: 7.0 km NW"),
			listed(40, -75));
		// A delete refreshes the list, and the last fix still gives the distances.
		menu(_list, row(_list, "b south"), android.view.Menu.FIRST + 1);
		confirm(null);
		assertEquals(Arrays.asList("a east: 8.5 km E", "c north west: 7.0 km NW"), rows(_list));
	}

	@Test public void betterLocation() {
		// l copies old: same provider, time and 10 m accuracy.
		Location old = fix("gps", 40, -75), l = new Location(old);
		assertTrue(Util.isBetterLocation(old, null));
		// 180000 ms puts l three minutes after old.
		l.setTime(old.getTime() + 180000);
		l.setAccuracy(900);
		assertTrue(Util.isBetterLocation(l, old));   // much newer
		assertFalse(Util.isBetterLocation(old, l));  // much older, though more accurate
		l.setTime(old.getTime() + 1000);
		assertFalse(Util.isBetterLocation(l, old));  // newer, far less accurate
		l.setAccuracy(100);
		assertTrue(Util.isBetterLocation(l, old));   // newer, a little less accurate, same provider
		l.setProvider("network");
		assertFalse(Util.isBetterLocation(l, old));
		assertTrue(Util.isBetterLocation(old, l));   // older but more accurate
	}

	@Test public void taskMapShowsEveryLocationAsAMarker() {
		loc("Office", 40, -75);
		loc("Shop", 40.1, -74.9);
		LocationsList ll = start(LocationsList.class, null);
		ll.findViewById(R.id.locations_list_map_container).performClick();
		// The intent started by the map button is passed to a TaskMap built directly.
		TaskMap map = start(TaskMap.class, shadowOf(ll).getNextStartedActivity());
		MapView mv = (MapView) map.findViewById(R.id.task_map_view);
		// The first overlay holds one marker per location, in the order added, so Shop is item 1.
		TaskItemizedOverlay o = (TaskItemizedOverlay) mv.getOverlays().get(0);
		assertEquals(2, o.size());
		assertEquals("Shop", o.getItem(1).getTitle());
	}

	@Test public void locationReminderAlertPostsNotification() {
		long office = loc("Office", 40, -75);
		UTLTask t = new UTLTask();
		t.account_id = _acct;
		t.title = "Buy paper";
		t.location_id = office;
		t.location_reminder = 1;
		new TasksDbAdapter().addTask(t);
		// These preferences are set before the reminder fires and are checked on the notification
		// it posts.
		Util.updatePref("ringtone", "content://media/internal/audio/media/7");
		Util.updatePref("vibe_pattern", "0,300,200,300");
		Util.updatePref("reminder_light", 3);  // Red
		// An interval of 10 shows up below as a nag alarm about 600000 ms after now.
		Util.updatePref("nag_interval", 10);

		// Moving the location (EditLocation) and a new radius (LocationPrefs) re-register the
		// alert: one alert for the task, not two.
		Util.scheduleLocationReminder(t);
		EditLocation e = start(EditLocation.class, new Intent(_c, EditLocation.class).putExtra("action", 2).putExtra("id", office));
		((EditText) e.findViewById(R.id.edit_location_lat)).setText("41");
		save(e);
		LocationPrefs prefs = start(LocationPrefs.class, null);
		((EditText) prefs.findViewById(R.id.location_reminder_radius_edit)).setText("150");
		// The radius typed into LocationPrefs is applied when onPause runs, so onPause is called
		// here directly.
		prefs.onPause();
		assertEquals(1, ProximityShadow.alerts.size());
		Object[] a = ProximityShadow.alerts.get(0);
		// The one remaining alert carries the edited latitude 41 and the new 150 m radius.
		assertEquals(41.0, (double) a[0], 0);
		assertEquals(150f, (float) a[2], 0);

		// Leaving the area posts nothing; entering posts the notification and sets the nag alarm.
		PendingIntent pi = (PendingIntent) a[3];
		NotificationManager nm = (NotificationManager) _c.getSystemService(Context.NOTIFICATION_SERVICE);
		fire(pi, false);
		assertEquals(0, shadowOf(nm).size());
		fire(pi, true);
		// The notification is posted under the task's row id.
		Notification n = shadowOf(nm).getNotification((int) t._id);
		assertEquals("Buy paper", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Office", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), n.sound);
		assertArrayEquals(new long[] {0, 300, 200, 300}, n.vibrate);
		assertEquals(Color.RED, n.ledARGB);
		AlarmManager am = (AlarmManager) _c.getSystemService(Context.ALARM_SERVICE);
		boolean nag = false;
		// An alarm counts when its saved intent's action is "nag" and it triggers within a minute
		// of ten minutes from now; that margin absorbs the time the test itself takes.
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf(am).getScheduledAlarms())
			nag |= "nag".equals(shadowOf(s.operation).getSavedIntent().getAction())
				&& Math.abs(s.triggerAtTime - System.currentTimeMillis() - 600000) < 60000;
		assertTrue(nag);
	}

	/** Robolectric hands explicit broadcasts to no manifest receiver, so the alert's intent goes
	 *  straight to the receiver it names. */
	private void fire(PendingIntent pi, boolean entering) {
		// Copies the saved intent and adds KEY_PROXIMITY_ENTERING, as LocationManager does when an
		// alert fires.
		Intent i = new Intent(shadowOf(pi).getSavedIntent()).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering);
		assertEquals(LocationReminderReceiver.class.getName(), i.getComponent().getClassName());
		new LocationReminderReceiver().onReceive(_c, i);
	}
}
