/*
 * Loads a view's display_options, shows one check box per key in DisplayOptions.FIELDS, checked
 * when the stored list contains that key, and on save writes the checked keys back in FIELDS
 * order. If the view no longer exists, the screen closes at once. The box array shares its index
 * with FIELDS, which is how a box maps back to its key.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

/** The display options of a view (extra view_id): a check box per DisplayOptions.FIELDS, stored on
 *  the views row. TaskList shows the checked fields on each row. */
public class EditDisplayOptions extends Activity {
	private long _viewID;
	private CheckBox[] _boxes = new CheckBox[DisplayOptions.FIELDS.length];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Launched EditDisplayOptions");
		// -1 when the extra is missing, which finds no view and closes the screen.
		_viewID = getIntent().getLongExtra("view_id", -1);
		Cursor v = new ViewsDbAdapter().getView(_viewID);
		if (!v.moveToFirst()) {
			v.close();
			Util.popup(this, R.string.Item_no_longer_exists);
			finish();
			return;
		}
		setTitle(Util.getString(R.string.Display_Options) + ": " + Util.cString(v, "view_name"));
		String options = Util.cString(v, "display_options");
		v.close();
		setContentView(R.layout.edit_display_options);
		Util.setFontSize(this, new int[] { R.id.edit_display_options_help });

		LinearLayout list = (LinearLayout) findViewById(R.id.edit_display_options_list);
		for (int i = 0; i < _boxes.length; i++) {
			_boxes[i] = new CheckBox(this);
			// An id lets the box keep its state across a rotation.
			_boxes[i].setId(i + 1);
			_boxes[i].setText(ViewRulesList.fieldLabel(DisplayOptions.FIELDS[i]));
			_boxes[i].setChecked(DisplayOptions.shows(options, DisplayOptions.FIELDS[i]));
			Util.setFontSize(_boxes[i]);
			list.addView(_boxes[i]);
		}

		SaveCancelBar bar = new SaveCancelBar(this);
		bar.setSaveHandler(new View.OnClickListener() {
			public void onClick(View v) {
				// With no box checked an empty list is saved, so no field besides the title is
				// chosen.
				String chosen = "";
				for (int i = 0; i < _boxes.length; i++) {
					if (_boxes[i].isChecked())
						chosen += (chosen.length() > 0 ? "," : "") + DisplayOptions.FIELDS[i];
				}
				if (!new ViewsDbAdapter().setDisplayOptions(_viewID, chosen)) {
					Util.popup(EditDisplayOptions.this, R.string.DbModifyFailed);
					return;
				}
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
