/*
 * Builds the main settings screen. onCreate reads the current values from Util.settings into
 * labels. It then wires each row either to launch a separate settings activity or to open an
 * inline dialog that saves a preference through Util.updatePref and refreshes its label.
 * updateStartupScreenDisplay and updateCompletedTasksDisplay rebuild two labels from stored
 * settings and run again after their dialogs save. A long press on the version row offers entry of
 * a registration code, which the background CheckRegCode task posts to a server before a popup
 * shows the outcome. onResume re-checks whether the location row should be visible.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * This class shows our main preferences screen.
 */

public class PrefsMain extends Activity {

	/**
	 * Computed once in onCreate by scanning the account table; read only by the fields row click
	 * handler.
	 */
	private boolean _hasGoogleAccount;   // Does the user have a Google account?
	private TextView _theme;  // Displays the theme setting.
	/**
	 * Parallel lists rebuilt on each tap of the startup row: the label at index n of startupList
	 * belongs to the code at index n of codeList, so the dialog's chosen position maps straight
	 * back to a code.
	 */
	ArrayList<String> codeList, startupList; // Codes and names for possible startup screens.
	/**
	 * Replaced with a fresh box each time the completed-tasks dialog opens; the OK handler reads
	 * whichever box was created last.
	 */
	EditText dialogEdit;  // A text box in a dialog.
	private TextView _disableTaskCounts;  // Displays setting for disabling task counting.
	/**
	 * The only item this screen adds to a context menu, so onContextItemSelected passes every
	 * other id to the Activity default.
	 */
	private final static int ENTER_REG_CODE_ID = 2;  // ID for menu item to enter registration code.
	/**
	 * Created anew for each registration dialog and read by that dialog's OK handler.
	 */
	private EditText _regCodeInput;  // Area for entering registration code.
	/**
	 * Shown just before CheckRegCode starts and dismissed in its onPostExecute, so it must be
	 * assigned before execute is called.
	 */
	private ProgressDialog _progressDialog;
	
