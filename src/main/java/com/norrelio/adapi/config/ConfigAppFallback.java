/*
 * Manages one user preference, "app.fallback", whose value is a JSON object string saved under
 * "app_fallback" in the "adapi_servlet" shared preferences. Incoming preferences arrive as a
 * JSONArray that JSONUtil turns into a name-to-value map, and fetchUserPrefToMap keeps only
 * "app.fallback" and its six dotted alias names. filterInvalid folds alias entries into one
 * "app.fallback" object and replaces an invalid value with "{}"; isDifferent compares the incoming
 * value with the saved one, apply saves it, and exportAsJSONArray reports the saved value in the
 * same array form. The public methods are synchronized on the instance.
 */
package com.norrelio.adapi.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrelio.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigAppFallback {
    private final String TAG = "ConfigAppFallback";
    private Context currentContext;
    public static final String USER_PREF_PREFIX = "app.fallback";
    private static final String APP_FALLBACK = "app.fallback";

    /**
     * Each alias carries one field of the fallback object as its third dot-separated part, so
     * "app.fallback.action" supplies the field "action".
     */
    private static final List<String> ALIAS_KEY_APP_PREFIX_LIST = new ArrayList<String>() {
        {
            add(APP_FALLBACK + ".packageName");
            add(APP_FALLBACK + ".className");
            add(APP_FALLBACK + ".action");
            add(APP_FALLBACK + ".uri");
            add(APP_FALLBACK + ".type");
            add(APP_FALLBACK + ".extras");
        }
    };

    /**
     * Private, so instances come from newInstance.
     */
    private ConfigAppFallback(Context context) {
        currentContext = context;
    }

    private String loadSavedAppFallback() {
        String appFallback = null;
        SharedPreferences preference = currentContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);

        if (preference != null) {
            // Defaults to "{}" so callers that parse the result get an empty object when nothing
            // was saved; null comes back only when getSharedPreferences returned null.
            appFallback = preference.getString("app_fallback", "{}");
        } else {
            Log.e(TAG, "Shared preferences open failed");
        }
        return appFallback;
    }

    private String resolveAppFallbackAlias(Map<String, String> prefMap) {
        String resolved = null;
        JSONObject appFallbackObj = new JSONObject();

        Set<String> prefKeys = prefMap.keySet();
        // Returns null when no alias name is present, letting resolveAliasToMap tell "no aliases"
        // apart from an empty object.
        if (!Collections.disjoint(prefKeys, ALIAS_KEY_APP_PREFIX_LIST)) {
            Iterator<Map.Entry<String, String>> iterator = prefMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                if (ALIAS_KEY_APP_PREFIX_LIST.contains(key)) {
                    try {
                        // Example: "app.fallback.uri" splits on literal dots into app, fallback,
                        // uri, so the value lands under "uri". Only listed aliases reach here, so
                        // index 2 always exists; values are put as strings, not nested JSON.
                        appFallbackObj.put(key.split("\\.")[2], entry.getValue());
                    } catch (JSONException e) {
                        Log.e(TAG, "Resolve user preference failed : " + key);
                    }
                }
            }
            resolved = appFallbackObj.toString();
        }

        return resolved;
    }

    private Map<String, String> resolveAliasToMap(Map<String, String> prefMap) {
        Map<String,String> resolved = null;

        if (prefMap != null) {
            // The result is non-null whenever the input is, and stays empty if neither a direct
            // value nor any alias is found.
            resolved = new HashMap<>();

            // A direct "app.fallback" value wins; alias entries are then ignored.
            if (prefMap.get(APP_FALLBACK) != null) {
                resolved.put(APP_FALLBACK, prefMap.get(APP_FALLBACK));

            } else if (resolveAppFallbackAlias(prefMap) != null) {
                resolved.put(APP_FALLBACK, resolveAppFallbackAlias(prefMap));
            }

        }
        return resolved;
    }

    // return origPref if no need to resolve
    private JSONArray resolveAlias(JSONArray origPref) {
        Map<String, String> unResolvedMap = fetchUserPrefToMap(origPref);
        // Only handle setting with our plugin prefix
        if (unResolvedMap != null) {
            Map<String,String> resolvedMap = resolveAliasToMap(unResolvedMap);

            if (resolvedMap != null) {
                Iterator<String> keyIterator = resolvedMap.keySet().iterator();

                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    // Stuff in new entry
                    origPref = JSONUtil.putUserPrefValue(origPref, key, resolvedMap.get(key));
                }

                // unResolvedMap holds only this class's names, so the keys missing from
                // resolvedMap here are the alias names; entries with other names never enter it
                // and stay in the array.
                keyIterator = unResolvedMap.keySet().iterator();
                // Filter out JSONObject that doesn't belong to us
                while (keyIterator.hasNext()) {
                    String key = keyIterator.next();
                    if (!resolvedMap.keySet().contains(key)) {
                        origPref = JSONUtil.removeUserPref(origPref, key);
                    }
                }
            }
        }

        return origPref;
    }

    public static ConfigAppFallback newInstance(Context context) {
        return new ConfigAppFallback(context);
    }

    /**
     * Returns only this class's entries, or null instead of an empty map so callers test a single
     * condition.
     */
    private Map<String, String> fetchUserPrefToMap(JSONArray origPref) {
        Map<String, String> prefMap = JSONUtil.convertJSONArrayToMap(origPref);
        // Only handle setting with our plugin prefix
        if (prefMap != null) {
            Iterator<Map.Entry<String, String>> iterator = prefMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                if (!APP_FALLBACK.equals(key) && !ALIAS_KEY_APP_PREFIX_LIST.contains(key)) {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iterator.remove();
                }
            }
            if (prefMap.size() <= 0) {
                prefMap = null;
            }
        }

        return prefMap;
    }

    public synchronized JSONArray filterInvalid(JSONArray origPref) {
        JSONArray filteredPref;
        filteredPref = resolveAlias(origPref);
        // Read again after resolveAlias so alias entries are already folded into "app.fallback".
        Map<String, String> prefMap = fetchUserPrefToMap(filteredPref);

        if (prefMap != null) {
            String appFallbackString = prefMap.get(APP_FALLBACK);

            if (!JSONUtil.isValidJSONString(appFallbackString)) {
                Log.d(TAG, "Invalid json data:" + appFallbackString);
                // USER_PREF_PREFIX has the same text as APP_FALLBACK, so this overwrites the
                // invalid entry with an empty object.
                filteredPref = JSONUtil.putUserPrefValue(filteredPref, USER_PREF_PREFIX, "{}");
            }
        }

        return filteredPref;
    }

    public synchronized JSONArray exportAsJSONArray() {
        JSONArray array = new JSONArray();
        try {
            // Produces a single-element array, {"name":"app.fallback","value":<saved string>}.
            JSONObject outPref = new JSONObject("{}");
            outPref.put("name", APP_FALLBACK)
                    .put("value", loadSavedAppFallback());
            array.put(outPref);
        } catch (JSONException e) {
            Log.e(TAG, "'export preference to JSONArray failed; " + "value : " + loadSavedAppFallback());
        }
        return array;
    }

    public synchronized boolean isDifferent(JSONArray userPrefs) {
        boolean isDifferent = false;
        try {
            Map<String, String> prefMap = fetchUserPrefToMap(userPrefs);
            if (prefMap != null) {
                Map<String,String> resolvedMap = resolveAliasToMap(prefMap);

                if (resolvedMap != null) {
                    if (resolvedMap.get(APP_FALLBACK) != null) {
                        // If either string fails to parse, the empty catch leaves the result
                        // false; it is also false when the array holds none of this class's names.
                        JSONObject savedAppFallbackObj = new JSONObject(loadSavedAppFallback());
                        JSONObject newAppFallbackObj = new JSONObject(resolvedMap.get(APP_FALLBACK));
                        // Difference is judged by JSONUtil.compareUserPref, so key order in the
                        // two strings is left to that method.
                        if (!JSONUtil.compareUserPref(savedAppFallbackObj, newAppFallbackObj)) {
                            isDifferent = true;
                        } else {
                            isDifferent = false;
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
        return isDifferent;
    }

    public synchronized boolean needRestart(JSONArray userPrefs) {
        // Returns true for any input, including null or empty arrays.
        return true;
    }

    public synchronized void apply(JSONArray userPrefs) {
        // Only a direct "app.fallback" entry is saved; an array with alias entries alone logs an
        // error and saves nothing unless it has first passed through filterInvalid.
        Map<String, String> prefMap  = fetchUserPrefToMap(userPrefs);
        if (prefMap != null && prefMap.get(APP_FALLBACK) != null) {
            SharedPreferences preference = currentContext.getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
            if (preference != null) {
                SharedPreferences.Editor editor = preference.edit();
                editor.putString("app_fallback", prefMap.get(APP_FALLBACK));
                // Android's apply updates the in-memory preferences at once and writes to disk in
                // the background without reporting a result.
                editor.apply();
            }

        } else {
            Log.e(TAG, "Value is null , not update AppFallback");
        }
    }
}
