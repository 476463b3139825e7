/*
 * Collects a folder name and a set of accounts, then inserts one folder row per selected account.
 * _selectedAccountIDs holds the selection: onCreate seeds it with the default account (or the
 * first account by name), the accounts button sends it to ItemPicker, and onActivityResult
 * replaces it with the picked IDs. saveAndExit checks the input, rejects a name already used in
 * any selected account, adds the rows, and asks the Synchronizer to upload each row whose account
 * has sync_service 1.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Screen for creating a folder by name. One folder row is added for each selected account; rows of
 * Toodledo accounts are handed to the Synchronizer.
 */
public class AddFolder extends Activity {

	private EditText _title;
	private Button _accounts;
	/**
	 * Account _ids in the order they were chosen, which is also the order of the names shown on
	 * the accounts button.
	 */
	ArrayList<Long> _selectedAccountIDs;
	
	private FoldersDbAdapter _foldersDB;
	private AccountsDbAdapter _accountsDB;
	
	public static final int GET_ACCOUNTS = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        
        Util.log("Start adding a folder.");
        setContentView(R.layout.add_folder);
        
        _foldersDB = new FoldersDbAdapter();
        _accountsDB = new AccountsDbAdapter();
        
        setTitle(R.string.Add_a_Folder);
        
        Util.setFontSize(this, new int[]{
        	R.id.add_folder_title1,
        	R.id.add_folder_title2,
        	R.id.add_folder_accounts1,
        	R.id.add_folder_accounts2
        });
        
        _title = (EditText)findViewById(R.id.add_folder_title2);
        Util.limitNumChars(_title, Util.MAX_FOLDER_TITLE_LENGTH);
        _accounts = (Button)findViewById(R.id.add_folder_accounts2);
        
        // The default account, else the first account, is preselected.
        _selectedAccountIDs = new ArrayList<Long>();
        UTLAccount acct = null;
        // contains() is checked first because getLong's default 0 would otherwise be looked up as
        // an account; if the stored default account no longer exists, acct stays null and nothing
        // is preselected, without falling back to the first account.
        if (Util.settings.contains("default_account"))
        	acct = _accountsDB.getAccount(Util.settings.getLong("default_account", 0));
        else {
        	Cursor accts = _accountsDB.getAllAccounts();
        	if (accts.moveToFirst())
        		acct = _accountsDB.getUTLAccount(accts);
        	accts.close();
        }
        if (acct != null) {
        	_accounts.setText(acct.name);
        	_selectedAccountIDs.add(acct._id);
        }
        
        SaveCancelBar bar = new SaveCancelBar(this);
        bar.setSaveHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndExit();
			}
		});
        
        _accounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddFolder.this, ItemPicker.class);
                // ItemPicker gets the current selection plus the full account list as an ID array
                // and a name array, both read from the same cursor in the same name order.
                intent.putExtra("selected_item_ids", Util.iteratorToLongArray(
                	_selectedAccountIDs.iterator(), _selectedAccountIDs.size()));
                Cursor cursor = _accountsDB.getAllAccounts();
                intent.putExtra("item_ids", Util.cursorToLongArray(cursor, "_id"));
                intent.putExtra("item_names", Util.cursorToStringArray(cursor, "name"));
                cursor.close();
                intent.putExtra("title", Util.getString(R.string.Select_Accounts));
                startActivityForResult(intent, GET_ACCOUNTS);
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if (requestCode != GET_ACCOUNTS || resultCode != RESULT_OK || data == null)
    		return;
    	long[] acct_ids = data.getLongArrayExtra("selected_item_ids");
    	// An empty pick keeps the earlier selection, so the selection is never emptied here.
    	if (acct_ids == null || acct_ids.length == 0)
    		return;
    	
    	String text = "";
    	_selectedAccountIDs.clear();
    	for (long id : acct_ids) {
    		// IDs of accounts deleted meanwhile are dropped; picking accounts 3 and 7 when 7 is
    		// gone leaves [3], and the button shows only that account's name.
    		UTLAccount acct = _accountsDB.getAccount(id);
    		if (acct == null)
    			continue;
    		// Names are joined with a comma and no space, e.g. "Home,Work".
    		text = text.length() == 0 ? acct.name : text + "," + acct.name;
    		_selectedAccountIDs.add(id);
    	}
    	_accounts.setText(text);
    }
    
    private void saveAndExit() {
    	String name = _title.getText().toString().trim();
    	if (name.length() == 0) {
    		Util.popup(this, R.string.Please_enter_a_name);
    		return;
    	}
    	if (_selectedAccountIDs.size() == 0) {
    		Util.popup(this, R.string.Please_select_an_account);
    		return;
    	}
    	
    	// A folder with the same name (any case) in one of the selected accounts blocks the save.
    	Cursor c = _foldersDB.queryFolders(null, null);
    	// Places the cursor before the first row, so moveToNext visits every folder of every
    	// account.
    	c.moveToPosition(-1);
    	while (c.moveToNext()) {
    		// contains boxes the long into a Long, which equals a stored ID by value; the title
    		// match ignores case, so "Work" blocks "work".
    		if (_selectedAccountIDs.contains(Util.cLong(c, "account_id")) &&
    			Util.cString(c, "title").equalsIgnoreCase(name)) {
    			c.close();
    			Util.popup(this, R.string.Name_already_exists);
    			return;
    		}
    	}
    	c.close();
    	
    	// Rows are added one account at a time; if an insert fails, the rows already added for
    	// earlier accounts remain and the screen stays open.
    	for (long id : _selectedAccountIDs) {
    		long folder_id = _foldersDB.addFolder(-1, id, name, false);
    		if (folder_id == -1) {
    			Util.popup(this, R.string.DbInsertFailed);
    			Util.log("Unable to add folder to DB in AddFolder.java.");
    			return;
    		}
    		UTLAccount acct = _accountsDB.getAccount(id);
    		if (acct != null && acct.sync_service == 1) {
    			Intent syncIntent = new Intent(this, Synchronizer.class);
    			syncIntent.putExtra("command", "sync_item");
    			// operation 1 is the same value EditLocation sends for a newly added item.
    			syncIntent.putExtra("item_type", 3);
    			syncIntent.putExtra("item_id", folder_id);
    			syncIntent.putExtra("account_id", id);
    			syncIntent.putExtra("operation", 1);
    			startService(syncIntent);
    		}
    	}
    	setResult(RESULT_OK);
    	finish();
    }
}
