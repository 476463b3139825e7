package com.quatevio.android.utl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Final step of account setup. It creates a local account, creates or verifies a Toodledo account,
 * or links one to an existing local account. It then starts a full sync and shows its progress
 * through the bound Synchronizer service.
 */
public class AccountSetupResult extends Activity {
	
	/**
	 * NONE, NEW_ACCOUNT and EXISTING_ACCOUNT are used as td_status values; NONE, INITIAL_SYNC and
	 * MERGE as sync_mode values.
	 */
	public static final int NONE = 1;  // When no synchronization will be taking place.
	public static final int NEW_ACCOUNT = 2;  // When a brand new Toodledo account will be created. 
	public static final int EXISTING_ACCOUNT = 3;  // When we're using an existing Toodledo account.
	public static final int INITIAL_SYNC = 4; // When a new Toodledo or local account is being created
	public static final int MERGE = 5;  // When linking an existing local Account to a Toodledo Account
	
	private int tdStatus;
	private int syncMode;
	private UTLAccount existingAccount;	
	private AccountSetupResult myself;
	private String accountName; // Used when syncMode is not MERGE
	private String tdEmail;  // Used when tdStatus is NEW_ACCOUNT or EXISTING_ACCOUNT
	private String tdPassword; // Used when tdStatus is NEW_ACCOUNT or EXISTING_ACCOUNT
	private AccountsDbAdapter db;

