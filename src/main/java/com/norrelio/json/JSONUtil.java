/*
 * Static helpers for reading, building and serialising org.json values, mostly by turning the
 * library's JSONException into a null or a caller default. The single-key getters each wrap one
 * JSONObject or JSONArray lookup, and the forms that take a default build on the nullable ones.
 * The string-input forms parse first and fall back to the default on any parse error. A group of
 * methods treats a JSONArray of {"name": ..., "value": ...} objects as a preference list, searched
 * by exact name or by name prefix, edited in place, and converted to and from a flat JSONObject or
 * a Map. The jsonStringify overloads write single values as JSON text.
 */
package com.norrelio.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state: every member is static and the constructor is private.
 */
public final class JSONUtil {

	/**
	 * Unboxes the nullable getLong, so a missing key or a value the library cannot read as a
	 * number yields defValue.
	 */
	public static long getLong(final JSONObject json, final String name, final long defValue) {
		final Long value = getLong(json, name);
		return value != null ? value.longValue() : defValue;
	}

	/**
	 * org.json's getLong throws JSONException for a missing key or a non-numeric value; that
	 * exception is caught here and null is returned instead.
	 */
	public static Long getLong(final JSONObject json, final String name) {
		Long l = null;
		try {
			l = Long.valueOf(json.getLong(name));
		} catch (final JSONException ex) {
			// No data
		}
		return l;
	}

	/**
	 * Returns null rather than throwing when the key is missing or its value cannot be read as an
	 * int.
	 */
	public static Integer getInteger(final JSONObject json, final String name) {
		Integer integer = null;
		try {
			integer = Integer.valueOf(json.getInt(name));
		} catch (final JSONException ex) {
			// Integer is null
		}
		return integer;
	}

	public static boolean getBoolean(final JSONObject json, final String name, final boolean defValue) {
		final Boolean rc = getBoolean(json, name);
		return (rc != null) ? rc.booleanValue() : defValue;
	}

	/**
	 * Reads a true/false value first and, if that fails, falls back to an integer reading where
	 * only a positive number counts as true: 1 gives true, 0 and -3 give false, and a value that
	 * is neither gives null.
	 */
	public static Boolean getBoolean(final JSONObject json, final String name) {
		Boolean b = null;
		try {
			b = Boolean.valueOf(json.getBoolean(name));
		} catch (final JSONException e) {
			final Integer int_boolean = getInteger(json, name);
			b = (int_boolean != null) ? Boolean.valueOf(int_boolean.intValue() > 0) : null;
		}
		return b;
	}

	/**
	 * A missing or unreadable key is mapped to defValue here rather than in the lookup, so the
	 * one-argument form can still report absence as null.
	 */
	public static String getString(final JSONObject json, final String name, final String defValue) {
		String ret = getString(json, name);
		if (ret == null) {
			ret = defValue;
		}
		return ret;
	}

	public static String getString(final JSONObject json, final String name) {
		String s = null;
		try {
			s = json.getString(name);
		} catch (final JSONException e) {
			// do nothing, return null
		}
		return s;
	}

	/**
	 * Returns the raw stored value, which is JSONObject.NULL for an explicit JSON null, as opposed
	 * to Java null for a missing key.
	 */
	public static Object getJavaObject(final JSONObject json, final String name) {
		Object o = null;
		try {
			o = json.get(name);
		} catch (JSONException e) {
			// do nothing, return null
		}
		return o;
	}

	public static JSONObject getJSONObject(final JSONObject json, final String name) {
		JSONObject object = null;
		try {
			object = json.getJSONObject(name);
		} catch (final JSONException e) {
			// do nothing, return null
		}
		return object;
	}

	public static JSONArray getJSONArray(final JSONObject json, final String idx) {
		JSONArray array = null;
		try {
			array = json.getJSONArray(idx);
		} catch (final JSONException e) {
			// do nothing return  null
		}
		return array;
	}

