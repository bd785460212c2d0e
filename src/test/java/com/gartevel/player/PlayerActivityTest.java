/*
 * Tests playback on a simulated phone: files and streams opened from other apps, decode modes,
 * seeking, the go-to-position dialog, the software retry with a subtitle file, the end-of-playback
 * action, failures and the m3u8 transcoding path. The open helper installs the codec, quits the
 * app with BACK and OK, then sends a view intent, so the player starts as if another app asked for
 * it. Results are read from the player's text views, its seek bar, the shared MediaPlayerManager
 * instance and the toasts. media() is the fixture writer the other test classes also use.
 */
package com.gartevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	/** A media file of the given length: the phone's decoders read 1000 bytes a second. */
	static File media(File dir, String name, int seconds) throws Exception {
		// The parent folders are made first, so nested names such as
		// "Movies/Film/VIDEO_TS/VIDEO_TS.IFO" work.
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Zero bytes, seconds times the rate: a 30 s clip gets 30 * BYTES_PER_SECOND bytes.
			out.write(new byte[seconds * Phone.BYTES_PER_SECOND]);
		}
		return file;
	}

	/** Installs the codec on a new phone, closes the app, then another app opens the target. */
	private Phone open(String target) throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		// BACK on the home screen asks to confirm leaving, and OK quits, so the target is opened
		// from a closed app.
		phone.key("BACK");
		phone.tap("OK");
		phone.open(Phone.viewIntent(target, ""));
		return phone;
	}

	private static String text(Phone phone, String id) {
		return ((TextView) phone.view(id)).getText().toString();
	}

	private static int position(Phone phone) {
		// Progress is in milliseconds; 20000 stands for 20 s below.
		return ((SeekBar) phone.view("player_seekbar_progress")).getProgress();
	}

	private static void setPref(String key, String value) {
		// commit() writes at once, so the setting is in place before the player reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
	}

	@Test
	public void fileFromAnotherAppPlaysOnTheAndroidPlayer() throws Exception {
		// A 10 s seek interval makes Forward move the position by at least 10000 ms.
		setPref("pref_key_seek_interval", "10");
		Phone phone = open(media(mStorage.getRoot(), "my clip.mp4", 30).getPath());
		phone.waitFor(1.5);
		assertEquals(PlayerActivity.class, phone.top().getClass());
		// An mp4 file played by the Android player is reported as Hardware.
		assertEquals("Hardware", text(phone, "decodeModeText"));
		assertEquals("00:00:30", text(phone, "player_text_length"));
		assertTrue(position(phone) > 0);

		// Playback starts by itself, so the first tap on Play pauses it.
		phone.tap("Play");
		assertFalse(MediaPlayerManager.getInstance().isPlaying());
		// unlocking the screen leaves the paused player as it is
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		phone.waitFor(1);
		assertFalse(MediaPlayerManager.getInstance().isPlaying());
		phone.tap("Play");
		assertTrue(MediaPlayerManager.getInstance().isPlaying());
		// A wake lock is held while playing.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		long before = MediaPlayerManager.getInstance().getPosition();
		phone.tap("Forward");
		assertTrue(MediaPlayerManager.getInstance().getPosition() >= before + 10000);

		// The user drags the seek bar to 20 s.
		SeekBar bar = (SeekBar) phone.view("player_seekbar_progress");
		// The listener is read from the SeekBar's private field, so the test can call start and
		// stop tracking around setProgress as a user's drag would.
		SeekBar.OnSeekBarChangeListener listener = org.robolectric.util.ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
		listener.onStartTrackingTouch(bar);
		bar.setProgress(20000);
		listener.onStopTrackingTouch(bar);
		phone.waitFor(0.2);
		long seeked = MediaPlayerManager.getInstance().getPosition();
		// The upper bound of 21500 ms leaves room for playback during the 0.2 s wait.
		assertTrue(seeked >= 20000 && seeked < 21500);

		phone.tap("Size");
		// One tap on Size stores "1" under pref_key_video_size, whose default here is "0".
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(phone.top()).getString("pref_key_video_size", "0"));
		phone.menu("menu_show_volume_control");
		assertTrue(phone.view("player_volume_control").isShown());
	}

	@Test
	public void streamPlaysOnTheNativePlayerAndIsOfferedForSaving() throws Exception {
		Phone phone = open("http://media-lists.example/live/news");
		phone.waitFor(1.5);
		// A stream goes to the native player, reported as Software.
		assertEquals("Software", text(phone, "decodeModeText"));
		assertTrue(phone.view("stream_controller_panel").isShown());
		assertTrue(MediaPlayerManager.getInstance().getPosition() > 0);

		phone.key("BACK");
		// Leaving the stream's player offers to save it; an empty name keeps OK disabled, and
		// saving shows a toast and closes the app.
		phone.key("BACK");
		assertTrue(phone.show().contains("AddStreamUrlDialog"));
		phone.type("editTextName", "");
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("editTextName", "News");
		phone.tap("OK");
		assertEquals("News saved", ShadowToast.getTextOfLatestToast());
		assertTrue(phone.isClosed());
	}

	@Test
	public void fileOpenedWhileTheAppIsOpenPlaysThenTheListIsBack() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.tap("home_btn_local_file");
		// The file is opened while the local list is on screen, and after two BACKs the list is on
		// top again.
		phone.open(Phone.viewIntent(media(mStorage.getRoot(), "clip.mp4", 30).getPath(), ""));
		phone.waitFor(1.5);
		assertEquals("00:00:30", text(phone, "player_text_length"));
		phone.key("BACK");
		phone.key("BACK");
		assertEquals(VideoListActivity.class, phone.top().getClass());
	}

	@Test
	public void goToPositionSeeksAndRefusesATimePastTheEnd() throws Exception {
		Phone phone = open(media(mStorage.getRoot(), "clip.mp4", 30).getPath());
		phone.waitFor(1);
		phone.menu("menu_go_to_position");
		SeekToDialog dialog = (SeekToDialog) phone.dialog();
		NumberPicker minutes = (NumberPicker) dialog.findViewById(R.id.minute_number_picker);
		NumberPicker seconds = (NumberPicker) dialog.findViewById(R.id.second_number_picker);
		// On a 30 s clip one more minute would pass the end, so a toast refuses it and the minute
		// stays 0.
		minutes.findViewById(R.id.increment).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The time must be less than the length"));
		assertEquals(0, minutes.getCurrent());
		seconds.setCurrent(20);
		phone.tap("OK");
		long position = MediaPlayerManager.getInstance().getPosition();
		// The 20000 to 22000 ms window leaves room for playback after the seek.
		assertTrue(position >= 20000 && position < 22000);
	}

	@Test
	public void androidPlayerFailureRetriesInSoftwareWhereASubtitleFileIsAdded() throws Exception {
		File subtitle = new File(mStorage.newFolder("subs"), "movie.srt");
		// An empty .srt file in a "subs" folder is enough for the browser to pick it.
		subtitle.createNewFile();
		Phone phone = open(media(mStorage.getRoot(), "movie.avi", 30).getPath());
		phone.waitFor(1);
		// The avi file is reported as Software after opening.
		assertEquals("Software", text(phone, "decodeModeText"));

		assertTrue(phone.menu("menu_audio_tracks").contains("Track 1 - [English]"));
		phone.menu("Track 1 - [English]");
		assertTrue(phone.menu("menu_subtitle_tracks").contains("Open subtitle file"));
		phone.menu("Open subtitle file");
		assertEquals(FileBrowserActivity.class, phone.top().getClass());
		phone.tap("subs");
		phone.tap("movie.srt");
		phone.waitFor(0.5);
		assertEquals(PlayerActivity.class, phone.top().getClass());
		// Two subtitle tracks after the file is added.
		assertEquals(2, MediaPlayerManager.getInstance().getSubtitleCount());
		assertTrue(phone.menu("menu_subtitle_tracks").contains("movie.srt"));
	}

	@Test
	public void endOfPlaybackRunsTheStopActionAndMissingFilesAndStreamsFail() throws Exception {
		// With stop action "0", the 2 s clip ends within the 3 s wait and the app closes.
		setPref("pref_key_playback_stop_action", "0");
		Phone phone = open(media(mStorage.getRoot(), "short.mp4", 2).getPath());
		phone.waitFor(3);
		assertTrue(phone.isClosed());

		// A missing file gives a toast naming it.
		phone.open(Phone.viewIntent(new File(mStorage.getRoot(), "gone.mp4").getPath(), ""));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("gone.mp4 does not exist"));

		phone.open(Phone.viewIntent("http://media-lists.example/live/missing", ""));
		phone.waitFor(1);
		// A stream that cannot be played asks what to do next; Stop leaves the player.
		assertTrue(phone.show().contains("The file could not be played. What next?"));
		phone.tap("Stop");
		assertFalse(phone.top() instanceof PlayerActivity);
	}

	@Test
	public void m3u8StreamGoesThroughTheTranscoderToTheAndroidPlayer() throws Exception {
		Phone phone = open("http://media-lists.example/live/news.m3u8");
		phone.waitFor(1.5);
		// An m3u8 stream is reported as Compatible and plays.
		assertEquals("Compatible", text(phone, "decodeModeText"));
		assertTrue(MediaPlayerManager.getInstance().isPlaying());
	}
}
