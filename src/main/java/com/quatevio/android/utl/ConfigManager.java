/*
 * Runs as a background service that asks a remote server for this device's installation time and
 * stores it locally. It posts the device ID, primary account name, model and, when available, the
 * package version code as a UTF-8 form, then reads the reply body as a count of seconds. Every
 * network or parse failure is logged and returns without touching stored state. A plausible time
 * is saved and the config is marked as fetched, then any alarm that would start this service again
 * is cancelled.
 */
package com.quatevio.android.utl;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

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

public class ConfigManager extends IntentService
{
	/**
	 * Constructor
	 */
	public ConfigManager()
	{
		// The name given to IntentService labels its worker thread; it differs from the class
		// name.
		super("TrialManager");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Util.appInit(this);
		
		// Query our server to see what the installation date is for this user.
		Util.log("Checking our server for the user's installation date.");

		String url;
		List<NameValuePair> data;
		HttpParams httpParameters;
		HttpClient httpClient;
		UrlEncodedFormEntity ent;
		HttpPost post;
		HttpResponse response;
		
		String androidID = Util.getAndroidID();
		// With no device ID there is nothing to identify the user by, so no request is sent.
		if (androidID.equals("")) return;
		
		// Build the request parameters.
		data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("android_id", androidID));
		data.add(new BasicNameValuePair("account_name", Util.primaryAccountName));
		data.add(new BasicNameValuePair("device_model", Build.MODEL));
		
		try
		{
			// If the version lookup fails, the error is swallowed and the form goes out without a
			// version_code field.
			data.add(new BasicNameValuePair("version_code", new Integer(
				getPackageManager().getPackageInfo(
				   "com.quatevio.android.utl", 0).versionCode).toString()));
		}
		catch (Exception e) {}
		
		try
		{
			httpParameters = new BasicHttpParams();
			// Both the connect and read timeouts are 300000 ms, five minutes each.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 300000);
			HttpConnectionParams.setSoTimeout(httpParameters, 300000);
			httpClient = new DefaultHttpClient(httpParameters);

			ent = new UrlEncodedFormEntity(data, "UTF-8");
			url = "https://www.trial-server.example/cgi-bin/utl/handle_trial_registration.pl";
			post = new HttpPost(url);
			post.setEntity(ent);
			response = httpClient.execute(post);
		}
		catch (Exception e)
		{
			Util.log("Could not get installation date: "+e.getMessage());
			return;
		}

		long seconds=0;
		String responseString="";
		try
		{
			responseString = EntityUtils.toString(response.getEntity());
			responseString = responseString.trim();
			// The trimmed body must be a plain decimal integer; for example " 1300000000\n" parses
			// to 1300000000 seconds, stored as 1300000000000 ms.
			seconds = Long.parseLong(responseString);
		}
		catch (NumberFormatException e)
		{
			if (response.getEntity() != null)
				Util.log("Got unexpected response when getting installation date: "+responseString);
			else
				Util.log("Got unexpected response when getting installation date: "+
				          response.getStatusLine().getReasonPhrase());
			return;
		}
		catch (IOException e)
		{
			Util.log("Could not get installation date: "+e.getMessage());
			return;
		}
		
		// If this is a valid date, let's store it in our database. Did we accidentally get some huge number or zero?
		long millis = seconds*1000;
		// A value is accepted only between the fixed lower bound and one day (86,400,000 ms) past
		// the device clock; a reply of 0 fails the lower bound.
		if (millis < 1283317200000l ||
		    millis > System.currentTimeMillis() + 24*60*60*1000l)
		{
			Util.log("Got invalid install date from server: " + Util.getDateString(millis));
			// Rejected values are logged and reported as an event, and nothing is stored, so the
			// config status stays as it was.
			Util.logEvent(this, "invalid_install_date", Util.getDateString(millis));
		}
		else  // Valid date
		{
			// We have the date.
			Util.setDatabaseConfig(millis);
			Util.setDbConfigStatus(true);
			
			// Cancel any alarm for us.
			Intent i = new Intent(this, ConfigManager.class);
			// Cancelling only finds an alarm whose PendingIntent matches this one, meaning the
			// same service component and request code 0.
			PendingIntent pi = PendingIntent.getService(this, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(pi);
			Util.log("Got Installation Date From Server: "+millis);
		}
	}
}
