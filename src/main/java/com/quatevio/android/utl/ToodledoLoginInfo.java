/*
 * Collects a Toodledo email and password from two text fields and, depending on the mode in the
 * launching intent, either returns them to the caller or forwards them with setup details to
 * AccountSetupResult. onCreate reads and checks the intent extras and stores the mode, status,
 * sync mode and account name or ID in fields. The click handlers read those fields later. In setup
 * mode a progress dialog is shown before the next activity starts, and onResume dismisses it when
 * the user comes back here.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/** This activity is responsible for gathering the Toodledo email/password, either for
 *  account setup or for modifying the credentials of an existing account.
 */
public class ToodledoLoginInfo extends Activity {
    /**
     * Gives the anonymous click listeners a reference to this activity for finding views and
     * showing popups; it is set in onCreate before the listeners are attached.
     */
    private ToodledoLoginInfo myself;
    /**
     * Set from the "mode" extra as ACCOUNT_SETUP or ACCOUNT_MODIFY; decides whether Done returns a
     * result or starts AccountSetupResult.
     */
    private int _mode;
    private int _tdStatus;
    /**
     * Only filled in setup mode; MERGE means an account ID was supplied, and any other value means
     * an account name was.
     */
    private int _syncMode;
    private String _accountName;
    private long _accountID;
    /**
     * Stays null until Done is pressed in setup mode, which is why onResume checks for null.
     */
    private ProgressDialog _verifyDialog;

    // Mode constants
    public static final int ACCOUNT_SETUP = 0;
    public static final int ACCOUNT_MODIFY = 1;

    // Toodledo status constants:
    public static final int NEW_ACCOUNT = 2;
    public static final int EXISTING_ACCOUNT = 3;

    // Sync mode constants:
    public static final int INITIAL_SYNC = 4;
    public static final int MERGE = 5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        setContentView(R.layout.toodledo_login_info);
        setTitle(Util.getString(R.string.Account_Setup));

        // getExtras returns null when the intent carries no extras, and that case ends the
        // activity below.
        Bundle extras = getIntent().getExtras();

        // At a minimum, the bundle must contain the mode.
        if (extras == null) {
            Util.log("Null Bundle passed into ToodeldoLoginInfo.onCreate()");
            finish();
        } else if (!extras.containsKey("mode")) {
            Util.log("Missing mode on ToodledoLoginInfo.onCreate().");
            // After finish no listeners are attached, so the activity closes without taking input.
            finish();
        } else {
            _mode = extras.getInt("mode");
            Util.log("Starting ToodledoLoginInfo activity.  Mode="+_mode);
            if (_mode == ACCOUNT_SETUP) {
                // Setup mode needs both td_status and sync_mode. account_id and account_name are
                // read without a check, so a missing one gives 0 or null.
                if (!extras.containsKey("td_status") || !extras.containsKey("sync_mode")) {
                    Util.log("Missing a required field in ToodledoLoginInfo.onCreate().");
                    finish();
                    return;
                }
                _tdStatus = extras.getInt("td_status");
                _syncMode = extras.getInt("sync_mode");
                // Save a reference to the account ID or name as appropriate.
                if (_syncMode == MERGE) {
                    _accountID = extras.getLong("account_id");
                }
                else {
                    _accountName = extras.getString("account_name");
                }

                // Do some initialization based on the TD status:
                if (_tdStatus == NEW_ACCOUNT) {
                    // Modify the prompt.
                    TextView tv = (TextView) findViewById(R.id.td_login_intro);
                    tv.setText(R.string.Enter_email_choose_password);
                }
            }  // End onCreate for ACCOUNT_SETUP mode

            Util.setFontSize(this, new int[]{R.id.td_login_intro, R.id.td_login_email1,
                    R.id.td_login_email2, R.id.td_login_password1, R.id.td_login_password2,
                    R.id.td_login_done, R.id.td_login_cancel});

            // Create the handler routines:
            myself = this;
            // All three branches set RESULT_CANCELED and finish, so Cancel acts the same in every
            // mode.
            findViewById(R.id.td_login_cancel).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Util.log("Canceled ToodledoLoginInfo Activity.");
                    if (_mode == ACCOUNT_MODIFY) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    else if(_syncMode == MERGE) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            });
            findViewById(R.id.td_login_done).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only the fields with ids ending in 2 are read for the email and password; an
                    // empty one shows a popup and keeps the activity open.
                    TextView email = (TextView)myself.findViewById(R.id.td_login_email2);
                    if (email.getText().length()==0) {
                        Util.popup(myself, R.string.An_email_must_be_specified);
                    }
                    else {
                        TextView password = (TextView)myself.findViewById(R.id.td_login_password2);
                        if (password.getText().length()==0) {
                            Util.popup(myself, R.string.A_password_must_be_specified);
                        }
                        else {

                            // Go to a different activity depending on how we got here.
                            Util.log("Finished ToodledoLoginInfo Activity.");
                            // Modify mode hands the credentials back to the caller as the result
                            // instead of verifying them here.
                            if (_mode == ACCOUNT_MODIFY) {
                                Intent i = new Intent();
                                Bundle b = new Bundle();
                                b.putString("td_email", email.getText().toString());
                                b.putString("td_password", password.getText().toString());
                                i.putExtras(b);
                                setResult(RESULT_OK, i);
                                finish();
                            }
                            else {

                                // This is the account setup mode
                                _verifyDialog = ProgressDialog.show(ToodledoLoginInfo.this, null,
                                        Util.getString(R.string.Verifying_Username_Password), false);
                                Intent i = new Intent(myself, AccountSetupResult.class);
                                // We need to pass on the TD status
                                if (_tdStatus == EXISTING_ACCOUNT) {
                                    i.putExtra("td_status", EXISTING_ACCOUNT);
                                }
                                else {
                                    i.putExtra("td_status", NEW_ACCOUNT);
                                }

                                // Pass on either the account name or ID
                                if (_syncMode==INITIAL_SYNC) {
                                    i.putExtra("sync_mode", INITIAL_SYNC);
                                    i.putExtra("account_name", _accountName);
                                }
                                else {
                                    i.putExtra("sync_mode", MERGE);
                                    i.putExtra("account_id", _accountID);
                                }
                                i.putExtra("td_email", email.getText().toString());
                                i.putExtra("td_password", password.getText().toString());
                                // Started with startActivity, not for a result, so this activity
                                // stays on the stack and sets no result of its own.
                                startActivity(i);
                            }
                        }
                    }
                }
            });

        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs on the first start, when no dialog exists yet; the isShowing check
        // avoids dismissing a dialog that is already closed.
        if (_verifyDialog != null && _verifyDialog.isShowing()) {
            _verifyDialog.dismiss();
        }
    }

}
