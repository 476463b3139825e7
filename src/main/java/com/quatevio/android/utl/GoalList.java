package com.quatevio.android.utl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** Displays a list of all goals.
 */
public class GoalList extends ListActivity
{
	private static final int RENAME_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int ARCHIVE_ID = Menu.FIRST + 2;
	private static final int UNARCHIVE_ID = Menu.FIRST + 3;
	private static final int SET_CONTRIBUTES_ID = Menu.FIRST + 4;
	/**
	 * Menu IDs only need to be distinct from each other, not consecutive.
	 */
	private static final int CLEAR_CONTRIBUTES_ID = Menu.FIRST + 13;
	private static final int MOVE_HIGHER_ID = Menu.FIRST + 5;
	private static final int MOVE_LOWER_ID = Menu.FIRST + 6;
	private static final int SHOW_ARCHIVED_ID = Menu.FIRST + 7;
	private static final int HIDE_ARCHIVED_ID = Menu.FIRST + 8;
	private static final int HELP_ID = Menu.FIRST + 12;
	
	private Cursor _c;
	private EditText _renameInput;
	/**
	 * Set when the context menu opens and read later by the dialog listeners. It holds the goal
	 * the user chose even after the menu closes.
	 */
	private long _contextMenuGoalID;
	private boolean _showArchived;
	private GoalsDbAdapter _goalsDB;
	private ViewsDbAdapter _viewsDB;
	private AccountsDbAdapter _accountsDB;
	private int _numAccounts;
	/**
	 * idList and titleList are parallel lists built for the contributes dialog. Index i in both is
	 * dialog item i.
	 */
	ArrayList<Long> idList;
	ArrayList<String> titleList;
	/**
	 * viewIdList and textViewList form a FIFO queue of pending task counts, and index 0 is the one
	 * being computed.
	 */
	ArrayList<Long> viewIdList;
	ProgressBar _syncProgressBar;
	LinearLayout _syncProgressContainer;
	ArrayList<TextView> textViewList;
	private boolean waitingOnManualSync;
	private HashMap<Long,Integer> _cachedCounts;
	private int _theme;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);

		Util.log("Launched Goal List");
		setContentView(R.layout.goal_list);
		_goalsDB = new GoalsDbAdapter();
		_viewsDB = new ViewsDbAdapter();
		_accountsDB = new AccountsDbAdapter();
		_theme = Util.settings.getInt("theme", 0);
		
		setTitle(Util.getString(R.string.Goals));
		
		viewIdList = new ArrayList<Long>();
		textViewList = new ArrayList<TextView>();
		
		_showArchived = false;
		
		_syncProgressContainer = (LinearLayout)findViewById(R.id.sync_status_progress_bar_container);
		_syncProgressBar = (ProgressBar)findViewById(R.id.sync_status_progress_bar);

		refreshData();
		Util.setFontSize(this, new int[] {
			android.R.id.empty });

		CommandBar cb = new CommandBar(this);
		cb.addHomeButton(0);
		cb.addNewTaskButton(1);
		cb.placeButton(2, R.drawable.cb_add_goal, new View.OnClickListener () {
			public void onClick(View v) {
				// Launch the Add Goal activity.
				Intent i = new Intent (GoalList.this, AddGoal.class);
				startActivity(i);
			}
		});
		cb.addSearchButton(3);
		cb.addSettingsButton(4);
		cb.placeButton(5, R.drawable.cb_sync, new View.OnClickListener () {
			public void onClick(View v) {
				// The flag is set even when a sync is already running, so the completion message
				// from that sync is still shown to the user.
				waitingOnManualSync = true;
				_syncProgressContainer.setVisibility(LinearLayout.VISIBLE);
				if (!Synchronizer.isSyncing()) {
					Intent i = new Intent(GoalList.this,Synchronizer.class);
					i.putExtra("command", "full_sync");
					i.putExtra("send_percent_complete", true);
					startService(i);
					_syncProgressBar.setProgress(0);
					Util.popup(GoalList.this, R.string.Sync_Started);
				} else {
					Util.popup(GoalList.this, R.string.Sync_is_currently_running);	
				}
			}
		});
	}
	
	/** Reads/re-reads all goal data from the database and refreshes the activity
	 * display. Use this whenever a change was made and there may be a change
	 * in the goal list.
	 */
	private void refreshData ()
	{
		if (_c != null) { stopManagingCursor(_c); _c.close(); }
		
		if (!_showArchived) {
			_c = _goalsDB.getAllGoalsNoCase();
		} else {
			// A null where clause returns archived goals too, ordered by account, level, then
			// case-insensitive title.
			_c = _goalsDB.queryGoals(null, "account_id,level,lower(title)");
		}
		// The cursor is rewound before the adapter takes it, so binding always starts from the
		// first row.
		_c.moveToPosition(-1);
		startManagingCursor(_c);
		
		{
			// Determine the number of UTL accounts we have.
			Cursor c = _accountsDB.getAllAccounts();
			_numAccounts = c.getCount();
			c.close();
		}
		
		String[] from = new String[] { "_id" };
		int[] to = new int[] { R.id.goal_list_row_container };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.goal_list_row, _c, from, to);
		// Counts are recomputed after every refresh because task counts may have changed.
		if (_cachedCounts == null) {
			_cachedCounts = new HashMap<Long,Integer>();
		} else {
			_cachedCounts.clear();
		}
		
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder () {
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				
				ViewGroup row = (ViewGroup)view;
				ViewGroup nameAndAttributes = (ViewGroup)row.getChildAt(0);
				TextView name = (TextView)nameAndAttributes.getChildAt(0);
				TextView level = (TextView)nameAndAttributes.getChildAt(1);
				TextView contributesTo = (TextView)nameAndAttributes.getChildAt(2);
				TextView count = (TextView)row.getChildAt(1);
				
				// The goal _id is kept in the row's content description. The click handler and
				// onCreateContextMenu both parse it back with Long.parseLong, so it must stay a
				// plain number.
				row.setContentDescription(new Long(Util.cLong(c, "_id")).toString());
				registerForContextMenu(row);
				
				name.setText(Util.cString(c, "title"));
				// Account names are added only when more than one account exists. A missing
				// account leaves the plain title and logs it.
				if (_numAccounts > 1) {
					// Append the account name to the goal if there is more than one UTL account.
					UTLAccount account = _accountsDB.getAccount(Util.cLong(c, "account_id"));
					if (account == null) {
						Util.log("Goal references nonexistent account in GoalList.java.");
					} else {
						name.setText(Util.cString(c, "title") + " ("+account.name+")");
					}
				}
				// A non-empty content description marks a recycled view whose font size has
				// already been applied, so setFontSize runs once per view rather than on every
				// bind.
				if (name.getContentDescription()==null || 
						name.getContentDescription().length()==0) {
					Util.setFontSize(name);
					name.setContentDescription("x");
				}
				
				
				String description = "";
				switch (Util.cInt(c, "level")) {
				case 0:
					description = Util.getString(R.string.Lifelong_Goal);
					break;
				case 1:
					description = Util.getString(R.string.Long_Term_Goal);
					break;
				case 2:
					description = Util.getString(R.string.Short_Term_Goal);
					break;
				}
				
				level.setText(description + " ");
				if (level.getContentDescription()==null || 
						level.getContentDescription().length()==0) {
					Util.setFontSize(level);
					level.setContentDescription("x");
				}
				
				// If the goal contributes to another goal, display it.
				contributesTo.setVisibility(ViewGroup.GONE);
				// A contributes value of 0 means the goal contributes to nothing. A linked goal
				// that no longer exists leaves the line hidden.
				if (Util.cLong(c, "contributes") > 0) {
					Cursor c2 = _goalsDB.getGoal(Util.cLong(c, "contributes"));
					if (c2.moveToFirst()) {
						contributesTo.setVisibility(ViewGroup.VISIBLE);
						contributesTo.setText(Util.getString(R.string.Contributes_To_)+" \""+
								Util.cString(c2, "title") + "\" ");
						if (contributesTo.getContentDescription()==null || 
								contributesTo.getContentDescription().length()==0) {
							Util.setFontSize(contributesTo);
							contributesTo.setContentDescription("x");
						}
					}
					c2.close();
				}
				
				if (count.getContentDescription()==null || 
						count.getContentDescription().length()==0) {
					Util.setFontSize(count);
					count.setContentDescription("x");
				}

				
				// If the goal is archived, use a different color.
				if (Util.cInt(c, "archived") == 1) {
					name.setTextColor(Color.argb(255, 128, 128, 128));
					count.setTextColor(Util.TEXT_COLOR_ON_BLACK);
					level.setTextColor(Color.argb(255, 128, 128, 128));
					contributesTo.setTextColor(Color.argb(255, 128, 128, 128));
				} else {
					count.setTextColor(Color.argb(255, 255, 255, 255));
					if (_theme == 1) {
						name.setTextColor(Util.TEXT_COLOR_ON_BLACK);
						level.setTextColor(Util.TEXT_COLOR_ON_BLACK);
						contributesTo.setTextColor(Util.TEXT_COLOR_ON_BLACK);
					} else {
						name.setTextColor(Color.BLACK);
						level.setTextColor(Color.BLACK);
						contributesTo.setTextColor(Color.BLACK);
					}
				}
				
				row.setOnClickListener(new View.OnClickListener () {
					public void onClick(View v) {
						long goalID = Long.parseLong(v.getContentDescription().toString());
						Cursor c = _goalsDB.getGoal(goalID);
						if (!c.moveToFirst()) {
							// The goal is no longer there.
							Util.popup(GoalList.this, R.string.Item_no_longer_exists);
							c.close();
						} else {
							Intent i = new Intent(GoalList.this, TaskList.class);
							i.putExtra("top_level", "goals");
							// view_name is the goal ID as a decimal string. It is the same key
							// used with getView("goals", ...) to find the goal's count view.
							i.putExtra("view_name", new Long(goalID).toString());
							i.putExtra("title", Util.getString(R.string.Goals)+" / "+
									Util.cString(c, "title"));
							c.close();
							startActivity(i);					
						}	
					}
				});
				
				// Get the task count for this goal.
				if (Util.settings.getInt("disable_task_counts", 0) == 0) {
					Cursor c2 = _viewsDB.getView("goals", new Long(Util.cLong(c, "_id")).toString());
					if (!c2.moveToFirst()) {
						Util.log("Cannot get view for goal.");
						c2.close();
					} else {
						long viewID = Util.cLong(c2, "_id");
						c2.close();
						
						// The cache is cleared on every refreshData, so a count is reused only
						// within one adapter lifetime. The usual case is a row scrolling back into
						// view.
						if (_cachedCounts.containsKey(viewID)) {
							count.setText(new Integer(_cachedCounts.get(viewID)).toString());
							count.setVisibility(ViewGroup.VISIBLE);
							count.setContentDescription("x");
						} else {
							// Store this view and text view into the lists.
							viewIdList.add(viewID);
							textViewList.add(count);
							// This replaces the "x" marker with the view ID, which onPostExecute
							// compares against to detect a recycled row.
							count.setContentDescription(new Long(viewID).toString());
							
							// Counts are fetched one at a time. A task starts only when this row
							// makes the queue go from empty to one entry, and each finished task
							// starts the next from onPostExecute. Starting a task for every row
							// would run several counts at once against the same head entry.
							if (viewIdList.size() == 1) {
								new GetTaskCountTask().execute(viewIdList.get(0));
							}
						}
					}
				}
				return true;
			}
		});
		
		setListAdapter(adapter);
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		_contextMenuGoalID = Long.parseLong(v.getContentDescription().toString());
		
		Cursor c = _goalsDB.getGoal(_contextMenuGoalID);
		if (!c.moveToFirst()) {
			c.close();
			// This could only happen if the goal was deleted while the context menu
			// was being opened.
			Util.popup(this, R.string.Item_no_longer_exists);
		} else {
			menu.add(0, RENAME_ID, 0, R.string.Rename);
			
			// Levels are 0 lifelong, 1 long-term and 2 short-term, so a smaller number is a higher
			// level. Only goals at level 1 or 2 can contribute, because a goal may contribute only
			// to a goal with a smaller level.
			if (Util.cInt(c, "level") > 0) {
				menu.add(0, SET_CONTRIBUTES_ID, 0, R.string.Contributes_to_);
			}
			
			if (Util.cInt(c, "level") == 2 || Util.cInt(c, "level") == 1) {
				menu.add(0, MOVE_HIGHER_ID, 0, R.string.Move_to_higher_level);	
			}
			
			if (Util.cInt(c, "level") == 1 || Util.cInt(c, "level") == 0) {
				menu.add(0, MOVE_LOWER_ID, 0, R.string.Move_to_lower_level);	
			}

			if (Util.cInt(c, "archived") == 1) {
				menu.add(0, UNARCHIVE_ID, 0, R.string.Unarchive);	
			} else {
				menu.add(0, ARCHIVE_ID, 0, R.string.Archive);
			}
			
			if (Util.cLong(c, "contributes") > 0) {
				menu.add(0, CLEAR_CONTRIBUTES_ID, 0, R.string.Clear_Contributes);
			}
			
			menu.add(0, DELETE_ID, 0, R.string.Delete);
			
			menu.setHeaderTitle(Util.cString(c, "title"));
			c.close();
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Cursor c;
		boolean result = false;
    	
    	switch (item.getItemId()) {
    	case RENAME_ID:
    		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which)
    			{
    				switch (which) {
    				case DialogInterface.BUTTON_POSITIVE:
    					// Check for an empty goal name.
    					String newName = _renameInput.getText().toString().trim();
    					if (newName.length() > 0) {
    						// Check for a pre-existing goal of the same name
    						// in the same account.
    						Cursor c = _goalsDB.getGoal(_contextMenuGoalID);
    						if (!c.moveToFirst()) {
    							Util.popup(GoalList.this, R.string.Item_no_longer_exists);
    							c.close();
    							refreshData();
    							break;
    						}
    						// Name uniqueness is case-insensitive and per account. The same title
    						// may exist in another account. The goal being renamed also counts, so
    						// renaming to a case-only variant of its own title is refused.
    						Cursor c2 = _goalsDB.queryGoals("lower(title)='"+Util.makeSafeForDatabase(newName.toLowerCase())+
    								"' and account_id="+Util.cLong(c, "account_id"), null);
    						if (c2.moveToFirst()) {
    							Util.popup(GoalList.this, R.string.Name_already_exists);
    							c2.close();
    							c.close();
    							break;
    						}
    						long accountID = Util.cLong(c, "account_id");
    						c.close();
    						c2.close();
    						if (!_goalsDB.renameGoal(_contextMenuGoalID, newName))
    						{
    							Util.popup(GoalList.this, R.string.DbModifyFailed);
    							Util.log("Cannot modify goal name.");
    						} else {
	    						uploadEditedGoal(_contextMenuGoalID);
	    						refreshData();
    						}
    						
    						// See if we need to force a sync.
    						{
	    						UTLAccount account = (new AccountsDbAdapter()).getAccount(accountID);
	    						// For sync service 2, the tasks of the renamed goal get mod_date
	    						// set to now in epoch milliseconds, and then a full sync runs.
	    						// Other services rely only on uploadEditedGoal.
	    						if (account != null && account.sync_service == 2) {
	    							// Set the mod date on all tasks belonging to this goal to
	    							// the current date. This will ensure that changes are
	    							// successfully sync'd.
	    							SQLiteDatabase db = Util.dbHelper.getWritableDatabase();
	    							db.execSQL("update tasks set mod_date="+System.currentTimeMillis()+" where goal_id="+_contextMenuGoalID);
	    							
	    							// trigger a sync
	    	    					Intent i = new Intent(GoalList.this, Synchronizer.class);
	    	    					i.putExtra("command", "full_sync");
	    	    					i.putExtra("send_percent_complete", true);
	    	    					startService(i);
	    	    					_syncProgressBar.setProgress(0);
	    						}
    						}
    						
    					}
    					break;
    				case DialogInterface.BUTTON_NEGATIVE:
    					// Do nothing
    					break;
    				}
    			}
    		};
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		_renameInput = new EditText(this);
    		_renameInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    		Util.limitNumChars(_renameInput, Util.MAX_GOAL_TITLE_LENGTH);
    		builder.setView(_renameInput);
    		builder.setTitle(Util.getString(R.string.Enter_New_Name));
    		builder.setPositiveButton(Util.getString(R.string.OK), dialogClickListener);
    		builder.setNegativeButton(Util.getString(R.string.Cancel), dialogClickListener);
    		builder.show();
    		result = true; 
    		break;
    		
    	case DELETE_ID:
    		dialogClickListener = new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which)
    			{
    				switch (which) {
    				case DialogInterface.BUTTON_POSITIVE:
    					// First, we must delete the goal from any tasks that use it.
    					int numTasksUpdated = 0;
    					TasksDbAdapter tasksDB = new TasksDbAdapter();
    					Cursor c = tasksDB.queryTasks("goal_id="+_contextMenuGoalID, null);
    					c.moveToPosition(-1);
    					while (c.moveToNext()) {
    					    UTLTask task = tasksDB.getUTLTask(c);
    						task.goal_id = 0;
    						task.mod_date = System.currentTimeMillis();
    						boolean isSuccessful = tasksDB.modifyTask(task);
    						if (!isSuccessful) {
    							Util.popup(GoalList.this, R.string.DbModifyFailed);
    							Util.log("Could not clear goal for task ID "+task._id);
    							c.close();
    							return;
    						} else {
    							numTasksUpdated++;
    						}
    					}
    					c.close();
    					
    					// Next, we clear the contributes field for any goal that
    					// contributes to this goal.
    					int numGoalsUpdated = 0;
    					c = _goalsDB.queryGoals("contributes="+_contextMenuGoalID, null);
    					c.moveToPosition(-1);
    					while (c.moveToNext()) {
    						if (!_goalsDB.setContributes(Util.cLong(c, "_id"), 0)) {
    							Util.popup(GoalList.this, R.string.DbModifyFailed);
    							Util.log("Could not clear contributes for goal "+Util.cLong(c, "_id"));
    							c.close();
    							return;
    						} else {
    							numGoalsUpdated++;
    						}
    					}
    					c.close();
    					
    					// Finally, we delete the goal itself.
    					c = _goalsDB.getGoal(_contextMenuGoalID);
    					if (c.moveToFirst()) {
    						// A td_id of -1 means the goal was never synchronized, so there is
    						// nothing to delete remotely and no pending delete is recorded.
    						if (Util.cLong(c, "td_id") > -1) {
    							// Add to pending deletes
    							PendingDeletesDbAdapter deletes = new PendingDeletesDbAdapter();
    							if (-1 == deletes.addPendingDelete("goal",
    									Util.cLong(c, "td_id"), Util.cLong(c, "account_id"))) {
    								Util.popup(GoalList.this, R.string.DbInsertFailed);
    								Util.log("Cannot add pending delete in GoalList.java.");
    								c.close();
    								break;
    							}
    							// The single-item sync runs only when no task or goal was changed
    							// here. Otherwise only the pending delete is recorded, and this
    							// method starts no sync.
    							if (numTasksUpdated == 0 && numGoalsUpdated == 0) {
        							// Immediate sync of delete.
        							Intent i = new Intent(GoalList.this,Synchronizer.class);
        				    		i.putExtra("command", "sync_item");
        				    		i.putExtra("item_type", 5);
        				    		i.putExtra("item_id", Util.cLong(c, "td_id"));
        				    		i.putExtra("account_id", Util.cLong(c, "account_id"));
        				    		i.putExtra("operation", 2);
        				    		startService(i);
    							}
    						}
    						// If the goal row is already gone, nothing is deleted and the list is
    						// still refreshed.
    						if (!_goalsDB.deleteGoal(_contextMenuGoalID)) {
    							Util.popup(GoalList.this, R.string.DbModifyFailed);
    							Util.log("Could not delete goal from database.");
    							c.close();
    							break;
    						}
    					} 
    					c.close();
    					refreshData();
    					
    					break;
    				case DialogInterface.BUTTON_NEGATIVE:
    					// Do nothing
    					break;
    				}
    			}
    		};
    		
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.Goal_delete_confirmation);
    		builder.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener);
    		builder.setNegativeButton(Util.getString(R.string.No), dialogClickListener);
    		c = _goalsDB.getGoal(_contextMenuGoalID);
    		if (c.moveToFirst()) {
    			builder.setTitle(Util.cString(c, "title"));
    		}
    		c.close();
    		builder.show();
    		result = true; 
    		break;
    		
    	case ARCHIVE_ID:
    		// Check to see if this goal has never been sync'd and it belongs to
    		// a TD account. Don't allow archiving if this is the case.
    		c = _goalsDB.getGoal(_contextMenuGoalID);
    		if (!c.moveToFirst()) {
    			Util.popup(this, R.string.Item_no_longer_exists);
    			c.close();
    			result = true;
    			break;
    		} else {
    			UTLAccount acct = _accountsDB.getAccount(Util.cLong(c,"account_id"));
    			if (acct == null) {
    				Util.popup(this, R.string.Item_no_longer_exists);
    				c.close();
    				result = true;
    				break;
    			}
    			// A goal that was never synchronized and belongs to a sync_service 1 account can't
    			// be archived until it has been synchronized.
    			if (Util.cLong(c,"td_id")==-1 && acct.sync_service==1) {
    				Util.popup(this, R.string.Must_be_Synchronized);
    				c.close();
    				result = true;
					break;
    			}
    		}
    		c.close();
    		
    		dialogClickListener = new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which)
    			{
    				switch (which) {
    				case DialogInterface.BUTTON_POSITIVE:
    					if (!_goalsDB.setArchiveStatus(_contextMenuGoalID, true)) {
    						Util.log("DB update failed when archiving goal.");
    						Util.popup(GoalList.this, R.string.DbModifyFailed);
    						return;
    					}
    					// The archived message and upload happen only when the database update
    					// succeeded.
    					Util.popup(GoalList.this, R.string.Goal_has_been_archived);
    					uploadEditedGoal(_contextMenuGoalID);
    					refreshData();
    					break;
    				case DialogInterface.BUTTON_NEGATIVE:
    					break;
    				}
    			}
    		};
    		
    		builder = new AlertDialog.Builder(this);
    		builder.setMessage(R.string.Archive_Confirmation_Goal);
    		builder.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener);
    		builder.setNegativeButton(Util.getString(R.string.No), dialogClickListener);
    		
			c = _goalsDB.getGoal(_contextMenuGoalID);
			if (c.moveToFirst()) {
				builder.setTitle(Util.cString(c, "title"));
			}
			c.close();
			
    		builder.show();

    		result = true;
    		break;
    	case UNARCHIVE_ID:
    		if (!_goalsDB.setArchiveStatus(_contextMenuGoalID, false)) {
    			Util.log("DB update failed when unarchiving goal.");
    			Util.popup(this, R.string.DbModifyFailed);
    			result = true;
    			break;
    		} 
    		Util.popup(this, R.string.Goal_has_been_unarchived);
    		uploadEditedGoal(_contextMenuGoalID);
    		refreshData();
    		result = true;
    		break;
    	case SET_CONTRIBUTES_ID:
    		c = _goalsDB.getGoal(_contextMenuGoalID);
    		if (!c.moveToFirst()) {
    			// This can happen if the goal was deleted while the context menu
    			// was being opened.
    			Util.popup(GoalList.this, R.string.Item_no_longer_exists);
    			c.close();
    			result = true;
    			break;
    		}
    		// Build a list of all goals that are available to contribute to.
    		Cursor c2 = _goalsDB.queryGoals("account_id="+Util.cLong(c, "account_id")+" and level<"+Util.cInt(c, "level"), "title");
    		// This happens when no goal in the same account has a higher level.
    		if (c2.getCount() == 0) {
    			Util.popup(this, R.string.No_contributes_candidates);
    			c.close();
    			c2.close();
    			result = true;
				break;
    		}
    		c2.moveToPosition(-1);
    		idList = new ArrayList<Long>();
    		titleList = new ArrayList<String>();
			// If the current contributes value matches no candidate, the dialog opens with index 0
			// checked.
			int selectedIndex = 0;
    		while (c2.moveToNext()) {
    			idList.add(Util.cLong(c2, "_id"));
    			titleList.add(Util.cString(c2, "title"));
    			if (Util.cLong(c2, "_id")==Util.cLong(c, "contributes")) {
    				selectedIndex = idList.size()-1;
    			}
    		}
    		c2.close();
    		c.close();
    		
    		// Allow for clearing the contributes field.
    		idList.add(0L);
			titleList.add(Util.getString(R.string.None));
			
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			String[] titleStrings = Util.iteratorToStringArray(titleList.iterator(), titleList.size());
			builder2.setSingleChoiceItems(titleStrings, selectedIndex, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (!_goalsDB.setContributes(_contextMenuGoalID, idList.get(which))) {
						Util.popup(GoalList.this, R.string.DbModifyFailed);
						Util.log("Database modification failed when updating contributes for a goal.");
						dialog.dismiss();
					} else {
						dialog.dismiss();
						uploadEditedGoal(_contextMenuGoalID);
						refreshData();
					}
				}
			});
			builder2.setTitle(Util.getString(R.string.Contributes_header));
			builder2.show();
			
			result = true;
    		break;
    	case CLEAR_CONTRIBUTES_ID:
    		if (!_goalsDB.setContributes(_contextMenuGoalID, 0)) {
    			Util.log("DB update failed when clearing goal contributes field.");
    			Util.popup(this, R.string.DbModifyFailed);
    			result = true;
    			break;
    		} 
    		Util.popup(this, R.string.No_longer_contributes);
    		uploadEditedGoal(_contextMenuGoalID);
    		refreshData();
    		result = true;
    		break;
    	case MOVE_HIGHER_ID:
    		c = _goalsDB.getGoal(_contextMenuGoalID);
    		if (!c.moveToFirst()) {
    			// This can happen if the goal was deleted while the context menu
    			// was being opened.
    			Util.popup(GoalList.this, R.string.Item_no_longer_exists);
    			c.close();
    			result = true;
    			break;
    		}
    		if (Util.cLong(c, "contributes") > 0) {
    			// If we move this goal up a level, we need to ensure that it will
    			// still contribute to a higher goal. Otherwise, we aren't allowed
    			// to move the goal.
    			c2 = _goalsDB.getGoal(Util.cLong(c, "contributes"));
    			if (c2.moveToFirst()) {
    				// Moving up lowers the level number by one, and the target must stay strictly
    				// higher. Example: a level-2 goal contributing to a level-1 goal would become
    				// level 1, and 1 <= 1, so the move is refused. If the linked goal is missing,
    				// the move is allowed.
    				if ((Util.cInt(c, "level") - 1) <= Util.cInt(c2, "level")) {
    					Util.popup(this, R.string.Cannot_move_goal_1);
    					c2.close();
    					c.close();
    					result = true;
    					break;
    				}
    			}
    			c2.close();
    		}
    		// Level 0 is already the highest, so no change is made and nothing is uploaded.
    		if (Util.cInt(c, "level") > 0) {
	    		if (!_goalsDB.setLevel(_contextMenuGoalID, Util.cInt(c, "level")-1)) {
	    			Util.popup(GoalList.this, R.string.DbModifyFailed);
	    			Util.log("Could not increase goal level in GoalList.java.");
	    			result = true;
	    			c.close();
	    			break;
	    		}
	    		uploadEditedGoal(_contextMenuGoalID);
	    		refreshData();
    		}
    		c.close();
    		result = true;
    		break;
    	case MOVE_LOWER_ID:
    		c = _goalsDB.getGoal(_contextMenuGoalID);
    		if (!c.moveToFirst()) {
    			// This can happen if the goal was deleted while the context menu
    			// was being opened.
    			Util.popup(GoalList.this, R.string.Item_no_longer_exists);
    			c.close();
    			result = true;
    			break;
    		}
    		// If this goal contributes to other goals, we need to ensure that the 
    		// other goals will still qualify as higher level once we move the current
    		// goal down to a lower level. Otherwise, we aren't allowed to move the 
    		// goal.
    		int lowerLevel = Util.cInt(c, "level") + 1;
    		c2 = _goalsDB.queryGoals("contributes="+_contextMenuGoalID +" and level="+lowerLevel, null);
    		if (c2.getCount() > 0) {
    			Util.popup(this, R.string.Cannot_move_goal_2);
    			c2.close();
    			c.close();
    			result = true;
    			break;
    		}
    		c2.close();
    		// Level 2 is already the lowest, so no change is made.
    		if (Util.cInt(c, "level") < 2) {
	    		if (!_goalsDB.setLevel(_contextMenuGoalID, Util.cInt(c, "level")+1)) {
	    			Util.popup(GoalList.this, R.string.DbModifyFailed);
	    			Util.log("Could not reduce goal level in GoalList.java.");
	    			result = true;
	    			c.close();
	    			break;
	    		}
	    		uploadEditedGoal(_contextMenuGoalID);
	    		refreshData();
    		}
    		c.close();
    		result = true;
    		break;
		default:
			result = super.onContextItemSelected(item); 
			break;
		}
		return result;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		MenuItem mi;
		mi = menu.add(0, SHOW_ARCHIVED_ID, 0, R.string.Show_Archived);
		mi.setIcon(R.drawable.eye);
		mi = menu.add(0, HIDE_ARCHIVED_ID, 0, R.string.Hide_Archived);
		mi.setIcon(R.drawable.block);
		mi = menu.add(0, HELP_ID, 0, R.string.Help);
		mi.setIcon(R.drawable.help);

		return true;
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean result;
		
		switch (item.getItemId()) {
		case HELP_ID:
			Intent i = new Intent (this, Help.class);
			startActivity(i);
			result = true;
			break;
		case SHOW_ARCHIVED_ID:
			_showArchived = true;
			refreshData();
			result = true;
			break;
		case HIDE_ARCHIVED_ID:
			_showArchived = false;
			refreshData();
			result = true;
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		refreshData();
		doBindService();
		// The progress bar is shown again after resuming only if a sync is still running and this
		// screen started it. Otherwise the flag is reset.
		if (Synchronizer.isSyncing() && waitingOnManualSync) {
			_syncProgressContainer.setVisibility(LinearLayout.VISIBLE);
		} else {
			waitingOnManualSync = false;
			_syncProgressContainer.setVisibility(LinearLayout.GONE);
		}	
		
		// See if we should do a minimal sync, and start it if necessary.
		Util.doMinimalSync(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The flag is saved so that a recreated activity keeps showing progress for the sync the
		// user started.
		outState.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		if (savedState.containsKey("waiting_on_manual_sync")) {
			waitingOnManualSync = savedState.getBoolean("waiting_on_manual_sync");
		}
	}
	
	
	public void onPause() {
		super.onPause();
		doUnbindService();
	}
	
	
	/**
	 * Nothing is sent if the goal no longer exists. The account ID is read from the goal row, so
	 * this must run before any delete.
	 */
	private void uploadEditedGoal(long goalID) 
	{
		Cursor c = _goalsDB.getGoal(goalID);
		if (c.moveToFirst()) {
			// Immediate sync mode.
			Intent i = new Intent(GoalList.this,Synchronizer.class);
    		i.putExtra("command", "sync_item");
    		i.putExtra("item_type", 5);
    		i.putExtra("item_id", goalID);
    		i.putExtra("account_id", Util.cLong(c,"account_id"));
    		i.putExtra("operation", 3);
    		startService(i);
		}
		c.close();
	}
    
    // Flag indicating whether we have called bind on the service
    boolean mIsBound;

    // Used to communicate with the service.
    Messenger mService = null;

    // Target we publish for clients to send messages to
    // IncomingHandler.
    final Messenger mMessenger = new Messenger(new IncomingHandler());

    
    // Handle messages from the service
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
            	// Percent complete update.
            	int percentComplete = msg.arg1;
            	// Example: with a bar maximum of 1000 and 40 percent, the progress is 400.
            	// Dividing by 100.0 avoids integer division, which would give 0 for any max below
            	// 100.
            	_syncProgressBar.setProgress((int)(_syncProgressBar.getMax() * percentComplete / 100.0));
            	break;
            // For a completion message, arg1 is the result code, where 1 means success, and arg2
            // equal to 1 means items were downloaded and the list needs a reload.
            case 0:
            	// Full sync complete.
            	int result = msg.arg1;
            	int itemsDownloaded = msg.arg2;
            	if (waitingOnManualSync) {
            		waitingOnManualSync = false;
	            	if (result == ToodledoInterface.SUCCESS) {
	        			Util.popup(GoalList.this, R.string.Sync_Successful);
	        		} else {
	        			Util.popup(GoalList.this, Util.getString(R.string.Sync_Failed_) + 
	        					Synchronizer.getFailureString(result));
	        		}
	            	if (itemsDownloaded == 1) {
	            		refreshData();
	            	}
            	} else {
            		if (itemsDownloaded == 1) {
            			Util.popup(GoalList.this, R.string.Sync_Completed_Refreshing);
            			refreshData();
            		}
            	}
            	
            	_syncProgressContainer.setVisibility(LinearLayout.GONE);
            	break;
            default:
                super.handleMessage(msg);
            } 
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.
            mService = new Messenger(service);
            
            // We want to monitor the service for as long as we are
            // connected to it.
            try {
                // Message what 1 with replyTo registers mMessenger for progress and completion
                // messages. doUnbindService sends what 2 with the same messenger before unbinding.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even
                // do anything with it; we can count on soon being
                // disconnected (and then reconnected if it can be restarted)
                // so there is no need to do anything here.
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };


    /**
     * mIsBound stops onResume from binding twice and lets onPause unbind only what was bound.
     */
    void doBindService() {
        // Establish a connection with the service.
        if (!mIsBound) {
        	bindService(new Intent(this, 
            	Synchronizer.class), mConnection, Context.BIND_AUTO_CREATE);
        	mIsBound = true;
        }
    }

    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with
            // it, then now is the time to unregister.
            if (mService != null) {
                // The unregister message is sent only when a connection was established. Unbinding
                // still happens either way.
                try {
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service
                    // has crashed.
                }
            }

            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    ///////////////////////////////////////////////////////////
    // Code below gets the task count for each goal          //
    ///////////////////////////////////////////////////////////
    
    private class GetTaskCountTask extends AsyncTask<Long,Void,Integer> {
    	
    	// This runs in a background thread.
    	protected Integer doInBackground(Long... viewID) {
    		// Return the task count.
    		return Util.getNumTasksForView(viewID[0]);
    	}
    	
    	// This runs in the UI thread
    	protected void onPostExecute(Integer count) {
    		
    		// The head of viewIdList and textViewList is always the pair whose count just
    		// finished. Both lists must stay the same length and be removed from together below.
    		_cachedCounts.put(viewIdList.get(0), count);
    		TextView tv = textViewList.get(0);
    		
    		// Make sure this is still for the correct view.
    		try {
    			long tvViewID = Long.parseLong(tv.getContentDescription().toString());
    			if (tvViewID == viewIdList.get(0)) {
    				tv.setText(new Integer(count).toString());
    				tv.setVisibility(ViewGroup.VISIBLE);	
    			}
    		} catch (NumberFormatException e) {
    			// Do nothing - we were interrupted before while refreshing.
    		}
    		textViewList.remove(0);
    		viewIdList.remove(0);
    		if (viewIdList.size()>0) {
    			// Get the task count for the next view.
    			new GetTaskCountTask().execute(viewIdList.get(0));
    		}
    	}
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
    	// The hardware search key opens QuickSearch instead of the default search.
    	if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		Intent i = new Intent(this, QuickSearch.class);
    		startActivity(i);
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
}
