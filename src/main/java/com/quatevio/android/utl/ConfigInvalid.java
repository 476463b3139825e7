package com.quatevio.android.utl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

// This activity appears if the app has not been purchased and the trial has expired.
public class ConfigInvalid extends Activity {
	
	/**
	 * Menu item ID for registration-code entry in the Recheck button's context menu.
	 */
	private static final int ENTER_REG_CODE_ID = 2;
	private EditText _regCodeInput;   // Registration code input box.
	private ProgressDialog _progressDialog;  // Used to indicate server contact.

	private Button _purchase;  // Buttons.
	private Button _recheck;   //
	private TextView _deviceInfo; // The box that has the installation date an device ID
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		
		Util.logger.log("Showing the trial expired message.");
		setContentView(R.layout.trial_expired);
        Util.setFontSize(this, new int[]{
                R.id.trial_expired_msg,
                R.id.trial_expired_purchase_button,
                R.id.trial_expired_recheck_license_button,
                R.id.trial_expiry_info,
                R.id.trial_expiry_info2
        });
		
		_purchase = (Button) findViewById(R.id.trial_expired_purchase_button);
		_recheck  = (Button) findViewById(R.id.trial_expired_recheck_license_button);
		_deviceInfo = (TextView) findViewById(R.id.trial_expiry_info2);

		// Status is checked right away. onResume also calls refresh, so on first launch the check
		// runs twice.
		refresh(false);
		Util.logOneTimeEvent(this, 
				"view_trial_expired_msg", 
				"Installed: " + Util.getDateTimeString(Util.getDatabaseConfig()) );  
				

