package com.quatevio.android.utl;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the tags with a task count for each. Sort order persists in settings, and the sync button
 * starts a full sync whose progress is reported through the bound Synchronizer service.
 */
public class TagList extends ListActivity {

    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_USAGE = 2;

    private CurrentTagsDbAdapter _currentTagsDB;
    private ViewsDbAdapter _viewsDB;
    private Cursor _c;
    private HashMap<Long,Integer> _cachedCounts;
    private int sortOrder;  // either SORT_BY_NAME or SORT_BY_USAGE
    
    // The following is used to display a progress bar while a sync runs:
    ProgressBar _syncProgressBar;
    LinearLayout _syncProgressContainer;
    
    /**
     * Set only by the sync button and cleared when a completion message arrives or on resume with
     * no sync running. It decides whether the result is shown to the user.
     */
    private boolean waitingOnManualSync;    // true if this activity is waiting on an immediate, user-initiated
                                            // sync.
    
    // Variables for talking to the synchronizer:
    Messenger mService = null;
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    boolean mIsBound;
    
    /**
     * Only menu item this activity adds; any other ID goes to the superclass.
     */
    private static final int HELP_ID = Menu.FIRST + 3;
    
    // Variables related to speeding up task count display:
    ArrayList<Long> viewIdList;
    ArrayList<TextView> textViewList;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Launched Tag List");
        this.setContentView(R.layout.tag_list);
        
        _currentTagsDB = new CurrentTagsDbAdapter();
        _viewsDB = new ViewsDbAdapter();
        
        viewIdList = new ArrayList<Long>();
        textViewList = new ArrayList<TextView>();
        
        // Read back from the same key the sort button writes. The default is sorting by name.
        sortOrder = Util.settings.getInt("tag_list_sort_order", SORT_BY_NAME);
        
        refreshData();
        
        // Set the font size on the "You don't have any tags" message:
        Util.setFontSize(this, new int[] {R.id.tags_no_tags_txt1, R.id.tags_no_tags_txt2,
                R.id.tags_no_tags_txt3, R.id.tags_no_tags_txt4, R.id.tags_no_tags_txt5, R.id.tags_no_tags_txt6} );

        // Get the sync progress bar and its container:
        _syncProgressContainer =
            (LinearLayout) this.findViewById(R.id.sync_status_progress_bar_container);
        _syncProgressBar =
            (ProgressBar) this.findViewById(R.id.sync_status_progress_bar);
        
