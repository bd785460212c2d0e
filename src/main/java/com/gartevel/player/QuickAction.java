package com.gartevel.player;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * @class QuickAction
 * <p/>
 * The class Quick Action is used to offer an action list to user when long clicking on a list item.
 */
public class QuickAction {

    /**
     * Icon for action item.
     */
    public Drawable mDrawable;

    /**
     * Label for action item.
     */
    public CharSequence mTitle;

    /**
     * ID for this action item.
     */
    public int mID = 0;

    /**
     * Widget to tell where the action items should be placed.
     */
    WeakReference<View> mView;

    /**
     * Initialize the QuickAction instance for the specified arguments
     *
     * @param ctx             The Applications context.
     * @param drawableResID   The res ID in application.
     * @param titleResID      The string res ID of the title in application.
     * @param actionID        The ID of this action item. Caller should always uses value greater than zero.
     */
    public QuickAction(Context ctx, int drawableResID, int titleResID, int actionID) {
        // Each constructor sets mID from actionID; the caller must keep it distinct from the other
        // actions in the same widget.
        mDrawable = ctx.getResources().getDrawable(drawableResID);
        mTitle = ctx.getResources().getString(titleResID);
        mID = actionID;
    }

    /**
     * Initialize the QuickAction instance for the specified arguments
     *
     * @param ctx             The Applications context.
     * @param drawableResID   The res ID in application.
     * @param title           The string of the title of the action item.
     * @param actionID        The ID of this action item. Caller should always uses value greater than zero.
     */
    public QuickAction(Context ctx, int drawableResID, CharSequence title, int actionID) {
        mDrawable = ctx.getResources().getDrawable(drawableResID);
        mTitle = title;
        mID = actionID;
    }

    /**
     * Initialize the QuickAction instance for the specified arguments
     *
     * @param ctx             The Applications context.
     * @param d               The drawable of the action item.
     * @param titleResID      The string res ID of the title in application.
     * @param actionID        The ID of this action item. Caller should always uses value greater than zero.
     */
    public QuickAction(Context ctx, Drawable d, int titleResID, int actionID) {
        mDrawable = d;
        mTitle = ctx.getResources().getString(titleResID);
        mID = actionID;
    }

    /**
     * Initialize the QuickAction instance for the specified arguments
     *
     * @param d              The drawable of the action item.
     * @param title           The string of the title of the action item.
     * @param actionID        The ID of this action item. Caller should always uses value greater than zero.
     */
    public QuickAction(Drawable d, CharSequence title, int actionID) {
        mDrawable = d;
        mTitle = title;
        mID = actionID;
    }

}