		// Purchase button takes the user to the Market, allowing them to purchase
		// the app.
		_purchase.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.openMarketForPurchase(ConfigInvalid.this);
			}
		});
		
		// Recheck button checks the license status again, popping up a message
		// if no purchase is detected.
		_recheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				refresh(true);
			}
		});
 
	}

	/* Shows the installation time and device ID and checks the license status, optionally
	 * popping up a message if no purchase is detected. */
	private void refresh(boolean diagnostic) {
		// Display the date/time that the app was first installed, and the device ID.
		_deviceInfo.setText(Util.getString(R.string.Date_Of_First_Run_) + " " + 
				Util.getDateTimeString(Util.getDatabaseConfig()) + "\n" +
				Util.getString(R.string.Device_Unique_ID) + ": " + 
				Util.getAndroidID());

		// A status other than 1, 2 or 3 leaves the screen unchanged, with no popup and no context
		// menu.
		int status = Util.getNetworkStatus();
		switch (status) {

		// Trial expired. Show the message and enable the buttons.
		case 2:
			if (diagnostic) {
				Util.popup(this, R.string.No_Purchase_Detected);
			}
			// Registration-code entry is reachable only by long-pressing Recheck, and only while
			// the status is 2.
			registerForContextMenu(_recheck);
			break;
			
		// Okay to run. Skip this activity.
		case 1:
            // The cursor is closed in both branches before leaving. With no accounts the main
            // screen opens, otherwise HomePage. Either way this activity finishes, so Back does
            // not return here.
            Cursor cursor=new AccountsDbAdapter().getAllAccounts();

            // If no accounts have been set up yet, go to the Main screen. Otherwise, show the list of accounts.
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                Intent intent = new Intent(this, main.class);
                startActivity(intent);
            } else {
                cursor.close();
                Intent intent = new Intent(this, HomePage.class);
                startActivity(intent);
            }
			finish();
			break;
			
		// License was found. Notify the user and skip this activity.
		case 3:
            // Same routing as status 1, with the popup shown first.
            Util.popup(this, R.string.License_Found);
            cursor=new AccountsDbAdapter().getAllAccounts();

            // If no accounts have been set up yet, go to the Main screen. Otherwise, show the list of accounts.
            if ( cursor.getCount() == 0 ) {
                cursor.close();
                Intent intent = new Intent(this, main.class);
                startActivity(intent);
            } else {
                cursor.close();
                Intent intent = new Intent(this, HomePage.class);
                startActivity(intent);
            }
			finish();
			break;
		}
	}
	
	// Update this activity's screen any time we return to the app.
	public void onResume() {
		super.onResume();
		refresh(false);
	}
	
	/* Put the "Enter Registration Code" option in the menu. */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0,ENTER_REG_CODE_ID,0,R.string.Enter_Reg_Code);
	}
	
    @Override
	public boolean onContextItemSelected(MenuItem item) {
    	boolean retval=true;
    	
        switch (item.getItemId()) {
        
        case (ENTER_REG_CODE_ID):
        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        	    @Override
				public void onClick(DialogInterface dialog, int which) {
        	        switch (which){
        	    	// User clicked the OK button - Check the registration code.
        	        case DialogInterface.BUTTON_POSITIVE:
        	        	// A blank or whitespace-only code just closes the dialog without
        	        	// contacting the server.
        	        	String reg_code = _regCodeInput.getText().toString().trim();
        	        	if ( reg_code.length() > 0 ) {
 	        	           	// Dismissed in onPostExecute. That always runs, because doInBackground
 	        	           	// returns a message on every path.
 	        	           	_progressDialog=ProgressDialog.show(ConfigInvalid.this, null,
        	        	       			Util.getString(R.string.Checking_Code), false);
        	        		CheckRegCode cr = new CheckRegCode();
        	        		cr.execute(reg_code);
        	        	}
        	            break;

        	        // User clicked the Cancel button. Do nothing.
        	        case DialogInterface.BUTTON_NEGATIVE:
        	            break;
        	        }
        	    }
        	};	
        	
        	// Build the dialog box.
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	// A new input box is created each time the dialog opens. The click listener reads
        	// whichever box is current.
        	_regCodeInput = new EditText(this);
        	_regCodeInput.setInputType(InputType.TYPE_CLASS_TEXT);
        	builder.setView(_regCodeInput);
        	builder.setTitle(R.string.Enter_Reg_Code);
        	builder.setPositiveButton(Util.getString(R.string.OK), dialogClickListener);
        	builder.setNegativeButton(Util.getString(R.string.Cancel), dialogClickListener);
        	builder.show();
        	break;
        	
        default:
        	retval = super.onContextItemSelected(item);
        }
        return retval;
    }
    
    
    // Background task to check a registration code.
	private class CheckRegCode extends AsyncTask<String,Void,String> {

		// This runs in the background.
		protected String doInBackground(String... reg_code) {
			Util.log("Checking registration code entered.");
			// Every path returns text for the user: the success message, a server-contact error,
			// or the server's own reply when it does not start with "success: ".
			String result;
			List <NameValuePair> nameValuePairs;
			String androidID = Util.getAndroidID();
			
	        // Do a post to send data to the CGI script.

			nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("android_id", androidID));
			nameValuePairs.add(new BasicNameValuePair("reg_code", reg_code[0]));
			nameValuePairs.add(new BasicNameValuePair("account_name", Util.primaryAccountName));
			HttpResponse response = null;
			
			try{
				HttpParams httpParameters = new BasicHttpParams();
				// 300000 ms is five minutes, used for both connecting and waiting for data.
				int timeoutConnection = 300000;
				HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
				int timeoutSocket = 300000;
				HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				UrlEncodedFormEntity e = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				String url = "https://www.regserver.example/cgi-bin/utl/handle_reg_code.pl";
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(e);
				response = httpclient.execute(httppost);
				
			} catch (Exception e) {
				// Any failure while sending returns here, so the response below is only read after
				// execute() succeeded.
				Util.log("Could not check registration code: " + e.getMessage());
				return Util.getString(R.string.Could_Not_Contact_Server_) + e.getMessage();
			} 
			
			try {
				String resp = EntityUtils.toString(response.getEntity());
				resp = resp.trim();
				result = resp;
				// Only a reply beginning with "success: " counts as valid. The entered code and
				// the text after the prefix are then stored.
				if ( Util.regularExpressionMatch(resp, "^success: ")) {
					Util.updatePref("general_config4", reg_code[0]);
					// Index 9 skips the nine-character prefix "success: ". For example, "success:
					// ABC123" stores "ABC123".
					Util.updatePref("general_config5", resp.substring(9, resp.length()));
					Util.setEnhancedReminders(true);
					Util.log("Got registration key back from server.");
					Util.logOneTimeEvent(ConfigInvalid.this, "purchase", null);
					return Util.getString(R.string.Software_Registered);
				}
			} catch (IOException e) {
				return Util.getString(R.string.Could_Not_Contact_Server_) + e.getMessage();
			}
			
			// If we got here, the registration code was invalid.
			Util.setEnhancedReminders(false);
			return result;
		}

		/**
		 * Runs on the UI thread after the background check finishes.
		 */
		protected void onPostExecute(String result) {
			_progressDialog.dismiss();
			Util.log(result);
			Util.popup(ConfigInvalid.this, result);
			// Rechecks the status so that a license now found moves straight on from this screen.
			refresh(false);
		}
		
	}

}
