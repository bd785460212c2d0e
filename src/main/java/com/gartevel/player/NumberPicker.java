/*
 * Keeps the value in mCurrent and shows it in the text field through updateView. A tap steps by
 * one, and a long press posts mRepeater, which steps by mRepeatStep every mSpeed ms while the
 * button stays pressed. Losing focus commits a typed value. Every user change runs through
 * changeCurrent, which wraps at the bounds and calls the listener only when the value really
 * changes; setRange and setCurrent set the value directly and stay silent.
 */
package com.gartevel.player;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A number between two bounds, with buttons to step it up and down (held down, they repeat
 * at the set speed) and a field to type it in. Values wrap around at the bounds.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener, View.OnFocusChangeListener {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	/**
	 * Pads to two digits, so 5 shows as "05".
	 */
	public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
		public String toString(int value) {
			return String.format("%02d", value);
		}
	};

	private final Handler mHandler = new Handler();
	private final EditText mText;
	private final View mIncrement;
	private final View mDecrement;
	private Formatter mFormatter = null;
	private OnChangedListener mListener = null;
	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;
	private long mSpeed = 300;
	private int mRepeatStep = 0;

	private final Runnable mRepeater = new Runnable() {
		public void run() {
			// The sign of mRepeatStep picks the held button; once that button is released, the
			// runnable stops posting itself.
			View button = mRepeatStep > 0 ? mIncrement : mDecrement;
			if (button.isPressed()) {
				changeCurrent(mCurrent + mRepeatStep);
				mHandler.postDelayed(this, mSpeed);
			}
		}
	};

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mIncrement = findViewById(R.id.increment);
		mDecrement = findViewById(R.id.decrement);
		mText = (EditText) findViewById(R.id.timepicker_input);
		mIncrement.setOnClickListener(this);
		mDecrement.setOnClickListener(this);
		mIncrement.setOnLongClickListener(this);
		mDecrement.setOnLongClickListener(this);
		mText.setOnFocusChangeListener(this);
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateView();
	}

	/**
	 * @param speed the interval in ms between steps while a button is held down
	 */
	public void setSpeed(long speed) {
		mSpeed = speed;
	}

	/**
	 * Also resets the value to start without calling the listener.
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		mCurrent = start;
		updateView();
	}

	/**
	 * Sets the value without telling the listener.
	 */
	public void setCurrent(int current) {
		mCurrent = current;
		updateView();
	}

	public int getCurrent() {
		return mCurrent;
	}

	@Override
	public void onClick(View v) {
		// Losing focus commits any typed value first, so the step starts from it.
		mText.clearFocus();
		changeCurrent(mCurrent + (v == mIncrement ? 1 : -1));
	}

	@Override
	public boolean onLongClick(View v) {
		mText.clearFocus();
		mRepeatStep = v == mIncrement ? 1 : -1;
		// The first step runs at once on the handler; returning true keeps a click from firing as
		// well.
		mHandler.post(mRepeater);
		return true;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			try {
				int value = Integer.parseInt(mText.getText().toString().trim());
				// Text that is not a number, or lies outside the bounds, is replaced by the
				// current value below.
				if (value >= mStart && value <= mEnd) {
					changeCurrent(value);
					return;
				}
			} catch (NumberFormatException e) {
			}
			updateView();
		}
	}

	private void changeCurrent(int current) {
		// Wraps one step past a bound: with a range of 0 to 59, 60 becomes 0 and -1 becomes 59.
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		int old = mCurrent;
		mCurrent = current;
		updateView();
		if (mListener != null && old != current) {
			mListener.onChanged(this, old, current);
		}
	}

	private void updateView() {
		mText.setText(mFormatter == null ? String.valueOf(mCurrent) : mFormatter.toString(mCurrent));
	}
}
