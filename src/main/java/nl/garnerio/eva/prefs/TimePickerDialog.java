/*
 * A dialog preference that picks a time of day and persists it as a single int, hours times 100
 * plus minutes. When the dialog view is bound, the picker is set to the stored time. On
 * confirmation the picked value is saved and passed to the change listener, and getTime formats
 * the stored value for summaries.
 */
package nl.garnerio.eva.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import nl.garnerio.eva.R;

public class TimePickerDialog extends DialogPreference {
	// Time stored as hours * 100 + minutes
	private static final int DEFAULT_VALUE = 800;
	
	TimePicker mTp = null;

	public TimePickerDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPersistent(true);
		setDialogLayoutResource(R.layout.dialog_time);
	}
	
	public String getTime() {
		int time = getPersistedInt(DEFAULT_VALUE);
		// For example, 1405 becomes "14:05", and the default 800 becomes "8:00".
		return String.format("%d:%02d",(time/100),(time%100));
	}

	@Override
	protected void onBindDialogView(View view) {
		mTp = (TimePicker)view.findViewById(R.id.timepicker);
		int time = getPersistedInt(DEFAULT_VALUE);
		mTp.setCurrentHour(time/100);
		mTp.setCurrentMinute(time%100);
	   	super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// mTp is null if the dialog view was never bound.
		if(positiveResult && mTp != null) {
			int timeval = (mTp.getCurrentHour().intValue() * 100) + mTp.getCurrentMinute().intValue();
			persistInt(timeval);
			// The value is persisted first, so a listener that calls getTime reads the new time.
			callChangeListener(timeval);
		}
	}



}
