package com.quatevio.android.utl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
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

// This activity displays a list of views a user can use (the "My Views" section)

public class MyViews extends ListActivity {

	private static final int RENAME_ID            = Menu.FIRST;
	private static final int DELETE_ID            = Menu.FIRST+1;
	private static final int FILTER_ID            = Menu.FIRST+2;
	private static final int SORT_ID              = Menu.FIRST+3;
	private static final int DISPLAY_ID           = Menu.FIRST+4;
	/**
	 * HELP_ID belongs to the options menu. The other IDs are context menu items for a single view.
	 */
	private static final int HELP_ID              = Menu.FIRST+8;
	private ViewsDbAdapter _viewsDB;
	private Cursor _c;
	private long _contextMenuViewID;	// ID of selected view for context menu
	private EditText _renameInput;
	private EditText _newNameInput;

	// Task counts for each view are queried one at a time in the background
	// and cached here, so that drawing the list is not slowed down.
	private HashMap<Long, Integer> _cachedCounts;
	/**
	 * viewIdList and textViewList are parallel queues. Index 0 of each is the query in flight, and
	 * both lists always grow and shrink together.
	 */
	ArrayList<Long> viewIdList;    // list IDs of queries still to execute.
	ArrayList<TextView> textViewList; // list of pointers to TextView in GUI where
	                                  // count should go
	
	// The next fields relate to the manual sync
	ProgressBar _syncProgressBar;	       // Bar shown during the full sync
	LinearLayout _syncProgressContainer;  // Used to hide/show the progress bar
	private boolean waitingOnManualSync;  // true if user manually launched sync and we are waiting for results
	
	// The next several fields relate to binding to the syncing service
	boolean mIsBound;
	Messenger mService = null;
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set up the app environment
        Util.appInit(this);
		Util.setTheme(this);
        Util.log("Launched MyViews");