        final CommandBar cb = new CommandBar(this);
        cb.addHomeButton(0);
        cb.addNewTaskButton(1);
        cb.placeButton(2, R.drawable.cb_sort, new View.OnClickListener() {
            public void onClick(View arg0) {
                if ( sortOrder == SORT_BY_NAME ) {
                    sortOrder = SORT_BY_USAGE;
                    Util.popup(TagList.this, R.string.Most_recent_at_top);
                } else {
                    sortOrder = SORT_BY_NAME;
                    Util.popup(TagList.this, R.string.Tags_Sorted_by_Name);
                }
                // Persisted immediately so the chosen order survives a restart of the activity.
                SharedPreferences.Editor editor = Util.settings.edit();
                editor.putInt("tag_list_sort_order", sortOrder);
                editor.commit();
                refreshData();
            }
        });
        cb.addSearchButton(3);
        cb.addSettingsButton(4);
        cb.placeButton(5, R.drawable.cb_sync, new View.OnClickListener() {
            public void onClick(View arg0) {
                // Set even when a sync is already running, so that sync's completion still reports
                // its result here.
                waitingOnManualSync = true;
                _syncProgressContainer.setVisibility(View.VISIBLE);
                if ( !Synchronizer.isSyncing() ) {
                    Intent i = new Intent(TagList.this, Synchronizer.class);
                    i.putExtra("command", "full_sync");
                    i.putExtra("send_percent_complete", true);
                    startService(i);
                    // Reset so a previous run's percentage is not shown while the new one starts.
                    _syncProgressBar.setProgress(0);
                    Util.popup(TagList.this, R.string.Sync_Started);
                } else {
                    Util.popup(TagList.this, R.string.Sync_is_currently_running);
                }
            }
        }); 
    }

    /**
     * Rebuilds the cursor and adapter for the current sort order. Called on create, resume, sort
     * change and after a sync that downloaded items.
     */
    private void refreshData() {
        if (_c != null) { stopManagingCursor(_c); _c.close(); }
        if ( sortOrder == SORT_BY_NAME ) {
            _c = _currentTagsDB.getTags();
            this.setTitle(Util.getString(R.string.Recently_Used_Tags));
            
        } else {
            _c = _currentTagsDB.getTagsByUsage();
            this.setTitle(Util.getString(R.string.Recently_Used_Tags2));
        }
        
        // Puts the cursor before the first row so the adapter starts from the top.
        _c.moveToPosition(-1);
        // The activity takes over the cursor's lifecycle across pause, resume and destroy.
        startManagingCursor(_c);
        String[] from = new String[] {"name"};
        int[] to = new int[] {R.id.view_list_row_container};
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.view_list_row, _c, from, to);
        
        // A HashMap of past task counts. As we calculate the number of tasks,
        // we store it in the HashMap.
        
        if ( _cachedCounts == null ) {
            _cachedCounts = new HashMap<Long, Integer>();
        } else {
            // Counts are dropped on every refresh, so after a sort change or sync they are queried
            // again rather than shown stale.
            _cachedCounts.clear();
        }
        
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @SuppressWarnings("deprecation")
            public boolean setViewValue(View view, Cursor c, int columnIndex) {
                final ViewGroup row = (ViewGroup) view;
                TextView name = (TextView) row.getChildAt(0);
                TextView count = (TextView) row.getChildAt(1);
                // The row's description holds the tag name. The click listener reads it back, so
                // it must be set before any click.
                row.setContentDescription(c.getString(columnIndex));
                name.setText(c.getString(columnIndex));
                
                // setFontSize() should only be called once. We use a content description,
                // not the visibility, as an indication of whether we've called setFontSize()
                // yet.
                if ( name.getContentDescription() == null || name.getContentDescription().length() == 0 ) {
                    Util.setFontSize(name);
                    name.setContentDescription("x");
                }
                if ( count.getContentDescription() == null || count.getContentDescription().length() == 0 ) {
                    Util.setFontSize(count);
                    count.setContentDescription("x");
                }
                
                row.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        String tagName = v.getContentDescription().toString();
                        Intent i = new Intent(TagList.this, TaskList.class);
                        i.putExtra("top_level", "tags");
                        i.putExtra("view_name", tagName);
                        i.putExtra("title", Util.getString(R.string.Tags)+" / "+tagName);
                        startActivity(i);
                    }
                });
                
                // A nonzero setting turns off counting entirely, and the count view is left as it
                // is.
                if ( Util.settings.getInt("disable_task_counts", 0) == 0 ) {
                    Cursor viewCursor = _viewsDB.getView("tags", c.getString(columnIndex));
                    // With no view row for the tag, no count is queued or shown.
                    if ( !viewCursor.moveToFirst() ) {
                        Util.log("Cannot get view for tag.");
                        viewCursor.close();
                        
                    } else {
                        long viewID = Util.cLong(viewCursor, "_id");
                        viewCursor.close();
                               
                        // See if we have already queried for the task count. If so,
                        // display the stored count and skip the query.
                        if ( _cachedCounts.containsKey(viewID) ) {
                           count.setText(new Integer(_cachedCounts.get(viewID)).toString());
                           count.setVisibility(View.VISIBLE);
                           count.setContentDescription("x");
                           
                        } else {
                           // To keep this list scrolling smoothly, we perform the number
                           // of tasks in the background, then fill in the result once we get it.
                           
                           viewIdList.add(new Long(viewID));
                           textViewList.add(count);
                           // Tags the count view with the view ID it is waiting for. If the view
                           // is recycled for another row before the count returns, the ID no
                           // longer matches and the result is not written into it.
                           count.setContentDescription(new Long(viewID).toString());
                           
                           // If we just added the first item to the queue, start the "get task count"
                           // task.
                           if ( viewIdList.size() == 1 ) {
                               new GetTaskCountTask().execute(new Long[] {viewIdList.get(0)});
                           }
                        }
                    }
                }
                return true;
            }
        });
        this.setListAdapter(adapter);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, HELP_ID, 0, R.string.Help).setIcon(R.drawable.help);
        return true;
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean retVal = true;
        switch( item.getItemId() ) {
        case HELP_ID:
            Intent i = new Intent(this, Help.class);
            startActivity(i);
            break;
        default:
            retVal = super.onMenuItemSelected(featureId, item);
            break;
        }
        return retVal;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume because tags and counts may have changed while another activity
        // was in front.
        refreshData();
        doBindService();
        
        // A completion message sent while unbound is never received. If no sync is running now,
        // the wait is cleared and the bar hidden.
        if ( Synchronizer.isSyncing() && waitingOnManualSync ) { 
            // Display the sync progress bar, if we're waiting on a sync.
            _syncProgressContainer.setVisibility(View.VISIBLE);
        } else {
            // Hide the sync progress bar.
            waitingOnManualSync = false;
            _syncProgressContainer.setVisibility(View.GONE);
        }

        // Runs after the service bind has been requested.
        Util.doMinimalSync(this);
    }
    
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
    }
    
    protected void onRestoreInstanceState(Bundle inState) {
    	super.onRestoreInstanceState(inState);
    	if ( inState.containsKey("waiting_on_manual_sync") ) {
    		waitingOnManualSync = inState.getBoolean("waiting_on_manual_sync");
    	}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        doUnbindService();
    }
    
    // Handler for incoming messages from the service.
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Sync complete:
                    int result = msg.arg1;
                    int itemsDownloaded = msg.arg2;
                    
                    // A manual sync always reports its outcome. A background sync only shows a
                    // message when items came down.
                    if ( waitingOnManualSync ) {
                        waitingOnManualSync = false;
                        // A result of 1 means success. Any other value is turned into text by
                        // Synchronizer.getFailureString.
                        if ( result == ToodledoInterface.SUCCESS ) {
                            Util.popup(TagList.this, R.string.Sync_Successful);
                        } else {
                            Util.popup(TagList.this,
                                    Util.getString(R.string.Sync_Failed_) +
                                    Synchronizer.getFailureString(result));
                        }
                        // A value of 1 is treated as "items were downloaded" and triggers a
                        // reload.
                        if ( itemsDownloaded == 1 ) {
                            refreshData();
                        }
                    } else {
                        if ( itemsDownloaded == 1 ) {
                            Util.popup(TagList.this, R.string.Sync_Completed_Refreshing);
                            refreshData();
                        }
                    }
                    
                    // Hidden on every completion, manual or not.
                    _syncProgressContainer.setVisibility(View.GONE);
                    break;
                    
                case 1:
                    // Percent complete update:
                    int percentComplete = msg.arg1;
                    // Scales a 0–100 percentage to the bar's range. For example, with a max of
                    // 1000, 40 percent gives 400.
                    _syncProgressBar.setProgress( (int) (_syncProgressBar.getMax()*percentComplete/100.0) );
                    break;
                    
                default:
                    super.handleMessage(msg);
            }
        }
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us a Messenger for talking to the service.
            mService = new Messenger(service);
            
            // We want to monitor the service as long as we are
            // connected to it.
            try {
                // What 1 registers this activity's messenger to receive completion (0) and percent
                // (1) messages.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
        }
    };

    void doBindService() {
        // Establish a connection with the service, if not already bound.
        if (!mIsBound) {
            bindService(new Intent(this, Synchronizer.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    void doUnbindService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    // What 2 unregisters the messenger registered in onServiceConnected.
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

    /**
     * Busts open "quick search", if the user presses the search button.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( keyCode == KeyEvent.KEYCODE_SEARCH ) {
            Intent i = new Intent(this, QuickSearch.class);
            startActivity(i);
            return true;
            
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * Fetches the count for the view ID at the head of the queue. The result always goes to the
     * cache even when the waiting text view has since been reused.
     */
    private class GetTaskCountTask extends AsyncTask<Long,Void,Integer>{

        @Override
        protected Integer doInBackground(Long... viewID) {
            return Util.getNumTasksForView(viewID[0]); 
        }

        protected void onPostExecute(Integer count) {
            _cachedCounts.put(
                    viewIdList.get(0), count);
            TextView tv = textViewList.get(0);
            try {
                // A description that is not a number, such as the font-size marker, skips the
                // display without failing.
                long tvViewID = Long.parseLong(tv.getContentDescription().toString());
                if ( tvViewID == viewIdList.get(0) ) {
                    tv.setText((new Integer(count)).toString());
                    tv.setVisibility(View.VISIBLE);
                }
            } catch ( NumberFormatException e ) {}
            
            // The head is removed only after its result is handled, so the next task starts from
            // the following entry.
            textViewList.remove(0);
            viewIdList.remove(0);
            if ( viewIdList.size() > 0 ) {
                new GetTaskCountTask().execute(new Long[] {viewIdList.get(0)});
            }
        }
    }
}
