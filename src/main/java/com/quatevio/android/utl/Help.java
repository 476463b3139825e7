/*
 * Shows the single help page: it runs the shared app and theme setup, loads the help layout with
 * its text sized from settings, and adds a command bar.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.os.Bundle;

/** The help screen: one page of help text. */
public class Help extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Started the help screen.");
		setContentView(R.layout.help);
		setTitle(R.string.Help);
		Util.setFontSize(this, new int[] { R.id.help_text });

		CommandBar cb = new CommandBar(this);
		cb.addHomeButton(0);
		cb.addSettingsButton(1);
		cb.addSearchButton(4);
	}
}
