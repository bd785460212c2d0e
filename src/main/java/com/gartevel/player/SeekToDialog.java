/*
 * Lets the user pick a seek target as hours, minutes and seconds. The constructor converts the
 * current position and the total length from milliseconds to seconds, sets up three NumberPickers
 * and loads the current position into them with setTime. Every picker change goes through
 * onChanged, which snaps the pickers back when the picked time is not before the end. The caller
 * reads the chosen value with getTimeMs from the click listener it passed in.
 */
package com.gartevel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

public class SeekToDialog extends AlertDialog 
							implements NumberPicker.OnChangedListener {
	
	/**
	 * Both fields hold whole seconds: the constructor divides the millisecond arguments by 1000,
	 * so 125999 ms becomes 125.
	 */
	private long mTotalLength = 0;
	private long mCurrentPosition = 0;
	
	private NumberPicker mHourPicker = null;
	private NumberPicker mMinutePicker = null;
	private NumberPicker mSecondPicker = null;

	protected SeekToDialog(Context context, DialogInterface.OnClickListener 
			clickListener, long curPos, long length) {
		super(context);
		
		mTotalLength = length / 1000;
		mCurrentPosition = curPos/1000;

		LayoutInflater factory = LayoutInflater.from(context);
		final View contentView = factory.inflate(R.layout.seek_to_dialog, null);

		setTitle(R.string.seek_to_dialog_title);
		// One listener serves both buttons, so it must tell OK from Cancel by the button id it
		// receives.
		setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), 
				clickListener);
		setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), 
				clickListener);
		setIcon(R.drawable.ic_dialog_time);

		// create picker and set its properties
		mHourPicker = (NumberPicker) contentView.findViewById(R.id.hour_number_picker);
		mHourPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		mHourPicker.setSpeed(200);
		mHourPicker.setRange(0, 24);
		mHourPicker.setOnChangeListener(this);
		
		mMinutePicker = (NumberPicker) contentView.findViewById(R.id.minute_number_picker);
		mMinutePicker.setSpeed(200);
		mMinutePicker.setRange(0, 59);
		mMinutePicker.setOnChangeListener(this);
		
		mSecondPicker = (NumberPicker) contentView.findViewById(R.id.second_number_picker);
		mSecondPicker.setSpeed(200);
		mSecondPicker.setRange(0, 59);
		mSecondPicker.setOnChangeListener(this);

		// set time to dialog
		setTime(mCurrentPosition);

		setView(contentView);
	}
	
	/**
	 * Sums the pickers into seconds and scales the total to milliseconds, e.g. 1:02:05 gives (3600
	 * + 120 + 5) * 1000 = 3725000.
	 */
	public long getTimeMs() {
		int hours = mHourPicker.getCurrent() * 3600;
		int minute = mMinutePicker.getCurrent() * 60;
		int second = mSecondPicker.getCurrent();
		
		return (hours + minute + second) * 1000;
	}
	
	/**
	 * Restores the current position when the picked time reaches the total length.
	 */
	@Override
	public void onChanged(NumberPicker picker, int oldVal, int newVal) {
		long hours = 0;
		long minutes = 0;
		long seconds = 0;
		
		// The picker that changed contributes newVal from the callback, and the other two
		// contribute their current values.
		if (picker == mHourPicker) {
			hours = newVal * 3600;
			minutes = mMinutePicker.getCurrent() * 60;
			seconds = mSecondPicker.getCurrent();
		} else if (picker == mMinutePicker) {
			hours = mHourPicker.getCurrent() * 3600;
			minutes = newVal * 60;
			seconds = mSecondPicker.getCurrent();
		} else {
			hours = mHourPicker.getCurrent() * 3600;
			minutes = mMinutePicker.getCurrent() * 60;
			seconds = newVal;
		}
		
		// Reaching the length exactly also resets: with a 300 s stream, picking 0:05:00 gives 300
		// and is rejected.
		if (hours + minutes + seconds >= mTotalLength) {
			setTime(mCurrentPosition);

			String message = getContext().getString(R.string.msg_seek_to_length_error) + 
								Utils.getTimeFromMs(mTotalLength * 1000);
			Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * @param time time in seconds
	 */
	private void setTime(long time) {
		// Splits seconds into fields, e.g. 3725 gives 1 hour with 125 left over, which becomes 2
		// minutes and 5 seconds.
		int hours = (int)(time / 3600);
		int left = (int)(time % 3600);
		int minutes = left / 60;
		int seconds = left % 60;
		
		mHourPicker.setCurrent(hours);
		mMinutePicker.setCurrent(minutes);
		mSecondPicker.setCurrent(seconds);
	}
	
}