	// The following are used during synchronization. 
	private TextView _syncProgressMsg;
	private ProgressBar _progressBar;
	private LinearLayout _syncContainer;

	
    /**
     * Each invalid or missing extra ends the activity before any account is written.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Util.appInit(this);
		Util.setTheme(this);
		setContentView(R.layout.account_setup_result);
		setTitle(Util.getString(R.string.Account_Setup));
		
		// Check parameters
		Bundle extras = getIntent().getExtras();
		if (extras==null) {
			Util.log("Null Bundle passed into AccountSetupResult.onCreate()");
			finish();
			return;
		}
		// Both extras are required for every mode; the other extras needed depend on these two
		// values.
		if ( !extras.containsKey("td_status") || !extras.containsKey("sync_mode")) {
			Util.log("Missing td_status or sync_mode in AccountSetupResult.onCreate()");
			finish();
			return;
		}
		tdStatus = extras.getInt("td_status");
		syncMode = extras.getInt("sync_mode");
		
		Util.log("Starting AccountSetupResult. tdStatus=" + tdStatus + " syncMode=" + syncMode);
		
		// If we're creating a new Toodledo account or authenticating against an existing account,
		// we should have the following:
		if (tdStatus==NEW_ACCOUNT || tdStatus==EXISTING_ACCOUNT) {
			if ( !extras.containsKey("td_email") || !extras.containsKey("td_password")) {
				Util.log("Missing td_email or td_password in AccountSetupResult.onCreate()");
				finish();
				return;
			} else {
				tdEmail = extras.getString("td_email");
				tdPassword = extras.getString("td_password");
			}
		}

		db = new AccountsDbAdapter();

		// MERGE needs account_id of an existing account; every other mode needs account_name
		// instead.
		if (syncMode==MERGE) {
			// A Toodledo account is being associated with an existing local Account. If the
			// Toodledo authentication works, we'll have to initiate a full sync.
			Util.log("Sync mode is MERGE");
			if ( !extras.containsKey("account_id")) {
				Util.log("Missing account ID in AccountSetupResult.onCreate()");
				finish();
				return;			
			}
			
			// Get the existing Account which will be linked to Toodledo
			existingAccount = db.getAccount(extras.getLong("account_id"));
			
			if (existingAccount==null) {
				Util.log("Reference to nonexisting account (ID " +
						extras.getLong("account_id") + ") in AccountSetupResult.onCreate()");
				finish();
				return;
			}
			
		} else {
			// The account to be created has the following name:
			if ( !extras.containsKey("account_name")) {
				Util.log("Missing account name.");
				finish();
				return;
			} else {
				accountName = extras.getString("account_name");
			}
		}

		// We'll increase the font size for all text fields.
		int textFields[] = {R.id.setup_result_message, R.id.setup_result_back_to_settings,
				R.id.setup_result_cancel, R.id.setup_result_check_email, R.id.setup_result_continue,
				R.id.setup_result_view_home, R.id.setup_sync_progress_txt, R.id.setup_result_free_acct_limits};
		for (int i=0; i<textFields.length; i++) {
			String className = findViewById(textFields[i]).getClass().getName();
			// A Spinner is not a TextView, so the cast below would throw. The check compares the
			// exact class name, so Spinner subclasses are not skipped.
			if (!className.equals("android.widget.Spinner"))
				Util.setFontSize( (TextView) findViewById(textFields[i]));
		}		
		
		// Determine if this is the first account a user enters. If it is, we'll show
		// some extra options.
		boolean isFirstAccount = false;  // We'll set this to true if this is the first account.
		Cursor c1 = db.getAllAccounts();
		// Must run before any addAccount below, or the account just created would count and
		// isFirstAccount would never be true.
		if (!c1.moveToFirst()) isFirstAccount = true;		
		c1.close();
		
		// Get references to buttons
		Button homePageButton = (Button) findViewById(R.id.setup_result_view_home);
		Button settingsButton = (Button) findViewById(R.id.setup_result_back_to_settings);
		Button continueButton = (Button) findViewById(R.id.setup_result_continue);
		Button checkEmailButton = (Button) findViewById(R.id.setup_result_check_email);
		Button cancelButton = (Button) findViewById(R.id.setup_result_cancel);
		
		_syncProgressMsg = (TextView) findViewById(R.id.setup_sync_progress_txt);
		_progressBar = (ProgressBar) findViewById(R.id.setup_sync_progress_bar);
		_syncContainer = (LinearLayout) findViewById(R.id.setup_progress_bar_container);
		
		TextView message = (TextView) findViewById(R.id.setup_result_message);
		
		// The rest of what we do depends on how we're adding the account.
		if (syncMode==NONE) {
			_syncContainer.setVisibility(View.GONE);

			// The user is setting up a local (non-synchronizing) account. We check if an account
			// with that name already exists. If it does, we just use it as is. Yes this isn't
			// quite right behavior, but it is rather benign. We grab the account ID as we either
			// create new, or use existing (if same name).
			long accountID;
			// This local shadows the field of the same name, which is only set in MERGE mode.
			UTLAccount existingAccount = db.getAccount(accountName);
			if (existingAccount==null) {
				UTLAccount a = new UTLAccount();
				a.name = accountName;
				// sync_service 0 marks an account that does not synchronize; Toodledo accounts
				// below use 1.
				a.sync_service = 0;
				accountID = db.addAccount(a);
			} else {
				accountID = existingAccount._id;
			}
			
			// addAccount returns -1 when the insert fails.
			if (accountID==-1) {
				// We couldn't insert the account into the DB.
				Util.log("Could not insert new Account into Database.");
				message.setText(Util.getString(R.string.DbInsertFailed));
				_syncContainer.setVisibility(View.GONE);
				if (isFirstAccount) {
					homePageButton.setVisibility(View.GONE);
					settingsButton.setVisibility(View.GONE);
					continueButton.setVisibility(View.GONE);
					checkEmailButton.setVisibility(View.GONE);
				} else {
					continueButton.setVisibility(View.GONE);
					checkEmailButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				}
			} else {
				// Everything is good to go.
				message.setText(Util.getString(R.string.The_account_hash_been_set_up));
				if (isFirstAccount) {
					homePageButton.setVisibility(View.GONE);
					settingsButton.setVisibility(View.GONE);
					checkEmailButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
					Util.logOneTimeEvent(this, "account_setup", (new Integer(tdStatus)).toString());
				} else {
					// Give options to "View Home" and "Back to Settings"
					continueButton.setVisibility(View.GONE);
					checkEmailButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				}
			}
		} else if (syncMode==INITIAL_SYNC) {
		    boolean accountExists = false;
	        long accountID;
	        UTLAccount existingAccount = db.getAccount(accountName);
	        if (existingAccount!=null) accountExists = true;
	        
			// Create a Toodledo account and set up synchronization if one doesn't exist.
			int returnCode;
			int successStringID = 0;
			int failStringID = 0;
			
			if (accountExists) {
			    // The account already exists. We act as if we've already
			    // authenticated correctly.
	            returnCode = ToodledoInterface.SUCCESS;
	    		switch (tdStatus) {
	    			case AccountSetupResult.NEW_ACCOUNT:
	    	            successStringID = R.string.Toodledo_account_has_been_set_up;
	    	            failStringID = R.string.Unable_to_create_td_account;
	                    // A newly created Toodledo account is treated as non-Pro, which later
	                    // shows the free-account limits notice.
	                    ToodledoInterface.lastTestedIsPro = false;
	                    break;
	                case AccountSetupResult.EXISTING_ACCOUNT:
	                    successStringID = R.string.Synchronization_will_run_in_background;
	                    failStringID = R.string.Unable_to_login_to_td;
	                    break;
	    		}
			} else if (tdStatus==AccountSetupResult.NEW_ACCOUNT) {
	            returnCode = ToodledoInterface.createAccount(tdEmail, tdPassword);
	            successStringID = R.string.Toodledo_account_has_been_set_up;
	            failStringID = R.string.Unable_to_create_td_account;
	            ToodledoInterface.lastTestedIsPro = false;
			} else if (tdStatus==AccountSetupResult.EXISTING_ACCOUNT) {
	            returnCode = ToodledoInterface.testAccount(tdEmail, tdPassword);
	            successStringID = R.string.Synchronization_will_run_in_background;
	            failStringID = R.string.Unable_to_login_to_td;
	            
	            // If we are linking a pre-existing Toodledo account with a local account, 
	            // we have to make sure this Toodledo account isn't already in use.
	            if (returnCode==ToodledoInterface.SUCCESS) {
	            	// testUserID is filled in by testAccount(). ALREADY_LINKED is the failure code used when
	            	// that Toodledo user is already tied to a local account, and getFailureString
	            	// turns it into the message.
	            	if (db.getAccountByTDUserID(ToodledoInterface.testUserID)!=null) {
	            		returnCode = ToodledoInterface.ALREADY_LINKED;
	            	}
	            }
			} else {
				Util.log("Invalid tdStatus passed in: " + tdStatus);
				finish();
				return;
			}
			
			if (returnCode==ToodledoInterface.SUCCESS) {
				// The authentication worked. Yay.
				message.setText(Util.getString(successStringID));
				
				if (isFirstAccount) {
					// Hide the "back to settings" and "view home page" buttons. Only show continue button.
					homePageButton.setVisibility(View.GONE);
					settingsButton.setVisibility(View.GONE);
					checkEmailButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				} else {
					// Give options to "View Home" and "Back to Settings"
					continueButton.setVisibility(View.GONE);
					checkEmailButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				}
				
	            if (!accountExists) {
                    UTLAccount a = new UTLAccount();
                    a.name = accountName;
                    a.td_email = tdEmail;
                    a.td_password = tdPassword;
                    a.sync_service = 1;
                    accountID = db.addAccount(a);
	            } else {
                    accountID = existingAccount._id;
	            }
				
                if (accountID==-1) {
                    // We couldn't add the account to the DB.
                    Util.log("Could not insert new Account into Database.");
                    message.setText(Util.getString(R.string.DbInsertFailed));
                    if (isFirstAccount) {
                        homePageButton.setVisibility(View.GONE);
                        settingsButton.setVisibility(View.GONE);
                        continueButton.setVisibility(View.GONE);
                        checkEmailButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.VISIBLE);
                    } else {
                        homePageButton.setVisibility(View.VISIBLE);
                        settingsButton.setVisibility(View.VISIBLE);
                        continueButton.setVisibility(View.GONE);
                        checkEmailButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.GONE);
                    }
                } else {
                    // Everything is great. We fire up synchronization.
                    Util.logOneTimeEvent(this, "account_setup", (new Integer(tdStatus)).toString());
                    doBindService();
                    // Only a newly inserted account gets a full sync with progress; a reused one
                    // hides the progress area.
                    if (!accountExists) {
                        Intent i = new Intent(AccountSetupResult.this, Synchronizer.class);
                        i.putExtra("command", "full_sync");
                        i.putExtra("send_percent_complete", true);
                        startService(i);
                    } else {
                        _syncContainer.setVisibility(View.GONE);
                    }
                    
                    // lastTestedIsPro reflects the last createAccount/testAccount result, or the
                    // false set above.
                    if (!ToodledoInterface.lastTestedIsPro) 
                        findViewById(R.id.setup_result_free_acct_limits).setVisibility(View.VISIBLE);
                }
			} else {
				message.setText(Util.getString(failStringID) + "  " + 
						ToodledoInterface.getFailureString(returnCode));
				_syncContainer.setVisibility(View.GONE);
				
				if (isFirstAccount) {
					// Only show the cancel button.
					homePageButton.setVisibility(View.GONE);
					settingsButton.setVisibility(View.GONE);
					continueButton.setVisibility(View.GONE);
				} else {
					continueButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.GONE);
				}
			}
		} else if (syncMode==MERGE) {
			// Merging a local and a Toodledo account.
			
			// Count the number of locations in the local account
			boolean alreadyLinked = false;
			LocationsDbAdapter lDB = new LocationsDbAdapter();
	    	// The location count limits linking: more than 5 for a free account or more than 100
	    	// for Pro is refused.
	    	Cursor c2 = lDB.queryLocations("account_id=" + existingAccount._id, null);	    	
	    	int numLocations = c2.getCount();
	    	c2.close();
			
			int returnCode;
			int successStringID = 0;
			int failStringID = 0;
			if (tdStatus==AccountSetupResult.NEW_ACCOUNT) {
				// Only create an account if the number of locations is at most 5.
				if (numLocations>5) {
					// -1 is a local failure code, so no Toodledo account is created. Its failure
					// string is appended after the location message.
					returnCode = -1;
					failStringID = R.string.Too_many_locations_to_link;
				} else {
		            returnCode = ToodledoInterface.createAccount(tdEmail, tdPassword);
		            successStringID = R.string.Toodledo_account_has_been_set_up;
		            failStringID = R.string.Unable_to_create_td_account;
		            ToodledoInterface.lastTestedIsPro = false;
		        }
			} else if (tdStatus==AccountSetupResult.EXISTING_ACCOUNT) {
	            returnCode = ToodledoInterface.testAccount(tdEmail, tdPassword);
	            successStringID = R.string.Synchronization_will_run_in_background;
	            failStringID = R.string.Unable_to_login_to_td;

	            // We must only allow the authentication if either
	            // 1. This Toodledo account isn't tied to any other local account
	            // or
	            // 2. This Toodledo account is tied to the local account we're trying to merge
	            //    with.
	            // Also, the user must not have too many locations for the account type (3).
	            if (returnCode==ToodledoInterface.SUCCESS) {
	            	UTLAccount a = db.getAccountByTDUserID(ToodledoInterface.testUserID);
	            	
	            	// Condition #1:
	            	if ( (a!=null) && (existingAccount._id != a._id) ) {
	            		// A different local account already owns this Toodledo user, so linking is
	            		// refused.
	            		returnCode = ToodledoInterface.ALREADY_LINKED;
	            	}
	            	
	            	// Condition #2:
	            	if ((a!=null) && (existingAccount._id == a._id))
	            		alreadyLinked = true;
	            	
	            	// Condition #3:
		            if (ToodledoInterface.lastTestedIsPro) {
		            	// Checked after the ownership test, so too many locations overrides ALREADY_LINKED
		            	// with -1.
		            	if (numLocations > 100) {
			            	returnCode = -1;
			            	failStringID = R.string.Too_many_locations_to_link;
			            }
		            } else {
		            	if (numLocations > 5) {
			            	returnCode = -1;
			            	failStringID = R.string.Too_many_locations_to_link;	            		
		            	}
		            }
	            }
			} else {
				Util.log("Invalid tdStatus passed in: " + tdStatus);
				finish();
				return;
			}
			
			if (returnCode==ToodledoInterface.SUCCESS) {
				// The authentication worked. We'll link the Toodledo account with the local one.
				message.setText(Util.getString(successStringID));
				continueButton.setVisibility(View.GONE);
				checkEmailButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);

				// Clearing the user ID, key, token, expiry and last_sync makes the next sync start
				// from scratch against the newly linked Toodledo account.
				existingAccount.td_email = tdEmail;
                existingAccount.td_password = tdPassword;
                existingAccount.td_userid = "";
                existingAccount.last_sync = 0;
                existingAccount.token_expiry = 0;
                existingAccount.current_key = "";
                existingAccount.current_token = "";
                existingAccount.sync_service = 1;

                if (!db.modifyAccount(existingAccount)) {
                    // We couldn't modify the account.
                    Util.log("Could not modify account in AccountSetupResult.java.");
                    message.setText(R.string.DbModifyFailed);
                    homePageButton.setVisibility(View.VISIBLE);
                    settingsButton.setVisibility(View.VISIBLE);
                    continueButton.setVisibility(View.GONE);
                    checkEmailButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                } else {
                    // Everything is great. We fire up synchronization.
                	Util.logOneTimeEvent(this, "account_setup", (new Integer(tdStatus)).toString());
                    doBindService();
                    // An account already linked to this same Toodledo user keeps its data, so no
                    // full sync is started.
                    if (!alreadyLinked) {
                    	Intent i = new Intent(AccountSetupResult.this, Synchronizer.class);
                    	i.putExtra("command", "full_sync");
                    	i.putExtra("send_percent_complete", true);
                    	startService(i);
                    } else {
                        _syncContainer.setVisibility(View.GONE);
                    }
                    
                    if (!ToodledoInterface.lastTestedIsPro) 
                        findViewById(R.id.setup_result_free_acct_limits).setVisibility(View.VISIBLE);
                }
			} else {
				message.setText(Util.getString(failStringID) + "  " + 
						ToodledoInterface.getFailureString(returnCode));
				continueButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				_syncContainer.setVisibility(View.GONE);
			}
		} else {
			Util.log("Invalid syncMode passed in: " + syncMode);
			finish();
			return;
		}
		
		// Add click event handlers to the buttons
		myself = this;
		homePageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(myself, HomePage.class);
				startActivity(i);
			}
		});
		
		settingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(myself, PrefsMain.class);
				startActivity(i);
			}
		});
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(AccountSetupResult.this, ChooseTdPresetFieldsFunctions.class);
				i.putExtra("initial_account_setup", true);
				startActivity(i);
			}
		});
		
		checkEmailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends this screen and returns to the one that started it.
				finish();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel restarts the whole setup flow.
				Intent i = new Intent(myself, BeginSetup.class);
				startActivity(i);
			}
		});

	}
	
	
    @Override
	public void onPause() {
    	super.onPause();
    	// Unbinding while paused sends the unregister message, so the service stops sending
    	// progress to a hidden screen.
    	doUnbindService();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// Binding again on resume re-registers for progress messages.
    	doBindService();
    }

    
    /* The next section has to do with displaying synchronization progress. */

