/*
 * Checks BaseActivity, which shows each page in a TouchFragment with its own Cordova web view and
 * keeps those fragments on a stack. The setup passes the start page and its params as intent
 * extras, then idles the main looper because fragment work and script runs are posted there. The
 * tests idle again after each step for the same reason. page() looks up the current fragment on
 * every call, so after a push or pop it follows the new top page.
 */
package com.quaviro.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;

import com.elsavik.PageHost;

import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    private BaseActivity activity;

    @Before
    public void start() {
        Intent intent = new Intent().putExtra("url", "file:///android_asset/www/index.html").putExtra("params", "{\"id\":1}");
        activity = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CordovaWebView page() {
        return activity.getCurrentFragment().cordovaView.appView;
    }

    @Test
    public void firstFragmentShowsTheIntentsPage() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(page()).getLastLoadedUrl());
        assertEquals("{\"id\":1}", activity.getCurrentFragment().getPageParams());
        assertTrue(page().isShown());
    }

    @Test
    public void backKeyFiresAndroidBackAndLeavesTheLastPageToTheActivity() {
        // With only the first page shown, the key is not taken (false), which leaves the
        // activity's own back handling in charge. The page is still sent the AndroidBack event
        // once the looper runs.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("initEvent(\"AndroidBack\""));
    }

    @Test
    public void loadErrorShowsItsDescriptionAndEndsTheActivity() {
        shadowOf(page()).getWebViewClient().onReceivedError(page(), -6, "connection refused", "http://127.0.0.1/");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示", shadowOf(dialog).getTitle());
        assertEquals("connection refused", shadowOf(dialog).getMessage());
        // Confirming the dialog is what finishes the activity, once the posted work runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fragmentsArePushedAndPoppedWithTheScriptRunBelow() {
        TouchFragment first = activity.getCurrentFragment();
        TouchFragment second = new TouchFragment();
        second.setPageUrl("file:///android_asset/www/two.html");
        activity.createFragment(second, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(second, activity.getCurrentFragment());
        assertEquals("file:///android_asset/www/two.html", shadowOf(page()).getLastLoadedUrl());
        activity.popFragmentStack("done()");
        // The asserts below show the outcome: only one page is removed, done() runs in the page
        // that comes back, and again() never runs there.
        activity.popFragmentStack("again()"); // before the first pop has run
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, activity.getCurrentFragment());
        assertEquals("done()", shadowOf(first.cordovaView.appView).getLastEvaluatedJavascript());
        assertEquals(1, activity.getFragmentStack().size());

        activity.createFragment(new TouchFragment(), false);
        shadowOf(Looper.getMainLooper()).idle();
        // With two pages, the key is taken (true) and pops the top one instead.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, activity.getCurrentFragment());
        assertEquals(1, activity.getFragmentStack().size());
    }

    @Test
    public void otherVersionsPluginsKeepLinesAndKeyPositionsAndAnswerAMissingFile() throws Exception {
        File file = new File(activity.getFilesDir(), "two.txt");
        // The text is ASCII, so its GBK bytes are the same as its UTF-8 bytes; the check covers
        // the kept line break, not the charset.
        Files.write(file.toPath(), "a\nb".getBytes("GBK"));
        assertEquals("true, \"a\\nb\"", call("com.quaviro.plugin.FilePlugin", "readAsString", "[\"" + file + "\"]"));
        assertEquals("true, null", call("com.quaviro.plugin.FilePlugin", "removeFile", "[\"" + file + "\"]"));
        assertEquals("false, \"file not exist\"", call("com.quaviro.plugin.FilePlugin", "removeFile", "[\"" + file + "\"]"));
        call("com.quaviro.plugin.HasMapPlugin", "set", "[\"s\",\"a\",\"1\"]");
        // Values come back in the order of the keys asked for, with null for the unknown key zz.
        assertEquals("true, [null,\"1\"]", call("com.quaviro.plugin.HasMapPlugin", "get", "[\"s\",[\"zz\",\"a\"]]"));
    }

    private String call(String service, String action, String args) throws Exception {
        // Both steps go to the current page, so the answer is read from the view that ran the
        // call.
        return PageHost.answer(page(), PageHost.exec(page(), service, action, args));
    }

    @Test
    public void screenOrientationIsSet() {
        activity.setScreenOrientation("landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }
}
