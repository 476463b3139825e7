package com.quatevio.android.utl;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * This class allows the user to edit reminder options.
 * 
 */
public class ReminderOptions extends Activity {
    /**
     * Request code for the ringtone picker, matched in onActivityResult.
     */
    private static final int SET_SOUND=2;
    private Button _sound;
    private Spinner _vibe, _light;
    private EditText _nagInterval;
    /**
     * False until the vibration spinner's listener has fired once, so setting the saved selection
     * in onCreate does not play a pattern.
     */
    private boolean _vibeSpinnerInitialized;
    
    /** Called when activity is first needed.
     */
    public void onCreate(Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
        Util.appInit(this);
        Util.setTheme(this);
        Util.log("Started editing reminder options.");
        
        // Reset on every create so the first listener call is again treated as the initial one.
        _vibeSpinnerInitialized=false;

		setContentView(R.layout.reminder_options);
		Util.setFontSize(this, new int[]{
			R.id.reminder_sound_txt,
			R.id.reminder_sound_button,
			R.id.reminder_vibe_txt,
			R.id.reminder_nag_edit,
			R.id.reminder_nag_txt,
			R.id.reminder_light_txt,
			R.id.reminder_light_color_notice
		});
		setTitle(R.string.Reminder_Options);
		
		// Configure spinners.
		Util.initSpinner(this, R.id.reminder_vibe_spinner, 
				R.array.vibe_patterns_readable);
		Util.initSpinner(this, R.id.reminder_light_spinner,
				R.array.readable_light_colors);
		
		_sound=(Button)findViewById(R.id.reminder_sound_button);
		_vibe=(Spinner)findViewById(R.id.reminder_vibe_spinner);
		_light=(Spinner)findViewById(R.id.reminder_light_spinner);
		_nagInterval=(EditText)findViewById(R.id.reminder_nag_edit);
		
		// The sound button just shows the current sound.
		// Set it now.
		String ringtone,vibePattern;
		// An empty string means no sound and "Default" means the system default. Any other value
		// is a URI string saved from the picker.
		ringtone=Util.settings.getString("ringtone","Default");
		if (ringtone.length() == 0) {
			_sound.setText(R.string.None);
		} else if (ringtone.equals("Default")) {
			_sound.setText(R.string.Default);
		} else {
			Uri soundUri=Uri.parse(ringtone);
			Ringtone r=RingtoneManager.getRingtone(this, soundUri);
			if (r != null) {
				_sound.setText(r.getTitle(this));
			} else {
				_sound.setText(R.string.None);
			}
		}
		
		// Set the current vibration pattern.
		vibePattern=Util.settings.getString("vibe_pattern", "Default");
		_vibe.setPrompt(Util.getString(R.string.Vibe_Pattern));
		if (vibePattern.length()==0) {
			// Position 1 is used for an empty saved pattern and position 0 for Default. A saved
			// value that matches no system pattern leaves the spinner at its initial selection.
			_vibe.setSelection(1);
		} else if (vibePattern.equals("Default")) {
			_vibe.setSelection(0);
		} else {
			// The readable and system arrays are parallel: index i names the same pattern in both,
			// which onPause also relies on.
			String vibeArray[]=getResources().getStringArray(
					R.array.vibe_patterns_system);
			for (int i=0;i<vibeArray.length;i++) {
				if (vibeArray[i].equals(vibePattern)) {
					_vibe.setSelection(i);
					break;
				}
			}
		}
		
		// Set the reminder light.
		_light.setSelection(Util.settings.getInt("reminder_light", 0));
		
		// Set the nag interval
		int nag=Util.settings.getInt("nag_interval", 15);
		_nagInterval.setText(new Integer(nag).toString());
		
		_sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(
						RingtoneManager.ACTION_RINGTONE_PICKER);
				// Lets the picker list both notification and alarm sounds.
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
						RingtoneManager.TYPE_NOTIFICATION | RingtoneManager.TYPE_ALARM);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
						Util.getString(R.string.Select_Reminder_Sound));
				
				// Set the current value
				String ringtone=Util.settings.getString("ringtone","Default");
				// The picker's current selection mirrors the three saved forms: null for none, the
				// default notification URI for Default, and the parsed URI otherwise.
				if (ringtone.length() == 0) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							(Parcelable)null);
				} else if (ringtone.equals("Default")) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
							Settings.System.DEFAULT_NOTIFICATION_URI);
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
						Uri.parse(ringtone));
				}
				startActivityForResult(intent, SET_SOUND);
			}
		});
		
		
		/* The listener is called once when the screen first opens.
		 * Only play the pattern if the spinner value changes after it has
		 * already been initialized.
		 */
		_vibe.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (_vibeSpinnerInitialized) {
					int pos=_vibe.getSelectedItemPosition();
					// Only play a pattern if not set to Default or None (an empty pattern).
					if (pos > 1) {
						String vibePattern[]=
								getResources().getStringArray(
								R.array.vibe_patterns_system);
						// Split the pattern into an array of waits and vibrates
						String items[]=vibePattern[pos].split(",");
						long pattern[]=new long[items.length];
						for (int i=0;i<items.length;i++) {
							pattern[i]=Long.parseLong(items[i]);
						}
						Vibrator vibe=(Vibrator)getSystemService(
								Activity.VIBRATOR_SERVICE);
						// -1 plays the pattern once without repeating.
						vibe.vibrate(pattern, -1);
					}
				} else {
					_vibeSpinnerInitialized=true;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Do nothing.
			}
			
		});
		
		// Set up the pop-up command bar.
	    CommandBar cb=new CommandBar(this);
	    cb.addPrefsScreenButtons();
	}
	
	/** Receive results from activities.  For the ringtone picker activity,
	 *  the picked URI will be null if the user selects a "None" ringtone.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SET_SOUND:
			// With no returned Intent, the saved sound stays as it was.
			if (data != null) {
				Uri uri=(Uri)data.getParcelableExtra(
						RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (uri != null) {
					Ringtone r = RingtoneManager.getRingtone(this, uri);
					// A picked URI that yields no Ringtone is ignored, so both the preference and
					// the button stay unchanged.
					if (r != null) {
						Util.updatePref("ringtone", uri.toString());
						_sound.setText(r.getTitle(this));
					}
				} else {
					_sound.setText(R.string.None);
					Util.updatePref("ringtone", "");
				}
			}
			break;
		}
	}
	
	/** Called when activity is paused (such as when you start another
	 * activity.
	 */
	public void onPause() {
		super.onPause();

		// Store the vibration pattern
		int pos=_vibe.getSelectedItemPosition();
		// Saves the system-array string at the spinner position, in the form onCreate reads back.
		Util.updatePref("vibe_pattern", getResources().getStringArray(
				R.array.vibe_patterns_system)[pos]);
		
		// Update the nag interval
		try {
			// Text that is not an integer, including an empty field, keeps the previously saved
			// interval.
			Util.updatePref("nag_interval",
					Integer.parseInt(_nagInterval.getText().toString()));
		} catch (NumberFormatException e) {
			// Do nothing.
		}
		
		// Store the reminder light
		Util.updatePref("reminder_light", _light.getSelectedItemPosition());
	}
}
