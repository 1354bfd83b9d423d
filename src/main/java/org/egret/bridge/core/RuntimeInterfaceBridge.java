/*
 * Passes named calls between the host and the script through one shared instance. The host
 * registers callbacks with setInterface and sends with callInterface; the engine calls back
 * through the static onCallInterface. Both directions check enabled, which is read without a lock
 * and so is volatile.
 */
package org.egret.bridge.core;

import java.util.HashMap;

import org.egret.android.util.ReflectUtil;

/**
 * Passes named calls between the host and the game's script: callInterface sends one to the script
 * through the engine, and the engine hands each call of the script to onCallInterface, which runs
 * the callBack(String) of the callback set for that name. Nothing passes before enable() or after
 * release().
 */
public class RuntimeInterfaceBridge {
    private static RuntimeInterfaceBridge instance;
    /**
     * One callback per name: setting a name again replaces the earlier callback.
     */
    private final HashMap<String, Object> interfaces = new HashMap<String, Object>();
    private volatile boolean enabled = false;

    private RuntimeInterfaceBridge() {
    }

    public static synchronized RuntimeInterfaceBridge getInstance() {
        if (instance == null) {
            instance = new RuntimeInterfaceBridge();
        }
        return instance;
    }

    /**
     * Drops the bridge with its callbacks; the next getInstance() gives a new one, not enabled.
     */
    public static synchronized void release() {
        instance = null;
    }

    public void enable() {
        this.enabled = true;
    }

    public synchronized void setInterface(String interfaceName, Object callback) {
        this.interfaces.put(interfaceName, callback);
    }

    private synchronized Object getInterface(String interfaceName) {
        return this.interfaces.get(interfaceName);
    }

    public void callInterface(String interfaceName, String content) {
        if (this.enabled) {
            nativeCallInterface(interfaceName, content);
        }
    }

    /**
     * Called by the engine when the script calls interfaceName; a name with no callback is dropped.
     */
    public static void onCallInterface(String interfaceName, String content) {
        // getInstance makes a fresh, not enabled bridge after release(), so a call that arrives
        // then is dropped.
        RuntimeInterfaceBridge bridge = getInstance();
        if (bridge.enabled) {
            // The callback needs a public callBack(String). A null or missing callback, or one
            // without that method, is skipped silently by ReflectUtil.
            ReflectUtil.invokeMethod(bridge.getInterface(interfaceName), "callBack",
                    new Class[]{String.class}, new Object[]{content});
        }
    }

    /**
     * Implemented in the engine's native library, which has to be loaded before an enabled bridge
     * sends anything.
     */
    private static native void nativeCallInterface(String interfaceName, String content);
}
