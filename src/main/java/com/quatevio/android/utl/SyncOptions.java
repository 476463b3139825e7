/*
 * Lets the user turn automatic sync on or off, set its interval, and toggle instant upload, all
 * stored in the shared settings. A positive "sync_interval" means auto sync is on; zero means off.
 * Instant upload is saved on every click. The interval is saved only in onPause, which also
 * refreshes the system alarms so the new schedule takes effect.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

/**
 * This class allows the user to edit sync options.
 * 
 */
public class SyncOptions extends Activity {
	
	private CheckedTextView _autoSync,_instantUpload;
	private EditText _syncInterval;
	
	/** Called when activity is first needed.
	 */
	public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Started editing sync options.");

		setContentView(R.layout.sync_options);
		Util.setFontSize(this,new int[] {
		    R.id.sync_options_auto_sync,
		    R.id.sync_options_interval_txt,
		    R.id.sync_options_interval_edit,
		    R.id.sync_options_instant_upload
		});
		setTitle(R.string.Sync_Options);
		
		// Set the help text.
		TextView tv=(TextView)findViewById(R.id.sync_options_help);
		tv.setText(Util.getString(R.string.Sync_Help_1)+
				"\n\n"+Util.getString(R.string.Sync_Help_2));
		
        _autoSync=(CheckedTextView)findViewById(R.id.sync_options_auto_sync);
        _syncInterval=(EditText)findViewById(R.id.sync_options_interval_edit);
        _instantUpload=(CheckedTextView)findViewById(R.id.sync_options_instant_upload);
		
		// An unset interval defaults to 60, so a fresh install shows auto sync on with 60 in the
		// box.
		if (Util.settings.getInt("sync_interval",60) > 0) {
			_autoSync.setChecked(true);
			findViewById(R.id.sync_options_interval_container).
				setVisibility(View.VISIBLE);
			findViewById(R.id.sync_options_interval_separator).
				setVisibility(View.VISIBLE);
			_syncInterval.setText(new Integer(
					Util.settings.getInt("sync_interval",60)).toString());
		} else {
			_autoSync.setChecked(false);
			findViewById(R.id.sync_options_interval_container).
				setVisibility(View.GONE);
			findViewById(R.id.sync_options_interval_separator).
				setVisibility(View.GONE);
		}
		_instantUpload.setChecked(
				Util.settings.getBoolean("instant_upload", true));
		
		_autoSync.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checked state is flipped by this handler, and only the interval row's
				// visibility follows it; nothing is saved until onPause.
				_autoSync.toggle();
				if (_autoSync.isChecked()) {
					findViewById(R.id.sync_options_interval_container).
							setVisibility(View.VISIBLE);
					findViewById(R.id.sync_options_interval_separator).
							setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.sync_options_interval_container).
							setVisibility(View.GONE);
					findViewById(R.id.sync_options_interval_separator).
							setVisibility(View.GONE);
				}
			}
		});
		
		_instantUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unlike the interval, this setting is written at once.
				_instantUpload.toggle();
				if (_instantUpload.isChecked()) {
					Util.updatePref("instant_upload", true);
				} else {
					Util.updatePref("instant_upload", false);
				}
			}
		});
		
		// Set up the pop-up command bar.
	    CommandBar cb=new CommandBar(this);
	    cb.addPrefsScreenButtons();
	}
	
	/** Called when exiting this Activity.
	 */
	public void onPause() {
		super.onPause();
		if (_autoSync.isChecked()) {
			try {
				int interval=Integer.parseInt(_syncInterval.getText().toString());
				// Intervals under 60 are rejected: "30" shows the minimum notice and leaves the
				// stored value as it was, while "120" is saved and the alarms rescheduled.
				if (interval > 59) {
					Util.updatePref("sync_interval", interval);
					Util.refreshSystemAlarms();
				} else {
					Util.popup(this, R.string.Sync_interval_minimum);
				}
			} catch (NumberFormatException e) {
				// Default to 0.
				Util.updatePref("sync_interval", 0);
				Util.refreshSystemAlarms();
			}
		} else {
			// Unchecking auto sync is recorded as an interval of 0.
			Util.updatePref("sync_interval", 0);
			Util.refreshSystemAlarms();
		}
	}
}
