/*
 * Handles both the proximity alert for a task and the nag alarms that follow it, posting the
 * task's notification each time. Every delivery reloads the task and its location and stops if
 * either is gone, the task is completed or its reminder is off, so a nag chain ends by itself.
 * Sound, vibration and light come from settings. On API 26 and up they are built into a
 * notification channel whose ID is derived from those settings.
 */
package com.quatevio.android.utl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Receives a task's proximity alert (Util.scheduleLocationReminder) and its nag alarms. On
 * entering the area it posts a notification for the task with the sound, vibration and light of
 * ReminderOptions, and re-posts it every nag_interval minutes while the task is not completed.
 */
public class LocationReminderReceiver extends BroadcastReceiver {
	/** ARGB colours of R.array.readable_light_colors from position 2 (0 Default, 1 None). */
	private static final int[] LIGHT_COLORS = {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE,
		Color.YELLOW, Color.CYAN, Color.MAGENTA};

	@Override
	public void onReceive(Context c, Intent intent) {
		Util.appInit(c);
		// The alert also fires on leaving the area; nag alarms carry no such extra.
		if (!intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true)) return;
		long id = intent.getLongExtra("task_id", 0);
		UTLTask task = new TasksDbAdapter().getTask(id);
		// These checks also end the nag chain: a completed task, or one with location_reminder 0,
		// gets no new alarm.
		if (task == null || task.completed != 0 || task.location_reminder == 0) return;
		// Deleting a location leaves its tasks' alerts registered: they remind of nothing.
		UTLLocation loc = new LocationsDbAdapter().getLocation(task.location_id);
		if (loc == null) return;
		notify(c, task, loc.title);
		// The default is 15 minutes. A value of 0 or less posts the notification once, with no
		// nag.
		int nag = Util.settings.getInt("nag_interval", 15);
		if (nag > 0) {
			// The request code is the task ID and the flag is FLAG_UPDATE_CURRENT, so each task
			// has one pending nag that each firing replaces instead of stacking. The delay of 15
			// minutes is 900000 ms.
			PendingIntent pi = PendingIntent.getBroadcast(c, (int) id, new Intent(c,
				LocationReminderReceiver.class).setAction("nag").putExtra("task_id", id),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + nag * 60000L, pi);
		}
	}

	private void notify(Context c, UTLTask task, String place) {
		// ringtone: "" none, "Default" the default sound, else a URI.
		String ringtone = Util.settings.getString("ringtone", "Default");
		Uri sound = ringtone.length() == 0 ? null : ringtone.equals("Default") ?
			Settings.System.DEFAULT_NOTIFICATION_URI : Uri.parse(ringtone);
		// vibe_pattern: "Default" the default vibration, else comma-separated ms; none if empty.
		String vibe = Util.settings.getString("vibe_pattern", "Default");
		// "Default" fails to parse below, leaving pattern null so that defaultVibe decides. An
		// empty setting also fails to parse, which means no vibration.
		boolean defaultVibe = vibe.equals("Default");
		long[] pattern = null;
		try {
			String[] items = vibe.split(",");
			pattern = new long[items.length];
			for (int i = 0; i < items.length; i++) pattern[i] = Long.parseLong(items[i].trim());
		} catch (NumberFormatException e) {
			pattern = null;
		}
		int light = Util.settings.getInt("reminder_light", 0);
		// reminder_light 0 means the default light, 1 means none, and 2 and up index LIGHT_COLORS;
		// for example, 3 gives red. Any other value leaves color at 0, meaning no explicit colour.
		int color = light >= 2 && light - 2 < LIGHT_COLORS.length ? LIGHT_COLORS[light - 2] : 0;

		NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder b;
		if (Build.VERSION.SDK_INT >= 26) {
			// A channel's sound, vibration and light are fixed once made, so each combination of
			// the settings gets its own channel, and the older ones go.
			String ch = "loc_" + Integer.toHexString((ringtone + "|" + vibe + "|" + light).hashCode());
			for (NotificationChannel old : nm.getNotificationChannels())
				if (old.getId().startsWith("loc_") && !old.getId().equals(ch)) nm.deleteNotificationChannel(old.getId());
			NotificationChannel nc = new NotificationChannel(ch, Util.getString(R.string.Location_Reminders),
				NotificationManager.IMPORTANCE_HIGH);
			nc.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
			nc.enableVibration(defaultVibe || pattern != null);
			if (pattern != null) nc.setVibrationPattern(pattern);
			// Lights stay on unless the setting is 1 (None).
			nc.enableLights(light != 1);
			if (color != 0) nc.setLightColor(color);
			nm.createNotificationChannel(nc);
			b = new Notification.Builder(c, ch);
		} else {
			b = new Notification.Builder(c);
		}
		b.setSmallIcon(R.drawable.icon).setContentTitle(task.title).setContentText(place)
			.setAutoCancel(true).setContentIntent(PendingIntent.getActivity(c, (int) task._id,
				new Intent(c, EditTask.class).putExtra("id", task._id),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// The same settings are also set on the builder, which is the only place they take effect
		// before API 26. setDefaults adds the system vibration for "Default" and the system lights
		// for setting 0.
		if (sound != null) b.setSound(sound);
		if (pattern != null) b.setVibrate(pattern);
		if (color != 0) b.setLights(color, 500, 2000);
		b.setDefaults((defaultVibe ? Notification.DEFAULT_VIBRATE : 0) |
			(light == 0 ? Notification.DEFAULT_LIGHTS : 0));
		// The notification ID is the task ID, so each nag replaces the earlier notification for
		// that task.
		nm.notify((int) task._id, b.build());
	}
}
