/*
 * Hosts a file browser that either picks a subtitle file or picks a folder, chosen by an int under
 * "index" in the "type" bundle extra. A FileBrowserAdapter rooted at external storage fills the
 * list, handles item taps and supplies the activity result. This activity wires the action-bar
 * buttons, OK, Cancel and the Back key to that adapter.
 */
package com.gartevel.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class FileBrowserActivity extends Activity {
	public static final int TYPE_SUBTITLE_FILE_SELECT = 0;
	public static final int TYPE_VIDEO_FOLDER_SELECT = 1;
	/**
	 * Defaults to subtitle selection when the extra or its inner bundle is absent.
	 */
	private int mCurrentType = TYPE_SUBTITLE_FILE_SELECT;
	private FileBrowserAdapter mFileAdapter;
	private ListView mFileList;
	  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
	        Bundle data = bundle.getBundle("type");
	        if (data != null) {
	        	mCurrentType = data.getInt("index");
	        }
        }
        // The layout must be set before the adapter is built, because the adapter's constructor
        // writes the current path into a view of this layout.
        setContentView(R.layout.activity_directory_browser);
        if (mCurrentType == TYPE_VIDEO_FOLDER_SELECT) {
			setTitle(R.string.text_add_directory);
		}
        
        mFileAdapter = new FileBrowserAdapter(this, 
        		SystemUtility.getExternalStoragePath(), mCurrentType);
        mFileList = (ListView)findViewById(R.id.file_list);
        mFileList.setAdapter(mFileAdapter);
        mFileList.setOnItemClickListener(mFileAdapter);
        
        final ImageButton btnHome = (ImageButton)findViewById(R.id.ActionBar_Home);
        btnHome.setImageResource(R.drawable.ic_title_home);		    
	    btnHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
	    });
	    
	    final ImageButton btnRefresh = (ImageButton)findViewById(R.id.ActionBar_Reload);
	    btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mFileAdapter.refresh();
			}
	    });
	    
	    final ImageButton btnSearch = (ImageButton)findViewById(R.id.ActionBar_Search);
	    btnSearch.setVisibility(View.GONE);

	    final View rightSep = (View)findViewById(R.id.ActionBar_Right_Separator);
	    rightSep.setVisibility(View.GONE);
	    
	    final CharSequence title = getTitle();
	    final TextView tvTitle = (TextView)findViewById(R.id.ActionBar_Title);
	    tvTitle.setText(title); 
	    
	    Button btnOK = (Button)findViewById(R.id.file_browser_ok_button);
	    btnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				switch (mCurrentType) {
					case TYPE_SUBTITLE_FILE_SELECT:
						// In subtitle mode a result is produced only by tapping a file in the
						// list, so OK just prompts the user to pick one.
						Toast.makeText(FileBrowserActivity.this, R.string.msg_select_a_file, 
								Toast.LENGTH_LONG).show();
						break;
					case TYPE_VIDEO_FOLDER_SELECT:
						// Passing null makes the adapter return the directory currently shown as
						// the result, before the activity closes.
						mFileAdapter.setResultPath(null);
						finish();
						break;
				}
			}
		
	    });
	    
	    Button btnCancel = (Button)findViewById(R.id.file_browser_cancel_button);
	    btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first goes up one directory through the adapter. Only at "/", where the adapter
		// reports the key as unhandled, does the default behaviour finish the activity.
		boolean bOK = mFileAdapter.onKey(null, keyCode, event);
    	return bOK ? true : super.onKeyDown(keyCode, event);
	}
}