        // Set up the screen and toolbar
        setContentView(R.layout.my_views);
        _viewsDB = new ViewsDbAdapter();
        this.setTitle(Util.getString(R.string.MyViews));
        viewIdList = new ArrayList<Long>();
        textViewList = new ArrayList<TextView>();
    	Util.setFontSize(
    			this, 
    			new int[] {android.R.id.empty} );
    	_syncProgressContainer = (LinearLayout)findViewById(R.id.sync_status_progress_bar_container);
    	_syncProgressBar = (ProgressBar) findViewById(R.id.sync_status_progress_bar);
        refreshData();
    	CommandBar cb = new CommandBar(this);
    	cb.addHomeButton(0);
    	cb.addNewTaskButton(1);
        cb.placeButton(2, R.drawable.cb_add_view, new View.OnClickListener() {
			public void onClick(View v) {

	            // Dialog boxes for adding a new view.
	            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	switch (which) {
	                	case DialogInterface.BUTTON_POSITIVE:
	                	    String newName = _newNameInput.getText().toString().trim();
	                	    // An empty or all-blank name closes the dialog without creating
	                	    // anything.
	                	    if (newName.length() > 0) {
	                	    	// The new view starts with the default sort order and display
	                	    	// options of "all_tasks".
	                	    	long newViewID = _viewsDB.addView(
	                	    			"my_views",
	                	    			newName, 
	                	    			_viewsDB.getDefaultSortOrder("all_tasks"), 
	                	    			DisplayOptions.getDefaultDisplayOptions("all_tasks"));
	                	    	// addView returns -1 when the insert fails.
	                	    	if (newViewID == -1)
	                	    		Util.popup(MyViews.this, R.string.DbInsertFailed);
	                	    	else {
	                	    		
	                	    		// Take the user right into the ViewRulesList editor so that
	                	    		// he can start adding rules.
	                	    		Intent i = new Intent(MyViews.this, ViewRulesList.class);
	                	    		i.putExtra("view_id", newViewID);
	                	    		startActivity(i);
	                	    	}
	                	    }
	                		break;
	                	case DialogInterface.BUTTON_NEGATIVE:
	                	}
	                }
	            };

                AlertDialog.Builder builder = new AlertDialog.Builder(MyViews.this);
                _newNameInput = new EditText(MyViews.this);
                _newNameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                builder.setView(_newNameInput);
                builder.setTitle(Util.getString(R.string.Enter_New_View_Name));
                builder.setPositiveButton(Util.getString(R.string.OK), dialogClickListener);
                builder.setNegativeButton(Util.getString(R.string.Cancel), dialogClickListener);
                builder.show();
				
			}
        } );
    	cb.addSearchButton(3);
    	cb.addSettingsButton(4);
    	
    	// ***
    	// Note that the button ID for this is button 5.
    	// ***
    	cb.placeButton(5, R.drawable.cb_sync, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set even if a sync is already running, so that the result of that sync is still
				// reported to the user.
				waitingOnManualSync = true;
				_syncProgressContainer.setVisibility(View.VISIBLE);
				if (Synchronizer.isSyncing()) {
					Util.popup(MyViews.this, R.string.Sync_is_currently_running);
				} else {	
					Intent i = new Intent(MyViews.this, Synchronizer.class);
					i.putExtra("command", "full_sync");
					i.putExtra("send_percent_complete", true);
					startService(i);
					_syncProgressBar.setProgress(0);
					Util.popup(MyViews.this, R.string.Sync_Started);
				}
			}
    		
    	});
    	

    }
	
	// Refresh the data in the list and redraw the screen.
	private void refreshData() {
        if (_c != null) { stopManagingCursor(_c); _c.close(); }
        // startManagingCursor ties the cursor to the activity's lifecycle.
        _c = _viewsDB.getViewsByLevel("my_views");
        startManagingCursor(_c);
        String[] from = {"_id"};
        int[] to = {R.id.view_list_row_container};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(
        	this,
        	R.layout.view_list_row,
        	_c,
        	from,
        	to);
        
        // Counts are dropped on every refresh so that renames, deletions and syncs show up. Each
        // row then queues a fresh query.
        if (_cachedCounts == null)
        	_cachedCounts = new HashMap<Long, Integer>();
        else
        	_cachedCounts.clear();
        
        // Each row holds the view name and its task count, and opens the view
        // when tapped.
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
        	public boolean setViewValue(View view, Cursor c, int columnIndex) {
         	   ViewGroup row = (ViewGroup)view;
        	   TextView name = (TextView)row.getChildAt(0);
        	   TextView count = (TextView)row.getChildAt(1);
        	   // The row's content description carries the view's _id. The click handler and
        	   // onCreateContextMenu parse it back with Long.parseLong.
        	   row.setContentDescription(new Long(Util.cLong(c, "_id")).toString());
        	   registerForContextMenu(row);
        	   name.setText(Util.cString(c, "view_name"));
        	   if (name.getContentDescription() == null ||
        			   name.getContentDescription().length() == 0) {
        		   Util.setFontSize(name);
        		   // A non-empty content description marks that the font size was already applied,
        		   // so recycled rows are not resized on every bind. The count field may later
        		   // hold a view ID instead, which also counts as non-empty.
        		   name.setContentDescription("x");
        	   }
        	   if (count.getContentDescription() == null ||
        			   count.getContentDescription().length() == 0) {
        		   Util.setFontSize(count);
        		   count.setContentDescription("x");
        	   }
        	   
        	   // Task counts not yet cached are queued and computed asynchronously.
        	   if (Util.settings.getInt("disable_task_counts", 0) == 0) {
        		   long viewID = Util.cLong(c, "_id");
        		   if (_cachedCounts.containsKey(viewID)) {
                	   count.setText(new Integer(
               				   _cachedCounts.get(viewID)).toString() );
                	   count.setVisibility(View.VISIBLE);
                	   count.setContentDescription("x");
        		   } else {
        			   viewIdList.add(viewID);
        			   textViewList.add(count);
        			   // Tags the recycled TextView with the view ID it is waiting for.
        			   // onPostExecute uses this to tell whether the row was rebound to another
        			   // view before the count arrived.
        			   count.setContentDescription(new Long(viewID).toString());
        			   // Only one count query runs at a time. A task is started only when the
        			   // queue goes from empty to one entry, and each finished task starts the
        			   // next one from onPostExecute.
        			   if (viewIdList.size() == 1) {
        				   new GetTaskCountTask().execute(viewIdList.get(0));
        			   }
        		   }
        	   }
        	   row.setOnClickListener(new View.OnClickListener() {
        		  public void onClick(View v) {
        			  long viewID = Long.parseLong(
        					  v.getContentDescription().toString());
        			  Cursor c = _viewsDB.getView(viewID);
        			  // The view may have been deleted since the list was drawn, so an empty
        			  // cursor is reported instead of opening the task list.
        			  if (! c.moveToFirst()) {
        				  c.close();
        				  Util.popup(MyViews.this, R.string.Item_no_longer_exists);
        			  } else {
        				  Intent i = new Intent(MyViews.this, TaskList.class);
        				  i.putExtra("top_level", "my_views");
        				  i.putExtra("view_name", Util.cString(c, "view_name"));
        				  i.putExtra("title", Util.getString(
        						  R.string.MyViews) + " / " + 
        						  Util.cString(c, "view_name") );
        				  c.close();
        				  startActivity(i);
        			  }
        		  }
        	   });
        		return true;
        	}
        } );

        setListAdapter(adapter);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Stored in a field because the rename and delete dialogs read it later, after this menu
		// has closed.
		_contextMenuViewID = Long.parseLong(v.getContentDescription().toString());
	    super.onCreateContextMenu(menu, v, menuInfo);
	    menu.add(0, RENAME_ID, 0, R.string.Rename);
	    menu.add(0, DELETE_ID, 0, R.string.Delete);
	    menu.add(0, FILTER_ID, 0, R.string.Filter);
	    menu.add(0, SORT_ID, 0, R.string.Sort);
	    menu.add(0, DISPLAY_ID, 0, R.string.Display_Options);
	    Cursor c = _viewsDB.getView(_contextMenuViewID);
	    if (c.moveToFirst()) {
	    	menu.setHeaderTitle(Util.cString(c, "view_name"));
	    }
	    c.close();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case RENAME_ID:
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	switch (which) {
                	case DialogInterface.BUTTON_POSITIVE:
                	    // Note that _contextMenuViewID has already been set.
                	    String newName = _renameInput.getText().toString().trim();
                	    // A blank name leaves the view unchanged and skips the refresh.
                	    if (newName.length() > 0) {
                	    	if (!_viewsDB.renameView(_contextMenuViewID, newName))
                	    		Util.popup(MyViews.this, R.string.DbModifyFailed);
                	    	refreshData();
                	    }
                		break;
                	case DialogInterface.BUTTON_NEGATIVE:
                	}
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            _renameInput = new EditText(this);
            _renameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            builder.setView(_renameInput);
            builder.setTitle(Util.getString(R.string.Enter_New_Name));
            builder.setPositiveButton(Util.getString(R.string.OK), dialogClickListener);
            builder.setNegativeButton(Util.getString(R.string.Cancel), dialogClickListener);
            builder.show();
			
			break;
		
		case DELETE_ID:
            DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	switch (which) {
                	case DialogInterface.BUTTON_POSITIVE:
                		if (!_viewsDB.deleteView(_contextMenuViewID)) {
                			Util.popup(MyViews.this, R.string.DbModifyFailed);
                			// This break leaves the switch, so the rules are kept and the list is
                			// not refreshed when the view itself could not be deleted.
                			break;
                		}
                		
                		// Also clear all rules associated with this view.
                		ViewRulesDbAdapter rulesDB = new ViewRulesDbAdapter();
                		// Rules are cleared only after the view row is gone.
                		rulesDB.clearAllRules(_contextMenuViewID);
                		
                    	refreshData();
                		break;
                	case DialogInterface.BUTTON_NEGATIVE:
                	}
                }
            };

            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage(R.string.View_delete_confirmation);
            builder2.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener2);
            builder2.setNegativeButton(Util.getString(R.string.No), dialogClickListener2);
		    Cursor c = _viewsDB.getView(_contextMenuViewID);
		    if (c.moveToFirst()) {
		    	builder2.setTitle(Util.cString(c, "view_name"));
		    }
		    c.close();
            builder2.show();
			break;
		
		case FILTER_ID:
		    Intent i2 = new Intent(this, ViewRulesList.class);
		    i2.putExtra("view_id", _contextMenuViewID);
		    startActivity(i2);

			break;
		case SORT_ID:
		    Intent i3 = new Intent(this, SortOrder.class);
		    i3.putExtra("view_id", _contextMenuViewID);
		    startActivity(i3);
			break;
			
		case DISPLAY_ID:
		    Intent i4 = new Intent(this, EditDisplayOptions.class);
		    i4.putExtra("view_id", _contextMenuViewID);
		    startActivity(i4);
			break;

		default:
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
		
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	refreshData();

   	    // Bind to the syncing service
   	    doBindService();
   	    
   	    // Show the progress bar only while a manually started sync is running
    	if (Synchronizer.isSyncing() && waitingOnManualSync ) {
    		_syncProgressContainer.setVisibility(View.VISIBLE);
    	} else {
    		waitingOnManualSync = false;
    		_syncProgressContainer.setVisibility(View.GONE);
    	}
    	
    	Util.doMinimalSync(this);

    }
    
	// Preserve whether we are waiting on a manual sync if the orientation
    // of the device changes.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
    }

    
    // Restore whether we are waiting on a manual sync if the orientation
    // of the device changes.
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        if ( savedState.containsKey("waiting_on_manual_sync") ) {
        	waitingOnManualSync = savedState.getBoolean("waiting_on_manual_sync");
        }
        
    }
	
   	// Unbind from the syncing service every time the screen goes to the background.
   	@Override
   	public void onPause() {
   		super.onPause();
   	    doUnbindService();
   	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		boolean handled;
		
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
	    	Intent i = new Intent(this, QuickSearch.class);
	    	startActivity(i);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
	    menu.add(0, HELP_ID, 0, R.string.Help).setIcon(R.drawable.help);
		return true;
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		
		case HELP_ID :
	    	Intent i = new Intent(this, Help.class);
	    	startActivity(i);
	    	handled = true;
			break;
		
		default:
			handled = super.onMenuItemSelected(featureId, item);
		}
		
		return handled;
	}
	
    void doBindService() {
        // Establish a connection with the service.
        if (!mIsBound) {
            bindService(new Intent(this, Synchronizer.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }
    
    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                // The unregister message is sent before unbindService, while the connection is
                // still open.
                try {
                    // Message 2 unregisters this client.
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                }
            }
            // Detach our existing connection.
            unbindService(mConnection);
            mIsBound = false;
        }
    }
    
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        	int result;
        	int percentComplete;
        	int itemsDownloaded;
            switch (msg.what) {
                case 1:
                	// Sync progress update
                	percentComplete = msg.arg1;
                	// Scales the percent to the bar's maximum. With a max of 1000 and 45 percent,
                	// the bar is set to 450. The 100.0 keeps the division in floating point.
                	_syncProgressBar.setProgress( (int)(_syncProgressBar.getMax() * percentComplete / 100.0) );
                	break;
                case 0:
                	// Sync complete; result 1 means success
                	result = msg.arg1;
                	itemsDownloaded = msg.arg2;
                	// Only a manually started sync shows a result popup. An automatic sync stays
                	// silent unless arg2 is 1, in which case the list is refreshed.
                	if (waitingOnManualSync) {
                		waitingOnManualSync = false;
                		if (result == ToodledoInterface.SUCCESS) {
                			Util.popup(MyViews.this, R.string.Sync_Successful);
                		} else {
                			Util.popup(MyViews.this, 
                					Util.getString(R.string.Sync_Failed_) + Synchronizer.getFailureString(result));
                		}
                    	if (itemsDownloaded == 1)
                    		refreshData();
                	} else if (itemsDownloaded == 1) {
                		Util.popup(MyViews.this, R.string.Sync_Completed_Refreshing);
                		refreshData();
                	}
        			_syncProgressContainer.setVisibility(View.GONE);
                	break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    /** A callback class for when we connect/disconnect from the Synchronization service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            try {
                // Message 1 registers this client.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected
            // (process crashed), not when we unbind.
            mService = null;
        }
    };
    
    /** A Async task class for counting tasks.
     */
    private class GetTaskCountTask extends AsyncTask<Long, Void, Integer> {

    	@Override
		protected Integer doInBackground(Long... viewID) {
			return Util.getNumTasksForView(viewID[0]);
		}
    	
    	@Override
    	protected void onPostExecute(Integer count) {
   		   // The count is cached even when the TextView no longer belongs to this view, so the
   		   // next bind of that view shows it without a new query.
   		   _cachedCounts.put(viewIdList.get(0), count);

    	   // It is possible that the user flipped to another screen while the count was underway.
    	   // If so, then the data in viewIdList and textViewList may be out of sync, and so
    	   // we need to check it and make sure.
    	   TextView tv = textViewList.get(0);
    	   try {
	    	   // A description of "x" or any other non-number throws here and is ignored, leaving
	    	   // the text as it is.
	    	   long tvViewID = Long.parseLong(tv.getContentDescription().toString());
	    	   if (tvViewID == viewIdList.get(0)) {
	        	   tv.setText(new Integer(count).toString());
	        	   tv.setVisibility(View.VISIBLE);  // just in case
	    	   }
    	   } catch (NumberFormatException e) {
    		   // Ignore this.  There is no description set, or data in it is bogus.
    	   }
    	   
    	   // Remove the finished entry from the head of both lists.
   		   textViewList.remove(0);
   		   viewIdList.remove(0);
   		   
   		   // Start the next iteration
   		   if (viewIdList.size() > 0) {
   			   new GetTaskCountTask().execute(viewIdList.get(0));
   		   }
    	}
    	
    }


}
