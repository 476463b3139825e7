package com.quatevio.android.utl;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

/** Activity for editing options related to location tracking.
 * 
 *
 */
public class LocationPrefs extends Activity {

	private double METERS_IN_MILE = 1609.344;
	private double METERS_IN_KILO = 1000.0;
	
	private Spinner _distanceUnits;
	private EditText _reminderRadius;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Started editing location options.");

        setContentView(R.layout.location_prefs);

        Util.setFontSize(this, new int[]{
        		R.id.location_prefs_distance_units_txt,
        		R.id.location_reminder_radius_txt,
        		R.id.location_reminder_radius_edit,
        		R.id.location_reminder_radius_help
        		});

        setTitle(R.string.Location_Tracking_Options);
        
        Util.initSpinner(this, R.id.location_prefs_distance_units_spinner, R.array.distance_measures);
        _distanceUnits = (Spinner) findViewById(R.id.location_prefs_distance_units_spinner);
        _reminderRadius = (EditText) findViewById(R.id.location_reminder_radius_edit);
        
        // Sync up dialog with database
        int distanceUnits = Util.settings.getInt("distance_measure", 0);
        // The stored value is the spinner position, so reordering R.array.distance_measures
        // changes what saved settings mean.
        _distanceUnits.setSelection(distanceUnits);
        
        // This default of 200 must match the one in onPause. Otherwise an untouched field would
        // look like a change.
        int radiusInt = Util.settings.getInt("loc_alarm_radius", 200);
        _reminderRadius.setText(new Integer(radiusInt).toString());

        CommandBar cb = new CommandBar(this);
        cb.addPrefsScreenButtons();
    }

    /**
     * Settings are committed on pause, so leaving this screen by any route saves them.
     */
    public void onPause() {
    	super.onPause();
    	
    	// Units are saved before the radius is parsed, so a blank or non-numeric radius does not
    	// stop them being stored.
    	Util.updatePref("distance_measure", _distanceUnits.getSelectedItemPosition());
    	
    	// Alarm radius may have changed.  If so, we need to re-register
    	// alarms with the new radius.
    	try {
			int newRadius = Integer.parseInt(_reminderRadius.getText().toString());
			if (newRadius != Util.settings.getInt("loc_alarm_radius", 200)) {
				Util.updatePref("loc_alarm_radius", newRadius);
				
				// Update all existing location alarms with new radius.
				TasksDbAdapter tasksDB = new TasksDbAdapter();
				Cursor c = tasksDB.queryTasks("completed=0 and location_reminder=1 and " +
						"location_id>0", null);
				// Position -1 is before the first row, so the moveToNext loop visits every row.
				c.moveToPosition(-1);
				while (c.moveToNext()) {
					// Every incomplete task with a location reminder is rescheduled to pick up the
					// new radius.
					Util.scheduleLocationReminder(tasksDB.getUTLTask(c));
				}
				c.close();
				
			}
		} catch (NumberFormatException e) {
			// Do nothing.  If the field is blank or not a number, the
			// radius is left unchanged.
		}	
    }
}
