/*
 * Exercises the TV guide end to end under Robolectric. Each test starts a fresh Phone over a
 * temporary storage folder, and most also install the codec and open the network stream screen.
 * The tests then check the guide list, day switching, search, the player's guide window, the
 * weekly cleanup of old guides and GuideDownloader's parsing. expectedOnAir mirrors the NEWS24
 * schedule, so the assertions hold at whatever time the test runs.
 */
package com.gartevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	/** What the stand-in schedule of NEWS24 has on air at a time of day. */
	private static String expectedOnAir(int hour, int weekDay) {
		// The 15:00 slot depends on the weekday: days up to 5 give World-Today, later days give
		// Weekend-Review.
		String[] names = { "Night-News", "Morning-Headlines", "Business-Report", "Midday-News",
				weekDay <= 5 ? "World-Today" : "Weekend-Review", "Evening-News", "Sports-Desk", "Late-Edition" };
		int[] starts = { 0, 6, 9, 12, 15, 18, 20, 22 };
		int i = starts.length - 1;
		// Walks down to the last start that is not after the hour; starts[0] is 0, so the loop
		// stops for any hour from 0 to 23. Example: hour 16 stops at index 4 (start 15).
		while (starts[i] > hour) {
			i--;
		}
		return names[i];
	}

	private Phone streams() throws Exception {
		// Opens the network stream screen with the codec in place and waits for its list to load.
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.tap("home_btn_network_stream");
		phone.waitFor(1.5);
		return phone;
	}

	@Test
	public void guideScreenShowsTheDayWithTheProgramOnAirAndPlaysIt() throws Exception {
		Phone phone = streams();
		Time now = new Time();
		now.setToNow();
		int today = Utils.getWeekDay(System.currentTimeMillis());
		String onAir = expectedOnAir(now.hour, today);
		// The stream row shows the channel and the program on air now.
		assertTrue(phone.show().contains("News 24 | " + onAir));

		phone.tap("Guide");
		phone.waitFor(1);
		assertEquals(GuideInfoActivity.class, phone.top().getClass());
		ListView programs = (ListView) phone.view("list_view_programes");
		// The NEWS24 day holds eight programs, as in expectedOnAir.
		assertEquals(8, programs.getCount());
		// Only the rows on screen exist as children, so each one is matched to its adapter item
		// through the first visible position.
		for (int i = 0; i < programs.getChildCount(); i++) {
			View row = programs.getChildAt(i);
			String name = ((GuideInfo) programs.getAdapter().getItem(programs.getFirstVisiblePosition() + i)).getProgramName();
			// The play-now icon must show on the on-air row and on no other.
			assertEquals(name.equals(onAir), row.findViewById(R.id.image_view_play_now).getVisibility() == View.VISIBLE);
		}

		// On day 7 the test steps back instead of forward.
		boolean forward = today < 7;
		phone.tap(forward ? "Next day" : "Previous day");
		phone.waitFor(1);
		int shown = forward ? today + 1 : today - 1;
		// Example: on day 5 the screen shows day 6, whose 15:00 slot is Weekend-Review.
		assertTrue(phone.show().contains("15:00 | " + (shown <= 5 ? "World-Today" : "Weekend-Review")));
		// Returns to today so that the on-air program is in the list to tap.
		phone.tap(forward ? "Previous day" : "Next day");
		phone.waitFor(1);
		phone.tap(onAir);
		assertEquals(PlayerActivity.class, phone.top().getClass());
	}

	@Test
	public void playersGuideButtonReturnsTheChosenChannel() throws Exception {
		Phone phone = streams();
		phone.tap("News 24");
		phone.waitFor(1.5);
		phone.tap("TV guide");
		phone.waitFor(1);
		assertEquals(GuideInfoActivity.class, phone.top().getClass());
		// Opened from the player, the guide runs as a floating window.
		assertTrue(phone.top().getWindow().isFloating());
		phone.tap("City TV");
		phone.waitFor(1);
		phone.tap("Play now");
		phone.waitFor(1.5);
		assertEquals(PlayerActivity.class, phone.top().getClass());
		// The player switches to the channel picked in the guide.
		assertEquals("City TV", ((android.widget.TextView) phone.view("player_info_name")).getText().toString());
	}

	@Test
	public void anEarlierDayLoadedAfterTodayLeavesTodaysLastProgramOnAir() throws Exception {
		Phone.start(mStorage.getRoot(), null);
		long now = System.currentTimeMillis();
		GuideDataManager manager = new GuideDataManager();
		// Loads two days for one guide id, each with two hourly programs: the first day starts two
		// hours ago, the second three days earlier.
		for (long dayStart : new long[] { now - 2 * 3600 * 1000L, now - 3 * Constants.DAY_Millis }) {
			ArrayList<GuideInfo> day = new ArrayList<GuideInfo>();
			for (int hour = 0; hour < 2; hour++) {
				GuideInfo guide = new GuideInfo();
				guide.setStartTime(dayStart + hour * 3600 * 1000L);
				day.add(guide);
			}
			manager.onGuideDownloadEnd("TWODAYS", day, new Object[2]);
		}
		// The program that started an hour ago must stay current, even though the earlier day was
		// loaded last.
		assertEquals(now - 3600 * 1000L, GuideDataManager.getCurrentGuide("TWODAYS").getStartTime());
	}

	@Test
	public void guideSearchFindsProgramsByPartOfTheName() throws Exception {
		Phone phone = streams();
		phone.tap("Guide");
		// The suggestion list matches the middle of a name.
		assertEquals(Arrays.asList("Sports-Desk"), phone.suggest("Desk"));
		phone.search("Desk");
		assertEquals(GuideInfoSearchActivity.class, phone.top().getClass());
		assertTrue(phone.show().contains("Sports-Desk"));
		phone.search("Weather");
		assertTrue(phone.show().contains("Nothing found"));
	}

	@Test
	public void oldGuidesAreDeletedOnceAWeek() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		GuideInfo old = new GuideInfo();
		old.setStartTime(System.currentTimeMillis() - 9 * Constants.DAY_Millis);
		old.setProgramName("Old-Show");
		DatabaseAdapter.getInstance().saveGuideInfos("NEWS24", new ArrayList<GuideInfo>(Arrays.asList(old)));
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// A cleanup stamp of now means the next visit finds that no week has passed, so the
		// 9-day-old guide is kept.
		prefs.edit().putLong("key_last_guide_delete_date", System.currentTimeMillis()).commit();
		phone.tap("home_btn_network_stream");
		phone.waitFor(1.5);
		assertEquals(1, DatabaseAdapter.getInstance().getGuideInfos(null, 0, "Old-Show").size());

		// Moving the stamp 8 days back makes the next visit delete old guides and store a fresh
		// stamp.
		prefs.edit().putLong("key_last_guide_delete_date", System.currentTimeMillis() - 8 * Constants.DAY_Millis).commit();
		phone.key("BACK");
		phone.tap("home_btn_network_stream");
		// The query returns null, not an empty list, once nothing matches.
		assertNull(DatabaseAdapter.getInstance().getGuideInfos(null, 0, "Old-Show"));
		assertTrue(prefs.getLong("key_last_guide_delete_date", 0) > System.currentTimeMillis() - Constants.DAY_Millis);
	}

	@Test
	public void downloaderReadsStartTimesAndNamesOfTheDayAsked() throws Exception {
		Phone.start(mStorage.getRoot(), null);
		GuideDownloader downloader = new GuideDownloader();
		downloader.setGuideId("NEWS24");
		downloader.setWeekDay(6);
		downloader.startDownload(false);
		ArrayList<GuideInfo> guides = downloader.getGuideInfos();
		assertEquals(8, guides.size());
		// Day 6 falls on the weekend, so its fifth program, at 15:00, is Weekend-Review.
		assertEquals("Weekend-Review", guides.get(4).getProgramName());
		long midnight = Utils.getTimeFormWeekDay(6);
		assertEquals(midnight + 15 * 3600 * 1000L, guides.get(4).getStartTime());
		// a second download lists the day once
		downloader.startDownload(false);
		assertEquals(8, downloader.getGuideInfos().size());

		downloader = new GuideDownloader();
		downloader.setGuideId("LATE");
		downloader.setWeekDay(6);
		downloader.startDownload(false);
		// A start past midnight lands on the next day: 00:30 becomes midnight plus 24.5 hours.
		assertEquals(midnight + 24 * 3600 * 1000L + 30 * 60 * 1000L, downloader.getGuideInfos().get(1).getStartTime());

		downloader = new GuideDownloader();
		downloader.setGuideId("NOSUCH");
		downloader.startDownload(false);
		// An unknown id yields an empty list and leaves no current guide.
		assertTrue(downloader.getGuideInfos().isEmpty());
		assertNull(GuideDataManager.getCurrentGuide("NOSUCH"));
	}
}
