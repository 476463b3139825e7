/*
 * Lets the user pick a text zoom level from a spinner and enter maximum and minimum font sizes.
 * onCreate loads these from Util.settings, and onPause writes them back through Util.updatePref.
 * The zoom is stored as a lower-case name: onCreate selects spinner index 0–4 by matching that
 * name, and onPause saves the code-array entry at the selected index. The two numbers are saved
 * only when both parse and the minimum is below the maximum.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Spinner;

/* This is an activity to configure font sizes.
 */
public class FontSize extends Activity {

    private Spinner _textZoom;
    private EditText _maxSize;
    private EditText _minSize;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Started editing font size.");
        setContentView(R.layout.font_size);

        Util.setFontSize(this, new int[] { R.id.font_size_zoom_txt, R.id.font_size_max_txt, R.id.font_size_max_edit,
                                           R.id.font_size_min_txt, R.id.font_size_min_edit, 
                                           R.id.font_size_help, R.id.font_size_help2 } );
        setTitle(R.string.Font_Size);
        // onPause reads R.array.font_sizes_code at the same position the user picks here, so the
        // two arrays are indexed in step.
        Util.initSpinner(this, R.id.font_size_zoom_spinner, R.array.font_sizes);
        _textZoom = (Spinner) findViewById(R.id.font_size_zoom_spinner);
        _maxSize = (EditText) findViewById(R.id.font_size_max_edit);
        _minSize = (EditText) findViewById(R.id.font_size_min_edit);

        // The stored name is lower-cased before matching, so "Medium" selects index 2. A name
        // matching none of the five leaves the spinner at its initial selection.
        String fontSize = Util.settings.getString("font_size","medium").toLowerCase();
        if ( fontSize.equals("tiny") ) {
            _textZoom.setSelection(0);
        }
        if ( fontSize.equals("small") ) {
            _textZoom.setSelection(1);
        }
        if ( fontSize.equals("medium") ) {
            _textZoom.setSelection(2);
        }
        if ( fontSize.equals("large") ) {
            _textZoom.setSelection(3);
        }
        if ( fontSize.equals("huge") ) {
            _textZoom.setSelection(4);
        }
        
        // Util defaults apply when no value has been stored yet.
        int maxFontSize = Util.settings.getInt("max_font_size", Util.DEFAULT_MAX_FONT_SIZE);
        _maxSize.setText(new Integer(maxFontSize).toString());
        
        int minFontSize = Util.settings.getInt("min_font_size", Util.DEFAULT_MIN_FONT_SIZE);
        _minSize.setText(new Integer(minFontSize).toString());

        CommandBar			cb; // Command bar.

        cb = new CommandBar(this);
        cb.addPrefsScreenButtons();
    }

    public void onPause() {

        super.onPause();

        int spinnerIndex = _textZoom.getSelectedItemPosition();
        // Saved lower-cased so the comparisons in onCreate match it on the next visit.
        Util.updatePref("font_size", getResources().getStringArray(
            R.array.font_sizes_code)[spinnerIndex].toLowerCase());

        Integer maxFontSize, minFontSize;
        try {
            // If either field is empty or non-numeric, neither number is saved, though font_size
            // was already stored above.
            maxFontSize = Integer.parseInt(_maxSize.getText().toString());
            minFontSize = Integer.parseInt(_minSize.getText().toString());
        }
        catch(NumberFormatException e) {
            // Just save the font size for now. Don't check if a min/max is valid.
            return;
        }

        // Equal values also fail, so min 12 and max 12 leave the previously stored pair unchanged.
        if ( minFontSize.intValue() >= maxFontSize.intValue() ) {
            // Bad font size range. Don't save the values.
        }
        else {
            Util.updatePref("max_font_size", maxFontSize.intValue());
            Util.updatePref("min_font_size", minFontSize.intValue());
        }
    }

}
