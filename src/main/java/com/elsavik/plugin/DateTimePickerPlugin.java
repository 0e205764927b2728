/*
 * Shows native date or time picker dialogs for the web layer and reports the user's choice back as
 * JSON. execute reads a defaults object and a format string from the arguments. It then moves to
 * the UI thread to build the dialog in showDate or showTime, whose listener later answers the
 * callback captured at build time. For dates, findDatePicker walks the dialog's view tree so
 * showDate can hide spinners the format does not cover. Months are 1-based over the bridge and are
 * converted to and from the picker's 0-based months.
 */
package com.elsavik.plugin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateTimePickerPlugin extends CordovaPlugin {
  private static String TAG = DateTimePickerPlugin.class.getSimpleName();
  /**
   * Holds the context of the latest call; showDate and showTime copy it into a local when the
   * dialog is built, so a later call that replaces this field does not redirect an open dialog's
   * answer.
   */
  private CallbackContext callbackContext;

  @Override
  public boolean execute(final String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    this.callbackContext = callbackContext;
    // Both actions need args[0] as a defaults object and args[1] as the format; a missing entry
    // throws JSONException out of execute before any dialog is built.
    final JSONObject defaultValue = args.getJSONObject(0);
    final String format = args.getString(1);
    if (action.equals("date")) {
      // Dialogs are created and shown on the UI thread; execute returns true at once and the
      // result arrives later through the callback.
      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            showDate(defaultValue, format);
          } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            // A missing default field, such as "year" or "hour", becomes an error callback instead
            // of an exception on the UI thread.
            callbackContext.error(e.getMessage());
          }
        }
      });
    } else if (action.equals("time")) {
      // The third argument is optional; when it is absent, the time dialog uses the 24-hour clock.
      final boolean is24Hours = args.length() > 2 ? args.getBoolean(2) : true;
      cordova.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            showTime(defaultValue, format, is24Hours);
          } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            callbackContext.error(e.getMessage());
          }
        }
      });
    } else {
      // Unknown actions return false so the bridge can report an invalid action.
      return false;
    }
    return true;
  }

  private void showDate(JSONObject defaultValue, String format) throws JSONException {
    int year = defaultValue.getInt("year");
    // The caller sends 1-based months and the dialog expects 0-based ones, so {"month": 3} opens
    // on March as index 2.
    int month = defaultValue.getInt("month") - 1;
    int day = defaultValue.getInt("day");
    final CallbackContext cc = callbackContext;

    DatePickerDialog dateDialog = new DatePickerDialog((Context) cordova, new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        JSONObject response = new JSONObject();
        // Converts back to 1-based: picking March gives monthOfYear 2 and month 3, and "full" is
        // unpadded, so year Y, March 5 becomes "Y-3-5".
        int month = monthOfYear + 1;
        try {
          response.put("year", year);
          response.put("month", month);
          response.put("day", dayOfMonth);
          response.put("full", year + "-" + month + "-" + dayOfMonth);
        } catch (JSONException e) {
          // A failed put is only logged; success is still sent with whatever fields were filled.
          e.printStackTrace();
        }
        cc.success(response);
      }
    }, year, month, day);
    dateDialog.setTitle("请选择日期");
    dateDialog.show();

    // Hide the year/month/day spinners not covered by the requested format
    DatePicker dp = findDatePicker((ViewGroup) dateDialog.getWindow().getDecorView());
    // Hiding assumes the picker's first child holds a row whose children 0, 1 and 2 are the year,
    // month and day spinners. Formats match case-insensitively, and any format not listed, such as
    // a full date, leaves all three visible.
    if (dp != null) {
      if (format.equalsIgnoreCase("yyyy-mm") || format.equalsIgnoreCase("yyyy:mm")) {
        ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
      } else if (format.equalsIgnoreCase("yyyy")) {
        ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
        ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
      } else if (format.equalsIgnoreCase("mm")) {
        ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
        ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
      } else if (format.equalsIgnoreCase("dd")) {
        ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
        ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
      } else if (format.equalsIgnoreCase("mm-dd") || format.equalsIgnoreCase("mm:dd")) {
        ((ViewGroup)((ViewGroup) dp.getChildAt(0)).getChildAt(0)).getChildAt(0).setVisibility(View.GONE);
      }
    }
  }

  /**
   * Depth-first search that returns the first DatePicker found. It returns null when group is null
   * or holds none; an exception during the walk is logged and also yields null, so showDate then
   * skips spinner hiding.
   */
  private DatePicker findDatePicker(ViewGroup group) {
    try {
      if (group != null) {
        for (int i = 0, j = group.getChildCount(); i < j; i++) {
          View child = group.getChildAt(i);
          if (child instanceof DatePicker) {
            return (DatePicker) child;
          } else if (child instanceof ViewGroup) {
            DatePicker result = findDatePicker((ViewGroup) child);
            if (result != null) return result;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * format is final because the listener reads it when the user confirms, after this method has
   * returned.
   */
  private void showTime(JSONObject defaultValue, final String format, boolean is24Hours) throws JSONException {
    int hour = defaultValue.getInt("hour");
    int minute = defaultValue.getInt("minute");
    final CallbackContext cc = callbackContext;

    TimePickerDialog timeDialog = new TimePickerDialog((Context) cordova, new TimePickerDialog.OnTimeSetListener() {
      @Override
      public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        JSONObject response = new JSONObject();
        try {
          response.put("hour", hourOfDay);
          response.put("minute", minute);
          // Only "hh:mm" and "hh-mm" add a "full" field, without zero padding, so 9:05 gives
          // "9:5"; any other format returns just hour and minute.
          if (format.equalsIgnoreCase("hh:mm")) {
            response.put("full", hourOfDay + ":" + minute);
          } else if (format.equalsIgnoreCase("hh-mm")) {
            response.put("full", hourOfDay + "-" + minute);
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
        cc.success(response);
      }
    }, hour, minute, is24Hours);
    timeDialog.setTitle("请选择时间");
    timeDialog.show();
  }
}
