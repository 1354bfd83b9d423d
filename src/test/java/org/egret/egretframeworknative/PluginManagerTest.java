/*
 * Checks the plugins and Nest modules that game_engine_init wires up, driven the way the script
 * drives them through RuntimeInterfaceBridge and observed as the nativeCallInterface calls
 * EngineStub records. A StubServer serving the activity's files directory answers the platform's
 * HTTPS requests, so a missing file is a failed request and a written file is a fixed answer. The
 * options fix game id g1 and spid 9392.
 */
package org.egret.egretframeworknative;

import static android.net.ConnectivityManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.*;

import org.egret.android.util.FileUtil;
import org.egret.bridge.core.RuntimeInterfaceBridge;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.runtime.nest.*;
import org.egret.stub.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Plugins and Nest as game_engine_init wires them; the platform is the stand-in server. Context, options and Nest are process-wide: each test's engine resets them, "user" is registered anew. */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
    EgretGameEngineBase engine = new EgretGameEngineBase();
    StubServer platform;

    @Before public void setUp() throws Exception {
        platform = new StubServer(activity.getFilesDir());
        platform.useForHttps();
        engine.game_engine_set_options(new HashMap<>(Map.of("egret.runtime.gameId", "g1", "egret.runtime.spid", "9392", "egret.runtime.nest", "2")));
        engine.game_engine_init(activity);
        activity.setContentView(engine.game_engine_get_view());
        Nest.getInstance().registerPlugin("user", new NestLoginImpl());
    }

    @After public void tearDown() {
        engine.game_engine_onStop();
        platform.stop();
        System.clearProperty("stub.httpsPort");
    }

    /** What the runtime sends the script within ms of this call (no call if content is null), with ' for ". */
    static String sent(String name, String content, int ms) {
        // Clears recorded calls first so that only the answer to this call can match.
        EngineStub.clear();
        if (content != null) RuntimeInterfaceBridge.onCallInterface(name, content);
        String sent = null;
        // Each round idles the main looper, then waits 20 ms, so 2000 ms gives 100 rounds and
        // anything under 20 ms gives none.
        for (int i = 0; sent == null && i < ms / 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sent = EngineStub.await("nativeCallInterface(", 20);
        }
        // Drops the 20-character nativeCallInterface( prefix, so the result starts with the
        // interface name and keeps the closing parenthesis.
        return sent == null ? null : sent.substring(20).replace('"', '\'');
    }

    static void assertNetworkInfo(String type) {
        assertEquals("egret.networkInfo,{'action':'getNetworkInfo','data':'" + type + "'})",
                sent("egret.networkInfo", "{'action':'getNetworkInfo'}", 2000));
    }

    @Test public void networkInfoAnswersTypeAndListensUntilDestroy() {
        assertNetworkInfo("mobile");
        shadowOf(connectivity.getActiveNetworkInfo()).setConnectionType(TYPE_WIFI);
        assertNetworkInfo("wifi");
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNetworkInfo("none");
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
        assertNetworkInfo("unknown");
        // Asking to listen sends no immediate answer; the next broadcast does, carrying the
        // current type.
        assertNull(sent("egret.networkInfo", "{'action':'listenNetworkInfoChanged'}", 200));
        activity.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        // An empty name with null content only waits for whatever the runtime sends next.
        assertEquals("egret.networkInfo,{'action':'listenNetworkInfoChanged','data':'unknown'})", sent("", null, 2000));
        engine.game_engine_destory();
        activity.sendBroadcast(new Intent(CONNECTIVITY_ACTION));
        assertNull(sent("", null, 200));
    }

    boolean screenOn() { return (activity.getWindow().getAttributes().flags & 128) != 0; }

    WebView open() {
        // The answer is ignored; the web view is found as the second child of the game view's
        // parent.
        sent("EgretWebView", "{'action':'open','url':'http://a/b.html'}", 100);
        WebView web = (WebView) ((ViewGroup) engine.game_engine_get_view().getParent()).getChildAt(1);
        assertEquals("http://a/b.html", shadowOf(web).getLastLoadedUrl());
        return web;
    }

    @Test public void webViewOpensOverGameAndFollowsLifecycleAsScreen() {
        WebView web = open();
        // Pause and resume reach the web view and switch the screen flag along with it.
        engine.game_engine_onPause();
        assertTrue(shadowOf(web).wasOnPauseCalled() && !screenOn());
        engine.game_engine_onResume();
        assertTrue(shadowOf(web).wasOnResumeCalled() && screenOn());
        sent("EgretWebView", "{'action':'close'}", 100);
        assertTrue(web.getParent() == null && shadowOf(web).wasDestroyCalled());
        web = open();
        engine.game_engine_destory();
        assertTrue(web.getParent() == null && shadowOf(web).wasDestroyCalled() && !screenOn());
    }

    /**
     * Sends a module call and checks that the reply echoes action and module before data; returns
     * the data part with its closing braces and parenthesis, e.g. {'result':'-1'}}).
     */
    static String nest(String module, String action, String param) {
        String answer = sent("nest", "{'module':'" + module + "','action':'" + action + "','param':" + param + "}", 5000);
        String head = "nest,{'action':'" + action + "','module':'" + module + "','data':";
        assertTrue(answer, String.valueOf(answer).startsWith(head));
        return answer.substring(head.length());
    }

    /**
     * Matches by prefix, so the query string after the path can be left out.
     */
    boolean asked(String path) { return platform.requests().stream().anyMatch(r -> r.path.startsWith(path)); }

    @Test public void checkLoginFailsAfterAppInfoForOtherSpids() {
        // For spid 9392, checkLogin fails without asking for app info.
        assertEquals("{'result':'-1'}})", nest("user", "checkLogin", "{}"));
        assertFalse(asked("/games/www/getAppInfo.php"));
        // With spid 77 the app info for g1_77 is fetched first; the server has no such file, so
        // login still fails.
        NestDelegate.instance.init("g1", "77");
        assertEquals("{'result':'-1'}})", nest("user", "checkLogin", "{}"));
        assertTrue(asked("/games/www/getAppInfo.php/g1_77"));
    }

    /**
     * Passes if neither the malformed call nor the unknown-module call throws.
     */
    @Test public void malformedOrUnknownModuleCallsAreDropped() {
        Nest.getInstance().callBack("x");
        Nest.getInstance().callBack("{'module':'none','action':'a'}");
    }

    public static class ChannelLogin {
        /**
         * Returns the script's params unchanged as the channel login result.
         */
        public void login(NestProxy proxy) { proxy.invokeCallback(proxy.getParams()); }
    }

    @Test public void registeredLoginSendsParamsToPlatformAndFails() {
        Nest.getInstance().registerPlugin("user", new ChannelLogin());
        assertTrue(nest("user", "login", "{'result':'0','token':'t 1'}").startsWith("{'result':'-1'"));
        // The params go to the platform as a form-encoded query, with the space in t 1 sent as +
        // and runtime=1 added.
        assertTrue(asked("/games/www/game.php/g1_9392?result=0&token=t+1&runtime=1"));
    }

    @Test public void undecryptableAnswersEndCheckLoginLoginAndPayInFailure() {
        NestDelegate.instance.init("g1", "77");
        // Each path is one the client asks the platform for; each file holds a body it cannot
        // decrypt.
        for (String path : new String[]{"games/www/getAppInfo.php/g1_77", "games/www/game.php/g1_77", "games/api.php"}) {
            new File(activity.getFilesDir(), path).getParentFile().mkdirs();
            FileUtil.writeString(new File(activity.getFilesDir(), path), "AAAA");
        }
        assertEquals("{'result':'-1'}})", nest("user", "checkLogin", "{}"));
        Nest.getInstance().registerPlugin("user", new ChannelLogin());
        assertTrue(nest("user", "login", "{'result':'0'}").startsWith("{'result':'-1'"));
        // Pay reports failure through a message object rather than a result code.
        assertTrue(nest("iap", "pay", "{'goodsId':'g7'}").startsWith("{'message'"));
    }

    @Test public void payEndsUnpaidFriendsListIsSentShareFailsOffline() throws Exception {
        assertTrue(nest("iap", "pay", "{'goodsId':'g7'}").startsWith("{'message'"));
        // The id is null in the pay request, as no login has happened.
        assertTrue(asked("/games/api.php?action=pay.buy&id=null&appId=g1&goodsId=g7&"));
        NestDelegate.instance.uploadFriendsList(new JSONObject("{'friends':['a']}"));
        // The friends array is sent as URL-encoded JSON.
        assertTrue(asked("/games/www/setFriendList.php?friendList=%5B%22a%22%5D&id=null&appId=g1"));
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, share ends with result -1.
        assertEquals("{'result':'-1'}})", nest("share", "share", "{}"));
    }
}
