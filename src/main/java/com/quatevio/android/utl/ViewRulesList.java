/*
 * Activity that lists a view's filter rules and lets the user add or delete them. onCreate reads
 * view_id and closes at once if that view row is gone. refreshData then fills the list and keeps
 * _ruleIDs parallel to the shown lines, so a long-pressed position maps to the row to delete.
 * Adding a rule takes two steps: the field dialog stores the chosen column in _field, then
 * chooseValue shows a value dialog fitted to that field. For ID fields it launches ItemPicker
 * instead, and the result comes back in onActivityResult. _field is kept in the saved instance
 * state, so a picker result still finds its field after the activity is recreated.
 */
package com.quatevio.android.utl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** The filter rules of a view (extra view_id): lists them, adds one (field, then value), deletes one
 *  on a long press. A task is in the view when it matches every rule. */
public class ViewRulesList extends ListActivity {
	/**
	 * Request code that onActivityResult checks to know the result comes from ItemPicker.
	 */
	private static final int PICK_ITEMS = 1;
	/** The task fields a rule can filter on, and their labels. */
	static final String[] FIELDS = { "title", "note", "folder_id", "context_id", "goal_id", "location_id",
		"account_id", "star", "completed", "priority", "status", "due_date", "start_date",
		"completion_date", "tags" };
	/**
	 * Must keep the same length and order as FIELDS: fieldLabel and the field dialog pair them by
	 * index.
	 */
	private static final int[] LABELS = { R.string.Field_Title, R.string.Field_Note, R.string.Folder,
		R.string.Context, R.string.Goal, R.string.Location, R.string.Account, R.string.Field_Star,
		R.string.Field_Completed, R.string.Priority, R.string.Status, R.string.DueDate,
		R.string.StartDate, R.string.Field_Completion_Date, R.string.Tags };

	private long _viewID;
	private ViewRulesDbAdapter _rulesDB;
	/**
	 * Entry i is the view_rules _id of list line i; refreshData fills both together.
	 */
	private ArrayList<Long> _ruleIDs = new ArrayList<Long>();
	/**
	 * Null until a field is chosen; restored in onCreate from the saved state.
	 */
	private String _field;	// the field of the rule being added

