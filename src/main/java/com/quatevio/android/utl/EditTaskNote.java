/*
 * Stand-alone editor for a note's text that starts from the optional default_text extra. On Save,
 * or a confirmed back press, it returns the text to the caller under "text" with RESULT_OK.
 * Nothing is stored here; the caller applies the result.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * This class is a stand-alone editor for a task's note.
 */
public class EditTaskNote extends Activity {
	
	EditTaskNote myself;
	
	EditText noteEditor;
	
	/**
	 * This method is called to start the activity.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        
        Util.log("Started Task Note Editor");
 		
   		setContentView(R.layout.edit_task_note);
   		setTitle(Util.getString(R.string.Edit_Task_Note));
    
   		noteEditor=(EditText) findViewById(R.id.edit_task_note_body);
   		Util.setFontSize(noteEditor);
   
   		// The string passed in is the default text to put in the note field.
   		Bundle b=getIntent().getExtras();
   		// With no extras or no default_text the editor starts empty.
   		if (b!=null) {
   			if (b.containsKey("default_text")) {
   			   noteEditor.setText(b.getString("default_text"));
   			}
   		}
   		
   		myself=this;
   		
   		// event handler for Save and Cancel buttons.
   		SaveCancelBar saveCancel = new SaveCancelBar(this);
   		saveCancel.setSaveHandler(new View.OnClickListener() {
   		    public void onClick(View v) {
   		    	saveAndExit();
   		    }
   		});
   		

	}
	
	/**
	 * Called when a user presses a key. Returns true if we consumed it.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The save prompt appears on every back press, even if the text is unchanged; No returns
		// RESULT_CANCELED with no data.
		if (keyCode==KeyEvent.KEYCODE_BACK) {
    			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        		    public void onClick(DialogInterface dialog, int which) {
        		        switch (which){
        		        case DialogInterface.BUTTON_POSITIVE:
        		        	saveAndExit();
        		            break;
        		        case DialogInterface.BUTTON_NEGATIVE:
        		           setResult(RESULT_CANCELED);
        		           finish();
        		            break;
        		        }
        		    }
        		};

        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		builder.setMessage(Util.getString(R.string.Save_changes));
        		builder.setPositiveButton(Util.getString(R.string.Yes), dialogClickListener);
        		builder.setNegativeButton(Util.getString(R.string.No), dialogClickListener);
        		builder.show();
    			return true;
    		}
    		else {
    			return super.onKeyDown(keyCode, event);
    		}
	}
	
	/**
	 * Saves changes to the activity and returns.
	 */
	public void saveAndExit() {
		// Text longer than 32000 characters is refused and the editor stays open.
		if (noteEditor.getText().length()>32000) {
			Util.popup(this, R.string.Note_is_too_long);
			return;
		}
		// The result intent carries the whole text, which may be empty.
		Intent intent=new Intent();
		Bundle b=new Bundle();
		String s=noteEditor.getText().toString();
		b.putString("text",s);
		intent.putExtras(b);
		setResult(RESULT_OK,intent);
		finish();
	}
}
