/*
 * Drives the File, HashMapFile, HttpRequest and Notification plugins through the page of a
 * standalone activity, the same way page script would call them. Each call goes through exec,
 * which returns a callback id, and then answer, which turns that id into the plugin's reply text.
 * The reply is a success flag followed by the JSON payload, for example true, "ok". Each test
 * checks the visible side effect (file bytes, requests the server received, posted notifications)
 * as well as the reply text, including the failure replies.
 */
package com.elsavik.plugin;

import static com.elsavik.PageHost.answer;
import static com.elsavik.PageHost.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.elsavik.PageHost;
import com.elsavik.core.BTAloneActivity;
import com.elsavik.utils.GraphicsHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataPluginsTest {
    private BTAloneActivity activity;
    private CordovaWebView page;

    @Before
    public void start() {
        activity = PageHost.startAlone();
        page = activity.appView;
    }

    /**
     * Wraps exec and answer so each plugin call reads as one synchronous step; args is the JSON
     * array text the plugin receives.
     */
    private String call(String service, String action, String args) throws Exception {
        return answer(page, exec(page, service, action, args));
    }

    @Test
    public void fileTextIsWrittenReadAndRemovedInGbk() throws Exception {
        File file = new File(activity.getFilesDir(), "note.txt");
        assertEquals("true, \"ok\"", call("File", "writeAsString", "[\"file://" + file + "\",\"中文\\n二\"]"));
        // Decoding the raw bytes as GBK checks the encoding the plugin writes with; the same
        // Chinese text decoded from UTF-8 bytes would not match.
        assertEquals("中文\n二", new String(Files.readAllBytes(file.toPath()), "GBK"));
        assertEquals("true, \"中文\\n二\"", call("File", "readAsString", "[\"" + file + "\"]"));
        assertEquals("true, \"ok\"", call("File", "removeFile", "[\"" + file + "\"]"));
        assertFalse(file.exists());
        // A second removal and a read after removal both reply false with the same not-found
        // message.
        assertEquals("false, \"Can not find the file.\"", call("File", "removeFile", "[\"" + file + "\"]"));
        assertEquals("false, \"Can not find the file.\"", call("File", "readAsString", "[\"" + file + "\"]"));
    }

    @Test
    public void imagesAreCompressedAndMeasured() throws Exception {
        File source = new File(activity.getFilesDir(), "big.png");
        Bitmap big = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        GraphicsHelper.saveBitmap(big, source.getPath());
        File saved = new File(activity.getFilesDir(), "out/small.png");
        // Width and height are sent as strings; the plugin must parse them to scale the 400x200
        // source down to 100x50.
        String args = "[{\"source\":\"" + source + "\",\"savePath\":\"" + saved + "\",\"width\":\"100\",\"height\":\"50\"}]";
        assertEquals("true, " + JSONObject.quote(saved.getPath()), call("File", "imageCompress", args));
        // 20000 equals 100 × 50 pixels × 4 bytes per ARGB_8888 pixel, which is the byte count of
        // the decoded bitmap.
        assertEquals("true, {\"width\":100,\"height\":50,\"size\":20000}", call("File", "getImageInfo", "[\"" + saved + "\"]"));
        // With no width or height and with isSaved false, the picture comes back as base64 at its
        // source width of 400.
        String base64 = call("File", "imageCompress", "[{\"source\":\"" + source + "\",\"returnType\":\"base64\",\"isSaved\":false}]");
        // substring(6) drops the "true, " prefix, and the remaining quoted string is wrapped in an
        // array so JSONArray can unquote it.
        Bitmap back = FilePlugin.base64ToBitmap(new org.json.JSONArray("[" + base64.substring(6) + "]").getString(0));
        assertEquals(400, back.getWidth());
        assertEquals("false, \"Can not find the image.\"", call("File", "getImageInfo", "[\"/no/such.png\"]"));
        assertEquals("false, \"Can not find the image.\"", call("File", "imageCompress", "[{\"source\":\"/no/such.png\"}]"));
    }

    @Test
    public void hashMapFileKeepsNamedValues() throws Exception {
        // set replies with a null payload; the store named store keeps its values across the calls
        // of this test.
        assertEquals("true, null", call("HashMapFile", "set", "[\"store\",\"a\",\"1\"]"));
        call("HashMapFile", "set", "[\"store\",\"b\",\"2\"]");
        // get takes a list of keys and answers their values in the same order, with null for a
        // missing key such as zz.
        assertEquals("true, [null,\"1\"]", call("HashMapFile", "get", "[\"store\",[\"zz\",\"a\"]]"));
        assertEquals("true, {\"a\":\"1\",\"b\":\"2\"}", call("HashMapFile", "readAll", "[\"store\"]"));
        assertEquals("true, null", call("HashMapFile", "remove", "[\"store\",[\"a\"]]"));
        assertEquals("true, [\"b\"]", call("HashMapFile", "readKeys", "[\"store\"]"));
        assertEquals("true, [\"2\"]", call("HashMapFile", "readValues", "[\"store\"]"));
        assertEquals("true, null", call("HashMapFile", "clear", "[\"store\"]"));
        assertEquals("true, {}", call("HashMapFile", "readAll", "[\"store\"]"));
    }

    @Test
    public void ajaxSendsQueryFormAndJsonWithHeaders() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the method, URI, body and
        // X-Token header, so each reply shows exactly what the plugin sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " "
                    + exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
            // Only the /missing path answers 404, which exercises the plugin's failure reply.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // For GET the params go into the query string and the body is empty, which leaves two
            // spaces in the echo. X-Token passes through as t, and the escaped slash comes from
            // JSON quoting.
            assertEquals("true, {\"code\":200,\"returnValue\":\"GET \\/a?q=1  t\"}",
                    call("HttpRequest", "ajax", "[\"" + url + "/a\",{\"q\":\"1\"},\"GET\",0,\"\",{\"X-Token\":\"t\"},2000]"));
            // With the form content type the params go into the body as q=1; no X-Token was sent,
            // so the echoed header is null.
            assertEquals("true, {\"code\":200,\"returnValue\":\"POST \\/f q=1 null\"}",
                    call("HttpRequest", "ajax", "[\"" + url + "/f\",{\"q\":\"1\"},\"POST\",0,\"application/x-www-form-urlencoded\",{},2000]"));
            // With application/json the params are sent as a JSON object body.
            assertEquals("true, {\"code\":200,\"returnValue\":\"POST \\/j {\\\"q\\\":\\\"1\\\"} null\"}",
                    call("HttpRequest", "ajax", "[\"" + url + "/j\",{\"q\":\"1\"},\"POST\",0,\"application/json\",{},2000]"));
            // A status that is not a success turns the flag false but still carries the code.
            assertTrue(call("HttpRequest", "ajax", "[\"" + url + "/missing\",{},\"GET\",0,\"\",{},2000]").startsWith("false, {\"code\":404"));
            // An unsupported method fails before any request is made, with code 0.
            assertEquals("false, {\"code\":0,\"returnValue\":\"Unsupported method: PUT\"}",
                    call("HttpRequest", "ajax", "[\"" + url + "/a\",{},\"PUT\",0,\"\",{},2000]"));
        } finally {
            server.stop(0);
        }
        // Once the server has stopped, the connection failure is reported as false with code 0.
        assertTrue(call("HttpRequest", "ajax", "[\"" + url + "/a\",{},\"GET\",0,\"\",{},2000]").startsWith("false, {\"code\":0"));
    }

    @Test
    public void notificationOpensTheAppAndDisappears() throws Exception {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The args are title, text, a flag, a delay in milliseconds, a click action and its
        // params. The tap intent opens BTAloneActivity with the action and params as extras, and
        // the true flag with 2000 makes the notification go away after 2000 ms.
        exec(page, "Notification", "notify", "[\"Title\",\"Text\",true,2000,\"open\",{\"id\":7}]");
        Notification posted = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Title", shadowOf(posted).getContentTitle());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(BTAloneActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("open", tap.getStringExtra("clickAction"));
        assertEquals("{\"id\":7}", tap.getStringExtra("clickActionParams"));
        // Advancing the main looper by the 2000 ms delay and then draining the bridge thread's
        // looper lets the scheduled removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        shadowOf(PageHost.bridgeThread.getLooper()).idle();
        assertEquals(0, shadowOf(nm).size());

        // With the flag false and a delay of 0, the notification stays until the test removes it
        // itself.
        exec(page, "Notification", "notify", "[\"Again\",\"Text\",false,0,\"\",{}]");
        assertEquals(1, shadowOf(nm).size());
        ((NotificationPlugin) page.pluginManager.getPlugin("Notification")).delNotification();
        // delNotification, called directly on the registered plugin instance, clears the posted
        // notification.
        assertEquals(0, shadowOf(nm).size());
    }
}
