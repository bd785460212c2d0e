/*
 * Home dashboard of the player: onCreate wires six buttons to the list screens they open. When the
 * codec library is present, it forwards any data URI the activity was launched with to
 * PlayerActivity, and on return either finishes or offers to save a stream. When the library is
 * missing, it instead runs a chain driven by one Handler: CheckUpdate looks up a codec package
 * URL, DownloadFile fetches it with progress messages, and the zip is unpacked into the app files
 * directory. Many of its dialogs finish the activity, and onDestroy ends the whole process.
 */
package com.gartevel.player;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class HomeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "HomeActivity";
	/**
	 * Request code for the PlayerActivity launch in getPathParams, so onActivityResult can tell
	 * that result apart from others.
	 */
	private static final int REQUEST_CODE_PLAY_EXTRACT = 8209;
	public static final String DOWNLOADING_INTENT = "com.gartevel.downloading";
	
	/**
	 * Each id here also needs an entry in mMapViewIDClass, or onClick ignores the tap.
	 */
	private static final int[] mButtonIDs = { 
		R.id.home_btn_local_file, 
		R.id.home_btn_network_stream,
		R.id.home_btn_play_list,
		R.id.home_btn_dvd_folder,
		R.id.home_btn_history ,
		R.id.home_btn_helps,
		};
	/**
	 * Maps button id to the activity class it opens. It is static and refilled on each onCreate
	 * with the same keys, so later calls overwrite entries rather than add them.
	 */
	private static final HashMap<Integer, Object> mMapViewIDClass = new HashMap<Integer, Object>();
	
	/**
	 * Set in onCreate and read through getAppContext by LibraryName.getLibPath, which throws
	 * NullPointerException if called before any HomeActivity has been created.
	 */
	private static Context mAppContext = null;
	private GoogleAnalyticsTracker mTracker;
	private ProgressDialog mProgressDialog = null;
	private Handler mHandler = null;
	/**
	 * mUpdate, mCodecUrl and mDownload are filled in one after another as the codec download chain
	 * advances, and the handler reads each of them.
	 */
	private CheckUpdate mUpdate = null;
	private String mCodecUrl = null;
	private DownloadFile mDownload = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		// Get Google Analytics Tracker.
		mTracker = GoogleAnalyticsTracker.getInstance();
		// Start tracker: account code and context.
		mTracker.start("UA-XXXXXXXX-X", this); 
		mTracker.trackPageView("/dashboard");
		
		// Stored before checkDsPlayerVersion runs, because that calls LibraryName.getLibPath,
		// which needs this context.
		mAppContext = getApplicationContext();

		for ( final int btn_id : mButtonIDs ) {
			// findViewById returns null if the layout lacks one of these ids, and the next call
			// would then throw.
			final Button btn = (Button)findViewById(btn_id);
			btn.setOnClickListener(this);
		}
		// map button id and view class.
		mMapViewIDClass.put(R.id.home_btn_local_file, VideoListActivity.class);
		mMapViewIDClass.put(R.id.home_btn_network_stream, MyNetworkStreamActivity.class);
		mMapViewIDClass.put(R.id.home_btn_play_list, PlaylistActivity.class);
		mMapViewIDClass.put(R.id.home_btn_dvd_folder, DVDListActivity.class);
		mMapViewIDClass.put(R.id.home_btn_history, HistoryListActivity.class);
		mMapViewIDClass.put(R.id.home_btn_helps, HelpActivity.class);
		//
		// set ActionBar
		//
		final ImageButton btnSearch = (ImageButton)findViewById(R.id.ActionBar_Search);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		final ImageButton btnRefresh = (ImageButton)findViewById(R.id.ActionBar_Reload);
		btnRefresh.setVisibility(View.GONE);
		final View sep = findViewById(R.id.ActionBar_Right_Separator);
		sep.setVisibility(View.GONE);
		
		// When the codec library is missing, the launch URI is not played; the download prompt
		// decides whether the activity continues or exits.
		if ( checkDsPlayerVersion() ) {
			getPathParams();
		}
		
		//the last!!
		showWhatIsNew();
	}
	/*
	 * button handle
	 */
	@Override
	public void onClick(View v) {
		// Unmapped ids yield null and the click does nothing; the class name doubles as the
		// analytics label.
		final Object cls = mMapViewIDClass.get(v.getId());
		if ( cls != null ) {
			
			mTracker.trackEvent(
			        "Clicks",  // Category
			        "Button",  // Action
			        ((Class<?>)cls).getName(), // Label
			        0);       // Value
			
			final Intent intent = new Intent(this, (Class<?>)cls);
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		boolean bOK = false;
		// Returning true consumes the back key, so the default handling that would finish the
		// activity is skipped and only the confirmation dialog can quit.
		if ( keyCode == KeyEvent.KEYCODE_BACK ) {
			// Ask before leaving on the back key.
			askQuitApp();
			bOK = true;
		} else {
			bOK = super.onKeyDown(keyCode, event);
		}
		return bOK;
	}
	/*
	 * add menu when menu key press.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bOK = true;
		
		switch (item.getItemId()) {
		case R.id.menu_options: {
			final Intent intent = new Intent(this, PlayerPreferences.class);
			// PlayerPreferences receives a nested Bundle under "showMediaLibrary" whose "show"
			// flag is true.
			Bundle b = new Bundle();
			b.putBoolean("show", true);
			intent.putExtra("showMediaLibrary", b);
			startActivity(intent);
			break;
		}
		case R.id.menu_help: {
			final Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.menu_quit: {
			askQuitApp();
		}
			break;
		default:
			bOK = super.onOptionsItemSelected(item);
			break;
		}
		return bOK;
	}
	
	/**
	 * Prompt user, to quit application
	 */
	private void askQuitApp() {
		final ConfirmDialog dlg = new ConfirmDialog(HomeActivity.this, R.string.s_menu_quit, 
				getString(R.string.quit_prompt),
				R.string.dialog_button_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button finishes; any other choice just closes the
						// dialog.
						if ( which == DialogInterface.BUTTON_POSITIVE ) {
							finish();
						}
					}
				});
		dlg.show();
	}
	
	/**
	 * Shows the bundled changelog once per installed versionCode, keyed by "last_version" in the
	 * default shared preferences. For example, on a first run 0 < 12, so the changelog is shown
	 * and 12 is stored; later starts compare 12 < 12 and skip it.
	 */
	private void showWhatIsNew() {
		// Get the app's shared preferences
		SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		final PackageManager packagemanager = getPackageManager();
		final String pkName = getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packagemanager.getPackageInfo(pkName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		final int versionCode = packageInfo.versionCode;

		// Get the version the changelog was last shown for
		int last_version = app_preferences.getInt("last_version", 0);

		// Show the changelog once after each upgrade
		if ( last_version < versionCode ) {
			// The new version is committed before the resource is read, so a failed read still
			// counts as shown and is not retried on the next start.
			SharedPreferences.Editor editor = app_preferences.edit();
			editor.putInt("last_version", versionCode);
			editor.commit();
		
			try (InputStream in = getResources().openRawResource(R.raw.whatisnew)) {
				final String whatsNew = IOUtils.toString(in);
				final CheckUpdateLogDialog dlg = new CheckUpdateLogDialog(this, whatsNew, null);
				dlg.setTitle(R.string.HelpActivity_Tab_Changelog);
				dlg.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending tracking data is dispatched and the tracker stopped before killProcess, since
		// nothing after that call runs.
		mTracker.dispatch();
		// Stop the tracker when it is no longer needed.
		mTracker.stop();
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override  
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Forwards the launch Intent's data URI to PlayerActivity. A null scheme, as in a plain launch
	 * with no data, starts nothing.
	 */
	private void getPathParams() {
		String path = null;
		int duration = 0;
		int pos = 0;
		String title = null;
		String refer = null;
		final Intent intent = getIntent();
		
		if ( intent != null ) {
			final String scheme = intent.getScheme();
			
			if ( scheme != null ) {
				path = intent.getDataString();
				boolean useHardwareDecode = false;
				if ( scheme.equalsIgnoreCase("file") ) {
					path = intent.getData().getPath();
					useHardwareDecode = false;
				}
				// Missing extras give 0 for Duration and Position and null for Title and
				// Reference; all are passed on unchanged.
				duration = intent.getIntExtra("Duration", 0);
				pos = intent.getIntExtra("Position", 0);
				title = intent.getStringExtra("Title");
				refer = intent.getStringExtra("Reference");
				Log.d(TAG, path+" duration "+duration +" Position " + pos +" title "+ title+" reference "+refer);
				
				final Intent param = new Intent(this, PlayerActivity.class);
				Bundle b = new Bundle();
				b.putString("path", path);
				b.putInt("decode_mode", useHardwareDecode ? MediaPlayerManager.DECODER_MODE_HARDWARE : MediaPlayerManager.DECODER_MODE_AUTO);
				b.putInt("Duration", duration);
				b.putInt("Position", pos);
				b.putString("Title", title);
				b.putString("Reference", refer);
				// PlayerActivity reads everything from the Bundle stored under "extract".
				param.putExtra("extract", b);
				startActivityForResult(param, REQUEST_CODE_PLAY_EXTRACT);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//Player abort, exit home activity.
		if ( REQUEST_CODE_PLAY_EXTRACT == requestCode && resultCode == Activity.RESULT_OK ) {
			final Intent intent = getIntent();
			final String scheme = intent.getScheme();
			final String path = intent.getDataString();
			Log.d(TAG, scheme+" "+path);
			if ( scheme.equalsIgnoreCase("file") ) {
				finish();
			} else {
				SharedPreferences app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
				final boolean show = app_preferences.getBoolean("pref_key_show_save_stream_prompt", true);
				if ( show ) {
					final AddStreamUrlDialog dlg = new AddStreamUrlDialog(this, 
							mAddStreamClickListener, 
							R.string.save_stream_title, 
							getString(R.string.stream_name_default), 
							path);
					// Not cancelable, so the user must press a button, which runs
					// mAddStreamClickListener, and that listener finishes at its end.
					dlg.setCancelable(false);
					dlg.showCheckBox(true);
					dlg.show();
				} else {
					finish();
				}
			}
		} else {
			finish();
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	protected static Context getAppContext() { return mAppContext; }
	
	/**
	 * @return false when the codec library is missing and the download prompt was shown.
	 */
	private boolean checkDsPlayerVersion() {
		boolean bIsOK = true;
		
		// getLibPath returns null when none of its candidate locations holds the library, so null
		// and a missing file are both treated as absent.
		String path = LibraryName.getLibPath();
		if ( path == null || !new File(path).exists() ) {
			
			File fileDir = getFilesDir();
			// Runs Utils.deleteDirectory on the files directory, the same directory extractZipFile
			// later unpacks into.
			Utils.deleteDirectory(fileDir, false);
			Log.d(TAG, "Codec package is not exist!");
			final String fmt = getString(R.string.msg_need_download_codec);
			final String msg = String.format(fmt, LibraryName.getVesionName());
			final ConfirmDialog dlg = new ConfirmDialog(HomeActivity.this, R.string.app_name, 
							msg,
							R.string.button_download_title,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if ( which == DialogInterface.BUTTON_NEGATIVE ) {
										finish();
									} else {
										checkCodecPack();
									}
								}
							});	
			dlg.show();
			// The negative button is relabelled as exit and finishes; the positive button starts
			// checkCodecPack. With cancel off, one of the two must be chosen.
			dlg.getButton(ConfirmDialog.BUTTON_NEGATIVE).setText(R.string.button_exit_title);
			dlg.setCancelable(false);
			bIsOK = false;
		}
		return bIsOK;
	}
	
	private void checkCodecPack() {
		// The handler is created first because both CheckUpdate and, later, DownloadFile post to
		// it. The progress dialog stays up until a handler case dismisses it or its abort button
		// is pressed.
		initHandler();
		mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle(R.string.title_download_codec);
        mProgressDialog.setMessage(getString(R.string.msg_downloading_codec));
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_button_abort), mAbortBtnListener);
        mProgressDialog.show();
        mUpdate = new CheckUpdate(this, mHandler);
        mUpdate.checkNewVersion(false);
	}
	
	private void initHandler() {
		mHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                case DownloadFile.NOTIFY_DOWNLOAD_PROGRESS:
                	// arg1 carries the progress value, passed straight to the horizontal bar.
                	mProgressDialog.setProgress(msg.arg1);
                	break;
                case DownloadFile.NOTIFY_DOWNLOAD_COMPLETE:
                	mProgressDialog.dismiss();
                	// mDownload is set in startDownload before download() runs, so it is non-null
                	// by the time completion arrives.
                	extractZipFile(mDownload.getSavePath());
                	break;
                case DownloadFile.NOTIFY_DOWNLOAD_EXCEPTION:
                	mProgressDialog.dismiss();
                	showErrorDialog(getString(R.string.msg_check_update_error));
                	break;
                case CheckUpdate.MSG_HAS_NEW_VERSION: {
                	// The package is looked up by the CPU version name from LibraryName, e.g.
                	// "armv7a_neon"; null means no matching entry.
                	mCodecUrl = mUpdate.getCodecUrl(LibraryName.getVesionName());
                	if ( mCodecUrl != null ) {
                		startDownload();
                	} else {
                		// The list has no codec package for this version and CPU.
                		mProgressDialog.dismiss();
                		showErrorDialog(getString(R.string.msg_no_new_version));
                	}
                }
                	break;
                case CheckUpdate.MSG_NO_NEW_VERSION:
                	mProgressDialog.dismiss();
                	showErrorDialog(getString(R.string.msg_no_new_version));
                	break;
                case CheckUpdate.MSG_NETWORK_ERROR:
                	mProgressDialog.dismiss();
                	showErrorDialog(getString(R.string.msg_check_update_error));
                	break;
                }
            }
        };
	}
	
	/**
	 * Saves to the download directory under the URL's file name, and reports progress, completion
	 * or failure through mHandler.
	 */
	private void startDownload() {
		mDownload = new DownloadFile(HomeActivity.this);
		mDownload.setUrl(mCodecUrl);
		mDownload.setName(getString(R.string.title_download_codec));
		mDownload.setSavePath(SystemUtility.getDownloadPath(HomeActivity.this)+"/"+Utils.getPathFileName(mCodecUrl));
		mDownload.setHandler(mHandler);
		mDownload.setDescription(HomeActivity.this.getString(R.string.app_name));
		mDownload.download();
	}

	private void extractZipFile(final String zipFilePath) {
		
		// Each entry is written into the files directory under its entry name. An IOException
		// anywhere, including a rejected entry, stops extraction and shows an error dialog whose
		// button exits.
		try (final ZipFile zipFile = new ZipFile(zipFilePath)) {
			final Enumeration<?> enu = zipFile.entries(); 
			while (enu.hasMoreElements()) { 
				final ZipEntry zipEntry = (ZipEntry) enu.nextElement(); 
				final String folder = HomeActivity.this.getFilesDir().getAbsolutePath();
				final File outputFile = new File(folder, zipEntry.getName());
				// Rejects entries whose resolved path leaves the files directory, such as
				// "../x.so".
				if ( !isInsideFolder(folder, outputFile) ) {
					throw new IOException("Zip entry outside target folder: " + zipEntry.getName());
				}
				final BufferedInputStream inputStream = new BufferedInputStream( zipFile.getInputStream(zipEntry));
				final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
				try {
					IOUtils.copy(inputStream, outputStream);
				} finally {
					outputStream.close();
					inputStream.close();
					//delete zip.
					new File(zipFilePath).delete();
				}
			}
		} catch (final IOException e) {
			showErrorDialog(getString(R.string.msg_codec_package_error));
			e.printStackTrace();
		}
	}
	
	/**
	 * Compares canonical paths with a trailing separator, so a sibling like "/data/files2/a" does
	 * not match the base "/data/files/". Throws IOException if a canonical path cannot be
	 * resolved.
	 */
	private static boolean isInsideFolder(final String folder, final File file) throws IOException {
		final String base = new File(folder).getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	private DialogInterface.OnClickListener mAbortBtnListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// mDownload is still null while the version check is running, so only a started
			// download is cancelled; either way the exit-only error dialog follows.
			if ( mDownload != null ) {
				mDownload.cancel();
			}
			showErrorDialog(getString(R.string.msg_download_codec_abort));
		}
	};
	
	private void showErrorDialog(final String msg) {
		final ConfirmDialog dlg = new ConfirmDialog(HomeActivity.this, R.string.app_name, 
						msg,
						R.string.button_exit_title,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});	
		dlg.show();
		// Hides the negative button so the single exit button remains, and clicking it finishes
		// the activity.
		dlg.getButton(ConfirmDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
	}
	
	private final DialogInterface.OnClickListener mAddStreamClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// On the positive button, the edited name and URL are saved as a stream MediaItem
			// stamped with the current time, with a toast on success. Every button finishes the
			// activity afterwards.
			if ( which == DialogInterface.BUTTON_POSITIVE ) {
				final MediaItem item = new MediaItem();
				AddStreamUrlDialog dlg = (AddStreamUrlDialog)dialog;
				item.setName(dlg.getName());
				item.setPath(dlg.getUrl());
				item.setMediaType(MediaItem.MEDIA_TYPE_STREAM);
				item.setLastPlayDate(System.currentTimeMillis());
				item.setDirty(true);
				item.setSaveAll(true); // save all attributes.
				final DatabaseAdapter database = DatabaseAdapter.getInstance();
				final boolean bOK = database.saveMediaItem(item);
				if ( bOK ) {
					final String fmt = getString(R.string.msg_add_stream_successful);
					final String text = String.format(fmt, dlg.getName());
					Toast.makeText(HomeActivity.this, text, Toast.LENGTH_LONG).show();
				}
			}
			finish();
		}
	};
}
