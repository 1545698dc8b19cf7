package de.braranex.wiatrack.bravaro.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * A time of day setting, picked in a dialog and stored as "HH:mm"; values without a leading zero
 * ("8:00") are read as well.
 */
public class TimePreference extends DialogPreference {

	private int hour = 0;
	private int minute = 0;
	private TimePicker picker = null;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static int getHour(String time) {
		return Integer.parseInt(time.split(":")[0].trim());
	}

	public static int getMinute(String time) {
		return Integer.parseInt(time.split(":")[1].trim());
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return picker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			hour = picker.getCurrentHour();
			minute = picker.getCurrentMinute();
			String time = String.format("%02d:%02d", hour, minute);
			if (callChangeListener(time)) {
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time = restoreValue ? getPersistedString("00:00") : (String) defaultValue;
		if (time == null) {
			time = "00:00";
		}
		if (!restoreValue) {
			persistString(time);
		}
		hour = getHour(time);
		minute = getMinute(time);
	}
}