	/** The label of a rule field (a task column, or a display option key such as "folder"). */
	public static String fieldLabel(String dbField) {
		for (int i = 0; i < FIELDS.length; i++) {
			// Matching dbField + "_id" lets a bare key such as "folder" find the "folder_id"
			// label. A name matching nothing is returned unchanged.
			if (FIELDS[i].equals(dbField) || FIELDS[i].equals(dbField + "_id"))
				return Util.getString(LABELS[i]);
		}
		return dbField;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Launched ViewRulesList");
		// With no extra the id is -1; like any id without a row, it fails the check below.
		_viewID = getIntent().getLongExtra("view_id", -1);
		Cursor v = new ViewsDbAdapter().getView(_viewID);
		if (!v.moveToFirst()) {
			v.close();
			Util.popup(this, R.string.Item_no_longer_exists);
			finish();
			// The return keeps the layout and listeners from being set up on an activity that is
			// finishing.
			return;
		}
		setTitle(Util.getString(R.string.Filter) + ": " + Util.cString(v, "view_name"));
		v.close();
		if (savedInstanceState != null)
			_field = savedInstanceState.getString("field");
		setContentView(R.layout.view_rules_list);
		Util.setFontSize(this, new int[] { android.R.id.empty, R.id.view_rules_list_add });
		_rulesDB = new ViewRulesDbAdapter();
		// Runs after _rulesDB is assigned, since refreshData reads through it.
		refreshData();

		findViewById(R.id.view_rules_list_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String[] labels = new String[FIELDS.length];
				for (int i = 0; i < FIELDS.length; i++)
					labels[i] = Util.getString(LABELS[i]);
				new AlertDialog.Builder(ViewRulesList.this)
					.setTitle(R.string.Choose_Field)
					.setItems(labels, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which indexes labels, which were built in FIELDS order, so it
							// selects the matching column.
							_field = FIELDS[which];
							chooseValue();
						}
					})
					.show();
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(ViewRulesList.this)
					.setTitle((String) parent.getItemAtPosition(position))
					.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// position is valid here because _ruleIDs and the adapter lines were
							// built in the same pass. The list is rebuilt whether or not the
							// delete succeeded.
							if (!_rulesDB.deleteRule(_ruleIDs.get(position)))
								Util.popup(ViewRulesList.this, R.string.DbModifyFailed);
							refreshData();
						}
					})
					.setNegativeButton(R.string.Cancel, null)
					.show();
				return true;
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("field", _field);
	}

	private void refreshData() {
		// Cleared because the list is refilled on every add and delete.
		_ruleIDs.clear();
		ArrayList<String> lines = new ArrayList<String>();
		Cursor c = _rulesDB.queryRules(_viewID);
		while (c.moveToNext()) {
			ViewRule r = ViewRulesDbAdapter.parseRule(Util.cString(c, "rule"));
			if (r == null)
				continue;
			_ruleIDs.add(Util.cLong(c, "_id"));
			lines.add(r.getReadableString());
		}
		c.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
	}

	private void addRule(ViewRule rule) {
		if (_rulesDB.addRule(_viewID, rule) == -1)
			Util.popup(this, R.string.DbInsertFailed);
		refreshData();
	}

	/** Asks for the value of a rule on _field, and adds the rule. */
	private void chooseValue() {
		// Copied into a final local so the listeners below capture the field chosen now.
		final String field = _field;
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(fieldLabel(field));
		if (field.equals("star") || field.equals("completed")) {
			b.setItems(new String[] { Util.getString(R.string.Yes), Util.getString(R.string.No) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 is Yes, so which == 0 gives a rule that the flag is set.
						addRule(new BooleanViewRule(field, which == 0));
					}
				});
		} else if (field.equals("priority") || field.equals("status")) {
			b.setItems(IntViewRule.OPERATORS, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int op) {
					new AlertDialog.Builder(ViewRulesList.this)
						.setTitle(fieldLabel(field) + " " + IntViewRule.OPERATORS[op])
						.setItems(field.equals("priority") ? R.array.priorities : R.array.statuses,
							new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// which is the item's index in the priorities or statuses array
								// and is stored as the value: the third entry gives 2.
								addRule(new IntViewRule(field, IntViewRule.OPERATORS[op], which));
							}
						})
						.show();
				}
			});
		} else if (field.endsWith("_date")) {
			LinearLayout days = new LinearLayout(this);
			days.setOrientation(LinearLayout.VERTICAL);
			TextView help = new TextView(this);
			help.setText(R.string.Days_From_Today);
			days.addView(help);
			// The default range is 0 to 7 days from today; the signed input type also allows
			// negative numbers.
			final EditText from = numberInput(days, "0");
			final EditText to = numberInput(days, "7");
			b.setView(days);
			b.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						int f = Integer.parseInt(from.getText().toString().trim());
						int t = Integer.parseInt(to.getText().toString().trim());
						// min and max accept the bounds in either order: from 7 and to 0 give the
						// range 0..7.
						addRule(new DateViewRule(field, Math.min(f, t), Math.max(f, t)));
					} catch (NumberFormatException e) {
						Util.popup(ViewRulesList.this, R.string.Must_enter_a_number);
					}
				}
			});
			b.setNegativeButton(R.string.Cancel, null);
		} else if (field.endsWith("_id")) {
			// folder, context, goal, location and account IDs are chosen in ItemPicker instead of
			// a dialog.
			pickItems(field);
			// Returns before b.show(), since no value dialog is built for this case.
			return;
		} else {
			// title, note, tags: a text
			final EditText input = new EditText(this);
			b.setView(input);
			b.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String s = input.getText().toString().trim();
					// Blank input adds nothing. tags gets a TagViewRule; title and note get a
					// TextViewRule on that column.
					if (s.length() > 0)
						addRule(field.equals("tags") ? new TagViewRule(s) : new TextViewRule(field, s));
				}
			});
			b.setNegativeButton(R.string.Cancel, null);
		}
		b.show();
	}

	private EditText numberInput(LinearLayout parent, String value) {
		EditText e = new EditText(this);
		e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		e.setText(value);
		parent.addView(e);
		return e;
	}

	/** Lets the user choose the folders/contexts/goals/locations/accounts of an ID rule (ItemPicker). */
	private void pickItems(String field) {
		Cursor c;
		String col = "title";
		if (field.equals("folder_id"))
			c = new FoldersDbAdapter().getFoldersByNameNoCase();
		else if (field.equals("context_id"))
			c = new ContextsDbAdapter().getContextsByNameNoCase();
		else if (field.equals("goal_id"))
			c = new GoalsDbAdapter().getAllGoalsNoCase();
		else if (field.equals("location_id"))
			c = new LocationsDbAdapter().getAllLocations();
		else {
			// Any field not matched above is treated as account_id, and account rows are named by
			// "name" rather than "title".
			c = new AccountsDbAdapter().getAllAccounts();
			col = "name";
		}
		// Every field but the account can be empty (ID 0, "None").
		int none = field.equals("account_id") ? 0 : 1;
		// With the None slot, 3 folders give arrays of length 4. ids[0] keeps the array's default
		// 0 and is labelled None; the rows fill indexes 1..3.
		long[] ids = new long[c.getCount() + none];
		String[] names = new String[ids.length];
		if (none == 1)
			names[0] = Util.getString(R.string.None);
		for (int i = none; c.moveToNext(); i++) {
			ids[i] = Util.cLong(c, "_id");
			names[i] = Util.cString(c, col);
		}
		c.close();
		Intent i = new Intent(this, ItemPicker.class);
		i.putExtra("title", fieldLabel(field));
		i.putExtra("item_ids", ids);
		i.putExtra("item_names", names);
		startActivityForResult(i, PICK_ITEMS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// _field is checked because the rule is built from it; it holds the field chosen before
		// the picker opened, even across recreation.
		if (requestCode == PICK_ITEMS && resultCode == RESULT_OK && data != null && _field != null)
			addRule(new IDListViewRule(_field, data.getLongArrayExtra("selected_item_ids")));
	}
}
