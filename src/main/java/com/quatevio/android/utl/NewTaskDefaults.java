/*
 * Builds a preferences screen whose spinners and tags button show and edit the values preset on
 * newly created tasks, read from and written to Util.settings. onCreate fills each spinner, hides
 * rows whose feature setting is off, selects the stored defaults, and only then attaches
 * listeners. Date, priority and status spinners use fixed string arrays, while folders, contexts,
 * goals, locations and accounts come from database rows. Each listener writes its spinner's new
 * choice straight back through Util.updatePref, so there is no separate save step. Tags go through
 * a TagPicker subactivity, and onActivityResult stores the comma-joined result.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

public class NewTaskDefaults extends Activity {
	private Spinner _startDate;
	private Spinner _dueDate;
	private Spinner _priority;
	private Spinner _status;
	private Spinner _folder;
	private Spinner _context;
	private Spinner _goal;
	private Button _tags;
	private Spinner _location;
	private Spinner _account;
	/**
	 * Holds the row _id for each account spinner entry at the same index; the account spinner has
	 * no None entry, so position alone identifies the account.
	 */
	private ArrayList<Long> _accountIDs;
	
    /**
     * Each flag starts false and is set by the first onItemSelected callback of its spinner, which
     * the spinner delivers for the selection made in onCreate rather than for a user choice;
     * skipping that call keeps merely opening the screen from rewriting a preference.
     */
    private boolean _startDateInit;
    private boolean _dueDateInit;
    private boolean _priorityInit;
    private boolean _statusInit;
    private boolean _accountInit;
    private boolean _folderInit;
    private boolean _contextInit;
    private boolean _goalInit;
    private boolean _tagsInit;
    private boolean _locationInit;
	
	// Request/response codes used with subactivities
	private static final int GET_TAGS = 2;
	
	/**
	 * Order matters here: the layout must be set before findViewById and Util.initSpinner can find
	 * views, and listeners are attached after the default selections so those selections go
	 * through the init-flag skip instead of being treated as edits.
	 */
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        int i;
        Util.setTheme(this);
        Util.log("Started editing new task defaults.");
        
        // Reset on every onCreate so that a re-created activity again ignores the first callback
        // of each spinner.
        _startDateInit = false;
        _dueDateInit = false;
        _priorityInit = false;
        _statusInit = false;
        _folderInit = false;
        _contextInit = false;
        _goalInit = false;
        _tagsInit = false;
        _accountInit = false;
        _locationInit = false;
        
        setContentView(R.layout.new_task_defaults);
        // Labels plus the tags button whose text size Util.setFontSize adjusts; the spinners
        // themselves are not in this list.
        int sizeIds[] = {
        	R.id.new_task_start_date_txt,
        	R.id.new_task_due_date_txt,
        	R.id.new_task_priority_txt,
        	R.id.new_task_status_txt,
        	R.id.new_task_folder_txt,
        	R.id.new_task_context_txt,
        	R.id.new_task_goal_txt,
        	R.id.new_task_tags_txt,
        	R.id.new_task_account_txt,
        	R.id.new_task_tags_button, 
        	R.id.new_task_location_txt
        };
        Util.setFontSize(this, sizeIds);
        setTitle(R.string.Defaults_for_New_Tasks);
        
        // Initialize Spinners and Buttons
        _startDate = (Spinner)findViewById(R.id.new_task_start_date_spinner);
        _dueDate = (Spinner)findViewById(R.id.new_task_due_date_spinner);
        _priority = (Spinner)findViewById(R.id.new_task_priority_spinner);
        _status = (Spinner)findViewById(R.id.new_task_status_spinner);
        _folder = (Spinner)findViewById(R.id.new_task_folder_spinner);
        _context = (Spinner)findViewById(R.id.new_task_context_spinner);
        _goal = (Spinner)findViewById(R.id.new_task_goal_spinner);
        _tags = (Button)findViewById(R.id.new_task_tags_button);
        _location = (Spinner)findViewById(R.id.new_task_location_spinner);
        _account = (Spinner)findViewById(R.id.new_task_account_spinner);
        
        // Both date spinners share one display array; the listeners map positions to stored
        // strings through R.array.date_defaults_system, so the two arrays must list their entries
        // in the same order.
        Util.initSpinner(this, R.id.new_task_start_date_spinner,
        		R.array.date_defaults);
        Util.initSpinner(this, R.id.new_task_due_date_spinner,
        		R.array.date_defaults);
        Util.initSpinner(this, R.id.new_task_priority_spinner,
        		R.array.priorities);
        Util.initSpinner(this, R.id.new_task_status_spinner,
        		R.array.statuses);
        // For folders, contexts, goals, and locations, we sort them into 
        // alphabetical order.
        ArrayAdapter<String> spinnerAdapter =
        	Util.initSpinner(this, R.id.new_task_folder_spinner);
        // Names go through a TreeSet, which drops exact duplicate titles and orders them
        // case-sensitively; the case-insensitive sort below then reorders them, so {"apple",
        // "Banana"} leaves the set as Banana, apple and is shown as apple, Banana.
        SortedSet<String> names = new TreeSet<String>();
        FoldersDbAdapter db = new FoldersDbAdapter();
        Cursor c = db.getFoldersByName();
        // Positioning before the first row lets the moveToNext loop visit every row including the
        // first; an empty table leaves the spinner holding only the None entry.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
        	names.add(Util.cString(c, "title"));
        }
        c.close();
        String[] sortedNames = 
        	Util.iteratorToStringArray(names.iterator(), names.size());
        Arrays.sort(sortedNames, String.CASE_INSENSITIVE_ORDER);
        for (i=0; i<sortedNames.length; i++) {
        	spinnerAdapter.add(sortedNames[i]);
        }
        // None is inserted at position 0 after the sorted names, so index 0 always means no
        // folder; both the default selection below and the folder listener rely on that.
        spinnerAdapter.insert(Util.getString(R.string.None), 0);
        
        spinnerAdapter = Util.initSpinner(this, R.id.new_task_context_spinner);
        names = new TreeSet<String>();
        ContextsDbAdapter ctdb = new ContextsDbAdapter();
        c = ctdb.getContextsByName();
        c.moveToPosition(-1);
        while (c.moveToNext()) {
        	names.add(Util.cString(c, "title"));
        }
        c.close();
        sortedNames = 
        	Util.iteratorToStringArray(names.iterator(), names.size());
        Arrays.sort(sortedNames, String.CASE_INSENSITIVE_ORDER);
        for (i=0; i<sortedNames.length; i++) {
        	spinnerAdapter.add(sortedNames[i]);
        }
        spinnerAdapter.insert(Util.getString(R.string.None), 0);
        
        spinnerAdapter = Util.initSpinner(this, R.id.new_task_goal_spinner);
        names = new TreeSet<String>();
        GoalsDbAdapter gdb = new GoalsDbAdapter();
        c = gdb.getAllGoals();
        c.moveToPosition(-1);
        while (c.moveToNext()) {
        	names.add(Util.cString(c, "title"));
        }
        c.close();
        sortedNames = 
        	Util.iteratorToStringArray(names.iterator(), names.size());
        Arrays.sort(sortedNames, String.CASE_INSENSITIVE_ORDER);
        for (i=0; i<sortedNames.length; i++) {
        	spinnerAdapter.add(sortedNames[i]);
        }
        spinnerAdapter.insert(Util.getString(R.string.None), 0);
        
        spinnerAdapter = Util.initSpinner(this, R.id.new_task_location_spinner);
        names = new TreeSet<String>();
        LocationsDbAdapter ldb = new LocationsDbAdapter();
        c = ldb.getAllLocations();
        c.moveToPosition(-1);
        while (c.moveToNext()) {
        	names.add(Util.cString(c, "title"));
        }
        c.close();
        sortedNames = 
        	Util.iteratorToStringArray(names.iterator(), names.size());
        Arrays.sort(sortedNames, String.CASE_INSENSITIVE_ORDER);
        for (i=0; i<sortedNames.length; i++) {
        	spinnerAdapter.add(sortedNames[i]);
        }
        spinnerAdapter.insert(Util.getString(R.string.None), 0);
        
        // Accounts get no None entry and are added in cursor order, unsorted, with the matching
        // _id appended to _accountIDs at each step so the two lists stay index-aligned.
        spinnerAdapter = Util.initSpinner(this, R.id.new_task_account_spinner);
        AccountsDbAdapter acdb = new AccountsDbAdapter();
        c = acdb.getAllAccounts();
        c.moveToPosition(-1);
        _accountIDs = new ArrayList<Long>();
        while (c.moveToNext()) {
        	spinnerAdapter.add(Util.cString(c, "name"));
        	_accountIDs.add(Util.cLong(c, "_id"));
        }
        c.close();
        
        
        // These prompts appear in the dialogs for spinners on some devices.
        _startDate.setPromptId(R.string.StartDate);
        _dueDate.setPromptId(R.string.DueDate);
        _priority.setPromptId(R.string.Priority);
        _status.setPromptId(R.string.Status);
        _folder.setPromptId(R.string.Folder);
        _context.setPromptId(R.string.Context);
        _goal.setPromptId(R.string.Goal);
        _location.setPromptId(R.string.Location);
        _account.setPromptId(R.string.Account);
        
        // Hide stuff that isn't enabled
        if (!Util.settings.getBoolean("start_date_enabled", true)) {
        	// A disabled feature hides both its row container and its separator; the spinner is
        	// still filled and its listener still attached.
        	findViewById(R.id.new_task_start_date_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_start_date_separator).setVisibility(
        			View.GONE);
        }
        if (!Util.settings.getBoolean("due_date_enabled", true)) {
        	findViewById(R.id.new_task_due_date_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_due_date_separator).setVisibility(
        			View.GONE);
        }
        if (!Util.settings.getBoolean("priority_enabled", true)) {
        	findViewById(R.id.new_task_priority_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_priority_separator).setVisibility(
        			View.GONE);
        }
        if (!Util.settings.getBoolean("status_enabled", true)) {
        	findViewById(R.id.new_task_status_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_status_separator).setVisibility(
        			View.GONE);        	
        }
        if (!Util.settings.getBoolean("folders_enabled", true)) {
        	findViewById(R.id.new_task_folder_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_folder_separator).setVisibility(
        			View.GONE);
        }
        if (!Util.settings.getBoolean("contexts_enabled", true)) {
        	findViewById(R.id.new_task_context_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_context_separator).setVisibility(
        			View.GONE);
        }
        if (!Util.settings.getBoolean("goals_enabled", true)) {
        	findViewById(R.id.new_task_goal_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_goal_separator).setVisibility(
        			View.GONE);
        }
        if (!Util.settings.getBoolean("locations_enabled", true)) {
        	findViewById(R.id.new_task_location_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_location_separator).setVisibility(
        			View.GONE);
        }
        if (!Util.settings.getBoolean("tags_enabled", true)) {
        	findViewById(R.id.new_task_tags_container).setVisibility(
        			View.GONE);
        	findViewById(R.id.new_task_tags_separator).setVisibility(
        			View.GONE);        	
        }
        
        // Now we set the spinners to their appropriate default values.
        if (Util.settings.getString("default_start_date", "").equals("tomorrow")) {
        	// Stored strings map to spinner positions: tomorrow to 2, today to 1, and anything
        	// else, including a missing key, to 0.
        	_startDate.setSelection(2);
        } else if (Util.settings.getString("default_start_date", "").equals("today")) {
        	_startDate.setSelection(1);
        } else {
        	_startDate.setSelection(0);
        }
        if (Util.settings.getString("default_due_date", "").equals("tomorrow")) {
        	_dueDate.setSelection(2);
        } else if (Util.settings.getString("default_due_date", "").equals("today")) {
        	_dueDate.setSelection(1);
        } else {
        	_dueDate.setSelection(0);
        }       
        // Priority and status are stored as raw spinner positions, so the stored int is an index
        // into R.array.priorities or R.array.statuses; a missing priority key selects position 4.
        _priority.setSelection(Util.settings.getInt("default_priority", 4));
        _status.setSelection(Util.settings.getInt("default_status", 0));
        
        // Position 0 is the None entry; a stored id of 0 or below leaves it selected.
        _folder.setSelection(0);  // no selection by default
        if (Util.settings.getLong("default_folder", 0) > 0) {
        	// The stored id is turned back into a title and selected by name, because the spinner
        	// holds only titles; if that folder row no longer exists, moveToFirst fails and None
        	// stays selected.
        	c = new FoldersDbAdapter().getFolder(
        			Util.settings.getLong("default_folder", 0));
        	if (c.moveToFirst()) {
        		Util.setSpinnerSelection(this, R.id.new_task_folder_spinner,
        				Util.cString(c, "title"));
        	}
        	c.close();
        }
        _context.setSelection(0);  // no selection by default
        if (Util.settings.getLong("default_context", 0) > 0) {
        	c = new ContextsDbAdapter().getContext(
        			Util.settings.getLong("default_context", 0));
        	if (c.moveToFirst()) {
        		Util.setSpinnerSelection(this, R.id.new_task_context_spinner,
        				Util.cString(c, "title"));
        	}
        	c.close();
        }
        _goal.setSelection(0);  // no selection by default
        if (Util.settings.getLong("default_goal", 0) > 0) {
        	c = new GoalsDbAdapter().getGoal(
        			Util.settings.getLong("default_goal", 0));
        	if (c.moveToFirst()) {
        		Util.setSpinnerSelection(this, R.id.new_task_goal_spinner,
        				Util.cString(c, "title"));
        	}
        	c.close();
        }
        _location.setSelection(0);  // no selection by default
        if (Util.settings.getLong("default_location", 0) > 0) {
        	UTLLocation loc = new LocationsDbAdapter().getLocation(
        			Util.settings.getLong("default_location", 0));
        	// getLocation returns an object rather than a cursor; a null result leaves None
        	// selected.
        	if (loc != null) {
        		Util.setSpinnerSelection(this, R.id.new_task_location_spinner,
        				loc.title);
        	}
        	c.close();
        }
        
        // The button text doubles as the displayed value: None when the pref is empty, otherwise
        // the comma-joined tag list stored in default_tags.
        _tags.setText(R.string.None);
        if (Util.settings.getString("default_tags", "").length() > 0) {
        	_tags.setText(Util.settings.getString("default_tags", ""));
        }
        
        // Unlike the other id prefs, the account is checked with contains, so any stored id is
        // looked up; with no stored key the spinner keeps its first account, and a missing account
        // also leaves that selection in place.
        if (Util.settings.contains("default_account")) {
        	UTLAccount acc = new AccountsDbAdapter().getAccount(
        			Util.settings.getLong("default_account", 0));
        	if (acc != null) {
        		Util.setSpinnerSelection(this, R.id.new_task_account_spinner,
        				acc.name);
        	}
        }
        
        /** Listeners for the Spinners and Buttons **/
        
        _startDate.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						// The first callback reflects the selection made in onCreate, so it only
						// sets the flag and stores nothing.
						if (!_startDateInit) {
							_startDateInit = true;
							return;
						}
						String dateArray[] = getResources().getStringArray(
						      R.array.date_defaults_system);
						
						// The selected position indexes date_defaults_system to get the stored
						// string; for the round trip to work, index 1 must hold today and index 2
						// tomorrow, since those are the only strings onCreate maps back to
						// positions.
						Util.updatePref("default_start_date",
								dateArray[_startDate.getSelectedItemPosition()]);
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        _dueDate.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!_dueDateInit) {
							_dueDateInit = true;
							return;
						}
						String dateArray[] = getResources().getStringArray(
						      R.array.date_defaults_system);
						
						Util.updatePref("default_due_date",
								dateArray[_dueDate.getSelectedItemPosition()]);
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        _priority.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!_priorityInit) {
							_priorityInit = true;
							return;
						}
						// Stores the position itself, matching how onCreate restores it with
						// setSelection.
						Util.updatePref("default_priority", 
								_priority.getSelectedItemPosition());
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        _status.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!_statusInit) {
							_statusInit = true;
							return;
						}
						Util.updatePref("default_status", 
								_status.getSelectedItemPosition());
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        _folder.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!_folderInit) {
							_folderInit = true;
							return;
						}
						// The selected view's text is the folder title; it has to be resolved back
						// to an id because the adapter holds only strings.
						String name =
							((TextView)_folder.getSelectedView()).getText().toString();
						if (!name.equals(Util.getString(R.string.None))) {
						   FoldersDbAdapter db = new FoldersDbAdapter();
						   // The title is passed through Util.makeSafeForDatabase before being
						   // placed inside quotes in the where clause; with duplicate titles the
						   // first returned row's _id is stored, and if no row matches the pref is
						   // left unchanged.
						   Cursor c = db.queryFolders("title='" + 
								 Util.makeSafeForDatabase(name) + "'", null);
						   if (c.moveToFirst()) {
							   Util.updatePref("default_folder", 
									   Util.cLong(c, "_id"));
						   }
						   c.close();
						} else {
							// Choosing None stores 0, which onCreate treats as no default folder
							// because it only looks up ids above 0.
							Util.updatePref("default_folder", (long) 0);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        // The context, goal and location listeners follow the folder listener: title lookup, first
        // matching _id stored, and 0 stored for None.
        _context.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!_contextInit) {
							_contextInit = true;
							return;
						}
						String name =
							((TextView)_context.getSelectedView()).getText().toString();
						if (!name.equals(Util.getString(R.string.None))) {
						   ContextsDbAdapter db = new ContextsDbAdapter();
						   Cursor c = db.queryContexts("title='" + 
								 Util.makeSafeForDatabase(name) + "'", null);
						   if (c.moveToFirst()) {
							   Util.updatePref("default_context", 
									   Util.cLong(c, "_id"));
						   }
						   c.close();
						} else {
							Util.updatePref("default_context", (long) 0);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        _goal.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!_goalInit) {
							_goalInit = true;
							return;
						}
						String name =
							((TextView)_goal.getSelectedView()).getText().toString();
						if (!name.equals(Util.getString(R.string.None))) {
						   GoalsDbAdapter db = new GoalsDbAdapter();
						   Cursor c = db.queryGoals("title='" + 
								 Util.makeSafeForDatabase(name) + "'", null);
						   if (c.moveToFirst()) {
							   Util.updatePref("default_goal", 
									   Util.cLong(c, "_id"));
						   }
						   c.close();
						} else {
							Util.updatePref("default_goal", (long) 0);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        _location.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!_locationInit) {
							_locationInit = true;
							return;
						}
						String name =
							((TextView)_location.getSelectedView()).getText().toString();
						if (!name.equals(Util.getString(R.string.None))) {
						   LocationsDbAdapter db = new LocationsDbAdapter();
						   Cursor c = db.queryLocations("title='" + 
								 Util.makeSafeForDatabase(name) + "'", null);
						   if (c.moveToFirst()) {
							   Util.updatePref("default_location", 
									   Util.cLong(c, "_id"));
						   }
						   c.close();
						} else {
							Util.updatePref("default_location", (long) 0);
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        _tags.setOnClickListener(
        		new View.OnClickListener() {

					public void onClick(View v) {
						Button tagsB = (Button)v;
						
						// Show tag dialog
		            	Intent i = new Intent(NewTaskDefaults.this, TagPicker.class);
		            	// The None label means no tags, so nothing is preselected; otherwise the
		            	// button text is split on commas into the picker's selected_tags extra,
		            	// e.g. home,work becomes [home, work].
		            	if (!tagsB.getText().toString().equals(
		                		Util.getString(R.string.None))) {
		                	String tagArray[] = 
		                		tagsB.getText().toString().split(",");
		                	i.putExtra("selected_tags", tagArray);
		                	CurrentTagsDbAdapter db = new CurrentTagsDbAdapter();
		                	// The current tags are also recorded as recent through
		                	// CurrentTagsDbAdapter before the picker opens.
		                	db.addToRecent(tagArray);
		                }
		            	// The picker's result comes back through onActivityResult under the
		            	// GET_TAGS request code.
		            	startActivityForResult(i, GET_TAGS);
					}        			
        		}
        );
        
        _account.setOnItemSelectedListener(
        		new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						if (!_accountInit) {
							_accountInit = true;
							return;
						}
						// The position indexes _accountIDs, filled in the same order as the
						// adapter, so the stored value is the account's _id rather than its name.
						Util.updatePref("default_account", 
								_accountIDs.get(_account.getSelectedItemPosition()).longValue());
					}

					public void onNothingSelected(AdapterView<?> parent) {
						
					}        			
        		}
        );
        
        CommandBar cb = new CommandBar(this);
        cb.addPrefsScreenButtons();
	}
	
	/**
	 * Receives the TagPicker result and writes the tags to both the button and the default_tags
	 * pref, so the two match after every pick.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled picker returns before the extras are read, leaving the tags and the pref
		// unchanged.
		if (resultCode == RESULT_CANCELED) { return; }
		Bundle extras = intent.getExtras();
		switch(requestCode) {
		case GET_TAGS:
			// Results without a selected_tags extra fall through without touching the button or
			// the pref.
			if (extras != null && extras.containsKey("selected_tags")) {
				String tags[] = extras.getStringArray("selected_tags");
				if (tags.length > 0) {
					// Tags are joined with commas in the order the picker returned them, e.g.
					// [home, work] becomes home,work, the same form the click listener splits on.
					String buttonText = tags[0];
					for (int i=1; i<tags.length; i++) {
				    	buttonText += "," + tags[i];
				    }
				    _tags.setText(buttonText);
				    Util.updatePref("default_tags", buttonText);
				} else {
					// An empty selection resets the button to None and stores an empty string,
					// which onCreate reads back as no default tags.
					_tags.setText(R.string.None);
					Util.updatePref("default_tags", "");
				}
			}
			break;
		}
	}
}
