/*
 * Lets the user pick several items from a list passed in as IDs and names, and returns the IDs
 * that were picked. The names fill a multiple-choice list whose positions match positions in the
 * ID array. Incoming selections check the matching rows only on first creation. Save maps the
 * checked positions back to IDs in list order.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * A multi-choice list. Extras in: title, item_ids (long[]), item_names (String[], parallel),
 * selected_item_ids (long[], checked at start). Returns selected_item_ids (long[]) with RESULT_OK;
 * an empty selection is refused.
 */
public class ItemPicker extends Activity {

	private ListView _list;
	/**
	 * Runs parallel to the adapter's names: list position i stands for _itemIDs[i].
	 */
	private long[] _itemIDs;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        setContentView(R.layout.item_picker);
        
        Intent in = getIntent();
        _itemIDs = in.getLongArrayExtra("item_ids");
        String[] names = in.getStringArrayExtra("item_names");
        // Without both arrays there is nothing to show, so the screen closes without setting a
        // result.
        if (_itemIDs == null || names == null) {
        	Util.log("Missing item_ids or item_names in ItemPicker.java.");
        	finish();
        	return;
        }
        if (in.hasExtra("title"))
        	setTitle(in.getStringExtra("title"));
        
        _list = (ListView)findViewById(R.id.item_picker_list);
        _list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        _list.setAdapter(new ArrayAdapter<String>(this,
        	android.R.layout.simple_list_item_multiple_choice, names));
        
        // Check the items selected before (unless restoring, where the list keeps its own state).
        long[] selected = in.getLongArrayExtra("selected_item_ids");
        if (selected != null && savedInstanceState == null) {
        	// Selected IDs that are not in item_ids are ignored, and a duplicate just checks the
        	// same row again.
        	for (int i = 0; i < _itemIDs.length; i++) {
        		for (long id : selected) {
        			if (id == _itemIDs[i])
        				_list.setItemChecked(i, true);
        		}
        	}
        }
        
        SaveCancelBar bar = new SaveCancelBar(this);
        bar.setSaveHandler(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAndExit();
			}
		});
    }
    
    private void saveAndExit() {
    	SparseBooleanArray checked = _list.getCheckedItemPositions();
    	int n = 0;
    	// The array is sized for every row being checked. n counts the slots actually filled and
    	// copyOf trims to that count; for example, 5 items with rows 1 and 3 checked return a
    	// 2-element array.
    	long[] ids = new long[_itemIDs.length];
    	for (int i = 0; i < _itemIDs.length; i++) {
    		if (checked.get(i))
    			ids[n++] = _itemIDs[i];
    	}
    	// When nothing is checked the screen stays open with a message, so a caller never gets an
    	// empty array with RESULT_OK.
    	if (n == 0) {
    		Util.popup(this, R.string.Please_select_an_item);
    		return;
    	}
    	Intent data = new Intent();
    	data.putExtra("selected_item_ids", Arrays.copyOf(ids, n));
    	setResult(RESULT_OK, data);
    	finish();
    }
}
