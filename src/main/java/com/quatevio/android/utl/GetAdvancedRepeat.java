package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/** This class is an activity for editing a custom advanced repeat pattern. */
public class GetAdvancedRepeat extends Activity {

	private GetAdvancedRepeat myself;  // A reference to myself.
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
    	Util.log("Get an advanced repeat string");
		setContentView(R.layout.get_advanced_repeat);
		setTitle(R.string.Advanced_Repeat_Pattern);

    	// Set any controls to the current font size.
    	// Don't set font size on spinners. They mess up if you do.
		int[] idList = {R.id.advanced_repeat_describe,
						R.id.advanced_repeat_edit_text, 
						R.id.advanced_repeat_examples,
						R.id.advanced_repeat_ex1,
						R.id.advanced_repeat_ex2,
						R.id.advanced_repeat_ex3,
						R.id.advanced_repeat_ex4,
						R.id.advanced_repeat_ex5,
						R.id.advanced_repeat_ex6,
						R.id.advanced_repeat_ex7,
						R.id.advanced_repeat_ex8,
						R.id.advanced_repeat_ex9,
						R.id.advanced_repeat_ex10,
						R.id.advanced_repeat_ex11 };
		// Font size is applied by exact class name, so only views whose class is exactly
		// android.widget.Spinner are skipped.
		for (int i=0; i<idList.length; i++) {
			if ( ! findViewById(idList[i]).getClass().
					getName().equals("android.widget.Spinner")) {
				Util.setFontSize((TextView) findViewById(idList[i]));
			}
		}
        
        // See if a text value was passed in.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	// The "text" extra prefills the editor. The result is sent back under the same key.
        	if (extras.containsKey("text")) {
        		// Use this as the starting text for the edit field.
        		EditText t = (EditText) findViewById(R.id.advanced_repeat_edit_text);
        		t.setText(extras.getString("text"));
        	}
        }

    	myself = this;
    	
		SaveCancelBar saveCancel = new SaveCancelBar(this);
		saveCancel.setSaveHandler(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndReturn();
			}
		});
		EditText editor = (EditText) findViewById(R.id.advanced_repeat_edit_text);
		editor.setOnKeyListener(new View.OnKeyListener() {
			// This is called when the user presses hardware keys. "Done" is handled by us
			// instead of the OS.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean returnVal = false;
				// Only key-down is handled, so Enter saves once and is consumed instead of adding
				// a newline. Key-up events are passed on unchanged.
				if (event.getAction()==KeyEvent.ACTION_DOWN) {
					switch(keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						saveAndReturn();
						returnVal = true;
						break;
					default:
						break;
					}
				}
				return returnVal;
			}
		});
	}

	/** This handles Save for this form, and returns a value to the calling activity. */
	public void saveAndReturn() {
		EditText t = (EditText) findViewById(R.id.advanced_repeat_edit_text);
		// The blank check runs before parsing so an empty entry gets its own message instead of
		// the formatting error.
		if (t.getText().length() == 0)
			Util.popup(myself,R.string.This_cannot_be_blank);
		else {
			// Perform any validation.
			AdvancedRepeat ar = new AdvancedRepeat();
			if (!ar.initFromString(t.getText().toString()))
				Util.popup(this,R.string.This_is_not_properly_formatted);
			else {
				// Everything is valid. Return the value to the calling activity.
				Bundle b = new Bundle();
				// The normalized string from getStandardString is returned, not the raw typed
				// text. Nothing is returned unless initFromString accepted the input.
				b.putString("text", ar.getStandardString());
	
				Intent i = new Intent();
				i.putExtras(b);
				setResult(RESULT_OK,i);
				finish();
			}
		}
	}
}
