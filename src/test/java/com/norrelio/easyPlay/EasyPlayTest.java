/*
 * End-to-end tests of easyPlay playback. Settings arrive through the options extra or over REST,
 * and the player waits without settings or media but finishes when REST fails. Further tests cover
 * image order, skipping and looping, fit and transitions, music and video playlists, and the
 * playback watchdog. Weekly schedules switch power between on and standby, and media-changed
 * broadcasts, pause, resume and recreate drive reinitialization. Helpers such as image, serve,
 * launch, shows, pixel, frames and Host.started come from PlayerRun.
 */
package com.norrelio.easyPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.norrelio.stubs.Host;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class EasyPlayTest extends PlayerRun {
	/**
	 * Maps one media kind, such as photo, music or video, to its folder.
	 */
	private static JSONObject path(String kind, String folder) throws Exception {
		return new JSONObject().put(kind, folder);
	}

	/**
	 * Reads the arguments as day-of-week, start, end triples, so the count must be a multiple of
	 * three.
	 */
	private static JSONObject schedule(Object... dowStartEnd) throws Exception {
		JSONArray entries = new JSONArray();
		for (int i = 0; i < dowStartEnd.length; i += 3)
			entries.put(new JSONObject().put("dow", dowStartEnd[i]).put("start", dowStartEnd[i + 1]).put("end", dowStartEnd[i + 2]));
		return new JSONObject().put("schedule", entries);
	}

	/** What the player sends when the default media changes. */
	private static void mediaChanged() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.norrelio.adapi.android.action.defaultMediaChanged"));
	}

	@Test
	public void settingsFromTheOptionsExtra() throws Exception {
		image("photo/a.png", 40, 20, RED);
		image("photo/b.png", 40, 20, GREEN);
		// The media folder's absolute path without its leading slash, which the player still
		// resolves to the images.
		String folder = media.getAbsolutePath().substring(1) + "/photo";
		launch(CLIENT_SECRET, settingsJson("mode", "photo", "path", path("photo", folder), "interval", 1,
				"transitionIn", "direct", "fit", "fill"));
		assertTrue(Host.run(3000, () -> shows(RED)));
		assertEquals(RED, pixel(0, 0)); // filled
		long shown = System.currentTimeMillis();
		assertTrue(Host.run(5000, () -> shows(GREEN)));
		assertTrue(System.currentTimeMillis() - shown >= 2500); // an interval of 1 s is raised to 3 s
		// With no schedule given, the display stays on.
		assertEquals("on", server.power());
	}

	@Test
	public void settingsOverRest() throws Exception {
		image("photo/a.png", 40, 20, RED);
		serve("mode", "photo", "path", path("photo", "photo"), "fit", "meetBest");
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(3000, () -> shows(RED)));
		assertEquals(BLACK, pixel(0, 0)); // kept at its own size
		assertEquals("on", server.power());
	}

	@Test
	public void noSettingsOrNoMediaWaitsAndRestFailuresEndTheActivity() throws Exception {
		image("photo/a.png", 40, 20, RED);
		// With no settings, the activity neither plays nor finishes.
		easyPlay app = launch(CLIENT_SECRET, null); // the stand-in has no settings file: "no such key"
		Host.run(1500, () -> false);
		assertFalse(app.isFinishing());
		assertNull(screen());

		serve("mode", "photo", "path", path("photo", "photo"));
		// A wrong client secret makes the REST login fail, and the activity finishes.
		app = launch("wrong secret", null);
		assertTrue(Host.run(3000, app::isFinishing));

		// With no media in place, the activity waits and stays open.
		standIn(null); // no media
		app = launch(CLIENT_SECRET, null);
		Host.run(1500, () -> false);
		assertFalse(app.isFinishing());
		assertNull(screen());
		standIn(media); // media put in place
		// The media-changed broadcast makes the waiting activity read its settings again and start
		// the slideshow.
		mediaChanged();
		assertTrue(Host.run(3000, () -> shows(RED)));
	}

	@Test
	public void slideshowInNameOrderSkipsBrokenImagesAndLoops() throws Exception {
		image("photo/a.png", 40, 20, RED);
		file("photo/b.png", "not an image");
		// b.png cannot be decoded and d.txt is not an image, so the cycle runs a, c, a.
		image("photo/c.jpg", 40, 20, GREEN);
		file("photo/d.txt", "not shown");
		serve("mode", "photo", "path", path("photo", "photo"), "interval", 3, "transitionIn", "direct");
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(3000, () -> shows(RED)));
		// With a 3-second interval, each change arrives within 4.5 s.
		assertTrue(Host.run(4500, () -> shows(GREEN)));
		assertTrue(Host.run(4500, () -> shows(RED)));

		// A photo path naming a file is tolerated: the activity keeps running.
		serve("mode", "photo", "path", path("photo", "photo/a.png")); // a file, not a folder
		mediaChanged();
		Host.run(1000, () -> false);
		assertFalse(controller.get().isFinishing());
	}

	@Test
	public void fitAndTransitionRules() throws Exception {
		image("photo/a.png", 40, 20, RED);
		serve("mode", "photo", "path", path("photo", "photo"), "interval", 60, "transitionIn", "direct", "fit", "meet");
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(3000, () -> shows(RED)));
		// The direct transition draws a single frame.
		assertEquals(1, frames());
		int w = screen().frame().getWidth(), h = screen().frame().getHeight();
		// meet scales the 2:1 image up to the screen width, so the left edge at mid-height is red
		// while the top centre stays black.
		assertEquals(RED, pixel(0, h / 2)); // enlarged to the width
		assertEquals(BLACK, pixel(w / 2, 0));

		serve("mode", "photo", "path", path("photo", "photo"), "interval", 60, "transitionIn", "fade-crossfade", "fit", "meetBest");
		mediaChanged();
		// fade-crossfade draws 33 frames.
		assertTrue(Host.run(3000, () -> frames() == 33));
		// meetBest keeps 40x20 centred: x runs from w/2-20 to w/2+20 and y from h/2-10 to h/2+10,
		// so w/2-19 is red while w/2-22 and h/2-12 fall outside.
		assertEquals(RED, pixel(w / 2 - 19, h / 2)); // its own 40x20
		assertEquals(BLACK, pixel(w / 2 - 22, h / 2));
		assertEquals(BLACK, pixel(w / 2, h / 2 - 12));
	}

	@Test
	public void musicInNameOrderLoopsNextOnCompletion() throws Exception {
		image("photo/a.png", 40, 20, RED);
		file("music/1.mp3", "");
		file("music/2.aac", "");
		// Only audio files are queued; 3.txt is skipped.
		file("music/3.txt", "");
		serve("mode", "photo", "path", new JSONObject().put("photo", "photo").put("music", "music"));
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(4000, () -> Host.started.size() >= 3));
		String folder = media.getAbsolutePath() + "/music/";
		// The playlist is in name order and loops back to 1.mp3 after 2.aac completes.
		assertEquals(Arrays.asList(folder + "1.mp3", folder + "2.aac", folder + "1.mp3"), Host.started.subList(0, 3));
	}

	@Test
	public void videoInNameOrderLoopsOnTheSurfaceSkippingBrokenClips() throws Exception {
		// Setting 0.mp4 as the data source throws, so playback starts at 1.mp4.
		ShadowMediaPlayer.addException(DataSource.toDataSource(file("video/0.mp4", "").getPath()), new IOException("cannot decode"));
		file("video/1.mp4", "");
		file("video/2.mov", "");
		file("video/3.txt", "");
		image("photo/a.png", 40, 20, RED);
		// Without a mode, the video path takes precedence over the photo path.
		serve("path", new JSONObject().put("video", "video").put("photo", "photo"));
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(4000, () -> Host.started.size() >= 3));
		String folder = media.getAbsolutePath() + "/video/";
		assertEquals(Arrays.asList(folder + "1.mp4", folder + "2.mov", folder + "1.mp4"), Host.started.subList(0, 3));
		assertTrue(screen() != null);
		// Video mode draws no image frames.
		assertEquals(0, frames()); // no images in video mode
	}

	@Test
	public void watchdogMovesOnWhenTheCompletionIsLost() throws Exception {
		file("video/1.mp4", "");
		file("video/2.mp4", "");
		DataSource first = DataSource.toDataSource(media.getAbsolutePath() + "/video/1.mp4");
		ShadowMediaPlayer.MediaInfo stalls = ShadowMediaPlayer.getMediaInfo(first);
		// The first clip pauses at 500 ms and never reports completion.
		stalls.scheduleEventAtOffset(500, (player, shadow) -> player.pause()); // never completes
		ShadowMediaPlayer.addMediaInfo(first, stalls);
		serve("path", path("video", "video"));
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(2000, () -> Host.started.size() == 1));
		// Nothing moves on within 4 s, and the next clip starts within the following 3 s, once the
		// watchdog fires.
		assertFalse(Host.run(4000, () -> Host.started.size() > 1));
		assertTrue(Host.run(3000, () -> Host.started.size() > 1)); // 1000 ms + 5000 ms
	}

	@Test
	public void aRestartedRunIsNotStoppedByTheLastRunsWatchdog() throws Exception {
		file("video/1.mp4", "");
		// A 10-second clip with no preparation delay.
		ShadowMediaPlayer.MediaInfo longClip = new ShadowMediaPlayer.MediaInfo(10000, 0);
		AtomicBoolean reached = new AtomicBoolean();
		// Reaching 6.5 s proves the clip ran past the point where the earlier run's watchdog was
		// due.
		longClip.scheduleEventAtOffset(6500, (player, shadow) -> reached.set(true));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file("long/1.mp4", "").getPath()), longClip);
		serve("path", path("video", "video"));
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(2000, () -> Host.started.size() == 1)); // its watchdog is due 6 s on
		serve("path", path("video", "long"));
		mediaChanged();
		// If the first run's watchdog survived the restart, it would stop this clip before 6.5 s.
		assertTrue(Host.run(9000, reached::get)); // the new first clip is not force-stopped by it
	}

	@Test
	public void entriesCoveringNowPlayAtStartUpAndEachTaskFiresOnce() throws Exception {
		image("photo/a.png", 40, 20, RED);
		// The weekly clock is set to Monday 10:30:55.
		weeklyTimeIs(monday(10, 30, 55));
		// Saturday 57:90 carries into Monday 10:30, 58:31 into Monday 10:31.
		serve("mode", "photo", "path", path("photo", "photo"),
				"schedule", schedule(6, "57:90", "58:31", 1, "10:00", "10:32", 2, "9:00", "10 :00"));
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(3000, () -> shows(RED)));
		// The Monday 10:00-10:32 entry covers the start-up time, so power is on.
		assertEquals("on", server.power());
		mediaChanged(); // set up again before 10:31: the earlier roll call must not run beside the new one
		assertFalse(Host.run(6000, () -> "standby".equals(server.power()))); // 10:00-10:32 still covers 10:31
	}

	@Test
	public void outsideTheScheduleStandsByUntilTheRollCallTurnsOnAndWithoutOneAlwaysPlays() throws Exception {
		image("photo/a.png", 40, 20, RED);
		weeklyTimeIs(monday(10, 30, 57));
		// Now is 10:30:57 and the only entry starts at 10:31, so the player first stands by.
		serve("mode", "photo", "path", path("photo", "photo"), "schedule", schedule(1, "10:31", "11:00"));
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(2000, () -> "standby".equals(server.power())));
		// No frames are drawn during standby.
		assertEquals(0, frames());
		Thread.sleep(3000); // the main thread is busy at 10:31, so the roll call comes late
		assertTrue(Host.run(3000, () -> shows(RED)));
		assertEquals("on", server.power());

		serve("mode", "photo", "path", path("photo", "photo")); // no schedule: no entry needs to cover now
		mediaChanged();
		// After the schedule is removed, the display stays on.
		assertFalse(Host.run(3000, () -> "standby".equals(server.power())));
	}

	@Test
	public void anOnAndAnOffAtOneTimeCancel() throws Exception {
		image("photo/a.png", 40, 20, RED);
		file("music/1.mp3", "");
		Host.decoder(60000);
		weeklyTimeIs(monday(10, 30, 58));
		serve("mode", "photo", "path", new JSONObject().put("photo", "photo").put("music", "music"),
				"schedule", schedule(1, "10:00", "10:31", 1, "10:31", "11:00"));
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(2000, () -> Host.started.size() == 1));
		Host.run(4000, () -> false); // past 10:31: no OFF and ON that restart playback
		// Playback was started only once, and power stayed on across 10:31.
		assertEquals(1, Host.started.size());
		assertEquals("on", server.power());
	}

	@Test
	public void mediaChangedReinitializesOnlyInTheForegroundAndPauseStopsUntilResume() throws Exception {
		image("red/a.png", 40, 20, RED);
		image("green/a.png", 40, 20, GREEN);
		// Photo mode with a 3-second interval, from the red folder.
		serve("mode", "photo", "path", path("photo", "red"), "interval", 3);
		launch(CLIENT_SECRET, null);
		assertTrue(Host.run(3000, () -> shows(RED)));
		serve("mode", "photo", "path", path("photo", "green"), "interval", 3);
		mediaChanged();
		// In the foreground, a media change reinitializes the player to the green folder.
		assertTrue(Host.run(3000, () -> shows(GREEN)));

		controller.pause();
		int frames = frames();
		serve("mode", "photo", "path", path("photo", "red"), "interval", 3);
		mediaChanged();
		Host.run(4000, () -> false);
		assertEquals(frames, frames()); // stopped, not reinitialized

		controller.resume();
		// Resume sets the player up again with the red folder served while it was paused.
		assertTrue(Host.run(3000, () -> shows(RED)));
		controller.recreate(); // the old activity's quit comes after the new one has started
		assertTrue(Host.run(3000, () -> shows(RED)));
		easyPlay recreated = controller.get();
		controller.pause().stop().destroy();
		// Taking the recreated activity through pause, stop and destroy leaves it finishing.
		assertTrue(Host.run(1000, recreated::isFinishing));
	}
}
