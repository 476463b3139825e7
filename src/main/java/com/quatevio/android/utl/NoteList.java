/*
 * Lists the note titles of one folder and opens the note editor on a tap or for a new note. The
 * window title is resolved once in onCreate. The list reloads on every onResume, so edits made in
 * EditNote show on return. A parallel list of IDs maps a tapped position to its note.
 */
package com.quatevio.android.utl;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The notes of one folder (extra folder_id, long; 0 = notes in no folder), sorted by title.
 * A tap edits a note; the command bar's new-note button adds one to this folder.
 */
public class NoteList extends ListActivity {

	/**
	 * 0 when the extra is missing, which lists the notes with no folder.
	 */
	private long _folderID;
	private NotesDbAdapter _notesDB;
	private ArrayList<Long> _noteIDs;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Launched Note List");
        setContentView(R.layout.note_list);
        
        _notesDB = new NotesDbAdapter();
        _folderID = getIntent().getLongExtra("folder_id", 0);
        
        String title = Util.getString(R.string.No_Folder);
        // If the folder has no row, the title stays "No Folder".
        if (_folderID != 0) {
        	Cursor c = new FoldersDbAdapter().getFolder(_folderID);
        	if (c.moveToFirst())
        		title = Util.cString(c, "title");
        	c.close();
        }
        setTitle(Util.getString(R.string.Notes) + " / " + title);
        Util.setFontSize(this, new int[] { android.R.id.empty });
        
        CommandBar cb = new CommandBar(this);
        cb.addHomeButton(0);
        cb.placeButton(1, R.drawable.cb_new_note, new View.OnClickListener() {
        	public void onClick(View v) {
        		Intent i = new Intent(NoteList.this, EditNote.class);
        		i.putExtra("action", EditNote.ADD);
        		// For folder 0 no default is sent, and the editor uses its own.
        		if (_folderID != 0)
        			i.putExtra("default_folder_id", _folderID);
        		startActivity(i);
        	}
        });
        cb.addSearchButton(3);
        cb.addSettingsButton(4);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	refreshData();
    }
    
    private void refreshData() {
    	ArrayList<String> titles = new ArrayList<String>();
    	// Filled in the same loop as the titles, so adapter row i is note _noteIDs.get(i).
    	_noteIDs = new ArrayList<Long>();
    	Cursor c = _notesDB.getNotesInFolder(_folderID);
    	// This places the cursor before the first row, so the first moveToNext reads row 0.
    	c.moveToPosition(-1);
    	while (c.moveToNext()) {
    		titles.add(Util.cString(c, "title"));
    		_noteIDs.add(Util.cLong(c, "_id"));
    	}
    	c.close();
    	setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	Intent i = new Intent(this, EditNote.class);
    	i.putExtra("action", EditNote.EDIT);
    	// The tapped position indexes _noteIDs; the adapter's row id is not used.
    	i.putExtra("id", _noteIDs.get(position));
    	startActivity(i);
    }
}
