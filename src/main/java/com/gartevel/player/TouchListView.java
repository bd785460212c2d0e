/*
 * Tracks one drag in mDragPos. onInterceptTouchEvent starts a drag on a press inside a row's
 * grabber view and claims the gesture. onTouchEvent then takes the events until release, when it
 * reports the source and target rows to the DropListener, or until cancel, when it only forgets
 * the drag.
 */
package com.gartevel.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by their grabber view (the grabber attribute) and dropped
 * on another row; the DropListener then gets the two positions.
 */
public class TouchListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/**
	 * -1 when the grabber attribute is missing; findViewById then finds no grabber, so no drag
	 * starts.
	 */
	private int mGrabberId = -1;
	private int mDragPos = INVALID_POSITION;
	private DropListener mDropListener = null;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		a.recycle();
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				// Child views cover only the visible rows, so the adapter position is shifted by
				// the first visible one.
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = row.findViewById(mGrabberId);
				if (grabber != null) {
					Rect hit = new Rect();
					grabber.getHitRect(hit);
					// The hit rect is in the row's coordinates, so the touch point is moved from
					// list coordinates to row coordinates first.
					if (hit.contains(x - row.getLeft(), y - row.getTop())) {
						mDragPos = pos;
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (to == INVALID_POSITION) {
				// Dropped above or below the rows: the first or the last place.
				to = ev.getY() < 0 ? 0 : getCount() - 1;
			}
			// A drop on the starting row is not reported.
			if (to != mDragPos) {
				mDropListener.drop(mDragPos, to);
			}
			mDragPos = INVALID_POSITION;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragPos = INVALID_POSITION;
			break;
		}
		// During a drag every event is consumed, so the list neither scrolls nor clicks.
		return true;
	}
}
