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
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is the list of folders.
 */
public class FolderList extends ListActivity {
	// The following control option menu items and dialogs.
	private static final int RENAME_ID = Menu.FIRST;
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int ARCHIVE_ID = Menu.FIRST + 2;
	private static final int UNARCHIVE_ID = Menu.FIRST + 3;
	private static final int SHOW_ARCHIVED_ID = Menu.FIRST + 4;
	private static final int HIDE_ARCHIVED_ID = Menu.FIRST + 5;
	private static final int HELP_ID = Menu.FIRST + 9;

	private FoldersDbAdapter _foldersDB;
	private ViewsDbAdapter _viewsDB;
	private AccountsDbAdapter _accountsDB;
	private Cursor _c;
	private long _contextMenuFolderID;
	private EditText _renameInput;
	private int _theme;
	private boolean _showArchived;
	private HashMap<Long, Integer> _cachedCounts;

	// We keep track of how many accounts there are.
	private int _numAccounts;

	// This is a list of folder view IDS for which we need to get task counts.
	// It is paired with textViewList.
	ArrayList<Long> viewIdList;
	ArrayList<TextView> textViewList;

	// Binding to the service so we can communicate with it.
	Messenger mService = null;
	boolean mIsBound;
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	// True if the user manually invoked a sync, and we are waiting for that
	// sync to finish.
	private boolean waitingOnManualSync;

