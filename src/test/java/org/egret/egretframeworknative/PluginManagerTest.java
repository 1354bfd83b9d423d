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
import org.egret.runtime.nest.*;
import org.egret.stub.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** Plugins and Nest as game_engine_init wires them; the platform is the empty stand-in server. Context, options, Nest are process-wide: new engine per test, "user" reset. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ShadowConnectivityManager cm = shadowOf(activity.getSystemService(ConnectivityManager.class));
    EgretGameEngineBase engine = new EgretGameEngineBase();
    StubServer platform;

    @Before public void setUp() throws Exception {
        platform = new StubServer(activity.getFilesDir());
        platform.useAsProxy();
        engine.game_engine_set_options(new HashMap<>(Map.of("egret.runtime.egretRoot", activity.getFilesDir().getPath(),
                "egret.runtime.gameId", "g1", "egret.runtime.spid", "9392", "egret.runtime.nest", "2")));
        engine.game_engine_init(activity);
        activity.setContentView(engine.game_engine_get_view());
        Nest.getInstance().registerPlugin("user", new NestLoginImpl());
    }

    @After public void tearDown() {
        engine.game_engine_onStop();
        platform.stop();
        System.clearProperty("http.proxyHost");
    }

    /** The first call to the script within ms of its call, after "nativeCallInterface(", ' for ". */
    static String sent(String name, String content, int ms) {
        EngineStub.clear();
        if (content != null) RuntimeInterfaceBridge.onCallInterface(name, content);
        String sent = null;
        for (long end = System.currentTimeMillis() + ms; sent == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            sent = EngineStub.await("nativeCallInterface(", 20);
        }
        return sent == null ? null : sent.substring(20).replace('"', '\'');
    }

    static void assertNet(String type, String action, boolean call) {
        assertEquals("egret.networkInfo,{'action':'" + action + "','data':'" + type + "'})",
                sent("egret.networkInfo", call ? "{'action':'" + action + "'}" : null, 2000));
    }

    @Test public void networkInfoAnswersTypeAndListensUntilDestroy() {
        assertNet("mobile", "getNetworkInfo", true);
        cm.setActiveNetworkInfo(null);
        assertNet("none", "getNetworkInfo", true);
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, TYPE_WIFI, 0, true, State.CONNECTED));
        assertNet("wifi", "getNetworkInfo", true);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        assertNet("unknown", "getNetworkInfo", true);
        Intent change = new Intent(CONNECTIVITY_ACTION);
        activity.sendBroadcast(change);
        assertNull(sent("egret.networkInfo", "{'action':'listenNetworkInfoChanged'}", 200));
        activity.sendBroadcast(change);
        assertNet("unknown", "listenNetworkInfoChanged", false);
        engine.game_engine_destory();
        activity.sendBroadcast(change);
        assertNull(sent("", null, 200));
    }

    boolean screenOn() { return (activity.getWindow().getAttributes().flags & 128) != 0; }

    WebView open(String url) {
        sent("EgretWebView", "{'action':'open','url':'" + url + "'}", 100);
        WebView web = (WebView) ((ViewGroup) engine.game_engine_get_view().getParent()).getChildAt(1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        return web;
    }

    @Test public void webViewOpensOverGameAndFollowsLifecycleAsScreen() {
        WebView web = open("http://a/b.html");
        engine.game_engine_onPause();
        assertTrue(shadowOf(web).wasOnPauseCalled() && !screenOn());
        engine.game_engine_onResume();
        assertTrue(shadowOf(web).wasOnResumeCalled() && screenOn());
        sent("EgretWebView", "{'action':'close'}", 100);
        assertTrue(web.getParent() == null && shadowOf(web).wasDestroyCalled());
        web = open("http://a/c.html");
        engine.game_engine_destory();
        assertTrue(web.getParent() == null && shadowOf(web).wasDestroyCalled() && !screenOn());
    }

    static String nest(String module, String action, String param) {
        return sent("nest", "{'module':'" + module + "','action':'" + action + "','param':" + param + "}", 5000);
    }

    boolean asked(String path) { return platform.requests().stream().anyMatch(r -> r.path.startsWith(path)); }

    @Test public void checkLoginFailsAfterAppInfoForOtherSpids() {
        String noLogin = "nest,{'action':'checkLogin','module':'user','data':{'result':'-1'}})";
        assertEquals(noLogin, nest("user", "checkLogin", "{}"));
        assertFalse(asked("/games/www/getAppInfo.php"));
        NestDelegate.temp_instance.init("g1", "77");
        assertEquals(noLogin, nest("user", "checkLogin", "{}"));
        assertTrue(asked("/games/www/getAppInfo.php/g1_77"));
    }

    public static class ChannelLogin {
        public void login(NestProxy proxy) { proxy.invokeCallback(proxy.getParams()); }
    }

    @Test public void registeredLoginSendsParamsToPlatformAndFails() {
        Nest.getInstance().registerPlugin("user", new ChannelLogin());
        assertTrue(nest("user", "login", "{'result':'0','token':'t 1'}").startsWith("nest,{'action':'login','module':'user','data':{'result':'-1'"));
        assertTrue(asked("/games/www/game.php/g1_9392?result=0&token=t+1&runtime=1"));
    }

    @Test public void payEndsUnpaidAndShareFails() {
        assertTrue(nest("iap", "pay", "{'goodsId':'g7'}").startsWith("nest,{'action':'pay','module':'iap','data':{'message'"));
        assertTrue(asked("/games/api.php?action=pay.buy&id=null&appId=g1&goodsId=g7&"));
        String shareError = "nest,{'action':'share','module':'share','data':{'result':'-1'}})";
        assertEquals(shareError, nest("share", "share", "{}"));
        cm.setActiveNetworkInfo(null);
        assertEquals(shareError, nest("share", "share", "{}"));
    }

    @Test public void uploadFriendsListSendsTheList() throws Exception {
        NestDelegate.temp_instance.uploadFriendsList(new JSONObject("{'friends':['a']}"));
        assertTrue(asked("/games/www/setFriendList.php?friendList=%5B%22a%22%5D&id=null&appId=g1"));
    }
}
