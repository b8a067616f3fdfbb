/*
 * Tests AdapiClient against a local AdapiServer that is started before each test and stopped after
 * it. The tests cover logins under explicit grant types followed by bearer calls, the order in
 * which login picks a grant when none is set, and a refused login. Every reply, success or error,
 * is appended to m_replies as "code body", so one list check covers codes, bodies and call order.
 */
package com.norrelio.adapi.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.norrelio.adapi.client.AdapiContext.GrantType;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.stubs.AdapiServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The REST client against the ADAPI stand-in. */
public class AdapiClientTest {
	private AdapiServer m_server;
	private final List<String> m_replies = new ArrayList<>();
	/**
	 * Both branches write the same format, so the expected list shows each call's HTTP code but
	 * not which callback ran.
	 */
	private final RESTApiCallbackInterface m_callback = new RESTApiCallbackInterface() {
		public void onSuccess(int httpcode, String retVal) { m_replies.add(httpcode + " " + retVal); }
		public void onError(int httpcode, String retVal) { m_replies.add(httpcode + " " + retVal); }
	};

	@Before
	public void standIn() throws Exception {
		// The server serves /media/usb, accepts client id "id" with secret "secret", and accepts
		// admin password "pw", as the logins and the media list reply below expect.
		m_server = new AdapiServer(new File("/media/usb"), null, "id", "secret", "pw");
		m_server.start();
	}

	@After
	public void stop() {
		// Stopping after every test means each test works against a server it started itself.
		m_server.stop();
	}

	@Test
	public void passwordAndClientLoginsThenBearerCalls() throws Exception {
		AdapiClient client = new AdapiClient();
		client.setUserCredentials("admin", "pw");
		client.setGrantType(GrantType.PASSWORD);
		client.login();
		assertNotNull(client.getAccessToken());
		// still under the password grant, with a UTF-8 body; the stand-in's tokens are Base64
		client.start("v2/app/switch", "{\"mode\":\"d\u00e9mo\"}", "POST", m_callback);

		client = new AdapiClient();
		client.setClientCredentials("id", "secret", null);
		client.setGrantType(GrantType.CLIENT_CREDENTIALS);
		client.login();
		client.setGrantType(GrantType.ACCESS_TOKEN);
		client.start("/v2/media/list", "{}", "GET", m_callback);
		client.start("v2/app/settings/com.norrelio.easyPlay/all", "{}", "GET", m_callback);
		// The settings key the server lacks still comes back as HTTP 200, with the error in the
		// body.
		assertEquals(List.of("200 {\"mode\":\"d\u00e9mo\"}", "200 {\"media\":[{\"id\":\"default\",\"path\":\"/media/usb\"}]}",
				"200 {\"error\":\"no such key\"}"), m_replies);
	}

	@Test
	public void autoTakesTokenThenClientThenUser() throws Exception {
		// No grant type is set, so login chooses the grant from whatever credentials are present.
		AdapiClient client = new AdapiClient();
		client.setUserCredentials("admin", "pw");
		client.setClientCredentials("id", "secret", null);
		client.setAccessToken("given");
		client.login();
		assertEquals(GrantType.ACCESS_TOKEN, client.getEffectiveGrantType());
		assertEquals("given", client.getAccessToken());
		// The token must be cleared, or ACCESS_TOKEN would win again ahead of the client
		// credentials.
		client.setAccessToken(null);
		client.login();
		assertEquals(GrantType.CLIENT_CREDENTIALS, client.getEffectiveGrantType());
		// The client-credentials login left a token behind, so it is cleared again; with the
		// client credentials nulled as well, only the password grant remains.
		client.setAccessToken(null);
		client.setClientCredentials(null, null, null);
		client.login();
		assertEquals(GrantType.PASSWORD, client.getEffectiveGrantType());
		assertNotNull(client.getAccessToken());

		// With no credentials at all, login throws GrantTypeNotResolvedException and the effective
		// grant stays NONE.
		AdapiClient none = new AdapiClient();
		try {
			none.login();
			fail();
		} catch (AdapiContext.GrantTypeNotResolvedException e) {
			assertEquals(GrantType.NONE, none.getEffectiveGrantType());
		}
	}

	@Test
	public void refusedLoginLeavesNoTokenAndALastError() throws Exception {
		AdapiClient client = new AdapiClient();
		// A refused password login drops the previously set "old" token and keeps the 401 as the
		// last error.
		client.setAccessToken("old");
		client.setUserCredentials("admin", "wrong");
		client.setGrantType(GrantType.PASSWORD);
		client.login();
		assertNull(client.getAccessToken());
		assertEquals(401, client.getLastError().getErrorCode());

		client.setGrantType(GrantType.ACCESS_TOKEN);
		client.setAccessToken("forged");
		// A token the server never issued is rejected with 401 and an invalid_token body.
		client.start("v2/media/list", "{}", "GET", m_callback);
		assertEquals(List.of("401 {\"error\":\"invalid_token\"}"), m_replies);
	}
}
