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

/**
 * List of contexts with optional per-context task counts. Long-pressing a row offers rename and
 * delete. While resumed, it binds to Synchronizer to receive sync progress and results.
 */
public class ContextList extends ListActivity
{
	private ContextsDbAdapter _contextsDB;
	private ViewsDbAdapter _viewsDB;
	private AccountsDbAdapter _accountsDB;
	private int _numAccounts;
	private Cursor _c;
    private final static int RENAME_ID = Menu.FIRST;
    private final static int DELETE_ID = Menu.FIRST+1;
    private final static int HELP_ID = Menu.FIRST+5;
    private long _contextMenuContextID;
	private EditText _renameInput;
	private boolean waitingOnManualSync;
	ProgressBar _syncProgressBar;
	LinearLayout _syncProgressContainer;
	private HashMap<Long, Integer> _cachedCounts;   // For task counts.  Key is view ID.
	/**
	 * viewIdList and textViewList are parallel queues. Index 0 is the count being computed now,
	 * and only one GetTaskCountTask runs at a time.
	 */
	ArrayList<Long> viewIdList;          // For task counts.  View IDs.
	ArrayList<TextView> textViewList;    // For task counts.  TextViews.
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Launched Context List");
        setContentView(R.layout.contexts);
       
        // Initializations.
        _contextsDB = new ContextsDbAdapter();
        _viewsDB = new ViewsDbAdapter();
        _accountsDB = new AccountsDbAdapter();
        setTitle(Util.getString(R.string.Contexts));
        viewIdList = new ArrayList<Long>();
        textViewList = new ArrayList<TextView>();
        
        // Get the sync progress views.
        _syncProgressContainer = (LinearLayout)  findViewById(R.id.sync_status_progress_bar_container);
        _syncProgressBar = (ProgressBar) findViewById(R.id.sync_status_progress_bar);
        
        // Load our data.
        refreshData();
	    Util.setFontSize(this, new int[]{android.R.id.empty});
	    
