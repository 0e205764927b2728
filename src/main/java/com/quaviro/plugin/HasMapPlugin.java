/*
 * Exposes a string key-value store backed by Android SharedPreferences to the web layer. execute
 * takes the store name from argument 0, opens that private preferences file into the shared
 * preferences field, then hands all arguments to the handler for the action, so every handler
 * works on whichever store the current call named. Writes go through a fresh editor and commit
 * synchronously; reads answer with JSON arrays or an object.
 */
package com.quaviro.plugin;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HasMapPlugin extends BasePlugin {

    /**
     * Reassigned on every execute call; handlers read it, so they must run only after execute has
     * set it.
     */
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean successed = false;
        // getString throws JSONException when argument 0 is missing, and that exception leaves
        // execute before any handler runs.
        String name = args.getString(0);
        preferences = this.activity.getSharedPreferences(name, Context.MODE_PRIVATE);
        switch (action) {
            case "set":
                successed = setValue(args, callbackContext);
                break;
            case "get":
                successed = getValue(args, callbackContext);
                break;
            case "remove":
                successed = remove(args, callbackContext);
                break;
            case "clear":
                successed = clear(args, callbackContext);
                break;
            case "readKeys":
                successed = readKeys(args, callbackContext);
                break;
            case "readValues":
                successed = readValues(args, callbackContext);
                break;
            case "readAll":
                successed = readAll(args, callbackContext);
                break;
        }
        return successed;
    }

    public boolean setValue(JSONArray args, CallbackContext callbackContext) {
        // Missing key or value arguments become "", so a call with only a store name stores ""
        // under the key "".
        String key = args.optString(1, "");
        String value = args.optString(2, "");
        editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
        callbackContext.success();
        return true;
    }

    public boolean getValue(JSONArray args, CallbackContext callbackContext) {
        // The result array stays index-aligned with the requested keys: with keys ["a","b"] and
        // only "a" stored as "x", the answer is ["x", null].
        JSONArray keys = args.optJSONArray(1);
        JSONArray results = new JSONArray();
        for (int i = 0; i < keys.length(); i++) {
            String key = keys.optString(i, "");
            if (preferences.contains(key)) {
                String value = preferences.getString(key, "");
                results.put(value);
            } else {
                results.put(JSONObject.NULL);
            }
        }
        callbackContext.success(results);
        return true;
    }

    public boolean remove(JSONArray args, CallbackContext callbackContext) {
        JSONArray keys = args.optJSONArray(1);
        // All removals are batched on one editor and applied by a single commit; keys not present
        // are skipped.
        editor = preferences.edit();
        for (int j = 0; j < keys.length(); j++) {
            String key = keys.optString(j);
            if (preferences.contains(key)) {
                editor.remove(key);
            }
        }
        editor.commit();
        callbackContext.success();
        return true;
    }

    public boolean clear(JSONArray args, CallbackContext callbackContext) {
        editor = preferences.edit();
        editor.clear();
        editor.commit();
        callbackContext.success();
        return true;
    }

    public boolean readKeys(JSONArray args, CallbackContext callbackContext) {
        // getAll returns every entry of the named store; key order follows the map's iteration and
        // is not guaranteed.
        Map<String, ?> maps = preferences.getAll();
        Iterator<String> iterator = maps.keySet().iterator();
        JSONArray keys = new JSONArray();
        while (iterator.hasNext()) {
            String k = iterator.next();
            keys.put(k);
        }
        callbackContext.success(keys);
        return true;
    }

    public boolean readValues(JSONArray args, CallbackContext callbackContext) {
        Map<String, ?> maps = preferences.getAll();
        Iterator<String> iterator = maps.keySet().iterator();
        JSONArray values = new JSONArray();
        while (iterator.hasNext()) {
            String k = iterator.next();
            // Each value is looked up again as a string by key, with "" as the default.
            String v = preferences.getString(k, "");
            values.put(v);
        }
        callbackContext.success(values);
        return true;
    }

    public boolean readAll(JSONArray args, CallbackContext callbackContext) {
        Map<String, ?> maps = preferences.getAll();
        Iterator<String> iterator = maps.keySet().iterator();
        // Builds one object mapping each stored key to its string value, e.g. {"a":"x"}.
        JSONObject results = new JSONObject();
        try {
            while (iterator.hasNext()) {
                String k = iterator.next();
                String v = preferences.getString(k, "");
                results.put(k, v);
            }
            callbackContext.success(results);
        } catch (JSONException e) {
            callbackContext.error(e.getMessage());
        }
        return true;
    }

}