	/** Called when the activity is created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Util.setTheme runs before setContentView because Android applies an activity theme only
        // to views inflated after it is set.
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Show Preferences / Main");
        setContentView(R.layout.prefs_main);
        setTitle(R.string.Settings);
        // Every id listed here has its text size adjusted by Util.setFontSize; a new text row on
        // this screen needs its id added to this array.
        Util.setFontSize(this, new int[] {
        		R.id.prefs_main_account_management_txt,
        		R.id.prefs_main_sync_options_txt,
        		R.id.prefs_main_font_size_txt,
        		R.id.prefs_main_reminder_txt,
        		R.id.prefs_main_fields_txt,
        		R.id.prefs_main_defaults_txt,
         		R.id.prefs_main_startup_screen_txt,
        		R.id.prefs_main_startup_screen_txt2,
        		R.id.prefs_main_completed_tasks_txt,
        		R.id.prefs_main_completed_tasks_txt2,
        		R.id.prefs_main_support_txt,
        		R.id.prefs_main_support_txt2,
        		R.id.prefs_main_version_txt,
        		R.id.prefs_main_version_txt2,
        		R.id.prefs_main_disable_task_counts_txt,
        		R.id.prefs_main_disable_task_counts_txt2,
        		R.id.prefs_main_theme_txt,
        		R.id.prefs_main_theme_txt2,
        		R.id.prefs_main_date_time_txt,
        		R.id.prefs_main_location_txt,
        		R.id.prefs_main_view_edit_txt
        } );
        
        // Find out if the user has any Google sync accounts (sync service 2).
    	_hasGoogleAccount = false;
		AccountsDbAdapter _accountsDB = new AccountsDbAdapter();
		Cursor c = _accountsDB.getAllAccounts();
		// Any single account with sync service 2 sets the flag, and nothing clears it again. The
		// loop still visits every row, and the cursor is closed once the scan ends.
		while (c.moveToNext()) {
			if (_accountsDB.getUTLAccount(c).sync_service == 2)
				_hasGoogleAccount = true;
		}
		c.close();

		// Both labels are filled from stored settings before any listener exists; the same two
		// methods run again after their matching dialogs save.
		updateStartupScreenDisplay();
		updateCompletedTasksDisplay();
		
		// Set up the "Disable task counts" setting on the screen.
		_disableTaskCounts = (TextView) findViewById(R.id.prefs_main_disable_task_counts_txt2);
		// The stored int, default 0, indexes the no_yes array directly, so it must stay inside
		// that array's range; a stored 1 picks the second entry.
		_disableTaskCounts.setText(getResources().getStringArray(R.array.no_yes)[Util.settings.getInt("disable_task_counts", 0)]
           + " " + Util.getString(R.string.Disable_Task_Counting_2));
		
		// Set up "theme" setting on the screen.
		_theme = (TextView) findViewById(R.id.prefs_main_theme_txt2);
		// The stored theme number is used as the array index, and the theme dialog below stores
		// the chosen index back under the same key.
		_theme.setText(getResources().getStringArray(R.array.themes)[Util.settings.getInt("theme", 0)] + " ");
		
        // Show the app version.
        PackageManager packageManager = getPackageManager();
        try {
        	// If the package lookup fails, the exception is swallowed and the version label keeps
        	// its layout text.
        	PackageInfo packageInfo = packageManager.getPackageInfo("com.quatevio.android.utl", 0);
            TextView tv = (TextView) findViewById(R.id.prefs_main_version_txt2);
            tv.setText(packageInfo.versionName + " ");
        }
        catch (PackageManager.NameNotFoundException e) {}
        
        // Set up buttons and such
        findViewById(R.id.prefs_main_account_management).setOnClickListener( new OnClickListener() {
        	// This row and the next several only open another settings activity; apart from the
        	// fields row they pass no extras, and none waits for a result.
        	public void onClick(View v) {
        		Intent i = new Intent(PrefsMain.this, AccountList.class);
    	        startActivity(i);
        	}
        } );
        findViewById(R.id.prefs_main_sync_options).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(PrefsMain.this, SyncOptions.class);
    	        startActivity(i);
        	}
        });
        findViewById(R.id.prefs_main_font_size).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(PrefsMain.this, FontSize.class);
    	        startActivity(i);
        	}
        });
        findViewById(R.id.prefs_main_reminder).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(PrefsMain.this, ReminderOptions.class);
    	        startActivity(i);
        	}
        });
        findViewById(R.id.prefs_main_fields).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		if (!_hasGoogleAccount) {
        			Intent i = new Intent(PrefsMain.this, ChooseTdPresetFieldsFunctions.class);
        			// Passed as false here, marking this launch as one made from settings rather
        			// than during initial account setup.
        			i.putExtra("initial_account_setup", false);
        			startActivity(i);
        		}
        		else {
        			Intent i = new Intent(PrefsMain.this, ChooseTdPresetFieldsFunctions.class);
    	        	i.putExtra("initial_account_setup", false);
    	        	startActivity(i);
        		}
        	}
        });
        findViewById(R.id.prefs_main_defaults).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(PrefsMain.this, NewTaskDefaults.class);
    	        startActivity(i);
        	}
        });
        findViewById(R.id.prefs_main_date_time).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(PrefsMain.this, DateTimePrefs.class);
    	        startActivity(i);
        	}
        });
        findViewById(R.id.prefs_main_location).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(PrefsMain.this, LocationPrefs.class);
    	        startActivity(i);
        	}
        });
        findViewById(R.id.prefs_main_view_edit).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(PrefsMain.this, ViewEditOptions.class);
    	        startActivity(i);
        	}
        });
        findViewById(R.id.prefs_main_startup_screen).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		// The lists are rebuilt on every tap, so screens for features switched off since
        		// the last tap are not offered.
        		codeList = new ArrayList<String>();
        		startupList = new ArrayList<String>();
        		int defaultIndex = 0, i; 
        		
        		codeList.add("home");
        		startupList.add(Util.getString(R.string.Home_Page));
        		codeList.add("all_tasks");
        		startupList.add(Util.getString(R.string.AllTasks));
        		codeList.add("hotlist");
        		startupList.add(Util.getString(R.string.Hotlist));
        		codeList.add("my_views");
        		startupList.add(Util.getString(R.string.MyViews));
        		codeList.add("notes");
        		startupList.add(Util.getString(R.string.Notes));
        		// Optional screens are added only while their feature flag is on; each flag counts
        		// as on when it was never saved.
        		if (Util.settings.getBoolean("due_date_enabled", true)) {
        			codeList.add("due_today_tomorrow");
            		startupList.add(Util.getString(R.string.DueTodayTomorrow));
            		codeList.add("overdue");
            		startupList.add(Util.getString(R.string.Overdue));
        		}
        		if (Util.settings.getBoolean("star_enabled", true)) {
        			codeList.add("starred");
            		startupList.add(Util.getString(R.string.Starred));
        		}
        		if (Util.settings.getBoolean("status_enabled", true)) {
        			codeList.add("by_status");
        			startupList.add(Util.getString(R.string.ByStatus));
        		}
        		if (Util.settings.getBoolean("folders_enabled", true)) {
        			codeList.add("folders");
            		startupList.add(Util.getString(R.string.Folders));
        		}
        		if (Util.settings.getBoolean("contexts_enabled", true)) {
        			codeList.add("contexts");
            		startupList.add(Util.getString(R.string.Contexts));
        		}
        		if (Util.settings.getBoolean("tags_enabled", true)) {
        			codeList.add("tags");
            		startupList.add(Util.getString(R.string.Tags));
        		}
        		if (Util.settings.getBoolean("goals_enabled", true)) {
        			codeList.add("goals");
            		startupList.add(Util.getString(R.string.Goals));
        		}
        		if (Util.settings.getBoolean("locations_enabled", true)) {
        			codeList.add("locations");
        			startupList.add(Util.getString(R.string.Locations));        			
        		}
        		codeList.add("recently_completed");
        		startupList.add(Util.getString(R.string.RecentlyCompleted));
        		
        		// Find the index of the current default in this list.
        		String currentStartup = Util.settings.getString("startup_screen", "home");
        		// If the stored code is not in the list, for example a screen whose feature was
        		// later turned off, defaultIndex stays 0 and Home is preselected. Example: with
        		// due dates on, starred sits at index 7; with them off, it sits at index 5.
        		for (i=0; i<codeList.size(); i++)
        			if (currentStartup.equals(codeList.get(i))) {
        				defaultIndex = i;
        				break;
        			}
        		
        		// Let the user choose a startup screen.
        		AlertDialog.Builder builder = new AlertDialog.Builder(PrefsMain.this);
                // The labels are copied into an array in list order, so each position still lines
                // up with codeList.
                final String[] startupStrings = Util.iteratorToStringArray(startupList.iterator(), startupList.size());
                builder.setTitle(R.string.Startup_Screen);
                builder.setSingleChoiceItems(startupStrings, defaultIndex, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		// The position chosen in startupStrings equals the position in codeList
                		// because both lists were appended in step. The label refresh runs after
                		// the save so it shows the new code.
                		Util.updatePref("startup_screen", codeList.get(which));
                		dialog.dismiss();
                		updateStartupScreenDisplay();
                	}
                });
                builder.show();
        	}
        });
        findViewById(R.id.prefs_main_completed_tasks).setOnClickListener( new OnClickListener() {
           public void onClick(View v) {
        	   DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				switch (which) {
        				case DialogInterface.BUTTON_POSITIVE:
        					// Empty or non-numeric text, or a number too large for an int, makes
        					// parseInt throw; the popup is shown and nothing is saved.
        					String s = dialogEdit.getText().toString().trim();
        					Integer numDays;
        					try {
        						numDays = Integer.parseInt(s);
        					}
        					catch (NumberFormatException e) {
        						Util.popup(PrefsMain.this, R.string.Must_enter_a_number);
        						break;
        					}
        					// Zero is stored as 1, so this setting is never saved as 0; entering 0
        					// saves 1 and the label then reads 1.
        					if (numDays == 0) numDays = 1;
        					Util.updatePref("purge_completed", numDays);
        					updateCompletedTasksDisplay();
        					break;
        					
        				case DialogInterface.BUTTON_NEGATIVE:
        					break;
        				}
        			}
        	   };
              
        	   AlertDialog.Builder builder = new AlertDialog.Builder(PrefsMain.this);
        	   // A new box is made for each dialog. TYPE_CLASS_NUMBER brings up a numeric
        	   // keyboard, but the OK handler still checks the text.
        	   dialogEdit = new EditText(PrefsMain.this);
        	   dialogEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        	   builder.setView(dialogEdit);
                
        	   builder.setTitle(R.string.Delete_completed_after_this_many);
        	   builder.setPositiveButton(Util.getString(R.string.OK), dialogClickListener);
        	   builder.setNegativeButton(Util.getString(R.string.Cancel), dialogClickListener);
        	   builder.show();
            }        	   
         });
        findViewById(R.id.prefs_main_theme).setOnClickListener(new OnClickListener() {
        	public void onClick(View v) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(PrefsMain.this);
        		builder.setTitle(R.string.Theme);
        		
        		// The current theme number preselects its entry in the list.
        		builder.setSingleChoiceItems(getResources().getStringArray(R.array.themes), Util.settings.getInt("theme", 0), new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		// The chosen index is saved at once and the label is updated. The notice
                		// dialog that follows has an OK button that does nothing beyond closing
                		// it.
                		Util.updatePref("theme", which);
                		dialog.dismiss();
                		_theme.setText(getResources().getStringArray(R.array.themes)[which] + " ");
                		DialogInterface.OnClickListener doNothing = new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int which) {
                			}
                		};
                		
                		AlertDialog.Builder builder = new AlertDialog.Builder(PrefsMain.this);
                    	builder.setMessage(R.string.Theme_Notice);                        
                    	builder.setPositiveButton(Util.getString(R.string.OK), doNothing);
                    	builder.show();
                	}
            	});
        		
        		builder.show();
        	}
        });
        findViewById(R.id.prefs_main_disable_task_counts).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(PrefsMain.this);
        		builder.setTitle(R.string.Disable_Task_Counting);
        		
        		builder.setSingleChoiceItems(getResources().getStringArray(R.array.no_yes), Util.settings.getInt("disable_task_counts", 0), new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		// Stores the chosen index, 0 or 1, into the same key that onCreate reads
                		// back as an index into no_yes.
                		Util.updatePref("disable_task_counts", which);
                		dialog.dismiss();
                		_disableTaskCounts.setText(getResources().getStringArray(R.array.no_yes)[which] + " "
                          + Util.getString(R.string.Disable_Task_Counting_2));
                	}
            	});
        		
        		builder.show();
        	}
        });
        findViewById(R.id.prefs_main_support).setOnClickListener( new OnClickListener() {
        	public void onClick(View v) {
        		// Builds an http address from the web_address string resource and hands it to
        		// whatever app handles ACTION_VIEW for it.
        		Uri uri = Uri.parse("http://" + Util.getString(R.string.web_address));
       	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
       	        startActivity(intent);
        	}
        });
        
        // Set up a context menu for the application version.
        this.registerForContextMenu(findViewById(R.id.prefs_main_version));
        
        // Create a command bar at the bottom.
    	CommandBar cb = new CommandBar(this);
    	cb.addHomeButton(0);
    	cb.addSearchButton(1);
    	cb.addHelpButton(2);
    }
    
    /**
     * This routine sets the label which shows the current startup screen.
     */
    private void updateStartupScreenDisplay() {
    	// Each known code sets the label from its matching string. The checks are separate ifs,
    	// but at most one can match. An unknown code leaves the label as it was before the call,
    	// and a trailing space is appended last.
    	TextView tv = (TextView) findViewById(R.id.prefs_main_startup_screen_txt2);
		String screen = Util.settings.getString("startup_screen", "home");
		if (screen.equals("home"))
			tv.setText(R.string.Home_Page);
		if (screen.equals("all_tasks"))
			tv.setText(R.string.AllTasks);
		if (screen.equals("hotlist"))
			tv.setText(R.string.Hotlist);
		if (screen.equals("my_views"))
			tv.setText(R.string.MyViews);
		if (screen.equals("notes"))
			tv.setText(R.string.Notes);
		if (screen.equals("due_today_tomorrow"))
			tv.setText(R.string.DueTodayTomorrow);
		if (screen.equals("overdue"))
			tv.setText(R.string.Overdue);
		if (screen.equals("starred"))
			tv.setText(R.string.Starred);
		if (screen.equals("by_status"))
			tv.setText(R.string.ByStatus);
		if (screen.equals("folders"))
			tv.setText(R.string.Folders);
		if (screen.equals("contexts"))
			tv.setText(R.string.Contexts);
		if (screen.equals("tags"))
			tv.setText(R.string.Tags);
		if (screen.equals("goals"))
			tv.setText(R.string.Goals);
		if (screen.equals("locations"))
			tv.setText(R.string.Locations);
		if (screen.equals("recently_completed"))
			tv.setText(R.string.RecentlyCompleted);
		tv.setText(tv.getText() + " ");
    }

