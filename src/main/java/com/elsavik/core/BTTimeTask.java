/*
 * Repeats a JavaScript snippet in the activity's web view on a Handler: startTask posts the
 * runnable at once or after loopTime, each run sends taskAction and reposts itself while flag is
 * at most maxCount, and stopTask cancels pending runs and removes the entry keyed by id from
 * activity.runtimeVariable.
 */
package com.elsavik.core;

import android.os.Handler;
import android.text.TextUtils;

import java.util.Iterator;

/**
 * 创建一个定时器，执行在指定的间隔周期内
 *
 */
public class BTTimeTask {
	private Handler handler = new Handler();
	public int maxCount;
	public int flag = 1;
	public int loopTime;
	public boolean isImmediate;
	public String taskAction;
    public String id;
    public int delayTime;
	public BTActivity activity;
	public BTTimeTask(BTActivity activity,String id,int maxCount,String taskAction,int loopTime,boolean isImmediate){
		this.id = id;
		this.maxCount = maxCount;
		this.taskAction = taskAction;
		this.loopTime = loopTime;
		this.isImmediate = isImmediate;
		this.activity = activity;
	}
	private Runnable runnable = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				// flag starts at 1, so with maxCount 3 the script is sent on runs 1 to 3 and the
				// fourth run stops the task; a thrown exception also stops it.
				if (flag <= maxCount)
				{
					// 每个周期执行一次任务脚本
					if (taskAction.length() > 0)
					{
						activity.appView.sendJavascript(taskAction);
					}
					handler.postDelayed(this, loopTime);
					flag += 1;
				}
				else
				{
					stopTask();
				}
			}
			catch (Exception e)
			{
				stopTask();
				e.printStackTrace();
			}
		}
	};
	
	public void startTask()
	{
		if(!isImmediate){
			handler.postDelayed(runnable, loopTime);
		}else {
			handler.post(runnable);
		}
	}
	
	public void stopTask()
	{
		handler.removeCallbacks(runnable);
		// 如果该任务存在，则从运行时任务列表里面删除
		for (Iterator<String> iterator = activity.runtimeVariable.keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
	        if (TextUtils.equals(key, id))
	        { 
	        	iterator.remove();  
	        	activity.runtimeVariable.remove(key);
	        } 
		}
	}
}
