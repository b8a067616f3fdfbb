/*
 * Robolectric tests of the easyPlay activity built on AdapiActivity. They cover the five-second
 * corner hold, the welcome and password dialogs and their listeners, a dialog's own timeout, a
 * touch waking the display, localized strings, auth extras from intents, the system UI switch,
 * calls sent as the current user, and the back key being ignored. Waits use Host.run with a time
 * and a condition; a false assertion followed by a true one brackets when an event happens.
 */
package com.norrelio.easyPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.os.UserHandle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.norrelio.adapi.android.LoginDialog;
import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.stubs.Host;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** AdapiActivity, as easyPlay runs on it. */
public class AdapiActivityTest extends PlayerRun {
	/**
	 * Each dismiss listener call appends its boolean, so the order of outcomes can be checked.
	 */
	private final List<Boolean> m_dismissed = new ArrayList<>();
	/**
	 * Counts how often the login dialog was shown.
	 */
	private int m_shown;

	/**
	 * Serves photo mode over REST with one red image, launches with the client secret, and then
	 * registers both listeners.
	 */
	private easyPlay launchWithListeners() throws Exception {
		image("photo/a.png", 40, 20, RED);
		serve("mode", "photo", "path", new JSONObject().put("photo", "photo"));
		easyPlay app = launch(CLIENT_SECRET, null);
		app.setOnLoginDialogShowedListener(() -> m_shown++);
		app.setOnLoginDialogDismissedListener(m_dismissed::add);
		return app;
	}

	/**
	 * Builds a single-pointer event at the current uptime with no meta state and dispatches it to
	 * the activity.
	 */
	private static void touch(easyPlay app, float x, float y, int action) {
		long now = SystemClock.uptimeMillis();
		app.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Returns the latest dialog only while it is a showing LoginDialog, so waits can poll on it.
	 */
	private static LoginDialog passwordDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof LoginDialog && dialog.isShowing() ? (LoginDialog) dialog : null;
	}

	/**
	 * Types the password into the EditText with id 22 and clicks view 33.
	 */
	private static void enter(LoginDialog dialog, String password) {
		((EditText) dialog.findViewById(22)).setText(password);
		dialog.findViewById(33).performClick();
	}

	@Test
	public void cornerHeldFiveSecondsGoesHomeWhenAdminHasNoPassword() throws Exception {
		// With an empty admin password, holding the corner needs no password dialog.
		adminPassword = "";
		standIn(media);
		easyPlay app = launch(CLIENT_SECRET, null);
		// The press at (10, 10) in the top-left corner is never released.
		touch(app, 10, 10, MotionEvent.ACTION_DOWN);
		// Not home after 4 s but home within the next 4 s, which places the switch after about
		// five seconds of holding.
		assertFalse(Host.run(4000, () -> "home".equals(server.mode())));
		assertTrue(Host.run(4000, () -> "home".equals(server.mode())));
	}

	@Test
	public void cornerLoginAsksThePasswordAndGoesHome() throws Exception {
		easyPlay app = launchWithListeners();
		// The top-right corner, 10 px in from the right edge of the decor view.
		float x = app.getWindow().getDecorView().getWidth() - 10;
		Thread ui = Thread.currentThread();
		Timer watchdog = new Timer();
		long lifting;
		synchronized (app) { // held as the UI thread holds it while a lift waits for the countdown
			touch(app, x, 10, MotionEvent.ACTION_DOWN);
			Thread.sleep(7500); // the countdown has ended and the empty password been refused
			// If the lift blocks, the timer interrupts the test thread after 3 s; the lift is
			// timed to tell a real return from an interrupted wait.
			watchdog.schedule(new TimerTask() { public void run() { ui.interrupt(); } }, 3000);
			long lifted = System.currentTimeMillis();
			touch(app, x, 10, MotionEvent.ACTION_UP);
			lifting = System.currentTimeMillis() - lifted;
			watchdog.cancel();
		}
		assertTrue(lifting < 2000); // not stuck until the watchdog broke the wait
		assertTrue(Host.run(2000, () -> passwordDialog() != null));
		// The password dialog was shown exactly once.
		assertEquals(1, m_shown);
		enter(passwordDialog(), ADMIN_PASSWORD);
		assertTrue(Host.run(3000, () -> "home".equals(server.mode())));
		// A successful admin login reports true to the dismiss listener.
		assertEquals(List.of(true), m_dismissed);
	}

