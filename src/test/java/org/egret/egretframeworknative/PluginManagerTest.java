package org.egret.egretframeworknative;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.*;

import org.egret.bridge.core.RuntimeInterfaceBridge;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.stub.EngineStub;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** The built-in plugins as game_engine_init wires them, called by the script through the bridge (a new engine per test: the runtime's context is process-wide). */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    EgretGameEngineBase engine = new EgretGameEngineBase();

    @Before public void setUp() {
        engine.game_engine_set_options(new HashMap<>(Map.of("egret.runtime.egretRoot", activity.getFilesDir().getPath())));
        engine.game_engine_init(activity);
        activity.setContentView(engine.game_engine_get_view());
    }

    @After public void tearDown() { engine.game_engine_onStop(); }

    static List<String> sent(String name, String content) {
        EngineStub.clear();
        if (content != null) RuntimeInterfaceBridge.onCallInterface(name, content);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = EngineStub.calls();
        sent.removeIf(call -> !call.startsWith("nativeCallInterface("));
        return sent;
    }

    static List<String> netInfo(String action, String data) {
        return List.of("nativeCallInterface(egret.networkInfo,{\"action\":\"" + action + "\",\"data\":\"" + data + "\"})");
    }

    @Test public void getNetworkInfoAnswersTheConnectionType() {
        ShadowConnectivityManager net = shadowOf(activity.getSystemService(ConnectivityManager.class));
        String get = "{\"action\":\"getNetworkInfo\"}";
        assertEquals(netInfo("getNetworkInfo", "mobile"), sent("egret.networkInfo", get));
        net.setActiveNetworkInfo(null);
        assertEquals(netInfo("getNetworkInfo", "none"), sent("egret.networkInfo", get));
        net.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI, 0, true, State.CONNECTED));
        assertEquals(netInfo("getNetworkInfo", "wifi"), sent("egret.networkInfo", get));
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        assertEquals(netInfo("getNetworkInfo", "unknown"), sent("egret.networkInfo", get));
    }

    @Test public void listenReportsEachChangeUntilDestroy() {
        Intent change = new Intent(CONNECTIVITY_ACTION);
        activity.sendBroadcast(change);
        assertEquals(List.of(), sent("egret.networkInfo", "{\"action\":\"listenNetworkInfoChanged\"}"));
        activity.sendBroadcast(change);
        assertEquals(netInfo("listenNetworkInfoChanged", "mobile"), sent("", null));
        engine.game_engine_destory();
        activity.sendBroadcast(change);
        assertEquals(List.of(), sent("", null));
    }

    boolean screenOn() { return (activity.getWindow().getAttributes().flags & 128) != 0; }

    @Test public void webViewOpensOverTheGameAndFollowsLifecycleAsScreenDoes() {
        assertTrue(screenOn());
        sent("EgretWebView", "{\"action\":\"open\",\"url\":\"http://a/b.html\"}");
        WebView web = (WebView) content.getChildAt(1);
        assertEquals("http://a/b.html", shadowOf(web).getLastLoadedUrl());
        engine.game_engine_onPause();
        assertTrue(shadowOf(web).wasOnPauseCalled() && !screenOn());
        engine.game_engine_onResume();
        assertTrue(shadowOf(web).wasOnResumeCalled() && screenOn());
        sent("EgretWebView", "{\"action\":\"close\"}");
        assertTrue(web.getParent() == null && shadowOf(web).wasDestroyCalled());
        sent("EgretWebView", "{\"action\":\"open\",\"url\":\"http://a/c.html\"}");
        web = (WebView) content.getChildAt(1);
        engine.game_engine_destory();
        assertTrue(web.getParent() == null && shadowOf(web).wasDestroyCalled() && !screenOn());
    }
}
