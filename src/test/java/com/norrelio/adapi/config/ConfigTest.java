/*
 * Checks that filterInvalid folds dotted alias prefs such as app.start.packageName into one JSON
 * object under the base key and passes unrelated prefs through unchanged. It also builds app.start
 * from content.bootFromServer and content.serverUrl, and puts "{}" in place of a value that is not
 * JSON. The tests then show that apply, isDifferent and exportAsJSONArray agree: aliases compare
 * equal to the folded value they stand for.
 */
package com.norrelio.adapi.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norrelio.json.JSONUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ConfigAppStart and ConfigAppFallback over the shared preferences. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	/**
	 * Reads the arguments as name, value pairs; an odd count would index past the end.
	 */
	private static JSONArray prefs(String... nameValues) {
		JSONArray array = new JSONArray();
		for (int i = 0; i < nameValues.length; i += 2) JSONUtil.putUserPrefValue(array, nameValues[i], nameValues[i + 1]);
		return array;
	}

	private static JSONObject json(String text) throws Exception {
		return new JSONObject(text);
	}

	@Test
	public void appStartFoldsAliasesReplacesInvalidJsonAndRoundTrips() throws Exception {
		// Built on Robolectric's application, so it reads and writes that application's shared
		// preferences.
		ConfigAppStart start = ConfigAppStart.newInstance(RuntimeEnvironment.getApplication());
		Map<String, String> map = JSONUtil.convertJSONArrayToMap(start.filterInvalid(
				prefs("app.start.packageName", "p", "app.start.uri", "u", "volume", "5")));
		// Three prefs become two: both aliases fold into app.start and volume stays as it is.
		assertEquals(2, map.size());
		assertEquals("5", map.get("volume"));
		assertTrue(JSONUtil.compareUserPref(json("{\"packageName\":\"p\",\"uri\":\"u\"}"), json(map.get("app.start"))));

		map = JSONUtil.convertJSONArrayToMap(start.filterInvalid(
				prefs("content.bootFromServer", "TRUE", "content.serverUrl", "http://s/x.smil")));
		JSONObject server = json(map.get("app.start"));
		assertEquals("com.norrelio.player.SmilActivity", server.getString("className"));
		assertEquals("http://s/x.smil", server.getString("uri"));
		assertEquals("{}", JSONUtil.getFromUserPref("app.start", start.filterInvalid(prefs("content.bootFromServer", "no"))));
		// Text that does not parse as JSON becomes "{}" rather than being dropped.
		assertEquals("{}", JSONUtil.getFromUserPref("app.start", start.filterInvalid(prefs("app.start", "{not json"))));

		JSONArray saved = prefs("app.start", "{\"packageName\":\"p\"}");
		// Before apply, the saved value differs from the stored one.
		assertTrue(start.isDifferent(saved));
		start.apply(saved);
		// The comparison is made on folded values, so an alias holding the same packageName counts
		// as equal and one holding "q" as different.
		assertFalse(start.isDifferent(prefs("app.start.packageName", "p")));
		assertTrue(start.isDifferent(prefs("app.start.packageName", "q")));
		// Export returns exactly the JSON text that was applied.
		assertEquals("{\"packageName\":\"p\"}", JSONUtil.getFromUserPref("app.start", start.exportAsJSONArray()));
	}

	@Test
	public void appFallbackFoldsAliasesReplacesInvalidJsonAndRoundTrips() throws Exception {
		ConfigAppFallback fallback = ConfigAppFallback.newInstance(RuntimeEnvironment.getApplication());
		// With nothing stored, the fallback exports "{}".
		assertEquals("{}", JSONUtil.getFromUserPref("app.fallback", fallback.exportAsJSONArray()));
		Map<String, String> map = JSONUtil.convertJSONArrayToMap(fallback.filterInvalid(
				prefs("app.fallback.className", "c", "app.fallback.action", "a", "app.start.uri", "u")));
		// app.start.uri is not a fallback alias and passes through untouched.
		assertEquals("u", map.get("app.start.uri"));
		assertTrue(JSONUtil.compareUserPref(json("{\"className\":\"c\",\"action\":\"a\"}"), json(map.get("app.fallback"))));
		// The whole value wins over the aliases.
		assertEquals("[1]", JSONUtil.getFromUserPref("app.fallback", fallback.filterInvalid(prefs("app.fallback", "[1]", "app.fallback.uri", "u"))));
		// A value that is not JSON is replaced by "{}", as for app.start.
		assertEquals("{}", JSONUtil.getFromUserPref("app.fallback", fallback.filterInvalid(prefs("app.fallback", "nope"))));

		fallback.apply(prefs("app.fallback.uri", "ignored")); // aliases are not applied unfolded
		assertEquals("{}", JSONUtil.getFromUserPref("app.fallback", fallback.exportAsJSONArray()));
		fallback.apply(prefs("app.fallback", "{\"uri\":\"u\"}"));
		// The alias app.fallback.uri "u" matches the stored {"uri":"u"}, while a whole value
		// holding "v" differs.
		assertFalse(fallback.isDifferent(prefs("app.fallback.uri", "u")));
		assertTrue(fallback.isDifferent(prefs("app.fallback", "{\"uri\":\"v\"}")));
		assertEquals("{\"uri\":\"u\"}", JSONUtil.getFromUserPref("app.fallback", fallback.exportAsJSONArray()));
	}
}
