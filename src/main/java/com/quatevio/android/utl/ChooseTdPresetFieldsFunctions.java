/*
 * Shows a screen of feature presets and stores the chosen one as boolean flags in the "UTL_Prefs"
 * shared preferences. The "initial_account_setup" extra read in onCreate sets
 * _initialAccountSetup, which then decides the intro text, whether Cancel and the command bar
 * appear, whether Back is swallowed, and where exit() goes. The three preset rows each write the
 * same 18 "*_enabled" keys and commit them before calling exit(). The power-user row writes
 * nothing and opens FieldsUsed instead, passing the same flag on.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

/** This activity shows a screen where the user picks various combinations of Toodledo fields.
 * Each combination selects a corresponding set of preferences. The purpose of this screen
 * is to make it easier for a new user to figure out just which features they need to
 * use and then quickly enable the proper features.
 */
public class ChooseTdPresetFieldsFunctions extends Activity {

    // Whether we are in initial account setup mode.
    boolean _initialAccountSetup;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.appInit(this);
		Util.setTheme(this);

		Util.log("Started editing Toodledo/unsynced fields/functions options.");

        // If the bundle or the "initial_account_setup" key is missing, the activity finishes
        // without setting a layout or listeners, and _initialAccountSetup keeps its default of
        // false.
        Bundle extras = getIntent().getExtras();
		if ( extras == null ) {
            Util.log("Missing Bundle in ChooseTdPresetFieldsFunctions.java.");
			finish();
		} else if ( ! extras.containsKey("initial_account_setup") ) {
			Util.log("Missing field in ChooseTdPresetFieldsFunctions.java.");
			finish();
        } else {
            _initialAccountSetup = extras.getBoolean("initial_account_setup");

            // Build the screen.
            setContentView(R.layout.choose_td_preset_fields_functions);
            // Applies the user's font size to the intro, to both text lines of each preset row and
            // to the Cancel button.
            Util.setFontSize(this, new int[]{
                    R.id.preset_functions_intro,
                    R.id.preset_functions_keep_it_simple1,
                    R.id.preset_functions_keep_it_simple2,
                    R.id.preset_functions_intermediate_level1,
                    R.id.preset_functions_intermediate_level2,
                    R.id.preset_functions_advanced_level1,
                    R.id.preset_functions_advanced_level2,
                    R.id.preset_functions_power_user1,
                    R.id.preset_functions_power_user2,
                    R.id.preset_functions_cancel_button
            });
            setTitle(R.string.Fields_Functions_Used);

            // If we are in dark mode, we need to change the color on the title text.
            if (Util.settings.getInt("theme", 0) == 1) {
                // Only the first line of each preset row is recoloured; the second lines keep the
                // theme's colour.
                Util.setTextColor(this, Util.BLUE_ON_BLACK, new int[]{
                        R.id.preset_functions_keep_it_simple1,
                        R.id.preset_functions_intermediate_level1,
                        R.id.preset_functions_advanced_level1,
                        R.id.preset_functions_power_user1
                });
            }

            // We hide the Cancel button during initial account setup, because the only option
            // for the user is to make a choice.
            if (!_initialAccountSetup) {
                ((TextView) findViewById(R.id.preset_functions_intro)).setText(R.string.Choose_Features2);
                findViewById(R.id.preset_functions_cancel_button).setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.preset_functions_intro)).setText(R.string.Choose_Features3);
                findViewById(R.id.preset_functions_cancel_button).setVisibility(View.GONE);
            }

            // Writes all 18 keys rather than only the ones it enables, so any earlier preset or
            // manual choice is fully overwritten. Here only due date, folders, note folders and
            // subtasks end up enabled (4 of 18).
            findViewById(R.id.preset_functions_keep_it_simple).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences settings = getSharedPreferences("UTL_Prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putBoolean("contexts_enabled", false);
                    editor.putBoolean("due_date_enabled", true);
                    editor.putBoolean("due_time_enabled", false);
                    editor.putBoolean("length_enabled", false);
                    editor.putBoolean("note_folders_enabled", true);
                    editor.putBoolean("folders_enabled", true);
                    editor.putBoolean("goals_enabled", false);
                    editor.putBoolean("locations_enabled", false);
                    editor.putBoolean("priority_enabled", false);
                    editor.putBoolean("reminder_enabled", false);
                    editor.putBoolean("repeat_enabled", false);
                    editor.putBoolean("star_enabled", false);
                    editor.putBoolean("start_date_enabled", false);
                    editor.putBoolean("start_time_enabled", false);
                    editor.putBoolean("status_enabled", false);
                    editor.putBoolean("subtasks_enabled", true);
                    editor.putBoolean("tags_enabled", false);
                    editor.putBoolean("timer_enabled", false);

                    // commit() writes synchronously, so the flags are stored before exit()
                    // finishes this screen or starts the home page.
                    editor.commit();
                    exit();
                }
            });
            // Matches the simple preset but also turns on priority, reminder and repeat, giving 7
            // of 18 enabled.
            findViewById(R.id.preset_functions_intermediate_level).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences settings = getSharedPreferences("UTL_Prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putBoolean("contexts_enabled", false);
                    editor.putBoolean("due_date_enabled", true);
                    editor.putBoolean("due_time_enabled", false);
                    editor.putBoolean("length_enabled", false);
                    editor.putBoolean("note_folders_enabled", true);
                    editor.putBoolean("folders_enabled", true);
                    editor.putBoolean("goals_enabled", false);
                    editor.putBoolean("locations_enabled", false);
                    editor.putBoolean("priority_enabled", true);
                    editor.putBoolean("reminder_enabled", true);
                    editor.putBoolean("repeat_enabled", true);
                    editor.putBoolean("star_enabled", false);
                    editor.putBoolean("start_date_enabled", false);
                    editor.putBoolean("start_time_enabled", false);
                    editor.putBoolean("status_enabled", false);
                    editor.putBoolean("subtasks_enabled", true);
                    editor.putBoolean("tags_enabled", false);
                    editor.putBoolean("timer_enabled", false);

                    editor.commit();
                    exit();
                }
            });
            // Sets every one of the 18 keys to true.
            findViewById(R.id.preset_functions_advanced_level).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences settings = getSharedPreferences("UTL_Prefs", 0);
                    SharedPreferences.Editor editor = settings.edit();

                    editor.putBoolean("contexts_enabled", true);
                    editor.putBoolean("due_date_enabled", true);
                    editor.putBoolean("due_time_enabled", true);
                    editor.putBoolean("length_enabled", true);
                    editor.putBoolean("note_folders_enabled", true);
                    editor.putBoolean("folders_enabled", true);
                    editor.putBoolean("goals_enabled", true);
                    editor.putBoolean("locations_enabled", true);
                    editor.putBoolean("priority_enabled", true);
                    editor.putBoolean("reminder_enabled", true);
                    editor.putBoolean("repeat_enabled", true);
                    editor.putBoolean("star_enabled", true);
                    editor.putBoolean("start_date_enabled", true);
                    editor.putBoolean("start_time_enabled", true);
                    editor.putBoolean("status_enabled", true);
                    editor.putBoolean("subtasks_enabled", true);
                    editor.putBoolean("tags_enabled", true);
                    editor.putBoolean("timer_enabled", true);

                    editor.commit();
                    exit();
                }
            });
            // Leaves the preferences untouched and does not finish this screen, so it stays under
            // FieldsUsed on the back stack. The setup flag is forwarded so the next screen
            // receives the same mode.
            findViewById(R.id.preset_functions_power_user).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ChooseTdPresetFieldsFunctions.this, FieldsUsed.class);
                    intent.putExtra("initial_account_setup", _initialAccountSetup);
                    startActivity(intent);
                }
            });
            // Saves nothing. The button is only visible outside setup, so exit() here just
            // finishes the screen.
            findViewById(R.id.preset_functions_cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit();
                }
            });


            // The preferences command bar is added only when the screen was opened from the
            // preferences, not during setup.
            if (!_initialAccountSetup) {
                new CommandBar(this).addPrefsScreenButtons();
            }

        }
    }

    // Exit the activity. Since this screen can be accessed in either preferences mode
    // or initial account setup mode, we behave accordingly.
    private void exit() {
        // During setup there is no earlier screen to return to, so the home page is opened
        // instead, on a cleared task, and this screen is finished (it swallows Back).
        if (_initialAccountSetup) {
            Intent intent = new Intent(this, HomePage.class);
            // CLEAR_TASK together with NEW_TASK removes the existing task's screens, so Back from
            // the home page cannot return to the setup flow.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else {
            // In preferences mode, finishing returns the user to whichever screen launched this
            // one.
            finish();
        }
    }


    /* User pressed a key.
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {

        /* We won't exit on the back key when we are in initial account setup mode. */
        if (keyCode == KeyEvent.KEYCODE_BACK && _initialAccountSetup) {
            // Returning true marks the key as handled, so the default Back behaviour of finishing
            // the activity never runs. During setup, picking a preset is the only way out of this
            // screen.
            return true;
        } else {
            // Other keys, and Back outside setup, get the default handling, where Back finishes
            // the screen without changing any preference.
            return super.onKeyDown(keyCode, event);
        }
    }
}
