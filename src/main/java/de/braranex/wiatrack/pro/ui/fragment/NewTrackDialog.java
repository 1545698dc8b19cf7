/*
 * Shows a dialog in which the user picks a from/to date-time range for a track, either from a
 * spinner of shortcuts (today, yesterday, last week, last month) or by setting each date and time
 * in separate picker dialogs. All range state lives in four TextViews as locale-formatted text,
 * and every reader reparses that text with parseDateTime: OK validation, listener notification and
 * persistence. onPause saves the range and the spinner position to private SharedPreferences, and
 * onResume restores them. The nested picker fragments write their result back by finding this
 * dialog under the tag "fragment_new_track" and matching the view id they were given.
 */
package de.braranex.wiatrack.pro.ui.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import de.braranex.wiatrack.pro.lib.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NewTrackDialog extends DialogFragment implements
		AdapterView.OnItemSelectedListener {

    /**
     * Keys for the range bounds, which onPause stores as epoch milliseconds and onResume reads
     * back; PREFS_SELECTION holds the spinner position.
     */
    public static final String PREFS_FROM = "FROM";
    public static final String PREFS_TO = "TO";
    private static final String PREFS_NAME = "NEWTRACKDIALOG_PREFS";
    private static final String PREFS_SELECTION = "SELECTION";
    /**
     * Argument key for the id of the TextView a picker writes back to; the other picker arguments
     * use Calendar field constants turned into strings as keys.
     */
    private static final String TEXT_VIEW_ID = "textViewId";

    /**
     * Assigned in onCreateDialog, which runs before onResume and onPause read it.
     */
    private SharedPreferences mPrefs;

    /**
     * Called in registration order; a listener added twice is called twice.
     */
    ArrayList<NewTrackDialogListener> listeners = new ArrayList<NewTrackDialogListener>();

    private TextView mFromDate, mToDate, mFromTime, mToTime;

	/**
	 * Spinner positions follow the DateSelectorValues order, so position 0 means a hand-edited
	 * interval; onItemSelected relies on this mapping.
	 */
	Spinner mTimeShortcutSpinner;

	/**
	 * from and to both null means the user cancelled; otherwise both are parsed and from is not
	 * after to.
	 */
	public interface NewTrackDialogListener {
		public void onFinishNewTrackDialog(Date from, Date to);
	}

    @Override
    public void onResume() {
        super.onResume();

        // These defaults of today 00:00:00 to 23:59:59 apply only when no range has been stored
        // yet.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        long millisToday_00_00 = cal.getTimeInMillis();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        long millisToday_23_59 = cal.getTimeInMillis();

        long fromMillis = mPrefs.getLong(PREFS_FROM, millisToday_00_00);
        long toMillis = mPrefs.getLong(PREFS_TO, millisToday_23_59);
        int selectedIndex = mPrefs.getInt(PREFS_SELECTION, 0);
        DateSelectorValues[] selectorValues = DateSelectorValues.values();
        // Falls back to position 0 if the stored index is beyond the known shortcuts.
        if (selectorValues.length <= selectedIndex) {
            selectedIndex = 0;
        }
        mTimeShortcutSpinner.setSelection(selectedIndex);

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());

        cal.setTimeInMillis(fromMillis);
        Date from = cal.getTime();
        mFromDate.setText(dateFormat.format(from));
        mFromTime.setText(timeFormat.format(from));

        cal.setTimeInMillis(toMillis);
        Date to = cal.getTime();
        mToDate.setText(dateFormat.format(to));
        mToTime.setText(timeFormat.format(to));

        // Attached only after the stored selection and texts are restored, and detached again in
        // onPause, so shortcut recalculation runs only while the dialog is resumed.
        mTimeShortcutSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onPause() {
        SharedPreferences.Editor edit = mPrefs.edit();

        // parseDateTime drops milliseconds and keeps seconds only if the time format shows them,
        // so the stored bounds are what the fields display.
        edit.putLong(PREFS_FROM, parseDateTime(mFromDate.getText().toString(),
                mFromTime.getText().toString()).getTime());
        edit.putLong(PREFS_TO, parseDateTime(mToDate.getText().toString(),
                mToTime.getText().toString()).getTime());
        edit.putInt(PREFS_SELECTION, mTimeShortcutSpinner.getSelectedItemPosition());
        edit.apply();
        mTimeShortcutSpinner.setOnItemSelectedListener(null);
        super.onPause();
    }

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        mPrefs = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// The null button handlers are replaced in onShow; here they only create the buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(getResources().getString(R.string.track_params))
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_new_track, null);

		mFromDate = (TextView) view.findViewById(R.id.txt_from_date);
		mFromTime = (TextView) view.findViewById(R.id.txt_from_time);
		mToDate = (TextView) view.findViewById(R.id.txt_to_date);
		mToTime = (TextView) view.findViewById(R.id.txt_to_time);

		mFromDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(mFromDate);
				// Moving the spinner to position 0 marks the range as hand-edited; onItemSelected
				// ignores position 0, so the value chosen in the picker is not overwritten.
				mTimeShortcutSpinner.setSelection(0);
			}
		});
		mToDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerDialog(mToDate);
				mTimeShortcutSpinner.setSelection(0);
			}
		});

		mFromTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePickerDialog(mFromTime);
				mTimeShortcutSpinner.setSelection(0);
			}
		});
		mToTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePickerDialog(mToTime);
				mTimeShortcutSpinner.setSelection(0);
			}
		});

		// Fills the fields with today before the spinner exists; selectDates touches only the text
		// views. The click listeners above read the spinner only when tapped, after it is
		// assigned.
		selectDates(DateSelectorValues.TODAY);

		mTimeShortcutSpinner = (Spinner) view
				.findViewById(R.id.time_shortcut_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.time_shortcut_values,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTimeShortcutSpinner.setAdapter(adapter);

		builder.setView(view);
		// Keeps this fragment instance, including its registered listeners, across configuration
		// changes.
		setRetainInstance(true);
        final AlertDialog alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                // Replacing the button's own click listener after the dialog is shown stops
                // AlertDialog from dismissing automatically, so the dialog stays open when
                // validation fails.
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Date from = parseDateTime(
                                mFromDate.getText().toString(), mFromTime.getText().toString());
                        // An unparsable field is only logged; the dialog stays open.
                        if (from == null) {
                            Log.e("Wiatrack", " NewTrackDialog from==null");
                            return;
                        }
                        Date to = parseDateTime(mToDate.getText().toString(),
                                mToTime.getText().toString());
                        if (to == null) {
                            Log.e("Wiatrack", " NewTrackDialog to==null");
                            return;
                        }
                        // Equal bounds are accepted; only from strictly after to is rejected.
                        if (from.getTime() > to.getTime()) {
                            Toast.makeText(getActivity(), R.string.from_greater,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            notifyListeners(false);
                            alertDialog.dismiss();
                        }
                    }
                });
                b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        notifyListeners(true);
                        alertDialog.dismiss();
                    }
                });
            }
        });

		return alertDialog;
	}

	public void addNewTrackDialogListener(NewTrackDialogListener lis) {
		listeners.add(lis);
	}

	/**
	 * Removes one occurrence and returns false if the listener was not registered.
	 */
	public boolean removeNewTrackDialogListener(NewTrackDialogListener lis) {
		return listeners.remove(lis);
	}

	/**
	 * On OK, the fields are parsed again for each listener, so every listener gets its own Date
	 * objects.
	 */
	private void notifyListeners(boolean cancel) {
		for (NewTrackDialogListener l : listeners) {
			if (cancel) {
				l.onFinishNewTrackDialog(null, null);
			} else {
				l.onFinishNewTrackDialog(parseDateTime(
						mFromDate.getText().toString(),
						mFromTime.getText().toString()), parseDateTime(
						mToDate.getText().toString(), mToTime.getText()
								.toString()));
			}
		}
	}

	/**
	 * Takes the calendar day from dateStr and the time of day from timeStr. For example, a date
	 * text parsing to some day at midnight plus the time text "14:30" gives that day at
	 * 14:30:00.000. Any exception, including a ParseException from either part, yields null.
	 */
	private Date parseDateTime(String dateStr, String timeStr) {
		Calendar cal = Calendar.getInstance();
		try {
			Date date = parseDate(dateStr);
			Date time = parseTime(timeStr);
			cal.setTime(date);
			Calendar tmpCal = Calendar.getInstance();
			tmpCal.setTime(time);
			// Only hour, minute and second are copied, because the parsed time Date carries no
			// useful calendar day.
			cal.set(Calendar.HOUR_OF_DAY, tmpCal.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, tmpCal.get(Calendar.MINUTE));
			cal.set(Calendar.SECOND, tmpCal.get(Calendar.SECOND));
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Computes the range for a shortcut relative to the current moment and writes it into the four
	 * fields with the locale date and time formats.
	 */
	private void selectDates(DateSelectorValues selected) {
		Date from, to;
		Calendar cal = Calendar.getInstance();
		if (selected == DateSelectorValues.TODAY) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			from = cal.getTime();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			to = cal.getTime();
		} else if (selected == DateSelectorValues.YESTERDAY) {
			cal.add(Calendar.DAY_OF_MONTH, -1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			from = cal.getTime();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			to = cal.getTime();
		} else if (selected == DateSelectorValues.LAST_WEEK) {
			// Steps back one week and then moves to the locale's first weekday. With Monday first
			// and today a Wednesday, from is the previous week's Monday at 00:00:00 and to is six
			// days later, that Sunday at 23:59:59.
			cal.add(Calendar.WEEK_OF_YEAR, -1);
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			from = cal.getTime();

			cal.add(Calendar.DAY_OF_WEEK, 6);
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			to = cal.getTime();
		} else if (selected == DateSelectorValues.LAST_MONTH) {
			// The month is shifted before the day is set, so on the 31st the calendar clamps into
			// the shorter previous month before moving to day 1.
			cal.add(Calendar.MONTH, -1);
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			from = cal.getTime();

			// getActualMaximum gives the real length of that month, for example 28 or 29 for
			// February.
			cal.set(Calendar.DAY_OF_MONTH,
					cal.getActualMaximum(Calendar.DAY_OF_MONTH));
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			to = cal.getTime();
		} else {
			// SPECIFIED_INTERVAL reaches this branch; the values are unused because the check
			// below skips updating the fields.
			from = cal.getTime();
			to = cal.getTime();
		}
		if (selected != DateSelectorValues.SPECIFIED_INTERVAL) {
			DateFormat dateFormat = android.text.format.DateFormat
					.getDateFormat(getActivity());
			String fromStr = dateFormat.format(from);
			mFromDate.setText(fromStr);
			DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(getActivity());
			String fromTimeStr = timeFormat.format(from);
			mFromTime.setText(fromTimeStr);
			String toStr = dateFormat.format(to);
			mToDate.setText(toStr);
			String toTimeStr = timeFormat.format(to);
			mToTime.setText(toTimeStr);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions follow the DateSelectorValues order; position 0 keeps whatever the fields
		// hold.
		switch (position) {
		case 0: // Specified Interval
			break;
		case 1: // Today
			selectDates(DateSelectorValues.TODAY);
			break;
		case 2: // Yesterday
			selectDates(DateSelectorValues.YESTERDAY);
			break;
		case 3: // Last week
			selectDates(DateSelectorValues.LAST_WEEK);
			break;
		case 4: // Last month
			selectDates(DateSelectorValues.LAST_MONTH);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		mFromDate.setText("Nothing selected.");

	}

	/**
	 * Parses with the same locale format used to display dates, so only text this class wrote, or
	 * text in that format, is accepted.
	 */
	private Date parseDate(String dateStr) throws ParseException {
		DateFormat dateFormat = android.text.format.DateFormat
				.getDateFormat(getActivity());
		return dateFormat.parse(dateStr);
	}

	private Date parseTime(String timeStr) throws ParseException {
		DateFormat format = android.text.format.DateFormat
				.getTimeFormat(getActivity());
		return format.parse(timeStr);
	}

	/**
	 * Opens a time picker preset to the time in timeView; if that text does not parse, the picker
	 * starts at the current time.
	 */
	private void showTimePickerDialog(TextView timeView) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		TimePickerFragment dialog = new TimePickerFragment();
		DateFormat format = android.text.format.DateFormat
				.getTimeFormat(getActivity());
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		try {
			Date date = format.parse(timeView.getText().toString());
			cal.setTime(date);
		} catch (ParseException e) {
			// There was a parse exception, just ignore it and use the default
			// time.
			cal.getTime();
		}
		// Passing the view id lets the picker find which field to update after it is recreated,
		// because fragment arguments survive recreation.
		args.putInt(TEXT_VIEW_ID, timeView.getId());
		args.putInt(Calendar.HOUR_OF_DAY + "", cal.get(Calendar.HOUR_OF_DAY));
		args.putInt(Calendar.MINUTE + "", cal.get(Calendar.MINUTE));
		dialog.setArguments(args);
		dialog.show(fm, "fragment_time_picker");
	}

	private void showDatePickerDialog(TextView dateView) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		DatePickerFragment dialog = new DatePickerFragment();
		DateFormat format = android.text.format.DateFormat
				.getDateFormat(getActivity());
		Bundle args = new Bundle();
		Calendar cal = Calendar.getInstance();
		try {
			Date date = format.parse(dateView.getText().toString());
			cal.setTime(date);
		} catch (ParseException e) {
			// There was a parse exception, just ignore it and use the default
			// date.
			cal.getTime();
		}
		args.putInt(TEXT_VIEW_ID, dateView.getId());
		args.putInt(Calendar.DAY_OF_MONTH + "", cal.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH is zero-based, which matches what DatePickerDialog expects.
		args.putInt(Calendar.MONTH + "", cal.get(Calendar.MONTH));
		args.putInt(Calendar.YEAR + "", cal.get(Calendar.YEAR));
		dialog.setArguments(args);
		dialog.show(fm, "fragment_date_picker");
	}

	private enum DateSelectorValues {
		SPECIFIED_INTERVAL, TODAY, YESTERDAY, LAST_WEEK, LAST_MONTH
	}

	/**
	 * Time picker whose result is formatted with the locale time format and written into the
	 * from-time or to-time field of the NewTrackDialog registered as "fragment_new_track".
	 */
	public static class TimePickerFragment extends DialogFragment implements
			TimePickerDialog.OnTimeSetListener {

		private int mTextViewId;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The current time as the default values for the time picker
			final Calendar c = Calendar.getInstance();
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);
			Bundle args = getArguments();
			// Without arguments the picker shows the current time, and mTextViewId stays 0, so no
			// field is updated.
			if (args != null) {
				mTextViewId = args.getInt(TEXT_VIEW_ID);
				hour = args.getInt(Calendar.HOUR_OF_DAY + "", hour);
				minute = args.getInt(Calendar.MINUTE + "", minute);
			}
			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					android.text.format.DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker timePicker, int hour, int minute) {
			// Today's date fills the unused date part; only the formatted time reaches the field.
			final Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, hour);
			c.set(Calendar.MINUTE, minute);
			java.text.DateFormat timeFormat = android.text.format.DateFormat
					.getTimeFormat(getActivity());
			String text = timeFormat.format(c.getTime());
			// Requires this dialog to have been shown with the tag "fragment_new_track"; the
			// lookup uses the activity's support fragment manager.
			NewTrackDialog dialog = (NewTrackDialog) getActivity()
					.getSupportFragmentManager().findFragmentByTag(
							"fragment_new_track");
			TextView textView = null;
			if (dialog.mFromTime.getId() == mTextViewId) {
				textView = dialog.mFromTime;
			} else if (dialog.mToTime.getId() == mTextViewId) {
				textView = dialog.mToTime;
			}
			// An id that matches neither time field leaves both unchanged.
			if (textView != null) {
				textView.setText(text);
			}
		}
	}

	/**
	 * Date picker counterpart of TimePickerFragment; it writes the locale-formatted date into the
	 * from-date or to-date field, chosen by the passed view id.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		private int mTextViewId;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The current date as the default values for the date picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			Bundle args = getArguments();
			if (args != null) {
				mTextViewId = args.getInt(TEXT_VIEW_ID);
				year = args.getInt(Calendar.YEAR + "", year);
				month = args.getInt(Calendar.MONTH + "", month);
				day = args.getInt(Calendar.DAY_OF_MONTH + "", day);
			}
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The time of day stays at the current time, but only the formatted date is written to
			// the field.
			final Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			java.text.DateFormat timeFormat = android.text.format.DateFormat
					.getDateFormat(getActivity());
			String text = timeFormat.format(cal.getTime());
			NewTrackDialog dialog = (NewTrackDialog) getActivity()
					.getSupportFragmentManager().findFragmentByTag(
							"fragment_new_track");
			TextView textView = null;
			if (dialog.mFromDate.getId() == mTextViewId) {
				textView = dialog.mFromDate;
			} else if (dialog.mToDate.getId() == mTextViewId) {
				textView = dialog.mToDate;
			}
			if (textView != null) {
				textView.setText(text);
			}
		}
	}
}
