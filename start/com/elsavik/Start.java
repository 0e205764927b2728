/*
 * Runs one activity of an app inside Robolectric as a JUnit test and prints what came up. System
 * properties pick the activity (BTAloneActivity by default), the start URL and its params; the URL
 * and a params map go into the intent only when a URL is given. For a BTActivity, the page load is
 * completed first. Then the loaded URL, the visibility, the top page's params and any views over
 * the page are printed, followed by every dialog shown and the latest toast.
 */
package com.elsavik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.elsavik.core.BTActivity;

import java.util.HashMap;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts a program with Robolectric as its Android host (see README):
 * -Dstart.activity=class [-Dstart.url=startUrl] [-Dstart.params=key=value,...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent();
        String url = System.getProperty("start.url", "");
        if (!url.isEmpty()) {
            intent.putExtra("startUrl", url);
            HashMap<String, Object> params = new HashMap<>();
            for (String pair : System.getProperty("start.params", "").split(",")) {
                if (pair.contains("=")) {
                    // Each pair is split at the first '=', so "a=1,b=x=y" gives a=1 and b=x=y; a
                    // pair with no '=' is dropped, and values stay strings.
                    params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
            intent.putExtra("extraParams", params);
        }
        // A class that is not an Activity fails here with a ClassCastException from asSubclass.
        Class<? extends Activity> type = Class.forName(System.getProperty("start.activity", "com.elsavik.core.BTAloneActivity")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("started: " + type.getName());
        if (activity instanceof BTActivity) {
            BTActivity bt = (BTActivity) activity;
            PageHost.finishLoad(bt.appView);
            System.out.println("page loaded: " + shadowOf(bt.appView).getLastLoadedUrl());
            System.out.println("page shown: " + (bt.appView.getVisibility() == View.VISIBLE));
            if (bt.pageStack.lastElement().getParams() != null) {
                System.out.println("page params: " + bt.pageStack.lastElement().getParams());
            }
            ViewGroup root = bt.root;
            for (int i = 0; i < root.getChildCount(); i++) {
                if (!(root.getChildAt(i) instanceof CordovaWebView)) {
                    System.out.println("over the page: " + root.getChildAt(i).getClass().getSimpleName());
                }
            }
        }
        // The shown dialogs include ones dismissed since, hence the showing mark.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            String title = dialog instanceof AlertDialog ? " " + shadowOf((AlertDialog) dialog).getTitle() : "";
            System.out.println("dialog: " + dialog.getClass().getSimpleName() + title + (dialog.isShowing() ? " (showing)" : ""));
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
