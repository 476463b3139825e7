package com.quatevio.android.utl;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

// Lists Accounts for editing.

public class AccountList extends ListActivity {

	/**
	 * The cursor _c is opened again on every refreshData(); startManagingCursor ties each one to
	 * this activity's lifecycle.
	 */
	private AccountsDbAdapter _accountsDB;
	private Cursor _c;
	private ViewGroup _headerRow;
	
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	
		Util.appInit(this);
        Util.log("Launched Account Prefs List");
        
        Util.setTheme(this);
		setContentView(R.layout.account_list);

		_accountsDB = new AccountsDbAdapter();
		
		this.setTitle(Util.getString(R.string.Accounts));
		
		// Inflate the header row and add it to the list.
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_headerRow = (ViewGroup) inflater.inflate(R.layout.account_list_item, null);
        ViewGroup vg = (ViewGroup) findViewById(R.id.account_list_container);
        // Assumes the ListView is the first child of the container layout.
        ListView listView = (ListView) vg.getChildAt(0);
        // The header is added here, before refreshData() sets the adapter; older ListView versions
        // reject addHeaderView after setAdapter.
        listView.addHeaderView(_headerRow);
        
        // Add text to the header row
        TextView name = (TextView) _headerRow.getChildAt(0);
        name.setText(R.string.Create_New_Account);
        Util.setFontSize(name);
           
        // Get and show data
        refreshData();
        
        // Clicking the header row will start a new Account setup.
        _headerRow.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(AccountList.this, BeginSetup.class);
				startActivity(i);
			}
		});

		// Create a CommandBar
		CommandBar cb = new CommandBar(this);
		cb.addPrefsScreenButtons();
    }
    
    
    // This will refresh the data in the list shown to the user.
    private void refreshData() {
		if (_c != null) { stopManagingCursor(_c); _c.close(); }
		_c = _accountsDB.getAllAccounts();
		// Rewinds to before the first row so the adapter starts from the beginning.
		_c.moveToPosition(-1);
		startManagingCursor(_c);
		
		/* I will create an array with a single string (_id), just to make the CursorAdapter happy.
		 * In reality, I'll be getting the account name. */
		String from[] = {"_id"};
		int to[] = {R.id.account_list_item_container};
		SimpleCursorAdapter shAdapter = new SimpleCursorAdapter(this, R.layout.account_list_item,
				_c, from, to);
		
		shAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				ViewGroup vg = (ViewGroup) view;
				final TextView name = (TextView) vg.getChildAt(0);
				
				// We'll stuff the _id in here so we know which record was clicked.
				vg.setContentDescription((new Long(Util.cLong(c, "_id"))).toString());
				
				// Insert the Account name into the row.
				name.setText(Util.cString(c, "name"));
				
				// Set font size if needed
				if (name.getContentDescription()==null || name.getContentDescription().length()==0) {
					// The "x" marks this TextView as already resized, so recycled rows are not
					// passed through setFontSize again.
					Util.setFontSize(name);
					name.setContentDescription("x");
				}
				
				// When a row is clicked, we go to a page listing the Account operations.
				vg.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The row's content description holds the account _id written by
						// setViewValue above.
						long accountID = Long.parseLong(v.getContentDescription().toString());
						Intent i = new Intent(AccountList.this, AccountOps.class);
						i.putExtra("account_id", accountID);
						startActivity(i);
					}
				});
				
				// True tells the adapter this binder filled the row, so it does not write the _id
				// text itself.
				return true;
			}
		});
		setListAdapter(shAdapter);
    }
    
    
    public void onResume() {
    	super.onResume();
    	// Re-queries so accounts added or changed on other screens show up when returning here.
    	refreshData();
    }
}
