package com.norrelio.easyPlay;

import android.content.Intent;
import android.graphics.Bitmap;

import com.norrelio.stubs.AdapiServer;
import com.norrelio.stubs.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs easyPlay on Robolectric against the ADAPI stand-in, as the player launches it.
 * mvn -q test -Dtest=Launcher -Dmedia=DIR [-Dseconds=N] [-Dsettings=FILE] [-Doptions=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Surface.class, qualifiers = "w1280dp-h720dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	static final String CLIENT_ID = "easyPlay";
	static final String CLIENT_SECRET = "launcher-secret";
	static final String ADMIN_PASSWORD = "admin";
	static final int CLIP_MS = 10000;

	@Test
	public void run() throws Exception {
		// Robolectric's Log output goes to the console, next to the [adapi] and [host] lines.
		ShadowLog.stream = System.out;
		// The media property is required: without it new File(null) throws NullPointerException;
		// the settings path defaults to one relative to the working directory.
		AdapiServer server = new AdapiServer(new File(System.getProperty("media")).getAbsoluteFile(),
				new File(System.getProperty("settings", "stubs/settings.json")), CLIENT_ID, CLIENT_SECRET, ADMIN_PASSWORD);
		server.start();
		Host.decoder(CLIP_MS);
		// The id and secret match those the server was given, so its client-credentials grant
		// succeeds.
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra("com.norrelio.adapi.android.extra.client_id", CLIENT_ID)
				.putExtra("com.norrelio.adapi.android.extra.client_secret", CLIENT_SECRET);
		if (System.getProperty("options") != null)
			intent.putExtra("options", new String(Files.readAllBytes(new File(System.getProperty("options")).toPath()), "UTF-8"));
		ActivityController<easyPlay> controller = Robolectric.buildActivity(easyPlay.class, intent).setup();
		File dir = new File("target/screen");
		dir.mkdirs();
		int seconds = Integer.parseInt(System.getProperty("seconds", "30")), shown = 0;
		// Each pass runs one second of main looper time; the loop also ends as soon as the
		// activity is finishing.
		for (int s = 1; s <= seconds && !controller.get().isFinishing(); s++) {
			Host.run(1000, () -> false);
			Host.Screen screen = Host.screen(controller.get());
			// A PNG is written only when the frame count moved since the last pass, so a screen
			// that posts nothing from second 5 to 9 yields no files for those seconds.
			if (screen != null && screen.frames() != shown) {
				shown = screen.frames();
				File png = new File(dir, "frame-" + s + ".png");
				try (FileOutputStream out = new FileOutputStream(png)) {
					screen.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("[host] frame written: " + png);
			}
		}
		// An activity that finished itself is left alone; otherwise it is driven through pause,
		// stop and destroy.
		if (!controller.get().isFinishing()) controller.pause().stop().destroy();
		// Half a second more lets work posted during teardown run while the server still answers.
		Host.run(500, () -> false);
		server.stop();
	}
}
