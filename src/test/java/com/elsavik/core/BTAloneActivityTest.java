/*
 * Robolectric tests that drive BTAloneActivity the way a user and its pages would. PageHost plays
 * the engine by finishing loads and calling the bridge. Each test advances the main looper itself,
 * so splash timers, back-press windows and page slides move only when a test idles it.
 */
package com.elsavik.core;

import static com.elsavik.PageHost.answer;
import static com.elsavik.PageHost.exec;
import static com.elsavik.PageHost.finishLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;

import com.elsavik.PageHost;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CordovaWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BTAloneActivityTest {

    private BTAloneActivity start() {
        return PageHost.startAlone();
    }

    @Test
    public void startShowsSplashThenTheConfigStartPage() {
        BTAloneActivity activity = start();
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.appView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.appView.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Three seconds of looper time are expected to close the splash and clear splashDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(activity.splashDialog);
    }

    @Test
    public void startUrlExtraWithParamsIsKeptOnThePage() throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("user", "ann");
        // extraParams is passed as a serializable HashMap, and its entries must show up in the top
        // page's params.
        Intent intent = new Intent().putExtra("startUrl", "file:///android_asset/www/other.html").putExtra("extraParams", params);
        BTAloneActivity activity = Robolectric.buildActivity(BTAloneActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/www/other.html", shadowOf(activity.appView).getLastLoadedUrl());
        assertEquals("ann", activity.pageStack.lastElement().getParams().getString("user"));
    }

    @Test
    public void loadErrorHidesThePageAndItsButtonEndsTheApp() {
        BTAloneActivity activity = start();
        // An error with code -6 must hide the page. The -2 case below must leave it shown.
        shadowOf(activity.appView).getWebViewClient().onReceivedError(activity.appView, -6, "refused", "http://x/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.appView.getVisibility());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Application Error", shadowOf(dialog).getTitle());
        // The dialog's positive button must both finish the activity and call System.exit, which
        // expectExit turns into an exception.
        PageHost.expectExit(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledLoadKeepsThePage() {
        BTAloneActivity activity = start();
        // This is the same call with code -2, and the page must stay visible.
        shadowOf(activity.appView).getWebViewClient().onReceivedError(activity.appView, -2, "host lookup", "http://x/");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.appView.getVisibility());
    }

    @Test
    public void backOnTheOnlyPageAsksTwiceWithinThreeSeconds() {
        BTAloneActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // The toast text asks the user to press once more to exit the app.
        assertEquals("再按一次就退出应用!", ShadowToast.getTextOfLatestToast());
        // Three seconds let the first press expire, so the next press only shows the toast again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowToast.reset();
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次就退出应用!", ShadowToast.getTextOfLatestToast());
        // A second press inside the window exits the app.
        PageHost.expectExit(() -> activity.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheActivityItsPagesAndThePageShown() throws Exception {
        ActivityController<BTAloneActivity> controller = Robolectric.buildActivity(BTAloneActivity.class).setup();
        BTAloneActivity activity = controller.get();
        finishLoad(activity.appView);
        CordovaWebView second = PageHost.push(activity, "{\"url\":\"two.html\"}");
        // The orientation request made from the second page must land on the activity.
        exec(second, "Rotation", "setRotation", "[\"landscape\"]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        Configuration land = new Configuration(activity.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height in dp are swapped to mimic the rotated screen.
        land.screenWidthDp = activity.getResources().getConfiguration().screenHeightDp;
        land.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        // Robolectric recreates the activity unless it declares that it handles the change, so
        // assertSame shows the activity was kept.
        controller.configurationChange(land);
        assertSame(activity, controller.get());
        assertEquals(2, activity.pageStack.size());
        // appView must still point at the pushed page's web view, not at the start page.
        assertSame(second, activity.appView);
        assertEquals(View.VISIBLE, second.getVisibility());
    }

    @Test
    public void unknownCallsAnswerErrors() throws Exception {
        BTAloneActivity activity = start();
        String id = exec(activity.appView, "Nothing", "run", "[]");
        // An unknown service must answer with a failure whose message starts with Class not found.
        assertTrue(answer(activity.appView, id).startsWith("false, \"Class not found"));
    }

    @Test
    public void fileChooserResultReachesThePage() {
        BTAloneActivity activity = start();
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> page = chosen::set;
        shadowOf(activity.appView).getWebChromeClient().onShowFileChooser(activity.appView, page, null);
        // The chooser must start an activity for result. Replaying that result with a content URI
        // must deliver the URI to the page callback as the first element.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/1");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(file));
        assertNotNull(chosen.get());
        assertEquals(file, chosen.get()[0]);
    }
}
