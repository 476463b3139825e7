/*
 * Shows a screen where the user picks the first day of the week, a date format and a time format,
 * and saves each choice to the shared settings through Util. onCreate applies the app setup and
 * theme, fills three spinners from resource arrays, and selects each one's saved value. It then
 * attaches a listener to each spinner. Each listener uses its own boolean flag to ignore one
 * callback and handles later ones by updating the stored pref and Util's current format. A command
 * bar is added last.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

public class DateTimePrefs extends Activity {

    /**
     * These are compared with the time spinner position, so position 0 of R.array.time_formats is
     * treated as "follow the system format".
     */
    public static int TIME_PREF_SYSTEM = 0;
    public static int TIME_PREF_12H    = 1;
    public static int TIME_PREF_24H    = 2;

    private Spinner  _firstDayOfWeek,
                     _dateFormat,
                     _timeFormat;
    /**
     * One flag per spinner: false until that spinner's listener has fired once, then true for the
     * rest of the activity's life.
     */
    private boolean  _firstDayInit,
                     _dateFormatInit,
                     _timeFormatInit;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Started editing date/time prefs.");
        // Reset on every onCreate so a recreated activity skips its first callback again instead
        // of rewriting the saved value.
        _firstDayInit = false;
        _dateFormatInit = false;
        _timeFormatInit = false;
        setContentView(R.layout.date_time_prefs);
        Util.setFontSize(this, new int[] { R.id.date_prefs_first_day_txt,
                R.id.date_prefs_date_format_txt, R.id.date_prefs_time_format_txt });
        setTitle(R.string.Date_and_Time_Prefs);
        Util.initSpinner(this, R.id.date_prefs_first_day_spinner,
                R.array.first_day_of_week);
        Util.initSpinner(this, R.id.date_prefs_date_format_spinner,
                R.array.date_formats);
        Util.initSpinner(this, R.id.date_prefs_time_format_spinner,
                R.array.time_formats);
        _firstDayOfWeek = (Spinner) findViewById(
                R.id.date_prefs_first_day_spinner);
        _dateFormat = (Spinner) findViewById(R.id.date_prefs_date_format_spinner);
        _timeFormat = (Spinner) findViewById(R.id.date_prefs_time_format_spinner);
        // A missing key defaults to "Sunday"; any stored string other than "Sunday" selects index
        // 1 (Monday).
        if ( Util.settings.getString("week_start", "Sunday").equals("Sunday") ) {
            _firstDayOfWeek.setSelection(0);
        }
        else {
            _firstDayOfWeek.setSelection(1);
        }
        // The stored int is used directly as the spinner index, so it must stay within the length
        // of the matching array; 0 is the default.
        _dateFormat.setSelection(Util.settings.getInt("date_format", 0));
        _timeFormat.setSelection(Util.settings.getInt("time_format", 0));

        // The first selection event after setup comes from setSelection() and is skipped.
        _firstDayOfWeek.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                if ( !_firstDayInit ) {
                    _firstDayInit = true;
                }
                else {
                    // Index 0 is saved as "Sunday" and any other index as "Monday", the same
                    // strings the setup code reads back.
                    if ( position == 0 ) {
                        Util.updatePref("week_start", "Sunday");
                    }
                    else {
                        Util.updatePref("week_start", "Monday");
                    }
                }

            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Can never get here.
            }
        });

        _dateFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                if ( !_dateFormatInit ) {
                    _dateFormatInit = true;
                }
                else {
                    // The index is saved first. Index 0 makes Util derive the format from the
                    // system. Any other index is copied as-is, so picking item 2 stores
                    // date_format=2 and sets currentDateFormat to 2.
                    Util.updatePref("date_format", position);
                    if ( position == 0 ) {
                        Util.updateDateFormatFromSystem(DateTimePrefs.this);
                    }
                    else {
                        Util.currentDateFormat = position;
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Can never get here.
            }
        });

        _timeFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                    long id) {
                if ( !_timeFormatInit ) {
                    _timeFormatInit = true;
                }
                else {
                    // Same pattern as the date spinner. Here the system case is matched by
                    // TIME_PREF_SYSTEM, and other positions become currentTimeFormat.
                    Util.updatePref("time_format", position);
                    if ( position == TIME_PREF_SYSTEM ) {
                        Util.updateTimeFormatFromSystem(DateTimePrefs.this);
                    }
                    else {
                        Util.currentTimeFormat = position;
                    }
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
                // Can never get here.
            }
        });

        // Built after the spinners are set up, so it is the final part of the screen's setup.
        CommandBar cb = new CommandBar(this);
        cb.addPrefsScreenButtons();
    }

}
