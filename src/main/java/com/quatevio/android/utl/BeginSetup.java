/*
 * Asks for an account name and one of three setup routes, then passes the name and the chosen
 * Toodledo status to the next screen. All three buttons share the Choice listener, which differs
 * only in the status it carries. The no-sync route goes straight to AccountSetupResult; the two
 * Toodledo routes go through ToodledoLoginInfo in setup mode with an initial sync.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/** First-run / new-account choice: an account without sync, or one linked to an existing or a
 *  new Toodledo account. */
public class BeginSetup extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Starting BeginSetup");
		setContentView(R.layout.begin_setup);
		setTitle(R.string.Account_Setup);
		Util.setFontSize(this, new int[] {R.id.begin_setup_intro, R.id.begin_setup_name_txt,
			R.id.begin_setup_name, R.id.begin_setup_no_sync, R.id.begin_setup_existing_td,
			R.id.begin_setup_new_td});
		findViewById(R.id.begin_setup_no_sync).setOnClickListener(new Choice(AccountSetupResult.NONE));
		findViewById(R.id.begin_setup_existing_td).setOnClickListener(new Choice(AccountSetupResult.EXISTING_ACCOUNT));
		findViewById(R.id.begin_setup_new_td).setOnClickListener(new Choice(AccountSetupResult.NEW_ACCOUNT));
	}

	/** A button that starts the setup with the given Toodledo status. */
	private class Choice implements View.OnClickListener {
		private int _tdStatus;

		Choice(int tdStatus) {
			_tdStatus = tdStatus;
		}

		public void onClick(View v) {
			// The name is read when the button is tapped, so the current text is used, and a blank
			// or all-space name stops the setup here.
			String name = ((EditText) findViewById(R.id.begin_setup_name)).getText().toString().trim();
			if (name.length() == 0) {
				Util.popup(BeginSetup.this, R.string.Account_Name_Required);
				return;
			}
			Intent i;
			if (_tdStatus == AccountSetupResult.NONE) {
				// AccountSetupResult creates an unsynced account only in sync mode NONE.
				i = new Intent(BeginSetup.this, AccountSetupResult.class);
				i.putExtra("sync_mode", AccountSetupResult.NONE);
			} else {
				i = new Intent(BeginSetup.this, ToodledoLoginInfo.class);
				i.putExtra("mode", ToodledoLoginInfo.ACCOUNT_SETUP);
				i.putExtra("sync_mode", ToodledoLoginInfo.INITIAL_SYNC);
			}
			// Both routes receive the status and the trimmed name; this screen stores nothing
			// itself.
			i.putExtra("td_status", _tdStatus);
			i.putExtra("account_name", name);
			startActivity(i);
		}
	}
}
