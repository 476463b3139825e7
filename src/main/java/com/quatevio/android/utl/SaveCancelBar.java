/*
 * Inflates a bar with save and cancel controls, puts it into the activity's placeholder frame, and
 * lets callers swap the click handlers or change the save label and icon. The placeholder is
 * looked up by id on the activity, so the bar must be built after the activity's content view is
 * set. By default cancel sets a canceled result and finishes the activity.
 */
package com.quatevio.android.utl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * This class provides a "Save" and "Cancel" button bar.
 * 
 */
public class SaveCancelBar {
	private LinearLayout _saveWrapper, _cancelWrapper;
	private TextView _save, _cancel;
	private Activity _activity;
	
	/** Creates a standard 'Save' and 'Cancel' button bar.
	 *  
	 */
	public SaveCancelBar(Activity activity) {
		_activity=activity;
		
	    FrameLayout layout=
	    		(FrameLayout)activity.findViewById(R.id.save_cancel_placeholder);
	    LayoutInflater inflater=(LayoutInflater)
	    		_activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    // The bar is inflated with no parent and only then added to the placeholder frame.
	    LinearLayout wrapper=(LinearLayout)inflater.inflate(
	    		R.layout.save_cancel_bar, null);
    	_save=(TextView)wrapper.findViewById(R.id.save_button);
    	_cancel=(TextView)wrapper.findViewById(R.id.cancel_button);
    	// Click listeners go on these wrapper layouts rather than on the text views, so the
    	// setters below replace these listeners; save has no listener until setSaveHandler is
    	// called.
    	_saveWrapper=(LinearLayout)wrapper.findViewById(R.id.save_wrapper);
    	_cancelWrapper=(LinearLayout)wrapper.findViewById(R.id.cancel_wrapper);
    	Util.setFontSize(_save);
    	Util.setFontSize(_cancel);
    	
		layout.addView(wrapper);
		
		// Set the color of the divider bar if using the dark theme.
		if (Util.settings.getInt("theme", 0) == 1) {
			wrapper.findViewById(R.id.save_cancel_divider).
					setBackgroundColor(Color.argb(255, 0, 0, 0));
		}
    	
    	// By default, clicking 'Cancel' takes the user back to the previous
    	// screen.  You can change this.
    	_cancelWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_activity.setResult(Activity.RESULT_CANCELED);
				_activity.finish();
			}
		});
	}
	
	public void setSaveHandler(View.OnClickListener save) {
		_saveWrapper.setOnClickListener(save);
	}
	
	/**
	 * Replaces the default cancel behavior entirely, so the new handler must finish the activity
	 * itself if that is wanted.
	 */
	public void setCancelHandler(View.OnClickListener cancel) {
		_cancelWrapper.setOnClickListener(cancel);
	}
	
	public void changeSaveText(String c) {
		_save.setText(c);
	}
	
	public void changeSaveImage(int id) {
        Bitmap bm=BitmapFactory.decodeResource(_activity.getResources(), id);
        BitmapDrawable bd=new BitmapDrawable(_activity.getResources(), bm);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // to its natural size.
        bd.setBounds(new Rect(0, 0, 
        		bd.getIntrinsicWidth(), bd.getIntrinsicHeight()));
        _save.setCompoundDrawables(bd, null, null, null);
	}
}
