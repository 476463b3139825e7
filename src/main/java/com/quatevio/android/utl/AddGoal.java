/*
 * Collects a goal name, a level and one or more accounts on a form, then saves one goal row per
 * chosen account and starts the Synchronizer service for each new row. onCreate fills the level
 * spinner from goal_levels with the third entry selected. It preselects an account from the
 * "default_account" setting, or else the first stored account. The accounts button opens
 * ItemPicker, and onActivityResult replaces _selectedAccountIDs, the selection that saveAndExit
 * later reads. Saving is refused on an empty name, an empty selection, or a case-insensitive title
 * match in any selected account.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;

public class AddGoal extends Activity {

	private EditText _title;
	private Button _accounts;
	/**
	 * Its selected position, not its text, is what saveAndExit passes to addGoal as the level.
	 */
	private Spinner _level;
	/**
	 * Accounts the new goal will be added to. It is set in onCreate, replaced in onActivityResult,
	 * and read both when the picker opens and on save.
	 */
	ArrayList<Long> _selectedAccountIDs;
	
	private GoalsDbAdapter _goalsDB;
	private AccountsDbAdapter _accountsDB;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The following calls do onCreate processing common to all UTL activities
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        
        Util.logger.log("Start adding a goal.");
        setContentView(R.layout.add_goal);
        
        _goalsDB = new GoalsDbAdapter();
        
        setTitle(R.string.Add_a_Goal);
        
        Util.setFontSize(this, new int[]{
        	R.id.add_goal_title1,
        	R.id.add_goal_title2,
        	R.id.add_goal_level1,
        	R.id.add_goal_help,
        	R.id.add_goal_accounts1,
        	R.id.add_goal_accounts2
        });
        
        Util.initSpinner(this, R.id.add_goal_level_spinner, R.array.goal_levels);

        _title = (EditText)findViewById(R.id.add_goal_title2);
        _accounts = (Button)findViewById(R.id.add_goal_accounts2);
        _level = (Spinner)findViewById(R.id.add_goal_level_spinner);
        // Position 2 is the third entry of goal_levels; it is the level used unless the user
        // changes it.
        _level.setSelection(2);
        
        // Set the goal to the default account, if there is one.
        _selectedAccountIDs = new ArrayList<Long>();
        _accountsDB = new AccountsDbAdapter();
        // Only the setting's presence picks the branch. If the setting exists but names no stored
        // account, the selection stays empty and the first account is not used.
        if (Util.settings.contains("default_account")) {
    		UTLAccount acct = _accountsDB.getAccount(Util.settings.getLong("default_account", 0));
    		if (acct != null) {
    			_accounts.setText(acct.name);
    			_selectedAccountIDs.add(acct._id);
    		}
    	}
        else {
        	// Otherwise, use the first account, if there is any.
        	Cursor accts = _accountsDB.getAllAccounts();
        	// On an empty accounts table moveToFirst is false, leaving the selection empty and the
        	// button label unchanged.
        	if(accts.moveToFirst()) {
        		UTLAccount acct = _accountsDB.getUTLAccount(accts);
        		_accounts.setText(acct.name);
        		_selectedAccountIDs.add(acct._id);
        	}
        	accts.close();
        }
        
        SaveCancelBar bar = new SaveCancelBar(this);
        bar.setSaveHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndExit();
			}
		});
        
        // Set up handlers for the Accounts touch button
        _accounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddGoal.this,ItemPicker.class);
                Iterator<Long> iterator = _selectedAccountIDs.iterator();
                // The current selection is sent so the picker can mark it. IDs and names follow as
                // two arrays read from the same cursor, and the cursor is closed only after both
                // reads.
                long[] selected_ids = Util.iteratorToLongArray(iterator,_selectedAccountIDs.size());
                intent.putExtra("selected_item_ids", selected_ids);
                AccountsDbAdapter adapter = new AccountsDbAdapter();
                Cursor cursor = adapter.getAllAccounts();
                long[] ids = Util.cursorToLongArray(cursor,"_id");
                intent.putExtra("item_ids", ids);
                String[] names = Util.cursorToStringArray(cursor, "name");
                intent.putExtra("item_names", names);
                cursor.close();
                intent.putExtra("title", Util.getString(R.string.Select_Accounts));
                
                startActivityForResult(intent,GET_ACCOUNTS);
            }
        });
    }
    
	/**
	 * Request code that onActivityResult matches to handle the picker's reply.
	 */
	public static final int GET_ACCOUNTS = 1;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// Don't do anything if we were canceled.
    	if (resultCode == Activity.RESULT_CANCELED)
    		return;
    	
    	// Starting from an empty Bundle lets a null result Intent reach the switch without a null
    	// dereference.
    	Bundle extras = new Bundle();
    	if (data != null)
    		extras = data.getExtras();
    	
    	switch (requestCode) {
    	case GET_ACCOUNTS:
    		if (resultCode == RESULT_OK &&
    			extras.containsKey("selected_item_ids")) {
    			
    			long[] acct_ids = extras.getLongArray("selected_item_ids");
    			// An empty reply leaves the old label and selection in place.
    			if (acct_ids.length == 0) {
    				Util.log("ERROR: item picker returned an empty array");
    				break;
    			}
    			
    			// The first ID must resolve to an account, or nothing changes. Later IDs that
    			// don't resolve are left out of the label but still stored: if only 3 of the IDs 3
    			// and 7 exists, the label shows its name alone and the selection becomes [3, 7].
    			UTLAccount acct = _accountsDB.getAccount(acct_ids[0]);
    			if (acct == null) {
    				Util.log("ERROR: Bad account with ID of "+acct_ids[0]+" passed back.");
    				break;
    			}
    			
    			String text = acct.name;
    			for (int i = 1; i<acct_ids.length; i++) {
    				acct = _accountsDB.getAccount(acct_ids[i]);
    				if (acct != null)
    					text = text+","+acct.name;
    			}

    			_accounts.setText(text);
    			// The whole selection is replaced, not merged, so accounts the user unchecked drop
    			// out.
    			_selectedAccountIDs.clear();
    			for (int i=0; i<acct_ids.length; i++) {
    				_selectedAccountIDs.add(acct_ids[i]);
    			}
			}
        	break;
    	}
    }
    
    private void saveAndExit() {
    	String name = _title.getText().toString().trim();
    	if (name.length() == 0)
    		Util.popup(this, R.string.Please_enter_a_name);
    	else if (_selectedAccountIDs.size() == 0)
    		Util.popup(this, R.string.Please_select_an_account);
    	else {
    		// Make sure there isn't another goal with the same name and one
    		// of the selected accounts.
			String selector = "lower(title)='"+
								Util.makeSafeForDatabase(name.toLowerCase())+"'"+
								" and account_id in (";
			// Appends the IDs separated by commas, with count marking the first one. For a name
			// "Work" that needs no escaping and accounts 2 and 5, the selector ends
			// "lower(title)='work' and account_id in (2,5)".
			Iterator<Long> iterator = _selectedAccountIDs.iterator();
			int count = 0;
        	while(iterator.hasNext()) {
        		long id = iterator.next();
        		if (count > 0) {
        			selector = selector + ","+id;
        		}
        		else {
        			selector = selector + id;
        		}
        		count++;
        	}
        	selector = selector + ")";
        	
    		Cursor cursor = _goalsDB.queryGoals(selector, null);
    		// A single matching goal in any selected account blocks the save before anything is
    		// inserted.
    		if (cursor.moveToFirst()) {
    			// A conflicting name has been found.
    			Util.popup(this, R.string.Name_already_exists);
    			cursor.close();
    			return;
    		}
    		
    		cursor.close();
    		
    		// Add the goal      		
        	iterator = _selectedAccountIDs.iterator();
        	while(iterator.hasNext()) {
        		long id = iterator.next();
        		
        		// Each account gets a goal with the same name and the spinner's current level.
        		long goal_id = _goalsDB.addGoal(-1, id, name, false, 0, _level.getSelectedItemPosition());
        		// -1 marks a failed insert. Goals already added for earlier accounts in this loop
        		// stay, their syncs are already started, and the screen stays open.
        		if (goal_id == -1) {
                    Util.popup(this, R.string.DbInsertFailed);
                    Util.log("Unable to add goal to DB in AddGoal.java.");
                    return;
        		}
        		else {
        	        // Perform a synchronization
                    Intent syncIntent = new Intent(AddGoal.this,Synchronizer.class);
                    // One sync request per inserted goal, carrying the new row ID and its account.
                    // The item type and operation codes are passed as written.
                    syncIntent.putExtra("command", "sync_item");
                    syncIntent.putExtra("item_type", 5);
                    syncIntent.putExtra("item_id", goal_id);
                    syncIntent.putExtra("account_id", id);
                    syncIntent.putExtra("operation", 1);
                    startService(syncIntent);
        		}
        		
        	}
        	
        	// Reached only after every selected account got a goal row.
        	this.setResult(RESULT_OK);
        	this.finish();
    	}
    }
}
