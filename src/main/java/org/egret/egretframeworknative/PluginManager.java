package org.egret.egretframeworknative;

import android.content.Context;

import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.plugin.networkinfo.NetworkInfoPlugin;
import org.egret.egretframeworknative.plugin.systemidle.SystemIdlePlugin;
import org.egret.egretframeworknative.plugin.webview.EgretWebViewManager;
import org.egret.runtime.nest.Nest;

/**
 * Holds the built-in plugins by name and forwards lifecycle events to each. HashMap order is
 * unspecified, so plugins must not rely on notification order.
 */
public class PluginManager {

    private HashMap plugins;
    private Context context;

    public PluginManager(Context context, EgretGameEngineBase egretNativeSurface) {
        this.plugins = new HashMap();
        this.context = context;
        // Every value stored here must implement LifecycleListener, because the notify methods
        // cast without checking.
        this.plugins.put("SystemIdle", new SystemIdlePlugin());
        this.plugins.put("EgretWebView", new EgretWebViewManager(egretNativeSurface));
        this.plugins.put("NetworkInfo", new NetworkInfoPlugin(egretNativeSurface));

        HashMap<String, Object> nativeInterfaceSet = new HashMap<String, Object>();

        // Nest is a shared singleton. It is initialised with this surface and context, then handed
        // to the engine under "nest" as the only entry in the interface set.
        Nest nest = Nest.getInstance();
        nest.init(egretNativeSurface, context);

        nativeInterfaceSet.put("nest", nest);
        egretNativeSurface.setRuntimeInterfaceSet(nativeInterfaceSet);

    }

    public void notifyCreate() {
        for (Object key : plugins.keySet()) {
            LifecycleListener lifecycle = (LifecycleListener) plugins.get(key);

            lifecycle.onCreate(this.context);
        }
    }

    public void notifyDestroy() {
        for (Object key : plugins.keySet()) {
            ((LifecycleListener) plugins.get(key)).onDestory();
        }
    }

    public void notifyPause() {
        for (Object key : plugins.keySet()) {
            ((LifecycleListener) plugins.get(key)).onPause();
        }
    }

    public void notifyResume() {
        for (Object key : plugins.keySet()) {
            ((LifecycleListener) plugins.get(key)).onResume();
        }
    }
}