    /** This routine sets the label which shows the current setting for purging completed tasks. */
	private void updateCompletedTasksDisplay() {
		TextView tv = (TextView) findViewById(R.id.prefs_main_completed_tasks_txt2);
		// Shows 365 days when the setting was never saved; the completed-tasks dialog writes this
		// same key.
		tv.setText(Util.getString(R.string.Delete_after_this_many_days_) + " "
    	  + Util.settings.getInt("purge_completed", 365) + " ");
	}
	
	/** Intercept the press of the search key. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The search key opens QuickSearch and reports the event as handled; every other key falls
		// through to the Activity default.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {   // Catch search button
    		Intent i = new Intent(this, QuickSearch.class);
    		startActivity(i);
    		result = true;
		}
	    else  // Standard processing for all other buttons.
	    	result = super.onKeyDown(keyCode, event);
	    return result;
	}
	
	/** This routine is called when the user long presses on an item. */
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds the item with group 0 and order 0; the item id is the value onContextItemSelected
		// switches on.
		menu.add(0, ENTER_REG_CODE_ID, 0, R.string.Enter_Reg_Code);
	}
	
	/** Called when user selects one of the context menu items. */
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
		case ENTER_REG_CODE_ID:
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					// Cancel shares this listener but matches no case, so it only closes the
					// dialog. A code that is empty after trimming is ignored without any message.
					case DialogInterface.BUTTON_POSITIVE:
						String regCode = _regCodeInput.getText().toString().trim();
						if (regCode.length() > 0) {
							// The progress dialog is assigned before the task starts because
							// onPostExecute dismisses it through this field.
							_progressDialog = ProgressDialog.show(PrefsMain.this, null,
									Util.getString(R.string.Checking_Code), false);
							new CheckRegCode().execute(regCode);
						}
						break;
					}
				}
			};
       	 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			_regCodeInput = new EditText(this);
			_regCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
			builder.setView(_regCodeInput);
			builder.setTitle(R.string.Enter_Reg_Code);
			builder.setPositiveButton(Util.getString(R.string.OK), dialogClickListener);
			builder.setNegativeButton(Util.getString(R.string.Cancel), dialogClickListener);
			builder.show();
			result = true;
			break;
			
		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}
	
	/** Responsible for checking the registration code with the server. */
	private class CheckRegCode extends AsyncTask<String, Void, String> {
		/**
		 * Runs off the main thread and returns the text that onPostExecute shows. It sends the
		 * device id and the entered code as a UTF-8 encoded form POST.
		 */
		protected String doInBackground(String... args) {
			Util.log("Checking registration code entered.");
			String androidID = Util.getAndroidID();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("android_id", androidID));
			params.add(new BasicNameValuePair("reg_code", args[0]));
			 
			// Create the HTTP client
			 String responseText = null;
			 HttpResponse response;
			 try {
				 HttpParams p = new BasicHttpParams();
				 // Both timeouts are in milliseconds, so the connection and each read may each
				 // wait up to 300 seconds.
				 HttpConnectionParams.setConnectionTimeout(p, 300000);
				 HttpConnectionParams.setSoTimeout(p, 300000);
			  HttpClient httpClient = new DefaultHttpClient(p);
			  UrlEncodedFormEntity ent = null;
			  ent = new UrlEncodedFormEntity(params, "UTF-8");
			  String postURL = "http://registration.example/cgi-bin/utl/handle_reg_code.pl";
			  HttpPost post = new HttpPost(postURL);
			  post.setEntity(ent);
			  response = httpClient.execute(post);
			 }
			 catch (Exception e) {
				Util.log("Could not check registration code: " + e.getMessage());
				return Util.getString(R.string.Could_Not_Contact_Server_) + e.getMessage();
			 }
			 
			 // Get the response from the server
			 try {
				 responseText = EntityUtils.toString(response.getEntity()).trim();
				 // Only a reply starting with "success: " counts as a registration. substring(9)
				 // drops those nine characters and keeps the rest; for example, "success: abc"
				 // stores "abc".
				 if (Util.regularExpressionMatch(responseText, "^success: ")) {
					 // On success, the entered code and the returned key are stored under these
					 // two keys, and enhanced reminders are switched on.
					 Util.updatePref("general_config4", args[0]);
					 Util.updatePref("general_config5", responseText.substring(9, responseText.length()));
					 Util.setEnhancedReminders(true);
					 Util.log("Got registration key back from server.");
					 Util.logOneTimeEvent(PrefsMain.this, "purchase", null);
					 return Util.getString(R.string.Software_Registered);
				 }
			 } catch (IOException e) {
				 return Util.getString(R.string.Could_Not_Contact_Server_) + e.getMessage();
			 }

			 // Reached for any reply without the success prefix: enhanced reminders are switched
			 // off and the server's own reply becomes the popup text. A read failure returns
			 // earlier and leaves reminders unchanged.
			 Util.setEnhancedReminders(false);
			 return responseText;
		}
		
		protected void onPostExecute(String response) {
			// Runs on the main thread after doInBackground: it closes the dialog shown before
			// execute, then logs the result text and shows it in a popup.
			_progressDialog.dismiss();
			Util.log(response);
			Util.popup(PrefsMain.this, response);
		}
	}
	
	/** Called when this screen is resumed. */
	public void onResume() {
		super.onResume();
		// Checked on every resume, not only in onCreate, so the row and its separator follow
		// locations_enabled after returning from another screen that may have changed it.
		if (Util.settings.getBoolean("locations_enabled", true)) {
			findViewById(R.id.prefs_main_location).setVisibility(View.VISIBLE);
			findViewById(R.id.prefs_main_location_separator).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.prefs_main_location).setVisibility(View.GONE);
			findViewById(R.id.prefs_main_location_separator).setVisibility(View.GONE);			
		}
	}
}
