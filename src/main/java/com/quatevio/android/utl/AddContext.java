/*
 * Collects a context name and one or more accounts on a form, then saves one context row per
 * chosen account and starts the Synchronizer service for each new row. onCreate preselects an
 * account, taken from the "default_account" setting or else the first stored account. The accounts
 * button opens ItemPicker with the current selection, and onActivityResult replaces that selection
 * with what the picker returns. _selectedAccountIDs is the state shared by these steps, and
 * saveAndExit reads it. Saving is refused on an empty name, an empty selection, or a
 * case-insensitive title match in any selected account.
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
import java.util.Iterator;

public class AddContext extends Activity {

	private EditText _title;
	private Button _accounts;
	/**
	 * Accounts the new context will be added to. It is set in onCreate, replaced in
	 * onActivityResult, and read both when the picker opens and on save.
	 */
	ArrayList<Long> _selectedAccountIDs;
	
	private ContextsDbAdapter _contextsDB;
	private AccountsDbAdapter _accountsDB;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The following calls do onCreate processing common to all UTL activities
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        
        Util.logger.log("Start adding a context.");
        setContentView(R.layout.add_context);
        
        _contextsDB = new ContextsDbAdapter();
        
        setTitle(R.string.Add_a_Context);
        
        Util.setFontSize(this, new int[]{
        	R.id.add_context_title1,
        	R.id.add_context_title2,
        	R.id.add_context_accounts1,
        	R.id.add_context_accounts2
        });
        
        _title = (EditText)findViewById(R.id.add_context_title2);
        _accounts = (Button)findViewById(R.id.add_context_accounts2);
        
        // Set the context to the default account, if there is one.
        _selectedAccountIDs = new ArrayList<Long>();
        _accountsDB = new AccountsDbAdapter();
        // Only the setting's presence picks the branch. If the setting exists but names no stored
        // account, the selection stays empty and the first account is not used, so saving asks for
        // an account.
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
        	// On an empty accounts table moveToFirst is false, so the selection stays empty and
        	// the button keeps its layout text.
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
                Intent intent = new Intent(AddContext.this,ItemPicker.class);
                Iterator<Long> iterator = _selectedAccountIDs.iterator();
                // The current selection is sent so the picker can mark it. The full list follows
                // as ID and name arrays, both read from the same cursor.
                long[] selected_ids = Util.iteratorToLongArray(iterator,_selectedAccountIDs.size());
                intent.putExtra("selected_item_ids", selected_ids);
                AccountsDbAdapter adapter = new AccountsDbAdapter();
                Cursor cursor = adapter.getAllAccounts();
                long[] ids = Util.cursorToLongArray(cursor,"_id");
                intent.putExtra("item_ids", ids);
                String[] names = Util.cursorToStringArray(cursor, "name");
                // Closed only after both arrays have been read from it.
                cursor.close();
                intent.putExtra("item_names", names);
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
    		// Make sure there isn't another context with the same name and one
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
    		Cursor cursor = _contextsDB.queryContexts(selector, null);
    		// A single matching row in any selected account blocks the save before anything is
    		// inserted.
    		if (cursor.moveToFirst()) {
    			// A conflicting name has been found.
    			Util.popup(this, R.string.Name_already_exists);
    			cursor.close();
    			return;
    		}
    		
    		cursor.close();
    		
    		// Add the context
    		  		
        	iterator = _selectedAccountIDs.iterator();
        	while(iterator.hasNext()) {
        	    long id = iterator.next();
        	    
        	    long context_id = _contextsDB.addContext(-1, id, name);
        	    // -1 marks a failed insert. Contexts already added for earlier accounts in this
        	    // loop stay, their syncs are already started, and the screen stays open.
        	    if (context_id == -1) {
        	        Util.popup(this, R.string.DbInsertFailed);
        	        Util.log("Unable to add context to DB in AddContext.java.");
        	        return;
        	    }
        	    else {
        	        // Perform a synchronization
                    Intent syncIntent = new Intent(AddContext.this,Synchronizer.class);
                    // One sync request per inserted context, carrying the new row ID and its
                    // account. The item type and operation codes are passed as written.
                    syncIntent.putExtra("command", "sync_item");
                    syncIntent.putExtra("item_type", 4);
                    syncIntent.putExtra("item_id", context_id);
                    syncIntent.putExtra("account_id", id);
                    syncIntent.putExtra("operation", 1);
                    startService(syncIntent);
        	    }
        	}
        	
        	// Reached only after every selected account got a row.
        	this.setResult(RESULT_OK);
        	this.finish();
    	}
    }
}
