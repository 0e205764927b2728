/*
 * Stores string key-value pairs for the web layer in Android SharedPreferences, one private
 * preferences file per id passed as the first argument. Every action reopens that file in execute,
 * so the fields only hold the latest call's handles. set writes one pair, get and remove take
 * arrays of keys, clear empties the file, and readKeys, readValues and readAll dump its contents.
 * Writes go through commit, which is synchronous.
 */
package com.elsavik.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HashMapFilePlugin extends CordovaPlugin {
    SharedPreferences sp;
    SharedPreferences.Editor editor;
    Context cx;
    String TAG = HashMapFilePlugin.class.getSimpleName();

    /**
     * Returns true for every action, including unrecognised ones, which never get a callback.
     */
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        cx = cordova.getActivity();
        String id = args.getString(0);
        // Entries are separated by id: two different ids never see each other's keys.
        sp = cx.getSharedPreferences(id, Context.MODE_PRIVATE);
        if (action.equals("set")) {
            String key = args.getString(1);
            String value = args.getString(2);
            editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
            Log.i(TAG, "key:" + key + ",value:" + value);
            callbackContext.success();
        } else if (action.equals("get")) {
            JSONArray keys = args.getJSONArray(1);
            JSONArray result = new JSONArray();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                // Results line up with the requested keys: with keys ["a","b"] and only "b"
                // stored, the answer is [null, value of b].
                if (sp.contains(key)) {
                    result.put(sp.getString(key, ""));
                } else {
                    result.put(JSONObject.NULL);
                }
            }
            callbackContext.success(result);
        } else if (action.equals("remove")) {
            JSONArray keys = args.getJSONArray(1);
            editor = sp.edit();
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.getString(i);
                // Absent keys are skipped; all removals take effect together through the single
                // commit below.
                if (sp.contains(key)) {
                    editor.remove(key);
                }
            }
            editor.commit();
            callbackContext.success();
        } else if (action.equals("clear")) {
            editor = sp.edit();
            editor.clear();
            editor.commit();
            callbackContext.success();
        } else if (action.equals("readKeys")) {
            Set<String> keys = sp.getAll().keySet();
            Iterator<String> iterator = keys.iterator();
            JSONArray result = new JSONArray();
            while (iterator.hasNext()) {
                result.put(iterator.next());
            }
            callbackContext.success(result);
        } else if (action.equals("readValues")) {
            Set<String> keys = sp.getAll().keySet();
            Iterator<String> iterator = keys.iterator();
            JSONArray result = new JSONArray();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // getString with a "" default assumes every stored value is a string, which holds
                // for everything set writes.
                result.put(sp.getString(key, ""));
            }
            callbackContext.success(result);
        } else if (action.equals("readAll")) {
            Set<String> keys = sp.getAll().keySet();
            Iterator<String> iterator = keys.iterator();
            JSONObject result = new JSONObject();
            while (iterator.hasNext()) {
                String key = iterator.next();
                result.put(key, sp.getString(key, ""));
            }
            callbackContext.success(result);
        }
        return true;
    }
}
