package com.norrelio.easyPlay;

import android.content.Intent;
import android.graphics.Bitmap;

import com.norrelio.stubs.AdapiServer;
import com.norrelio.stubs.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Runs easyPlay as the player launches it, against the ADAPI stand-in, on the host stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class PlayerRun {
	/**
	 * launch takes its secret separately, so a test can pass one other than CLIENT_SECRET and have
	 * the grant refused.
	 */
	static final String CLIENT_ID = "easyPlay", CLIENT_SECRET = "secret", ADMIN_PASSWORD = "pw";
	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLACK = 0xFF000000;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File media, settings;
	AdapiServer server;
	/**
	 * Read only when standIn builds a server, so a test that changes it must call standIn again.
	 */
	String adminPassword = ADMIN_PASSWORD;
	ActivityController<easyPlay> controller;
	/**
	 * Captured when the instance is made, before a test can change the default.
	 */
	private final TimeZone m_zone = TimeZone.getDefault();

	@Before
	public void standIn() throws IOException {
		media = tmp.newFolder("media");
		settings = new File(tmp.getRoot(), "settings.json");
		standIn(media);
		Host.decoder(1000);
	}

	void standIn(File mediaFolder) throws IOException {
		// The port is fixed, so a running server must stop before a new one can bind it.
		if (server != null) server.stop();
		server = new AdapiServer(mediaFolder, settings, CLIENT_ID, CLIENT_SECRET, adminPassword);
		server.start();
	}

	@After
	public void end() {
		close();
		server.stop();
		TimeZone.setDefault(m_zone);
	}

	easyPlay launch(String secret, String options) {
		// Only one activity is kept live; launching again closes the previous one first.
		close();
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra("com.norrelio.adapi.android.extra.client_id", CLIENT_ID)
				.putExtra("com.norrelio.adapi.android.extra.client_secret", secret);
		if (options != null) intent.putExtra("options", options);
		controller = Robolectric.buildActivity(easyPlay.class, intent).setup();
		return controller.get();
	}

	void close() {
		if (controller != null) controller.close();
		controller = null;
		// 200 ms of looper time lets work the closing activity posted run before the next step.
		Host.run(200, () -> false);
	}

	/** The settings JSON configureByJS2 reads, from name, value pairs. */
	static String settingsJson(Object... nameValues) throws JSONException {
		JSONArray array = new JSONArray();
		// Names and values alternate: settingsJson("a", 1) gives
		// {"settings":[{"name":"a","value":1}]}; an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < nameValues.length; i += 2)
			array.put(new JSONObject().put("name", nameValues[i]).put("value", nameValues[i + 1]));
		return new JSONObject().put("settings", array).toString();
	}

	void serve(Object... nameValues) throws Exception {
		// The server reads this file on each settings request, so a new serve needs no restart.
		Files.write(settings.toPath(), settingsJson(nameValues).getBytes("UTF-8"));
	}

	File file(String path, String content) throws IOException {
		File file = new File(media, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes());
		return file;
	}

	void image(String path, int w, int h, int color) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		// file(path, "") makes the parent folders and an empty file, which the PNG then
		// overwrites.
		try (FileOutputStream out = new FileOutputStream(file(path, ""))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	Host.Screen screen() {
		return Host.screen(controller.get());
	}

	int frames() {
		return screen() == null ? 0 : screen().frames();
	}

	/** The colour at (x, y) of the newest frame, negative coordinates counted from the far side. */
	int pixel(int x, int y) {
		Bitmap frame = screen().frame();
		// On a 1280 by 720 frame, pixel(-1, -1) reads (1279, 719).
		return frame.getPixel(x < 0 ? frame.getWidth() + x : x, y < 0 ? frame.getHeight() + y : y);
	}

	boolean shows(int color) {
		// The frame count is checked first because frame() is null before the first post.
		return frames() > 0 && pixel(screen().frame().getWidth() / 2, screen().frame().getHeight() / 2) == color;
	}

	/** Makes the weekly time (seconds since Sunday 00:00) now the start of the given second. */
	static void weeklyTimeIs(long seconds) {
		long utc = System.currentTimeMillis();
		// Adding four days moves zero to Sunday 00:00: utc 0 gives 345600, which is Thursday
		// 00:00.
		long utcWeekly = (utc / 1000 + 4 * 86400) % 604800; // 1970-01-01 was a Thursday
		// The offset is the target minus the current weekly time, less the current millisecond: at
		// weekly 100 s and 250 ms, a target of 90061 gives 89960750 ms, so local time reads
		// exactly 90061.000; for a target within one week it stays under 605 million ms and fits
		// the int.
		TimeZone.setDefault(new SimpleTimeZone((int) ((seconds - utcWeekly) * 1000 - utc % 1000), "week"));
	}

	static long monday(int h, int m, int s) {
		// 86400 is one day past Sunday 00:00, so monday(9, 0, 0) is 118800.
		return 86400 + h * 3600 + m * 60 + s;
	}
}
