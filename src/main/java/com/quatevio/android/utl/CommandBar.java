/*
 * Builds a row of six equally wide text buttons inside the activity's placeholder frame and lets
 * callers fill chosen slots. The constructor creates all slots hidden; placeButton fills one with
 * an icon, a label derived from the icon's resource name and a click handler. The add... helpers
 * pair a fixed icon with an Intent for another screen. The bar must be built after setContentView,
 * because it looks the placeholder up among the activity's views.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bar of six equal button slots at the bottom of list and settings screens. The activity's
 * layout must contain the FrameLayout R.id.command_bar_placeholder.
 */
public class CommandBar {
	public static final int NUM_SLOTS = 6;

	private Activity _activity;
	private TextView[] _slots = new TextView[NUM_SLOTS];

	public CommandBar(Activity activity) {
		_activity = activity;
		FrameLayout placeholder = (FrameLayout) activity.findViewById(R.id.command_bar_placeholder);
		LinearLayout bar = new LinearLayout(activity);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < NUM_SLOTS; i++) {
			TextView slot = new TextView(activity);
			slot.setGravity(Gravity.CENTER);
			slot.setTextSize(10);
			slot.setPadding(0, 4, 0, 4);
			// An empty slot keeps its share of the width.
			slot.setVisibility(View.INVISIBLE);
			// Width 0 with weight 1 gives each slot one sixth of the row, whatever the length of
			// its label.
			bar.addView(slot, new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			_slots[i] = slot;
		}
		placeholder.addView(bar, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/** Puts a button in a slot (0..5). Its label is the drawable's name without "cb_". */
	public void placeButton(int slot, int drawableRes, View.OnClickListener listener) {
		// A slot outside 0..5 throws ArrayIndexOutOfBoundsException; placing a button into a used
		// slot replaces its text, icon and handler.
		TextView b = _slots[slot];
		// R.drawable.cb_new_task gives "new task", shown as "New task".
		String label = _activity.getResources().getResourceEntryName(drawableRes)
			.replaceFirst("^cb_", "").replace('_', ' ');
		b.setText(label.substring(0, 1).toUpperCase() + label.substring(1));
		b.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0);
		b.setOnClickListener(listener);
		b.setVisibility(View.VISIBLE);
	}

	private void placeStartButton(int slot, int drawableRes, final Intent intent) {
		placeButton(slot, drawableRes, new View.OnClickListener() {
			public void onClick(View v) {
				// The same Intent object is started on every tap.
				_activity.startActivity(intent);
			}
		});
	}

	public void addHomeButton(int slot) {
		placeStartButton(slot, R.drawable.cb_home, new Intent(_activity, HomePage.class));
	}

	public void addNewTaskButton(int slot) {
		placeStartButton(slot, R.drawable.cb_new_task, new Intent(_activity, EditTask.class));
	}

	public void addNewNoteButton(int slot) {
		Intent i = new Intent(_activity, EditNote.class);
		i.putExtra("action", EditNote.ADD);
		placeStartButton(slot, R.drawable.cb_new_note, i);
	}

	public void addSearchButton(int slot) {
		placeStartButton(slot, R.drawable.cb_search, new Intent(_activity, QuickSearch.class));
	}

	public void addSettingsButton(int slot) {
		placeStartButton(slot, R.drawable.cb_settings, new Intent(_activity, PrefsMain.class));
	}

	public void addHelpButton(int slot) {
		placeStartButton(slot, R.drawable.cb_help, new Intent(_activity, Help.class));
	}

	/** The buttons shared by the settings screens. */
	public void addPrefsScreenButtons() {
		// Slots 2 and 3 stay empty but keep their width, so Search and Help stay at the right
		// edge.
		addHomeButton(0);
		addSettingsButton(1);
		addSearchButton(4);
		addHelpButton(5);
	}
}
