package com.gartevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	@Test
	public void freshPhoneIsOfferedTheCodecPackage() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		AlertDialog prompt = null;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ConfirmDialog) {
				prompt = (AlertDialog) d;
			}
		}
		TextView text = (TextView) prompt.findViewById(R.id.textView);
		assertEquals(home.getString(R.string.msg_need_download_codec, "armv7a_neon"), text.getText().toString());
		assertTrue(prompt.isShowing());
	}
}
