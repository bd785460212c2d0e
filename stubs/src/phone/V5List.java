// Stand-in for the V5List app: another program (not here) that opens the player on the first
// segment of a programme and feeds it the next segments by broadcasts. It keeps the segment URLs
// and their lengths (read from the stand-in server, Phone.mediaLength), opens the player with the
// VIEW intent and the extras V5ListMediaPlayer reads, and answers the player's broadcasts.
// Its extras carry seconds, so it lists each segment in whole seconds, rounded down.
package phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class V5List extends BroadcastReceiver {
	static final String FROM_PLAYER = "com.ce3g.android.v5list.thirdplayer";
	static final String TO_PLAYER = "com.gartevel.player.v5list";
	private static final int SEGMENT_FINISHED = 0;
	private static final int ENDED_EARLY = 1;
	private static final int SEEK = 2;

	private final String mTitle;
	private final String[] mUrls;
	private final int[] mStarts;
	private final int mTotal;
	/** The states the player reported, in order. */
	public final List<Integer> states = new ArrayList<Integer>();

	public V5List(String title, String... urls) {
		mTitle = title;
		mUrls = urls;
		mStarts = new int[urls.length + 1];
		for (int i = 0; i < urls.length; i++) {
			mStarts[i + 1] = mStarts[i] + (int) (Phone.mediaLength(urls[i]) / 1000);
		}
		mTotal = mStarts[urls.length];
	}

	/** Listens for the player and opens it on the first segment. */
	public void play(Phone phone, Context context) throws Exception {
		context.registerReceiver(this, new IntentFilter(FROM_PLAYER));
		phone.open(Phone.viewIntent(mUrls[0],
				"Duration=" + mTotal + ";Position=0;Title=" + mTitle + ";Reference=" + mTitle));
	}

	/** The segment that plays at a time (seconds) of the programme. */
	private int segmentAt(int seconds) {
		int i = 0;
		while (i < mUrls.length - 1 && mStarts[i + 1] <= seconds) {
			i++;
		}
		return i;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = intent.getIntExtra("State", -1);
		int position = intent.getIntExtra("Position", 0);
		states.add(state);
		int segment;
		if (state == SEGMENT_FINISHED) {
			// the next segment after the one that just ended
			segment = segmentAt(Math.max(0, position - 1)) + 1;
		} else if (state == ENDED_EARLY || state == SEEK) {
			segment = segmentAt(position);
		} else {
			return;
		}
		if (segment >= mUrls.length) {
			return;
		}
		Intent next = new Intent(TO_PLAYER);
		next.putExtra("Duration", mTotal);
		next.putExtra("Position", mStarts[segment]);
		next.putExtra("Title", mTitle);
		next.putExtra("Reference", mTitle);
		next.putExtra("Playurl", mUrls[segment]);
		context.sendBroadcast(next);
	}
}
