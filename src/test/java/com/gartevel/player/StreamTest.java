/*
 * Robolectric tests drive the network stream screen through Phone, reading the window as the text
 * that show() prints. Each test starts the app on a fresh temporary storage folder, taps through
 * the first-start prompts, opens the stream list and waits for its download before tapping, typing
 * and checking. The tests check the category counts, the add dialog's OK button, what a reload
 * keeps, sorting and deleting, the choice of a playable source, and the sniffer's URL.
 */
package com.gartevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.util.Arrays;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	/**
	 * A new folder for each test, so streams stored by one test never show in another.
	 */
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	/** The stream screen after the list has been downloaded. */
	private Phone streams() throws Exception {
		// installCodec has to finish first: the home screen's stream button is shown only once the
		// codec has installed.
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.tap("home_btn_network_stream");
		// waitFor sleeps in real time and runs the main looper in 100 ms steps, so the list
		// download can complete.
		phone.waitFor(1.5);
		return phone;
	}

	@Test
	public void listIsDownloadedAndGroupedByCategory() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.tap("home_btn_network_stream");
		phone.waitFor(1.5);
		String shown = phone.show();
		// show() prints a list row as list id, colon, index and two spaces, so ":0  All(4)" is the
		// first row; its 4 is News 3 plus Sports 1.
		assertTrue(shown.contains(":0  All(4)") && shown.contains("News(3)") && shown.contains("Sports(1)"));
		assertTrue(shown.contains("City TV"));
	}

	@Test
	public void withoutANetworkTheConnectionDialogShows() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		// The network is removed after start and before the tap, so only the tap meets the missing
		// network.
		shadowOf(cm).setActiveNetworkInfo(null);
		phone.tap("home_btn_network_stream");
		assertTrue(phone.show().contains("Connection failed"));
	}

	@Test
	public void addedStreamIsListedSavedAndStaysAfterReload() throws Exception {
		Phone phone = streams();
		phone.menu("menu_stream_add");
		// button1 is the dialog's positive button, checked after each field change.
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("editTextUrl", "ftp://media-lists.example/live/city");
		// An ftp URL with a name still leaves OK off, so the URL's scheme is checked as well as
		// the name.
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("editTextName", "Mine");
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("editTextName", "");
		phone.type("editTextUrl", "http://media-lists.example/live/city");
		// a good URL with no name still leaves OK off
		assertFalse(phone.view("android:button1").isEnabled());
		phone.type("editTextName", "Mine");
		assertTrue(phone.view("android:button1").isEnabled());
		phone.tap("OK");
		// 5 is the 4 downloaded streams plus the added one.
		assertTrue(phone.show().contains("All(5)"));
		phone.tap("ActionBar_Reload");
		phone.waitFor(1.5);
		assertTrue(phone.show().contains("Mine | http://media-lists.example/live/city"));
		assertTrue(phone.show().contains("All(5)"));
		// Reload merges by id and version: the channels keep their stored rows.
		MediaItemList saved = DatabaseAdapter.getInstance().getMediaItemList(1, null);
		// Any duplicate row made by the reload would push this count past 5.
		assertEquals(5, saved.size());

		// The long press opens the row's context menu, and OK confirms the removal.
		phone.longTap("Mine");
		phone.tap("Remove");
		phone.tap("OK");
		assertTrue(phone.show().contains("All(4)"));
	}

	@Test
	public void sortActsOnTheOpenCategoryAndDeleteRemovesTheCheckedStreams() throws Exception {
		Phone phone = streams();
		// Opening News first makes the sort menu act on its three streams, shown here as rows 2 to
		// 4.
		phone.tap("News(3)");
		phone.menu("menu_sort_by_asc");
		assertTrue(phone.show().contains(":2  City TV") && phone.show().contains(":4  Weather Now"));
		phone.menu("menu_sort_by_des");
		assertTrue(phone.show().contains(":2  Weather Now") && phone.show().contains(":4  City TV"));
		phone.menu("menu_sort_by_custom");
		// Row 2 of the custom sort list is dragged onto row 0, and sort_ok_button applies the new
		// order.
		phone.drag("custom_list_view:2", 0);
		phone.tap("sort_ok_button");
		String[] dragged = { ":2  City TV", ":3  Weather Now", ":4  News 24" };
		assertTrue(Arrays.stream(dragged).allMatch(phone.show()::contains));
		phone.tap("ActionBar_Reload");
		phone.waitFor(1.5);
		// The same order after a reload shows that the custom order was stored.
		assertTrue(Arrays.stream(dragged).allMatch(phone.show()::contains));
		// the other category's stream keeps its place in All
		phone.tap("All(4)");
		assertTrue(phone.show().contains(":3  Sports 3TV"));
		// These two adds bring All to 6.
		for (String name : new String[] { "Mine A", "Mine B" }) {
			phone.menu("menu_stream_add");
			phone.type("editTextUrl", "http://media-lists.example/live/city");
			phone.type("editTextName", name);
			phone.tap("OK");
		}
		phone.menu("menu_delete_item");
		// The delete list has 2 rows while All holds 6, so only the two added streams can be
		// deleted.
		assertEquals(2, ((android.widget.ListView) phone.view("delete_item_list_view")).getCount());
		phone.tap("Mine B");
		// The button's label carries the number of checked rows.
		phone.tap("Delete (1)");
		assertTrue(phone.show().contains("All(5)"));
		assertTrue(phone.show().contains("Mine A") && !phone.show().contains("Mine B"));
	}

	@Test
	public void channelsPlayFromAReachableOrSniffedUrl() throws Exception {
		Phone phone = streams();
		phone.tap("City TV");
		// Two seconds give the sources time to be tried and playback time to start.
		phone.waitFor(2);
		assertEquals("City TV", ((TextView) phone.view("player_info_name")).getText().toString());
		assertTrue(MediaPlayerManager.getInstance().isPlaying());
		// the first source's host does not resolve: the reachable second one was chosen
		phone.tap("player_button_source");
		// [x] marks the source in use: row 1, the second source.
		assertTrue(phone.show().contains(":1  Source 2: Resolution(640x360) Bit rate (800kbps ) [x]"));
		phone.key("BACK");
		phone.key("BACK");
		// Three BACK presses return to the list where Sports 3TV is shown.
		phone.key("BACK");
		phone.tap("Sports 3TV");
		phone.waitFor(2);
		assertTrue(MediaPlayerManager.getInstance().isPlaying());
		// The entry at index 2 kept the http form of the URL that the sniffer read from the
		// channel's page.
		assertEquals("http://media-lists.example/live/sports",
				DataProviderManager.getInstance().getList().get(2).getPath());
	}

	@Test
	public void snifferReadsTheUrlThatThePageScriptWrites() throws Exception {
		// No codec is needed because nothing plays: start only has to bring up the servers that
		// serve the page.
		Phone.start(mStorage.getRoot(), null);
		StreamUrlSniffer3Tv sniffer = new StreamUrlSniffer3Tv();
		sniffer.setBaseUrl("http://media-lists.example/3tv/sports.html");
		// With no protocol set the URL comes back with mms; setProtocol swaps the scheme, and a
		// page without the URL gives null.
		assertEquals("mms://media-lists.example/live/sports", sniffer.getStreamUrl());
		sniffer.setProtocol("http");
		assertEquals("http://media-lists.example/live/sports", sniffer.getStreamUrl());
		sniffer.setBaseUrl("http://media-lists.example/3tv/none.html");
		assertNull(sniffer.getStreamUrl());
	}
}
