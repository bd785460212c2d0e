package com.gartevel.player;

import android.content.Context;
import android.os.Environment;

public class SystemUtility {

	/**
	 * The root of the phone's shared storage.
	 */
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The folder where downloaded packages are kept until they are unpacked.
	 */
	public static String getDownloadPath(Context context) {
		return context.getCacheDir().getAbsolutePath();
	}
}
