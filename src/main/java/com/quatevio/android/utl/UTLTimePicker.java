package com.quatevio.android.utl;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/*
 * This version of TimePickerDialog forces the minutes to increment in 5-minute increments.
 */

public class UTLTimePicker extends TimePickerDialog {
	int prevMinute;
	int prevHour;
	
	private boolean skipNextUpdate = false;

	private static final int UP = 1;
	private static final int DOWN = 2;

	public UTLTimePicker(Context context,
			OnTimeSetListener callBack, int hourOfDay, int minute,
			boolean is24HourView) {
		super(context, callBack, hourOfDay, minute, is24HourView);
		
		prevMinute = minute;
		prevHour = hourOfDay;
	}
	
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {    	
    	// Calling super.onTimeChanged and setting the picker's hour and minute below can call this
    	// method again; the flag stops that nested call from rounding a second time.
    	if ( skipNextUpdate ) {
    		return;
    	}
    	
    	// If hours increments, minutes will be set to 0. If hours decrement, minutes will
    	// be set to 59. In either case, we must undo the change of hours.
    	
    	if ( hourOfDay == (prevHour + 23) % 24 && minute == 59 ) {
    		// Undo the hour change the widget makes when the minutes wrap.
    		hourOfDay = prevHour;
    	}
    	// Minutes already at 0 did not wrap, so the hour change there is the user's own.
    	if ( hourOfDay == (prevHour + 1) % 24 && minute == 0 && prevMinute != 0 ) {
    		hourOfDay = prevHour;
    	}
    	
    	int newMin = minute;
    	
    	if ( newMin == prevMinute ) {
    		// Just update and return. Nothing else to do here.
    		skipNextUpdate = true;
    		prevHour = hourOfDay;
    		super.onTimeChanged(view, hourOfDay, minute);		
			skipNextUpdate = false;    		
    		return;
    	}

    	int direction;
    	// Landing on 59 counts as DOWN, and 59 to 0 counts as UP. For example, 10 to 9 goes DOWN
    	// to 5, and 10 to 11 goes UP to 15.
    	if ( newMin == 59 || ( newMin <= prevMinute && ( prevMinute != 59 || newMin != 0 ) ) ) {
    		direction = DOWN;
    	}
    	else {
    		direction = UP;
    	}
    	
    	if ( direction == UP ) {
    		if ( newMin == 0 ) {
    			newMin = 0;
    		}
    		else if ( newMin > 0 && newMin <= 5 ) {
    			newMin = 5;
    		}
    		else if ( newMin <= 10 ) {
    			newMin = 10;
    		}
    		else if ( newMin <= 15 ) {
    			newMin = 15;
    		}
    		else if ( newMin <= 20 ) {
    			newMin = 20;
    		}
    		else if ( newMin <= 25 ) {
    			newMin = 25;
    		}
    		else if ( newMin <= 30 ) {
    			newMin = 30;
    		}
    		else if ( newMin <= 35 ) {
    			newMin = 35;
    		}
    		else if ( newMin <= 40 ) {
    			newMin = 40;
    		}
    		else if ( newMin <= 45 ) {
    			newMin = 45;
    		}
    		else if ( newMin <= 50 ) {
    			newMin = 50;
    		}
    		else if ( newMin <= 55 ) {
    			newMin = 55;
    		}
    		else {
    			newMin = 0;
    		}
    	}
    	else {
    		// Round down to a whole multiple of 5.
    		newMin = (newMin / 5) * 5;
    	}
    	    	
    	prevMinute = newMin;
    	prevHour = hourOfDay;
    	
    	skipNextUpdate = true;
		super.onTimeChanged(view, hourOfDay, newMin);		
		view.setCurrentHour(hourOfDay);
		view.setCurrentMinute(newMin);
		skipNextUpdate = false;
    	
    }
}
