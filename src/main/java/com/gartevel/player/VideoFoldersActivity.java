/*
 * Lets the user edit the list of media directories. The directories from DataProviderManager are
 * loaded into an ArrayAdapter. Tapping a row opens a confirm dialog that removes that row, and the
 * add button opens FileBrowserActivity, whose chosen path is appended. Nothing is saved until OK
 * is pressed: the edited list is then compared with the snapshot taken at creation, and only the
 * differences go back to DataProviderManager. Cancel closes the screen without saving.
 */
package com.gartevel.player;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class VideoFoldersActivity extends ListActivity implements View.OnClickListener {
	private FolderListAdapter mAdapter = null;
	private DataProviderManager mItemListFactory = DataProviderManager.getInstance();
	/**
	 * The directory list as it was when the screen opened, which OK compares against. It may be
	 * null, and then every listed directory counts as new.
	 */
	private ArrayList<String> mOriginalDirs = null;
    /**
     * The only link between a row tap and the dialog listener: it is written on the tap and read
     * when the deletion is confirmed.
     */
    private int mLastDirectoryPos = 0;
        
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_video_folders);
        mAdapter = new FolderListAdapter(this, android.R.layout.simple_list_item_1);        
        setListAdapter(mAdapter);
        mOriginalDirs = mItemListFactory.getDirectories();
        if (mOriginalDirs != null)
            for (String dir : mOriginalDirs) {
                mAdapter.add(dir);
            }
        Button btnOK = (Button) findViewById(R.id.video_folders_ok_button);
        btnOK.setOnClickListener(this);
        Button btnCancel = (Button) findViewById(R.id.video_folders_cancel_button);
        btnCancel.setOnClickListener(this);
        Button btnAdd = (Button) findViewById(R.id.add_folder_button);
        btnAdd.setOnClickListener(this);
        ListView lv = this.getListView();
        lv.setOnItemClickListener(mDirItemClickListener);
    }
    
    private AdapterView.OnItemClickListener mDirItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mLastDirectoryPos = position;
            ConfirmDialog dlg = new ConfirmDialog(VideoFoldersActivity.this, R.string.app_name, getString(R.string.msg_delete_media_directory), R.string.dialog_button_ok, mConfirmDlgClickListener);
            dlg.show();
		}
		
	};

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.video_folders_ok_button:
			int count = mAdapter.getCount();
			ArrayList<String> dirs = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				dirs.add(mAdapter.getItem(i));
			}
			ArrayList<String> newDirList = new ArrayList<String>();
			ArrayList<String> deleteDirList = new ArrayList<String>();
			String[] newDirs = null;
			String[] deleteDirs = null;
            //Here we need to compare those directories, below variables is for the difference
			//Find all new directories
			if (mOriginalDirs != null) {
				for (String path : dirs) {
					if (!mOriginalDirs.contains(path))
						newDirList.add(path);
				}
				if (newDirList.size() > 0)
		        	newDirs = newDirList.toArray(new String[0]);
		        //Find all delte directories
				for (String path : mOriginalDirs) {
					if (!dirs.contains(path))
						deleteDirList.add(path);
				}
				if (deleteDirList.size() > 0)
		        	deleteDirs = deleteDirList.toArray(new String[0]);
			}
			else
				newDirs = dirs.toArray(new String[0]);
			if (newDirs != null)
			    mItemListFactory.setDirectories(newDirs);
			if (deleteDirs != null) {
			    mItemListFactory.removeDirectories(deleteDirs);
				// True only when every original directory was deleted and none was added, which
				// means the list is now empty. In that case the external storage path is
				// registered instead.
				if (mOriginalDirs.size() == deleteDirs.length && newDirs == null) {
                    newDirs = new String[] {SystemUtility.getExternalStoragePath()};
                    mItemListFactory.setDirectories(newDirs);
				}
			}
			finish();
			break;
		case R.id.video_folders_cancel_button:
			finish();
			break;
		case R.id.add_folder_button:
			Intent intent = new Intent(this, FileBrowserActivity.class);
			Bundle b = new Bundle();
            b.putInt("index", 1);
            intent.putExtra("type", b);
            // Request code 1 is the value onActivityResult checks for.
            startActivityForResult(intent, 1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	    // A cancelled browse, or any other request code, adds nothing and goes straight to super.
	    if (requestCode == 1 && resultCode == RESULT_OK) {

	        String path = resultData.getExtras().getString("path");
	        int count = mAdapter.getCount();
	        for (int i = 0; i < count; i++) {
	        	// The comparison ignores case, so "/sdcard/Movies" and "/SDCARD/movies" count as
	        	// the same folder. A duplicate shows a toast and returns early, which skips the
	        	// super call.
	        	if (path.equalsIgnoreCase(mAdapter.getItem(i))) {
	        		String msgfmt = getString(R.string.msg_directory_is_exists);
	        		String msg = String.format(msgfmt, path);
	        		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	        	    return ;
	        	}  
	        }
	        mAdapter.add(path);
	    }
	    super.onActivityResult(requestCode, resultCode, resultData);
	}
	
	@Override
	public boolean onSearchRequested() {  
		// Returning false turns off the search key on this screen.
		return false;
	}  
	
	public class FolderListAdapter extends ArrayAdapter<String> {
		public FolderListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// A recycled row view is reused and only its text is replaced.
			if (convertView == null) {
				view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            } else {
            	view = convertView;
            }
            TextView textView = (TextView)view.findViewById(android.R.id.text1);
            textView.setText(getItem(position));
            
            return view;
        }
	}
	
	private DialogInterface.OnClickListener mConfirmDlgClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int button) {
			if (button == DialogInterface.BUTTON_POSITIVE) {
                // The row is looked up by the position saved on the tap, then removed from the
                // adapter by its value.
                String path = mAdapter.getItem(mLastDirectoryPos);
                mAdapter.remove(path);
			}
		}        
    };
	
}