	/**
	 * Parses jsonString on every call; if parsing fails, the catch leaves ret at defValue, so
	 * malformed input and a missing key give the same result.
	 */
	public static String getString(final String jsonString, final String name, final String defValue) {
		String ret = defValue;
		try {
			ret = getString(new JSONObject(jsonString), name, defValue);
		} catch (final JSONException ex) {
			// No data or bad string
		}
		return ret;
	}
	
	/**
	 * Same parse-then-read pattern as the string getter above, so an unparsable document yields
	 * defValue.
	 */
	public static boolean getBoolean(final String jsonString, final String name, final boolean defValue) {
		boolean ret = defValue;
		try {
			ret = getBoolean(new JSONObject(jsonString), name, defValue);
		} catch (final JSONException ex) {
			// No data or bad string
		}
		return ret;
	}

	//
	// Methods for arrays
	//

	public static JSONObject getJSONObject(final JSONArray array, final int idx) {
		// An index outside the array, or an element that is not an object, gives null.
		JSONObject object = null;
		try {
			object = array.getJSONObject(idx);
		} catch (final JSONException e) {
			// do nothing, return null
		}
		return object;
	}

	public static Object getJavaObject(final JSONArray array, final int idx) {
		Object o = null;
		try {
			o = array.get(idx);
		} catch (final JSONException e) {
			// do nothing, return null
		}
		return o;
	}

	//
	// Other utilities
	//
	
	public static JSONObject markDeprecated(final JSONObject json) {
		// Adds the flag to the given object and returns that same instance, with the value stored
		// as the string "true" rather than a boolean; null in gives null out.
		JSONObject newJson;
		if (json == null) {
			newJson = null;
		} else {
			try {
				json.put("deprecated", "true");
				newJson = json;
			} catch (final JSONException e) {
				newJson = null;
			}
		}
		return newJson;
	}