	@Test
	public void wrongPasswordFailsAndRestoresTheTokenCancelReportsFalse() throws Exception {
		easyPlay app = launchWithListeners();
		// Power on is awaited first, so the activity has logged in and holds a token.
		assertTrue(Host.run(3000, () -> "on".equals(server.power())));
		String token = app.ia.getAccessToken();
		assertNotNull(token);
		// Shows the welcome dialog with a 30-second countdown, long enough for the test to click
		// it.
		app.showLoginDialog(30);
		Host.run(300, () -> false);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Basic settings"
		assertTrue(Host.run(1000, () -> passwordDialog() != null));
		enter(passwordDialog(), "wrong");
		assertTrue(Host.run(3000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Login failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(300, () -> false);
		// The failed login puts back the token held before it.
		assertEquals(token, app.ia.getAccessToken());
		assertEquals(List.of(false), m_dismissed);
		// The mode was never switched to home.
		assertEquals("", server.mode());

		// Without a countdown the password dialog comes up directly, as the Cancel lookup below
		// needs.
		app.showLoginDialog();
		Host.run(300, () -> false);
		passwordDialog().findViewById(44).performClick(); // Cancel
		Host.run(300, () -> false);
		// Cancelling reports false as well, after the earlier failure.
		assertEquals(List.of(false, false), m_dismissed);
	}

	@Test
	public void aLoginDialogShownAgainKeepsItsOwnTimeout() throws Exception {
		LoginDialog dialog = new LoginDialog(launch(CLIENT_SECRET, null));
		dialog.show(2000); // cancels itself about 3.2 s later
		Host.run(500, () -> false);
		dialog.findViewById(44).performClick(); // Cancel
		Host.run(1000, () -> false);
		dialog.show(2000);
		// Cancel comes at 0.5 s and the second show at 1.5 s, so the first countdown falls due at
		// about 3.2 s, inside this 2.5 s wait ending at 4.0 s; the dialog must still be showing.
		assertFalse(Host.run(2500, () -> !dialog.isShowing())); // not cancelled by the first showing's countdown
		// The second showing's own countdown ends at about 1.5 + 3.2 = 4.7 s, inside the next 2 s.
		assertTrue(Host.run(2000, () -> !dialog.isShowing()));
	}

	@Test
	public void anyTouchTurnsTheDisplayOn() throws Exception {
		// An empty schedule has no entry covering now, so the player goes to standby.
		serve("mode", "photo", "path", new JSONObject().put("photo", "photo"),
				"schedule", new JSONObject().put("schedule", new JSONArray()));
		image("photo/a.png", 40, 20, RED);
		easyPlay app = launch(CLIENT_SECRET, null);
		assertTrue(Host.run(3000, () -> "standby".equals(server.power())));
		// A touch in the middle of the screen, away from the corners, brings the power back on.
		touch(app, 150, 200, MotionEvent.ACTION_DOWN);
		assertTrue(Host.run(3000, () -> "on".equals(server.power())));
	}

	@Test
	public void welcomeDialogCountsDownThenReportsFalse() throws Exception {
		easyPlay app = launchWithListeners();
		// A 2-second countdown shows "Start in 1s", then "Start in 0s", then closes by itself and
		// reports false.
		app.showLoginDialog(2);
		assertTrue(Host.run(1500, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Start in 1s".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Host.run(1000, () -> "Start in 0s".equals(shadowOf(welcome).getMessage().toString())));
		assertEquals("Welcome", shadowOf(welcome).getTitle().toString());
		assertTrue(Host.run(3000, () -> !welcome.isShowing()));
		assertEquals(List.of(false), m_dismissed);
	}

	/**
	 * The de-DE qualifier makes the welcome title, button and password title come from the German
	 * resources.
	 */
	@Test
	@Config(qualifiers = "de-rDE")
	public void stringsInTheDevicesLanguage() throws Exception {
		easyPlay app = launchWithListeners();
		app.showLoginDialog(30);
		Host.run(300, () -> false);
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Willkommen", shadowOf(welcome).getTitle().toString());
		assertEquals("Grundeinstellungen", welcome.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.run(1000, () -> passwordDialog() != null));
		assertEquals("Passwort", shadowOf(passwordDialog()).getTitle().toString());
	}

	@Test
	public void authExtrasFromTheIntentAndFromNewIntents() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN)
				.putExtra("com.norrelio.adapi.android.extra.client_id", CLIENT_ID)
				.putExtra("com.norrelio.adapi.android.extra.client_secret", CLIENT_SECRET)
				.putExtra("com.norrelio.adapi.android.extra.refresh_token", "refresh");
		// The activity is only created, so the client holds just the credentials from the intent
		// extras.
		controller = Robolectric.buildActivity(easyPlay.class, intent).create();
		easyPlay app = controller.get();
		app.ia.login(); // with the client credentials from the intent
		assertNotNull(app.ia.getAccessToken());
		assertEquals("refresh", app.ia.getRefreshToken());

		// A second client logs in with the admin password to obtain a token the server accepts.
		AdapiClient other = new AdapiClient();
		other.setUserCredentials("admin", ADMIN_PASSWORD);
		other.login();
		// A new intent carrying only an access token replaces the activity client's token.
		controller.newIntent(new Intent().putExtra("com.norrelio.adapi.android.extra.access_token", other.getAccessToken()));
		assertEquals(other.getAccessToken(), app.ia.getAccessToken());
		List<String> media = new ArrayList<>();
		app.ia.start("v2/media/list", "{}", "GET", new RESTApiCallbackInterface() {
			public void onSuccess(int httpcode, String retVal) { media.add(retVal); }
			public void onError(int httpcode, String retVal) { }
		});
		// The media list call succeeds with the replaced token.
		assertEquals(1, media.size());
	}

	@Test
	public void systemUiStaysWhenSwitchedOffBeforeCreate() {
		// The switch is flipped on the unstarted activity, and after create and start the
		// hide-navigation bit is still clear.
		controller = Robolectric.buildActivity(easyPlay.class);
		controller.get().switchHideSystemUi(false);
		controller.create().start();
		assertEquals(0, controller.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Test
	public void callsGoToTheCurrentUserAndBackIsDropped() {
		controller = Robolectric.buildActivity(easyPlay.class).create();
		easyPlay app = controller.get();
		app.sendBroadcast(new Intent("some.action"));
		// As in the service test, the broadcast is recorded for the current user.
		assertEquals(1, shadowOf(app.getApplication()).getBroadcastIntentsForUser(UserHandle.CURRENT).size());
		app.startActivity(new Intent("other.action"));
		// Activity and service starts still reach the shadow's queues with the intents given.
		assertEquals("other.action", shadowOf(app).getNextStartedActivity().getAction());
		Intent service = new Intent().setClassName(app, "some.Service");
		app.startService(service);
		assertEquals(service, shadowOf(app.getApplication()).getNextStartedService());

		// Back is consumed, so the activity does not finish.
		app.onBackPressed();
		assertFalse(app.isFinishing());
	}
}
