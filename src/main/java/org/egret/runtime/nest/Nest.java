/*
 * Routes JSON messages from the game engine to per-module plugin objects. callBack parses a
 * message with "action", "module" and an optional "param". It looks up the plugin for that module,
 * creating and registering the built-in implementation on first use for the five known names, and
 * runs it through a NestProxy. init should run first: it stores the engine given to every proxy
 * and passes the game and sp ids from GameOptions to NestDelegate. The URL and JSON helpers are
 * shared with NestDelegate.
 */
package org.egret.runtime.nest;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.HashMap;

import org.egret.egretframeworknative.RuntimeContext;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.GameOptions;
import org.json.JSONException;
import org.json.JSONObject;

public class Nest {
    private static final String TAG = Nest.class.getSimpleName();
    private static final String JS_KEY_ACTION = "action";
    private static final String JS_KEY_MODULE = "module";
    private static final String JS_KEY_DATA = "data";
    private static Nest instance = null;
    /**
     * Keyed by module name. registerPlugin replaces any existing entry, so a plugin registered
     * before the first message for a module is used instead of the built-in one.
     */
    private HashMap plugins = new HashMap();
    private EgretGameEngineBase gameEngine;
    private Nest() {

    }

    /**
     * Constant names must match the "module" text exactly, because valueOf is case-sensitive.
     */
    private static enum NestModule {
        user, iap, app, share, social,
    }

    /**
     * Returns null when the text is not JSON or lacks "action" or "module". A missing "param" is
     * tolerated and leaves param null.
     */
    private NestProxy createProxy(String src) {
        NestProxy proxy = null;
        JSONObject json = null;
        try {
            json = new JSONObject(src);
        } catch (JSONException e) {
            e.printStackTrace();
            return proxy;
        }
        String action = null;
        try {
            action = json.getString(JS_KEY_ACTION);
        } catch (JSONException e) {
            Log.e(TAG, "error action");
        }
        if (action == null) {
            return proxy;
        }
        String module = null;
        try {
            module = json.getString(JS_KEY_MODULE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (module == null) {
            return proxy;
        }
        JSONObject param = null;
        try {
            param = json.getJSONObject("param");
        } catch (JSONException e) {
        }
        // Registered plugins take priority; the enum lookup runs only for modules not yet in the
        // map, so each built-in is created once and then reused.
        Object plugin = plugins.get(module);
        NestModule nestModule;

        if (plugin == null) {
            try {
                nestModule = NestModule.valueOf(module);
            } catch (IllegalArgumentException e) {
                RuntimeContext.error(TAG, "could not find nest module :" + module);
                return proxy;
            }
            switch (nestModule) {
                case user:
                    registerPlugin(module, new NestLoginImpl());
                    plugin = plugins.get(module);
                    break;
                case iap:
                    registerPlugin(module, new NestPayImpl());
                    plugin = plugins.get(module);
                    break;
                case app:
                    registerPlugin(module, new NestAppImpl());
                    plugin = plugins.get(module);
                    break;
                case share:
                    registerPlugin(module, new NestShareImpl());
                    plugin = plugins.get(module);
                    break;
                case social:
                    registerPlugin(module, new NestSocialImpl());
                    plugin = plugins.get(module);
                    break;
                default:
                    RuntimeContext.error(TAG, "could not find nest module :" + module);
                    break;
            }
        }

        // gameEngine is still null if init has not been called.
        proxy = new NestProxy(gameEngine, plugin, module, action, param);

        return proxy;
    }

    public static Nest getInstance() {
        // Created on the first call; later calls return the same object.
        if (instance == null) {
            instance = new Nest();
        }
        return instance;
    }

    public static String getStringFromJSON(JSONObject json, String name) {
        return getStringFromJSON(json, name, "");
    }

    /**
     * Returns defaultValue when the key is missing. The two-argument overload passes "".
     */
    public static String getStringFromJSON(JSONObject json, String name, String defaultValue) {
        String value = defaultValue;
        try {
            value = json.getString(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String toURLEncoded(String paramString) {
        // Null and "" both give "", the same value returned when encoding fails.
        if ((paramString == null) || (paramString.equals(""))) {
            Log.d("GameEngine", "toURLEncoded error:" + paramString);
            return "";
        }

        try {
            String str = new String(paramString.getBytes(), "UTF-8");
            // Encodes as form data in UTF-8, so "a b&c" becomes "a+b%26c".
            str = URLEncoder.encode(str, "UTF-8");
            return str;
        } catch (Exception e) {
            Log.d("GameEngine", "toURLEncoded error:" + paramString, e);
        }

        return "";
    }

    /**
     * Messages that cannot be parsed or are incomplete are dropped here without a callback.
     */
    public void callBack(String src) {
        NestProxy proxy = createProxy(src);
        if (proxy != null) {
            proxy.execute();
        }
    }

    public void init(EgretGameEngineBase gameEngine, Context context) {
        String appId = GameOptions.getInstance().getStringOption("egret.runtime.gameId");
        String spId = GameOptions.getInstance().getStringOption("egret.runtime.spid");

        // Missing ids are only logged; init still continues and passes the null or empty values
        // on.
        if (appId == null || appId.isEmpty()) {
            Log.e(TAG, "appId is null");
        }

        if (spId == null || spId.isEmpty()) {
            Log.e(TAG, "spId is null");
        }

        NestDelegate.instance.init(appId, spId);
        this.gameEngine = gameEngine;
    }

    /***
     * 插件注册接口
     */
    public void registerPlugin(String module, Object plugin) {
        Log.d(TAG, "register plugin : " + module);
        plugins.put(module, plugin);
    }


}
