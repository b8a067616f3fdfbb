package com.norrelio.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class JSONUtilTest {
	@Test
	public void lenientGettersFallBackToTheDefault() throws Exception {
		JSONObject json = new JSONObject("{\"n\":\"12\",\"t\":true,\"one\":1,\"zero\":0,\"word\":\"yes\"}");
		assertEquals(12, JSONUtil.getLong(json, "n", -1));
		assertEquals(-1, JSONUtil.getLong(json, "word", -1));
		assertEquals(-1, JSONUtil.getLong(json, "missing", -1));
		assertTrue(JSONUtil.getBoolean(json, "t", false));
		assertTrue(JSONUtil.getBoolean(json, "one", false));
		assertFalse(JSONUtil.getBoolean(json, "zero", true));
		assertNull(JSONUtil.getBoolean(json, "word"));
		assertEquals("d", JSONUtil.getString(json, "missing", "d"));
		assertEquals("d", JSONUtil.getString("{broken", "n", "d"));
		assertTrue(JSONUtil.getBoolean("{broken", "t", true));
		assertFalse(JSONUtil.isValidJSONString("{broken"));
		assertTrue(JSONUtil.isValidJSONString("[1]"));
	}

	@Test
	public void userPrefsArePutRemovedAndFoundByPrefix() throws Exception {
		JSONArray prefs = new JSONArray("[{\"name\":\"a.x\",\"value\":\"1\"},{\"name\":\"a.y\",\"value\":\"2\"},{\"name\":\"b\",\"value\":\"3\"}]");
		JSONUtil.putUserPrefValue(prefs, "b", "4");
		JSONUtil.putUserPrefValue(prefs, "c", null);
		assertEquals(4, prefs.length());
		assertEquals("4", JSONUtil.getFromUserPref("b", prefs));
		assertEquals(JSONObject.NULL, prefs.getJSONObject(3).get("value"));
		JSONUtil.putUserPrefValuesByPrefix(prefs, "a.", "0");
		assertEquals("0", JSONUtil.getFromUserPref("a.x", prefs));
		assertEquals("0", JSONUtil.getFromUserPref("a.y", prefs));
		assertTrue(JSONUtil.isArrayContainsKeyPrefix("a.", prefs));
		JSONArray removed = JSONUtil.removeUserPref(prefs, "a.x");
		assertEquals(3, removed.length());
		assertEquals(4, prefs.length());
		assertNull(JSONUtil.getFromUserPref("a.x", removed));
		assertEquals("3", JSONUtil.convertToJSONObjectUserPref(new JSONArray("[{\"name\":\"k\",\"value\":1},{\"name\":\"k\",\"value\":3}]")).get("k"));
	}

	@Test
	public void jsonStringifyEscapesStringsOnly() throws Exception {
		assertEquals("\"a\\\"b\\\\c<\\/d>\\n\\t\\u0001\"", JSONUtil.jsonStringify((Object) "a\"b\\c</d>\n\t\u0001"));
		assertEquals("\"5\"", JSONUtil.jsonStringify((Object) Integer.valueOf(5)));
		assertEquals("null", JSONUtil.jsonStringify((Object) null));
		assertEquals("true", JSONUtil.jsonStringify((Object) Boolean.TRUE));
		assertEquals("{\"k\":1}", JSONUtil.jsonStringify((Object) new JSONObject("{\"k\":1}")));
		assertEquals("2", JSONUtil.jsonStringify(2.0));
		assertEquals("\"NaN\"", JSONUtil.jsonStringify(Double.NaN));
	}
}
