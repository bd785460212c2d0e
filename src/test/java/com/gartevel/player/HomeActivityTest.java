package com.gartevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.Phone;
import phone.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	@Test
	public void firstStartDownloadsTheCodecPackageAndShowsWhatIsNewOnce() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null);
		assertTrue(phone.show().contains("CheckUpdateLogDialog"));
		phone.tap("android:button2");
		assertTrue(phone.show().contains("The player needs its codec package for armv7a_neon"));
		assertNull(LibraryName.getLibPath());

		phone.installCodec();
		assertTrue(LibraryName.getLibPath().endsWith("/libdsplayer_armv7a_neon_v6.so"));
		assertEquals(HomeActivity.class, phone.top().getClass());

		phone.key("BACK");
		phone.tap("OK");
		assertTrue(phone.isClosed());
		// The next start finds the codec and has shown this version's news already.
		phone.open(null);
		assertNull(phone.dialog());
		assertTrue(phone.show().contains("home_btn_helps"));
	}

	@Test
	public void eachDashboardButtonStartsItsScreen() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		String[] buttons = { "home_btn_local_file", "home_btn_network_stream", "home_btn_play_list",
				"home_btn_dvd_folder", "home_btn_history", "home_btn_helps" };
		Class<?>[] screens = { VideoListActivity.class, MyNetworkStreamActivity.class, PlaylistActivity.class,
				DVDListActivity.class, HistoryListActivity.class, HelpActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			phone.tap(buttons[i]);
			assertEquals(screens[i], phone.top().getClass());
			phone.tap("ActionBar_Home");
			if (phone.top() != null && !(phone.top() instanceof HomeActivity)) {
				phone.key("BACK");
			}
		}
	}

	@Test
	public void updateServerDownEndsInTheErrorDialog() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null);
		StubServer.stop();
		try {
			phone.tap("android:button2");
			phone.tap("Download");
			assertTrue(phone.waitForText("Could not reach the update server.", 10));
			phone.tap("Exit");
			assertTrue(phone.isClosed());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.key("BACK");
		assertTrue(phone.show().contains("Quit the player?"));
		phone.tap("Cancel");
		assertFalse(phone.isClosed());
		phone.menu("menu_quit");
		phone.tap("OK");
		assertTrue(phone.isClosed());
	}

	@Test
	public void helpShowsFaqChangelogAndAbout() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.tap("home_btn_helps");
		assertEquals(HelpActivity.class, phone.top().getClass());
		String help = phone.show();
		assertTrue(help.contains("tab:0 \"FAQ\" [x]"));
		assertTrue(help.contains("tab:1 \"Changelog\""));
		phone.tap("About");
		assertTrue(phone.show().contains("HelpAboutTab_VersionText TextView \"Version 1.0\""));
		phone.key("BACK");
		phone.menu("menu_help");
		assertEquals(HelpActivity.class, phone.top().getClass());
		assertTrue(phone.show().contains("tab:0 \"FAQ\" [x]"));
	}
}
