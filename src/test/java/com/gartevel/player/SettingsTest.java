/*
 * Tests that each setting changes what the code reading it does: seek interval, file types, media
 * folders, decode mode, the wipe actions, the update check and feedback. settings() writes a 30 s
 * clip, a song and a nested clip, starts the phone and opens the options menu. mOther is a second
 * temporary folder outside the scanned root, reached through the folder browser. The update test
 * stops StubServer and restarts it in a finally block, so later tests still find it.
 */
package com.gartevel.player;

import static com.gartevel.player.LocalMediaTest.rows;
import static com.gartevel.player.PlayerActivityTest.media;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();
	@Rule
	public TemporaryFolder mOther = new TemporaryFolder();

	private Phone settings() throws Exception {
		media(mStorage.getRoot(), "clip.mp4", 30);
		media(mStorage.getRoot(), "song.mp3", 10);
		media(mStorage.getRoot(), "More/extra.mp4", 10);
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.menu("menu_options");
		return phone;
	}

	@Test
	public void settingsChangeWhatTheirReadersDo() throws Exception {
		Phone phone = settings();
		assertTrue(phone.show().contains("Media library"));
		phone.tap("Seek interval");
		// With a 10 s interval one Forward tap moves between 10000 and 12000 ms.
		phone.type("android:edit", "10");
		phone.tap("OK");
		phone.tap("File types");
		phone.tap("Video only");
		phone.key("BACK");
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		// "Video only" drops song.mp3 from the list.
		assertFalse(rows(phone, "VideoListActivity_ListView").contains("song.mp3"));
		phone.tap("clip.mp4");
		phone.waitFor(1);
		long before = MediaPlayerManager.getInstance().getPosition();
		phone.tap("Forward");
		long after = MediaPlayerManager.getInstance().getPosition();
		assertTrue(after >= before + 10000 && after < before + 12000);
	}

	@Test
	public void mediaFoldersAreAddedThroughTheBrowserAndRemoved() throws Exception {
		// The canonical path matches the one the browser shows.
		File other = mOther.getRoot().getCanonicalFile();
		media(other, "far.mp4", 5);
		Phone phone = settings();
		phone.tap("Media folders");
		phone.tap("Add folder");
		// ".." from the scanned root reaches the parent of both temporary folders, which JUnit
		// makes in the same folder.
		phone.tap("..");
		phone.tap(other.getName());
		phone.tap("file_browser_ok_button");
		assertTrue(phone.show().contains(other.getAbsolutePath()));
		phone.tap("Add folder");
		phone.tap("..");
		phone.tap(other.getName());
		phone.tap("file_browser_ok_button");
		// Adding the same folder again is refused with a toast.
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is already in the list"));
		phone.tap("video_folders_ok_button");
		phone.key("BACK");
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		assertTrue(rows(phone, "VideoListActivity_ListView").contains("far.mp4"));

		phone.key("BACK");
		phone.menu("menu_options");
		phone.tap("Media folders");
		// Tapping a folder path and confirming removes it, leaving one directory.
		phone.tap(other.getAbsolutePath());
		phone.tap("OK");
		phone.tap("video_folders_ok_button");
		assertEquals(1, DataProviderManager.getInstance().getDirectories().size());
	}

	@Test
	public void decodeModeChoiceIsFollowedByThePlayer() throws Exception {
		Phone phone = settings();
		phone.tap("Decode mode");
		// Decode mode is set per file extension, here mp4 to Software, which the player then
		// reports.
		phone.tap("mp4");
		phone.tap("Software");
		assertTrue(phone.show().contains("mp4 | Software"));
		phone.key("BACK");
		phone.key("BACK");
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		phone.tap("clip.mp4");
		phone.waitFor(1);
		assertEquals("Software", ((TextView) phone.view("decodeModeText")).getText().toString());
		phone.key("BACK");
		phone.key("BACK");
		phone.key("BACK");
		phone.menu("menu_options");
		phone.tap("Decode mode");
		// The menu sets every extension to Hardware, and the default menu sets them back to
		// Automatic.
		phone.menu("menu_all_hardware_decoding");
		assertTrue(phone.show().contains("mp4 | Hardware") && phone.show().contains("avi | Hardware"));
		phone.menu("menu_decode_mode_default");
		assertTrue(phone.show().contains("mp4 | Automatic"));
	}

	@Test
	public void wipesEmptyWhatTheyName() throws Exception {
		Phone phone = settings();
		phone.key("BACK");
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		phone.tap("clip.mp4");
		phone.waitFor(1);
		phone.key("BACK");
		phone.key("BACK");
		phone.key("BACK");
		Playlist playlist = new Playlist();
		playlist.setName("Kept");
		// Saved straight to storage so "Wipe playlists" has something to remove.
		DataProviderManager.getInstance().savePlaylist(playlist);
		phone.menu("menu_options");
		phone.tap("Wipe video data");
		assertEquals("Video data wiped", ShadowToast.getTextOfLatestToast());
		phone.tap("Wipe playlists");
		assertEquals("Playlists wiped", ShadowToast.getTextOfLatestToast());
		phone.tap("Remove TV guides");
		assertEquals("TV guides removed", ShadowToast.getTextOfLatestToast());
		phone.key("BACK");
		phone.tap("home_btn_history");
		// After the wipe the history list has no rows.
		assertTrue(phone.show().contains("HistoryActivity_ListView ListView (0 rows)"));
		phone.key("BACK");
		phone.tap("home_btn_play_list");
		assertTrue(phone.show().contains("No playlist"));
		phone.key("BACK");
		phone.menu("menu_options");
		phone.tap("Remove media library");
		assertEquals("Media library removed", ShadowToast.getTextOfLatestToast());
		// The stored library goes with the process: the next start scans anew.
		phone.key("BACK");
		phone.key("BACK");
		phone.tap("OK");
		// open(null) starts the app again after the quit; the clip then shows " 0m  0s" and "Not
		// played", so its stored length and play state are gone.
		phone.open(null);
		phone.tap("home_btn_local_file");
		phone.waitFor(1);
		assertTrue(phone.show().contains("clip.mp4 |  0m  0s | No subtitle | Not played"));
	}

	@Test
	public void updateCheckReportsANewerVersionNoneOrTheServerError() throws Exception {
		Phone phone = settings();
		phone.tap("Check for update");
		phone.waitFor(1);
		// The update server offers version 1.1 to the installed version.
		assertTrue(phone.show().contains("New version") && phone.show().contains("Version 1.1"));
		phone.tap("Cancel");
		// With version 11 installed the server has nothing newer.
		org.robolectric.Shadows.shadowOf(phone.top().getPackageManager())
				.getInternalMutablePackageInfo(phone.top().getPackageName()).versionCode = 11;
		phone.tap("Check for update");
		phone.waitFor(1);
		assertEquals("This is the newest version.", ShadowToast.getTextOfLatestToast());
		// With the server stopped the check reports it can't be reached.
		StubServer.stop();
		try {
			phone.tap("Check for update");
			phone.waitFor(1);
			assertEquals("Could not reach the update server.", ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void feedbackGathersTheLogIntoTheSendChooser() throws Exception {
		Phone phone = settings();
		phone.tap("Feedback");
		phone.type("editTextTitle", "Crash");
		// A title alone is not enough; OK needs a description too.
		assertFalse(phone.view("send_log_ok_button").isEnabled());
		phone.type("editTextDescription", "When I tap play");
		assertTrue(phone.view("send_log_ok_button").isEnabled());
		phone.tap("Collect the log");
		phone.tap("OK");
		phone.waitFor(1);
		// The last intent sent outside the app is a chooser wrapping the send intent.
		android.content.Intent chooser = phone.outside().get(phone.outside().size() - 1);
		assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
		android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		String text = send.getStringExtra(android.content.Intent.EXTRA_TEXT);
		// The body holds the collected log, which has lifecycle lines, and ends with the
		// description.
		assertTrue(text.contains("Lifecycle status change: com.gartevel.player.SendLogActivity@") && text.endsWith("When I tap play"));
		assertEquals("Crash", send.getStringExtra(android.content.Intent.EXTRA_SUBJECT));
	}
}
