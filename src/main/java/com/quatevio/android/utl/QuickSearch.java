/*
 * Searches tasks as the user types. Every text change and every resume reruns a LIKE query over
 * title and note, refilling both the adapter and a parallel ID list. Both are cleared together on
 * each run so their positions stay aligned. A tap maps the position through the ID list to open
 * the task editor.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/** Lists the tasks whose title or note contains the typed text; a tap opens the task editor. */
public class QuickSearch extends Activity {
	private EditText _text;
	/**
	 * Entry i is the task shown in adapter row i.
	 */
	private ArrayList<Long> _ids = new ArrayList<Long>();
	private ArrayAdapter<String> _adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Started quick search.");
		setContentView(R.layout.quick_search);
		setTitle(R.string.Search_Tasks);
		_text = (EditText) findViewById(R.id.quick_search_text);
		Util.setFontSize(_text);
		ListView list = (ListView) findViewById(R.id.quick_search_list);
		_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(QuickSearch.this, EditTask.class);
				i.putExtra("id", _ids.get(position));
				startActivity(i);
			}
		});
		_text.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				search();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});

		CommandBar cb = new CommandBar(this);
		cb.addHomeButton(0);
		cb.addNewTaskButton(1);
		cb.addSettingsButton(4);
		cb.addHelpButton(5);
	}

	@Override
	public void onResume() {
		super.onResume();
		search();
	}

	/** Open tasks first, then by title. An empty text lists nothing. */
	private void search() {
		_ids.clear();
		_adapter.clear();
		// The text is trimmed, so input of only spaces clears the list.
		String text = _text.getText().toString().trim();
		if (text.length() > 0) {
			// Backslash is escaped first so the backslashes added for % and _ are not doubled. For
			// example, "50%_x" becomes "%50\%\_x%", which matches those characters literally.
			String like = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
			TasksDbAdapter db = new TasksDbAdapter();
			Cursor c = db.queryTasks("title like ? escape '\\' or note like ? escape '\\'",
				new String[] { like, like }, "completed,lower(title)");
			while (c.moveToNext()) {
				UTLTask t = db.getUTLTask(c);
				_ids.add(t._id);
				// A row looks like the title, then the due text in brackets if the task has a due
				// date, then a check mark if the task is completed.
				_adapter.add(t.title + (t.due_date > 0 ? "  (" + TaskList.getDueString(t) + ")" : "") +
					(t.completed == 1 ? "  \u2713" : ""));
			}
			c.close();
		}
		// This also runs for empty text, so the cleared list is shown.
		_adapter.notifyDataSetChanged();
	}
}
