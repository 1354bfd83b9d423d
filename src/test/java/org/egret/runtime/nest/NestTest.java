package org.egret.runtime.nest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.io.File;
import java.util.*;

import org.egret.bridge.core.RuntimeInterfaceBridge;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.stub.EngineStub;
import org.egret.stub.StubServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The script's "nest" calls through a runtime started by game_engine_init; the platform is the stand-in server, which holds nothing and cannot sign. Nest and the runtime's context are process-wide: each test makes a new engine and resets the "user" module. */
@RunWith(RobolectricTestRunner.class)
public class NestTest {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    EgretGameEngineBase engine = new EgretGameEngineBase();
    StubServer platform;

    @Before public void setUp() throws Exception {
        platform = new StubServer(activity.getFilesDir());
        platform.useAsProxy();
        engine.game_engine_set_options(new HashMap<>(Map.of("egret.runtime.egretRoot", new File(activity.getFilesDir(), "r").getPath(),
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

    static String call(String module, String action, String param) throws Exception {
        EngineStub.clear();
        RuntimeInterfaceBridge.onCallInterface("nest", "{\"module\":\"" + module + "\",\"action\":\"" + action + "\",\"param\":" + param + "}");
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String sent = EngineStub.await("nativeCallInterface(nest,", 0);
            if (sent != null) return sent;
        }
        return null;
    }

    String asked(String path) {
        return platform.requests().stream().map(r -> r.path).filter(p -> p.startsWith(path)).findFirst().orElse(null);
    }

    @Test public void checkLoginAnswersNoLoginAfterAppInfoForOtherSpids() throws Exception {
        String noLogin = "nativeCallInterface(nest,{\"action\":\"checkLogin\",\"module\":\"user\",\"data\":{\"result\":\"-1\"}})";
        assertEquals(noLogin, call("user", "checkLogin", "{}"));
        assertNull(asked("/games/www/getAppInfo.php"));
        NestDelegate.temp_instance.init("g1", "77");
        assertEquals(noLogin, call("user", "checkLogin", "{}"));
        assertNotNull(asked("/games/www/getAppInfo.php/g1_77"));
    }

    public static class ChannelLogin {
        public void login(NestProxy proxy) { proxy.invokeCallback(proxy.getParams()); }
    }

    @Test public void registeredLoginSendsItsParametersToThePlatform() throws Exception {
        Nest.getInstance().registerPlugin("user", new ChannelLogin());
        String sent = call("user", "login", "{\"result\":\"0\",\"token\":\"t 1\"}");
        assertNotNull(asked("/games/www/game.php/g1_9392?result=0&token=t+1&runtime=1"));
        assertTrue(sent, sent.contains("\"action\":\"login\"") && sent.contains("\"result\":\"-1\""));
    }

    @Test public void payEndsUnpaidAndShareOffNetworkFails() throws Exception {
        String sent = call("iap", "pay", "{\"goodsId\":\"g7\"}");
        assertNotNull(asked("/games/api.php?action=pay.buy&id=null&appId=g1&goodsId=g7&goodsNumber=1&serverId=1&time="));
        assertTrue(sent, sent.contains("\"module\":\"iap\"") && sent.contains("\"result\":\"-1\""));
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals("nativeCallInterface(nest,{\"action\":\"share\",\"module\":\"share\",\"data\":{\"result\":\"-1\"}})", call("share", "share", "{}"));
    }

    @Test public void uploadFriendsListSendsTheList() throws Exception {
        NestDelegate.temp_instance.uploadFriendsList(new JSONObject("{\"friends\":[\"a\"]}"));
        assertNotNull(asked("/games/www/setFriendList.php?friendList=%5B%22a%22%5D&id=null&appId=g1"));
    }
}
