/*
 * Parses a JSON call from the script and dispatches on its action string to the plugin.
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The script's side of NetworkInfoPlugin: {"action":"getNetworkInfo"} answers the current type,
 * {"action":"listenNetworkInfoChanged"} starts reporting each change.
 */
public class EgretNetworkInfoCallback {

    private NetworkInfoPlugin plugin;

    public EgretNetworkInfoCallback(NetworkInfoPlugin plugin) {
        this.plugin = plugin;
    }

    public void callBack(String content) {
        String action;
        try {
            // Text that is not JSON, or JSON without a string action, throws here; the call is
            // logged and dropped.
            action = new JSONObject(content).getString("action");
        } catch (JSONException e) {
            Log.e("NetworkInfoPlugin", "bad call: " + content);
            return;
        }
        // Any other action is ignored without a log.
        if ("getNetworkInfo".equals(action)) {
            plugin.notifyCurrentNetworkInfo();
        } else if ("listenNetworkInfoChanged".equals(action)) {
            plugin.registerNetStateReceiver();
        }
    }
}
