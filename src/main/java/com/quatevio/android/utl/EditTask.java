/*
 * Lets the user create or edit one task and save it to the tasks table. onCreate loads the task,
 * either read by id or built from the default_* settings. It then lays any saved instance state
 * over those values, fills the spinners and buttons, and wires the pickers. The pickers and the
 * child activities write only to the underscore fields, and every change goes through
 * refreshButtons to show the result. save() copies those fields and the current widget states into
 * the task, writes it, stores its tags, and may queue an upload. When a repeating task is newly
 * completed, save() also inserts its next occurrence.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;

/** The task editor. No extras = a new task with the NewTaskDefaults values; extra "id" (long) =
 *  edit that task. Dates are epoch ms; a date without a time is local midnight of that day.
 *  Returns RESULT_OK on save. */
public class EditTask extends Activity {
	/**
	 * Request codes that onActivityResult uses to tell which child activity is answering.
	 */
	private static final int GET_TAGS = 1;
	private static final int GET_NOTE = 2;
	private static final int GET_ADVANCED_REPEAT = 3;
	/** The sync item_type of a task. */
	public static final int SYNC_ITEM_TYPE_TASK = 1;

	/**
	 * Loaded or built once in onCreate; save() changes this same object and writes it back.
	 */
	private UTLTask _task;
	private boolean _isNew;
	private long _accountID;
	/**
	 * Account ids in the same order as the account spinner's entries, so a spinner position
	 * indexes this list.
	 */
	private ArrayList<Long> _accountIDs = new ArrayList<Long>();
	/**
	 * Rebuilt by fillAccountItems whenever the account changes. Index 0 is always 0 for "None",
	 * and save() reads the id at the spinner's selected position.
	 */
	private long[] _folderIDs, _contextIDs, _goalIDs, _locationIDs;  // parallel to the spinners
	private String[] _tags;
	/**
	 * Start dates are always stored as local midnight, and due dates too unless _usesDueTime is
	 * set.
	 */
	private long _startDate, _dueDate;  // 0 = none
	private boolean _usesDueTime;
	private String _note;  // used when the note is edited in EditTaskNote
	private String _repAdvanced;
	private int _repeat;
	/**
	 * Set from the spinner's count after the repeat options are loaded. With 8 options it is 7,
	 * and _repeat equal to it means an advanced pattern.
	 */
	private int _advancedIndex;  // last entry of R.array.repeat_options

	private EditText _title;
	private Spinner _accountSpinner, _repeatSpinner;
	private Button _tagsButton, _startButton, _dueButton, _dueTimeButton, _advancedButton, _noteButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Started the task editor.");
		Bundle b = getIntent().getExtras();
		// Any extras bundle without "id" still counts as a new task.
		_isNew = b == null || !b.containsKey("id");
		if (_isNew) {
			_task = newTaskWithDefaults();
		} else {
			_task = new TasksDbAdapter().getTask(b.getLong("id"));
			if (_task == null) {
				Util.popup(this, R.string.Item_no_longer_exists);
				finish();
				return;
			}
		}
		_accountID = _task.account_id;
		String defaultTags = Util.settings.getString("default_tags", "");
		// Existing tasks take their stored tags. New tasks split the comma-separated default_tags
		// setting, so "home,work" becomes two tags and an empty setting gives none.
		_tags = !_isNew ? new TasksDbAdapter().getTags(_task._id) :
			defaultTags.length() > 0 ? defaultTags.split(",") : new String[0];
		_startDate = _task.start_date;
		_dueDate = _task.due_date;
		_usesDueTime = _task.uses_due_time == 1;
		_note = _task.note;
		_repAdvanced = _task.rep_advanced;
		_repeat = _task.repeat;
		// After a rotation or process restart, the saved values replace those just read from the
		// task, so edits made before the restart survive.
		if (savedInstanceState != null) {
			_accountID = savedInstanceState.getLong("account_id");
			_tags = savedInstanceState.getStringArray("tags");
			_startDate = savedInstanceState.getLong("start_date");
			_dueDate = savedInstanceState.getLong("due_date");
			_usesDueTime = savedInstanceState.getBoolean("uses_due_time");
			_note = savedInstanceState.getString("note");
			_repAdvanced = savedInstanceState.getString("rep_advanced");
			_repeat = savedInstanceState.getInt("repeat");
		}