	    // Set up the command bar.
	    CommandBar cb = new CommandBar(this);
	    cb.addHomeButton(0);
	    cb.addNewTaskButton(1);
	    cb.placeButton(2, R.drawable.cb_add_context, new View.OnClickListener()
	    {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ContextList.this, AddContext.class);
				startActivity(i);
			}
	    });
	    cb.addSearchButton(3);
	    cb.addSettingsButton(4);
	    cb.placeButton(5, R.drawable.cb_sync, new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				waitingOnManualSync = true;
				_syncProgressContainer.setVisibility(View.VISIBLE);
				
				if (!Synchronizer.isSyncing())
				{
			    	Intent i = new Intent(ContextList.this, Synchronizer.class);
			    	i.putExtra("command", "full_sync");
			    	i.putExtra("send_percent_complete", true);
			    	startService(i);
			    	_syncProgressBar.setProgress(0);
					Util.popup(ContextList.this, R.string.Sync_Started);
				}
				else
					Util.popup(ContextList.this, R.string.Sync_is_currently_running);
			}
	    });
	}

	
	/**
	 * Refresh the screen's data from the database.
	 */
	private void refreshData()
	{
		if (_c != null) { stopManagingCursor(_c); _c.close(); }
		// A managed cursor, so the activity deactivates and requeries it with its own lifecycle.
		_c = _contextsDB.getContextsByNameNoCase();
		_c.moveToPosition(-1);
        startManagingCursor(_c);
        
        Cursor c2 = _accountsDB.getAllAccounts();
        // More than one account means each name gets its account name appended in the binder.
        _numAccounts = c2.getCount();
        c2.close();

        // Set up the cursor adapter
        String[] from = new String[] {"_id"};
        // Only "_id" is mapped, so the binder is called once per row and fills the whole row
        // itself.
        int[] to = new int[] {R.id.view_list_row_container};
        
        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.view_list_row, _c, from, to);
        
        // Counts are dropped on every refresh so they are recomputed after data changes.
        if (_cachedCounts == null)
        	_cachedCounts = new HashMap<Long, Integer>();
        else
        	_cachedCounts.clear();
        
        cursorAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
        {
			@Override
			public boolean setViewValue(View view, Cursor c, int columnIndex)
			{
				ViewGroup row = (ViewGroup) view;
				TextView name = (TextView) row.getChildAt(0);
				TextView count = (TextView) row.getChildAt(1);

				// Set up the element's ID and register it for context menus.
				row.setContentDescription(new Long(Util.cLong(c, "_id")).toString());
				registerForContextMenu(row);
				
				// Set up the context's name.
				name.setText(Util.cString(c, "title"));
				if (_numAccounts > 1)
				{
					UTLAccount a = _accountsDB.getAccount(Util.cLong(c, "account_id"));
					if (a == null)
						Util.log("Context references nonexistent account in ContextList.java.");
					else
						name.setText(Util.cString(c, "title")+" ("+a.name+")");
				}
				// Rows are recycled. A non-empty content description marks that the font size was
				// already applied, so it is not applied again.
				if (name.getContentDescription() == null || name.getContentDescription().length() == 0)
				{
					Util.setFontSize(name);
					name.setContentDescription("x");
				}

				// Set up the context's count.
				if (count.getContentDescription() == null || count.getContentDescription().length() == 0)
				{
					Util.setFontSize(count);
					count.setContentDescription("x");
				}
				
				// Set up clicking this element.
				row.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						long contextID = Long.parseLong(v.getContentDescription().toString());
						Cursor c = _contextsDB.getContext(contextID);
						if (!c.moveToFirst())
						{
							c.close();
							Util.popup(ContextList.this, R.string.Item_no_longer_exists);
						}
						else
						{
							Intent i = new Intent(ContextList.this, TaskList.class);
							i.putExtra("top_level", "contexts");
							i.putExtra("view_name", new Long(contextID).toString());
							i.putExtra("title", Util.getString(R.string.Contexts)+" / "+Util.cString(c, "title"));
							c.close();
							startActivity(i);
						}
					}
				});
				
				// Set up the count.
				if (Util.settings.getInt("disable_task_counts", 0) == 0)
				{
					// Each context's task list is the view keyed by "contexts" plus the context ID
					// as text.
					Cursor viewCursor = _viewsDB.getView("contexts", new Long(Util.cLong(c, "_id")).toString());
					if (!viewCursor.moveToFirst())
					{
						viewCursor.close();
						Util.log("Cannot get view for context.");
					}
					else
					{
						long viewID = Util.cLong(viewCursor, "_id");
						viewCursor.close();
						
						if (_cachedCounts.containsKey(viewID))
						{
							count.setText(new Integer(_cachedCounts.get(viewID)).toString());
							count.setVisibility(View.VISIBLE);
							count.setContentDescription("x");
						}
						else
						{
							viewIdList.add(viewID);
							textViewList.add(count);
							// Tagging the count view with its view ID lets GetTaskCountTask tell
							// whether the row was reused for another context before the count
							// arrived.
							count.setContentDescription(new Long(viewID).toString());
							
							// Kick off the next process for counting.
							if (viewIdList.size() == 1)
								new GetTaskCountTask().execute(viewIdList.get(0));
						}
					}
				}
				
				// Returning true tells the adapter the row is fully bound, so no default text
				// binding happens.
				return true;
			}
        });

        setListAdapter(cursorAdapter);
	}
	
	/**
	 * Create the context menu when the user clicks/holds on context.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
    	super.onCreateContextMenu(menu, v, menuInfo);

    	// Kept in a field because the menu selection and the dialog callbacks read it later.
    	_contextMenuContextID = Long.parseLong(v.getContentDescription().toString());
    	
    	Cursor c = _contextsDB.getContext(_contextMenuContextID);
    	if (!c.moveToFirst())
    	{
    		c.close();
    		Util.popup(this, R.string.Item_no_longer_exists);
    	}
    	else
    	{
    		menu.add(0, RENAME_ID, 0, R.string.Rename);
	    	menu.add(0, DELETE_ID, 0, R.string.Delete);
	    	
    		// Make the title of the context be the header.
    		menu.setHeaderTitle(Util.cString(c, "title"));
    		c.close();
    	} 
	}
	
	/**
	 * Handle a selection from the context menu.
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean ret = true;
		
		switch (item.getItemId())
		{
			case RENAME_ID:
			{
				// They want to rename this context.  Show a popup for the new name.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which)
				    {
				        switch (which)
				        {
					        case DialogInterface.BUTTON_POSITIVE:
					        	// Change name of context.  First, check the new name.
					        	String newName = _renameInput.getText().toString().trim();
					        	// An empty or whitespace-only name is ignored and the dialog just
					        	// closes.
					        	if (newName.length() > 0)
					        	{
					        		// Check for duplicate names.
					        		Cursor c = _contextsDB.getContext(_contextMenuContextID);
					        		if (!c.moveToFirst())
					        		{
					        			Util.popup(ContextList.this, R.string.Item_no_longer_exists);
					        			c.close();
					        			refreshData();
					        		}
					        		else
					        		{
						        		// Duplicates are matched case-insensitively and only
						        		// within the same account. The context's own current title
						        		// also matches, so a name that differs only in case from
						        		// it is rejected.
						        		Cursor checkForDupe = _contextsDB.queryContexts("lower(title)='"+
						        		Util.makeSafeForDatabase(newName.toLowerCase())+"' and account_id="+
					        			Util.cLong(c, "account_id"), null);
						        		if (checkForDupe.moveToFirst())
						        		{
						        			Util.popup(ContextList.this, R.string.Name_already_exists);
							        		checkForDupe.close();
							        		c.close();
							        		// Leaves the button switch, so the dialog closes with
							        		// nothing changed.
							        		break;
						        		}
						        		long accountID = Util.cLong(c, "account_id");
						        		c.close();
						        		checkForDupe.close();
					        			
										boolean ok = _contextsDB.renameContext(_contextMenuContextID, newName);
										if (!ok)
										{
											Util.popup(ContextList.this, R.string.DbModifyFailed);
											Util.log("Cannot modify context name.");
										}
										else
										{
											uploadEditedContext(_contextMenuContextID);
											refreshData();
										}
										
										UTLAccount a = new AccountsDbAdapter().getAccount(accountID);
										// For accounts with sync_service 2, bumping mod_date on
										// every task in this context marks those tasks changed
										// before the full sync starts.
										if (a != null && a.sync_service == 2)
										{
											// Touch all tasks in this context to kick off a sync.
											SQLiteDatabase db = Util.dbHelper.getWritableDatabase();
											db.execSQL("update tasks set mod_date="+System.currentTimeMillis()
											    +" where context_id="+_contextMenuContextID);
											Intent i = new Intent(ContextList.this, Synchronizer.class);
											i.putExtra("command", "full_sync");
											i.putExtra("send_percent_complete", true);
											startService(i);
											_syncProgressBar.setProgress(0);
										}

					        		}
					        	}
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					            break;
				        }
				    }
				};
			
				// Display the popup.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				_renameInput = new EditText(this);
				_renameInput.setInputType(
					InputType.TYPE_CLASS_TEXT |
					InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
				Util.limitNumChars(_renameInput, Util.MAX_CONTEXT_TITLE_LENGTH);
				builder.setView(_renameInput);
				builder.setTitle(Util.getString(R.string.Enter_New_Name));
				builder.setPositiveButton(Util.getString(R.string.OK), dialogClickListener);
				builder.setNegativeButton(Util.getString(R.string.Cancel), dialogClickListener);
				builder.show();
			}
	    	break;
	    	
			case DELETE_ID:
				// They want to delete this context.  Show a popup for confirmation.
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
				    @Override
				    public void onClick(DialogInterface dialog, int which)
				    {
				        switch (which)
				        {
					        case DialogInterface.BUTTON_POSITIVE:
					        	// Modify any tasks that have this as their context so the context is none.
								TasksDbAdapter db = new TasksDbAdapter();
								Cursor c = db.queryTasks("context_id="+_contextMenuContextID, null);
								c.moveToPosition(-1);
								int numTasksUpdated = 0;
								while (c.moveToNext())
								{
									UTLTask t = db.getUTLTask(c);
									t.context_id = 0;
									t.mod_date = System.currentTimeMillis();
									boolean ok = db.modifyTask(t);
									if (!ok)
									{
										Util.popup(ContextList.this, R.string.DbModifyFailed);
										Util.log("Could not clear context for task ID "+t._id);
										c.close();
										return;
									}
									else
										numTasksUpdated++;
								}
								c.close();
								
					        	c = _contextsDB.getContext(_contextMenuContextID);
					        	if (c.moveToFirst())
					        	{
									// If this has a synchronizable service, store a pending delete.
									if (Util.cLong(c, "td_id") > -1)
									{
										PendingDeletesDbAdapter deletes = new PendingDeletesDbAdapter();
										if (-1 == deletes.addPendingDelete("context", Util.cLong(c, "td_id"), 
											Util.cLong(c, "account_id")))
										{
											Util.popup(ContextList.this, R.string.DbInsertFailed);
											Util.log("Cannot add pending delete in ContextList.java.");
											c.close();
											break;
										}
										
										// If this context does not reference any tasks, do a single deletion
										// sync here.
										if (numTasksUpdated == 0)
										{
											Intent i = new Intent(ContextList.this, Synchronizer.class);
											i.putExtra("command", "sync_item");
											i.putExtra("item_type", 4);
											i.putExtra("item_id", Util.cLong(c, "td_id"));
											i.putExtra("account_id", Util.cLong(c, "account_id"));
											i.putExtra("operation", 2);
											startService(i);
										}
									}
	
									// Delete this context from the local database.
									boolean ok = _contextsDB.deleteContext(_contextMenuContextID);
									if (!ok)
									{
										Util.popup(ContextList.this, R.string.DbModifyFailed);
										Util.log("Could not delete context from database.");
										c.close();
										break;
									}
					        	} // end if we found the context
					        	c.close();
								
					        	// Refresh the list.
					        	refreshData();
					            break;

					        case DialogInterface.BUTTON_NEGATIVE:
					            break;
				        }
				    }
				};
			
				// Display the popup.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.Context_delete_confirmation);
				builder.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener);
				builder.setNegativeButton(Util.getString(R.string.No), dialogClickListener);
				
				// Make the title of the context be the dialog title.
				Cursor cd = _contextsDB.getContext(_contextMenuContextID);
				if (cd.moveToFirst())
					builder.setTitle(Util.cString(cd, "title"));
				cd.close();
				
				builder.show();
		    	break;

			default:
	    		ret = super.onContextItemSelected(item);
		}
		
		return ret;
	}

	
	/**
	 * Create the menu displayed when the user presses the device's "menu" button.
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(0, HELP_ID, 0, R.string.Help).setIcon(R.drawable.help);
        return true;
    }
    
    /**
     * Handle a selection from the menu.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item)
    {
    	Intent i;
    	boolean ret = true;

        switch (item.getItemId())
        {
            case HELP_ID:
                i = new Intent(this, Help.class);
                startActivity(i);
                break;

            default:
            	ret = super.onMenuItemSelected(featureId, item);
        }

        return ret;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		refreshData();
		doBindService();
		
        // The progress bar stays visible only if a manual sync started here is still running.
        // Otherwise the flag is reset.
        if (Synchronizer.isSyncing() && waitingOnManualSync)
        	_syncProgressContainer.setVisibility(View.VISIBLE);
        else
        {
	        waitingOnManualSync = false;
	    	_syncProgressContainer.setVisibility(View.GONE);
        }
        
        Util.doMinimalSync(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle b)
	{
		super.onSaveInstanceState(b);
		// Keeps the manual-sync flag across recreation. onRestoreInstanceState runs before
		// onResume, so onResume sees the restored value.
		b.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle b)
	{
		super.onRestoreInstanceState(b);
		if (b.containsKey("waiting_on_manual_sync"))
			waitingOnManualSync = b.getBoolean("waiting_on_manual_sync");
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with doBindService in onResume, so the service is bound only while the activity is
		// in the foreground.
		doUnbindService();
	}
	
	private void uploadEditedContext(long contextID)
	{
		Cursor c = _contextsDB.getContext(contextID);
		if (c.moveToFirst())
		{
			Intent i = new Intent(this, Synchronizer.class);
			i.putExtra("command", "sync_item");
			i.putExtra("item_type", 4);
			i.putExtra("item_id", contextID);
			i.putExtra("account_id", Util.cLong(c, "account_id"));
			i.putExtra("operation", 3);
			startService(i);
		}
		c.close();
	}
	
	/* 
	 * Everything below this point deals with binding the service.
	 */

	/**
	 * Messenger for communicating with the service.
	 */
	Messenger mService = null;

	/**
	 * Flag indicating whether we have called bind on the service.
	 */
	boolean mIsBound;
	
	/**
	* Target we publish for clients to send messages to IncomingHandler.
	*/
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Handler of incoming messages from the service.
	 */
	class IncomingHandler extends Handler
	{
	    @Override
	    public void handleMessage(Message msg)
	    {
	    	int result, itemsDownloaded;
	        switch (msg.what)
	        {
	            // arg1 is the result code, where 1 means success. arg2 of 1 means items were
	            // downloaded, so the list is reloaded.
	            case 0:
	            	// Sync result.
	            	result = msg.arg1;
	            	itemsDownloaded = msg.arg2;
	            	
	            	if (waitingOnManualSync)
	            	{
	            		waitingOnManualSync = false;
	            		if (result == ToodledoInterface.SUCCESS)
	            			Util.popup(ContextList.this, R.string.Sync_Successful);
	            		else
	            			Util.popup(ContextList.this,
	                            Util.getString(R.string.Sync_Failed_)+
	                            Synchronizer.getFailureString(result));
	            		
	            		if (itemsDownloaded == 1)
	            			refreshData();
	            	} 
	            	else if (itemsDownloaded == 1)
	            	{
	            		Util.popup(ContextList.this, R.string.Sync_Completed_Refreshing);
	            		refreshData();
	            	}
	            	
	            	_syncProgressContainer.setVisibility(View.GONE);
	                break;
	                
	            case 1:
	            	// Sync progress.
	            	int percentComplete = msg.arg1;
	            	// Scales the percentage to the bar's range, e.g. max 1000 at 40% gives 400.
	            	_syncProgressBar.setProgress((int)(_syncProgressBar.getMax()*percentComplete/100.0));
	            	break;
	
	            default:
	                super.handleMessage(msg);
	                break;
	        }
	    }
	}

	/**
	 * Class for interacting with the main interface of the service.
	 */
	private ServiceConnection mConnection = new ServiceConnection()
	{
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service)
	    {
	        // Get a messenger for the service.
	        mService = new Messenger(service);

	        // Register with the service as a client.
	        try {
	            Message msg = Message.obtain(null, 1);
	            // replyTo is the channel the service uses to send result and progress messages
	            // back to IncomingHandler.
	            msg.replyTo = mMessenger;
	            mService.send(msg);
	        } catch (RemoteException e) {
	            // Nothing to do.  This is not important.
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className)
	    {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected.
	        mService = null;
	    }
	};
	
	void doBindService()
	{
	    // Establish a connection with the service.
	    if (!mIsBound)
	    {
		    bindService(new Intent(ContextList.this,
		            Synchronizer.class), mConnection, Context.BIND_AUTO_CREATE);
		    // Set right after bindService, before the connection arrives. This prevents a second
		    // bind and lets doUnbindService unbind.
		    mIsBound = true;
	    }
	}

	void doUnbindService()
	{
	    if (mIsBound) {
	        // If we have received the service, and hence registered with
	        // it, then now is the time to unregister.
	        if (mService != null) {
	            try {
	                // Message 2 unregisters, matching the message 1 sent on connect.
	                Message msg = Message.obtain(null, 2);
	                msg.replyTo = mMessenger;
	                mService.send(msg);
	            } catch (RemoteException e) {
	                // Nothing to do.  This is not important.
	            }
	        }

	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}
	
	/**
	 * Handle a key press
	 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean ret = true;
        Intent i;

        if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
        	// The "search" button displays the quick search activity.
        	i = new Intent(this, QuickSearch.class);
        	startActivity(i);
        }
        else
        	ret = super.onKeyDown(keyCode, event);

    	return ret;
    }
    
    /*
     * This task gets the number of tasks associated with a view.
     */
	private class GetTaskCountTask extends AsyncTask<Long, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Long... viewID)
		{
			return Util.getNumTasksForView(viewID[0]);
		}
		
		@Override
		protected void onPostExecute(Integer count)
		{
			// Put the count in the caches.
			_cachedCounts.put(viewIdList.get(0), count);
			
			TextView tv = textViewList.get(0);

			// The value is now available. But, is the user still on the same view?
			boolean stillValid = true;
			try
			{
				long tvViewID = Long.parseLong(tv.getContentDescription().toString());
				// A reused row carries a different view ID. A non-numeric description such as "x"
				// throws and is also treated as stale.
				if (tvViewID != viewIdList.get(0))
					stillValid = false;
			}
			catch (NumberFormatException e) {stillValid = false;}
			
			if (stillValid)
			{
				tv.setText( (new Integer(count)).toString() );
				tv.setVisibility(View.VISIBLE);
			}
			
			// Run the next task.
			textViewList.remove(0);
			viewIdList.remove(0);
			if (viewIdList.size() > 0)
				new GetTaskCountTask().execute(viewIdList.get(0));
		}
	}
}
