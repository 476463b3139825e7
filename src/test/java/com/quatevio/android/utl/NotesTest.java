/*
 * Drives the note screens end to end through Robolectric. EditNote creates or edits a note,
 * NoteFoldersList shows folders with their note counts, and NoteList lists one folder's notes.
 * Each test starts a screen with the shared helpers from FoldersContextsGoalsTest and feeds the
 * Intent that screen started into the next one. It then checks the stored note through
 * NotesDbAdapter or the sync request the save produced.
 */
package com.quatevio.android.utl;

import static com.quatevio.android.utl.FoldersContextsGoalsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** Job J15 notes: EditNote, NoteFoldersList, NoteList. */
@RunWith(AppTestRunner.class)
public class NotesTest {
	/**
	 * Account id returned by init(0); notes written straight to the database below use it as their
	 * owner.
	 */
	private long _acct;

	@Before public void setUp() {
		_acct = init(0);
	}

	/**
	 * Opens EditNote with action 1 and fills the title and body fields; a list row tap sends
	 * action 2 instead. Nothing is stored until the caller saves.
	 */
	static EditNote newNote(String title, String body) {
		EditNote en = start(EditNote.class, new Intent().putExtra("action", 1));
		((EditText) en.findViewById(R.id.edit_note_title2)).setText(title);
		((EditText) en.findViewById(R.id.edit_note_body)).setText(body);
		return en;
	}

	static String item(ListActivity a, int pos) {
		// Builds the row view at pos with no recycled view and reads its text.
		return text(a.getListAdapter().getView(pos, null, a.getListView()));
	}

	@Test public void noteInNewFolderCountedListedAndEdited() {
		EditNote en = newNote("Groceries", "milk");
		Spinner folder = (Spinner) en.findViewById(R.id.edit_note_folder2);
		folder.setSelection(folder.getCount() - 1);  // "Add Folder"
		// Runs the looper so the Add Folder choice is processed before confirm answers it; the
		// name given becomes the Home row looked up below.
		idle();
		confirm("Home");
		save(en);
		assertTrue(en.isFinishing());

		NoteFoldersList nfl = start(NoteFoldersList.class, null);
		ViewGroup r = row(nfl, "Home");
		// Column 1 of a folder row holds its note count.
		assertEquals("1", text(r, 1));
		r.performClick();
		Intent open = shadowOf(nfl).getNextStartedActivity();
		NoteList nl = start(NoteList.class, open);
		assertEquals("Groceries", item(nl, 0));
		nl.getListView().performItemClick(null, 0, 0);
		Intent edit = shadowOf(nl).getNextStartedActivity();
		assertEquals(2, edit.getIntExtra("action", 0));
		EditNote en2 = start(EditNote.class, edit);
		((EditText) en2.findViewById(R.id.edit_note_body)).setText("milk, eggs");
		save(en2);
		assertEquals("milk, eggs", new NotesDbAdapter().getNote(edit.getLongExtra("id", 0)).note);
		// Saving an existing note queues a sync request with operation 3, the same value TasksTest
		// sees when an existing task is saved.
		assertEquals(3, syncItem().getIntExtra("operation", 0));

		// NoteList's new-note button adds to its folder.
		ViewGroup bar = (ViewGroup) ((ViewGroup) nl.findViewById(R.id.command_bar_placeholder)).getChildAt(0);
		bar.getChildAt(1).performClick();
		// The two defaults differ (-1 and 0), so the check fails if either extra is missing rather
		// than passing by accident.
		assertEquals(open.getLongExtra("folder_id", -1), shadowOf(nl).getNextStartedActivity().getLongExtra("default_folder_id", 0));
	}

	@Test public void noteWithNoFolderUnderNoFolderRow() {
		EditNote en = newNote("Loose", "");
		save(en);
		Intent sync = syncItem();
		// Notes go out with item type 2, while tasks use 1 and folders 3 in the other tests.
		assertEquals(2, sync.getIntExtra("item_type", 0));
		long id = sync.getLongExtra("item_id", 0);
		assertEquals("Loose", new NotesDbAdapter().getNote(id).title);

		NoteFoldersList nfl = start(NoteFoldersList.class, null);
		View header = nfl.getListView().getAdapter().getView(0, null, nfl.getListView());
		// Row 0 of the adapter is the no-folder header, and its count is read only after the
		// looper has run.
		idle();
		assertEquals("1", text(header, 1));
		header.performClick();
		NoteList nl = start(NoteList.class, shadowOf(nfl).getNextStartedActivity());
		assertEquals("Loose", item(nl, 0));
	}

	@Test public void folderDeleteMovesItsNotesToNoFolder() {
		long fid = new FoldersDbAdapter().addFolder(-1, _acct, "Old", false);
		UTLNote n = new UTLNote();
		n.account_id = _acct;
		n.title = "Kept";
		n.folder_id = fid;
		new NotesDbAdapter().addNote(n);
		NoteFoldersList nfl = start(NoteFoldersList.class, null);
		// Context menu item 2 on the Old row deletes the folder once confirmed. The note must
		// survive with folder_id reset to 0.
		menu(nfl, row(nfl, "Old"), 2);
		confirm(null);
		assertEquals(0, new NotesDbAdapter().getNote(n._id).folder_id);
	}

	@Test public void refusals() {
		EditNote en = newNote("", "x");
		save(en);
		assertEquals(Util.getString(R.string.Please_enter_a_title), ShadowToast.getTextOfLatestToast());
		// A 64001-character body is refused with the too-long toast even though the title is
		// valid.
		en = newNote("Long", new String(new char[64001]).replace('\0', 'a'));
		save(en);
		assertEquals(Util.getString(R.string.Note_is_too_long), ShadowToast.getTextOfLatestToast());
		// An account id this test never created makes the save refuse, and the screen stays open.
		Util.updatePref("default_account", 999L);
		en = newNote("T", "");
		save(en);
		assertEquals(Util.getString(R.string.Please_select_an_account), ShadowToast.getTextOfLatestToast());
		assertFalse(en.isFinishing());
	}
}
