package com.quatevio.android.utl;

import android.app.ListActivity;
import android.content.ComponentName;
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
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class presents a list of different task statuses (In Progress, Starred,
 * etc.) to the user.
 * 
 */
public class StatusList extends ListActivity {
	
	/* Variables for displaying a visual spinner to tell the user when a 
	 * manual sync request is active.
	 */
	private boolean waitingOnManualSync;
	LinearLayout _syncProgressContainer;
	ProgressBar _syncProgressBar;
	
    // Code for connecting to the Synchronizer service
	boolean mIsBound;
    Messenger mService = null;
    /**
     * Sent to the service in the register and unregister messages so it can send progress and
     * completion messages back here.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 is sync completion, with arg1 the result code and arg2 the new-data flag.
            // Message 1 is progress.
            switch (msg.what) {
            case 0:
            	// Sync complete.  Let the user know the sync is done, if they
            	// originally asked for it.  If the result is
            	// bad, let the user know what happened.
            	int result=msg.arg1;
            	int itemsDownloaded=msg.arg2;
            	if (waitingOnManualSync) {
            		waitingOnManualSync=false;
	            	// A result of 1 is success. Any other value is turned into text by
	            	// Synchronizer.
	            	if (result == ToodledoInterface.SUCCESS) {
	            		Util.popup(StatusList.this, R.string.Sync_Successful);
	            	} else {
	            		Util.popup(StatusList.this, Util.getString(
	            				R.string.Sync_Failed_)+
	            				Synchronizer.getFailureString(result));
	            	}
	            	
	            	// arg2 is only compared with 1, so it acts as a new-data flag rather than a
	            	// count.
	            	if (itemsDownloaded == 1) {
	            		refreshData();
	            	}
            	} else {
            		// The sync was started without user intervention.  Only
            		// notify the user if the sync resulted in new data.
        			if (itemsDownloaded == 1) {
        				Util.popup(StatusList.this, 
        						R.string.Sync_Completed_Refreshing);
        				refreshData();
        			}
            	}
            	// The progress area is hidden after every completion, whether or not the sync was
            	// manual.
            	_syncProgressContainer.setVisibility(View.GONE);
                break;
                
            case 1:
                // The argument is an integer representing percent complete.
                int percentComplete=msg.arg1;
                // Scales the percentage to the bar's range. With a max of 1000 and 45 percent,
                // this sets 450.
                _syncProgressBar.setProgress((int)
                		(_syncProgressBar.getMax()*percentComplete/100.0));
                break;
            default:
                super.handleMessage(msg);
            }
        }
    }
	
	/* We use this connection when connecting to the Synchronizer 
	 * service.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, 
				IBinder service) {
			mService = new Messenger(service);
			try {
				// Register this client with the service.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// Do nothing.
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};
	
	// This is the database adapter.
	private ViewsDbAdapter _viewsDB;
	private SimpleAdapter adapter;
	/**
	 * Maps view ID to task count. It is cleared on each refreshData so stale counts are fetched
	 * again.
	 */
	private HashMap<Long,Integer> _cachedCounts;
	private String _statusNames[];
	
	// This list contains one HashMap for each status.  Each HashMap
	// contains one pair: the index of the status.  The 
	// class-wide variable, 'adapter' actually points to this variable.
	ArrayList<HashMap<String,Integer>> _statusList;
	
	// The view ID's of views we need to retrieve task counts for.
	ArrayList<Long> viewIdList;
	// The text views that need task counts.
	ArrayList<TextView> textViewList;
	
	// GetTaskCountTask is used to get the task counts
	// for each status.
    private class GetTaskCountTask extends AsyncTask<Long,Void,Integer> {
    	
		@Override
		protected Integer doInBackground(Long... viewID) {
			// Runs off the UI thread. Only the first ID passed is used.
			return Util.getNumTasksForView(viewID[0]);
		}
			
