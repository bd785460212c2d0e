/*
 * Keeps the action list and a dirty flag. Each add, insert or matching delete marks the list
 * dirty, and show rebuilds the rows through the subclass's populateQuickActions only in that case
 * before dropping the popup below the anchor. Subclasses route row clicks to onQuickActionClicked,
 * which closes the popup and reports the action's mID.
 */
package com.gartevel.player;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * @class QuickActionWidget
 * A popup holding a row of QuickAction items; a click hands the item's mID to the listener and
 * closes the popup.
 */
public abstract class QuickActionWidget extends PopupWindow {

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int id);
	}

	protected Context mContext;
	private ArrayList<QuickAction> mQuickActions = new ArrayList<QuickAction>();
	private OnQuickActionClickListener mListener = null;
	/**
	 * Starts true so that the first show builds the rows.
	 */
	private boolean mIsDirty = true;

	public QuickActionWidget(Context context) {
		super(context);
		mContext = context;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		// A background, here fully transparent, is what lets the popup close on outside touches.
		setBackgroundDrawable(new ColorDrawable(0));
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mListener = listener;
	}

	public void addQuickAction(QuickAction action) {
		mQuickActions.add(action);
		mIsDirty = true;
	}

	/**
	 * Inserts at index, or at the end when the bar holds fewer items.
	 */
	public void insertQuickAction(QuickAction action, int index) {
		// Clamped: with three actions, an index of 5 inserts at 3.
		mQuickActions.add(Math.min(index, mQuickActions.size()), action);
		mIsDirty = true;
	}

	public void deleteQuickAction(int id) {
		// Walks backward so that removing an element does not skip the next one; every action with
		// the id is removed.
		for (int i = mQuickActions.size() - 1; i >= 0; i--) {
			if (mQuickActions.get(i).mID == id) {
				mQuickActions.remove(i);
				mIsDirty = true;
			}
		}
	}

	public boolean isQuickActionExisting(int id) {
		for (QuickAction action : mQuickActions) {
			if (action.mID == id) {
				return true;
			}
		}
		return false;
	}

	public void show(View anchor) {
		if (mIsDirty) {
			populateQuickActions(mQuickActions);
			mIsDirty = false;
		}
		showAsDropDown(anchor);
	}

	protected void onQuickActionClicked(QuickAction action) {
		dismiss();
		if (mListener != null) {
			mListener.onQuickActionClicked(this, action.mID);
		}
	}

	protected abstract void populateQuickActions(List<QuickAction> actions);
}
