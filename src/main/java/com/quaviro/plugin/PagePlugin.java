/*
 * Lets page scripts navigate within the app: execute maps an action to handlers that open a URL,
 * close the current page, or read the current page's URL and parameters. Pages are TouchFragment
 * instances managed by the host activity, whose current fragment is the source for getPageParams
 * and getCurrentUri; opening can instead start a new BaseActivity. Parameters travel as plain
 * strings.
 */
package com.quaviro.plugin;

import android.content.Intent;

import com.quaviro.touch.BaseActivity;
import com.quaviro.touch.TouchFragment;

import org.apache.cordova.api.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PagePlugin extends BasePlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        boolean successed = false;

        switch (action) {
            case "loadUrl":
                successed = loadPage(args, callbackContext);
                break;
            case "refresh":
                successed = refresh(args, callbackContext);
                break;
            case "back":
                successed = back(args, callbackContext);
                break;
            case "getPageParams":
                successed = getPageParams(args, callbackContext);
                break;
            case "getCurrentUri":
                successed = getCurrentUri(args, callbackContext);
                break;
        }
        return successed;
    }

    /**
     * 加载页面,参数：url,params,isActivity
     */
    public boolean loadPage(JSONArray args, CallbackContext callbackContext) {
        try {
            JSONObject jsonObject = args.getJSONObject(0);
            String url = jsonObject.optString("url");
            String params = jsonObject.optString("params");
            // isActivity defaults to false, so a call without it pushes a TouchFragment onto the
            // current activity; url and params default to "".
            boolean isActivity = jsonObject.optBoolean("isActivity");

            if (!isActivity) {
                TouchFragment fragment = new TouchFragment();
                fragment.setPageUrl(url);
                fragment.setPageParams(params);
                activity.createFragment(fragment, false);
            } else {
                // The new activity receives url and params as intent extras under the keys "url"
                // and "params".
                Intent intent = new Intent(activity, BaseActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("params", params);
                activity.startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }

        return true;
    }

    /**
     * 获取页面参数
     */
    public boolean getPageParams(JSONArray args, CallbackContext callbackContext) {
        // Reads from the activity's current fragment, so it answers with the params set when that
        // page was loaded.
        String params = activity.getCurrentFragment().getPageParams();
        callbackContext.success(params);
        return true;
    }

    /**
     * 关闭当前页面，需要传递一个参数，表示需要传递给下一个页面的参数
     */
    public boolean back(JSONArray args, CallbackContext callbackContext) {
        // optString gives "" when no argument is passed, so popFragmentStack always receives a
        // non-null string.
        String params = args.optString(0);

        activity.popFragmentStack(params);

        return true;
    }

    public boolean getCurrentUri(JSONArray args, CallbackContext callbackContext) {
        // Answers with the URL stored on the current fragment when it was loaded through loadPage.
        callbackContext.success(this.activity.getCurrentFragment().getPageUrl());
        return true;
    }

    public boolean refresh(JSONArray args, CallbackContext callbackContext) {
        return true;
    }
}
