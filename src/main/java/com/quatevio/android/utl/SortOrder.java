/*
 * Edits a view's sort order through three pairs of spinner and checkbox. The stored ORDER BY
 * string is split on commas, and each term is matched back to a COLUMNS index with an optional "
 * desc". Save joins the chosen entries from COLUMNS again and writes them with
 * ViewsDbAdapter.setSortOrder. COLUMNS and LABELS run in parallel, so a spinner position is a
 * column index.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

/** The sort order of a view (extra view_id): up to 3 fields, each ascending or descending, stored on
 *  the views row as an ORDER BY clause (e.g. "due_date,priority desc"). */
public class SortOrder extends Activity {
	/** The ORDER BY terms a view can sort by (index 0 = none); folders etc. sort by their titles. */
	static final String[] COLUMNS = { "", "due_date", "start_date", "priority", "status", "lower(title)",
		"(select lower(title) from folders where folders._id=tasks.folder_id)",
		"(select lower(title) from contexts where contexts._id=tasks.context_id)",
		"(select lower(title) from goals where goals._id=tasks.goal_id)",
		"(select lower(title) from locations where locations._id=tasks.location_id)",
		"star", "completion_date" };
	/**
	 * Must keep the same order and length as COLUMNS, since spinner positions index both.
	 */
	private static final int[] LABELS = { R.string.None, R.string.DueDate, R.string.StartDate,
		R.string.Priority, R.string.Status, R.string.Field_Title, R.string.Folder, R.string.Context,
		R.string.Goal, R.string.Location, R.string.Field_Star, R.string.Field_Completion_Date };
	private static final int[] SPINNERS = { R.id.sort_order_field1, R.id.sort_order_field2,
		R.id.sort_order_field3 };
	private static final int[] DESCENDING = { R.id.sort_order_desc1, R.id.sort_order_desc2,
		R.id.sort_order_desc3 };

	private long _viewID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Launched SortOrder");
		// A missing extra gives -1, which finds no view and closes the screen.
		_viewID = getIntent().getLongExtra("view_id", -1);
		Cursor v = new ViewsDbAdapter().getView(_viewID);
		if (!v.moveToFirst()) {
			v.close();
			Util.popup(this, R.string.Item_no_longer_exists);
			finish();
			return;
		}
		setTitle(Util.getString(R.string.Sort) + ": " + Util.cString(v, "view_name"));
		// "due_date,priority desc" splits into two terms. COLUMNS entries contain no comma, so the
		// subqueries split cleanly. An empty order gives one empty term, which matches index 0 and
		// is skipped.
		String[] terms = Util.cString(v, "sort_order").split(",");
		v.close();
		setContentView(R.layout.sort_order);
		Util.setFontSize(this, new int[] { R.id.sort_order_label1, R.id.sort_order_label2,
			R.id.sort_order_label3, R.id.sort_order_desc1, R.id.sort_order_desc2, R.id.sort_order_desc3 });

		// Show the stored order (the restored state wins after a rotation).
		for (int s = 0; s < SPINNERS.length; s++) {
			ArrayAdapter<String> a = Util.initSpinner(this, SPINNERS[s]);
			for (int label : LABELS)
				a.add(Util.getString(label));
			// Labels are added to every spinner. Only the starting selection is skipped when state
			// is restored, and spinners beyond the stored terms stay on None.
			if (s >= terms.length || savedInstanceState != null)
				continue;
			String term = terms[s].trim();
			// "priority desc" sets desc and looks up "priority", which is index 3. An unknown term
			// gives -1 and leaves its spinner on None.
			boolean desc = term.endsWith(" desc");
			int col = java.util.Arrays.asList(COLUMNS).indexOf(desc ? term.substring(0,
				term.length() - 5).trim() : term);
			if (col > 0) {
				((Spinner) findViewById(SPINNERS[s])).setSelection(col);
				((CheckBox) findViewById(DESCENDING[s])).setChecked(desc);
			}
		}

		SaveCancelBar bar = new SaveCancelBar(this);
		bar.setSaveHandler(new View.OnClickListener() {
			public void onClick(View v) {
				String order = "";
				for (int s = 0; s < SPINNERS.length; s++) {
					int col = ((Spinner) findViewById(SPINNERS[s])).getSelectedItemPosition();
					// Spinners left on None are skipped, so gaps close up. For example, None, Due
					// date ascending, Priority descending gives "due_date,priority desc".
					if (col <= 0)
						continue;
					order += (order.length() > 0 ? "," : "") + COLUMNS[col] +
						(((CheckBox) findViewById(DESCENDING[s])).isChecked() ? " desc" : "");
				}
				// If the write fails, the screen stays open with a message.
				if (!new ViewsDbAdapter().setSortOrder(_viewID, order)) {
					Util.popup(SortOrder.this, R.string.DbModifyFailed);
					return;
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