	// The sync status bar container.
	LinearLayout _syncProgressContainer;
	ProgressBar _syncProgressBar;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = new Messenger(service);
			// Register our client with the service.
			try {
				// Message what=1 registers mMessenger as the reply target for this client.
				// doUnbindService sends what=2 with the same messenger to unregister.
				Message msg = Message.obtain(null, 1);
				msg.replyTo = mMessenger;
				mService.send(msg);
			} catch (RemoteException e) {
				// Service crashed. Nothing to do.
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Service crashed. Nothing to do.
			mService = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Launched Folder List");
		setContentView(R.layout.folders);

		_foldersDB = new FoldersDbAdapter();
		_viewsDB = new ViewsDbAdapter();
		_accountsDB = new AccountsDbAdapter();
		_theme = Util.settings.getInt("theme", 0);

		setTitle(Util.getString(R.string.Folders));

		viewIdList = new ArrayList<Long>();
		textViewList = new ArrayList<TextView>();
		_showArchived = false;

		// Set up the sync progress bar.
		_syncProgressContainer = (LinearLayout) findViewById(R.id.sync_status_progress_bar_container);
		_syncProgressBar = (ProgressBar) findViewById(R.id.sync_status_progress_bar);

		refreshData();
		Util.setFontSize(this, new int[] { android.R.id.empty });

		// Set up the command bar.
		CommandBar cb = new CommandBar(this);
		cb.addHomeButton(0);
		cb.addNewTaskButton(1);
		cb.placeButton(2, R.drawable.cb_add_folder, new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(FolderList.this, AddFolder.class);
				startActivity(i);
			}
		});
		cb.addSearchButton(3);
		cb.addSettingsButton(4);

		// And another button for manual sync
		cb.placeButton(5, R.drawable.cb_sync, new OnClickListener() {
			public void onClick(View v) {
				// The flag is set even when a sync is already running, so the result of that
				// running sync is reported as if this were a manual sync.
				waitingOnManualSync = true;
				_syncProgressContainer.setVisibility(View.VISIBLE);
				if (!Synchronizer.isSyncing()) {
					// Launch the sync service
					Intent i = new Intent(FolderList.this, Synchronizer.class);
					i.putExtra("command", "full_sync");
					i.putExtra("send_percent_complete", true);
					startService(i);
					// The bar is reset only when a new sync is started. Joining a running sync
					// keeps its current progress.
					_syncProgressBar.setProgress(0);
					Util.popup(FolderList.this, R.string.Sync_Started);
				} else {
					Util.popup(FolderList.this, R.string.Sync_is_currently_running);
				}
			}
		});

	}

	private void refreshData() {
		if (_c != null) { stopManagingCursor(_c); _c.close(); }
		// Get a list of all folders.
		Cursor c;
		// Example: with two accounts of sync_service 1 and none of any other kind, folders use the
		// stored order. Adding one account of any other kind switches to a case-insensitive name
		// sort. With no accounts, the name sort is used.
		if (_showArchived == false) {
			// We only sort by name if at least one account is not a
			// Toodledo account. Otherwise the folders keep their stored
			// order.
			c = _accountsDB.getAllAccounts();
			c.moveToPosition(-1);
			int numToodledo = 0;
			int numOther = 0;
			while (c.moveToNext()) {
				if (_accountsDB.getAccount(Util.cLong(c, "_id")).sync_service == 1)
					numToodledo++;
				else
					numOther++;
			}
			c.close();
			if ((numToodledo > 0) && (numOther == 0))
				_c = _foldersDB.getFoldersByOrder();
			else
				_c = _foldersDB.getFoldersByNameNoCase();
		} else {
			// Archived folders are shown grouped by account, then sorted by case-insensitive title
			// within each account.
			_c = _foldersDB.queryFolders(null, "account_id,lower(title)");
		}

		_c.moveToPosition(-1);
		// The activity manages this cursor's lifecycle. Each refresh replaces _c with a new
		// managed cursor.
		startManagingCursor(_c);

		// Check how many accounts we have. If there is more than
		// 1, we will display the account name along with the folder name.
		c = _accountsDB.getAllAccounts();
		_numAccounts = c.getCount();
		c.close();

		// Bind the columns to a dynamic set of views.
		String[] from = new String[] { "_id", };
		// One column maps to the row container, so the binder is invoked exactly once for each
		// row.
		int[] to = new int[] { R.id.view_list_row_container, };

		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.view_list_row, _c, from, to);

		// Initialize the view ID to task count cache.
		if (_cachedCounts == null)
			_cachedCounts = new HashMap<Long, Integer>();
		else
			_cachedCounts.clear();

		// Set up the view binder to control how the data is bound
		adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			// Only "_id" is bound, so this runs once per row and sets up the whole row. Returning
			// true stops the adapter from writing the ID into the container itself.
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				final ViewGroup row = (ViewGroup) view;
				final TextView name = (TextView) row.getChildAt(0);
				final TextView count = (TextView) row.getChildAt(1);
				// The row's content description carries the folder ID as a decimal string. The
				// click handler and onCreateContextMenu parse it back with Long.parseLong.
				row.setContentDescription(new Long(Util.cLong(c, "_id"))
						.toString());

				registerForContextMenu(row);

				name.setText(Util.cString(c, "title"));
				if (_numAccounts > 1) {
					// Append the account name.
					UTLAccount a = _accountsDB.getAccount(Util.cLong(c,
							"account_id"));
					if (a == null)
						Util.log("Folder references nonexistent account in FolderList.java.");
					else {
						name.setText(Util.cString(c, "title") + " (" + a.name
								+ ")");
					}
				}

				// Set the text sizes
				if ((name.getContentDescription() == null)
						|| (name.getContentDescription().length() == 0)) {
					Util.setFontSize(name);
					name.setContentDescription("x");
				}
				if ((count.getContentDescription() == null)
						|| (count.getContentDescription().length() == 0)) {
					Util.setFontSize(count);
					count.setContentDescription("x");
				}

				// Set the colors.
				if (Util.cInt(c, "archived") == 1) {
					name.setTextColor(Color.argb(255, 128, 128, 128));
					count.setTextColor(Util.TEXT_COLOR_ON_BLACK);
				} else {
					count.setTextColor(Color.argb(255, 255, 255, 255));
					if (_theme == 1)
						name.setTextColor(Util.TEXT_COLOR_ON_BLACK);
					else
						// black
						name.setTextColor(Color.argb(255, 0, 0, 0));
				}

				row.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						long folderID = Long.parseLong(v
								.getContentDescription().toString());
						Cursor c = _foldersDB.getFolder(folderID);
						if (c.moveToFirst() == false) {
							c.close();
							Util.popup(FolderList.this,
									R.string.Item_no_longer_exists);
						} else {
							Intent i = new Intent(FolderList.this,
									TaskList.class);
							i.putExtra("top_level", "folders");
							i.putExtra("view_name", new Long(folderID)
									.toString());
							i.putExtra("title", Util.getString(R.string.Folders)
									+ " / " + Util.cString(c, "title"));
							c.close();
							startActivity(i);
						}
					}
				});

				// A non-zero "disable_task_counts" setting skips all count queries, and the count
				// views keep whatever they showed before.
				if (Util.settings.getInt("disable_task_counts", 0) == 0) {
					// Get the number of tasks for this folder.
					Cursor c3 = _viewsDB.getView("folders", new Long(Util.cLong(
							c, "_id")).toString());
					if (c3.moveToFirst() == false) {
						c3.close();
						Util.log("Cannot get view for folder.");
					} else {
						long viewID = Util.cLong(c3, "_id");
						c3.close();

						// The cache is cleared on every refreshData, so counts are at most as old
						// as the last refresh. Rows that scroll back into view reuse them without
						// a new query.
						if (_cachedCounts.containsKey(viewID)) {
							// Use a cached count.
							count.setText(new Integer(_cachedCounts.get(viewID))
									.toString());
							count.setVisibility(View.VISIBLE);
							count.setContentDescription("x");
						} else {
							// Do a background lookup.
							viewIdList.add(viewID);
							textViewList.add(count);
							// Tagging the view with the view ID lets GetTaskCountTask tell whether
							// this TextView still shows the same folder when the count comes back.
							count.setContentDescription(new Long(viewID)
									.toString());
							// A lookup is started only when the queue goes from empty to one
							// entry. If a lookup is already running, it picks up later entries
							// when it finishes.
							if (viewIdList.size() == 1) {
								new GetTaskCountTask()
										.execute(new Long[] { viewIdList
												.get(0) });
							}
						}
					}
				}

				return true;
			}
		});

		setListAdapter(adapter);
	}

	// Callback for the context menu (long click menu).
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		_contextMenuFolderID = Long.parseLong(v.getContentDescription()
				.toString());
		Cursor c = _foldersDB.getFolder(_contextMenuFolderID);
		if (c.moveToFirst() == false) {
			c.close();
			Util.popup(this, R.string.Item_no_longer_exists);
		} else {
			menu.add(0, RENAME_ID, 0, R.string.Rename);
			menu.add(0, DELETE_ID, 0, R.string.Delete);
			if (Util.cInt(c, "archived") == 1)
				menu.add(0, UNARCHIVE_ID, 0, R.string.Unarchive);
			else
				menu.add(0, ARCHIVE_ID, 0, R.string.Archive);
			menu.setHeaderTitle(Util.cString(c, "title"));
			c.close();
		}
	}

	// Callback for the context menu (long click menu).
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case RENAME_ID:
			// Prompt the user for a new name.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// OK button
						String newName = _renameInput.getText().toString()
								.trim();
						// A name that is empty after trimming closes the dialog without a message
						// or any change.
						if (newName.length() > 0) {
							// Check for conflicts with existing names. We allow
							// duplicate names as long as they are not for the
							// same account.
							Cursor c = _foldersDB
									.getFolder(_contextMenuFolderID);
							if (c.moveToFirst() == false) {
								Util.popup(FolderList.this,
										R.string.Item_no_longer_exists);
								c.close();
								refreshData();
								// This break leaves only the inner switch on which, which ends the
								// click handler.
								break;
							}
							// The name check ignores case and covers only the folder's own
							// account. The same title may exist under other accounts. The folder
							// being renamed is not excluded, so a change of case alone counts as a
							// conflict.
							Cursor c2 = _foldersDB
									.queryFolders(
											"lower(title)='"
													+ Util.makeSafeForDatabase(newName
															.toLowerCase())
													+ "' and account_id="
													+ Util.cLong(c,
															"account_id"),
											null);
							if (c2.moveToFirst()) {
								Util.popup(FolderList.this,
										R.string.Name_already_exists);
								c2.close();
								c.close();
								break;
							}
							c.close();
							c2.close();

							// The sync upload and list refresh happen only after the local rename
							// has succeeded.
							if (_foldersDB.renameFolder(_contextMenuFolderID,
									newName) == false) {
								Util.popup(FolderList.this,
										R.string.DbModifyFailed);
								Util.log("Cannot modify folder name.");
							} else {
								uploadEditedFolder(_contextMenuFolderID);
								refreshData();
							}
						}

						break;
					case DialogInterface.BUTTON_NEGATIVE:
						// Cancel button.
						break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			_renameInput = new EditText(this);
			_renameInput.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			Util.limitNumChars(_renameInput, Util.MAX_FOLDER_TITLE_LENGTH);
			builder.setView(_renameInput);
			builder.setTitle(Util.getString(R.string.Enter_New_Name));
			builder.setPositiveButton(Util.getString(R.string.OK),
					dialogClickListener);
			builder.setNegativeButton(Util.getString(R.string.Cancel),
					dialogClickListener);
			builder.show();
			break;
		case DELETE_ID:
			// We provide a special handler for Google services.
			Cursor c = _foldersDB.getFolder(_contextMenuFolderID);
			if (c.moveToFirst()) {
				UTLAccount a = _accountsDB.getAccount(Util.cLong(c,
						"account_id"));
				// Folders of sync_service 2 accounts use googleDeletionHandler. That handler
				// refuses deletion while tasks reference the folder instead of clearing them.
				if ((a != null) && (a.sync_service == 2)) {
					c.close();
					googleDeletionHandler();
					break;
				}
			}
			// See if the user is sure.
			DialogInterface.OnClickListener dialogClickListener2 = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Yes button
						// Remove any references to the folder in the task
						// table.
						int numTasksUpdated = 0;
						// Every task in the folder is moved to folder_id 0 before the folder
						// itself is removed, so no task points to a deleted folder.
						TasksDbAdapter tasksDB = new TasksDbAdapter();
						Cursor c = tasksDB.queryTasks("folder_id="
								+ _contextMenuFolderID, null);
						c.moveToPosition(-1);
						while (c.moveToNext()) {
							UTLTask task = tasksDB.getUTLTask(c);
							task.folder_id = 0;
							// Each changed task gets a new mod_date, which marks it as locally
							// modified.
							task.mod_date = System.currentTimeMillis();
							boolean isSuccessful = tasksDB.modifyTask(task);
							if (isSuccessful == false) {
								Util.popup(FolderList.this,
										R.string.DbModifyFailed);
								Util.log("Could not clear folder for task ID "
										+ task._id);
								// A failed task update stops the whole deletion. Tasks updated
								// before the failure stay detached from the folder.
								c.close();
								return;
							}
							numTasksUpdated++;
						}
						c.close();
						// Its notes move to no folder as well, or no list would show them.
						new NotesDbAdapter().clearFolder(_contextMenuFolderID);

						// Delete the folder from the server first.
						c = _foldersDB.getFolder(_contextMenuFolderID);
						if (c.moveToFirst()) {
							// A td_id of -1 means the folder was never on the server, so only the
							// local row is deleted.
							if (Util.cLong(c, "td_id") > -1) {
								// Item is on the server. Queue a delete request
								PendingDeletesDbAdapter deletes = new PendingDeletesDbAdapter();
								if (-1 == deletes.addPendingDelete(
										"folder",
										Util
												.cLong(
														c,
														"td_id"), Util
												.cLong(
														c,
														"account_id"))) {
									Util.popup(FolderList.this,
											R.string.DbInsertFailed);
									Util.log("Cannot add pending delete in FolderList.java.");
									c.close();
									break;
								}

								// An immediate single-item sync is started only when no task was
								// changed. Otherwise the queued pending delete waits for a later
								// sync.
								if (numTasksUpdated == 0) {
									// No tasks referenced the folder, so have
									// the sync service delete it immediately.
									Intent i = new Intent(FolderList.this,
											Synchronizer.class);
									i.putExtra(
											"command",
											"sync_item");
									i
											.putExtra(
													"item_type",
													3);
									i
											.putExtra(
													"item_id",
													Util
															.cLong(
																	c,
																	"td_id"));
									i
											.putExtra(
													"account_id",
													Util
															.cLong(
																	c,
																	"account_id"));
									i
											.putExtra(
													"operation",
													2);
									startService(i);
								}
							}

							// Delete the local record
							if (_foldersDB
									.deleteFolder(_contextMenuFolderID) == false) {
								// The pending delete is already queued at this point, even if the
								// local delete fails.
								Util.popup(FolderList.this,
										R.string.DbModifyFailed);
								Util
										.log("Could not delete folder from database.");
								c.close();
								break;
							}
						}
						c.close();

						refreshData();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						// No button
						break;
					}
				}
			};
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			builder2.setMessage(R.string.Folder_delete_confirmation);
			builder2.setPositiveButton(Util.getString(R.string.Yes),
					dialogClickListener2);
			builder2.setNegativeButton(Util.getString(R.string.No),
					dialogClickListener2);
			// This reuses the cursor opened for the sync_service check to set the dialog title.
			if (c.moveToFirst())
				builder2.setTitle(Util.cString(c, "title"));
			c.close();
			builder2.show();
			break;

		case ARCHIVE_ID:
			final Cursor c3 = _foldersDB.getFolder(_contextMenuFolderID);
			if (c3.moveToFirst() == false) {
				c3.close();
				Util.popup(this, R.string.Item_no_longer_exists);
			} else {
				UTLAccount a = _accountsDB.getAccount(Util.cLong(c3,
						"account_id"));
				if (a == null) {
					c3.close();
					Util.popup(this, R.string.Item_no_longer_exists);
					break;
				}
				// For a sync_service 1 account, archiving needs a server ID (td_id other than -1),
				// so a folder that has never been synced is refused.
				if ((Util.cLong(c3, "td_id") == -1)
						&& (a.sync_service == 1)) {
					c3.close();
					Util.popup(this, R.string.Must_be_Synchronized);
					break;
				}
				c3.close();
				// See if the user is sure.
				DialogInterface.OnClickListener dialogClickListener3 = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// Yes button.
							// Set the archive status to true.
							if (_foldersDB.setArchiveStatus(
									_contextMenuFolderID, true) == false) {
								Util.log("DB update failed when archiving folder.");
								Util.popup(FolderList.this,
										R.string.DbModifyFailed);
								return;
							}
							Util.popup(FolderList.this,
									R.string.Folder_has_been_archived);
							uploadEditedFolder(_contextMenuFolderID);
							refreshData();
						}
						// We do nothing for "No" button.
					}
				};
				AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
				builder3.setMessage(R.string.Archive_Confirmation_Folder);
				builder3.setPositiveButton(Util.getString(R.string.Yes),
						dialogClickListener3);
				builder3.setNegativeButton(Util.getString(R.string.No),
						dialogClickListener3);
				Cursor c4 = _foldersDB.getFolder(_contextMenuFolderID);
				if (c4.moveToFirst())
					builder3.setTitle(Util.cString(c4, "title"));
				c4.close();
				builder3.show();
			}
			break;

		case UNARCHIVE_ID:
			// Set the archive status to false. We do not ask for
			// confirmation.
			if (_foldersDB.setArchiveStatus(_contextMenuFolderID, false) == false) {
				Util.log("DB update failed when unarchiving folder.");
				Util.popup(this, R.string.DbModifyFailed);
				break;
			}
			Util.popup(this, R.string.Folder_has_been_unarchived);
			uploadEditedFolder(_contextMenuFolderID);
			refreshData();
			break;

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/** Menu that pops up when the user presses the MENU key. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuItem item;
		item = menu.add(0, SHOW_ARCHIVED_ID, 0, R.string.Show_Archived);
		item.setIcon(R.drawable.eye);
		item = menu.add(0, HIDE_ARCHIVED_ID, 0, R.string.Hide_Archived);
		item.setIcon(R.drawable.block);
		item = menu.add(0, HELP_ID, 0, R.string.Help);
		item.setIcon(R.drawable.help);

		return true;
	}

	/** Menu that pops up when the user presses the MENU key. */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case SHOW_ARCHIVED_ID:
			_showArchived = true;
			refreshData();
			break;
		case HIDE_ARCHIVED_ID:
			_showArchived = false;
			refreshData();
			break;
		case HELP_ID:
			Intent i = new Intent(this, Help.class);
			startActivity(i);
			break;
		default:
			return super.onMenuItemSelected(featureId, item);
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshData();
		doBindService();
		// Show the progress bar if a sync is occurring.
		if (Synchronizer.isSyncing() && waitingOnManualSync)
			_syncProgressContainer.setVisibility(View.VISIBLE);
		else {
			// If a sync is not running when the activity resumes, any earlier manual-sync wait is
			// dropped, so a later background sync does not show manual-sync messages.
			waitingOnManualSync = false;
			_syncProgressContainer.setVisibility(View.GONE);
		}
		Util.doMinimalSync(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		// Saving the flag lets a recreated activity keep showing progress for a manual sync
		// started before recreation.
		b.putBoolean("waiting_on_manual_sync", waitingOnManualSync);
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
		if (b.containsKey("waiting_on_manual_sync"))
			waitingOnManualSync = b.getBoolean("waiting_on_manual_sync");
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unbinding in onPause and binding in onResume keep the service registration limited to
		// when the activity is in the foreground.
		doUnbindService();
	}

	// Upload the specified folder's changes through the sync service.
	private void uploadEditedFolder(long folderID) {
		// If the folder no longer exists, nothing is sent. Operation 3 is what this class sends
		// after edits, and deletions send 2.
		Cursor c = _foldersDB.getFolder(folderID);
		if (c.moveToFirst()) {
			// Call the sync service, so it can upload the edited folder.
			Intent i = new Intent(FolderList.this, Synchronizer.class);
			i.putExtra("command", "sync_item");
			i.putExtra("item_type", 3);
			i.putExtra("item_id", folderID);
			i.putExtra("account_id", Util.cLong(c, "account_id"));
			i.putExtra("operation", 3);
			startService(i);
		}
		c.close();
	}

	/**
	 * Handler for incoming messages from the sync service.
	 * 
	 */
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int percentComplete;
			switch (msg.what) {
			case 0:
				// Sync complete.
				int result = msg.arg1;
				// Note that success is 1.
				int itemsDownloaded = msg.arg2;
				// Sync result popups appear only for a sync the user started here. A background
				// sync shows a message only when it downloaded items.
				if (waitingOnManualSync) {
					waitingOnManualSync = false;
					if (result == ToodledoInterface.SUCCESS)
						Util.popup(FolderList.this, R.string.Sync_Successful);
					else {
						Util
								.popup(FolderList.this, Util
										.getString(R.string.Sync_Failed_)
										+ Synchronizer.getFailureString(result));
					}
					// The list is reloaded only when arg2 is 1.
					if (itemsDownloaded == 1) {
						refreshData();
					}
				} else {
					if (itemsDownloaded == 1) {
						// Background sync pulled down remote changes.
						Util.popup(FolderList.this,
								R.string.Sync_Completed_Refreshing);
						refreshData();
					}
				}

				_syncProgressContainer.setVisibility(View.GONE);
				break;
			case 1:
				// Sync progress update.
				percentComplete = msg.arg1;
				// arg1 is a percentage. Example: with a bar maximum of 1000 and arg1 = 37,
				// progress is set to 370.
				_syncProgressBar
						.setProgress((int) (_syncProgressBar.getMax()
								* percentComplete / 100.0));
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	void doBindService() {
		// mIsBound prevents binding twice if onResume runs again without a matching onPause.
		if (mIsBound == false) {
			bindService(new Intent(this, Synchronizer.class), mConnection,
					Context.BIND_AUTO_CREATE);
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
					// There is nothing special we need to do if the service
					// has crashed.
				}
			}
			// Detach our existing connection.
			unbindService(mConnection);
			// The flag is cleared even when mService was never received, so the next onResume
			// binds again.
			mIsBound = false;
		}
	}

	// This handles the hardware search key.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// Start the search activity.
			Intent i = new Intent(this, QuickSearch.class);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A folder that still has tasks is refused with a message, not reassigned. The server record
	 * is identified by remote_id, not td_id.
	 */
	private void googleDeletionHandler() {
		Cursor c = _foldersDB.getFolder(_contextMenuFolderID);
		if (c.moveToFirst() == false) {
			c.close();
			Util.popup(this, R.string.Item_no_longer_exists);
			return;
		}
		final String folderTitle = Util.cString(c, "title");
		c.close();

		// See if the folder has any tasks assigned to it.
		TasksDbAdapter tasksDB = new TasksDbAdapter();
		Cursor c2 = tasksDB.queryTasks("folder_id=" + _contextMenuFolderID,
				null);
		// Any task that references this folder blocks deletion.
		if (c2.getCount() > 0) {
			c2.close();
			Util
					.longerPopup(this, folderTitle, Util
							.getString(R.string.Folder_Contains_Tasks));
			return;
		}
		c2.close();

		// We can ask for deletion confirmation.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button.

					// Delete the folder from the server first.
					Cursor c = _foldersDB.getFolder(_contextMenuFolderID);
					if (c.moveToFirst()) {
						// An empty remote_id means the folder was never on the server, so only the
						// local row is deleted.
						if (Util.cString(c, "remote_id").length() > 0) {
							// Item is on the server. Queue a delete request
							PendingDeletesDbAdapter deletes = new PendingDeletesDbAdapter();
							if (-1 == deletes
									.addPendingDelete("folder", "", Util
											.cString(c, "remote_id"), Util
											.cLong(c, "account_id"))) {
								Util.popup(FolderList.this,
										R.string.DbInsertFailed);
								Util
										.log("Cannot add pending delete in FolderList.java.");
								c.close();
								break;
							}

							// Have the sync service apply the deletion to the
							// server immediately.
							Intent i = new Intent(FolderList.this,
									Synchronizer.class);
							i.putExtra("command", "sync_item");
							i.putExtra("item_type", 3);
							// No local item ID is passed. The sync service gets the folder's
							// server ID through remote_tasklist_id, with an empty remote_id.
							i.putExtra("item_id", -1);
							i.putExtra("account_id", Util.cLong(c,
									"account_id"));
							i.putExtra("operation", 2);
							i.putExtra("remote_id", "");
							i.putExtra("remote_tasklist_id", Util.cString(c,
									"remote_id"));
							startService(i);
						}

						// Delete the local record
						if (_foldersDB.deleteFolder(_contextMenuFolderID) == false) {
							Util.popup(FolderList.this,
									R.string.DbModifyFailed);
							Util
									.log("Could not delete folder from database.");
							c.close();
							break;
						}
					}
					c.close();

					refreshData();
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button
					break;
				}
			}
		};
		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setMessage(R.string.Folder_delete_confirmation2);
		builder2.setPositiveButton(Util.getString(R.string.Yes),
				dialogClickListener);
		builder2.setNegativeButton(Util.getString(R.string.No),
				dialogClickListener);
		// The folder is looked up again to set the dialog title. If it is gone, the dialog is
		// shown without a title.
		c = _foldersDB.getFolder(_contextMenuFolderID);
		if (c.moveToFirst())
			builder2.setTitle(Util.cString(c, "title"));
		c.close();
		builder2.show();
	}

	/**
	 * Task counts are fetched one at a time. viewIdList and textViewList act as one FIFO queue
	 * whose head (index 0) is the lookup in progress. Each finished task starts the next, so at
	 * most one task is running.
	 */
	private class GetTaskCountTask extends AsyncTask<Long, Void, Integer> {
		@Override
		protected Integer doInBackground(Long... viewID) {
			return Util.getNumTasksForView(viewID[0]);
		}

		/**
		 * This runs on the UI thread, which also fills the queue, so the lists are never touched
		 * from two threads at once.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// Add the result to the cache of task counts
			_cachedCounts.put(viewIdList.get(0), result);

			// Update the task list slot
			TextView tv = textViewList.get(0);
			try {
				// The count view's content description holds the view ID it was tagged with when
				// queued. A recycled row gets a new ID or keeps "x", so a mismatch means the
				// result belongs to a row that has been redrawn.
				long tvViewID = Long.parseLong(tv.getContentDescription()
						.toString());
				if (tvViewID == viewIdList.get(0)) {
					tv.setText(new Integer(result).toString());
					tv.setVisibility(View.VISIBLE);
				} // otherwise the view must have been redrawn.
			} catch (NumberFormatException e) {
				; // In case tv is from a completely different list, since
				// the user is paging through the views
			}

			// Remove the view ID we just looked up.
			textViewList.remove(0);
			viewIdList.remove(0);

			// If there are more view IDs in the list, launch ourselves again to
			// get the next one.
			if (viewIdList.size() > 0) {
				// The next lookup starts only after this one has been handled, so results arrive
				// in queue order.
				new GetTaskCountTask().execute(new Long[] { viewIdList.get(0) });
			}
		}
	}

}
