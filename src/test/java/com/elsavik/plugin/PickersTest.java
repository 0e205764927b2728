/*
 * Tests the WheelSelect and DateTimePicker plugins, which answer page script through dialogs. open
 * calls the plugin and idles the main looper so the dialog is shown, and press clicks a dialog
 * button and reads the answer. find and wheels walk the dialog's view tree for WheelView or
 * DatePicker widgets. drag feeds slow touch events so a wheel scrolls by a set number of rows.
 */
package com.elsavik.plugin;

import static com.elsavik.PageHost.answer;
import static com.elsavik.PageHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.elsavik.PageHost;
import com.elsavik.core.BTAloneActivity;
import com.elsavik.plugin.wheel.WheelView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private BTAloneActivity activity;
    private CordovaWebView page;

    @Before
    public void start() {
        activity = PageHost.startAlone();
        page = activity.appView;
    }

    /**
     * Callback id of the last open, which press reads its answer from, so open must run before
     * press.
     */
    private String lastId;

    private Dialog open(String service, String action, String args) throws Exception {
        lastId = exec(page, service, action, args);
        // The dialog appears only after the main looper runs, so the looper is idled before the
        // latest dialog is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private String press(Dialog dialog, int button) throws Exception {
        ((AlertDialog) dialog).getButton(button).performClick();
        // The negative-button cases expect null here, meaning no answer arrives for a cancel.
        return answer(page, lastId, 500);
    }

    /**
     * Depth-first search that collects every view of the given type; the children of a matching
     * group are not searched.
     */
    private static List<View> find(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static List<WheelView> wheels(Dialog dialog) {
        List<WheelView> wheels = new ArrayList<>();
        for (View view : find(dialog.getWindow().getDecorView(), WheelView.class, new ArrayList<>())) {
            wheels.add((WheelView) view);
        }
        return wheels;
    }

    /** Drags the wheel by a number of rows, slowly, as a finger does. */
    private static void drag(WheelView wheel, int visibleRows, float rows) {
        // Row height is the wheel height divided by the visible row count; rows may be fractional,
        // and negative to drag upward.
        float row = wheel.getHeight() / (float) visibleRows;
        long t = SystemClock.uptimeMillis();
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() / 2f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves 500 ms apart cover the distance in quarters, so the release comes at low
        // speed.
        for (int i = 1; i <= 4; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x, y + rows * row * i / 4, 0));
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, x, y + rows * row, 0));
        // The idle lets the settling scroll finish before the current item is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void oneSelectOpensAtTheKeyAndAnswersTheDraggedOption() throws Exception {
        String options = "[{\"key\":\"a\",\"value\":\"Alpha\"},{\"key\":\"b\",\"value\":\"abcdefghijklmnopqrst\"},{\"key\":\"c\",\"value\":\"C\"}]";
        Dialog dialog = open("WheelSelect", "oneSelect", "[" + options + ",\"b\",\"Pick\",{\"sureBtn\":\"OK\",\"cancelBtn\":\"No\"}]");
        WheelView wheel = wheels(dialog).get(0);
        // Opening at key b puts the wheel on index 1.
        assertEquals(1, wheel.getCurrentItem());
        // Dragging up 1.2 rows with four visible rows moves one row forward, from b to c.
        drag(wheel, 4, -1.2f);
        assertEquals(2, wheel.getCurrentItem());
        // The positive button answers the selected option's key and value.
        assertEquals("true, {\"key\":\"c\",\"value\":\"C\"}", press(dialog, AlertDialog.BUTTON_POSITIVE));

        dialog = open("WheelSelect", "oneSelect", "[" + options + ",\"b\",\"Pick\",{\"sureBtn\":\"OK\",\"cancelBtn\":\"No\"}]");
        // The negative button gives no answer.
        assertNull(press(dialog, AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void wheelDateRangesTheDaysByMonthAndLeapYear() throws Exception {
        Dialog dialog = open("WheelSelect", "date", "[{\"year\":2024,\"month\":0,\"day\":31},\"yyyy-mm-dd\",{\"minYear\":2000,\"maxYear\":2030}]");
        List<WheelView> wheels = wheels(dialog);
        // Month index 1 is February; with day 31 in a leap year, the day wheel drops to index 28,
        // the 29th.
        wheels.get(1).setCurrentItem(1);
        assertEquals(28, wheels.get(2).getCurrentItem());
        // Year index 23 counted from minYear 2000 is 2023, which is not a leap year, so the day
        // falls to 28 once the change is processed.
        wheels.get(0).setCurrentItem(23);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The month is answered as a string counting from 1, while year and day are numbers; full
        // joins them with dashes and no zero padding.
        assertEquals("true, {\"year\":2023,\"month\":\"2\",\"day\":28,\"full\":\"2023-2-28\"}", press(dialog, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void wheelTimeHasCyclicMinutesAndStartsAtEachDefault() throws Exception {
        Dialog dialog = open("WheelSelect", "time", "[{\"hour\":9,\"minute\":0},\"hh:mm\"]");
        // Dragging the minute wheel down 1.2 rows from 0 wraps it to 59, so minutes are cyclic.
        drag(wheels(dialog).get(1), 5, 1.2f);
        assertEquals("true, {\"hour\":9,\"minute\":59,\"full\":\"9:59\"}", press(dialog, AlertDialog.BUTTON_POSITIVE));
        // A second dialog opens at its own defaults, not at the previous choice.
        dialog = open("WheelSelect", "time", "[{\"hour\":0,\"minute\":0},\"hh:mm\"]");
        assertEquals("true, {\"hour\":0,\"minute\":0,\"full\":\"0:0\"}", press(dialog, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void platformDatePickerHidesWhatTheFormatLeavesOut() throws Exception {
        Dialog dialog = open("DateTimePicker", "date", "[{\"year\":2024,\"month\":3,\"day\":5},\"yyyy-mm\"]");
        DatePicker picker = (DatePicker) find(dialog.getWindow().getDecorView(), DatePicker.class, new ArrayList<>()).get(0);
        // The child indexes assume the spinner order of the zh-rCN locale set on this test, with
        // the month second and the day third.
        ViewGroup spinners = (ViewGroup) ((ViewGroup) picker.getChildAt(0)).getChildAt(0);
        assertEquals(View.VISIBLE, spinners.getChildAt(1).getVisibility());
        // The yyyy-mm format leaves out the day, so the day spinner is hidden while the month
        // stays visible.
        assertEquals(View.GONE, spinners.getChildAt(2).getVisibility());
        // Here the month is answered as a number, and the hidden day keeps its default.
        assertEquals("true, {\"year\":2024,\"month\":3,\"day\":5,\"full\":\"2024-3-5\"}", press(dialog, AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void platformTimePickerAnswersTheTime() throws Exception {
        Dialog dialog = open("DateTimePicker", "time", "[{\"hour\":7,\"minute\":30},\"hh-mm\",true]");
        // full uses the dash separator taken from the hh-mm format.
        assertEquals("true, {\"hour\":7,\"minute\":30,\"full\":\"7-30\"}", press(dialog, AlertDialog.BUTTON_POSITIVE));
    }
}
