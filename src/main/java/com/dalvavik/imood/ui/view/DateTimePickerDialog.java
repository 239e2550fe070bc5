/*
 * Shows a dialog with a date picker and a time picker, both filled from a given Date, and hands
 * the chosen moment to an OnDateSetListener when the positive button is pressed. The pickers are
 * read only at that point, and a result later than the current time is replaced by the current
 * time.
 */
package com.dalvavik.imood.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.dalvavik.imood.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {

	private final DatePicker mDatePicker;
	private final TimePicker mTimePicker;
	private final OnDateSetListener mCallBack;
	private final Calendar mCalendar;
	private boolean mTitleNeedsUpdate = true;

	/**
	 * The callback used to indicate the user is done filling in the date.
	 */
	public interface OnDateSetListener {

		/**
		 * @param view
		 *            The date picker of the dialog.
		 * @param date
		 *            The date and time that was set.
		 */
		void onDateSet(DatePicker view, Date date);
	}

	public DateTimePickerDialog(Context context, OnDateSetListener callBack,
			Date date) {
		this(context, 0, callBack, date);
	}

	/**
	 * The shorter constructor passes theme 0. The Set and Cancel buttons both route to onClick,
	 * where Cancel triggers no callback.
	 */
	public DateTimePickerDialog(Context context, int theme,
			OnDateSetListener callBack, Date date) {
		super(context, theme);
		setTitle(R.string.edit_date_title);
		mCallBack = callBack;
		mCalendar = Calendar.getInstance();
		Context dcontext = getContext();
		setButton(AlertDialog.BUTTON_POSITIVE, dcontext.getText(R.string.set),
				this);
		setButton(AlertDialog.BUTTON_NEGATIVE,
				dcontext.getText(R.string.cancel), this);
		setIcon(0);
		LayoutInflater inflater = (LayoutInflater) dcontext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.date_time_picker_dialog, null);
		setView(view);
		mCalendar.setTime(date);
		int year = mCalendar.get(Calendar.YEAR);
		int monthOfYear = mCalendar.get(Calendar.MONTH);
		int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = mCalendar.get(Calendar.MINUTE);
		mDatePicker = (DatePicker) view.findViewById(R.id.date_picker);
		mDatePicker.init(year, monthOfYear, dayOfMonth, this);
		// Where supported, the calendar stops at today; times later today can still be picked and
		// are caught in tryNotifyDateSet.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mDatePicker.setMaxDate(System.currentTimeMillis());
		}
		mTimePicker = (TimePicker) view.findViewById(R.id.time_picker);
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
		mTimePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		mTimePicker.setOnTimeChangedListener(this);
	}

	/**
	 * Only the positive or neutral button reports a date.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE)
			tryNotifyDateSet();
		else if (which == BUTTON_NEUTRAL)
			tryNotifyDateSet();
	}

	/**
	 * Empty, so picker changes are not tracked as they happen, only read on confirm.
	 */
	public void onDateChanged(DatePicker view, int year, int month, int day) {
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
	}

	/**
	 * Also resets the shared calendar, so the seconds and milliseconds of this date are the ones
	 * kept on the next confirm.
	 */
	public void updateDate(Date date) {
		mCalendar.setTime(date);
		int year = mCalendar.get(Calendar.YEAR);
		int monthOfYear = mCalendar.get(Calendar.MONTH);
		int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
		int hourOfDay = mCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = mCalendar.get(Calendar.MINUTE);

		mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minute);
	}

	/**
	 * With no callback the pickers are never read. Only year to minute are written into mCalendar,
	 * so seconds and milliseconds stay from the last Date set: starting at 10:15:42 and picking
	 * 11:30 gives 11:30:42.
	 */
	private void tryNotifyDateSet() {
		if (mCallBack != null) {
			// Clearing focus commits any value still being typed into the pickers before they are
			// read.
			mDatePicker.clearFocus();
			mTimePicker.clearFocus();
			int year = mDatePicker.getYear();
			int monthOfYear = mDatePicker.getMonth();
			int dayOfMonth = mDatePicker.getDayOfMonth();
			int hourOfDay = mTimePicker.getCurrentHour();
			int minute = mTimePicker.getCurrentMinute();
			mCalendar.set(Calendar.YEAR, year);
			mCalendar.set(Calendar.MONTH, monthOfYear);
			mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			mCalendar.set(Calendar.MINUTE, minute);
			Date newDate = mCalendar.getTime();
			Date now = new Date();
			// A moment after now, such as later today, is replaced by the current time and a short
			// toast is shown before the callback fires.
			if (newDate.after(now)) {
				newDate = now;
				Toast.makeText(getContext(), R.string.date_in_future_error,
						Toast.LENGTH_SHORT).show();
			}
			mCallBack.onDateSet(mDatePicker, newDate);
		}
	}
}
