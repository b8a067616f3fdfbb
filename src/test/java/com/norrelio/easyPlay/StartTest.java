/*
 * Builds easyPlay with no intent extras, takes it through create and start only, and checks that
 * its title is the manifest's label and that the fullscreen and hide-navigation system UI flags
 * are both set, whatever other flags are.
 */
package com.norrelio.easyPlay;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsWithTheAppsManifestAndHidesTheSystemUi() {
		easyPlay activity = Robolectric.buildActivity(easyPlay.class).create().start().get();
		assertEquals("easyPlay", activity.getTitle().toString());
		int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		assertEquals(hidden, activity.getWindow().getDecorView().getSystemUiVisibility() & hidden);
	}
}
