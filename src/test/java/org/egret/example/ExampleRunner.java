/*
 * Runs the example host from start to finish without a device. It builds a game.zip under a temp
 * folder and serves it over loopback, launches ExampleActivity with the engine root in the intent,
 * and then plays the engine's part through JniShell, RuntimeInterfaceBridge and
 * EgretRuntimeCollecter. It prints what the host saw, what was unzipped and the recorded engine
 * calls. Only two lines are asserted: the loading view's success and the engine exit.
 */
package org.egret.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.egret.android.gameloader.JniShell;
import org.egret.bridge.core.RuntimeInterfaceBridge;
import org.egret.egretframeworknative.EgretRuntimeCollecter;
import org.egret.stub.EngineStub;
import org.egret.stub.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host against the stand-in engine and server, makes the engine's calls and
 * prints what the host sees.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        File root = Files.createTempDirectory("example").toFile();
        File site = new File(root, "site");
        site.mkdirs();
        // The archive holds index.html and js/main.js; try-with-resources closes it, so it is
        // complete before the server serves it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "game.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>game</html>".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("js/main.js"));
            zip.write("start();".getBytes("UTF-8"));
        }
        StubServer server = new StubServer(site);
        // This folder is not created here; its path only reaches the engine through the intent.
        File egretRoot = new File(root, "egret");
        EngineStub.clear();
        ExampleActivity.seen.clear();

        Intent intent = new Intent().putExtra("egretRoot", egretRoot.getPath());
        // setup() runs create, start and resume, so onCreate has wired the engine before any call
        // below.
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        File gameDir = new File(egretRoot, "game");
        // Asks for the zip to be fetched and unpacked into egret/game, as the engine would.
        JniShell.download(server.url("/game.zip"), gameDir.getPath());
        // The result is not checked. Idling the main looper afterward lets callbacks posted there,
        // such as the loading view's, run.
        EngineStub.await("nativeOnDownloadGameZip", 10000);
        shadowOf(Looper.getMainLooper()).idle();
        JniShell.startGame();
        // Simulates the script calling the "example" interface, which lands in Listener.callBack.
        RuntimeInterfaceBridge.onCallInterface("example", "{\"score\":10}");
        host.pause().resume();
        EngineStub.await("nativeOnResume", 5000);
        // Must end in Listener.onEngineExit; the idle below runs anything posted to the main
        // looper.
        EgretRuntimeCollecter.onExit();
        shadowOf(Looper.getMainLooper()).idle();
        // destroy() reaches onDestroy and so game_engine_onStop.
        host.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();

        System.out.println("host saw:");
        for (String line : ExampleActivity.seen) {
            System.out.println("  " + line);
        }
        // list() gives null when the js folder is missing, which prints as "null".
        String[] files = new File(gameDir, "js").list();
        System.out.println("unzipped: " + Arrays.toString(gameDir.list()) + ", js: " + Arrays.toString(files));
        System.out.println("engine calls:");
        for (String call : EngineStub.calls()) {
            System.out.println("  " + call);
        }
        assertTrue(ExampleActivity.seen.contains("loading view: success"));
        assertTrue(ExampleActivity.seen.contains("onEngineExit"));
    }
}