		setContentView(R.layout.edit_task);
		setTitle(_isNew ? R.string.New_Task : R.string.Edit_Task);
		_title = (EditText) findViewById(R.id.edit_task_title);
		_accountSpinner = (Spinner) findViewById(R.id.edit_task_account);
		_repeatSpinner = (Spinner) findViewById(R.id.edit_task_repeat);
		_tagsButton = (Button) findViewById(R.id.edit_task_tags);
		_startButton = (Button) findViewById(R.id.edit_task_start_date);
		_dueButton = (Button) findViewById(R.id.edit_task_due_date);
		_dueTimeButton = (Button) findViewById(R.id.edit_task_due_time);
		_advancedButton = (Button) findViewById(R.id.edit_task_rep_advanced);
		_noteButton = (Button) findViewById(R.id.edit_task_note_button);
		Util.setFontSize(this, new int[] { R.id.edit_task_title, R.id.edit_task_note });

		_title.setText(_task.title);
		ArrayAdapter<String> accounts = Util.initSpinner(this, R.id.edit_task_account);
		Cursor c = new AccountsDbAdapter().getAllAccounts();
		while (c.moveToNext()) {
			accounts.add(Util.cString(c, "name"));
			_accountIDs.add(Util.cLong(c, "_id"));
		}
		c.close();
		// If the task's account no longer exists, the first account is used instead. With no
		// accounts at all, _accountID stays as it was.
		if (!_accountIDs.contains(_accountID) && _accountIDs.size() > 0)
			_accountID = _accountIDs.get(0);
		// indexOf gives -1 when the list is empty, and max keeps the selection at 0.
		_accountSpinner.setSelection(Math.max(0, _accountIDs.indexOf(_accountID)));
		fillAccountItems(_task.folder_id, _task.context_id, _task.goal_id, _task.location_id);
		// Android also reports the first selection when the spinner lays out. The id comparison
		// turns that into a no-op, so the task's folder, context, goal and location are kept. Only
		// a real switch resets them to None.
		_accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Folders, contexts, goals and locations belong to one account.
				if (_accountIDs.get(position) != _accountID) {
					_accountID = _accountIDs.get(position);
					fillAccountItems(0, 0, 0, 0);
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});

		((CheckBox) findViewById(R.id.edit_task_location_reminder)).setChecked(_task.location_reminder == 1);
		Util.initSpinner(this, R.id.edit_task_priority, R.array.priorities);
		((Spinner) findViewById(R.id.edit_task_priority)).setSelection(_task.priority);
		Util.initSpinner(this, R.id.edit_task_status, R.array.statuses);
		((Spinner) findViewById(R.id.edit_task_status)).setSelection(_task.status);
		((CheckBox) findViewById(R.id.edit_task_star)).setChecked(_task.star == 1);
		((CheckBox) findViewById(R.id.edit_task_completed)).setChecked(_task.completed == 1);

		_tagsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(EditTask.this, TagPicker.class);
				i.putExtra("selected_tags", _tags);
				startActivityForResult(i, GET_TAGS);
			}
		});
		_startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickDate(false);
			}
		});
		_dueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickDate(true);
			}
		});
		_dueTimeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pickDueTime();
			}
		});

		Util.initSpinner(this, R.id.edit_task_repeat, R.array.repeat_options);
		// Must run after the repeat spinner is loaded, because the count is only then known.
		_advancedIndex = _repeatSpinner.getCount() - 1;
		_repeatSpinner.setSelection(_repeat);
		_repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Ignores the initial callback and reselection of the same entry. Without this,
				// opening a task with an advanced pattern would launch the pattern screen at once.
				if (position == _repeat) return;
				// _repeat is left unchanged here. It becomes _advancedIndex only when a pattern
				// comes back in onActivityResult.
				if (position == _advancedIndex) {
					getAdvancedRepeat();
				} else {
					_repeat = position;
					refreshButtons();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
		});
		_advancedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getAdvancedRepeat();
			}
		});

		EditText noteEdit = (EditText) findViewById(R.id.edit_task_note);
		// In full-note mode the note is edited inline and _note is unused for saving. Otherwise
		// the button opens EditTaskNote, and _note holds the result.
		if (Util.settings.getBoolean("use_full_note_in_editor", false)) {
			noteEdit.setText(_task.note);
			_noteButton.setVisibility(View.GONE);
		} else {
			noteEdit.setVisibility(View.GONE);
			_noteButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(EditTask.this, EditTaskNote.class);
					i.putExtra("default_text", _note);
					startActivityForResult(i, GET_NOTE);
				}
			});
		}

		// Each feature switched off in the settings hides its field.
		hideUnless("folders_enabled", R.id.edit_task_folder_container);
		hideUnless("contexts_enabled", R.id.edit_task_context_container);
		hideUnless("goals_enabled", R.id.edit_task_goal_container);
		hideUnless("locations_enabled", R.id.edit_task_location_container);
		hideUnless("locations_enabled", R.id.edit_task_location_reminder_container);
		hideUnless("tags_enabled", R.id.edit_task_tags_container);
		hideUnless("priority_enabled", R.id.edit_task_priority_container);
		hideUnless("status_enabled", R.id.edit_task_status_container);
		hideUnless("star_enabled", R.id.edit_task_star_container);
		hideUnless("start_date_enabled", R.id.edit_task_start_date_container);
		hideUnless("due_date_enabled", R.id.edit_task_due_date_container);
		hideUnless("repeat_enabled", R.id.edit_task_repeat_container);
		// Runs after all state is restored, so the buttons show restored values.
		refreshButtons();

		SaveCancelBar saveCancel = new SaveCancelBar(this);
		saveCancel.setSaveHandler(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	/** A new task with the NewTaskDefaults values. */
	private static UTLTask newTaskWithDefaults() {
		UTLTask t = new UTLTask();
		t.account_id = Util.settings.getLong("default_account", 0);
		t.folder_id = Util.settings.getLong("default_folder", 0);
		t.context_id = Util.settings.getLong("default_context", 0);
		t.goal_id = Util.settings.getLong("default_goal", 0);
		t.location_id = Util.settings.getLong("default_location", 0);
		t.priority = Util.settings.getInt("default_priority", 4);
		t.status = Util.settings.getInt("default_status", 0);
		t.start_date = defaultDate(Util.settings.getString("default_start_date", ""));
		t.due_date = defaultDate(Util.settings.getString("default_due_date", ""));
		return t;
	}

	/** Midnight of today / tomorrow for "today" / "tomorrow", else 0. */
	private static long defaultDate(String pref) {
		// Any other setting value, including the empty default, gives no date.
		if (!pref.equals("today") && !pref.equals("tomorrow")) return 0;
		// Example: at 15:20 on the 4th, "tomorrow" gives 00:00 on the 5th, local time.
		Calendar c = midnight(System.currentTimeMillis());
		if (pref.equals("tomorrow")) c.add(Calendar.DATE, 1);
		return c.getTimeInMillis();
	}

	/**
	 * Keeps the calendar day of millis in the device's time zone and zeroes the time of day.
	 */
	private static Calendar midnight(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/**
	 * A missing key counts as enabled, so fields show until FieldsUsed turns them off.
	 */
	private void hideUnless(String key, int viewID) {
		if (!Util.settings.getBoolean(key, true))
			findViewById(viewID).setVisibility(View.GONE);
	}

	/** Fills the folder, context, goal and location spinners with the current account's items. */
	private void fillAccountItems(long folder, long context, long goal, long location) {
		// Reads all folders and goals, archived ones included. fillItems then keeps only the
		// current account's rows and those that are not archived, plus the one already selected.
		_folderIDs = fillItems(R.id.edit_task_folder, new FoldersDbAdapter().queryFolders(null,
			"lower(title)"), folder);
		_contextIDs = fillItems(R.id.edit_task_context, new ContextsDbAdapter().getContextsByNameNoCase(),
			context);
		_goalIDs = fillItems(R.id.edit_task_goal, new GoalsDbAdapter().queryGoals(null, "lower(title)"), goal);
		_locationIDs = fillItems(R.id.edit_task_location, new LocationsDbAdapter().getAllLocations(),
			location);
	}

	/** "None" and the account's unarchived items (plus the selected one); returns their ids. */
	private long[] fillItems(int spinnerID, Cursor c, long selected) {
		ArrayAdapter<String> a = Util.initSpinner(this, spinnerID);
		ArrayList<Long> ids = new ArrayList<Long>();
		a.add(Util.getString(R.string.None));
		ids.add(0L);
		// A cursor without an "archived" column treats every row as unarchived.
		int archivedCol = c.getColumnIndex("archived");
		int position = 0;
		while (c.moveToNext()) {
			long id = Util.cLong(c, "_id");
			boolean archived = archivedCol >= 0 && c.getInt(archivedCol) != 0;
			// An archived item is listed only when it is the one already selected, so an edit does
			// not silently drop it.
			if (Util.cLong(c, "account_id") != _accountID || (archived && id != selected)) continue;
			// The size before adding is this row's spinner index. "None" sits at 0, so the first
			// kept item is 1. When selected is 0 or not found, the position stays 0.
			if (id == selected) position = ids.size();
			a.add(Util.cString(c, "title"));
			ids.add(id);
		}
		c.close();
		((Spinner) findViewById(spinnerID)).setSelection(position);
		long[] result = new long[ids.size()];
		for (int i=0; i<result.length; i++) result[i] = ids.get(i);
		return result;
	}

	/** Shows the tags, dates, time, advanced repeat and note on their buttons. */
	private void refreshButtons() {
		String none = Util.getString(R.string.None);
		// An empty tag array joins to "" and shows "None".
		String tags = TextUtils.join(",", _tags);
		_tagsButton.setText(tags.length() > 0 ? tags : none);
		_startButton.setText(_startDate > 0 ? Util.getDateString(_startDate) : none);
		_dueButton.setText(_dueDate > 0 ? Util.getDateString(_dueDate) : none);
		_dueTimeButton.setText(_usesDueTime ? Util.getTimeString(_dueDate) : Util.getString(R.string.No_Time));
		// The time button exists only while there is a due date and due times are enabled in the
		// settings.
		_dueTimeButton.setVisibility(_dueDate > 0 && Util.settings.getBoolean("due_time_enabled", true) ?
			View.VISIBLE : View.GONE);
		_advancedButton.setText(_repAdvanced);
		_advancedButton.setVisibility(_repeat == _advancedIndex ? View.VISIBLE : View.GONE);
		// Long notes are cut to 40 characters plus an ellipsis. A 50-character note shows its
		// first 40.
		String note = _note.length() > 40 ? _note.substring(0, 40) + "\u2026" : _note;
		_noteButton.setText(note.length() > 0 ? note : none);
	}

	private void pickDate(final boolean due) {
		long current = due ? _dueDate : _startDate;
		final Calendar c = Calendar.getInstance();
		// With no date set, the picker opens on today.
		if (current > 0) c.setTimeInMillis(current);
		DatePickerDialog d = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Only the date is replaced, so a due time already on c is kept.
				c.set(year, month, day);
				if (due) {
					// When the due date has no time, the stored value is dropped to midnight of
					// the picked day.
					_dueDate = (_usesDueTime ? c : midnight(c.getTimeInMillis())).getTimeInMillis();
				} else {
					_startDate = midnight(c.getTimeInMillis()).getTimeInMillis();
				}
				refreshButtons();
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// Any week_start value other than "Sunday" starts weeks on Monday.
		d.getDatePicker().setFirstDayOfWeek(Util.settings.getString("week_start", "Sunday").equals("Sunday") ?
			Calendar.SUNDAY : Calendar.MONDAY);
		// The neutral button clears the date. Clearing the due date also clears its time, so
		// save() never keeps a time without a date.
		d.setButton(DialogInterface.BUTTON_NEUTRAL, Util.getString(R.string.None),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (due) {
					_dueDate = 0;
					_usesDueTime = false;
				} else {
					_startDate = 0;
				}
				refreshButtons();
			}
		});
		d.show();
	}

	private void pickDueTime() {
		// Only reachable while _dueDate > 0, because refreshButtons hides the time button
		// otherwise.
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(_dueDate);
		// With no time set, the picker starts at 12:00 on the due day.
		if (!_usesDueTime) c.set(Calendar.HOUR_OF_DAY, 12);
		// Minutes are rounded down to a multiple of 5 for the picker, so 9:37 opens at 9:35. The
		// last flag selects 24-hour display.
		UTLTimePicker t = new UTLTimePicker(this, new TimePickerDialog.OnTimeSetListener() {
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				c.set(Calendar.HOUR_OF_DAY, hourOfDay);
				c.set(Calendar.MINUTE, minute);
				_dueDate = c.getTimeInMillis();
				_usesDueTime = true;
				refreshButtons();
			}
		}, c.get(Calendar.HOUR_OF_DAY), _usesDueTime ? c.get(Calendar.MINUTE) / 5 * 5 : 0,
			Util.currentTimeFormat == DateTimePrefs.TIME_PREF_24H);
		t.setButton(DialogInterface.BUTTON_NEUTRAL, Util.getString(R.string.No_Time),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// "No Time" keeps the day and drops the time by resetting to midnight.
				_dueDate = midnight(_dueDate).getTimeInMillis();
				_usesDueTime = false;
				refreshButtons();
			}
		});
		t.show();
	}

	private void getAdvancedRepeat() {
		Intent i = new Intent(this, GetAdvancedRepeat.class);
		i.putExtra("text", _repAdvanced);
		startActivityForResult(i, GET_ADVANCED_REPEAT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancel, a missing intent or a missing extras bundle all count as no result.
		boolean ok = resultCode == RESULT_OK && intent != null && intent.getExtras() != null;
		if (requestCode == GET_TAGS && ok && intent.getStringArrayExtra("selected_tags") != null) {
			_tags = intent.getStringArrayExtra("selected_tags");
		} else if (requestCode == GET_NOTE && ok) {
			_note = intent.getStringExtra("text");
		} else if (requestCode == GET_ADVANCED_REPEAT) {
			// A cancelled pattern screen leaves _repeat alone. Resetting the spinner then moves it
			// back off the advanced entry that launched the screen.
			if (ok) {
				_repAdvanced = intent.getStringExtra("text");
				_repeat = _advancedIndex;
			}
			// Without a pattern the previous repeat choice stays.
			_repeatSpinner.setSelection(_repeat);
		}
		// Runs for every request code, including cancelled ones.
		refreshButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putLong("account_id", _accountID);
		b.putStringArray("tags", _tags);
		b.putLong("start_date", _startDate);
		b.putLong("due_date", _dueDate);
		b.putBoolean("uses_due_time", _usesDueTime);
		b.putString("note", _note);
		b.putString("rep_advanced", _repAdvanced);
		b.putInt("repeat", _repeat);
	}

	/** Saves the task; a blank title is refused. Completing a repeating task adds its next
	 *  occurrence as a new task. */
	private void save() {
		// Only surrounding whitespace is removed, so "  a " is saved as "a".
		String title = _title.getText().toString().trim();
		if (title.length() == 0) {
			Util.popup(this, R.string.Please_enter_a_title);
			return;
		}
		// Captured before t is changed, because t is the same object as _task.
		boolean wasCompleted = _task.completed == 1;
		boolean hadReminder = _task.location_reminder == 1;
		UTLTask t = _task;
		t.title = title;
		// Must run before account_id is overwritten, because the pending delete needs the old
		// account. A td_id of -1 marks a task with no server copy.
		if (t.account_id != _accountID && t.td_id > -1) {
			// The server copy belongs to the old account: delete it there and add the task anew.
			new PendingDeletesDbAdapter().addPendingDelete("task", t.td_id, t.account_id);
			t.td_id = -1;
		}
		t.account_id = _accountID;
		// The spinners were filled together with these arrays, so a selected position is always a
		// valid index.
		t.folder_id = _folderIDs[((Spinner) findViewById(R.id.edit_task_folder)).getSelectedItemPosition()];
		t.context_id = _contextIDs[((Spinner) findViewById(R.id.edit_task_context)).getSelectedItemPosition()];
		t.goal_id = _goalIDs[((Spinner) findViewById(R.id.edit_task_goal)).getSelectedItemPosition()];
		t.location_id = _locationIDs[((Spinner) findViewById(R.id.edit_task_location)).getSelectedItemPosition()];
		// The location reminder is saved only when a location is chosen.
		t.location_reminder = t.location_id > 0 &&
			((CheckBox) findViewById(R.id.edit_task_location_reminder)).isChecked() ? 1 : 0;
		t.priority = ((Spinner) findViewById(R.id.edit_task_priority)).getSelectedItemPosition();
		t.status = ((Spinner) findViewById(R.id.edit_task_status)).getSelectedItemPosition();
		t.star = ((CheckBox) findViewById(R.id.edit_task_star)).isChecked() ? 1 : 0;
		t.start_date = _startDate;
		t.due_date = _dueDate;
		// A time flag is not kept without a due date.
		t.uses_due_time = _usesDueTime && _dueDate > 0 ? 1 : 0;
		// Choosing advanced but leaving the pattern empty saves as repeat 0. Any other choice
		// clears rep_advanced.
		t.repeat = _repeat == _advancedIndex && _repAdvanced.length() == 0 ? 0 : _repeat;
		t.rep_advanced = t.repeat == _advancedIndex ? _repAdvanced : "";
		t.note = Util.settings.getBoolean("use_full_note_in_editor", false) ?
			((EditText) findViewById(R.id.edit_task_note)).getText().toString() : _note;
		t.completed = ((CheckBox) findViewById(R.id.edit_task_completed)).isChecked() ? 1 : 0;
		// Newly completed tasks take the current time. Tasks that were already completed keep
		// their old completion date. Unchecking clears it.
		if (t.completed == 0)
			t.completion_date = 0;
		else if (!wasCompleted)
			t.completion_date = System.currentTimeMillis();
		t.mod_date = System.currentTimeMillis();

		TasksDbAdapter db = new TasksDbAdapter();
		// addTask signals failure with -1 and modifyTask with false. On failure the editor stays
		// open with the user's input.
		if (_isNew ? db.addTask(t) == -1 : !db.modifyTask(t)) {
			Util.popup(this, _isNew ? R.string.DbInsertFailed : R.string.DbModifyFailed);
			return;
		}
		db.setTags(t._id, _tags);  // also records the tags as recently used
		// Also runs when the task had a reminder that is now off, so the scheduler sees the
		// change.
		if (t.location_reminder == 1 || hadReminder)
			Util.scheduleLocationReminder(t);
		// The operation codes are those listed in upload's comment: 1 adds, 3 modifies.
		upload(t, _isNew ? 1 : 3);

		// Only the change from not completed to completed creates a next occurrence, so saving an
		// already completed task again adds nothing.
		if (t.completed == 1 && !wasCompleted && t.repeat != 0) {
			// A fresh copy read back from the database, so changing it leaves t as saved.
			UTLTask next = db.getTask(t._id);
			// Repeats from the due date if there is one, otherwise from the start date. With
			// neither, no copy is made.
			long base = next.due_date > 0 ? next.due_date : next.start_date;
			long nextDate = base > 0 ? AdvancedRepeat.nextDate(next.repeat, next.rep_advanced, base,
				_advancedIndex + 1) : 0;
			if (nextDate > 0) {
				if (next.due_date > 0) {
					// Keeps the gap between start and due. A start on the 8th and due on the 10th,
					// repeated to the 17th, moves the start to the 15th.
					if (next.start_date > 0) next.start_date += nextDate - next.due_date;
					next.due_date = nextDate;
				} else {
					next.start_date = nextDate;
				}
				// Clears the server id, completion and sync date, so the copy is a new, open,
				// unsynced task.
				next.td_id = -1;
				next.completed = 0;
				next.completion_date = 0;
				next.sync_date = 0;
				if (db.addTask(next) != -1) {
					db.setTags(next._id, _tags);
					if (next.location_reminder == 1)
						Util.scheduleLocationReminder(next);
					upload(next, 1);
				}
			}
		}
		Util.updateWidgets();
		setResult(RESULT_OK);
		finish();
	}

	/** Asks the sync service to upload the task (operation 1 add, 3 modify) if its account syncs
	 *  with Toodledo and instant upload is on. */
	private void upload(UTLTask t, int operation) {
		UTLAccount a = new AccountsDbAdapter().getAccount(t.account_id);
		// The sync_service value must be 1, and instant_upload is on when unset. Otherwise nothing
		// is sent and the change waits for a later sync.
		if (a != null && a.sync_service == 1 && Util.settings.getBoolean("instant_upload", true)) {
			Intent i = new Intent(this, Synchronizer.class);
			i.putExtra("command", "sync_item");
			i.putExtra("item_type", SYNC_ITEM_TYPE_TASK);
			i.putExtra("item_id", t._id);
			i.putExtra("account_id", t.account_id);
			i.putExtra("operation", operation);
			startService(i);
		}
	}
}
