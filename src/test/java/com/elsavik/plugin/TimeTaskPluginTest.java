/*
 * Checks the TimeTask plugin, which runs a script in the page on a fixed loop and keeps each
 * running task under its id in the activity's runtime variables. ticked advances time by one loop
 * and reports whether the task's script ran. With it the tests count the runs, check the
 * duplicate-id and stop paths, and see the task vanish from the runtime variables once it ends.
 */
package com.elsavik.plugin;

import static com.elsavik.PageHost.answer;
import static com.elsavik.PageHost.exec;
import static com.elsavik.PageHost.finishLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elsavik.PageHost;
import com.elsavik.core.BTAloneActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeTaskPluginTest {
    /**
     * Task t1 runs tick() every 1000 ms, at most 3 times, with isImmediate false.
     */
    private static final String TASK = "[{\"id\":\"t1\",\"maxCount\":3,\"taskAction\":\"tick()\",\"loopTime\":1000,\"isImmediate\":false}]";
    private BTAloneActivity activity;

    @Before
    public void start() {
        activity = PageHost.startAlone();
    }

    /** Lets one loop time pass; true when the task's script ran in the page meanwhile. */
    private boolean ticked() {
        // Evaluating a marker first means the last evaluated script is tick() only if the task ran
        // during this loop.
        activity.appView.evaluateJavascript("mark", null);
        // The main looper advances one loop time, then the bridge thread and the main looper are
        // drained so the posted script reaches the page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        shadowOf(PageHost.bridgeThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return "tick()".equals(shadowOf(activity.appView).getLastEvaluatedJavascript());
    }

    @Test
    public void taskRunsExactlyMaxCountTimesThenRemovesItself() throws Exception {
        String id = exec(activity.appView, "TimeTask", "taskStart", TASK);
        assertEquals("true, {\"id\":\"t1\",\"status\":\"success\",\"desc\":\"\"}", answer(activity.appView, id));
        int runs = 0;
        for (int i = 0; i < 5; i++) {
            runs += ticked() ? 1 : 0;
        }
        // Five loops yield exactly three runs, after which t1 is gone from the runtime variables.
        assertEquals(3, runs);
        assertNull(activity.getRuntimeVariable("t1", null));
    }

    @Test
    public void duplicateIdFailsAndStopEndsTheTask() throws Exception {
        exec(activity.appView, "TimeTask", "taskStart", TASK);
        String id = exec(activity.appView, "TimeTask", "taskStart", TASK);
        // A second start with the same id still replies true, but with status fail and a
        // description.
        assertEquals("true, {\"id\":\"t1\",\"status\":\"fail\",\"desc\":\"已经存在该任务\"}", answer(activity.appView, id));
        id = exec(activity.appView, "TimeTask", "taskStop", "[\"t1\"]");
        assertTrue(answer(activity.appView, id).contains("\"status\":\"success\""));
        // After a stop, no further run occurs within the next loop.
        assertEquals(false, ticked());
        assertNull(activity.getRuntimeVariable("t1", null));
    }

    @Test
    public void unknownTaskAndUnknownActionAnswerFailures() throws Exception {
        String id = exec(activity.appView, "TimeTask", "taskStop", "[\"none\"]");
        // Stopping an unknown id also replies true with status fail; only an unknown action
        // replies false.
        assertEquals("true, {\"id\":\"none\",\"status\":\"fail\",\"desc\":\"指定的任务不存在\"}", answer(activity.appView, id));
        id = exec(activity.appView, "TimeTask", "pause", "[]");
        assertEquals("false, \"Invalid action: pause\"", answer(activity.appView, id));
    }
}
