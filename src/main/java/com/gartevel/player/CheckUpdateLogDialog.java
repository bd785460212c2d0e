/*
 * Shows a change log as HTML inside an alert dialog that has a download button and a cancel button
 * sharing one listener.
 */
package com.gartevel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

public class CheckUpdateLogDialog extends AlertDialog {
    private WebView mWebView = null;

    protected CheckUpdateLogDialog(Context context, String changeLog,
            OnClickListener listener) {
        super(context);
        this.setTitle(R.string.title_new_version);

        // With no listener there is no download button; the cancel button is still added and
        // simply dismisses the dialog.
        if (listener != null) {
            this.setButton(DialogInterface.BUTTON_POSITIVE, getContext()
                    .getString(R.string.button_download_title), listener);
        }
        this.setButton(DialogInterface.BUTTON_NEGATIVE, getContext()
                .getString(R.string.dialog_button_cancel), listener);

        mWebView = new WebView(getContext());
        // The string is rendered as UTF-8 HTML with no base URL, and "about:blank" is used as the
        // history URL.
        mWebView.loadDataWithBaseURL(null, changeLog, "text/html", "UTF-8",
                "about:blank");
        this.setView(mWebView);
    }
}
