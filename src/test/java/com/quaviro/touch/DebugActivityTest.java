/*
 * Checks DebugActivity, which shows a page under a draggable DragView button; a tap on the button
 * opens a menu for refresh, demo, address input and scan. The setup finishes the first page load
 * and finds the button among root's children. touch sends raw events to the button, and choose
 * taps it, clicks a menu item through the popup's listener and idles the main looper so the item's
 * posted work has run. The tests cover dragging against tapping, the refresh flag, going back
 * after a menu load, scanning with and without the camera permission, and the address dialog.
 */
package com.quaviro.touch;

import static com.elsavik.PageHost.answer;
import static com.elsavik.PageHost.back;
import static com.elsavik.PageHost.exec;
import static com.elsavik.PageHost.finishLoad;
import static com.elsavik.PageHost.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.elsavik.core.DragView;
import com.elsavik.plugin.scanner.BTCaptureActivity;
import com.elsavik.plugin.scanner.ScannerPluginTest;

import java.time.Duration;

import org.apache.cordova.CordovaWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
    private static final String START = "file:///android_asset/www/index.html";
    private DebugActivity activity;
    private DragView button;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        finishLoad(activity.appView);
        for (int i = 0; i < activity.root.getChildCount(); i++) {
            // If more than one child is a DragView, the last one found is kept.
            if (activity.root.getChildAt(i) instanceof DragView) {
                button = (DragView) activity.root.getChildAt(i);
            }
        }
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now; x and y are relative to the button.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void choose(int item) {
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A down and an up at the same point make a tap, which opens the menu; the drag test moves
        // in between, and no menu appears there.
        touch(MotionEvent.ACTION_UP, 5, 5);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsThePageUnderADraggableButton() {
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(START, shadowOf(activity.appView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.appView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        float x = button.getX();
        touch(MotionEvent.ACTION_DOWN, 5, 5);
        // A move of 100 by 200 from the down point drags the button: its x changes and no popup
        // menu is shown.
        touch(MotionEvent.ACTION_MOVE, 105, 205);
        touch(MotionEvent.ACTION_UP, 105, 205);
        assertNotEquals(x, button.getX(), 0.1);
        assertEquals(null, ShadowPopupMenu.getLatestPopupMenu());
    }

    @Test
    public void demoAndRefreshItems() {
        choose(DebugActivity.MENU_REFRESH);
        assertTrue(activity.isRefresh);
        finishLoad(activity.appView);
        // The flag lasts until the next page load completes.
        assertFalse(activity.isRefresh);
        choose(DebugActivity.MENU_DEMO);
        // Demo leaves a single page on the stack and loads the start page again.
        assertEquals(1, activity.pageStack.size());
        assertEquals(START, shadowOf(activity.appView).getLastLoadedUrl());
    }

    private void input(String url) {
        choose(DebugActivity.MENU_INPUT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(url);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void backAfterAMenuLoadLeavesTheShownPageOrExits() throws Exception {
        CordovaWebView first = activity.appView;
        input("http://127.0.0.1:8080/one");
        // The menu load went into the first page's view, whose Page plugin now reports the
        // address; slashes arrive escaped as \/.
        assertEquals("true, \"http:\\/\\/127.0.0.1:8080\\/one\"", answer(first, exec(first, "Page", "getCurrentUri", "[]")));
        back(activity);
        // With one page, back shows the exit prompt and keeps the same view instead of leaving.
        assertEquals("再按一次就退出应用!", ShadowToast.getTextOfLatestToast());
        assertSame(first, activity.appView);

        push(activity, "{\"url\":\"two.html\",\"slideType\":\"up\"}");
        input("http://127.0.0.1:8080/two");
        // The address loaded into the pushed page without adding another one, so one back returns
        // to the first page.
        assertEquals(2, activity.pageStack.size());
        back(activity);
        assertEquals(1, activity.pageStack.size());
        assertSame(first, activity.appView);
    }

    @Test
    public void scannedAddressIsLoaded() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        choose(DebugActivity.MENU_SCAN);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BTCaptureActivity.class.getName(), request.getComponent().getClassName());
        // The result comes from a real decode of a QR code that holds the address.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, ScannerPluginTest.capture(request, "http://127.0.0.1/app"));
        assertEquals("http://127.0.0.1/app", shadowOf(activity.appView).getLastLoadedUrl());
        // A failed-decode result (result_type 2) is reported with a toast.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("result_type", 2));
        assertEquals("解析二维码失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanWithoutCameraPermissionIsRefused() {
        choose(DebugActivity.MENU_SCAN);
        // Without the grant, a toast reports the refusal.
        assertEquals("用户拒绝授权", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inputAddressLoadsHttpAndRemembersIt() {
        choose(DebugActivity.MENU_INPUT);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        assertEquals("", input.getText().toString());
        input.setText("http://127.0.0.1:8080/");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8080/", shadowOf(activity.appView).getLastLoadedUrl());

        choose(DebugActivity.MENU_INPUT);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        input = (EditText) shadowOf(dialog).getView();
        // The dialog opens with the last address that was loaded.
        assertEquals("http://127.0.0.1:8080/", input.getText().toString());
        input.setText("ftp://nowhere");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-http address is not loaded, so the last loaded URL stays the earlier one.
        assertEquals("http://127.0.0.1:8080/", shadowOf(activity.appView).getLastLoadedUrl());
    }
}
