/*
 * Exercises the Page plugin's page stack in a standalone activity: a push opens a new web view on
 * top, back pops it, and refresh reloads the current page. PageHost helpers drive the pushes and
 * back presses, while exec and answer call the plugin from page script. activity.appView,
 * pageStack and root show which page is current and which views remain.
 */
package com.elsavik.plugin;

import static com.elsavik.PageHost.answer;
import static com.elsavik.PageHost.exec;
import static com.elsavik.PageHost.finishLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.elsavik.PageHost;
import com.elsavik.core.BTAloneActivity;

import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagePluginTest {
    private BTAloneActivity activity;

    @Before
    public void start() {
        activity = PageHost.startAlone();
    }

    /**
     * Builds the push JSON: an asset URL, params that record the page name, and a slide type such
     * as up, left or none.
     */
    private CordovaWebView push(String page, String slideType) throws Exception {
        return PageHost.push(activity, "{\"url\":\"file:///android_asset/www/" + page
                + "\",\"params\":{\"from\":\"" + page + "\"},\"slideType\":\"" + slideType + "\"}");
    }

    @Test
    public void pagesArePushedAndPoppedInOrder() throws Exception {
        CordovaWebView first = activity.appView;
        CordovaWebView second = push("two.html", "up");
        assertSame(second, activity.appView);
        assertEquals(View.VISIBLE, second.getVisibility());
        // The pushed page is shown and the one below it is hidden rather than removed.
        assertEquals(View.GONE, first.getVisibility());
        String id = exec(activity.appView, "Page", "getCurrentUri", "[]");
        // The reply's JSON string is unquoted through a one-element array; the URI is the pushed
        // URL with a randomId query added.
        String uri = new JSONArray("[" + answer(activity.appView, id).substring("true, ".length()) + "]").getString(0);
        assertTrue(uri.matches("file:///android_asset/www/two.html\\?randomId=[-0-9a-f]+"));

        CordovaWebView third = push("three.html", "none");
        assertSame(third, activity.appView);
        // back takes a script for the page returned to. After the one-second idle the third page
        // is gone from root, and the second page's last evaluated script sets
        // window.callbackWakeUp.
        exec(third, "Page", "back", "[\"reload()\"]");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(second, activity.appView);
        assertEquals(2, activity.pageStack.size());
        assertTrue(shadowOf(second).getLastEvaluatedJavascript().startsWith("window.callbackWakeUp="));
        assertFalse(activity.root.indexOfChild(third) >= 0);

        // A back key press pops back to the first page and makes it visible again.
        PageHost.back(activity);
        assertSame(first, activity.appView);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(1, activity.pageStack.size());
    }

    @Test
    public void backKeyFromAPageOpenedWithoutSlideReturns() throws Exception {
        CordovaWebView first = activity.appView;
        // A page pushed with slide type none must still be poppable by the back key.
        push("two.html", "none");
        PageHost.back(activity);
        assertSame(first, activity.appView);
    }

    @Test
    public void backOnTheFirstPageEndsTheActivity() throws Exception {
        CordovaWebView page = activity.appView;
        exec(page, "Page", "back", "[\"\"]");
        assertFalse(shadowOf(page).wasDestroyCalled()); // not on the bridge thread
        // Idling the main looper runs the posted work that destroys the only page and finishes the
        // activity, since there is nothing beneath it to pop to.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageParamsRoundTrip() throws Exception {
        CordovaWebView second = push("two.html", "left");
        // getPageParams answers the params object given at push time, unchanged.
        String id = exec(second, "Page", "getPageParams", "[]");
        assertEquals("true, {\"from\":\"two.html\"}", answer(second, id));
    }

    @Test
    public void refreshReloadsWithoutAPageSwitch() throws Exception {
        CordovaWebView second = push("two.html", "left");
        // refresh sets isRefresh once the main looper runs. finishLoad then completes the reload,
        // after which isRefresh clears, the stack keeps two entries and the second page stays
        // current.
        exec(second, "Page", "refresh", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isRefresh);
        finishLoad(second);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(activity.isRefresh);
        assertSame(second, activity.appView);
        assertEquals(2, activity.pageStack.size());
        // The bottom stack entry still holds the first page's view, not the refreshed one.
        assertNotSame(activity.pageStack.firstElement().getWebView(), second);
    }
}
