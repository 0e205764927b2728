// Stand-in for the Cordova 2.x API (no registry serves it): reads res/xml/config.xml.
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class Config {
    private static String startPage = "index.html";
    private static final Map<String, String> plugins = new HashMap<String, String>();

    public static synchronized void init(Activity activity) {
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        if (id == 0) {
            return;
        }
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                // Only content and plugin tags are read; Cordova's Config also reads access,
                // preference and log tags.
                if (xml.getName().equals("content")) {
                    startPage = xml.getAttributeValue(null, "src");
                } else if (xml.getName().equals("plugin")) {
                    plugins.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/config.xml", e);
        } finally {
            xml.close();
        }
    }

    public static String getStartUrl() {
        return "file:///android_asset/www/" + startPage;
    }

    /** The class routed for a service name, or null. */
    public static synchronized String getPluginClass(String service) {
        return plugins.get(service);
    }
}
