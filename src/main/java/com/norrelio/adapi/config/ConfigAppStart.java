/*
 * Turns the app-start entries of a user preference array into one JSON string kept under
 * app.start, checks it, and saves or exports it through the private "adapi_servlet" shared
 * preferences under the key "app_start". An incoming array may carry app.start directly, its
 * fields as separate app.start.* keys, or content.bootFromServer and content.serverUrl;
 * resolveAlias folds these into the single app.start entry and then drops the alias keys.
 * fetchUserPrefToMap narrows an array to those keys before each step. apply reads only a literal
 * app.start entry, so input that uses aliases must pass through filterInvalid first to be saved.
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

public class ConfigAppStart {
    private final String TAG = "ConfigAppStart";
	private Context currentContext;
	/**
	 * Holds the same value as APP_START but is public.
	 */
	public static final String USER_PREF_PREFIX = "app.start";
    private static final String APP_START = "app.start";
	/**
	 * Keys that each carry one field of the app.start object; resolveAppStartAlias uses the third
	 * dot-separated part of the key as the field name.
	 */
	private static final List<String> ALIAS_KEY_APP_PREFIX_LIST = new ArrayList<String>() {{
        add(APP_START+".packageName");
        add(APP_START+".className");
        add(APP_START+".action");
        add(APP_START+".uri");
        add(APP_START+".type");
        add(APP_START+".extras");
    }};
    /**
     * Keys that describe booting from a server URL; resolveContentAlias turns them into a fixed
     * launch object.
     */
    private static final List<String> ALIAS_KEY_CONTENT_PREFIX_LIST = new ArrayList<String>() {{
        add("content.bootFromServer");
        add("content.serverUrl");
    }};


	private ConfigAppStart(Context context) {
	    currentContext = context;
	}

    /**
     * Gathers the app.start.* keys into a JSON object string, or returns null when none is
     * present. Example: app.start.packageName=X and app.start.action=Y split on dots into the
     * field names packageName and action, giving {"packageName":"X","action":"Y"}. Values stay
     * strings, so extras is stored as text, not as a nested object.
     */
    private String resolveAppStartAlias(Map<String, String> prefMap){
        String retJsonString = null;
        JSONObject appStartObj = new JSONObject();
        Set<String> prefKeys = prefMap.keySet();
        if(!Collections.disjoint(prefKeys,ALIAS_KEY_APP_PREFIX_LIST)) {
            Iterator<Map.Entry<String, String>> iterator = prefMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                if(ALIAS_KEY_APP_PREFIX_LIST.contains(key)){
                    try {
                        appStartObj.put(key.split("\\.")[2], entry.getValue());
                    } catch (JSONException e) {
                        Log.e(TAG, "Resolve user preference failed : " + key);
                    }
                }
            }
            retJsonString = appStartObj.toString();
            Log.d(TAG, "appobj:"+retJsonString);
        }
        return retJsonString;
    }
    /**
     * Returns null when neither content key is present. Otherwise bootFromServer is read with
     * Boolean.parseBoolean, so only "true" in any letter case turns it on. The object then names a
     * fixed player activity, the VIEW action and serverUrl as its uri, with an empty uri if
     * serverUrl is absent. With boot off the result is "{}", which is not null, so it still
     * becomes the app.start value.
     */
    private String resolveContentAlias(Map<String, String> prefMap){
        String retJsonString = null;
        Set<String> prefKeys = prefMap.keySet();
        if(!Collections.disjoint(prefKeys,ALIAS_KEY_CONTENT_PREFIX_LIST)) {
            JSONObject appStartObj = new JSONObject();
            boolean runServerSmil = false;
            String serverSmilUri = "";
            Iterator<Map.Entry<String, String>> iterator = prefMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                if("content.bootFromServer".equals(key)){
                    runServerSmil = Boolean.parseBoolean(entry.getValue());
                }else if("content.serverUrl".equals(key)){
                    serverSmilUri = entry.getValue();
                }
            }
            if(runServerSmil){
                try {
                    appStartObj.put("packageName","com.norrelio.player");
                    appStartObj.put("className","com.norrelio.player.SmilActivity");
                    appStartObj.put("action","android.intent.action.VIEW");
                    appStartObj.put("uri",serverSmilUri);
                } catch (JSONException e) {
                    Log.e(TAG, "Generate server smil app start failed");
                }
            }
            retJsonString = appStartObj.toString();
        }

        return retJsonString;
    }

    /**
     * Builds a map holding at most one entry, app.start, chosen in this order of priority: an
     * explicit app.start value, then the app.start.* fields, then the content keys. Once one
     * source gives a value, the later ones are ignored. Returns null only for null input, and an
     * empty map if no source gives a value.
     */
    private Map<String, String> resolveAliasToMap(Map<String, String> prefMap){
        Map<String,String> retMap = null;
        if(prefMap==null){
            return retMap;
        }
        retMap = new HashMap<>();
        if(prefMap.get(APP_START)!=null){
            retMap.put(APP_START, prefMap.get(APP_START));
        }else if(resolveAppStartAlias(prefMap)!=null){
            retMap.put(APP_START, resolveAppStartAlias(prefMap));
        }else if(resolveContentAlias(prefMap)!=null){
            retMap.put(APP_START,resolveContentAlias(prefMap));
        }
        return retMap;

    }

    /**
     * Writes the resolved app.start into the array, then removes each filtered key that was not
     * resolved, which drops the alias keys. Example: app.start.uri=U plus an unrelated key K gives
     * app.start={"uri":"U"} and removes app.start.uri. K is left untouched, since it never entered
     * the filtered map. An array with none of the relevant keys comes back as passed in.
     */
    private JSONArray resolveAlias(JSONArray origPref){
        Map<String, String> unResolvedMap = fetchUserPrefToMap(origPref);
        if(unResolvedMap==null){
            return origPref;
        }
        Map<String, String> resolvedMap = resolveAliasToMap(unResolvedMap);
        if(resolvedMap!=null){
            Iterator<String> keyIterator = resolvedMap.keySet().iterator();
            while(keyIterator.hasNext()){
                String key = keyIterator.next();
                origPref = JSONUtil.putUserPrefValue(origPref,key,resolvedMap.get(key));
            }
            keyIterator = unResolvedMap.keySet().iterator();
            while(keyIterator.hasNext()){
                String key = keyIterator.next();
                if(!resolvedMap.keySet().contains(key)){
                    origPref = JSONUtil.removeUserPref(origPref,key);
                }
            }
        }
        return origPref;
    }
	/**
	 * Returns the map JSONUtil builds from the array, cut down to app.start and the alias keys.
	 * Returns null when the conversion gives null or nothing relevant remains. Entries are removed
	 * through the iterator so the loop can delete while it walks the map.
	 */
	private Map<String, String> fetchUserPrefToMap(JSONArray origPref){
        Map<String,String> prefMap = JSONUtil.convertJSONArrayToMap(origPref);
	    if(prefMap!=null){
            Iterator<Map.Entry<String, String>> iterator = prefMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                String key = entry.getKey();
                if(!APP_START.equals(key)&&
                        !(ALIAS_KEY_APP_PREFIX_LIST.contains(key))&&
                        !(ALIAS_KEY_CONTENT_PREFIX_LIST.contains(key))){
                    iterator.remove();
                }
            }
            if(prefMap.size()<=0){
                prefMap = null;
            }
        }
        return prefMap;
    }

    /**
     * Reads the stored app-start string and falls back to "{}" when nothing has been saved; apply
     * writes the same file and key.
     */
    private String loadSavedAppStart() {
        String appStart = null;  // stays null if the preferences can't be opened
        // open shared preferences
        SharedPreferences preference = currentContext
                .getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (preference != null) {
            appStart = preference.getString("app_start", "{}");
        } else {
            Log.e(TAG, "Shared preferences open failed");
        }

        return appStart;
    }

    public static ConfigAppStart newInstance(Context context){
	    return new ConfigAppStart(context);
    }

    /**
     *
     * @param origPref the user preferences to check
     * @return the origPref without invalid preferences
     */
    public synchronized JSONArray filterInvalid(JSONArray origPref){
        // After alias resolution, an app.start value that JSONUtil does not accept as JSON is
        // overwritten with "{}" rather than removed. An array without relevant keys passes through
        // unchanged.
        JSONArray array = resolveAlias(origPref);
        Map<String,String> prefMap = fetchUserPrefToMap(array);
        if(prefMap!=null){
            String appStartString = prefMap.get(APP_START);
            if(!JSONUtil.isValidJSONString(appStartString)){
                Log.d(TAG, "Invalid json data:"+appStartString);
                array = JSONUtil.putUserPrefValue(array,APP_START,"{}");
            }
        }
        return array;
    }

    /**
     * Returns a one-element array {"name":"app.start","value":<saved string>}; the saved value
     * goes in as a string and is not parsed into an object.
     */
    public synchronized JSONArray exportAsJSONArray() {
        JSONArray array = new JSONArray();
        try {
            JSONObject outPref = new JSONObject("{}");
            outPref.put("name", APP_START).put("value",loadSavedAppStart());
            array.put(outPref);
        } catch (JSONException e) {
            Log.e(TAG, "'export preference to JSONArray failed; value : "+ loadSavedAppStart());
        }

        return array;
    }

    /**
     * Resolves aliases the same way filterInvalid does, then compares the saved and new objects
     * with JSONUtil.compareUserPref. Returns false when there are no relevant keys or nothing
     * resolves. It also returns false when either string fails to parse as a JSON object, because
     * the JSONException is caught here.
     */
    public synchronized boolean isDifferent(JSONArray userPrefs) {
        boolean isDifferent = false;
        try {
            Map<String,String> prefMap = fetchUserPrefToMap(userPrefs);
            if(prefMap!= null){
                Map<String,String> resolvedMap = resolveAliasToMap(prefMap);
                if(resolvedMap!=null&&resolvedMap.get(APP_START)!=null){
                    JSONObject savedAppStartObj = new JSONObject(loadSavedAppStart());
                    JSONObject newAppStartObj = new JSONObject(resolvedMap.get(APP_START));
                    if(!JSONUtil.compareUserPref(savedAppStartObj,newAppStartObj)){
                        isDifferent = true;
                    }else{
                        isDifferent = false;
                    }
                }

            }
        } catch (JSONException e) {
        }
        return isDifferent;
    }

    /**
     * Always returns true, whatever preferences are passed.
     */
    public synchronized boolean needRestart(JSONArray userPrefs) {
        return true;
    }

    /**
     * Stores the literal app.start value as given and does no alias resolution or JSON check of
     * its own. An array that carries only alias keys is logged and left unsaved.
     */
    public synchronized void apply(JSONArray userPrefs) {
        Map<String,String> prefMap = fetchUserPrefToMap(userPrefs);
        if(prefMap==null||prefMap.get(APP_START)==null){
            Log.e(TAG, "Value is null , not update AppStart");
            return;
        }

        // open shared preferences
        SharedPreferences preference = currentContext
                .getSharedPreferences("adapi_servlet", Context.MODE_PRIVATE);
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putString("app_start", prefMap.get(APP_START));
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so no write result is reported here.
            editor.apply();
        }

    }

}
