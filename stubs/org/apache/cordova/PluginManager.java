// Stand-in for the Cordova 2.x API (no registry serves it): one instance of each plugin per web view.
package org.apache.cordova;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.CordovaPlugin;

public class PluginManager {
    private final CordovaWebView webView;
    private final CordovaInterface cordova;
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    PluginManager(CordovaWebView webView, CordovaInterface cordova) {
        this.webView = webView;
        this.cordova = cordova;
    }

    /** Takes a service name of config.xml or a plugin's class name; null when neither is known. */
    public synchronized CordovaPlugin getPlugin(String service) {
        String className = Config.getPluginClass(service);
        if (className == null) {
            // This stub tries a service that config.xml does not name as a plugin class name,
            // unlike Cordova, whose getPlugin returns null for an unknown service.
            className = service;
        }
        CordovaPlugin plugin = plugins.get(className);
        if (plugin == null) {
            try {
                plugin = (CordovaPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                return null;
            }
            plugin.initialize(cordova, webView);
            plugins.put(className, plugin);
        }
        return plugin;
    }

    private synchronized List<CordovaPlugin> all() {
        return new ArrayList<CordovaPlugin>(plugins.values());
    }

    void onPause(boolean multitasking) {
        for (CordovaPlugin plugin : all()) {
            plugin.onPause(multitasking);
        }
    }

    void onResume(boolean multitasking) {
        for (CordovaPlugin plugin : all()) {
            plugin.onResume(multitasking);
        }
    }

    void onDestroy() {
        for (CordovaPlugin plugin : all()) {
            plugin.onDestroy();
        }
    }
}
