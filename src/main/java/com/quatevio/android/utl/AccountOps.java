/*
 * Shows one account's name and, depending on its sync_service, either the two buttons that link an
 * unsynced account (0) to an existing or a new Toodledo account, or the button that changes a
 * synced account's (1) login. Linking starts ToodledoLoginInfo in setup mode without waiting for a
 * result. Changing the login starts it for a result, and onActivityResult writes the returned
 * email and password back to the account row. onResume re-reads the account every time, so the
 * buttons follow whatever the linking screens stored, and the screen closes once the account is
 * gone.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** The operations on one account (extra "account_id" long): link an unsynced account to
 *  Toodledo, or change the Toodledo login of a synced one. */
public class AccountOps extends Activity {

	private static final int CHANGE_LOGIN = 1;  // Request code for ToodledoLoginInfo.
	private AccountsDbAdapter _db;
	private long _accountID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Starting AccountOps");
		setContentView(R.layout.account_ops);
		setTitle(R.string.Accounts);
		Util.setFontSize(this, new int[] {R.id.account_ops_name, R.id.account_ops_link_existing,
			R.id.account_ops_link_new, R.id.account_ops_change_login});
		_db = new AccountsDbAdapter();
		// Without the extra the ID is 0, which is looked up like any other ID; if no account has
		// it, onResume closes the screen.
		_accountID = getIntent().getLongExtra("account_id", 0);

		findViewById(R.id.account_ops_link_existing).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				link(ToodledoLoginInfo.EXISTING_ACCOUNT);
			}
		});
		findViewById(R.id.account_ops_link_new).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				link(ToodledoLoginInfo.NEW_ACCOUNT);
			}
		});
		findViewById(R.id.account_ops_change_login).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(AccountOps.this, ToodledoLoginInfo.class);
				i.putExtra("mode", ToodledoLoginInfo.ACCOUNT_MODIFY);
				startActivityForResult(i, CHANGE_LOGIN);
			}
		});
		new CommandBar(this).addPrefsScreenButtons();
	}

	/** Links this unsynced account to an existing or a new Toodledo account. */
	private void link(int tdStatus) {
		Intent i = new Intent(this, ToodledoLoginInfo.class);
		i.putExtra("mode", ToodledoLoginInfo.ACCOUNT_SETUP);
		i.putExtra("td_status", tdStatus);
		i.putExtra("sync_mode", ToodledoLoginInfo.MERGE);
		i.putExtra("account_id", _accountID);
		startActivity(i);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Read again on each resume rather than once in onCreate, because a linking screen started
		// from here may have changed sync_service meanwhile.
		UTLAccount a = _db.getAccount(_accountID);
		if (a == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.account_ops_name)).setText(a.name);
		// sync_service 0 shows both link buttons, 1 shows only the change-login button, and any
		// other value hides all three.
		int link = a.sync_service == 0 ? View.VISIBLE : View.GONE;
		findViewById(R.id.account_ops_link_existing).setVisibility(link);
		findViewById(R.id.account_ops_link_new).setVisibility(link);
		findViewById(R.id.account_ops_change_login).setVisibility(a.sync_service == 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for another request, a cancel, a missing result Intent or an account deleted
		// meanwhile changes nothing.
		UTLAccount a = _db.getAccount(_accountID);
		if (requestCode != CHANGE_LOGIN || resultCode != RESULT_OK || data == null || a == null)
			return;
		a.td_email = data.getStringExtra("td_email");
		a.td_password = data.getStringExtra("td_password");
		// The old sign-in key belongs to the old login; the next sync signs in again.
		a.current_key = "";
		a.current_token = "";
		a.token_expiry = 0;
		// A false return means no row with this _id was updated.
		if (!_db.modifyAccount(a))
			Util.popup(this, R.string.DbModifyFailed);
	}
}
