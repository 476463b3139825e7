/*
 * Lets the user tick tags from the stored tag list, add new ones typed as comma-separated text,
 * and return the ticked set. onCreate fills _names from the database, hands the same list to the
 * adapter, then ticks every tag passed in. Both the passed-in tags and the typed ones go through
 * check(), which appends unknown names to _names before ticking them. On save, the ticked rows are
 * read back in list order and returned as the result extra.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/** Picks tags among the known ones (and new ones typed in). Extra "selected_tags" (String[]) in
 *  and out; RESULT_OK always carries the array (empty = no tags). */
public class TagPicker extends Activity {
	/**
	 * Backing list of the adapter, so appending here and notifying the adapter adds a row; row i
	 * always shows _names.get(i).
	 */
	private ArrayList<String> _names = new ArrayList<String>();
	private ArrayAdapter<String> _adapter;
	private ListView _list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Started the tag picker.");
		setContentView(R.layout.tag_picker);
		setTitle(R.string.Tags);

		Cursor c = new CurrentTagsDbAdapter().getTags();
		while (c.moveToNext())
			_names.add(Util.cString(c, "name"));
		c.close();
		_list = (ListView) findViewById(R.id.tag_picker_list);
		_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, _names);
		_list.setAdapter(_adapter);
		// Incoming tags that are not yet stored are appended as new rows, so a task's tags all
		// show even if they are missing from the stored list.
		String[] selected = getIntent().getStringArrayExtra("selected_tags");
		if (selected != null) {
			for (String tag : selected) check(tag);
		}

		findViewById(R.id.tag_picker_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText e = (EditText) findViewById(R.id.tag_picker_new_tag);
				// Tags are stored comma-joined elsewhere, so a comma separates new tags.
				for (String tag : e.getText().toString().split(",")) check(tag);
				// Clearing the field keeps a second tap from re-adding the same text; re-adding
				// would only re-tick, since check skips duplicates.
				e.setText("");
			}
		});

		SaveCancelBar saveCancel = new SaveCancelBar(this);
		saveCancel.setSaveHandler(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> tags = new ArrayList<String>();
				// Index i is both the list position and the _names index, so the result follows
				// list order, not the order the tags were ticked.
				for (int i=0; i<_names.size(); i++) {
					if (_list.isItemChecked(i)) tags.add(_names.get(i));
				}
				Intent i = new Intent();
				i.putExtra("selected_tags", tags.toArray(new String[tags.size()]));
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	/** Checks the tag, adding it to the list if it is new. Blank names are ignored. */
	private void check(String tag) {
		tag = tag.trim();
		if (tag.length() == 0) return;
		// Exact, case-sensitive match: "Work" and "work" become two rows.
		if (!_names.contains(tag)) {
			_names.add(tag);
			_adapter.notifyDataSetChanged();
		}
		// indexOf runs after any append, so a new tag gets the last index; e.g. with three rows a
		// new tag lands at 3.
		_list.setItemChecked(_names.indexOf(tag), true);
	}
}