	/**
	 * Builds a {"name": name, "value": value} pair, the element shape that the preference-list
	 * methods below search and edit; null is returned if the library rejects a put.
	 */
	public static JSONObject getNameValueJSON(String name, String value) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("name", name);
			object.put("value", value);
		} catch (JSONException e) {
			object = null;
		}
		return object;
	}

	public static JSONObject getNameValueJSON(String name, int value) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("name", name);
			object.put("value", value);
		} catch (JSONException e) {
			object = null;
		}
		return object;
	}

	public static JSONObject getNameValueJSON(String name, boolean value) {
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("name", name);
			object.put("value", value);
		} catch (JSONException e) {
			object = null;
		}
		return object;
	}

	/**
	 * Accepts text that parses as either a JSON object or a JSON array; a bare scalar such as "42"
	 * fails both parses and gives false, as does null.
	 */
	public static boolean isValidJSONString(String toVerify) {
		if (toVerify != null) {
			try {
				new JSONObject(toVerify);
			} catch (JSONException e) {
				try {
					new JSONArray(toVerify);
				} catch (JSONException e1) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 *
	 * @param userPref
	 * @param key
	 * @return null if userPref is null; otherwise a new JSONArray holding the
	 * entries of userPref whose name is not key
	 */
	public static JSONArray removeUserPref(JSONArray userPref, String key) {
		// The input array is not modified. Elements that are not JSON objects are dropped from the
		// copy, and every entry whose name equals key is removed, not just the first one.
		JSONArray array;
		if (userPref != null) {
			array = new JSONArray();
			for (int i = 0; i < userPref.length(); i++) {
				JSONObject obj = userPref.optJSONObject(i);
				if (obj != null && !key.equals(obj.optString("name"))) {
					array.put(obj);
				}
			}
		} else {
			array = null;
		}
		return array;
	}

	/**
	 * Stops scanning at the first object element whose name starts with keyPrefix.
	 */
	public static boolean isArrayContainsKeyPrefix(final String keyPrefix, final JSONArray array) {
		boolean b = false;
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && obj.optString("name") != null && obj.optString("name").startsWith(keyPrefix)) {
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * Returns the position of the first object whose name equals key, or -1 if none does;
	 * putUserPrefValue relies on -1 to choose appending over replacing.
	 */
	private static int getIndexByKey(final JSONArray array, final String key) {
		int index = -1;
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && key.equals(obj.optString("name"))) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Collects every matching position in ascending order before any edit is made, so replacing
	 * entries afterwards cannot disturb the scan.
	 */
	private static Integer[] getIndicesByPrefix(final JSONArray array, final String prefix) {
		ArrayList<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			if (obj != null && obj.optString("name") != null && obj.optString("name").startsWith(prefix)) {
				indices.add(Integer.valueOf(i));
			}
		}
		return indices.toArray(new Integer[0]);
	}

	/**
	 *
	 * @param userPref
	 * @param key
	 * @return userPref if userPref is null; userPref with the entry replaced if key exists
	 * in userPref; userPref with appended name and value otherwise
	 */
	public static JSONArray putUserPrefValue(JSONArray userPref, String key, String s) {
		// Mutates userPref and returns the same array. For example, with [{name:a},{name:b}] and
		// key b, the entry at index 1 is replaced, while key c appends a new entry at index 2.
		// JSONObject.NULL is stored for a null s so that the "value" key is kept rather than being
		// dropped by put.
		try {
			if (userPref != null) {
				int index = getIndexByKey(userPref, key);
				if (index >= 0) {
					userPref.put(index, new JSONObject()
							.put("name", key)
							.put("value", s == null ? JSONObject.NULL : s));
				} else {
					userPref.put(new JSONObject()
							.put("name", key)
							.put("value", s == null ? JSONObject.NULL : s));
				}
			}
		} catch (JSONException e) {
			// do nothing.
		}
		return userPref;
	}

	public static JSONArray putUserPrefValuesByPrefix(JSONArray userPref, String prefix, String value) {
		try {
			if (userPref != null) {
				Integer[] indices = getIndicesByPrefix(userPref, prefix);
				for (int i = 0; i < indices.length; i++) {
					// The existing name is read back from each entry, so the replacement keeps the
					// full key rather than just the prefix, while every matched entry receives the
					// same value.
					String key = getString(getJSONObject(userPref, indices[i].intValue()), "name");
					userPref.put(
							indices[i].intValue(),
							new JSONObject().put("name", key).put("value",
									value != null ? value : JSONObject.NULL));
				}
			}
		} catch (JSONException e) {
			// do nothing.
		}
		return userPref;
	}

	/**
	 * Returns the value of the first entry whose name equals name, or null when no entry matches.
	 */
	public static String getFromUserPref(String name, JSONArray userPref) {
		String value = null;
		for (int i = 0; i < userPref.length(); i++) {
			JSONObject json = JSONUtil.getJSONObject(userPref, i);
			String prefname = JSONUtil.getString(json, "name");
			String prefvalue = JSONUtil.getString(json, "value");
			if (prefname != null && prefname.equals(name)) {
				value = prefvalue;
				break;
			}
		}
		return value;
	}

	/**
	 * Flattens the list into one object. If two entries share a name, the later one wins, and
	 * optString turns a missing value into "" and a numeric one into its text.
	 */
	public static JSONObject convertToJSONObjectUserPref(final JSONArray arrayUserPref) {
		JSONObject objectUserPref = null;
		if (arrayUserPref != null) {
			objectUserPref = new JSONObject();
			for (int i = 0; i < arrayUserPref.length(); i++) {
				JSONObject pref = arrayUserPref.optJSONObject(i);
				if (pref != null) {
					String key = pref.optString("name");
					String value = pref.optString("value");
					try {
						objectUserPref.put(key, value);
					} catch (JSONException e) {
						// do nothing
					}
				}
			}
		}
		return objectUserPref;
	}

	/**
	 * Reverses the flattening above. Element order follows the object's key iteration, and every
	 * value is written back as a string.
	 */
	public static JSONArray covertToNameValueArray(final JSONObject objectUserPref) {
		JSONArray arrayUserPref = null;
		if (objectUserPref != null) {
			arrayUserPref = new JSONArray();
			Iterator<String> iter = objectUserPref.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String value = objectUserPref.optString(key);
				try {
					JSONObject obj = new JSONObject().put("name", key).put("value", value);
					arrayUserPref.put(obj);
				} catch (JSONException e) {
					// do nothing
				}
			}

		}
		return arrayUserPref;
	}

	/**
	 * Same flattening, but into a HashMap; a later duplicate name overwrites the earlier one.
	 */
	public static Map<String, String> convertJSONArrayToMap(final JSONArray userPref) {
		Map<String, String> preference = null;
		if (userPref != null) {
			preference = new HashMap<String, String>();
			for (int i = 0; i < userPref.length(); i++) {
				JSONObject pref = userPref.optJSONObject(i);
				if (pref != null) {
					String key = pref.optString("name");
					String value = pref.optString("value");
					preference.put(key, value);
				}
			}
		}
		return preference;
	}

	/**
	 * Both must be non-null. Values compare as strings, so 1 and "1" match. Equal lengths plus
	 * every lhs key present in rhs with a matching value means equal.
	 */
	public static boolean compareUserPref(final JSONObject lhs, final JSONObject rhs) {
		boolean b = false;
		// Checking the lengths first means a one-way loop over the lhs keys is enough.
		if (lhs.length() == rhs.length()) {
			Iterator<String> iter = lhs.keys();
			while (iter.hasNext()) {
				String key = iter.next();
				String lhs_value = lhs.optString(key);
				String rhs_value = rhs.optString(key);

				// The has test is needed because optString returns "" for a missing key, so
				// {"a":""} and {"b":""} would otherwise compare as equal.
				if (!rhs.has(key) || !lhs_value.equals(rhs_value)) {
					return false;
				}
			}
			b = true;
		}
		return b;
	}
	
	public static String jsonStringify(boolean value) {
		return String.valueOf(value);
	}

	public static String jsonStringify(int value) {
		return String.valueOf(value);
	}

	public static String jsonStringify(long value) {
		return String.valueOf(value);
	}
	
	/**
	 * numberToString drops a zero fraction, so 2.0 becomes 2. NaN and infinities fail the
	 * library's validity check and are quoted instead, giving "NaN" with its quotes.
	 */
	public static String jsonStringify(double value) {
		String s;
		try {
			s = JSONObject.numberToString(Double.valueOf(value));
		} catch (final Exception ex) {
			s = "\"" + String.valueOf(value) + "\"";
		}
		return s;
	}

	/**
	 * Numbers take the quoting branch, so Integer 5 becomes "5" with quotes.
	 */
	public static String jsonStringify(Object value) {
		String s;
		// Literals, objects and arrays are written as is; everything else becomes an escaped JSON string
		if ((value == null) || (value == JSONObject.NULL) || (value instanceof Boolean)
				|| (value instanceof JSONObject) || (value instanceof JSONArray)) {
			s = String.valueOf(value);
		} else {
			final StringBuilder out = new StringBuilder();
			final String in = String.valueOf(value);

			out.append("\"");
			for (int i = 0, length = in.length(); i < length; i++) {
				final char c = in.charAt(i);
                switch (c) {
			      case '"':
			      case '\\':
			      // A slash is escaped as well, so a/b is written as a\/b inside the quotes.
			      case '/':
			        out.append('\\').append(c);
			        break;

			      case '\t':
			        out.append("\\t");
			        break;

			      case '\b':
			        out.append("\\b");
			        break;

			      case '\n':
			        out.append("\\n");
			        break;

			      case '\r':
			        out.append("\\r");
			        break;

			      case '\f':
			        out.append("\\f");
			        break;

			      default:
			    	if (c <= 0x001F) {
			            out.append(String.format("\\u%04x", Integer.valueOf(c)));
			          } else {
			            out.append(c);
			          }
			          break;
			      }
			}
			out.append("\"");
			s = out.toString();
		}
		return s;
	}

	// Util, do not instantiate
	private JSONUtil() {
		super();
	}
}
