/*
 * Test helper that plays the WebView engine under Robolectric. It completes page loads through the
 * shadow WebViewClient, calls the Cordova JavaScript bridge as page script would, and reads
 * answers from the last JavaScript evaluated on a view. Bridge calls run on their own thread,
 * while tests idle the main looper explicitly, so work posted to the UI thread runs only when the
 * helper idles it.
 */
package com.elsavik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.security.Permission;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.elsavik.core.BTActivity;
import com.elsavik.core.BTAloneActivity;

import org.apache.cordova.CordovaWebView;
import org.robolectric.Robolectric;

/** Plays the web engine's part for tests: page loads, a page's calls through the bridge, its answers. */
public final class PageHost {
    private static final AtomicInteger ids = new AtomicInteger();
    /**
     * Kept static so every exec reuses one bridge thread, which is recreated if it has died.
     */
    public static HandlerThread bridgeThread;

    /** Starts the standalone app with its start page loaded. */
    public static BTAloneActivity startAlone() {
        BTAloneActivity activity = Robolectric.buildActivity(BTAloneActivity.class).setup().get();
        finishLoad(activity.appView);
        return activity;
    }

    /** Ends the page load as the engine would. */
    public static void finishLoad(WebView view) {
        // Replays the start and finish callbacks for the URL last loaded, then drains the main
        // looper so the activity's reactions run.
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a page through Page.loadUrl, ends its load and its slide in; returns its web view. */
    public static CordovaWebView push(BTActivity activity, String page) throws Exception {
        exec(activity.appView, "Page", "loadUrl", "[" + page + "]");
        shadowOf(Looper.getMainLooper()).idle();
        // Once loadUrl has run on the main thread, the pushed page's view is the top of the
        // activity's page stack.
        CordovaWebView view = activity.pageStack.lastElement().getWebView();
        finishLoad(view);
        // One second of looper time lets the slide-in animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return view;
    }

    /** Presses the back key and lets the page switch end. */
    public static void back(BTActivity activity) {
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Calls cordova.exec from the page on the engine's bridge thread; returns the callback id. */
    public static String exec(CordovaWebView view, String service, String action, String args) throws Exception {
        final CordovaWebView.Bridge bridge = (CordovaWebView.Bridge) shadowOf(view).getJavascriptInterface("_cordovaNative");
        // Each id joins the service name to a global counter, for example Page1, so answers to
        // different calls can be told apart.
        final String id = service + ids.incrementAndGet();
        if (bridgeThread == null || !bridgeThread.isAlive()) {
            bridgeThread = new HandlerThread("JavaBridge");
            bridgeThread.start();
        }
        FutureTask<String> call = new FutureTask<>(() -> bridge.exec(service, action, id, args));
        new Handler(bridgeThread.getLooper()).post(call);
        // Waits up to ten seconds for bridge.exec to return, so the call has been dispatched
        // before the id is handed back. Failures are rethrown, and a timeout throws.
        call.get(10, TimeUnit.SECONDS);
        return id;
    }

    /** Waits for the answer to a call; returns "true, message" or "false, message", or null. */
    public static String answer(WebView view, String id, long timeoutMs) throws InterruptedException {
        String prefix = "cordova.callbackFromNative(\"" + id + "\", ";
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(view).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                // Strips the prefix and the closing parenthesis, which leaves the success flag and
                // the message.
                return js.substring(prefix.length(), js.length() - 1);
            }
            // Polls every 5 ms until the deadline, idling the main looper on each pass so that
            // work posted there runs.
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public static String answer(WebView view, String id) throws InterruptedException {
        return answer(view, id, 5000);
    }

    /** Runs code that ends the process, turning System.exit into an ExitException. */
    public static void expectExit(Runnable code) {
        SecurityManager old = System.getSecurityManager();
        // Every permission check passes except exit, which throws ExitException from inside
        // System.exit.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new ExitException(); }
        });
        try {
            code.run();
            shadowOf(Looper.getMainLooper()).idle();
            // Reached only if neither the code nor the work it posted called System.exit.
            throw new AssertionError("the app did not exit");
        } catch (ExitException expected) {
            // System.exit was called
        } finally {
            System.setSecurityManager(old);
        }
    }

    public static class ExitException extends SecurityException {
    }
}
