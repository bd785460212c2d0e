/*
 * A Robolectric test plays three segment URLs through V5List and checks that the player treats
 * them as one timeline of one length. It checks the shown length, the seek bar partway through,
 * the states V5List recorded, and the Duration that the player broadcasts back, then checks that
 * the player has left the top once the whole timeline has played.
 */
package com.gartevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.V5List;

@RunWith(RobolectricTestRunner.class)
public class V5ListTest {
	@Rule
	public TemporaryFolder mStorage = new TemporaryFolder();

	@Test
	public void segmentsPlayOneAfterAnotherAsOneTimeline() throws Exception {
		Phone phone = Phone.start(mStorage.getRoot(), null).installCodec();
		phone.key("BACK");
		phone.tap("OK");
		String base = "http://media-lists.example/v5list/seg";
		V5List v5list = new V5List("Show", base + "1.ts", base + "2.ts", base + "3.ts");
		v5list.play(phone, RuntimeEnvironment.getApplication());
		phone.waitFor(1);
		assertEquals(PlayerActivity.class, phone.top().getClass());
		// 00:00:09 is the three segments' lengths added together.
		assertEquals("00:00:09", ((TextView) phone.view("player_text_length")).getText().toString());
		phone.waitFor(4);
		long position = ((android.widget.SeekBar) phone.top().findViewById(R.id.player_seekbar_progress)).getProgress();
		// About 5 s have passed since play (1 + 4), so the range allows for start-up delay. The
		// progress is read across segment boundaries.
		assertTrue("position " + position, position >= 4000 && position < 6500);
		// In all 12 s have passed, longer than the 9 s timeline.
		phone.waitFor(7);
		assertEquals(Arrays.asList(0, 0, 4), v5list.states.subList(0, 3));
		// the player tells V5List the whole length in seconds, as V5List tells it
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only broadcasts sent with this action are checked, and each must report 9 s.
			if (sent.getAction().equals("com.ce3g.android.v5list.thirdplayer")) {
				assertEquals(9, sent.getIntExtra("Duration", -1));
			}
		}
		// Once the timeline ends, the player is no longer on top.
		assertTrue(!(phone.top() instanceof PlayerActivity));
	}
}
