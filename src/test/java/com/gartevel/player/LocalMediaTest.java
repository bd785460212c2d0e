/*
 * Drives the local media screens of the player on a simulated phone: scanning and filtering, sort
 * orders, deleting, DVD folders, history, search and thumbnails, plus two plain checks of the name
 * comparator and the order-number sort. Each screen test calls start(), which writes media files
 * into a fresh temporary folder before Phone.start, so the first scan finds them. A test that
 * needs one more file writes it before calling start. The rows helper reads names straight from a
 * list's adapter, so assertions see the model's order, not what is drawn, and SettingsTest reuses
 * it.
 */
package com.gartevel.player;

import static com.gartevel.player.PlayerActivityTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class LocalMediaTest {
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	/**
	 * Set by start(); the delete tests check these files on disk after a removal.
	 */
	private File mClip2, mClip10, mSong;

	private Phone start() throws Exception {
		// The three lengths differ (30, 20 and 10 s), so the length shown in a row tells the files
		// apart; for example clip10 must show "0m 20s".
		mClip2 = media(mStorage.getRoot(), "Movies/clip2.mp4", 30);
		mClip10 = media(mStorage.getRoot(), "Movies/clip10.mp4", 20);
		mSong = media(mStorage.getRoot(), "Music/song.mp3", 10);
		// A VIDEO_TS.IFO file two levels under Movies/Film makes Film a DVD folder. The first list
		// counts three rows, so this file is not listed as a local file.
		media(mStorage.getRoot(), "Movies/Film/VIDEO_TS/VIDEO_TS.IFO", 5);
		return Phone.start(mStorage.getRoot(), null).installCodec();
	}

	/** The names of the media a list shows. */
	static List<String> rows(Phone phone, String list) {
		// Views are looked up by their id name as a string.
		ListView view = (ListView) phone.view(list);
		List<String> names = new ArrayList<String>();
		// Each item is cast to MediaItem, so this helper only fits lists whose adapter holds media
		// items.
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			names.add(((MediaItem) view.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void localFilesAreFilteredSortedAndPlayedWithResume() throws Exception {
		Phone phone = start();
		phone.tap("home_btn_local_file");
		// The wait gives the scan time to fill the list before rows are counted.
		phone.waitFor(1);
		assertEquals(3, rows(phone, "VideoListActivity_ListView").size());
		// The assertions show the first tap on the home button narrows the list to videos and the
		// second to audio.
		phone.tap("ActionBar_Home");
		phone.menu("menu_sort_by_asc");
		// Ascending order puts clip2 before clip10, so digit runs are compared by value (2 < 10);
		// a plain text compare would put "clip10" first.
		assertEquals(Arrays.asList("clip2.mp4", "clip10.mp4"), rows(phone, "VideoListActivity_ListView"));
		phone.tap("ActionBar_Home");
		assertEquals(Arrays.asList("song.mp3"), rows(phone, "VideoListActivity_ListView"));
		phone.tap("ActionBar_Home");

		phone.tap("clip2.mp4");
		// Two seconds of playback leave a stored position, which the list later shows as "Resume
		// at".
		phone.waitFor(2);
		assertEquals(PlayerActivity.class, phone.top().getClass());
		phone.key("BACK");
		phone.key("BACK");
		phone.key("BACK");
		phone.tap("home_btn_local_file");
		// A row reads name | length | subtitle | play state, and the 30 s clip shows " 0m 30s".
		assertTrue(phone.show().contains("clip2.mp4 |  0m 30s | No subtitle | Resume at"));
		phone.tap("clip2.mp4");
		phone.waitFor(0.5);
		// Starting from zero, half a second of playback would give about 500 ms, so a position of
		// at least 1000 ms shows the clip resumed near where it was left.
		assertTrue(MediaPlayerManager.getInstance().getPosition() >= 1000);
	}

	@Test
	public void removeUnderTheVideoFilterDeletesTheChosenFile() throws Exception {
		// Written before start() so the first scan lists it.
		File clip1 = media(mStorage.getRoot(), "Movies/clip1.mp4", 5);
		Phone phone = start();
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		phone.tap("ActionBar_Home");
		// Descending order under the video filter is clip10, clip2, clip1, so row 0 is clip10, the
		// only file this test expects to be deleted.
		phone.menu("menu_sort_by_des");
		phone.longTap("VideoListActivity_ListView:0");
		phone.tap("Remove");
		phone.tap("OK");
		assertFalse(mClip10.exists());
		assertTrue(mClip2.exists() && clip1.exists() && mSong.exists());
		assertEquals(Arrays.asList("clip2.mp4", "clip1.mp4"), rows(phone, "VideoListActivity_ListView"));
	}

	@Test
	public void customSortDragsARowAndDeleteSeveralRemovesTheChecked() throws Exception {
		File clip1 = media(mStorage.getRoot(), "Movies/clip1.mp4", 5);
		Phone phone = start();
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		phone.tap("ActionBar_Home");
		// Descending first makes the custom list clip10, clip2, clip1; dragging row 2 to row 0
		// gives clip1, clip10, clip2.
		phone.menu("menu_sort_by_des");
		phone.menu("menu_sort_by_custom");
		phone.drag("custom_list_view:2", 0);
		phone.tap("sort_ok_button");
		assertEquals(Arrays.asList("clip1.mp4", "clip10.mp4", "clip2.mp4"), rows(phone, "VideoListActivity_ListView"));

		// In delete mode taps check rows, and the button label counts them, so two checked rows
		// give "Delete (2)".
		phone.menu("menu_delete_item");
		phone.tap("clip1.mp4");
		phone.tap("clip2.mp4");
		phone.tap("Delete (2)");
		assertFalse(clip1.exists() || mClip2.exists());
		assertTrue(mClip10.exists() && mSong.exists());
		assertEquals(Arrays.asList("clip10.mp4"), rows(phone, "VideoListActivity_ListView"));
	}

	@Test
	public void dvdFolderIsListedByItsParentAndRenamedUnderTheRules() throws Exception {
		Phone phone = start();
		phone.tap("home_btn_dvd_folder");
		phone.waitFor(1);
		// The DVD is listed under the name of the folder that holds VIDEO_TS.
		assertEquals(Arrays.asList("Film"), rows(phone, "DVDListActivity_ListView"));
		phone.longTap("Film");
		phone.tap("Rename");
		// OK starts disabled, and a name of only a space is refused with a message and OK stays
		// disabled.
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("new_rename_name", " ");
		assertTrue(phone.show().contains("The name is empty"));
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("new_rename_name", "Holiday");
		phone.tap("OK");
		assertEquals(Arrays.asList("Holiday"), rows(phone, "DVDListActivity_ListView"));
		phone.tap("Holiday");
		phone.waitFor(1);
		assertTrue(phone.view("dvd_control_panel").isShown());
		// all nine buttons fit the row, and the menu buttons reach the native player
		assertTrue(phone.view("dvd_ctrl_menu_root").getLeft() >= 0
				&& phone.view("dvd_ctrl_nav_right").getRight() <= phone.view("dvd_control_panel").getWidth());
		// The menu root button is expected to set the player's "dvd-menu" string setting to
		// "Root".
		phone.tap("dvd_ctrl_menu_root");
		assertEquals("Root", ((DaroonMediaPlayer) DaroonMediaPlayer.getInstance()).getStringConfig("dvd-menu"));
	}

	@Test
	public void reloadRightAfterLeavingThePlayerListsWhatIsLeft() throws Exception {
		Phone phone = start();
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		phone.tap("song.mp3");
		phone.waitFor(1);
		phone.key("BACK");
		phone.key("BACK");
		// The file is removed on disk behind the app's back, so the reload must rescan to drop it.
		mSong.delete();
		phone.tap("ActionBar_Reload");
		phone.waitFor(6);
		assertEquals(Arrays.asList("clip2.mp4", "clip10.mp4"), rows(phone, "VideoListActivity_ListView"));
	}

	@Test
	public void historyListsPlayedItemsNewestFirstAndClears() throws Exception {
		Phone phone = start();
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		// Each file plays for a second and then the player is left, so song.mp3 is played last.
		for (String name : new String[] { "clip2.mp4", "song.mp3" }) {
			phone.tap(name);
			phone.waitFor(1);
			phone.key("BACK");
			phone.key("BACK");
		}
		phone.key("BACK");
		phone.tap("home_btn_history");
		phone.waitFor(1);
		// Newest first: song.mp3, played last, heads the list.
		assertEquals(Arrays.asList("song.mp3", "clip2.mp4"), rows(phone, "HistoryActivity_ListView"));
		phone.longTap("song.mp3");
		phone.tap("Remove");
		phone.tap("OK");
		assertEquals(Arrays.asList("clip2.mp4"), rows(phone, "HistoryActivity_ListView"));
		phone.menu("menu_clear_all_history");
		phone.tap("OK");
		assertEquals(0, rows(phone, "HistoryActivity_ListView").size());
		assertTrue(phone.show().contains("No history"));
	}

	@Test
	public void searchFindsMediaByPartOfTheName() throws Exception {
		Phone phone = start();
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		// Suggestions for "clip" come in text order, clip10 before clip2, unlike the ascending
		// list sort.
		assertEquals(Arrays.asList("clip10.mp4", "clip2.mp4"), phone.suggest("clip"));
		// "ip1" occurs only in "clip10.mp4", so the search shows one row.
		phone.search("ip1");
		assertEquals(SearchActivity.class, phone.top().getClass());
		assertEquals(Arrays.asList("clip10.mp4"), rows(phone, "search_list_view"));
	}

	@Test
	public void thumbnailsBringLengthAndPictureFromTheNativePlayer() throws Exception {
		// The preference is set before start() so the first scan fetches length and picture.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_get_thumbnail", true).commit();
		Phone phone = start();
		phone.tap("home_btn_local_file");
		phone.waitFor(2);
		assertTrue(phone.show().contains("clip10.mp4 |  0m 20s"));
		// The assertion allows row 0 to be the audio file, which has no picture.
		MediaItem clip = (MediaItem) ((ListView) phone.view("VideoListActivity_ListView")).getAdapter().getItem(0);
		assertTrue(clip.getThumbnail() != null || clip.getName().endsWith(".mp3"));
		// each full save of a stored item writes its track's descriptions once
		clip.getTrackInfo()[0].setDescriptionName(new String[] { "Language" });
		clip.getTrackInfo()[0].setDescriptionValue(new String[] { "en" });
		// The item is marked dirty and full-save twice; reading back one description shows a
		// second full save replaces the track descriptions instead of adding to them.
		MediaItemList saved = new MediaItemList();
		saved.add(clip);
		for (int i = 0; i < 2; i++) {
			clip.setDirty(true);
			clip.setSaveAll(true);
			DatabaseAdapter.getInstance().saveMediaItemList(saved);
		}
		MediaItemList stored = DatabaseAdapter.getInstance().getMediaItemList(0, null);
		// Only the stored copy with the clip's ID is checked.
		for (int i = 0; i < stored.size(); i++) {
			MediaItem item = stored.get(i);
			if (item.getID() == clip.getID()) {
				assertEquals(1, item.getTrackInfo()[0].getDescriptionName().length);
			}
		}
		// the properties of a file with no picture show no picture box
		phone.longTap("song.mp3");
		// The attributes dialog for an audio file must show the name field but no thumbnail view.
		phone.tap("Attributes");
		assertTrue(phone.show().contains("MediaDialog_NameText") && !phone.show().contains("MediaDialog_Tumbnail"));
	}

	@Test
	public void alphanumericOrderComparesDigitRunsByValue() {
		// "Clip 9" sorts before "clip 10" since 9 < 10. "clip 10" before "Clip 010b" needs letter
		// case ignored ('c' is after 'C' in a plain char compare) and 010 not ranked below 10; the
		// extra "b" then makes it later.
		AlphanumComparator comparator = new AlphanumComparator();
		MediaItem a = new MediaItem(), b = new MediaItem(), c = new MediaItem();
		a.setName("Clip 9");
		b.setName("clip 10");
		c.setName("Clip 010b");
		assertTrue(comparator.compare(a, b) < 0);
		assertTrue(comparator.compare(b, c) < 0);
		// Descending order turns the sign of the same comparison around.
		comparator.setASC(false);
		assertTrue(comparator.compare(a, b) > 0);
	}

	@Test
	public void orderNumberSortPutsUnnumberedItemsLast() {
		MediaItemList list = new MediaItemList();
		String[] names = { "new", "second", "first" };
		// -1 marks an item with no order number; the sort puts it last even though -1 is less than
		// 1 and 2.
		int[] numbers = { -1, 2, 1 };
		for (int i = 0; i < names.length; i++) {
			MediaItem item = new MediaItem();
			item.setName(names[i]);
			item.setOrderNumber(numbers[i]);
			list.add(item);
		}
		list.sortByOrderNumber(true, false);
		assertEquals(Arrays.asList("first", "second", "new"),
				Arrays.asList(list.get(0).getName(), list.get(1).getName(), list.get(2).getName()));
	}
}
