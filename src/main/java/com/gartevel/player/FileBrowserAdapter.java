/*
 * Lists one directory at a time as ListView rows and handles navigation within it. setDirectory
 * rebuilds the rows for a path, adding a parent entry and sorting folders before files. Tapping a
 * row either opens a folder or, in subtitle mode, returns the tapped file as the activity result,
 * and Back climbs to the parent. In subtitle mode the listing is filtered through accept, which
 * keeps visible folders and files with known subtitle extensions. The context must be the hosting
 * Activity, whose result and path view this class sets directly.
 */
package com.gartevel.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;

public class FileBrowserAdapter extends ArrayAdapter<FileBrowserItem> implements AdapterView.OnItemClickListener,
		View.OnKeyListener, FilenameFilter {
	private Context mContext;
	private String mCurrentPath;
	private File mCurrentRoot;

	private Bitmap mBitmapFolder;
	private Bitmap mBitmapFile;
	private Bitmap mBitmapUpLevelFolder;
	private int mFileCount = 0;
	private int mCurrentType = FileBrowserActivity.TYPE_SUBTITLE_FILE_SELECT;
	/**
	 * Matched case-insensitively against the text after the last dot of a file name.
	 */
	private String [] mSubFileExtension = { "srt", "cdg", "idx", "sub", "utf", "ass", "ssa", "aqt",
	    "jss", "psb", "rt", "smi", "txt" };
	
	public FileBrowserAdapter(Context context, String path, int type) {
		super(context, R.layout.list_item_file_browser);
		mContext = context;
		loadBitmaps();
		mCurrentType = type;
		setDirectory(path);
	}
	
	private void setDirectory(String path) {
		mCurrentRoot = new File(path);
        File [] list = null;
		if (mCurrentRoot != null) {
			// Only subtitle mode filters; folder mode lists every entry, including hidden ones.
			if (mCurrentType == FileBrowserActivity.TYPE_SUBTITLE_FILE_SELECT) {
				list = mCurrentRoot.listFiles(this);
			} else {
				list = mCurrentRoot.listFiles();
			}
			clear();
			mFileCount = 0;
			
			FileBrowserItem upItem;
			// The filesystem root has no parent, so it gets no ".." row.
			if (mCurrentRoot.getParentFile() != null ) {
			    upItem = new FileBrowserItem("..",
    					mCurrentRoot.getParentFile().getAbsolutePath(),
    					mBitmapUpLevelFolder, false,
    					getCount(), 0);
			    add(upItem);
			}
			
			if (list != null && list.length > 0) {
				for (File file:list) { 
					if (file.isDirectory()) {
						FileBrowserItem item = new FileBrowserItem(file.getName(),
								file.getAbsolutePath(),
								mBitmapFolder,
								false,
								getCount(), 0);
						add(item);
					}
					if (file.isFile()) {
						FileBrowserItem item = new FileBrowserItem(file.getName(),
								file.getAbsolutePath(),
								mBitmapFile,
								true,
								getCount(), file.length());
						add(item);
						mFileCount++;
					}
	        	}
			 	Comparator<FileBrowserItem> comparator = new Comparator<FileBrowserItem>() {
		    		public int compare(FileBrowserItem obj1, FileBrowserItem obj2) {
		    			// Folders, including "..", sort before files; within each group names
		    			// compare case-insensitively.
		    			if (!obj1.isFile() && obj2.isFile()) {
		    				return -1;
		    			} else if (obj1.isFile() && !obj2.isFile()) {
		    				return 1;
		    			} else {
		    				return obj1.getName().compareToIgnoreCase(obj2.getName());
		    			}
		    		}
			 	};
			 	// Sorting runs only when the directory has entries; an empty directory shows just
			 	// the ".." row.
			 	this.sort(comparator);
			}
			
			mCurrentPath = mCurrentRoot.getAbsolutePath();
			notifyDataSetChanged();
			// mContext must be an Activity whose current layout holds this view, since setText is
			// called on the lookup result.
			TextView tv = (TextView)((Activity) mContext).findViewById(R.id.file_browser_current_path);
        	tv.setText(mCurrentPath);
        }
	}
	
	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public FileBrowserItem getItem(int index) {
		return super.getItem(index);
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		// Reuses a recycled row when the list offers one, so every field below is set again on
		// each call.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.list_item_file_browser, parent, false);
		} else {
			view = convertView;
		}

		FileBrowserItem item = getItem(position);
		ImageView ivItemImage = (ImageView) view.findViewById(R.id.file_directory_icon);
    	TextView tvFileName = (TextView) view.findViewById(R.id.file_directory_name);
    	ivItemImage.setImageBitmap(item.getThumbnail());
    	tvFileName.setText(item.getName());
    	TextView tvFilePath = (TextView)view.findViewById(R.id.file_directory_path);
    	tvFilePath.setText(item.getPath());
    	TextView tvFileSize = (TextView)view.findViewById(R.id.file_size);
    	if (item.isFile()) {
    		tvFileSize.setVisibility(View.VISIBLE);
    		tvFileSize.setText(Utils.getFileSizeString(item.getSize()));
        } else {
        	tvFileSize.setVisibility(View.GONE);
        }

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileBrowserItem item = this.getItem(position);
        if (item.isFile()) {
            // In folder mode tapping a file does nothing; the folder is returned through the OK
            // button instead.
            switch (mCurrentType) {
            case FileBrowserActivity.TYPE_SUBTITLE_FILE_SELECT:
                String subtitlesFile = getItem(position).getPath();
                setResultPath(subtitlesFile);
                ((Activity) mContext).finish();
                break;
            }
        } else {
            setDirectory(item.getPath());
        }
	}

	public void setResultPath(String path) {
		// A null path means the directory currently shown, as used by folder selection.
		String resultPath = path == null ? mCurrentPath : path;

		Intent result = new Intent();
		Bundle b = new Bundle();
		b.putString("path", resultPath);
		result.putExtras(b);

		((Activity)mContext).setResult(Activity.RESULT_OK, result);
	}
	
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
    	switch (keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			// At "/" Back is left unhandled so the activity can finish; anywhere else it moves
    			// to the parent directory and consumes the key.
    			if (!mCurrentPath.equals("/")) {
        			setDirectory(mCurrentRoot.getParentFile().getAbsolutePath());
        			handled = true;
    			}
    			break;
    	}
    	return handled;
	}

	public boolean accept(File dir, String filename) {
		boolean accepted = false;
		
		if (!filename.startsWith(".")) {
			File file = new File(String.format("%s/%s", dir.getAbsolutePath(), filename));
			if (!file.isHidden()) {
				if (file.isDirectory()) {
					accepted = true;
				} else {
					// Needs a dot that is not the last character. "movie.SRT" yields "SRT", which
					// matches "srt"; "notes." and "README" are rejected.
					int dot = filename.lastIndexOf('.');
					if (dot >= 0 && dot != filename.length() - 1) {
						String ext = filename.substring(dot + 1);
	                	for (String subExt : mSubFileExtension) {
	                		if (subExt.compareToIgnoreCase(ext) == 0) {
	                			accepted = true;
	                			break;
	                		}
	                	}
					}
				}
			}
		}
		
		return accepted;
	}
	
	private void loadBitmaps() {
		Resources res = mContext.getResources();
		mBitmapFolder = BitmapFactory.decodeResource(res, R.drawable.ic_list_folder);
		mBitmapFile = BitmapFactory.decodeResource(res, R.drawable.ic_list_file);
		mBitmapUpLevelFolder = BitmapFactory.decodeResource(res, R.drawable.ic_folder_up);
	}
	
	public void refresh() {
		// Re-reads the same directory, rebuilding and re-sorting all rows.
		setDirectory(mCurrentPath);
	}
}
