/*
 * Drives the home screen under Robolectric with the Phone harness and its stub update server. The
 * tests cover the first-start flow of change log, codec download and quit, each dashboard button,
 * update failures, a CPU with no matching codec, aborts while the check or the download is held
 * mid-transfer, the quit prompt and the help tabs. For the abort tests, holdingServer replaces the
 * stub server, and each test that stops or replaces the stub starts it again in finally.
 */
package com.gartevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import phone.Phone;
import phone.ShadowCpuFeatures;
import phone.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	@Test
	public void firstStartDownloadsTheCodecPackageAndShowsWhatIsNewOnce() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null);
		// A first start shows this version's change log before anything else.
		assertTrue(phone.show().contains("CheckUpdateLogDialog"));
		// button2 is the dialog's negative button; closing the log leads to the codec prompt.
		phone.tap("android:button2");
		assertTrue(phone.show().contains("The player needs its codec package for armv7a_neon"));
		// No library path exists until the codec is installed.
		assertNull(LibraryName.getLibPath());

		phone.installCodec();
		// The installed library name carries the CPU variant named in the prompt.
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
			// Some screens are left through the home button; if another screen is still on top,
			// BACK leaves it, so the next button is tapped on the home screen.
			if (phone.top() != null && !(phone.top() instanceof HomeActivity)) {
				phone.key("BACK");
			}
		}
	}

	@Test
	public void updateServerDownEndsInTheErrorDialog() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null);
		// With the stub server stopped, the update check cannot reach it; finally starts the
		// server again for later tests.
		StubServer.stop();
		try {
			phone.tap("android:button2");
			phone.tap("Download");
			assertTrue(phone.waitForText("Could not reach the update server.", 10));
			// Exit on the error dialog closes the app.
			phone.tap("Exit");
			assertTrue(phone.isClosed());
		} finally {
			StubServer.start();
		}
	}

	/** A phone whose ARMv7 CPU has neither NEON nor VFPv3: the update list has no codec for it. */
	@Implements(CpuFeatures.class)
	public static class ShadowPlainArmv7 extends ShadowCpuFeatures {
		@Implementation
		protected static boolean hasNeon() {
			return false;
		}

		@Implementation
		protected static boolean hasVfpv3() {
			return false;
		}
	}

	@Test
	@Config(shadows = ShadowPlainArmv7.class)
	public void noCodecPackageForThisCpuEndsTheProgress() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null);
		phone.tap("android:button2");
		phone.tap("Download");
		// With no package for the CPU, the progress ends with the up-to-date message rather than
		// an error.
		assertTrue(phone.waitForText("This is the newest version.", 10));
	}

	/** The update server, sending each file whose path ends with held half, then the rest once go is counted down. */
	private static HttpServer holdingServer(String held, CountDownLatch go) throws Exception {
		StubServer.stop();
		// The stub server is stopped first, then this one takes port 80 on 127.0.0.1.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", exchange -> {
			// The URI path maps onto files under updates.example in the stubs.data folder.
			File file = new File(System.getProperty("stubs.data"), "updates.example" + exchange.getRequestURI().getPath());
			byte[] body = Files.readAllBytes(file.toPath());
			// Example: a held 1000-byte file sends 500 bytes first, while other files go out
			// whole.
			int half = file.getName().endsWith(held) ? body.length / 2 : body.length;
			// The header announces the full length, so the client keeps waiting for the held half.
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body, 0, half);
			out.flush();
			try {
				// Blocks this server thread until the test counts down; an interrupt drops the
				// rest of the file.
				go.await();
			} catch (InterruptedException e) {
				return;
			}
			out.write(body, half, body.length - half);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void abortWhileTheUpdateCheckRunsStops() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null);
		CountDownLatch go = new CountDownLatch(1);
		// Holding the update list keeps the check running while Abort is tapped.
		HttpServer server = holdingServer(".xml", go);
		try {
			phone.tap("android:button2");
			phone.tap("Download");
			phone.tap("Abort");
			assertTrue(phone.show().contains("The download was stopped."));
		} finally {
			// Released in finally so that the held handler thread finishes before the server
			// stops.
			go.countDown();
			server.stop(0);
			StubServer.start();
		}
	}

	@Test
	public void abortDuringTheDownloadLeavesNoNotification() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null);
		CountDownLatch go = new CountDownLatch(1);
		// Holding the package file stops the download midway.
		HttpServer server = holdingServer(".zip", go);
		try {
			phone.tap("android:button2");
			phone.tap("Download");
			// Gives the download time to start before the abort.
			phone.waitFor(0.5);
			phone.tap("Abort");
			// Released after the abort so that the download thread can finish.
			go.countDown();
			// The download thread ends with its last progress still queued for the main looper.
			Thread.sleep(1000);
			// Runs the tasks the download thread left on the main looper.
			phone.settle();
			assertTrue(phone.show().contains("The download was stopped."));
			NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// An aborted download must leave no progress notification behind.
			assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		} finally {
			go.countDown();
			server.stop(0);
			StubServer.start();
		}
	}

	@Test
	public void backAsksBeforeQuitting() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.key("BACK");
		// BACK on the home screen asks before quitting, and Cancel keeps the app open.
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
		phone.tap("Changelog");
		assertTrue(phone.show().contains("First release"));
		phone.tap("About");
		assertTrue(phone.show().contains("HelpAboutTab_VersionText TextView \"Version 1.0\""));
		phone.key("BACK");
		phone.menu("menu_help");
		// The help menu item opens the same screen, again on the FAQ tab.
		assertEquals(HelpActivity.class, phone.top().getClass());
		assertTrue(phone.show().contains("tab:0 \"FAQ\" [x]"));
	}
}