    boolean mIsBound;
    Messenger mService = null;

    // This is the Messenger used when communicating with the Synchronize service.
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    
    // This handles any incoming messages from the Synchronization service.
    class IncomingHandler extends Handler {
    	@Override
    	public void handleMessage(Message msg) {
    		// what 1 carries percent complete in arg1. what 0 signals the end of the sync, with
    		// the result code in arg1, where 1 means success.
    		switch (msg.what) {
    			case 1:
    				// Percent complete
    				int percentComplete = msg.arg1;
    				// Scales a 0-100 percent to the bar's range. For example, with max 1000 and
    				// 37%, the bar is set to 370.
    				_progressBar.setProgress( (int) (_progressBar.getMax() * percentComplete/100.0));
    				break;
    			
    			case 0:
    				// Sync complete
    				int result = msg.arg1;
    				if (result==ToodledoInterface.SUCCESS) {
    					_syncProgressMsg.setText(R.string.Sync_Successful);
    					_progressBar.setVisibility(View.INVISIBLE);
    				} else {
    					_syncProgressMsg.setText(Synchronizer.getFailureString(result));
    					_progressBar.setVisibility(View.INVISIBLE);
    				}
    				break;
    				
    			default:
    				super.handleMessage(msg);
    		}
    	}
    }
    
    // Class for interacting with the main interface of the service.
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            mService = new Messenger(service);
            try {
                // Register this client with the service, giving it the messenger to reply to.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = mMessenger;
                mService.send(msg);
            } catch (RemoteException e) {
                // Nothing to do here.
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
        // class name because we want a specific service implementation that
        // we know will be running in our own process (and thus won't be
        // supporting component replacement by other applications)
        bindService(new Intent(AccountSetupResult.this, 
                Synchronizer.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        // unbindService throws if nothing is bound, so the flag guards it.
        if (mIsBound) {
            // If we have received the service, and hence registered with it,
            // then now is the time to unregister.
            if (mService != null) {
                try {
                    // what 2 unregisters the client registered with what 1 in onServiceConnected.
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
            mIsBound = false;
            
        }
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			// The back key is swallowed, so the user has to leave through one of the shown
			// buttons.
			return true;   // This prevents this dialog from being canceled
		}
		return super.onKeyDown(keyCode, event);
	}
    
    
    // This is called when we rotate the screen, etc.
    public void onConfigurationChanged(Configuration cfg) {
         // This runs only for changes the activity declares it handles. Otherwise the activity is
         // recreated and onCreate repeats the whole setup.
         super.onConfigurationChanged(cfg);
    }

}
