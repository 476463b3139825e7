/*
 * Shows one checkable row per feature, each tied to a "<name>_enabled" setting. A click flips the
 * row and saves the setting at once, so there is nothing to commit. EditTask reads the same keys
 * with default true, so a key never set counts as on. Done either finishes the screen or, during
 * first account setup, restarts the app at the home page.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/** One toggle per feature key ("<name>_enabled") that the presets of ChooseTdPresetFieldsFunctions
 *  write. With "initial_account_setup" true, Done ends the account setup at the home page. */
public class FieldsUsed extends Activity {

	// In the order of R.array.fields_used_labels.
	private static final String[] FIELDS = {"due_date", "due_time", "start_date", "start_time",
		"priority", "status", "star", "folders", "contexts", "goals", "locations", "tags",
		"note_folders", "length", "reminder", "repeat", "subtasks", "timer"};
	/**
	 * Read once from the intent. It decides what Done does and whether the preferences command bar
	 * is shown.
	 */
	private boolean _initialAccountSetup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Starting FieldsUsed");
		setContentView(R.layout.fields_used);
		setTitle(R.string.Fields_Functions_Used);
		_initialAccountSetup = getIntent().getBooleanExtra("initial_account_setup", false);

		String[] labels = getResources().getStringArray(R.array.fields_used_labels);
		LinearLayout list = (LinearLayout) findViewById(R.id.fields_used_list);
		// Row i takes labels[i], so the label array needs at least as many entries as FIELDS.
		for (int i = 0; i < FIELDS.length; i++) {
			final String key = FIELDS[i] + "_enabled";
			final CheckedTextView row = (CheckedTextView) getLayoutInflater().inflate(R.layout.fields_used_row, list, false);
			row.setText(labels[i]);
			// An unset key shows as checked, matching the default used when the fields are hidden.
			row.setChecked(Util.settings.getBoolean(key, true));
			Util.setFontSize(row);
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					row.toggle();
					// Written on every toggle, so leaving with Back keeps the changes too.
					Util.updatePref(key, row.isChecked());
				}
			});
			list.addView(row);
		}

		Util.setFontSize(this, new int[] {R.id.fields_used_done});
		findViewById(R.id.fields_used_done).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (_initialAccountSetup) {
					// The setup screens are cleared, so Back on the home page leaves the app.
					Intent i = new Intent(FieldsUsed.this, HomePage.class);
					// CLEAR_TASK only works together with NEW_TASK. It drops every activity below,
					// leaving the home page alone in the task.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(i);
				}
				// Also runs after the home page is started.
				finish();
			}
		});
		if (!_initialAccountSetup)
			new CommandBar(this).addPrefsScreenButtons();
	}
}
