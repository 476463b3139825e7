package com.quatevio.android.utl;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class NoteFoldersList extends ListActivity {
	private Cursor _c;
	private int _theme;
	private FoldersDbAdapter _foldersDB;
	private AccountsDbAdapter _accountsDB;
	private NotesDbAdapter _notesDB;
	private EditText _renameInput;
	private long _contextMenuFolderID;
	private boolean _showArchived;
	private ViewGroup _headerRow;
	private int _numAccounts;
	LinearLayout _syncProgressContainer;
	ProgressBar _syncProgressBar;
	private boolean waitingOnManualSync;
	private HashMap<Long, Integer> _cachedCounts;
	ArrayList<Long> folderIdList;
	ArrayList<TextView> textViewList;
	
	private static final int RENAME_ID = 1;
	private static final int DELETE_ID = 2;
	private static final int ARCHIVE_ID = 3;
	private static final int UNARCHIVE_ID = 4;
	private static final int SHOW_ARCHIVED_ID = 6;
	private static final int HIDE_ARCHIVED_ID = 7;
	private static final int HELP_ID = 11;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Launched Note Folder List");
		setContentView(R.layout.note_folders);
		_foldersDB = new FoldersDbAdapter();
		_accountsDB = new AccountsDbAdapter();
		_notesDB = new NotesDbAdapter();
		_theme = Util.settings.getInt("theme", 0);
		setTitle(Util.getString(R.string.Note_Folders));
		folderIdList = new ArrayList<Long>();
		textViewList = new ArrayList<TextView>();
		
		_showArchived = false;
		
		/*
		 * We'll add a row at the top of the list which will hold the "no folder" option and the
		 * number of notes not in any folder.
		 */
		_headerRow = (ViewGroup)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_list_row, null);
		ViewGroup vg = (ViewGroup)findViewById(R.id.note_folders_list_container);
		ListView listView = (ListView)vg.getChildAt(0);
		// The header must be added before refreshData calls setListAdapter. Older ListView
		// versions reject addHeaderView after an adapter is set.
		listView.addHeaderView(_headerRow);
		// The header uses the same row layout as folder rows: child 0 is the name, child 1 the
		// count.
		TextView name = (TextView)_headerRow.getChildAt(0);
		TextView count = (TextView)_headerRow.getChildAt(1);
		name.setText(R.string.No_Folder);
		Util.setFontSize(name);
		Util.setFontSize(count);
		
		Util.setFontSize(this, new int[]{R.id.note_folders_notes_w_no_folders_button, R.id.note_folders_folders_description});
		
		_syncProgressContainer = (LinearLayout)findViewById(R.id.sync_status_progress_bar_container);
		_syncProgressBar = (ProgressBar)findViewById(R.id.sync_status_progress_bar);

		
		refreshData();
		
		// Command Bar
		CommandBar cb = new CommandBar(this);
		cb.addHomeButton(0);
		cb.addNewNoteButton(1);
		cb.placeButton(2, R.drawable.cb_add_folder, new View.OnClickListener(){
			public void onClick(View v) {
				Intent i = new Intent(NoteFoldersList.this, AddFolder.class);
				startActivity(i);				
			}
		});
		cb.addSearchButton(3);
		cb.addSettingsButton(4);
		cb.placeButton(5, R.drawable.cb_sync, new View.OnClickListener(){
			public void onClick(View v) {
				// Set even when a sync is already running, so the completion message of that sync
				// is reported here.
				waitingOnManualSync = true;
				_syncProgressContainer.setVisibility(View.VISIBLE);

				if( ! Synchronizer.isSyncing() ){
					Intent i = new Intent(NoteFoldersList.this, Synchronizer.class);
					i.putExtra("command", "full_sync");
					i.putExtra("send_percent_complete", true);
					startService(i);
					
					_syncProgressBar.setProgress(0);
					Util.popup(NoteFoldersList.this, R.string.Sync_Started);
				} else {
					// Synchronization is already running.
					Util.popup(NoteFoldersList.this, R.string.Sync_is_currently_running);
				}
			}
		});
		
		/*
		 *  Set up the special click action for the "no folder" row.
		 */
		_headerRow.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
    			Intent i = new Intent(NoteFoldersList.this, NoteList.class);
    			// Folder ID 0 selects notes that are in no folder.
    			i.putExtra("folder_id", 0L);
    			startActivity(i);
			}
		});
		
		/*
		 *  The placeholder at the bottom is also clickable.
		 */
		findViewById(R.id.note_folders_notes_w_no_folders_button).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
    			Intent i = new Intent(NoteFoldersList.this, NoteList.class);
    			i.putExtra("folder_id", 0L);
    			startActivity(i);
			}
		});					
}
	
	private void refreshData(){
		if (_c != null) { stopManagingCursor(_c); _c.close(); }
		// The archived view lists every folder grouped by account, then by case-insensitive title.
		// Otherwise sync_service 1 counts as Toodledo, and only an all-Toodledo setup uses the
		// folders' own order. With no accounts, titles are sorted by name.
		if( ! _showArchived ){
			Cursor c = _accountsDB.getAllAccounts();
			// Start before the first row so moveToNext visits row 0.
			c.moveToPosition(-1);
			int numToodledo = 0;
			int numOther = 0;
			while(c.moveToNext()){
				if( _accountsDB.getAccount(Util.cLong(c, "_id")).sync_service == 1 ){
					numToodledo++;
				} else {
					numOther++;
				}
			}
			c.close();
			if( numToodledo > 0 && numOther == 0 ){
				/*
				 *  If we're using only Toodledo accounts, use the folders' own sort order.
				 */
				_c = _foldersDB.getFoldersByOrder();
			} else {
				_c = _foldersDB.getFoldersByNameNoCase();
			}
		} else {
			_c = _foldersDB.queryFolders(null, "account_id,lower(title)");
		}
		_c.moveToPosition(-1);
		// The activity closes and requeries this cursor with its own lifecycle.
		startManagingCursor(_c);

		/*
		 *  Determine the number of accounts.
		 */
		Cursor c = _accountsDB.getAllAccounts();
		_numAccounts = c.getCount();
		c.close();
		
		/*
		 * Now specify the cursor to pull data from, the fields to pull from, the views to put
		 * those fields into, and the format to use. 
		 */
		String[] from = new String[] {"_id"};
		int[] to = new int[] { R.id.view_list_row_container };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.view_list_row, _c, from, to);

		// Cleared on every refresh, so counts are re-queried after any change. Within one adapter,
		// rows scrolled back into view are filled from the cache.
		if( _cachedCounts == null ){
			_cachedCounts = new HashMap<Long, Integer>();
		} else {
			_cachedCounts.clear();
		}
		
		
		// Set up the callback which will format the label
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder(){
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				ViewGroup row = (ViewGroup)view;
				TextView name = (TextView)row.getChildAt(0);
				TextView count = (TextView)row.getChildAt(1);
				

				
				/*
				 *  Save the folder ID, which can be used to determine what was clicked on.
				 */
				row.setContentDescription(new Long(Util.cLong(c, "_id")).toString());
				
				// Setup the context menu which appears when someone holds down
				// an item
				registerForContextMenu(row);

				// Format the name
				name.setText(Util.cString(c, "title"));
				
				// Show which account the item belongs to, if necessary
				if( _numAccounts > 1 ){
					UTLAccount a = _accountsDB.getAccount(Util.cLong(c, "account_id"));
					if( a == null ){
						Util.log("Folder references nonexistent account in NoteFolderList.java.");
					} else {
						name.setText(Util.cString(c, "title") +  " (" + a.name + ")" );
					}
				}
				
    	   		// The content description "x" marks a view whose font size was already set, so
    	   		// recycled rows don't repeat it.
    	   		if( name.getContentDescription()==null || name.getContentDescription().length()==0){
    	   			Util.setFontSize(name);
    	   			name.setContentDescription("x");
    	   		}
    	   		if( count.getContentDescription()==null || count.getContentDescription().length()==0){
    	   			Util.setFontSize(count);
    	   			count.setContentDescription("x");
    	   		}    	   		
				
				// Change colors based on whether this is archived or not.
				if( Util.cInt(c, "archived") == 1 ){
					name.setTextColor(Color.argb(255, 128, 128, 128));
					count.setTextColor(Util.TEXT_COLOR_ON_BLACK);
				} else {
					count.setTextColor(Color.argb(255, 255, 255, 255));
    				if( _theme == 1 ){
    					name.setTextColor(Util.TEXT_COLOR_ON_BLACK);
    				} else {
    					name.setTextColor(Color.BLACK);
    				}
				}					
				
				row.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						long folderID = Long.parseLong(v.getContentDescription().toString());
						// The folder may have been deleted since the list was drawn, so it is
						// checked before opening the note list.
						Cursor c = _foldersDB.getFolder(folderID);
		    			if( !c.moveToFirst() ){
		    				// The folder does not exist
		    				c.close();
		    				Util.popup(NoteFoldersList.this, R.string.Item_no_longer_exists);
		    			} else {
		        			Intent i = new Intent(NoteFoldersList.this, NoteList.class);
		        			i.putExtra("folder_id", folderID);
		        			c.close();
		        			startActivity(i); 		    				
		    			}
					}
				});
				
				// Find the number of notes in the folder.
				if( Util.settings.getInt("disable_task_counts", 0) == 0 ){
					long folderID = Util.cLong(c, "_id");
					if( _cachedCounts.containsKey(folderID) ){
						// The value is already in the cache
						count.setText(new Integer(_cachedCounts.get(folderID)).toString());
						count.setVisibility(View.VISIBLE);
						count.setContentDescription("x");
					} else {
						/*
						 * The value is not in the cache.  We need to retrieve it asynchronously,
						 * and add it to two lists.  The lists will be used when we are ready to
						 * populate the text view.
						 */
						folderIdList.add(folderID);
						textViewList.add(count);
						
						// Save the folder_id so that we can make sure we populate the view correctly.
						count.setContentDescription(new Long(folderID).toString());
						
						// Parallel array processing.  We only initiate the process if there
						// is only one item in the list.  Otherwise, items after the first
						// one will be processed by onPostExecute().
						if( folderIdList.size() == 1 ){
							new GetNoteCountTask().execute(folderIdList.get(0));
						}
						
					}
				}
				// Returning true tells the adapter the binder has bound the row. "_id" is the only
				// mapped column, so this runs once per row.
				return true;
			}
		});
		
		// Set up special note count for the "no folder" option
		TextView noFolderCount = (TextView)_headerRow.getChildAt(1);
		// With counts disabled, the header count is blanked. Folder rows skip the lookup and keep
		// whatever their layout shows.
		if( Util.settings.getInt("disable_task_counts", 0) == 0 ){
			long folderID = 0;
			if( _cachedCounts.containsKey(folderID) ){
				// The value is already in the cache
				noFolderCount.setText(new Integer(_cachedCounts.get(folderID)).toString());
			} else {
				/*
				 * The value is not in the cache.  We need to retrieve it asynchronously,
				 * and add it to two lists.  The lists will be used when we are ready to
				 * populate the text view.
				 */
				folderIdList.add(folderID);
				textViewList.add(noFolderCount);
				
				// Save the folder_id so that we can make sure we populate the view correctly.
				noFolderCount.setContentDescription(new Long(folderID).toString());
				
				// Parallel array processing.  We only initiate the process if there
				// is only one item in the list.  Otherwise, items after the first
				// one will be processed by onPostExecute().
				if( folderIdList.size() == 1 ){
					new GetNoteCountTask().execute(folderIdList.get(0));
				}
			}
		} else {
			noFolderCount.setText("");
		}
		
		setListAdapter(adapter);		
	}
	
	// Sets up the context menu which shows up when a folder is held down
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Saved because onContextItemSelected gets no view. The rename, delete and archive dialogs
		// read this field when their buttons are clicked.
		_contextMenuFolderID = Long.parseLong(v.getContentDescription().toString());
		Cursor c = _foldersDB.getFolder(_contextMenuFolderID);
		if( !c.moveToFirst() ){
			c.close();
			Util.popup(this, R.string.Item_no_longer_exists);
		} else {
			menu.add(0, RENAME_ID, 0, R.string.Rename);
			menu.add(0, DELETE_ID, 0, R.string.Delete);
			if( Util.cInt(c, "archived") == 1 ){
				menu.add(0, UNARCHIVE_ID, 0, R.string.Unarchive);
			} else {
				menu.add(0, ARCHIVE_ID, 0, R.string.Archive);
			}
			menu.setHeaderTitle(Util.cString(c, "title"));
			c.close();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		DialogInterface.OnClickListener dialogClickListener;
		Cursor c;
		
		switch( item.getItemId() ){
		case RENAME_ID:
			dialogClickListener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	// OK button clicked
				        String newName = _renameInput.getText().toString().trim();
				        // A name that is empty after trimming is ignored without a message.
				        if( newName.length() > 0 ){
				        	
				        	// Make sure no other folder by this name exists
				        	Cursor c = _foldersDB.getFolder(_contextMenuFolderID);
				        	if( !c.moveToFirst() ){
				        		// The item no longer exists.  This shouldn't happen.
				        		Util.popup(NoteFoldersList.this, R.string.Item_no_longer_exists);
				        		c.close();
				        		refreshData();
				        		break;
				        	}
				        	// The duplicate check compares lower-case titles within the same
				        	// account only. The name is escaped before it is put into the SQL
				        	// literal.
				        	Cursor c2 = _foldersDB.queryFolders("lower(title)='" + Util.makeSafeForDatabase(newName.toLowerCase())
				        			+ "' and account_id=" + Util.cLong(c, "account_id"), null);
				        	if( c2.moveToFirst() ){
				        		Util.popup(NoteFoldersList.this, R.string.Name_already_exists);
				        		c2.close();
				        		c.close();
				        		break;
				        	}
				        	c.close();
				        	c2.close();
				        	
				        	
				        	if( _foldersDB.renameFolder(_contextMenuFolderID, newName) ){
				        		uploadEditedFolder(_contextMenuFolderID);
				        		refreshData();
				        	} else {
				        		Util.popup(NoteFoldersList.this, R.string.DbModifyFailed);
					        	Util.log("Cannot modify folder name.");
				        	}
				        }			        	
	
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			        	// Cancel button clicked
			            break;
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
			dialogClickListener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	int numTasksUpdated = 0;
				        /*
				         *  Find all the tasks in this folder, and put them in the
				         *  "no folder" category.
				         */
		    	   		TasksDbAdapter tasksDB = new TasksDbAdapter();
		    	   		Cursor c = tasksDB.queryTasks("folder_id=" + _contextMenuFolderID, null);
		    	   		c.moveToPosition(-1);
		    	   		while( c.moveToNext() ){
		    	   			UTLTask task = tasksDB.getUTLTask(c);
		    	   			task.folder_id = 0;
		    	   			task.mod_date = System.currentTimeMillis();
		    	   			
		    	   			boolean isSuccessful = tasksDB.modifyTask(task);
		    	   			if( ! isSuccessful ){
		    	   				Util.popup(NoteFoldersList.this,R.string.DbModifyFailed);
		    	   				Util.log("Could not clear folder for task ID " + task._id);
		    	   				c.close();
		    	   				return;
		    	   			}
		    	   			numTasksUpdated++;
		    	   		}
		    	   		c.close();
		    	   		// Its notes move to no folder as well, or no list would show them.
		    	   		new NotesDbAdapter().clearFolder(_contextMenuFolderID);
			        	
			    		// Delete the folder from the database
			    		c = _foldersDB.getFolder(_contextMenuFolderID);
			    		if( c.moveToFirst() ){
			    			// Delete the folder on Toodledo, if necessary
			    			if( Util.cLong(c, "td_id") > -1L ){
			    				PendingDeletesDbAdapter deletes = new PendingDeletesDbAdapter();
			    				if( -1L == deletes.addPendingDelete("folder", 
			    						Util.cLong(c,"td_id"), Util.cLong(c,"account_id")) ){
			    					Util.popup(NoteFoldersList.this, R.string.DbInsertFailed);
			    					Util.log("Cannot add pending delete in FolderList.java.");
			    					c.close();
			    					break;
			    				}
			    				
			    				// If no tasks were changed, sync the deletion right away.
			    				if( numTasksUpdated == 0 ){
					    			Intent i = new Intent(NoteFoldersList.this, Synchronizer.class);
					    			i.putExtra("command", "sync_item");
					    			i.putExtra("item_type", 3);
					    			// Unlike uploadEditedFolder, item_id here is the td_id rather
					    			// than the local ID. The local row is deleted just below.
					    			i.putExtra("item_id", Util.cLong(c, "td_id"));
					    			i.putExtra("account_id", Util.cLong(c,"account_id"));
					    			i.putExtra("operation", 2);
					    			startService(i);
			    				}
			    			}
			    			if( ! _foldersDB.deleteFolder(_contextMenuFolderID) ){
			    				Util.popup(NoteFoldersList.this, R.string.DbModifyFailed);
			    				Util.log("Could not delete folder from database.");
			    				c.close();
			    				break;
			    			}
			    		}
			    		c.close();
			        	refreshData();
	
			            break;
			        case DialogInterface.BUTTON_NEGATIVE:
			        	// No button clicked
			            break;
			        }
			    }
			};
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Folder_delete_confirmation);
			builder.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener);
			builder.setNegativeButton(Util.getString(R.string.No), dialogClickListener);		
			
			// Get the folder name
			c = _foldersDB.getFolder(_contextMenuFolderID);
			if( c.moveToFirst() ){
				builder.setTitle(Util.cString(c,"title"));
			}
			c.close();
			
			builder.show();
			break;
			
		case ARCHIVE_ID:
			c = _foldersDB.getFolder(_contextMenuFolderID);
			if( !c.moveToFirst() ){
				// The folder does not exist.
				Util.popup(this, R.string.Item_no_longer_exists);
				c.close();
				break;
			}
			UTLAccount acct = _accountsDB.getAccount(Util.cLong(c,"account_id"));
			if( acct == null ){
				Util.popup(this, R.string.Item_no_longer_exists);
				c.close();
				break;
			}
			/*
			 *  If the folder hasn't been synchronized yet, we probably can't archive it yet.
			 */
			if( (Util.cLong(c,"td_id")==-1L) && (acct.sync_service == 1) ){
				c.close();
				Util.popup(this, R.string.Must_be_Synchronized);
				break;
			}
			c.close();
			
			
			dialogClickListener = new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        case DialogInterface.BUTTON_POSITIVE:
			        	if( !_foldersDB.setArchiveStatus(_contextMenuFolderID, true) ){
			        		Util.log("DB update failed when archiving folder.");
			        		Util.popup(NoteFoldersList.this, R.string.DbModifyFailed);
			        		return;
			        	}
			        	Util.popup(NoteFoldersList.this, R.string.Folder_has_been_archived);
			        	uploadEditedFolder(_contextMenuFolderID);
			        	refreshData();
			        	break;
			        case DialogInterface.BUTTON_NEGATIVE:
			        	break;
			        }
			    }
			};
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.Archive_Confirmation_Folder);
			builder.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener);
			builder.setNegativeButton(Util.getString(R.string.No), dialogClickListener);	
			
			// Get the folder name
			c = _foldersDB.getFolder(_contextMenuFolderID);
			if( c.moveToFirst() ){
				builder.setTitle(Util.cString(c,"title"));
			}
			c.close();
			
			builder.show();
			break;
			
		case UNARCHIVE_ID:
			if( !_foldersDB.setArchiveStatus(_contextMenuFolderID, false) ){
				Util.log("DB update failed when unarchiving folder.");
				Util.popup(this, R.string.DbModifyFailed);
			} else {
				Util.popup(this, R.string.Folder_has_been_unarchived);
				uploadEditedFolder(_contextMenuFolderID);
				refreshData();				
			}
			break;
			
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		menu.add(0, SHOW_ARCHIVED_ID, 0, R.string.Show_Archived).setIcon(R.drawable.eye);
		menu.add(0, HIDE_ARCHIVED_ID, 0, R.string.Hide_Archived).setIcon(R.drawable.block);
		menu.add(0, HELP_ID, 0, R.string.Help).setIcon(R.drawable.help);	
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean result = true;
		switch( item.getItemId() ){
		case SHOW_ARCHIVED_ID:
			_showArchived = true;
			refreshData();
			break;
		case HIDE_ARCHIVED_ID:
			_showArchived = false;
			refreshData();
			break;			
		case HELP_ID:
			Intent i = new Intent(this,Help.class);
			startActivity(i);
			break;
		default:
			result = super.onMenuItemSelected(featureId, item);
		}
		return result;
	    
	}	
	
	@Override
	public void onResume(){
		super.onResume();
		
		refreshData();
		
		doBindService();

		// The progress bar reappears only if this screen started the sync and it is still running.
		// Otherwise the flag is reset.
		if( Synchronizer.isSyncing() && waitingOnManualSync ){
			_syncProgressContainer.setVisibility(View.VISIBLE);
		} else {
			waitingOnManualSync = false;
			_syncProgressContainer.setVisibility(View.GONE);
		}
		
		Util.doMinimalSync(this);

	}
	
	@Override
	protected void onSaveInstanceState(Bundle b){
		super.onSaveInstanceState(b);
		// Keeps the manual-sync flag across recreation, so onResume can show the progress bar
		// again.
		b.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle b){
		super.onRestoreInstanceState(b);
		if( b.containsKey("waiting_on_manual_sync") ){
			waitingOnManualSync = b.getBoolean("waiting_on_manual_sync");
		}
	}
	
	
	@Override
	public void onPause(){
		super.onPause();
		doUnbindService();
	}
	
	/*
	 *  Trigger the upload of an edited folder.
	 */
	private void uploadEditedFolder(long folderID){
		Cursor c = _foldersDB.getFolder(folderID);
		// Nothing is sent if the folder no longer exists.
		if( c.moveToFirst() ){
	    	Intent i = new Intent(this, Synchronizer.class);
	    	i.putExtra("command", "sync_item");
	    	i.putExtra("item_type", 3);
	    	i.putExtra("item_id", folderID);
	    	i.putExtra("account_id", Util.cLong(c, "account_id"));
	    	i.putExtra("operation", 3);
	    	startService(i);
		}		
		c.close();
	}
	
	/********************************************
	 * Methods for Synchronizer Service Binding
	 ********************************************/

	/** Messenger for communicating with service. */
	Messenger mService = null;
	/** Flag indicating whether we have called bind on the service. */
	boolean mIsBound;
	/** Handler of incoming messages from service. */
	class IncomingHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch (msg.what) {
	            case 0:
	                // Sync complete
	                int result = msg.arg1;
	                int itemsDownloaded = msg.arg2;
	                // A sync started here always reports its result. Other syncs show a message
	                // only when arg2 is 1, meaning items were downloaded.
	                if( waitingOnManualSync ){
	    				waitingOnManualSync = false;
	    				// arg1 of 1 means success. Any other value is passed to
	    				// Synchronizer.getFailureString.
	    				if( result == ToodledoInterface.SUCCESS ){
	    					Util.popup(NoteFoldersList.this, R.string.Sync_Successful);
	    				} else {
	    					Util.popup(
	    						NoteFoldersList.this,
	    						Util.getString(R.string.Sync_Failed_) + Synchronizer.getFailureString(result)
	    					);
	    				}
	    				if( itemsDownloaded == 1 ){
	    					// Folder list may have changed
	    					refreshData();
	    				}
	                } else if( itemsDownloaded == 1 ){
	                	/*
	                	 *  A sync not started here has completed and downloaded new items.
	                	 */
	                	Util.popup(NoteFoldersList.this, R.string.Sync_Completed_Refreshing);
	                	refreshData();
	                }
	                _syncProgressContainer.setVisibility(View.GONE);
	                break;
	                
	            case 1:
	            	// Progress update
	            	int percentComplete = msg.arg1;
	                // arg1 is a percentage from 0 to 100, scaled to the bar's maximum. For
	                // example, 45 with a max of 1000 gives 450.
	                _syncProgressBar.setProgress((int)(_syncProgressBar.getMax() * ((double)percentComplete)/100.0));
	                break;
	                
	            default:
	                super.handleMessage(msg);
	        }
	    }
	}

	/** Target we publish for clients to send messages to IncomingHandler. */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	
	/** Class for interacting with the main interface of the service. */
	private ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.
	        mService = new Messenger(service);

	        // We want to monitor the service for as long as we are
	        // connected to it.
	        try {
	            // Message 1 registers mMessenger with the service. Message 2 in doUnbindService
	            // unregisters it.
	            Message msg = Message.obtain(null, 1);
	            msg.replyTo = mMessenger;
	            mService.send(msg);
	        } catch (RemoteException e) {
	            // In this case the service has crashed before we could even
	            // do anything with it; we can count on soon being
	            // disconnected (and then reconnected if it can be restarted)
	            // so there is no need to do anything here.
	        	return;
	        }
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        mService = null;
	    }
	};

	void doBindService() {
	    // Establish a connection with the service.  We use an explicit
	    // class name because there is no reason to be able to let other
	    // applications replace our component.
	    if (!mIsBound) {
	        // Bound in onResume and unbound in onPause. mIsBound prevents a second bind or an
	        // unbind without a bind.
	        bindService(new Intent(this, Synchronizer.class), mConnection, Context.BIND_AUTO_CREATE);
	        mIsBound = true;
	    }
	}

	void doUnbindService() {
	    if (mIsBound) {
	        // If we have received the service, and hence registered with it,
	        // then now is the time to unregister.
	        if (mService != null) {
	            try {
	                Message msg = Message.obtain(null, 2);
	                msg.replyTo = mMessenger;
	                mService.send(msg);
	            } catch (RemoteException e) {
	                // There is nothing special we need to do if the service has
	                // crashed.
	            }
	        }

	        // Detach our existing connection.
	        unbindService(mConnection);
	        mIsBound = false;
	    }
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = true;
		Intent i;
		switch( keyCode ){
		// The hardware search key opens QuickSearch. Other keys keep their default handling.
		case KeyEvent.KEYCODE_SEARCH:
			i = new Intent(this, QuickSearch.class);
			startActivity(i);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}		
	

	
	/********************************************
	 * Asynchronous Processing 
	 ********************************************/
	
	private class GetNoteCountTask extends AsyncTask<Long, Void, Integer> {

		@Override
		protected Integer doInBackground(Long ... folderIDs) {
			Cursor c = _notesDB.getNotesInFolder(folderIDs[0]);
			int count = c.getCount();
			c.close();
			return count;
		}
		
		@Override
		protected void onPostExecute(Integer count){
			
			_cachedCounts.put(folderIdList.get(0), count);
			TextView tv = textViewList.get(0);
			
			// Rows are recycled, so by the time a count arrives its TextView may show another
			// folder. The ID stored in the content description is compared with the queued ID to
			// skip stale results. A view still holding the "x" marker fails to parse, and the
			// count is dropped.
			try {
				long tvFolderID = Long.parseLong(tv.getContentDescription().toString());
				if( tvFolderID == folderIdList.get(0) ){
					tv.setText(new Integer(count).toString());
					tv.setVisibility(View.VISIBLE);
				}
			} catch (NumberFormatException e){
				// ignore
			}
			
			// Dequeue both lists together so index 0 of each keeps referring to the same folder.
			textViewList.remove(0);
			folderIdList.remove(0);
			
			// Next query
			if( folderIdList.size() > 0 ){
				new GetNoteCountTask().execute(folderIdList.get(0));
			}
		}
	}		
}
