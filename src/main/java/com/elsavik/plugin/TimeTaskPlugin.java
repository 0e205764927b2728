/*
 * Starts and stops named BTTimeTask timers for the JavaScript side, keyed by id in the activity's
 * runtime variables. startTask creates a task only when no variable with that id exists, then
 * starts and stores it; stopTask looks the task up by the same id and stops it. Both always answer
 * through success with an object holding id, status and desc, and put any failure in status "fail"
 * instead of calling error.
 */
package com.elsavik.plugin;

import com.elsavik.core.BTActivity;
import com.elsavik.core.BTTimeTask;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeTaskPlugin extends CordovaPlugin {

    private BTActivity activity;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        activity = (BTActivity)this.cordova.getActivity();
        if ( action.equals("taskStart")){
            startTask(args, callbackContext);
        } else if(action.equals("taskStop")){
            stopTask(args, callbackContext);
        }

        // After an action is handled, the call is also passed to the base class, and its return
        // value is returned.
        return super.execute(action, args, callbackContext);
    }


    /**
     * 开启自定义任务定时器
     */
    protected void startTask( JSONArray args, CallbackContext cc) throws JSONException {
        JSONObject result = new JSONObject();
        // Declared outside the try so the catch can still report an id read before the failure; it
        // stays null if reading params fails first.
        String id = null ;
        try {
            JSONObject params = args.getJSONObject(0);
            id = params.getString("id");
            int maxCount = params.getInt("maxCount");
            String taskAction = params.getString("taskAction");
            int loopTime = params.getInt("loopTime");
            boolean isImmediate = params.getBoolean("isImmediate");

            // A duplicate id leaves the running task untouched and returns "fail".
            if(activity.getRuntimeVariable(id,null)==null){
                BTTimeTask task = new BTTimeTask(activity,id,maxCount,taskAction,loopTime,isImmediate);
                task.startTask();
                activity.setRuntimeVariable(id,task);
                result.put("id",id);
                result.put("status","success");
                result.put("desc","");
            } else {
                result.put("id",id);
                result.put("status","fail");
                result.put("desc","已经存在该任务");
            }
        } catch (  JSONException e ){
            e.printStackTrace();
            result.put("id",id);
            result.put("status","fail");
            result.put("desc",e.getMessage());
        }
        cc.success(result);
    }


    /**
     * 停止自定义任务定时器
     */
    protected void stopTask (JSONArray args, CallbackContext cc) throws JSONException {
        JSONObject result = new JSONObject();
        String id = null;
        try {
            id =  args.getString(0);
            BTTimeTask task = (BTTimeTask)activity.getRuntimeVariable(id,null);
            if( task != null ) {
                task.stopTask();
                result.put("id", id);
                result.put("status", "success");
                result.put("desc", "");
            } else {
                result.put("id", id);
                result.put("status", "fail");
                result.put("desc", "指定的任务不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("id", id);
            result.put("status", "fail");
            result.put("desc", e.getMessage());
        }
        cc.success(result);
    }



}
