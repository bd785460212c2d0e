/*
 * Loads stream media items from a remote XML list chosen by the device country, merges them with
 * the items already stored in the database, and publishes the result through mList and handler
 * messages. list() starts a StreamListTask. Its doInBackground parses the XML into mTempList,
 * copies the sorted result into mList, downloads missing thumbnails, fetches guide data, and then
 * deletes stored items that are no longer listed. mTempList is shared by the task and the
 * provider. interruptThread() needs list() to have run first, since mTask starts as null.
 */
package com.gartevel.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StreamDataProvider extends DataProviderBase {

	private static final String TAG = "StreamDataProvider";
	
	/**
	 * File name prefix and extension that getStreamListUrl joins around the country code.
	 */
	private static final String STREAM_FILE_BASE = "stream_list_";
	private static final String XML_EXTENSION = ".xml";

	/**
	 * Set by the constructor; getStreamList switches it to the CN list for good when a TW list
	 * answers with a non-OK status.
	 */
	private String mStreamListUrl = null;
	/**
	 * Working list filled while parsing and merging; UpdateStreamList copies it into mList only
	 * after sorting.
	 */
	private MediaItemList mTempList = new MediaItemList();
	private StreamListTask mTask = null;
	
	/**
	 * Picks the list by the lowercased country of the current locale, so country "TW" gives a URL
	 * ending in "_tw.xml". With no app context it uses "us"; with a context but no resources the
	 * country stays empty.
	 */
	public StreamDataProvider()
	{
		String defaultName = "";

		if (HomeActivity.getAppContext() != null)
		{
			if (HomeActivity.getAppContext().getResources() != null)
			{
				defaultName = HomeActivity.getAppContext().getResources().getConfiguration().locale.getCountry();

				Log.d(TAG, "current locale is " + defaultName);
			}	

			defaultName = defaultName.toLowerCase();
			mStreamListUrl = getStreamListUrl(defaultName);
		}
		else
		{
			mStreamListUrl = getStreamListUrl("us");
		}
	}
	
	/**
	 * Joins the fixed base, STREAM_FILE_BASE, a fixed tag, an underscore, the locale and
	 * XML_EXTENSION, so locale "cn" gives a name ending in "_cn.xml".
	 */
	private String getStreamListUrl(String locale) {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("http://media-lists.example/svn/trunk/");
		sb.append(STREAM_FILE_BASE);
		sb.append("1.1.0");		
		sb.append("_");
		sb.append(locale);
		sb.append(XML_EXTENSION);
		
		return sb.toString();
	}
	
	@Override
	public void list(boolean refresh) {

		// Reloads only when asked to, when the last load was cancelled, or when nothing is loaded
		// yet; otherwise the loaded mList is kept. Each reload needs a new task because an
		// AsyncTask can run only once.
		if (refresh || mIsInterrupted || mList.size() <= 0) {
			mIsInterrupted = false;
			mList.clear();

			mTask = new StreamListTask();
			// doInBackground never reads this argument.
			mTask.execute("");
		}
	}

	@Override
	public MediaItemList getList() {
		// With mCategoryId 0 the shared mList itself is returned, not a copy. Otherwise a new list
		// holds the items whose category ids include mCategoryId, in mList order; for category 5,
		// items with ids {2,5}, null and {5} give the first and the third.
		MediaItemList list;

		if (mCategoryId != 0) {
			
			list = new MediaItemList();
			for (int i =0; i< mList.size(); i++)
			{
				MediaItem item = mList.get(i);
				int[] catItems = item.getCategoryIds();
				if (catItems != null)
				{
					for (int value : catItems) 
					{
						if (value == mCategoryId)
						{
							list.add(item);
							// Stopping at the first match adds an item once even if its array
							// repeats the category.
							break;
						}
					}
				}
			}			
		} 
		else {
			list = mList;
		}

		return list;
	}

	@Override
	public void removeAll() {
	}
	

	@Override
	public void interruptThread() {
		// Only a running task is cancelled, and it marks the provider interrupted so the next
		// list() reloads; a pending or finished task clears the flag.
		AsyncTask.Status status = mTask.getStatus();
		if (status == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
			mIsInterrupted = true;
		} 
		else 
		{
			mIsInterrupted = false;
		}
	}
	
	private class StreamListTask extends AsyncTask<String, Integer, Boolean> {

		/**
		 * Stored items read at the start of each run; used to reuse unchanged items and to find
		 * items to delete.
		 */
		private MediaItemList mExistingList = new MediaItemList();
		
		@Override
		protected Boolean doInBackground(String... arg0) {
			mTempList.clear();
			mExistingList.clear();
			
			// Snapshot of the database taken before parsing; getStreamList matches incoming id and
			// version pairs against it.
			mExistingList = mDatabase.getMediaItemList(1, null);
			
			// When nothing is left to show, getStreamList has already sent CHANGED_END; returning
			// here skips the thumbnail, guide and delete steps, so no stored item is deleted.
			if (!getStreamList()) {
				return true;
			}

			UpdateStreamList();

			if (!isCancelled()) {
				updateGuideInfo();
			}
			
			// delete items from database which not exists anymore
			int count = mExistingList.size();
			
			// Deletes each stored item whose id and version pair is missing from mTempList. A
			// stored (7, v1) is deleted when the list now has (7, v2). After a failed download
			// every stored item was copied into mTempList, so none is deleted.
			for (int i = 0; i< count; i++)
			{	
				int tcount = mTempList.size();
				boolean bFound = false;
				
				MediaItem item = mExistingList.get(i);
				
				for (int j = 0; j < tcount; j++)
				{		
					if (item.getMediaID() == mTempList.get(j).getMediaID() &&
					    item.getVersion() == mTempList.get(j).getVersion())
					{
						bFound = true;
						break;
					}
				}	
				
				if (!bFound)
				{
					Log.d(TAG, "Delete file " + item.getName() + " from database");
					mDatabase.deleteMediaItem(item);
				}
			}

			return true;
		}

		/**
		 * Downloads and parses the list into mTempList, then adds stored items: all of them if the
		 * download failed or threw, otherwise only those not flagged fixed. It returns false after
		 * sending CHANGED_END when mTempList ends up empty. The outer loop runs again only when a
		 * TW list answers with a non-OK status.
		 */
		private boolean getStreamList() {
			
			boolean tryNext = true;
			boolean addAllExisting = false;
			// Order number of the last reused item. New items take it, so a new item sorts beside
			// the reused item before it, or at -1 if none came before.
			int currentOrderNumber = -1;
			
			// True while the current category is new or changed, which means its item ids must be
			// applied.
			boolean isCategoryItem = false;
			
			while (tryNext)
			{		
				tryNext = false;
				
				try 
				{
					URL xmlUrl = new URL(mStreamListUrl);
					HttpURLConnection httpconn = (HttpURLConnection) xmlUrl
							.openConnection();
	
					if (httpconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream xmlStream = httpconn.getInputStream();
	
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setValidating(false);
						XmlPullParser myxml = factory.newPullParser();
	
						myxml.setInput(xmlStream, null);
	
						MediaItem crtItem = null;
						// Tells whether the current media element reused a stored item, in which
						// case its ref children are skipped.
						boolean isExisting = true;
						
						// Url infos of the current new item; saveMediaItemUrlInfo moves them into
						// it when the next media element starts or parsing ends.
						ArrayList<UrlInfo> urlInfos = new ArrayList<UrlInfo>();
						
						CategoryListBase catList = StreamCategoryList.getInstance();
						int currentCategoryId = 0;	
						// Media ids listed under the current category; saveCategoryInfo applies
						// and clears them at the next category or at the end.
						ArrayList<Integer> catItemIds = new ArrayList<Integer>();
	
						int eventType = myxml.getEventType();
	
						while (eventType != XmlPullParser.END_DOCUMENT) 
						{
							if (eventType == XmlPullParser.START_TAG) 
							{	
								if (myxml.getName().equals("media")) {
									// Flushes the url infos of the previous new item before the
									// next one starts.
									if (!isExisting && crtItem != null)
									{
										saveMediaItemUrlInfo(crtItem, urlInfos);
									}								
									
									String name = myxml.getAttributeValue(null, "title");
									String imageUrl = myxml.getAttributeValue(null,
											"image");
									String description = myxml.getAttributeValue(null,
											"desc");

									String guide = myxml.getAttributeValue(null,
											"guide");
									
									// A missing or non-numeric id or version throws, and the catch
									// below then drops the whole parse.
									int mediaId = Integer.parseInt(myxml
											.getAttributeValue(null, "id"));
									
									int version = Integer.parseInt(myxml
											.getAttributeValue(null, "version"));
	
									// A stored item with the same pair is reused only if it has
									// url infos. One without them is rebuilt but keeps its
									// database ID.
									MediaItem item = getExisting(mediaId, version);
									if (item != null && item.getUrlInfo() != null) 
									{
										mTempList.add(item);
										currentOrderNumber = item.getOrderNumber();
										isExisting = true;
									} 
									else {
	
										isExisting = false;
										crtItem = new MediaItem();
	
										crtItem.setName(name);
	
										crtItem.setMediaID(mediaId);
										crtItem.setOrderNumber(currentOrderNumber);
										
										if (item != null)
										{
											crtItem.setID(item.getID());
										}	
										
										crtItem.setVersion(version);
	
										crtItem.setImagePath(imageUrl);
	
										crtItem.setMediaType(MediaItem.MEDIA_TYPE_STREAM);
										crtItem.setIsFixed(true);
										crtItem.setDescription(description);
										crtItem.setGuideId(guide);
	
										crtItem.setLastGuideUpdate(0);
	
										crtItem.setDirty(true);
										crtItem.setSaveAll(true);
	
										mTempList.add(crtItem);
									}
								}
								else if (myxml.getName().equals("ref") && crtItem != null && !isExisting)
								{
									// New url
	
									String url = myxml.getAttributeValue(null,
											"href");
									int width = Integer.parseInt(myxml
											.getAttributeValue(null, "width"));
									int height = Integer.parseInt(myxml
											.getAttributeValue(null, "height"));
									int bitrate = Integer.parseInt(myxml
											.getAttributeValue(null, "bitrate"));
									String protocol = myxml.getAttributeValue(null,
											"protocol");
									String rule = myxml.getAttributeValue(null,
											"rule");
									
									UrlInfo urlInfo = new UrlInfo(-1, crtItem.getMediaID(), url, -1,
											width, height, bitrate, protocol, rule);
									
									urlInfos.add(urlInfo);
								}
								else if (myxml.getName().equals("category"))
								{
									// Applies the item ids of the previous changed category before
									// switching to this one.
									if (isCategoryItem)
									{
										saveCategoryInfo(catItemIds, currentCategoryId);
									}
									
									currentCategoryId = Integer.parseInt(myxml
											.getAttributeValue(null, "id"));
									int version = Integer.parseInt(myxml
											.getAttributeValue(null, "version"));
									
									String catName = myxml.getAttributeValue(null,
											"name");
									
									// A result above 0 leaves the category list alone and ignores
									// its item elements. A result of 0 removes the entry with this
									// id and adds it again, and a result below 0 only adds it.
									int contain = catList.contains(currentCategoryId, version);
									if (contain <= 0)
									{
										isCategoryItem = true;
										
										if (contain == 0)
											catList.removeById(currentCategoryId);
										
										catList.add(catName, currentCategoryId, version);	
									}
									else
									{
										isCategoryItem = false;
									}										
								}
								else if (myxml.getName().equals("item"))
								{
									if (isCategoryItem)
									{
										int id = Integer.parseInt(myxml.getAttributeValue(null, "id"));
										catItemIds.add(Integer.valueOf(id));									
									}
								}
							}
							
							eventType = myxml.next();
						}	
						
						// The last media item and the last category have no following element to
						// flush them, so they are flushed here.
						if (!isExisting && crtItem != null)
						{
							saveMediaItemUrlInfo(crtItem, urlInfos);
						}
						
						if (isCategoryItem)
						{
							saveCategoryInfo(catItemIds, currentCategoryId);
						}
						
						// Saved after every successful parse, even when no category changed.
						mDatabase.saveStreamCategoryList(catList);
						xmlStream.close();
					} 
					else if (mStreamListUrl.contains("_tw."))
					{
						tryNext = true;
						mStreamListUrl = getStreamListUrl("cn");
						Log.d(TAG, "Can not get stream list at TW, try CN");
					}
					else
					{
						// Any other non-OK response keeps all stored items in place of the list.
						addAllExisting = true;
					}
					httpconn.disconnect();
				} catch (Exception ex) {
					ex.printStackTrace();
					// items parsed before the error are dropped: the existing ones are kept instead
					mTempList.clear();
					addAllExisting = true;
				}
			}
			
			// After a good parse, only stored items not flagged fixed are added, and items built
			// from the list are flagged fixed above.
			if (addAllExisting)
			{
				// add all
				int count = mExistingList.size();
				
				for (int i = 0; i< count; i++)
				{
					mTempList.add(mExistingList.get(i));
				}				
			}	
			else
			{
				// add internet stream
				int count = mExistingList.size();
				
				for (int i = 0; i< count; i++)
				{
					MediaItem item = mExistingList.get(i);
					if (!item.isFixed())
					{
						mTempList.add(item);
					}
				}					
			}

			// Nothing to show: the end is signalled here because doInBackground then returns
			// early.
			if (mTempList.size() <= 0) 
			{
				mHandler.sendEmptyMessage(CHANGED_END);
				return false;
			}
						
			return true;
		}

		/**
		 * Replaces mList with mTempList sorted by order number and announces the change. It then
		 * downloads a thumbnail for each item that has an image path but no bitmap.
		 * START_GET_THUMBNAIL carries the planned count in arg1, and each success saves mList and
		 * sends MEDIA_ITEM_CHANGED with arg1 1. A cancel stops the downloads between items.
		 */
		private void UpdateStreamList() {
			mList.clear();

			int count = mTempList.size();
			if (count > 0) {
				MediaItemList listUpdate = new MediaItemList();

				// update thumbnail for the case: can not get image -> add to
				// mList for the first time, after that the app can get image ->
				// should update thumbnail for previous one.
				mTempList.sortByOrderNumber(true, false);
				
				for (int i = 0; i < count; i++) {
					MediaItem item = mTempList.get(i);

					mList.add(item);

					if (item.getThumbnail() == null
							&& item.getImagePath() != null) {
						listUpdate.add(item);
					}
				}


				// update image
				count = listUpdate.size();
				Message msg;
				if (count > 0) {
					msg = new Message();
					msg.what = START_GET_THUMBNAIL;
					msg.arg1 = count;
					msg.arg2 = 0;
					mHandler.sendMessage(msg);
				}

				mHandler.sendEmptyMessage(MEDIA_ITEM_CHANGED);

				for (int i = 0; i < count; i++) {
					if (isCancelled()){
						Log.d(TAG, "Get stream list task canceled!");
						break;
					}
					
					MediaItem item = listUpdate.get(i);
					// This base ends without a slash, so the image path is appended exactly as
					// given.
					String imageUrl = "http://media-lists.example/svn/trunk" + item.getImagePath();
					Bitmap bmp = downloadImage(imageUrl);
					if (bmp != null) {
						item.setThumbnail(bmp);
						
						item.setDirty(true);
						item.setSaveAll(true);

						if (mDatabase != null) {
							// The whole mList is saved after each new bitmap, so thumbnails
							// fetched before a cancel are kept.
							mDatabase.saveMediaItemList(mList);
						}

						msg = new Message();
						msg.what = MEDIA_ITEM_CHANGED;
						msg.arg1 = 1;
						mHandler.sendMessage(msg);
						
						Log.d(TAG,
								"Replace thumbnail for " + item.getName() + "\n");
					}
				}
			}
		}

		/**
		 * For each item with a non-empty guide id, asks GuideDataManager for guide data for the
		 * weekday of the current time and notifies listeners after each item. A cancel stops it
		 * before the next item.
		 */
		private void updateGuideInfo() {
			GuideDataManager gdManager = new GuideDataManager();

			for (int i = 0; i < mList.size(); i++) {
				if (isCancelled()){
					Log.d(TAG, "Get stream list task canceled!");
					break;
				}
				
				MediaItem crtItem = mList.get(i);

				String guideId = crtItem.getGuideId();

				if (guideId != null) {
					if (guideId.length() > 0) {
						gdManager.getGuideInfo(guideId,
								Utils.getWeekDay(System.currentTimeMillis()),
								true, false, null, null);

						mHandler.sendEmptyMessage(MEDIA_ITEM_CHANGED);
						Log.d(TAG, "Get guide for " + crtItem.getName() + "\n");
					}
				}
			}
		}

		/**
		 * Returns the decoded bitmap for an HTTP 200 response, or null for any other status or any
		 * exception; decodeStream also returns null for data it cannot decode.
		 */
		private Bitmap downloadImage(String imageUrl) {

			try {
				URL myImageUrl = new URL(imageUrl);

				HttpURLConnection imgconn = (HttpURLConnection) myImageUrl
						.openConnection();

				if (imgconn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream imgstream = imgconn.getInputStream();
					Bitmap bmp = BitmapFactory.decodeStream(imgstream);
					imgstream.close();
					imgconn.disconnect();
					return bmp;
				}
				imgconn.disconnect();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			mHandler.sendEmptyMessage(CHANGED_BEGIN);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mHandler.sendEmptyMessage(CHANGED_END);
		}

		@Override
		protected void onProgressUpdate(Integer... values) 
		{
			super.onProgressUpdate(values);
		}
		
		/**
		 * onPostExecute is not called after a cancel, so the end message is sent here; the flag
		 * makes the next list() reload even without refresh.
		 */
		@Override
		protected void onCancelled() {
			mIsInterrupted = true;
			mHandler.sendEmptyMessage(CHANGED_END);
		}
		
		/**
		 * Returns the stored item with this id and version, or null when there is none or when the
		 * pair is already in mTempList. A repeated media element is therefore built again as a new
		 * item.
		 */
		private MediaItem getExisting(int id, int version) {
			
			if (isAdded(id, version))	
				return null;
			
			int count = mExistingList.size();
			
			for (int i = 0; i< count; i++)
			{
				MediaItem item = mExistingList.get(i);
				
				if (item.getMediaID() == id && item.getVersion() == version)
					return item;
			}
			
			return null;
		}
		
		private boolean isAdded(int id, int version)
		{
			int count = mTempList.size();
			for (int i = 0; i < count; i++)
			{
				MediaItem ele = mTempList.get(i);
				if (ele.getMediaID() == id && ele.getVersion() == version)
					return true;
			}
			
			return false;
		}
		
		private boolean isMediaItem(int mediaId, ArrayList<Integer> ids) 
		{
			for (int id : ids)
			{
				if (mediaId == id)
				{
					return true;
				}
			}
			
			return false;
		}
		
		/**
		 * Moves all collected url infos into the item and empties the list for the next item. The
		 * path is set only when there is exactly one url, so two ref elements leave it unset.
		 */
		private void saveMediaItemUrlInfo(MediaItem crtItem, ArrayList<UrlInfo> urlInfos)
		{
			if (urlInfos.size() == 1)
			{
				crtItem.setPath(urlInfos.get(0).getUrl());
			}								
		
			crtItem.setUrlInfo(urlInfos.toArray(new UrlInfo[0]));
			urlInfos.clear();
		}

		/**
		 * Appends catId to the category ids of each item in mTempList whose media id is in
		 * catItemIds, growing the array by one: {3} becomes {3, 9} for catId 9. Only items already
		 * parsed are tagged, so category elements must follow the media they list.
		 */
		private void saveCategoryInfo(ArrayList<Integer> catItemIds, int catId) 
		{
			int itemCount = mTempList.size();
			
			for (int index = 0; index < itemCount; index++)
			{
				MediaItem mediaItem = mTempList.get(index);
				
				if (isMediaItem(mediaItem.getMediaID(), catItemIds))
				{
					int[] categoryIds;
					int[] old = mediaItem.getCategoryIds();
					
					if (old != null)
					{
						categoryIds = new int[old.length + 1];
						System.arraycopy(old, 0, categoryIds, 0, old.length);
					}
					else
					{
						categoryIds = new int[1];
					}					
					
					categoryIds[categoryIds.length-1] = catId;
					
					mediaItem.setCategoryIds(categoryIds);
				}
			}
			
			catItemIds.clear();
		}
	}	
}
