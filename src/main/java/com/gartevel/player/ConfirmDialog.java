/*
 * Builds an alert-icon confirmation dialog from an inflated layout whose text view shows the
 * message, with one caller-chosen button and a cancel button.
 */
package com.gartevel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ConfirmDialog extends AlertDialog {
    protected ConfirmDialog(Context context, int titleID, String text,
            int btnID, OnClickListener listener) {
        super(context);
        View msgView = LayoutInflater.from(context).inflate(
                R.layout.confirm_dialog, null);
        // A title id of 0 or less leaves the dialog without a title.
        if (titleID > 0) {
            this.setTitle(titleID);
        }
        this.setIcon(android.R.drawable.ic_dialog_alert);
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        this.setButton(DialogInterface.BUTTON_POSITIVE,
                context.getString(btnID), listener);
        this.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.dialog_button_cancel), listener);

        TextView tv = (TextView) msgView.findViewById(R.id.textView);
        tv.setText(text);

        this.setView(msgView);
    }
}
