/*
 * Shows and edits three View/Edit preferences kept in Util.settings: two boolean toggles and an
 * index for the undated sort order. onCreate initialises the app and theme before inflating the
 * layout, then fills each view from its stored value. Tapping a checked row flips it and saves the
 * new state through Util.updatePref. Tapping the sort-order row opens a single-choice dialog; the
 * choice is saved, shown in the label and followed by Util.updateWidgets. A CommandBar adds the
 * preference-screen buttons.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

/*
 * This contains various options to customize the View/Edit screens.
 */

public class ViewEditOptions extends Activity {
	private CheckedTextView _openEditor;
	private CheckedTextView _showFullNote;
	private TextView _undatedSortOrder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Started editing View/Edit options.");
		setContentView(R.layout.view_edit_options);
		
		Util.setFontSize(this, new int[] {
			R.id.view_edit_options_open_editor,
			R.id.view_edit_options_show_full_note,
			R.id.view_edit_options_undated_sort_order_txt,
			R.id.view_edit_options_undated_sort_order_txt2
		});
		
		setTitle(R.string.View_Edit_Options2);
		
		_openEditor = (CheckedTextView)findViewById(R.id.view_edit_options_open_editor);
		_showFullNote = (CheckedTextView)findViewById(R.id.view_edit_options_show_full_note);
		_undatedSortOrder = (TextView)findViewById(R.id.view_edit_options_undated_sort_order_txt2);
		
		_openEditor.setChecked(Util.settings.getBoolean("open_editor_on_tap", false));
		_showFullNote.setChecked(Util.settings.getBoolean("use_full_note_in_editor", false));
		String[] choices = getResources().getStringArray(R.array.undated_sort_order);
		// The stored index, 0 when unset, picks the label from the undated_sort_order array, and a
		// trailing space is appended.
		_undatedSortOrder.setText(choices[Util.settings.getInt("undated_sort_order", 0)] + " ");
		
		_openEditor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggling first makes isChecked() return the new state, which is what gets saved.
				_openEditor.toggle();
				Util.updatePref("open_editor_on_tap", _openEditor.isChecked());
			}	
		});
		
		_showFullNote.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				_showFullNote.toggle();
				Util.updatePref("use_full_note_in_editor", _showFullNote.isChecked());
			}	
		});
		
		findViewById(R.id.view_edit_options_undated_sort_order).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ViewEditOptions.this);
				builder.setTitle(R.string.Sort_order_for_undated);			
				// The current stored index is preselected, so the dialog opens on the active
				// choice.
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.undated_sort_order), 
						Util.settings.getInt("undated_sort_order", 0), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Util.updatePref ("undated_sort_order", which);
						dialog.dismiss();
						String[] choices = getResources().getStringArray(R.array.undated_sort_order);
						_undatedSortOrder.setText(choices[which] + " ");
						// Only the sort-order change refreshes widgets; the two toggles do not.
						Util.updateWidgets();
					}					
				});	
				builder.show();
			}
		});
		
		CommandBar cb = new CommandBar(this);
		cb.addPrefsScreenButtons();
	}
}
