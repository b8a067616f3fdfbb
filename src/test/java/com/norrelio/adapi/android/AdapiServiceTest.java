/*
 * A Robolectric test of AdapiService's start commands and calls. The first start command's client
 * id, client secret and refresh token go into the service's ia. A later command carrying an access
 * token sets that token, but the lone client id in it does not replace the stored one. A broadcast
 * from the service is recorded as sent to the current user.
 */
package com.norrelio.adapi.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.UserHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapiServiceTest {
	/**
	 * A concrete subclass that Robolectric can build; onBind returns null because the test never
	 * binds.
	 */
	public static class PlayerService extends AdapiService {
		@Override
		public IBinder onBind(Intent intent) { return null; }
	}

	@Test
	public void startCommandsTakeTheAuthExtrasAndCallsGoToTheCurrentUser() {
		Intent first = new Intent()
				.putExtra("com.norrelio.adapi.android.extra.client_id", "id")
				.putExtra("com.norrelio.adapi.android.extra.client_secret", "secret")
				.putExtra("com.norrelio.adapi.android.extra.refresh_token", "refresh");
		// create() followed by startCommand(0, 1) delivers the first intent through
		// onStartCommand, with start id 1.
		PlayerService service = Robolectric.buildService(PlayerService.class, first).create().startCommand(0, 1).get();
		assertEquals("id", service.ia.getClientId());
		assertEquals("secret", service.ia.getClientSecret());
		assertEquals("refresh", service.ia.getRefreshToken());

		service.onStartCommand(new Intent().putExtra("com.norrelio.adapi.android.extra.access_token", "token")
				.putExtra("com.norrelio.adapi.android.extra.client_id", "id only"), 0, 2);
		assertEquals("token", service.ia.getAccessToken());
		assertEquals("id", service.ia.getClientId()); // a lone id is not taken

		service.sendBroadcast(new Intent("some.action"));
		// Only broadcasts sent for UserHandle.CURRENT are counted here, so one entry shows that
		// sendBroadcast was routed to the current user.
		assertEquals(1, shadowOf(service.getApplication()).getBroadcastIntentsForUser(UserHandle.CURRENT).size());
	}
}
