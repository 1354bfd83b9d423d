/*
 * Holds the built-in plugins, keyed by name, and relays host lifecycle events to each of them. The
 * constructor registers the system-idle, web-view and network-info plugins. It then initializes
 * the Nest singleton with the engine and context and hands it to the engine under the key "nest".
 * Each notify method walks the map and calls the matching LifecycleListener method, passing the
 * stored context only to onCreate.
 */
package org.egret.egretframeworknative;

import android.content.Context;

import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.plugin.networkinfo.NetworkInfoPlugin;
import org.egret.egretframeworknative.plugin.systemidle.SystemIdlePlugin;
import org.egret.egretframeworknative.plugin.webview.EgretWebViewManager;
import org.egret.runtime.nest.Nest;

public class PluginManager {

    /**
     * HashMap iteration order is unspecified, so plugins are notified in no fixed order.
     */
    private HashMap<String, LifecycleListener> plugins;
    private Context context;

    public PluginManager(Context context, EgretGameEngineBase gameEngine) {
        this.plugins = new HashMap<String, LifecycleListener>();
        this.context = context;
        this.plugins.put("SystemIdle", new SystemIdlePlugin());
        this.plugins.put("EgretWebView", new EgretWebViewManager(gameEngine));
        this.plugins.put("NetworkInfo", new NetworkInfoPlugin(gameEngine));

        HashMap<String, Object> nativeInterfaceSet = new HashMap<String, Object>();

        Nest nest = Nest.getInstance();
        nest.init(gameEngine, context);

        nativeInterfaceSet.put("nest", nest);
        gameEngine.setRuntimeInterfaceSet(nativeInterfaceSet);

    }

    public void notifyCreate() {
        for (String key : plugins.keySet()) {
            plugins.get(key).onCreate(this.context);
        }
    }

    public void notifyDestroy() {
        for (String key : plugins.keySet()) {
            plugins.get(key).onDestory();
        }
    }

    public void notifyPause() {
        for (String key : plugins.keySet()) {
            plugins.get(key).onPause();
        }
    }

    public void notifyResume() {
        for (String key : plugins.keySet()) {
            plugins.get(key).onResume();
        }
    }
}
