/*
 * Posts a status-bar notification when the JavaScript side calls "notify", and can remove it again
 * after a delay. execute stores the activity as the context and hands the arguments to
 * addNotification. addNotification reads title, text, auto-dismiss flag, delay, click action and
 * click parameters from fixed positions of the argument array. Each call picks a new random id and
 * stores it in a shared field, so delNotification cancels only the most recent notification.
 */
package com.elsavik.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.elsavik.R;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPlugin extends CordovaPlugin {
    int notificationId;
    long disappearTime=0;
    NotificationManager nm=null;
    Context cx;

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        // The context must be set before addNotification runs, because the Intent and
        // PendingIntent are built from it.
        cx = this.cordova.getActivity();
        if (action.equals("notify")) {
            addNotification(args, callbackContext);
        }
        return true;
    }

    public void addNotification(JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The id is a random value in 0..9999, for example 0.4567*10000 gives 4567. It is also the
        // PendingIntent request code, so FLAG_UPDATE_CURRENT keeps separate extras for
        // notifications with different ids.
        notificationId = (int) (Math.random() * 10000);
        try {
            nm=(NotificationManager) this.cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            //定义一个PendingIntent，点击Notification后启动一个Activity
            Intent intent = new Intent(cx,this.cordova.getActivity().getClass() );

            // Index 4 is the click action and index 5 a JSON object; both travel as string extras
            // to the activity that is relaunched on tap.
            String clickAction = args.getString(4);
            intent.putExtra("clickAction",clickAction);

            JSONObject jsonParams = args.getJSONObject(5);
            String clickActionParams = jsonParams.toString();
            intent.putExtra("clickActionParams",clickActionParams);
            PendingIntent pIntent = PendingIntent.getActivity(cx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            //定义一个notification

            Notification notify;
            // Notification.Builder.build needs API 16, so older devices use the constructor that
            // takes only the icon, the ticker text and the time.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                notify = new Notification.Builder(cx)
                        .setAutoCancel(true)
                        .setTicker(args.getString(0))
                        .setSmallIcon(R.drawable.icon)
                        .setContentTitle(args.getString(0))
                        .setContentText(args.getString(1))
                        .setWhen(System.currentTimeMillis())
                        .setContentIntent(pIntent)
                        .build();
            } else {
                notify=new Notification(R.drawable.icon,args.getString(0),System.currentTimeMillis());
            }
            nm.notify(notificationId, notify);

            // Index 2 turns on auto-dismiss and index 3 gives the delay in milliseconds; the
            // Handler posts to the Looper of the thread running this call.
            if(args.getBoolean(2))
            {
                final int cancelId = notificationId;//必须变成常量，不然匿名内部类里面不能访问
                disappearTime = args.getLong(3);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        nm.cancel(cancelId);//清除通知
                    }
                }, disappearTime);
            }
            callbackContext.success();
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }
    public void delNotification(){
        nm.cancel(notificationId);
    }
}
