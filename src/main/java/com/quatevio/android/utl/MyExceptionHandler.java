package com.quatevio.android.utl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * The following class is a general exception handler that gets called whenever 
 * our app crashes.  This is intended for debugging purposes.
 *
 */

public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {   
 
	// We should only report this many times (otherwise a deluge of bad data could come in).
	private static int numUploads = 0;
	
	/** Default exception handler */
    private Thread.UncaughtExceptionHandler defaultUEH;
    
    /** context */
    private Context theContext;
    
    /** 
     * constructor
     * @param context
     */
    public MyExceptionHandler(Context context) {
        theContext = context;
        // Read once here, so build this before installing it as the default; otherwise it would
        // capture a handler of this same class instead of the platform one.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Overridden method for handling exceptions
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) { 
    	Util.log("An exception has occurred. " + e.getMessage());
    	
    	// If the exception has no message, concatenation turns it into the text "null" rather than
    	// failing.
    	String exceptionMsg = e.getMessage();
    	exceptionMsg += "\nAndroid ID: " + Util.getAndroidID();
        exceptionMsg += "\nSDK Version: " + Build.VERSION.SDK_INT;
        exceptionMsg += "\nDevice Model: " + Build.MODEL;
   
        // Walk the caused by list writing each error to the log.
        String allLogData = "";
        Throwable nextException = e;
        // Each cause adds its class name, then one line per frame, e.g. "a.B @ B.java / run: 42".
        while (nextException != null) {
        	Util.log("Caused By: " + nextException.getClass().getName());
        	allLogData += nextException.getClass().getName() + "\n";
        	StackTraceElement[] stk = nextException.getStackTrace();
            for (int i = 0; i < stk.length; i++) {
            	String logData = "";
            	if (stk[i].getClassName() != null) logData += stk[i].getClassName() + " @ ";
            	if (stk[i].getFileName() != null) logData += stk[i].getFileName() + " / ";
            	if (stk[i].getMethodName() != null) logData += stk[i].getMethodName() + ": ";
            	logData += stk[i].getLineNumber(); 
            	allLogData += logData + "\n";
                Util.log(logData);
            }
            nextException = nextException.getCause();
        }
        
        PackageManager pm = theContext.getPackageManager();
        // Stays "unknown" if the package lookup fails.
        String versionNum = "unknown";
        try {
			PackageInfo pi = pm.getPackageInfo("com.quatevio.android.utl", 0);
			versionNum = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {}
        
       	allLogData += "\n" + TasksDbAdapter.getLastTaskString();
    	if (ToodledoInterface._lastStringReceived != null) {
    		allLogData += "\nLast String From Toodledo: " + ToodledoInterface._lastStringReceived;
        }

    	// If we haven't already uploaded a bunch of times... 
    	if (numUploads < 5) {
	    	// Now we upload the crash report.
	    	try {
	    		HttpClient httpClient = new DefaultHttpClient();
				final String url = "https://crash-reports.example/cgi-bin/utl/handle_exception.pl";
				HttpPost httppost = new HttpPost(url);
				List <NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("package_name", theContext.getPackageName()));
				nameValuePairs.add(new BasicNameValuePair("package_version", versionNum));
				nameValuePairs.add(new BasicNameValuePair("stacktrace", exceptionMsg + "\n" + allLogData));
         
				// Encode variables and attach to the request.
				UrlEncodedFormEntity ent = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
				httppost.setEntity(ent);
				httpClient.execute(httppost);
				// Counted only after execute returns, so failed uploads do not use up the limit of
				// five per process.
				numUploads++;
				
	    	}
	    	catch (Exception ex) {}
    	}
    	
        // Passing the crash on lets the normal platform crash handling run after the report.
        // Without an earlier handler, the trace is printed as the JVM prints it without one.
        if (defaultUEH != null) defaultUEH.uncaughtException(t, e);
        else {
        	System.err.print("Exception in thread \"" + t.getName() + "\" ");
        	e.printStackTrace();
        }
    }; 
}
