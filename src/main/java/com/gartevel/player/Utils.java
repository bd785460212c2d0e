/*
 * Stateless helpers for path splitting, size and duration text, playlist naming, host
 * reachability, API level lookup, recursive deletion and weekday dates; only getApiLevel keeps
 * state, a cached level.
 */
package com.gartevel.player;

import android.content.Context;
import android.os.Build;
import android.text.format.Time;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;

public class Utils {

	/**
	 * Returns the text after the last dot, so "movie.tar.gz" gives "gz" and a name with no dot
	 * gives an empty string.
	 */
	public static String getExtension(String strFileName) {
		int nPos = strFileName.lastIndexOf('.');
		if (nPos < 0)
			return "";

		return strFileName.substring(nPos + 1);
	}

	/**
	 * With no slash the result is empty rather than the whole input.
	 */
	public static String getPathFileName(String strPath) {
		int nPos = strPath.lastIndexOf('/');
		if (nPos < 0)
			return "";

		return strPath.substring(nPos + 1);
	}

	public static String getParentFolder(String strPath) {
		int nPos = strPath.lastIndexOf('/');
		if (nPos < 0)
			return "";

		return strPath.substring(0, nPos);
	}

	/**
	 * Units are powers of 1024 with two decimals, formatted in the default locale: 1536 gives
	 * "1.50KB".
	 */
	public static String getFileSizeString(long lSize) {
		String sFileSize;
		if (lSize < 1024L) {
			sFileSize = Integer.toString((int) lSize) + "B";
		} else if (lSize >= 1024L && lSize < 1024L * 1024L) {
			float fKB = (float) lSize / (float) 1024;
			sFileSize = String.format("%.2fKB", fKB);

		} else if (lSize >= 1024L * 1024L && lSize < 1024L * 1024L * 1024L) {
			float fMB = (float) lSize / (float) (1024 * 1024);
			sFileSize = String.format("%.2fMB", fMB);
		} else {
			float fGB = (float) lSize / (float) (1024 * 1024 * 1024);
			sFileSize = String.format("%.2fGB", fGB);
		}
		return sFileSize;
	}

	/**
	 * 3723000 ms gives "01:02:03"; hours do not wrap at 24.
	 */
	public static String getTimeFromMs(long lTime) {
		long seconds = lTime / 1000;
		long hours = seconds / 3600;
		seconds -= hours * 3600;
		long minutes = seconds / 60;
		seconds -= minutes * 60;

		String time = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		return time;
	}

	// Shows hours and minutes, or minutes and seconds when under an hour
	public static String getTimeString(Context context, long lTime) {
		long seconds = lTime / 1000;
		long hours = seconds / 3600;
		seconds -= hours * 3600;
		long minutes = seconds / 60;
		seconds -= minutes * 60;

		// Each number is padded to width 2: 125000 ms has no hours, so it prints 2 with the short
		// minute unit and 5 with the short second unit.
		String time = String.format("%2d%s %2d%s", (hours == 0) ? minutes
				: hours, (hours == 0) ? context
				.getString(R.string.time_minute_short) : context
				.getString(R.string.time_hour_short), (hours == 0) ? seconds
				: minutes, (hours == 0) ? context
				.getString(R.string.time_second_short) : context
				.getString(R.string.time_minute_short));

		return time;
	}

	public static String getNewName(Context context, int baseId,
			PlaylistArray playlists) {

		int maxIndex = 0;
		String strDefaultName = context.getString(baseId);

		// Takes the largest number that follows the base name and adds one, so with base "List",
		// "List3" and "List10" give "List11"; suffixes that are not numbers, or missing, are
		// skipped, and an empty array gives "List1".
		for (Playlist pl : playlists) {
			String strPLylstName = pl.getName();
			int index = strPLylstName.indexOf(strDefaultName);
			if (index == 0) {
				String strIndex = strPLylstName.substring(strDefaultName
						.length());

				try {
					int num = Integer.parseInt(strIndex);
					if (num > maxIndex)
						maxIndex = num;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		maxIndex++;
		String strNewName = strDefaultName + Integer.toString(maxIndex);
		return strNewName;
	}

	public static long addrIsReachable(String strUrl, int nTimeout) {
		long reachableMs = -1;

		try {
			// The host is the text between "//" and the next slash. A URL with no later slash
			// makes substring throw; that exception, like an unreachable host, yields -1, and a
			// reachable host yields the elapsed ms.
			int startPos = strUrl.indexOf("//") + 2;
			int endPos = strUrl.indexOf('/', startPos);
			String strAddress = strUrl.substring(startPos, endPos);
			InetAddress addr = InetAddress.getByName(strAddress);
			long currentMS = System.currentTimeMillis();
			boolean reachable = addr.isReachable(nTimeout);
			if (reachable)
				reachableMs = System.currentTimeMillis() - currentMS;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return reachableMs;
	}

	private static int apiLevel = 0;

	/**
	 * The level is cached only once it is positive; a failed reflective read returns 0, so the
	 * next call tries again.
	 */
	public static int getApiLevel() {
		if (apiLevel > 0)
			return apiLevel;

		if (Build.VERSION.SDK.equalsIgnoreCase("3")) {
			apiLevel = 3;

		} else {

			try {
				Field f = Build.VERSION.class.getDeclaredField("SDK_INT");
				Object o = f.get(null);
				apiLevel = (Integer) o;
			} catch (Exception e) {
				return apiLevel;
			}
		}

		return apiLevel;
	}

	/**
	 * Files are always deleted, but directories, including path itself, are removed only when
	 * deleteSubFolders is true, so false empties files and keeps the folders.
	 */
	public static void deleteDirectory(File path, boolean deleteSubFolders) {
		if (path.isDirectory()) {
			String subNote[] = path.list();
			if (subNote != null) {
				for (int i = 0; i < subNote.length; i++) {

					File deleteTarget = new File(path, subNote[i]);
					if (deleteTarget.isDirectory())
						deleteDirectory(deleteTarget, deleteSubFolders);

					else {
						deleteTarget.delete();
					}
				}
			}

			if (deleteSubFolders)
				path.delete();
		}

	}

	public static int getWeekDay(long ms) {
		Time time = new Time();
		time.set(ms);

		// Time counts Sunday as 0; mapping it to 7 numbers Monday to Sunday as 1 to 7.
		return (time.weekDay == 0) ? 7 : time.weekDay;
	}

	public static long getTimeFormWeekDay(int weekDay) {
		// Subtracting today keeps the result in the current Monday-to-Sunday week: on Wednesday
		// (3), asking for Monday (1) moves back 2 days, to local midnight.
		int nDay = weekDay - getWeekDay(System.currentTimeMillis());

		Time timeTemp = new Time();
		timeTemp.set(System.currentTimeMillis() + nDay * Constants.DAY_Millis);
		timeTemp.hour = 0;
		timeTemp.minute = 0;
		timeTemp.second = 0;

		return timeTemp.toMillis(false);
	}

	public static long getToday() {
		Time timeTemp = new Time();
		timeTemp.set(System.currentTimeMillis());
		timeTemp.hour = 0;
		timeTemp.minute = 0;
		timeTemp.second = 0;
		return timeTemp.toMillis(false);
	}

}
