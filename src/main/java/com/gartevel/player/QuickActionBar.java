/*
 * Fills the popup of QuickActionWidget with one TextView per action inside the
 * gdi_quick_action_items group. The base class calls populateQuickActions from show when the list
 * has changed, and each row's click goes back to onQuickActionClicked.
 */
package com.gartevel.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * @class QuickActionBar
 * A horizontal bar of quick actions, each an icon over its title.
 */
public class QuickActionBar extends QuickActionWidget {
	private ViewGroup mItems;

	public QuickActionBar(Context context) {
		super(context);
		View content = LayoutInflater.from(context).inflate(R.layout.quick_action_bar, null);
		mItems = (ViewGroup) content.findViewById(R.id.gdi_quick_action_items);
		setContentView(content);
	}

	@Override
	protected void populateQuickActions(List<QuickAction> actions) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Clears the old rows so that a rebuild does not duplicate them.
		mItems.removeAllViews();
		for (final QuickAction action : actions) {
			// Inflated against mItems without attaching, so the row gets that group's layout
			// params before addView.
			TextView item = (TextView) inflater.inflate(R.layout.quick_action_bar_item, mItems, false);
			item.setText(action.mTitle);
			item.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onQuickActionClicked(action);
				}
			});
			mItems.addView(item);
		}
	}
}
