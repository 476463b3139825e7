/*
 * Edits one location's title and coordinates, plus its account when the location is new, and
 * stores it through LocationsDbAdapter. onCreate fills the account spinner from the accounts table
 * in name order, keeps the parallel _accountIDs list so a spinner position maps to an account ID,
 * and loads the existing location or starts an empty one. saveAndExit validates the input, adds or
 * modifies the row, reschedules location reminders after an edit, and asks the Synchronizer to
 * send the change when the account has sync_service 1.
 */
package com.quatevio.android.utl;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Adds (extra action 1) or edits (action 2, extra id) a location: title, account, latitude and
 * longitude, typed or taken from the last known location fix. A saved location of a Toodledo
 * account is handed to the Synchronizer.
 */
public class EditLocation extends Activity {
	private EditText _title, _lat, _lon;
	private Spinner _account;
	/**
	 * Index i holds the ID of the account shown at spinner position i.
	 */
	private ArrayList<Long> _accountIDs = new ArrayList<Long>();
	private LocationsDbAdapter _locDB;
	private UTLLocation _loc;
	private int _action;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Started editing a location.");
		setContentView(R.layout.edit_location);
		_locDB = new LocationsDbAdapter();
		// Any action other than 2 is treated as adding.
		_action = getIntent().getIntExtra("action", 1);
		setTitle(_action == 2 ? R.string.Edit_Location : R.string.Add_Location);
		_title = (EditText) findViewById(R.id.edit_location_title);
		_lat = (EditText) findViewById(R.id.edit_location_lat);
		_lon = (EditText) findViewById(R.id.edit_location_lon);
		_account = (Spinner) findViewById(R.id.edit_location_account);
		Util.setFontSize(this, new int[] {R.id.edit_location_title, R.id.edit_location_lat,
			R.id.edit_location_lon, R.id.edit_location_current});

		// Accounts by name; the new location goes to the default account if there is one.
		ArrayList<String> names = new ArrayList<String>();
		AccountsDbAdapter accountsDB = new AccountsDbAdapter();
		Cursor c = accountsDB.getAllAccounts();
		while (c.moveToNext()) {
			UTLAccount a = accountsDB.getUTLAccount(c);
			_accountIDs.add(a._id);
			names.add(a.name);
		}
		c.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_account.setAdapter(adapter);

		if (_action == 2) {
			_loc = _locDB.getLocation(getIntent().getLongExtra("id", 0));
			if (_loc == null) {
				Util.popup(this, R.string.Item_no_longer_exists);
				finish();
				return;
			}
			_title.setText(_loc.title);
			_lat.setText(Double.toString(_loc.lat));
			_lon.setText(Double.toString(_loc.lon));
			// The account stays: a synced location belongs to its account on the server.
			_account.setSelection(Math.max(0, _accountIDs.indexOf(_loc.account_id)));
			// If the location's account is missing from the list, indexOf's -1 becomes position 0
			// above, but the save keeps _loc.account_id, since only a new location takes the
			// spinner's account.
			_account.setEnabled(false);
		} else {
			_loc = new UTLLocation();
			// 0 is the fallback when no default account is set, and an ID not in the list selects
			// the first account; with no accounts at all, the spinner is empty and saveAndExit
			// refuses.
			_account.setSelection(Math.max(0, _accountIDs.indexOf(Util.settings.getLong("default_account", 0))));
		}

		findViewById(R.id.edit_location_current).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				useCurrentLocation();
			}
		});
		SaveCancelBar bar = new SaveCancelBar(this);
		bar.setSaveHandler(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndExit();
			}
		});
	}

	/** Fills in the best last known fix of the enabled providers. */
	private void useCurrentLocation() {
		// From API 23 on, fine location needs a runtime permission; without it the method asks for
		// both location permissions and returns without filling in a fix.
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
			return;
		}
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// getProviders(true) lists only enabled providers; Util.isBetterLocation picks among their
		// cached fixes, and none is refreshed here.
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && Util.isBetterLocation(l, best)) best = l;
		}
		if (best == null) {
			Util.popup(this, R.string.No_Location_Fix);
		} else {
			_lat.setText(Double.toString(best.getLatitude()));
			_lon.setText(Double.toString(best.getLongitude()));
		}
	}

	private void saveAndExit() {
		String title = _title.getText().toString().trim();
		if (title.length() == 0) {
			Util.popup(this, R.string.Please_enter_a_title);
			return;
		}
		if (_accountIDs.size() == 0) {
			Util.popup(this, R.string.Please_select_an_account);
			return;
		}
		double lat, lon;
		try {
			lat = Double.parseDouble(_lat.getText().toString().trim());
			lon = Double.parseDouble(_lon.getText().toString().trim());
		} catch (NumberFormatException e) {
			// An empty or unparsable field becomes 999, which the range check below rejects, so
			// both errors show the same message.
			lat = lon = 999;
		}
		// Latitude must lie within ±90 and longitude within ±180, bounds included.
		if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
			Util.popup(this, R.string.Invalid_Coordinates);
			return;
		}
		_loc.title = title;
		_loc.lat = lat;
		_loc.lon = lon;
		_loc.mod_date = System.currentTimeMillis();
		if (_action != 2) {
			// Only a new location takes its account from the spinner position; an edited one keeps
			// its own.
			_loc.account_id = _accountIDs.get(_account.getSelectedItemPosition());
			if (_locDB.addLocation(_loc) == -1) {
				Util.popup(this, R.string.DbInsertFailed);
				return;
			}
		} else if (!_locDB.modifyLocation(_loc)) {
			Util.popup(this, R.string.DbModifyFailed);
			return;
		} else {
			// The reminders of tasks at this location follow it to its new coordinates.
			Util.scheduleLocationReminders(_loc._id);
		}

		// Looked up for both adding and editing, from the account stored on _loc.
		UTLAccount a = new AccountsDbAdapter().getAccount(_loc.account_id);
		if (a != null && a.sync_service == 1) {
			Intent i = new Intent(this, Synchronizer.class);
			i.putExtra("command", "sync_item");
			i.putExtra("item_type", 6);
			i.putExtra("item_id", _loc._id);
			i.putExtra("account_id", _loc.account_id);
			// operation is 3 for an edit and 1 for a new location; item_type 6 is the value this
			// screen sends for locations.
			i.putExtra("operation", _action == 2 ? 3 : 1);
			startService(i);
		}
		setResult(RESULT_OK);
		finish();
	}
}
