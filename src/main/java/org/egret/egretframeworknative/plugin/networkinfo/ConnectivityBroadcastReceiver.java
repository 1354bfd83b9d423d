/*
 * Forwards every broadcast it receives to the plugin without reading the intent, leaving the
 * plugin to find the current network state itself.
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells NetworkInfoPlugin of each connectivity change it is registered for.
 */
public class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    private NetworkInfoPlugin plugin;

    public ConnectivityBroadcastReceiver(NetworkInfoPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        plugin.onNetworkChange();
    }
}
