package com.quatevio.android.utl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class HomePage extends Activity {

	boolean mIsBound; // True if we sent a bind command to the service.
	Messenger mService = null; // Refers to service's reply-to handler.
	ProgressBar _syncProgressBar;
	LinearLayout _syncProgressContainer;
	
	// Indicates if we're currently waiting on a manual sync to complete.
	private boolean waitingOnManualSync;
	
	/**
	 * One messenger is used for both registering with and unregistering from the service. Its
	 * handler runs on the thread that constructed this activity.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the object we can use.
	        mService = new Messenger(service);
	        
	        // Register to receive messages.
	        // We use a Messenger so we can communicate across processes.
            try {
                // Message 1 with replyTo registers mMessenger so the service can send progress (1)
                // and completion (0) messages back.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            }
            catch (RemoteException e) {
                // If there is an exception thrown, the service has crashed.
            }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        mService = null;
	    }
	};

	private HomePage myself;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Do startup tasks.
        Util.appInit(this);

        Util.logger.log("Show home page");
        
        // Set the theme for the application
        Util.setTheme(this);

        setContentView(R.layout.home_page);

        setTitle(R.string.app_name);
        
        Util.setFontSize((TextView)findViewById(R.id.home_all_tasks_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_hotlist_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_my_views_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_notes_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_due_today_tomorrow_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_overdue_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_starred_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_by_status_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_folders_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_contexts_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_tags_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_goals_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_locations_txt));
        Util.setFontSize((TextView)findViewById(R.id.home_recently_completed_txt));
        
        Util.setFontSize((TextView)findViewById(R.id.home_all_tasks_count));
        Util.setFontSize((TextView)findViewById(R.id.home_hotlist_count));
        Util.setFontSize((TextView)findViewById(R.id.home_due_today_tomorrow_count));
        Util.setFontSize((TextView)findViewById(R.id.home_overdue_count));
        Util.setFontSize((TextView)findViewById(R.id.home_starred_count));
        Util.setFontSize((TextView)findViewById(R.id.home_recently_completed_count));
        
        
        // Hide Due Date section, if appropriate (due date is disabled).
        if ( !Util.settings.getBoolean("due_date_enabled", true)) {
        	findViewById(R.id.home_due_today_tomorrow).setVisibility(View.GONE);
        	findViewById(R.id.home_due_today_tomorrow_border).setVisibility(View.GONE);
        	findViewById(R.id.home_overdue).setVisibility(View.GONE);
        	findViewById(R.id.home_overdue_border).setVisibility(View.GONE);
        }
        
        // Hide Starred section, if appropriate (starring tasks is disabled).
        if ( !Util.settings.getBoolean("star_enabled", true)) {
        	findViewById(R.id.home_starred).setVisibility(View.GONE);
        	findViewById(R.id.home_starred_border).setVisibility(View.GONE);
        }

        // Count the number of elements in the bottom section that we didn't hide,
        // and hide that section, if appropriate.
        int numBottomItems = 6;
        if ( !Util.settings.getBoolean("status_enabled", true)) {
        	findViewById(R.id.home_by_status).setVisibility(View.GONE);
        	findViewById(R.id.home_by_status_border).setVisibility(View.GONE);
        	numBottomItems--;
        }
        if ( !Util.settings.getBoolean("folders_enabled", true)) {
        	findViewById(R.id.home_folders).setVisibility(View.GONE);
        	findViewById(R.id.home_folders_border).setVisibility(View.GONE);
        	numBottomItems--;
        }
        if ( !Util.settings.getBoolean("contexts_enabled", true)) {
        	findViewById(R.id.home_contexts).setVisibility(View.GONE);
        	findViewById(R.id.home_contexts_border).setVisibility(View.GONE);
        	numBottomItems--;
        }
        if ( !Util.settings.getBoolean("tags_enabled", true)) {
        	findViewById(R.id.home_tags).setVisibility(View.GONE);
        	findViewById(R.id.home_tags_border).setVisibility(View.GONE);
        	numBottomItems--;
        }
        if ( !Util.settings.getBoolean("goals_enabled", true)) {
        	findViewById(R.id.home_goals).setVisibility(View.GONE);
        	findViewById(R.id.home_goals_border).setVisibility(View.GONE);
        	numBottomItems--;
        }
        if ( !Util.settings.getBoolean("locations_enabled", true)) {
        	findViewById(R.id.home_locations).setVisibility(View.GONE);
        	numBottomItems--;
        }
        
        // If the theme is dark, replace icons.
        if (Util.settings.getInt("theme", 0) == 1) {
        	((ImageView)findViewById(R.id.home_due_today_tomorrow_img)).
        		setImageResource(R.drawable.due_today_tomorrow_dark);
        	((ImageView)findViewById(R.id.home_overdue_img)).
    			setImageResource(R.drawable.overdue_dark);
        	((ImageView)findViewById(R.id.home_my_views_img)).
    			setImageResource(R.drawable.eye_icon_dark_bg);
        	
        
	        int[] resIDs = { R.id.home_group_1_wrapper, R.id.home_group_2_wrapper, 
	        		R.id.home_group_3_wrapper };
	        for ( int j = 0; j < resIDs.length; j++ ) {
	        	((ViewGroup)findViewById(resIDs[j])).
					setBackgroundResource(R.drawable.black_rounded_rect);
	        }
	        
	        ((LinearLayout)findViewById(R.id.home_wrapper)).
	    		setBackgroundResource(R.drawable.tiled_background_dark);
	        
	        // Reset color for progress text.
	        Util.setTextColor(this, Color.argb(255, 255, 255, 255), new int[] {
	        		R.id.sync_status_progress_txt
	        });
        }

        // When all six rows are disabled, the whole bottom section wrapper is hidden instead.
        if ( numBottomItems != 0 ) {
        	// If the bottom-most visible element of the bottom section is a border,
        	// hide it.
	        ViewGroup bottomSection = (ViewGroup)findViewById(R.id.home_group_3_wrapper);
	        // If no child is visible, this stays at child 0. The loop keeps the last visible
	        // child, and a trailing border is hidden so the section does not end in a separator.
	        View lastElement = bottomSection.getChildAt(0);
	        for ( int i = 0; i < bottomSection.getChildCount(); i++ ) {
	        	View element = bottomSection.getChildAt(i);
	        	if ( element.getVisibility() == View.VISIBLE ) {
	        		lastElement = element;
	        	}
	        }     
	        if ( lastElement.getId() == R.id.home_by_status_border ||
	        		lastElement.getId() == R.id.home_folders_border ||
	        		lastElement.getId() == R.id.home_contexts_border ||
	        		lastElement.getId() == R.id.home_goals_border ||
	        		lastElement.getId() == R.id.home_tags_border ) {
	        	lastElement.setVisibility(View.GONE);
	        }
        }
        else {
        	// The bottom section is empty. Hide it.
        	findViewById(R.id.home_group_3_wrapper).setVisibility(View.GONE);
        }
        
        myself = this;
        
        viewIdList = new ArrayList<Long>();
        textViewList = new ArrayList<TextView>();
        
        _syncProgressContainer = (LinearLayout)findViewById(R.id.sync_status_progress_bar_container);
        _syncProgressBar = (ProgressBar)findViewById(R.id.sync_status_progress_bar);
        
    	// Check for database config to determine if this went from Main to here.
    	if ( Util.getDatabaseConfig() == 0 ) {
    		Util.setDatabaseConfig(System.currentTimeMillis());
    		Util.logOneTimeEvent(this, "started_home_page_before_main", null);
    	}
    	
        // Check to see if we have any accounts defined. If not, start the BeginSetup
        // activity.
        AccountsDbAdapter db = new AccountsDbAdapter();
        Cursor c = db.getAllAccounts();
    	// With no accounts, this activity is replaced by BeginSetup. The return skips all the
    	// listener setup below. The cursor is closed on both paths.
    	if ( !c.moveToFirst() ) {
    		c.close();
    		Intent i = new Intent(this, BeginSetup.class);
    		startActivity(i);
    		finish(); // Do not return to this activity.
    		return;
    	}
    	else {
    		c.close();
    	}
    	
		Util.logOneTimeEvent(this, "home_page", null);

		// Add our buttons to the command bar.
		CommandBar cb = new CommandBar(this);
		// Slot 3 is left free for the sync button placed below.
		cb.addNewTaskButton(0);
		cb.addNewNoteButton(1);
        cb.addSearchButton(2);
        cb.addSettingsButton(4);
        cb.addHelpButton(5);
        
        View.OnClickListener syncHandler = new View.OnClickListener() {
        	public void onClick(View v) {
        		// Let the user know we're beginning a manual sync.
        		waitingOnManualSync = true;
        		_syncProgressContainer.setVisibility(View.VISIBLE);

        		if ( !Synchronizer.isSyncing() ) {
            		// Set an Intent and pass it to a service.
            		Intent i = new Intent(HomePage.this, Synchronizer.class);
            		i.putExtra("command", "full_sync");
            		i.putExtra("send_percent_complete", true);
            		startService(i);
            		
            		// Progress is reset only when a new sync is started. Otherwise the bar keeps
            		// showing the running sync's progress.
            		_syncProgressBar.setProgress(0);

	        		Util.popup(HomePage.this, R.string.Sync_Started);
        		}
        		else {
	        		Util.popup(HomePage.this, R.string.Sync_is_currently_running);        			
        		}
        	}
        };
        cb.placeButton(3, R.drawable.cb_sync, syncHandler);

        findViewById(R.id.home_all_tasks).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(myself, TaskList.class);
                i.putExtra("title", Util.getString(R.string.AllTasks));
                i.putExtra("top_level", "all_tasks");
                i.putExtra("view_name", "");
                startActivity(i);
            }
        });
        
        findViewById(R.id.home_hotlist).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(myself, TaskList.class);    
                i.putExtra("title", Util.getString(R.string.Hotlist));
                i.putExtra("top_level", "hotlist");
                i.putExtra("view_name", "");
                startActivity(i);
            }
        });

        findViewById(R.id.home_my_views).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(myself, MyViews.class);
                startActivity(i);
            }
        });
        
        findViewById(R.id.home_notes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i;
            	if ( Util.settings.getBoolean("note_folders_enabled", true) ) {
            		i = new Intent(myself, NoteFoldersList.class);
            	}
            	else {
            		i = new Intent(myself, NoteList.class);
            		// The cast makes the extra a long rather than an int.
            		i.putExtra("folder_id", (long)0);
            	}
                startActivity(i);
            }
        });
        
        // Click handlers are attached only for features that are enabled. Disabled rows were
        // hidden above and get no handler.
        if ( Util.settings.getBoolean("due_date_enabled", true) ) {
	        findViewById(R.id.home_due_today_tomorrow).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, TaskList.class);
	                i.putExtra("title", Util.getString(R.string.DueTodayTomorrow));
	                i.putExtra("top_level", "due_today_tomorrow");
	                i.putExtra("view_name", "");
	                startActivity(i);
	            }
	        });
	        
	        findViewById(R.id.home_overdue).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, TaskList.class);
	                i.putExtra("title", Util.getString(R.string.Overdue));
	                i.putExtra("top_level", "overdue");
	                i.putExtra("view_name", "");
	                startActivity(i);
	            }
	        });
        }

        if ( Util.settings.getBoolean("star_enabled", true) ) {
	        findViewById(R.id.home_starred).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, TaskList.class);
	                i.putExtra("title", Util.getString(R.string.Starred));
	                i.putExtra("top_level", "starred");
	                i.putExtra("view_name", "");
	                startActivity(i);
	            }
	        });
        }
        
        if ( Util.settings.getBoolean("status_enabled", true) ) {
	        findViewById(R.id.home_by_status).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, StatusList.class);
	                startActivity(i);
	            }
	        });
        }
        
        if ( Util.settings.getBoolean("folders_enabled", true) ) {
	        findViewById(R.id.home_folders).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, FolderList.class);
	                startActivity(i);
	            }
	        });
        }

        if ( Util.settings.getBoolean("contexts_enabled", true) ) {
	        findViewById(R.id.home_contexts).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, ContextList.class);
	                startActivity(i);
	            }
	        });
        }
        
        if ( Util.settings.getBoolean("tags_enabled", true) ) {
	        findViewById(R.id.home_tags).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, TagList.class);
	                startActivity(i);
	            }
	        });
        }

        if ( Util.settings.getBoolean("goals_enabled", true) ) {
	        findViewById(R.id.home_goals).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, GoalList.class);
	                startActivity(i);
	            }
	        });
        }

        if ( Util.settings.getBoolean("locations_enabled", true) ) {
	        findViewById(R.id.home_locations).setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                Intent i = new Intent(myself, LocationsList.class);
	                startActivity(i);
	            }
	        });
        }
        
        findViewById(R.id.home_recently_completed).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(myself, TaskList.class);
                i.putExtra("title", Util.getString(R.string.RecentlyCompleted));
                i.putExtra("top_level", "recently_completed");
                i.putExtra("view_name", "");
                startActivity(i);
            }
        });
        
        findViewById(R.id.home_page_trial_msg).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.openMarketForPurchase(HomePage.this);
			}
        });
	} // End onCreate()

	private void refreshData() {
		// Show information about the remaining trial, if necessary.
		int status = Util.getNetworkStatus();
		// Status 1 shows the trial message, 2 leaves for ConfigInvalid and ends this activity, and
		// 3 hides the message. Any other value leaves visibility as it was.
		switch ( status ) {
			case 1:
				findViewById(R.id.home_page_trial_msg_separator).setVisibility(View.VISIBLE);
				TextView trialMsg = (TextView)findViewById(R.id.home_page_trial_msg);
				trialMsg.setVisibility(View.VISIBLE);
				// The literal "14" in the message text is replaced with the value from
				// getNetworkConfig. For example, if that value is 5, "14" becomes "5".
				String newString = getString(R.string.Trial_Days_Left).replace
					("14", new Long(Util.getNetworkConfig()).toString());
				trialMsg.setText(newString);
				break;
			
			case 2:
				// Jump to the invalid config page.
				startActivity(new Intent(this, ConfigInvalid.class));
				finish();
				// Returning here skips the count refresh, because the activity is finishing.
				return;

			case 3:
				findViewById(R.id.home_page_trial_msg_separator).setVisibility(View.GONE);
				findViewById(R.id.home_page_trial_msg).setVisibility(View.GONE);
		}
		
		// Update task counts in the various views.
        // The counts themselves are computed one at a time in an AsyncTask.
		if ( _cachedCounts == null ) {
			_cachedCounts = new HashMap<Long,Integer>();
		}
		else {
			_cachedCounts.clear();
		}
        // Only rows whose feature is enabled are counted, matching the rows left visible in
        // onCreate. Hidden rows are never queried.
        ArrayList<Integer> countIdList = new ArrayList<Integer>();
        countIdList.add(R.id.home_all_tasks_count);
        countIdList.add(R.id.home_hotlist_count);
        if ( Util.settings.getBoolean("due_date_enabled", true) ) {
            countIdList.add(R.id.home_due_today_tomorrow_count);
            countIdList.add(R.id.home_overdue_count);
        }
        if ( Util.settings.getBoolean("star_enabled", true) ) {
            countIdList.add(R.id.home_starred_count);
        }
        countIdList.add(R.id.home_recently_completed_count);

		Cursor c = null;
		
		ViewsDbAdapter viewsDB = new ViewsDbAdapter();
		
		// A value of 0 means counts are shown. Any other value clears and hides every count row.
		if ( Util.settings.getInt("disable_task_counts", 0) == 0 ) {
	        for ( int i = 0; i < countIdList.size(); i++ ) {
	        	switch ( (countIdList.get(i)).intValue() ) {
	        		case R.id.home_all_tasks_count:
	        			c = viewsDB.getView("all_tasks", "");
	        			break;
					case R.id.home_hotlist_count:
						c = viewsDB.getView("hotlist", "");
						break;
					case R.id.home_due_today_tomorrow_count:
						c = viewsDB.getView("due_today_tomorrow", "");
						break;
					case R.id.home_overdue_count:
						c = viewsDB.getView("overdue", "");
						break;
					case R.id.home_starred_count:
						c = viewsDB.getView("starred", "");
						break;
					case R.id.home_recently_completed_count:
						c = viewsDB.getView("recently_completed", "");
						break;
	        	}
	        	
	        	// If no view row is found, this count is neither queued nor changed.
	        	if ( c.moveToFirst() ) {
	        		long viewID = Util.cLong(c, "_id");
	        		c.close();
	        		TextView count = (TextView)findViewById((countIdList.get(i)).intValue());
	        		if ( _cachedCounts.containsKey(viewID) ) {
	        			// No need to run the task again. Just use the cached value.
	        			count.setText(new Integer(_cachedCounts.get(viewID)).toString());
	        			count.setVisibility(View.VISIBLE);
	        		}
	        		else {
		        		viewIdList.add(viewID);
		        		textViewList.add(count);
		        		
		        		// Mark the view we're looking up. It might change when the user presses on another
		        		// item before the count is retrieved. (Worst case scenario.)
		        		count.setContentDescription(new Long(viewID).toString());
		        		
		        		// If that list of ViewIDs was empty before we added our new value, we'll need to
		        		// start a GetTaskCountTask to retrieve it.
		        		if ( viewIdList.size() == 1 ) {
		        			// A task is started only when the queue goes from empty to one entry.
		        			// If a chain from an earlier refresh is still running, the new entries
		        			// are picked up by that chain, so there is never a second concurrent
		        			// task.
		        			new GetTaskCountTask().execute(viewIdList.get(0)); 
		        		}
	        		}
	        	}
	        	else
	        		c.close();
	        }
		}

		else {
			// The user chose not to view view task counts. Be sure they are hidden.
	        for ( int i = 0; i < countIdList.size(); i++ ) {
	        	TextView tv = (TextView)findViewById((countIdList.get(i)).intValue());
        		tv.setText("");
				tv.setVisibility(View.GONE);
	        }
		}
	}
	
	// Keep a cache of task counts.
	private HashMap<Long,Integer> _cachedCounts;
	
	// IDs of views for which task counts need to be filled in.
	ArrayList<Long> viewIdList;
	
	// TextView objects where the task count needs to be updated. 
	// Each element corresponds to the view ID at the same position in viewIdList.
	ArrayList<TextView> textViewList;
	
	/**
	 * Counts one view at a time. viewIdList and textViewList work as a shared queue, and their
	 * head (index 0) is always the item this task is computing. Only one instance runs at a time.
	 * Each run starts the next one from onPostExecute, so the two lists must stay the same length
	 * and in the same order.
	 */
	private class GetTaskCountTask extends AsyncTask<Long, Void, Integer> {

		@Override
		protected Integer doInBackground(Long... viewID) {
            return Util.getNumTasksForView(viewID[0]);
	    }
		
		@Override
	    protected void onPostExecute(Integer count) {
			// Add the new value to the cached list for future calls.
			_cachedCounts.put(viewIdList.get(0), count);
	    	
        	TextView tv = textViewList.get(0);
        	
        	// Confirm that the content in the text view still matches the view ID
        	// that we're calculating. Then, plug in the count and set it to visible.
    		try {
    			// The content description holds the view ID this row was last tagged with by
    			// refreshData. If the row has since been re-tagged for another view, the count is
    			// cached but not shown. A tag that does not parse as a long skips the update.
    			long tvViewID = Long.parseLong(tv.getContentDescription().toString());
    			if ( tvViewID == viewIdList.get(0) ) {
    				tv.setText(new Integer(count).toString());
    				tv.setVisibility(View.VISIBLE);
    			}
    		}
    		catch ( NumberFormatException nfe ) { }
        	
        	// Remove the first elements of the viewIdList and textViewList
        	// ArrayLists, and then run this task again to process the
        	// next view.
        	textViewList.remove(0);
        	viewIdList.remove(0);
        	if ( viewIdList.size() > 0 ) {
    			// Recalculate.
    			new GetTaskCountTask().execute(viewIdList.get(0)); 
        	}
	    }
	} // End GetTaskCountTask subclass.
	
	@Override
	public void onResume() {
		super.onResume();
		// Counts are refreshed on every resume, not only in onCreate, so changes made in other
		// screens are picked up.
		refreshData();
		
    	// Set up a connection to the sync service, if necessary.
		doBindService();
		
		// Display the progress bar, if appropriate.
		if (Synchronizer.isSyncing() && waitingOnManualSync) {
			_syncProgressContainer.setVisibility(View.VISIBLE);
		}
		else {
			waitingOnManualSync = false;
			_syncProgressContainer.setVisibility(View.GONE);
		}
		
		Util.doMinimalSync(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saving the flag lets a pending manual sync still report its result after the activity is
	    // recreated.
	    outState.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
	    super.onRestoreInstanceState(savedState);
	    // The key is checked so a state bundle without it leaves the flag unchanged.
	    if ( savedState.containsKey("waiting_on_manual_sync") ) {
	    	waitingOnManualSync = savedState.getBoolean("waiting_on_manual_sync");
	    }
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		// Unbinding here stops progress and completion messages while the activity is not in
		// front. onResume binds again.
		doUnbindService();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		// The search key opens QuickSearch and is consumed. All other keys get the default
		// handling.
		if ( keyCode == KeyEvent.KEYCODE_SEARCH ) {
			startActivity(new Intent(this, QuickSearch.class));
			retValue = true;
		}
		else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}
	
	// Handler for messages from the sync service.
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					// Progress report.
					int percentComplete = msg.arg1;
					// The division is done in double so it does not truncate to zero. For example,
					// with a max of 1000 and arg1 = 40, the bar is set to 400.
					_syncProgressBar.setProgress((int)(_syncProgressBar.getMax() * percentComplete / 100.0));
					break;
					
				// Completion message: arg1 is the result code (1 means success), and arg2 equal to
				// 1 means items were downloaded.
				case 0:
					// Sync completed.
					int result = msg.arg1;
					int itemsDownloaded = msg.arg2;
					
					if (waitingOnManualSync) {
						// We were waiting on the completion of a manual sync. Tell the user
						// how it went.
						waitingOnManualSync = false;
						if ( result == ToodledoInterface.SUCCESS ) {
							Util.popup(HomePage.this, R.string.Sync_Successful);
						}
						else {
							Util.popup(HomePage.this,
									Util.getString(R.string.Sync_Failed_) +
									Synchronizer.getFailureString(result));
						}
						
						// If items were downloaded, refresh the screen.
						if ( itemsDownloaded == 1 ) {
							refreshData();
						}
					}
					else if (itemsDownloaded == 1) {
						// We were not waiting on the completion of a manual sync, but a
						// sync downloaded items. Notify the user and refresh.
						Util.popup(HomePage.this, R.string.Sync_Completed_Refreshing);
						refreshData();
					}
					
					// The progress bar is hidden on any completion, whether or not a manual sync
					// was awaited.
					_syncProgressContainer.setVisibility(View.GONE);
					break;
					
				default:
					super.handleMessage(msg);
			}

		}
	}
	
	// Methods to bind this activity to the Synchronizer service.
	void doBindService() {
	    // Establish a connection with the service.
	    if ( !mIsBound ) {
		    // mIsBound guards against binding twice when onResume runs repeatedly. It is set right
		    // after the bind request, before the service has connected.
		    bindService(new Intent(this, Synchronizer.class), mConnection, Context.BIND_AUTO_CREATE);
		    mIsBound = true;
	    }
	}

	void doUnbindService() {
	    if ( mIsBound ) {
	        // If we have received the service, and hence registered with it, then now is the time to unregister.
	        if ( mService != null ) {
	            try {
	                // Message 2 with the same mMessenger used for registration (message 1) lets
	                // the service identify which client to drop.
	                Message msg = Message.obtain(null, 2);
	                msg.replyTo = mMessenger;
	                mService.send(msg);
	            }
	            catch (RemoteException e) {
	                // There is nothing special we need to do if the service has crashed.
	            }
	        }
	        
	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}

}
