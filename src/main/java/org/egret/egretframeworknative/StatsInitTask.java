/*
 * Runnable that prepares and sends the device report. It fetches the StatsReporter registered as
 * "data" in RuntimeContext and the GameOptions singleton, and does nothing if either is missing.
 * Otherwise it collects device info with the game id, possibly switches the server, stamps the
 * runtime version and reports type DEVICE.
 */
package org.egret.egretframeworknative;

import android.content.Context;

import org.egret.egretframeworknative.engine.GameOptions;

class StatsInitTask implements Runnable {
    final EgretRuntime runtime;
    final Context context;

    StatsInitTask(EgretRuntime egretRuntime, Context context) {
        this.runtime = egretRuntime;
        this.context = context;
    }

    @Override
    public void run() {
        StatsReporter reporter = (StatsReporter) RuntimeContext.getObject("data");
        if (reporter != null) {
            GameOptions options = GameOptions.getInstance();
            if (options != null) {
                String gameId = options.getStringOption("egret.runtime.gameId");
                // A missing game id is reported as an empty string rather than null.
                if (gameId == null) {
                    gameId = "";
                }
                reporter.collectDeviceInfo(context, gameId);
                // setServer runs only when both URL and key are set; otherwise the current server
                // stays.
                String serverUrl = options.getStringOption("egret.runtime.egretServerUrl");
                String key = options.getStringOption("egret.runtime.egretServerUrlKey");
                if (!(serverUrl == null || key == null)) {
                    reporter.setServer(serverUrl, key);
                }
                reporter.setRuntimeVersion(EgretRuntime.getRuntimeVersion());
                reporter.report(StatsReporter.ReportType.DEVICE);
            }
        }
    }
}
