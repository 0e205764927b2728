/*
 * Shows native wheel pickers for Cordova JavaScript. execute reads the arguments for "oneSelect",
 * "date" or "time" on the calling thread and then builds an AlertDialog on the UI thread. Each
 * wheel's change listener copies its position into a field. The dialog's positive button turns
 * those fields into a JSONObject for the stored callbackContext; the negative button sends
 * nothing. Fields such as currentIndex, minYear and the selected values outlive a call, so
 * showDate and showTime load them from the given defaults before the dialog opens. A newer execute
 * replaces the callback that an already open dialog will answer.
 */
package com.elsavik.plugin.wheel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elsavik.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WheelSelectPlugin extends CordovaPlugin {
    private static String TAG = "WheelSelectPlugin";
    /**
     * Not reset per call. If no option key matches, the wheel opens at the index left by the
     * previous call, or 0 on first use or when that index is past the end of the list.
     */
    private int currentIndex;
    private Activity activity;
    private CallbackContext callbackContext;

    /**
     * date
     * **/
    private String[] months = new String[12];
    /**
     * First year of the range; year wheel indexes and selectedYear are offsets from it, e.g.
     * minYear 2000 and index 24 mean 2024.
     */
    private int minYear;
    private int selectedYear;
    /**
     * Zero-based month wheel index, not the month number.
     */
    private int selectedMonth;
    /**
     * One-based day of month: the day wheel's index plus one.
     */
    private int selectedDay;
    /**
     * time
     * **/
    private int selectedHour;
    private int selectedMin;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        this.activity = this.cordova.getActivity();
        if (action.equals("oneSelect")) {
            // Arguments are read before the UI-thread hop, so a missing one throws JSONException
            // out of execute instead of being logged.
            final JSONArray options = data.getJSONArray(0);
            final String chooseKey = data.getString(1);
            final String title = data.getString(2);
            final JSONObject buttons = data.getJSONObject(3);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showOneWheel(options, chooseKey, title, buttons);
                    } catch (JSONException e) {
                        // Only logged; the JavaScript caller gets no answer when a key such as
                        // "sureBtn" or "key" is missing.
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } else if (action.equals("date")) {
            final JSONObject defaultValue = data.getJSONObject(0);
            final String format = data.getString(1);
            final JSONObject showRang = data.getJSONObject(2);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showDate(defaultValue, format, showRang);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        } else if (action.equals("time")) {
            final JSONObject defaultValue = data.getJSONObject(0);
            final String format = data.getString(1);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showTime(defaultValue, format);
                }
            });
        }
        // True for every action, unknown ones included.
        return true;
    }


    /**
     * onewheel
     * ***/
    private void showOneWheel(
            final JSONArray data,
            final String selectedKey,
            final String title,
            final JSONObject buttons
    ) throws JSONException {
        WheelView oneWheel = new WheelView(activity);
        oneWheel.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Keeps the row to return in step with the wheel; the positive button reads it.
                currentIndex = newValue;
            }
        });

        WheelViewAdapter oneWheelAdapter = new OneWheelAdapter(activity, data);
        oneWheel.setViewAdapter(oneWheelAdapter);
        // Lists with more than four options show six rows, others four; e.g. 5 options give 6
        // rows.
        int visibleItems = data.length() > 4 ? 6 : 4;
        oneWheel.setVisibleItems(visibleItems);
        // 默认JSONArray中json对象的key值
        for (int i = 0; i < data.length(); i++) {
            // The loop has no break, so with duplicate keys the last match wins.
            if (selectedKey.equals(data.getJSONObject(i).getString("key"))) {
                currentIndex = i;
            }
        }
        if (currentIndex >= data.length()) {
            // the index left by a longer list is past this one's end
            currentIndex = 0;
        }
        oneWheel.setCurrentItem(currentIndex);

        AlertDialog.Builder oneWheelBuilder = new AlertDialog.Builder(activity);
        oneWheelBuilder.setTitle(title);
        oneWheelBuilder.setView(oneWheel);
        oneWheelBuilder.setPositiveButton(
                buttons.getString("sureBtn"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Returns the whole option object with its full "value", though the
                            // wheel shows at most 15 characters of it.
                            JSONObject option = data.getJSONObject(currentIndex);
                            callbackContext.success(option);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        oneWheelBuilder.setNegativeButton(
                buttons.getString("cancelBtn"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
        );
        oneWheelBuilder.create();
        oneWheelBuilder.show();
    }


    /**
     * time
     * ***/
    private void showTime(final JSONObject defaultValue, final String format) {
        WheelView hours = new WheelView(activity);
        // The range starts at 0, so a wheel index equals the hour and the listener can store it as
        // is.
        NumericWheelAdapter hAdapter = new NumericWheelAdapter(activity, 0, 23);
        hours.setViewAdapter(hAdapter);
        hours.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedHour = newValue;
            }
        });

        WheelView mins = new WheelView(activity);
        // Minutes 0 to 59 shown with the "%02d" pattern, e.g. 5 as "05"; indexes again equal
        // values.
        NumericWheelAdapter mAdapter = new NumericWheelAdapter(activity, 0, 59, "%02d");
        mins.setViewAdapter(mAdapter);
        mins.setCyclic(true);
        mins.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                selectedMin = newValue;
            }
        });

        // 200 px wide, WRAP_CONTENT height.
        hours.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        mins.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout allLayout = new LinearLayout(activity);
        allLayout.setGravity(Gravity.CENTER);
        allLayout.addView(hours);
        allLayout.addView(mins);

        try {
            // Set here too: a wheel already at the default fires no change event
            selectedHour = defaultValue.getInt("hour");
            selectedMin = defaultValue.getInt("minute");
            hours.setCurrentItem(selectedHour);
            mins.setCurrentItem(selectedMin);
        } catch (JSONException e1) {
            // A missing "hour" or "minute" is only printed; the dialog still opens.
            e1.printStackTrace();
        }

        AlertDialog.Builder timeBuilder = new AlertDialog.Builder(activity);
        timeBuilder.setView(allLayout);
        timeBuilder.setTitle("时间选择");
        timeBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject res = new JSONObject();
                try {
                    res.put("hour", selectedHour);
                    res.put("minute", selectedMin);
                    // Compared ignoring case; any other format leaves "full" out. Numbers are not
                    // padded: hour 9 and minute 5 give "9:5".
                    if (format.equalsIgnoreCase("hh:mm")) {
                        res.put("full", selectedHour+":"+selectedMin);
                    } else if (format.equalsIgnoreCase("hh-mm")) {
                        res.put("full", selectedHour+"-"+selectedMin);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(res);
            }
        });
        timeBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        timeBuilder.show();
    }



    /**
     * date
     * ***/
    private void showDate(final JSONObject defaultValue, final String format, final JSONObject showRang) throws JSONException {
        for (int i = 0; i < months.length; i++) {
            months[i] = String.valueOf(i + 1);
        }
        this.minYear = showRang.getInt("minYear");
        int maxYear = showRang.getInt("maxYear");

        // Used directly as the month wheel index, so it is read zero-based: 0 selects the label
        // "1".
        final int curMonth = defaultValue.getInt("month");
        final int curYear = defaultValue.getInt("year");
        final int curDay = defaultValue.getInt("day");

        // Stored as an offset: year 2024 with minYear 2000 gives 24.
        this.selectedYear = curYear - this.minYear;
        this.selectedMonth = curMonth;
        this.selectedDay = curDay;

        final WheelView month  = new WheelView(activity);
        final WheelView year  = new WheelView(activity);
        final WheelView day = new WheelView(activity);

        year.setLayoutParams(new ViewGroup.LayoutParams(260, ViewGroup.LayoutParams.WRAP_CONTENT));
        month.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));
        day.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT));

        // curMonth is the row this adapter colours.
        DateArrayAdapter adapter = new DateArrayAdapter(activity, months, curMonth);
        month.setViewAdapter(adapter);
        month.setCurrentItem(curMonth);
        month.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The day count depends on both month and year, so a change in either rebuilds the
                // day wheel.
                updateDays(year, month, day);
                selectedMonth = newValue;
            }
        });

        // Rows run from minYear to maxYear; the default year's row, index curYear - minYear, is
        // coloured.
        DateNumericAdapter yAdapter = new DateNumericAdapter(activity, minYear, maxYear, curYear - minYear);
        year.setViewAdapter(yAdapter);
        year.setCurrentItem(curYear - minYear);
        year.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(year, month, day);
                selectedYear = newValue;
            }
        });
        // Builds the day wheel for the default year and month before curDay - 1 is applied to it.
        updateDays(year, month, day);
        day.setCurrentItem(curDay - 1);
        day.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Index 0 is day 1.
                selectedDay = newValue + 1;
            }
        });
        LinearLayout allLayout = new LinearLayout(activity);
        allLayout.setGravity(Gravity.CENTER);
        allLayout.addView(year);
        allLayout.addView(month);
        allLayout.addView(day);

        AlertDialog.Builder timeBuilder = new AlertDialog.Builder(activity);
        timeBuilder.setView(allLayout);
        timeBuilder.setTitle("日期选择");
        timeBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                JSONObject res = new JSONObject();
                try {
                    // Turns the stored indexes back into values: minYear plus the offset, and the
                    // month label for the index.
                    res.put("year", minYear + selectedYear);
                    res.put("month", months[selectedMonth]);
                    res.put("day", selectedDay);
                    // Compared ignoring case; other formats leave "full" out. E.g. year 2024,
                    // month index 1 and day 9 give "2024-2-9".
                    if (format.equalsIgnoreCase("yyyy-mm-dd")) {
                        res.put("full", (minYear+selectedYear)+"-"+months[selectedMonth]+"-"+selectedDay);
                    } else if (format.equalsIgnoreCase("yyyy:mm:dd")) {
                        res.put("full", (minYear+selectedYear)+":"+months[selectedMonth]+":"+selectedDay);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callbackContext.success(res);
            }
        });
        timeBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        timeBuilder.show();
    }

    private void updateDays(WheelView year, WheelView month, WheelView day) {
        Calendar calendar = Calendar.getInstance();
        // Today's day of month only picks the coloured row, index today - 1, on the new day
        // adapter.
        int today = calendar.get(Calendar.DAY_OF_MONTH);
        // Day 1 first, so a short month does not roll over into the next one
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // the year wheel's index is an offset from minYear
        calendar.set(Calendar.YEAR, minYear + year.getCurrentItem());
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        // Number of days in the chosen month, e.g. 29 for February 2024 and 31 for January.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // A fresh adapter is built on every call, so the day wheel always shows exactly 1 to
        // maxDays.
        DateNumericAdapter dateAdapter = new DateNumericAdapter((Context) cordova, 1, maxDays, today - 1);
        day.setViewAdapter(dateAdapter);
        // Clamps the kept day to the new month: day 31 moved to a 30-day month becomes 30, index
        // 29.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
    }

    /**
     * date选择 - month
     * ***/
    private class DateArrayAdapter extends ArrayWheelAdapter<String> {
        /**
         * Index of the row being built; getItem sets it and configureTextView reads it.
         */
        int currentItem;
        /**
         * Row index to colour, given by the constructor.
         */
        int currentValue;
        public DateArrayAdapter(Context context, String[] items, int current) {
            super(context, items);
            this.currentValue = current;
        }
        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
                // Only the row whose index equals currentValue gets this colour.
                view.setTextColor(0xFF0000F0);
            }
        }
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // Recorded before super.getItem builds the view, so the colour check compares this
            // row's index.
            currentItem = index;
            return super.getItem(index, cachedView, parent);
        }
    }

    /**
     * date选择 year和day
     * **/
    private class DateNumericAdapter extends NumericWheelAdapter {
        /**
         * Same role as in DateArrayAdapter: the index of the row being built, set by getItem.
         */
        int currentItem;
        /**
         * Offset of the row to colour, e.g. curYear - minYear on the year wheel or today - 1 on
         * the day wheel.
         */
        int currentValue;
        public DateNumericAdapter(Context context, int minValue, int maxValue, int current) {
            super(context, minValue, maxValue);
            this.currentValue = current;
        }
        @Override
        protected void configureTextView(TextView view) {
            super.configureTextView(view);
            if (currentItem == currentValue) {
                view.setTextColor(0xFF0000F0);
            }
        }
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            currentItem = index;
            // The index is stored first, so configureTextView sees the row now being built.
            return super.getItem(index, cachedView, parent);
        }
    }

    /**
     * one选择
     * ***/
    private class OneWheelAdapter extends AbstractWheelTextAdapter {
        private List<String> dataItems = new ArrayList<String>();
        protected OneWheelAdapter(Context context, JSONArray data) throws JSONException {
            // Rows are inflated from R.layout.onewheel, and their text goes into
            // R.id.oneWheelText.
            super(context, R.layout.onewheel, R.id.oneWheelText);
            for (int i = 0; i < data.length(); i++) {
                String v = data.getJSONObject(i).getString("value");
                // Display text is cut to its first 15 characters, e.g. a 20-character value shows
                // only its first 15.
                if (v.length() > 15) {
                    v = v.substring(0, 15);
                }
                dataItems.add(v);
            }
        }
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }
        @Override
        public int getItemsCount() {
            // One row per option passed in; an empty array gives an empty wheel.
            return dataItems.size();
        }
        @Override
        protected CharSequence getItemText(int index) {
            // Returns the truncated display text, not the option's full value.
            return dataItems.get(index);
        }
    }
}
