/*
 * Tests playlists on a simulated phone: creating, renaming and deleting them, adding items once,
 * sorting and removing items, and playing a playlist through. The playlists() helper writes two 3
 * s files, lets the local list scan them, then opens the playlists screen and accepts one new
 * playlist under its default name, "Playlist 1". rows reads both the playlist list and the item
 * list, so it names Playlist and MediaItem entries alike. Stored results are read back through
 * DataProviderManager.
 */
package com.gartevel.player;

import static com.gartevel.player.PlayerActivityTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	/** A phone whose local list has been scanned, on the playlists screen with one new playlist. */
	private Phone playlists() throws Exception {
		// Each file plays 3 s, so the playback test sees a.mp4 at 1 s and b.mp4 by 4.5 s.
		media(mStorage.getRoot(), "a.mp4", 3);
		media(mStorage.getRoot(), "b.mp4", 3);
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		phone.menu("menu_sort_by_asc");
		phone.key("BACK");
		phone.tap("home_btn_play_list");
		phone.menu("menu_playlist_add");
		// Accepting the dialog as it stands makes a playlist with the default name.
		phone.tap("OK");
		return phone;
	}

	private static List<String> rows(Phone phone, String id) {
		ListView list = (ListView) phone.view(id);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			// Any item that is not a Playlist is cast to MediaItem.
			names.add(item instanceof Playlist ? ((Playlist) item).getName() : ((MediaItem) item).getName());
		}
		return names;
	}

	private static String playing(Phone phone) {
		// The name of the playing item is read from the top activity's info text.
		return ((android.widget.TextView) phone.top().findViewById(R.id.player_info_name)).getText().toString();
	}

	@Test
	public void playlistsAreCreatedRenamedAndDeleted() throws Exception {
		Phone phone = playlists();
		assertEquals(Arrays.asList("Playlist 1"), rows(phone, "playlist_list_view"));
		phone.menu("menu_playlist_add");
		// A name already in use shows a message and keeps OK disabled; an empty name also keeps it
		// disabled.
		phone.type("new_rename_name", "Playlist 1");
		assertTrue(phone.show().contains("Playlist 1 already exists"));
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("new_rename_name", "");
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("new_rename_name", "Evening");
		phone.tap("OK");
		assertEquals(Arrays.asList("Playlist 1", "Evening"), rows(phone, "playlist_list_view"));

		phone.longTap("Evening");
		phone.tap("Rename");
		phone.type("new_rename_name", "Night");
		phone.tap("OK");
		assertEquals(Arrays.asList("Playlist 1", "Night"), rows(phone, "playlist_list_view"));

		phone.longTap("Night");
		phone.tap("Remove");
		assertTrue(phone.show().contains("Delete playlist Night?"));
		phone.tap("OK");
		assertEquals(Arrays.asList("Playlist 1"), rows(phone, "playlist_list_view"));

		phone.menu("menu_delete_item");
		phone.tap("Playlist 1");
		// One checked playlist gives "Delete (1)"; with none left the screen shows a hint.
		phone.tap("Delete (1)");
		assertTrue(phone.show().contains("No playlist. Add one from the menu."));
	}

	@Test
	public void itemsAreAddedOnceSortedAndRemoved() throws Exception {
		Phone phone = playlists();
		phone.tap("Playlist 1");
		phone.menu("menu_playlist_item_add");
		phone.waitFor(0.5);
		phone.tap("a.mp4");
		phone.tap("add_item_ok_button");
		phone.menu("menu_playlist_item_add");
		phone.waitFor(0.5);
		// The add screen shows a.mp4, already in the playlist, checked and disabled, so it can't
		// be added again.
		assertTrue(phone.show().contains("add_item_list_view:0  a.mp4 [x] [disabled]"));
		phone.tap("b.mp4");
		phone.tap("add_item_ok_button");
		assertEquals(Arrays.asList("a.mp4", "b.mp4"), rows(phone, "playlist_item_list_view"));
		phone.menu("menu_sort_by_des");
		assertEquals(Arrays.asList("b.mp4", "a.mp4"), rows(phone, "playlist_item_list_view"));
		phone.longTap("a.mp4");
		// BACK closes the menu opened on a.mp4 before the one on b.mp4 is opened; inside a
		// playlist the item menu has no "Add to playlist".
		phone.key("BACK");
		phone.longTap("b.mp4");
		assertFalse(phone.show().contains("Add to playlist"));
		phone.tap("Remove");
		phone.tap("OK");
		assertEquals(Arrays.asList("a.mp4"), rows(phone, "playlist_item_list_view"));
		phone.key("BACK");
		// The playlist row shows its item count.
		assertTrue(phone.show().contains("Playlist 1 | 1 files"));
	}

	@Test
	public void mediaListAddsToAPlaylistOnce() throws Exception {
		Phone phone = playlists();
		phone.key("BACK");
		phone.tap("home_btn_local_file");
		// The same file is added to the same playlist twice; the second is refused with a toast
		// and one item is stored.
		for (int i = 0; i < 2; i++) {
			phone.longTap("a.mp4");
			phone.tap("Add to playlist");
			phone.tap("Playlist 1");
		}
		assertEquals("a.mp4 is already in the playlist", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DataProviderManager.getInstance().getPlaylistArray(true).get(0).getItemList().size());
	}

	@Test
	public void playingAPlaylistWalksItsItemsAndRemembersTheLast() throws Exception {
		Phone phone = playlists();
		phone.tap("Playlist 1");
		phone.menu("menu_playlist_item_add");
		phone.waitFor(0.5);
		phone.tap("a.mp4");
		phone.tap("b.mp4");
		phone.tap("add_item_ok_button");
		phone.key("BACK");
		phone.longTap("Playlist 1");
		phone.tap("Play");
		phone.waitFor(1);
		assertEquals("a.mp4", playing(phone));
		phone.waitFor(3.5);
		// After 4.5 s the 3 s a.mp4 is over and b.mp4 plays.
		assertEquals("b.mp4", playing(phone));
		phone.key("BACK");
		phone.key("BACK");
		Playlist playlist = DataProviderManager.getInstance().getPlaylistArray(true).get(0);
		// Leaving the player stores the last item played, the second one, and a play date.
		assertEquals(playlist.getItemList().get(1).getID(), playlist.getLastItemId());
		assertTrue(playlist.getLastPlayDate() > 0);
	}
}