		@Override
		protected void onPostExecute(Integer count) {
			// The count is cached even when the text view has since been reused for another row.
			_cachedCounts.put(viewIdList.get(0), count);
			TextView tv=textViewList.get(0);
			
			// Only update the text view if it still belongs to the view
			// that the count was retrieved for.
			try {
				// The text view's content description holds the view ID it was queued for. A
				// reused row carries a different ID and must not receive this count.
				long tvViewID=Long.parseLong(
						tv.getContentDescription().toString());
				if (tvViewID == viewIdList.get(0)) {
					tv.setText(new Integer(count).toString());
					tv.setVisibility(View.VISIBLE);
				}
			} catch (NumberFormatException e) {
				// The content description wasn't set yet.
			}			
			// Removing the head and then starting the next task here drains the queue one item at
			// a time.
			textViewList.remove(0);
			viewIdList.remove(0);
			if (viewIdList.size() > 0) {
				new GetTaskCountTask().
					execute(viewIdList.get(0));
			}
		}
    }

	/** Called when activity is first needed.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Launched Status List");
    	
		setContentView(R.layout.status_list);
		_viewsDB=new ViewsDbAdapter();
		setTitle(Util.getString(R.string.View_Tasks_by_Status));
		
		// Build the task count related lists.
		viewIdList=new ArrayList<Long>();
		textViewList=new ArrayList<TextView>();
		
		// Build the core list of statuses.
		_statusList=new ArrayList<HashMap<String,Integer>>();
		_statusNames=getResources().getStringArray(R.array.statuses);
		for (int i=0;i<_statusNames.length;i++) {
			HashMap<String,Integer> hash=new HashMap<String,Integer>();
			hash.put("status_index", i);
			_statusList.add(hash);
		}
		
		Util.setFontSize(this, new int[]{});
		
		// Set up the visual aide for manual syncs.
		_syncProgressContainer=(LinearLayout)
				findViewById(R.id.sync_status_progress_bar_container);
		_syncProgressBar=(ProgressBar)findViewById(R.id.sync_status_progress_bar);
    	
    	// Set up the pop-up command bar.
	    CommandBar cb=new CommandBar(this);
	    cb.addHomeButton(0);
	    cb.addNewTaskButton(1);
		cb.addSearchButton(2);
	    cb.addSettingsButton(3);
	    cb.placeButton(4, R.drawable.cb_sync, 
				new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Set a flag so that the user will be notified of the
				// sync results.
				waitingOnManualSync=true;
				// Shown even when a sync is already running, so progress from that sync still
				// appears.
				_syncProgressContainer.setVisibility(View.VISIBLE);
				
				// Run the sync service.
				if (!Synchronizer.isSyncing()) {
					Intent i=new Intent(StatusList.this,Synchronizer.class);
					i.putExtra("command", "full_sync");
					// Asks the service to send progress messages (code 1).
					i.putExtra("send_percent_complete", true);
					startService(i);
					_syncProgressBar.setProgress(0);
					Util.popup(StatusList.this,R.string.Sync_Started);
				} else {
					Util.popup(StatusList.this,R.string.Sync_is_currently_running);
				}
			}
	    });
	    cb.addHelpButton(5);
	}
	
	/** This method refreshes everything in the layout, such as the
	 * spinner, the task count, etc.
	 */
	private void refreshData() {
        // Populate this list.  Each row's container is bound to the
		// status index.
		adapter=new SimpleAdapter(this, _statusList, R.layout.view_list_row, 
				new String[] {"status_index"},
                new int[] { R.id.view_list_row_container });
		
		// Clear the cached counts.  The task counts might now be different.
        if (_cachedCounts == null) {
	        _cachedCounts=new HashMap<Long,Integer>();
        } else {
	        _cachedCounts.clear();
        }
        
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

			@Override
			public boolean setViewValue(View view, Object data,
					String textRepresentation) {
				// The SimpleAdapter calls this method to set the value in
				// every view that is listed in the constructor to SimpleAdapter,
				// above.
				final Integer i=(Integer)data;
				ViewGroup row=(ViewGroup)view;
				TextView name=(TextView)row.getChildAt(0);
				TextView count=(TextView)row.getChildAt(1);
				// The row keeps its status index so the click handler can read it back from the
				// view.
				row.setContentDescription(i.toString());
				name.setText(_statusNames[i]);
				// An empty content description marks a text view whose font size has not been set
				// yet. "x" marks it as done so reused rows are not resized again.
				if ((name.getContentDescription() == null) ||
						(name.getContentDescription().length() == 0)){
					Util.setFontSize(name);
					name.setContentDescription("x");
				}
				if ((count.getContentDescription() == null) ||
						(count.getContentDescription().length() == 0)){
					Util.setFontSize(count);
					count.setContentDescription("x");
				}
				
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index=Integer.parseInt(
								v.getContentDescription().toString());
						Intent intent=new Intent(StatusList.this,TaskList.class);
						intent.putExtra("top_level","by_status");
						intent.putExtra("view_name",new Integer(index).toString());
						intent.putExtra("title",Util.getString(R.string.ByStatus)+
								" / "+_statusNames[index]);
						startActivity(intent);
					}
				});
				
				// Now load the number of tasks for this status.
				// Do not bother unless this functionality is enabled.
				if (Util.settings.getInt("disable_task_counts",0) == 0) {
					Cursor c=_viewsDB.getView("by_status", i.toString());
					if (!c.moveToFirst()) {
						Util.log("Cannot get view for status.");
						c.close();
					} else {
						long viewID=Util.cLong(c,"_id");
						c.close();
						if (_cachedCounts.containsKey(viewID)) {
							count.setText(new Integer(
									_cachedCounts.get(viewID)).toString());
							count.setVisibility(View.VISIBLE);
							count.setContentDescription("x");
						} else {
							// Queue the view and its text view.  The counts
							// are fetched one at a time, in order.
							viewIdList.add(viewID);
							textViewList.add(count);
							// Tags the text view with the view ID it is waiting for.
							// GetTaskCountTask checks this before writing.
							count.setContentDescription(new Long(viewID).toString());
							
							// Start a task only if none is already running.
							if (viewIdList.size() == 1) {
								new GetTaskCountTask().
										execute(viewIdList.get(0));
							}
						}
					}
				}
				return true;
			}
        }); 
        setListAdapter(adapter);
	}
	
	/** Called when Activity is being made active.  This might be after
	 * a rotation, or perhaps the user hit the "back button" from a
	 * task viewing screen, etc.
	 */
	
	public void onResume() {
		super.onResume();
		
        // Rebuilds the adapter and clears cached counts so counts changed on other screens are
        // fetched again.
        refreshData();
        
        // Connect to the Synchronizer.
        doBindService();
        // The progress area stays visible only if a manual sync was requested and is still
        // running. Otherwise the flag is dropped, so a later completion is treated as automatic.
        if (Synchronizer.isSyncing() && waitingOnManualSync) {
        	_syncProgressContainer.setVisibility(View.VISIBLE);
        } else {
        	waitingOnManualSync=false;
        	_syncProgressContainer.setVisibility(View.GONE);
        }
        
        // Do a minimal sync on this screen.
        Util.doMinimalSync(this);
	}
	
    /** Called when activity is being temporarily destroyed (such
     *  as on a rotation.  This method stores the value of the
     *  waitingOnManualSync flag.
     */
    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
    }

    /** Called when state is being restored (such as on a rotation. 
     *  During a rotation, this is called after onCreate().
     *  This method restores the value of the waitingOnManualSync flag.
     */
    @Override
    protected void onRestoreInstanceState(Bundle b) {
        super.onRestoreInstanceState(b);
        if (b.containsKey("waiting_on_manual_sync")) {
            waitingOnManualSync=b.getBoolean("waiting_on_manual_sync");
        }
    }
    
    /** When we leave the activity, we disconnect from the Synchronizer
     * service.
     */
    public void onPause() {
        super.onPause();
        doUnbindService();
    }
    
    /** Connect to the Synchronizer service */
	void doBindService() {
		// mIsBound prevents binding twice, since onResume calls this every time.
		if (!mIsBound) {
		    bindService(new Intent(this, Synchronizer.class), mConnection, 
		    		BIND_AUTO_CREATE);
		    mIsBound=true;
		}
	}

	/** Disconnect from the Synchronizer service */
	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			if (mService != null) {
				try {
					// Unregister this client from the service.
					Message msg = Message.obtain(null, 2);
					msg.replyTo = mMessenger;
					mService.send(msg);
				} catch (RemoteException e) {
					// Do nothing.
				}
			}
		    // Unbinds even if the service never connected, because the bind call was still made.
		    unbindService(mConnection);
		    mIsBound = false;
		}
	}
	
    /** Called when the user clicks on a hard button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean ret;
    	
    	if (keyCode == KeyEvent.KEYCODE_SEARCH) {
    		Intent i=new Intent(this, QuickSearch.class);
    		startActivity(i);
    		ret=true;
    	} else {
    		ret=super.onKeyDown(keyCode, event);
    	}
    	return ret;
    }

}
