/*
 * Keeps program guides per guide id in a static in-memory cache shared by all instances, and
 * answers which entry is airing now and which comes next. getGuideInfo reads a day from the
 * database, or starts a GuideDownloader with this object as its listener. Download results are
 * saved to the database, merged into the cache, and forwarded to the caller's listener with the
 * caller's own param.
 */
package com.gartevel.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GuideDataManager implements OnGuideDownloadListener {
	/**
	 * Each list is ordered by start time; getCurrentGuide and getNextGuide rely on that order.
	 */
	private static HashMap<String, ArrayList<GuideInfo>> mGuideCache = new HashMap<String, ArrayList<GuideInfo>>();

	public static GuideInfo getCurrentGuide(String guideId) {
		if (guideId == null || !mGuideCache.containsKey(guideId)) {
			return null;
		}

		// Picks the last entry starting at or before now. Example: starts 10:00, 11:00, 12:00 and
		// now 11:30 gives 11:00; before 10:00 gives the first entry, after 12:00 the last; an
		// empty list gives null.
		long now = System.currentTimeMillis();
		ArrayList<GuideInfo> guides = mGuideCache.get(guideId);
		GuideInfo guideNow = null;
		int guideCount = guides.size();
		for (int i = 0; i < guideCount; i++) {
			GuideInfo guide = guides.get(i);
			if (now == guide.getStartTime()) {
				guideNow = guide;
				break;
			} else if (now < guide.getStartTime()) {
				if (i > 0) {
					guideNow = guides.get(i - 1);
				} else {
					guideNow = guides.get(i);
				}
				break;
			}
		}

		if (guideNow == null && guideCount > 0) {
			guideNow = guides.get(guideCount - 1);
		}

		return guideNow;
	}

	public static GuideInfo getNextGuide(String guideId, GuideInfo nowGuide) {
		GuideInfo info = null;
		// Matches on start time alone; the result is null when nowGuide is the last entry or is
		// not in the cache.
		if (mGuideCache.containsKey(guideId) && nowGuide != null) {
			ArrayList<GuideInfo> guides = mGuideCache.get(guideId);
			int guideCount = guides.size();
			for (int i = 0; i < guideCount; i++) {
				GuideInfo guide = guides.get(i);
				if (guide.getStartTime() == nowGuide.getStartTime()) {
					if (i + 1 < guideCount) {
						info = guides.get(i + 1);
					}

					break;
				}
			}
		}

		return info;
	}

	public void getGuideInfo(String guideId, int dayOfWeek, boolean isDownload, boolean isAsync, Object param,
			OnGuideDownloadListener listener) {
		DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance();
		ArrayList<GuideInfo> guides = dbAdapter.getGuideInfos(guideId, dayOfWeek, null);
		// A non-null database result, even an empty one, is used without download and reported
		// synchronously; with no result and isDownload false the listener is never called.
		if (guides != null) {
			addCache(guideId, guides);
			if (listener != null) {
				listener.onGuideDownloadEnd(guideId, guides, param);
			}
		} else {
			if (isDownload) {
				GuideDownloader downloader = new GuideDownloader();
				downloader.setGuideId(guideId);
				downloader.setWeekDay(dayOfWeek);
				downloader.setDownloadListener(this);
				// The caller's listener and param travel as the download param; this class receives
				// the callbacks and forwards them.
				downloader.setParam(new Object[] { listener, param });
				downloader.startDownload(isAsync);
			}
		}
	}

	@Override
	public void onGuideDownloadBegin(Object param) {
		// params[0] is the caller's listener and params[1] its param, as packed in getGuideInfo.
		Object[] params = (Object[]) param;
		if (params[0] != null) {
			OnGuideDownloadListener listener = (OnGuideDownloadListener) params[0];
			listener.onGuideDownloadBegin(params[1]);
		}
	}

	@Override
	public void onGuideDownloadEnd(String guideId, ArrayList<GuideInfo> guides, Object param) {
		DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance();
		dbAdapter.saveGuideInfos(guideId, guides);
		addCache(guideId, guides);

		Object[] params = (Object[]) param;
		if (params[0] != null) {
			OnGuideDownloadListener listener = (OnGuideDownloadListener) params[0];
			listener.onGuideDownloadEnd(guideId, guides, params[1]);
		}
	}

	private void addCache(String guideId, ArrayList<GuideInfo> guides) {
		// A batch is skipped when its first start time is already cached, so a day is not added
		// twice. An empty batch is always appended. The list is kept sorted by start time, as
		// getCurrentGuide needs, whatever order the days are loaded in.
		if (mGuideCache.containsKey(guideId)) {
			boolean isNeedAdd = true;
			if (guides.size() > 0) {
				GuideInfo guide = guides.get(0);
				ArrayList<GuideInfo> guidesCached = mGuideCache.get(guideId);
				for (GuideInfo guideCached : guidesCached) {
					if (guide.getStartTime() == guideCached.getStartTime()) {
						isNeedAdd = false;
						break;
					}
				}
			}

			if(isNeedAdd)
			{
				mGuideCache.get(guideId).addAll(guides);
				Collections.sort(mGuideCache.get(guideId), new Comparator<GuideInfo>() {
					@Override
					public int compare(GuideInfo lhs, GuideInfo rhs) {
						return Long.compare(lhs.getStartTime(), rhs.getStartTime());
					}
				});
			}
		} else {
			// The caller's list object itself becomes the cached list, so later batches are
			// appended to it.
			mGuideCache.put(guideId, guides);
		}
	}
}
