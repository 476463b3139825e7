/*
 * Shows a startup notice with two buttons: one opens a store listing for the package
 * com.quatevio.android.utl_tab, and the other stores the large_screen_msg_override preference,
 * starts main and closes this screen.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/** This is a message screen that is shown on startup if a large screen has been
 * detected.
 * 
 */

public class LargeScreenDetected extends Activity {

	private Button _download, _dontDownload;
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.logger.log("Large screen detected.  Showing message.");

        setContentView(R.layout.large_screen_detected);
        setTitle(R.string.Large_Screen_Detected);
        _download = (Button) findViewById(R.id.large_screen_download);
        _dontDownload = (Button) findViewById(R.id.large_screen_dont_download);

        Util.setFontSize(this, new int[]{
        		R.id.large_screen_msg,
        		R.id.large_screen_download,
        		R.id.large_screen_dont_download,
        		R.id.large_screen_non_market
        		});
        
        // On Amazon builds the download button gets different text and the large_screen_non_market
        // view is hidden.
        if (Util.IS_AMAZON) {
        	_download.setText(R.string.Download_Tablet_Edition2);
        	findViewById(R.id.large_screen_non_market).setVisibility(View.GONE);
        }
        
        _download.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
		        Uri uri = Uri.parse("market://details?id=com.quatevio.android.utl_tab");
		        // The Amazon web link replaces the market URI, so the store chosen follows
		        // Util.IS_AMAZON.
		        if (Util.IS_AMAZON)
		        	uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.quatevio.android.utl_tab");
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        try {
		        	startActivity(intent);
		        }
		        catch (ActivityNotFoundException e) {
		        	// When no app handles the URI, a popup is shown instead of crashing.
		        	Util.popup(LargeScreenDetected.this, R.string.Market_Not_Installed);
		        }
			}
        });
        
        _dontDownload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The preference is written before main starts.
				Util.updatePref("large_screen_msg_override", true);
				startActivity(new Intent(LargeScreenDetected.this, main.class));
				// Finishing removes this screen from the back stack, so Back from main skips it.
				finish();
			}
        });
    
    }
    
}
