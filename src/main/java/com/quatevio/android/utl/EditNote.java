/*
 * Lets the user create a note or edit one existing note, with the mode and note ID read from the
 * launching intent's extras. onCreate loads the note and fills a folder spinner that has a None
 * entry first and an Add Folder entry last. It then picks a default folder and account and wires
 * the handlers, and the account button goes through ItemPicker and onActivityResult to replace
 * _selectedAccountIDs. saveAndExit checks the fields, writes one note per selected account,
 * creates missing folders by name, and asks Synchronizer to sync each note unless it had to create
 * a folder.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

public class EditNote extends Activity {

	/**
	 * Database adapters created once in onCreate and shared by every handler; only the
	 * account-picker click builds its own AccountsDbAdapter.
	 */
	AccountsDbAdapter _accountsDB;
	
	NotesDbAdapter _notesDB;
	
	FoldersDbAdapter _foldersDB;
	
	// The note being edited. Only used for Edit.
	UTLNote _note;
	
	// Constants for _op.
	public static final int ADD=1;
	public static final int EDIT=2;
	
	/**
	 * ADD or EDIT, taken from the "action" extra; every step that differs between creating and
	 * editing tests this value, and _note is loaded only when it is EDIT.
	 */
	private int _op;
	
	// Field Values
	EditText _title;
	Spinner _folder;
	Button _account;
	EditText _noteEdit;
	
	//A copy of the original movement method for the Note Edit component.
	MovementMethod _savedMovementMethod;
	
	/**
	 * Util saves and restores only the account button's label, so after a restart it matches the
	 * account IDs that onRestoreInstanceState restores alongside it.
	 */
	private static int[] _viewIDsToSave={R.id.edit_note_account2};
	
	// Containers that can appear/disappear, and the buttons that hide them
	ViewGroup _titleContainer;
	ViewGroup _folderContainer;
	ViewGroup _accountContainer;
	Button _folderHide;
	Button _accountHide;
	
	// Identifiers for menu items.
	public static final int SHOW_TITLE_FOLDER=1;
	public static final int HIDE_TITLE_FOLDER=2;
	public static final int ADD_LINKS=3;
	public static final int REMOVE_LINKS=4;
	

	// Identifiers for subordinate activities.
	public static final int GET_ACCOUNTS=1;
	
	// Account IDs selected by the user
	HashSet<Long> _selectedAccountIDs;
	
	/**
	 * Called when a note is created or edited. The bundle data must contain
	 * the field 'action' whose value is ADD or EDIT.
	 * If EDIT, then it must also contain ID which is the ID of
	 * the note to edit.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
                
        Util.log("Editing a note.");
        
        _accountsDB = new AccountsDbAdapter();
        _notesDB = new NotesDbAdapter();
        _foldersDB = new FoldersDbAdapter();
        Bundle b=getIntent().getExtras();
        
        // finish() only schedules the close, so when the bundle or action is missing control runs
        // on to the end of onCreate with no layout set and every view field left null.
        if (b==null) {
        	Util.log("Missing Bundle in EditNote.java.");
        	finish();
        }
        else  if (!b.containsKey("action")) {
        	Util.log("Missing action field in EditNote.java.");
        	finish();
        }
        else {
        	_op = b.getInt("action");  // Add or Edit?
        	// EDIT needs an "id" extra for which getNote returns a note; otherwise the activity
        	// ends before any view is built.
        	if (_op==EDIT) {
        		if (!b.containsKey("id")) {
        			Util.log("Missing id field in EditNote.java.");
        			finish();
        			return;
        		}
        		else {
        			_note=_notesDB.getNote(b.getLong("id"));
        			if (_note==null) {
        				Util.log("Bad note ID passed into EditNote.java.");
        				finish();
        				return;
        			}
        		}
        	}
        	
        	setContentView(R.layout.edit_note);
        	   
            // Set font size on applicable components.
            Util.setFontSize(
            		this,
            		new int[]{
            				R.id.edit_note_title1,
            				R.id.edit_note_title2,
            				R.id.edit_note_folder1,
            				R.id.edit_note_account1,
            				R.id.edit_note_account2,
            				R.id.edit_note_body,
            				R.id.edit_note_folder_hide_button,
            				R.id.edit_note_account_hide_button,
            		});
            
            ArrayAdapter<String> folderSpinnerAdapter;
            Cursor c;
            
            // Set up the folder spinner.
            folderSpinnerAdapter=Util.initSpinner(this, R.id.edit_note_folder2);
            // Titles come from every account, and the TreeSet sorts them and merges a title shared
            // by several accounts into one entry, because saveAndExit looks the folder up by title
            // within each account.
            if (_op==ADD) {
            	// If we're adding a note, then show all folders. 
	            TreeSet<String> folders=new TreeSet<String>();
	            c=_foldersDB.getFoldersByNameNoCase();
	            if (c.moveToFirst()) {
	            	while (!c.isAfterLast()) {
	            		folders.add(Util.cString(c,"title"));
	            		c.moveToNext();
	            	}
	            }
	            c.close();
	            for (String f: folders) folderSpinnerAdapter.add(f);
            }
            else {
            	// If we're editing, then only show the note's folder (if archived),
            	// plus all folders that belong to the account.
            	c=_foldersDB.getFolder(_note.folder_id);
            	// The note's current folder is added here only when it is archived; the loop below
            	// adds every folder whose account_id matches the note's account.
            	if (c.moveToFirst()) {
            		if (Util.cInt(c, "archived")==1)
            			folderSpinnerAdapter.add(Util.cString(c,"title"));
            	}
            	c.close();
            	
            	c=_foldersDB.getFoldersByOrder();
            	if (c.moveToFirst()) {
            		while (!c.isAfterLast()) {
            			if (Util.cLong(c,"account_id")==_note.account_id)
            				folderSpinnerAdapter.add(Util.cString(c,"title"));
            			c.moveToNext();
            		}
            	}
            	c.close();
            }
            // From here the spinner always holds None at position 0, the Add Folder entry at the
            // last position and folder titles in between; the item-selected listener and
            // saveAndExit both depend on this layout.
            folderSpinnerAdapter.insert(Util.getString(R.string.None), 0);
            folderSpinnerAdapter.add(Util.getString(R.string.Add_Folder));
                        
            _title=(EditText) findViewById(R.id.edit_note_title2);
            _folder=(Spinner) findViewById(R.id.edit_note_folder2);
            _account=(Button) findViewById(R.id.edit_note_account2);
            _noteEdit=(EditText) findViewById(R.id.edit_note_body);
            
            _titleContainer = (ViewGroup) findViewById(R.id.edit_note_title_container);
            _folderContainer = (ViewGroup) findViewById(R.id.edit_note_folder_container);
            _accountContainer = (ViewGroup) findViewById(R.id.edit_note_account_container);
            _folderHide = (Button) findViewById(R.id.edit_note_folder_hide_button);
            _accountHide = (Button) findViewById(R.id.edit_note_account_hide_button);
            
            _folder.setPrompt(Util.getString(R.string.Folder));
           
            if (_op==EDIT)
            	_title.setText(_note.title);

            // Fill in the folder. For new notes, it is the folder passed in by the caller.
            // If not defined, then use the app's default folder.
            if (_op==EDIT) {
	            // A folder_id of 0 or less means no folder, so the spinner stays on None at
	            // position 0.
	            if (_note.folder_id>0) {
	            	c=_foldersDB.getFolder(_note.folder_id);
	            	if (c.moveToFirst()) {
	            		Util.setSpinnerSelection(this, R.id.edit_note_folder2, Util.cString(c, "title"));
	            	}
	            	c.close();
	            }	
            }
            else {
            	// Adding a new note.
            	c=null;
            	// The caller's default_folder_id wins, then the app's default_folder setting; with
            	// neither, the spinner stays on None.
            	if (b.containsKey("default_folder_id")) {
            		// If a parent folder was selected, then that is our default.
            		c=_foldersDB.getFolder(b.getLong("default_folder_id"));
            	}
            	else if (Util.settings.contains("default_folder")) {
            		// The app has a default folder designated for new notes
            		c=_foldersDB.getFolder(Util.settings.getLong("default_folder", 0));
            	}
            	if (c!=null) {
            		if (c.moveToFirst())
            			Util.setSpinnerSelection(this, R.id.edit_note_folder2, Util.cString(c, "title"));
            		c.close();
            	}
            }
            
            // Find a default account for an 'Add' operation.
            _selectedAccountIDs=new HashSet<Long>();
            // The caller's default_account_id is tried first, then the default_account setting,
            // then the first row of getAllAccounts. If none gives an account, the set stays empty
            // and saveAndExit refuses to save until one is picked.
            if (_op==ADD) {
            	UTLAccount a=null;
		        if (b.containsKey("default_account_id"))
		        	a=_accountsDB.getAccount(b.getLong("default_account_id"));
		        else if (Util.settings.contains("default_account"))
		        	a=_accountsDB.getAccount(Util.settings.getLong("default_account", 0));
		        else {
		        	// Use the first account found.
		        	c=_accountsDB.getAllAccounts();
		        	if (c.moveToFirst()) a=_accountsDB.getUTLAccount(c);
		        	c.close();
		        }
		        if (a!=null) {
	            	_selectedAccountIDs.add(a._id);
	            	_account.setText(a.name);
	            }
            }
            else {
            	// For an editing operation, the selected account is the current
            	// account for the note (there can only be one account).
            	_selectedAccountIDs.add(_note.account_id);
            }
            
            // Set the note text
            if (_op==EDIT)
            	_noteEdit.setText(_note.note);

            // Captured before any Linkify call so that REMOVE_LINKS can give the body its original
            // movement method back.
            _savedMovementMethod=_noteEdit.getMovementMethod();
  
            // Hide the title, folder and account if editing a note.
            if (_op==EDIT) {
            	// Editing opens straight onto the body; SHOW_TITLE_FOLDER can bring title and
            	// folder back but never the account row, so an existing note keeps its account.
            	_titleContainer.setVisibility(View.GONE);
                _folderContainer.setVisibility(View.GONE);
                _accountContainer.setVisibility(View.GONE);
            }
            else {
            	// When adding, all rows show and only the account hide button is offered, which
            	// hides title, folder and account together.
            	_folderHide.setVisibility(View.GONE);
            }
            
            // If folders are not enabled, then hide the folder line.
            if (!Util.settings.getBoolean("note_folders_enabled", true))
            	_folderContainer.setVisibility(View.GONE);
            
            String title;
            
            // Set the activity's title.
            if (_op==EDIT) {
            	// Example: a note titled Groceries in folder Home gives the Notes string followed
            	// by " / Home / Groceries"; with no folder it is the Notes string followed by " /
            	// Groceries".
            	title = Util.getString(R.string.Notes)+" / ";
            	if (_note.folder_id>0) {
            		c=_foldersDB.getFolder(_note.folder_id);
            		if (c.moveToFirst())
            			title+=Util.cString(c, "title")+" / ";
            		c.close();
            	}
            	title+=_title.getText();
            }
            else 
            	title=Util.getString(R.string.Add_New_Note);
            setTitle(title);
            
            
            // Run the Item Picker in order to select accounts.
            _account.setOnClickListener(new View.OnClickListener() {
            	// ItemPicker receives the current selection plus every account's IDs and names,
            	// and its answer returns to onActivityResult under GET_ACCOUNTS. The same cursor
            	// is read for IDs and then for names before it is closed.
            	public void onClick(View v) {
        	    	// Run the item picker activity.
            		Intent intent = new Intent(EditNote.this, ItemPicker.class);
        	    	Bundle b = new Bundle();
        	    	Iterator<Long> i=_selectedAccountIDs.iterator();
        	    	b.putLongArray("selected_item_ids", 
        					Util.iteratorToLongArray(i,_selectedAccountIDs.size()));
        	    	AccountsDbAdapter db=new AccountsDbAdapter();
        	    	Cursor ca=db.getAllAccounts();
        	    	b.putLongArray("item_ids", Util.cursorToLongArray(ca,"_id"));
        	    	b.putStringArray("item_names", Util.cursorToStringArray(ca,"name"));
        	    	ca.close();
        	    	b.putString("title", Util.getString(R.string.Select_Accounts));
        	    	intent.putExtras(b);
        	    	startActivityForResult(intent, GET_ACCOUNTS);
            	}
            });

            SaveCancelBar saveCancel = new SaveCancelBar(this);
            saveCancel.setSaveHandler(new View.OnClickListener() {
                public void onClick(View v) {
                	saveAndExit();
                }
            });
            
            /**
             * Let the user add a new folder if the last entry in the folder drop-down
             * box (i.e. a special entry) is selected.
             */
            _folder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
     		   public void onItemSelected(
     		            AdapterView<?> parent, View view, int position, long id) {
     		     // Example: None, three folders and Add Folder give a count of 5, so picking
     		     // position 4 opens the dialog. Save inserts the typed name at index 4, which
     		     // pushes Add Folder to 5, then selects index 4, the count minus 2 after the
     		     // insert. Cancel or dismissal returns to None, so the Add Folder entry never
     		     // stays selected. The new name exists only in the adapter until saveAndExit
     		     // creates the folder.
     		     if (position==parent.getCount()-1) {
     		       AlertDialog.Builder alert = new AlertDialog.Builder(EditNote.this);
     		       alert.setTitle(Util.getString(R.string.Add_a_Folder));
     		       alert.setMessage(Util.getString(R.string.Enter_Folder_Name));

     		       // Set an EditText view to get user input 
     		       final EditText input = new EditText(EditNote.this);
     		       input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
     		       // The fixed ID 0 lets the Save handler find this field again through the dialog
     		       // with findViewById(0).
     		       input.setId(0);
     		       alert.setView(input);

     		       alert.setPositiveButton(Util.getString(R.string.Save),
     		     	        new DialogInterface.OnClickListener() {
     		     	          public void onClick(DialogInterface dialog, int which) {
     		     	        	ArrayAdapter<String> adapter=(ArrayAdapter<String>) _folder.getAdapter();
     		     	        	EditText a = (EditText) ((AlertDialog) dialog).findViewById(0);
     		     	        	adapter.insert(a.getText().toString(),adapter.getCount()-1);
     		     	        	_folder.setSelection(adapter.getCount()-2);
     		     	          }
     		     	        });

     		      alert.setNegativeButton(Util.getString(R.string.Cancel),
     		     	        new DialogInterface.OnClickListener() {
     		     	          public void onClick(DialogInterface dialog, int which) {
     		     	        	_folder.setSelection(0);
     		     	          }
     		     	        });
     		     	alert.setOnCancelListener(d -> _folder.setSelection(0));
     		     	alert.show();
     		     	}

     		   }

     		   public void onNothingSelected(AdapterView<?> parent) {	}
            });
            
            // Event handler for folder hide button. 
            _folderHide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	// The title row is hidden along with the folder row.
                	_titleContainer.setVisibility(View.GONE);
                	_folderContainer.setVisibility(View.GONE);
                }
            });
            
            // Event handler for account hide button. 
            _accountHide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	_titleContainer.setVisibility(View.GONE);
                	_folderContainer.setVisibility(View.GONE);
                	_accountContainer.setVisibility(View.GONE);
                }
            });
            
        }
        
    }  // End of onCreate()
	
	/**
	 * Saves changes to the note we're editing (or creates a new note, if we're
	 * starting from scratch). Then exits the EditNote activity.
	 */
	private void saveAndExit() {
        // Verify that the title field is not blank.
        if (_title.getText().length()==0) {
        	Util.popup(this, R.string.Please_enter_a_title);
            return;
        }
        // An account must be selected.
        if (_selectedAccountIDs.size()==0) {
        	Util.popup(this, R.string.Please_select_an_account);
        	return;
        }
        // Bodies longer than 64000 characters are refused; the title and account checks above run
        // first.
        if (_noteEdit.getText().length()>64000) {
        	Util.popup(this, R.string.Note_is_too_long);
        	return;
        }
        
        // One note is written per selected account. An edit starts with only the note's account,
        // and its account row is never shown, so an edit rewrites the one existing row. Any
        // failure returns at once with the activity still open, and notes already written for
        // earlier accounts stay in place.
        Iterator<Long> i=_selectedAccountIDs.iterator();
        while(i.hasNext()) {
        	UTLNote note=new UTLNote();
        	// An edit keeps the loaded note's _id, td_id and sync_date; a new note gets td_id -1.
        	if (_op==EDIT) {
	        	note._id=_note._id;
	        	note.td_id=_note.td_id;
	        }
	        else note.td_id=-1;
	        
	        note.account_id=i.next();
        	// mod_date is stamped on each pass, in milliseconds.
        	note.mod_date=System.currentTimeMillis();
        	if (_op==EDIT)
        		note.sync_date=_note.sync_date;
        	note.title=_title.getText().toString();
        	
        	// Get our folder ID, adding the folder if it doesn't exist yet.
			boolean newFolderAdded=false;  // Set to true if we added a folder. 
			// No syncing on note since the folder is still new.
			TextView tv = (TextView) _folder.getSelectedView();  // Currently selected folder.
			if (tv!=null) {
				String folderName=tv.getText().toString();
				if (!folderName.equals(Util.getString(R.string.None))) {
					// Search for the folder in the DB based on name.
				    Cursor c=_foldersDB.queryFolders("title='"+Util.makeSafeForDatabase(folderName)+"' and account_id="+
					    note.account_id, "title");
					// If this account has no folder with that title, it is created here, whether
					// the name came from the Add Folder dialog or from another account's list; an
					// ID of -1 from addFolder stops the save.
					if (!c.moveToFirst()) {
				        long fid=_foldersDB.addFolder(-1, note.account_id, folderName, false);
				        if (fid == -1) {
				        	Util.popup(this, R.string.Unable_to_add_folder);
				        	c.close();
				        	return;
				        }
					    note.folder_id=fid;	
					    // Because the folder was just created, the sync request below is skipped
					    // for this note.
					    newFolderAdded=true;
					}
					else {
						note.folder_id=Util.cLong(c,"_id");
					}
					c.close();
				}
				else note.folder_id=0;
			}
			else {
				// If there was a problem getting the currently selected folder,
				// then keep whatever folder ID the note already has.
				if (_op==EDIT) note.folder_id=_note.folder_id;
				else note.folder_id=0;
			}
        	
        	note.note=_noteEdit.getText().toString();
        	
        	// modifyNote signals failure with false and addNote with -1; either one shows a popup
        	// and stops the loop.
        	if (_op==EDIT) {
        		if (!_notesDB.modifyNote(note)) {
        			Util.popup(this, R.string.DbModifyFailed);
        			return;
        		}
        	}
        	else if (_notesDB.addNote(note) == -1) {
        		Util.popup(this, R.string.DbInsertFailed);
        		return;
        	}
        	
        	// We'll do syncing if we didn't add a new folder.
			if (!newFolderAdded) {
				// Asks the Synchronizer service to sync this note by _id and account; EDIT and ADD
				// send different operation codes.
				Intent intent = new Intent(this, Synchronizer.class);
				intent.putExtra("command", "sync_item");
				intent.putExtra("item_type", 2);
				intent.putExtra("item_id", note._id);
				intent.putExtra("account_id", note.account_id);
				if (_op==EDIT)
					intent.putExtra("operation", 3);
				else intent.putExtra("operation", 1);
				startService(intent);
			}

	        // finish() only schedules the close, so the loop still writes notes for the remaining
	        // accounts.
	        setResult(RESULT_OK);  // Notifies the caller that changes were saved.
	        
	       	finish();
        }
		
	}
	
	
	/**
	 * Called when a user presses a key. Returns true if we consumed it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back prompts only when ADD has a non-empty title, or when EDIT's title or body differs
		// from the loaded note; a change to only the folder or account closes without asking. Yes
		// runs saveAndExit, which stays open if a check fails, and No returns RESULT_CANCELED.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
    		if (  (_op==ADD && _title.getText().length()>0) ||
    			  (_op==EDIT && !_note.note.equals(_noteEdit.getText().toString())) ||
    			  (_op==EDIT && !_note.title.equals(_title.getText().toString())) ) {
    			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int which) {
        		        switch (which){
        		        case DialogInterface.BUTTON_POSITIVE:
        		        	saveAndExit();
        		            break;
        		        case DialogInterface.BUTTON_NEGATIVE:
        		           setResult(RESULT_CANCELED);
        		           finish();
        		            break;
        		        }
        		    }
        		};

        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setMessage(Util.getString(R.string.Save_changes));
        		builder.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener);
        		builder.setNegativeButton(Util.getString(R.string.No), dialogClickListener);
        		builder.show();
    			return true;
    		}
    		else {
    			return super.onKeyDown(keyCode, event);
    		}
		}
		else return super.onKeyDown(keyCode, event);
	}
	
	@Override
	/**
	 * Handles returns from subordinate activities.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled subactivity leaves the current account selection as it was.
		if (resultCode==RESULT_CANCELED) return;
	  
		Bundle b = new Bundle();
		// With no data intent, the empty bundle makes the containsKey test below false.
		if (data != null) b = data.getExtras();
		UTLAccount a;
	
		switch (requestCode)
		{
		case GET_ACCOUNTS:
			if (resultCode==RESULT_OK && b.containsKey("selected_item_ids")) {
				long[] ids=b.getLongArray("selected_item_ids");
				if (ids.length==0)
					Util.log("ERROR: item picker returned an empty array");
				else {
					// Only the first ID must resolve to an account, or the selection stays as it
					// was. A later ID that doesn't resolve is left out of the label but still
					// stored in the set; for example, IDs {3, 9} with no account 9 give only
					// account 3's name as the label and a set of {3, 9}.
					a=_accountsDB.getAccount(ids[0]);
					if (a==null)
						Util.log("ERROR: Bad account with ID of "+ids[0]+" passed back.");
					else {
						 String s=a.name;
						 for (int i=1; i< ids.length; i++) {
						 	a=_accountsDB.getAccount(ids[i]);
						 	if (a!=null) s+=","+a.name;
						 }
						 
						 _account.setText(s);
						 // The set is replaced rather than merged, so it matches the picker's
						 // result exactly.
						 _selectedAccountIDs.clear();
						 for (int i=0; i<ids.length; i++)
							 _selectedAccountIDs.add(ids[i]);
					}
				}
			}
			
			break;
		}
		
	}
	
	/**
	 * Creates a menu for this activity.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// All four items are always added, so Show and Hide both appear whatever the rows' current
		// visibility.
		super.onCreateOptionsMenu(menu);
		menu.add(0, SHOW_TITLE_FOLDER, 0, R.string.Show_Title_Folder).
			setIcon(R.drawable.eye);
		menu.add(0, HIDE_TITLE_FOLDER, 0, R.string.Hide_Title_Folder).
	        setIcon(R.drawable.block);
		menu.add(0, ADD_LINKS, 0, R.string.Add_Links).
    			setIcon(R.drawable.world);
		menu.add(0, REMOVE_LINKS, 0, R.string.Remove_Links).
	    		setIcon(R.drawable.block);
		return true;
	}
	
	/**
	 * Event handler for menu items.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	    
	    // Shows the title row, and shows the folder row only when note folders are enabled. Adding
	    // also shows the account row with its hide button; editing keeps the account row hidden
	    // and offers the folder hide button instead.
	    case SHOW_TITLE_FOLDER:
	    	_titleContainer.setVisibility(View.VISIBLE);
	    	boolean noteFoldersEnabled=Util.settings.getBoolean("note_folders_enabled", true);
	    	if (noteFoldersEnabled)
            	_folderContainer.setVisibility(View.VISIBLE);
            else _folderContainer.setVisibility(View.GONE);
	    	if (_op==ADD) {
		    	_accountContainer.setVisibility(View.VISIBLE);
		    	_folderHide.setVisibility(View.GONE);
		    	_accountHide.setVisibility(View.VISIBLE);
	    	}
	    	else {
	    		_accountContainer.setVisibility(View.GONE);
	    		if (noteFoldersEnabled)
	    			_folderHide.setVisibility(View.VISIBLE);
	    		else _folderHide.setVisibility(View.GONE);
	    	}
	    	return true;
	    // Hides all three rows, including the account row that EDIT never shows.
	    case HIDE_TITLE_FOLDER:
	    	_titleContainer.setVisibility(View.GONE);
	    	_folderContainer.setVisibility(View.GONE);
	    	_accountContainer.setVisibility(View.GONE);
	    	return true;
	    // Linkify.ALL turns web URLs, email addresses, phone numbers and map addresses in the body
	    // into links.
	    case ADD_LINKS:
	    	Linkify.addLinks(_noteEdit, 
	    			Linkify.ALL);
	    	return true;
	    case REMOVE_LINKS:
	    	// A mask with no link types: existing links are cleared and none are added.
	    	Linkify.addLinks(_noteEdit, 
	    			16);
	    	// Puts back the movement method captured in onCreate once the links are cleared.
	    	_noteEdit.setMovementMethod(_savedMovementMethod);
	    	return true;
	    default:
	    	return super.onMenuItemSelected(featureId, item);
	    }
	}
	
	@Override
    protected void onSaveInstanceState(Bundle b) {
    	// Account IDs are stored next to the saved button label so the two come back together.
    	Util.saveInstanceState(this, _viewIDsToSave, b);
        
        // Save the list of selected account IDs.
        b.putLongArray("account_ids", 
        		Util.iteratorToLongArray(_selectedAccountIDs.iterator(),
        				_selectedAccountIDs.size()));
        
        super.onSaveInstanceState(b);
	}
	
	@Override
    protected void onRestoreInstanceState (Bundle b) {
		Util.restoreInstanceState(this, _viewIDsToSave, b);
		// Only a bundle written by onSaveInstanceState holds account_ids; when it does, the saved
		// IDs replace the defaults that onCreate chose.
		if (b.containsKey("account_ids")) {
			_selectedAccountIDs.clear();
			long[] ids=b.getLongArray("account_ids");
			for (int i=0; i<ids.length; i++)
				_selectedAccountIDs.add(ids[i]);
		}
		
		super.onRestoreInstanceState(b);
	}
	
}
