/*
 * Builds the settings screen and routes clicks on its action entries. onCreate hides the media
 * library group unless the caller's bundle sets "show", then makes this activity the click
 * listener of each key in ACTION_KEYS. onPreferenceClick dispatches on the key: to another screen,
 * to a DataProviderManager wipe followed by a toast, or to the update check. The check shows a
 * progress dialog and hands mUpdateHandler to CheckUpdate; the handler closes the dialog and
 * reports the result.
 */
package com.gartevel.player;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

/**
 * The settings screen, loaded from res/xml/configure. The media library group shows only when
 * the caller asks for it with the "showMediaLibrary" bundle.
 */
public class PlayerPreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	/**
	 * Only entries listed here get the click listener; a key missing from the loaded screen is
	 * skipped.
	 */
	private static final String[] ACTION_KEYS = { "pref_key_video_folders", "pref_key_wipe_video_data",
			"pref_key_wipe_playlists", "pref_key_remove_media_library", "pref_key_remove_guides",
			"pref_key_decode_mode", "pref_key_check_update", "pref_key_feedback", "pref_key_help" };

	private CheckUpdate mUpdate = null;
	private ProgressDialog mProgressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.configure);

		Bundle b = getIntent().getBundleExtra("showMediaLibrary");
		// A missing bundle counts as false, so the group is hidden by default.
		if (b == null || !b.getBoolean("show")) {
			getPreferenceScreen().removePreference(findPreference("pref_key_media_library"));
		}
		for (String key : ACTION_KEYS) {
			Preference pref = findPreference(key);
			if (pref != null) {
				pref.setOnPreferenceClickListener(this);
			}
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		DataProviderManager manager = DataProviderManager.getInstance();
		String key = preference.getKey();
		if (key.equals("pref_key_video_folders")) {
			startActivity(new Intent(this, VideoFoldersActivity.class));
		} else if (key.equals("pref_key_wipe_video_data")) {
			manager.removeAllHistory();
			Toast.makeText(this, R.string.msg_video_data_wiped, Toast.LENGTH_SHORT).show();
		} else if (key.equals("pref_key_wipe_playlists")) {
			manager.deleteAllPlaylist();
			Toast.makeText(this, R.string.msg_playlist_wiped, Toast.LENGTH_SHORT).show();
		} else if (key.equals("pref_key_remove_media_library")) {
			manager.deleteDatabase();
			Toast.makeText(this, R.string.msg_media_library_removed, Toast.LENGTH_SHORT).show();
		} else if (key.equals("pref_key_remove_guides")) {
			manager.deleteAllGuides();
			Toast.makeText(this, R.string.msg_tv_guides_removed, Toast.LENGTH_SHORT).show();
		} else if (key.equals("pref_key_decode_mode")) {
			startActivity(new Intent(this, CustomDecodeModeActivity.class));
		} else if (key.equals("pref_key_check_update")) {
			checkUpdate();
		} else if (key.equals("pref_key_feedback")) {
			Intent intent = new Intent(SendLogActivity.ACTION_SEND_LOG);
			intent.setClass(this, SendLogActivity.class);
			intent.putExtra(SendLogActivity.EXTRA_SEND_INTENT_ACTION, Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.message_subject));
			intent.putExtra(SendLogActivity.EXTRA_ADDITIONAL_INFO, String.format(getString(R.string.device_info_fmt), Build.MODEL));
			startActivity(intent);
		} else if (key.equals("pref_key_help")) {
			startActivity(new Intent(this, HelpActivity.class));
		}
		// True marks every click as handled, including keys that match no branch.
		return true;
	}

	private void checkUpdate() {
		// The dialog is shown before the check starts and stays up until mUpdateHandler gets its
		// message.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.title_checking_update),
				getString(R.string.msg_check_update), true);
		// Kept in a field because the handler later reads the change log and the update URL from
		// it.
		mUpdate = new CheckUpdate(this, mUpdateHandler);
		mUpdate.checkNewVersion(true);
	}

	/**
	 * Built while the activity is constructed, so its messages run on the main thread, where
	 * dialogs and toasts may be shown.
	 */
	private final Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Dismissed first, whatever the result.
			mProgressDialog.dismiss();
			switch (msg.what) {
			case CheckUpdate.MSG_HAS_NEW_VERSION:
				new CheckUpdateLogDialog(PlayerPreferences.this, mUpdate.getChangeLog(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// Only the positive button opens the update URL, in whatever
									// app handles ACTION_VIEW.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUpdate.getUpdateUrl(true))));
								}
							}
						}).show();
				break;
			case CheckUpdate.MSG_NO_NEW_VERSION:
				Toast.makeText(PlayerPreferences.this, R.string.msg_no_new_version, Toast.LENGTH_LONG).show();
				break;
			// Any other message code is treated as a failed check.
			default:
				Toast.makeText(PlayerPreferences.this, R.string.msg_check_update_error, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
}
