/*
 * Carries one call from the game runtime to a native module: the action name, its module name, the
 * module object and a JSON parameter object. execute sends pay, share and checkLogin to
 * NestDelegate.instance. Any other action goes by reflection to the module's public method of that
 * name, which receives this proxy and reads its input through getParams. Results come back through
 * invokeCallback, which hands login and checkLogin results to NestDelegate.instance.login and
 * sends all others to the engine through sendToRuntime.
 */
package org.egret.runtime.nest;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONException;
import org.json.JSONObject;

public class NestProxy {

    private String moduleName;
    private Object module;
    private EgretGameEngineBase gameEngine;
    public String action;//action标识
    public JSONObject key_params;


    public NestProxy(EgretGameEngineBase gameEngine, Object obj, String moduleName, String action, JSONObject key_params) {
        module = obj;
        this.action = action;
        this.key_params = key_params;
        this.gameEngine = gameEngine;
        this.moduleName = moduleName;
    }

    private void executeImplements() {
        // getMethods includes inherited public methods in no fixed order, and only names are
        // compared, so among overloads any one may be picked; the target must accept this proxy as
        // its single argument.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(action)) {
                invokeMethod(method);
                return;
            }
        }
        // The runtime gets no reply in this case; only this log line records it.
        Log.e("Nest", "未找到指定的方法:" + this.moduleName + "." + action);
    }

    /**
     * Reflection failures are printed and not rethrown. An exception thrown by the target method
     * answers the runtime with {"result":"-1"}.
     */
    private void invokeMethod(Method method) {
        try {
            method.invoke(module, this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            sendToRuntime(new JSONObject(Collections.singletonMap("result", "-1")));
        }
    }

    /**
     * 执行接口调用
     */
    public void execute() {
        if (action.equals("pay")) {
            NestDelegate.instance.pay(this);
        } else if (action.equals("share")) {
            NestDelegate.instance.share(this);
        } else if (action.equals("checkLogin")) {
            NestDelegate.instance.checkLogin(this);
        } else {
            this.executeImplements();
        }

    }


    public JSONObject getAppInfo() {
        return NestDelegate.instance.getAppInfoParams();
    }

    public JSONObject getGlobalParams() {
        // Deprecated alias that logs on every call before delegating.
        Log.e("deprecated", "请使用NestProxy.getAppInfo代替NextProxy.getGlobalParams");
        return this.getAppInfo();
    }


    public JSONObject getParams() {
        return key_params;
    }

    /**
     * Adds one parameter to key_params, which is created when the call had none.
     */
    public void setParam(String key, Object value) throws JSONException {
        if (key_params == null) {
            key_params = new JSONObject();
        }
        key_params.put(key, value);
    }

    /**
     * Adds every entry of params to key_params, replacing those with the same key.
     */
    public void setParam(JSONObject params) throws JSONException {
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            setParam(key, params.get(key));
        }
    }

    /**
     * 回调结果：login/checkLogin 交给登录处理，其余发送到runtime中
     */
    public void invokeCallback(JSONObject params) {
        // A checkLogin call is sent to NestDelegate by execute, and its result returns there
        // through login instead of going straight to the runtime.
        if (action.equals("login") || action.equals("checkLogin")) {
            NestDelegate.instance.login(this, params);
        } else {
            this.sendToRuntime(params);
        }

    }

    /**
     * Replaces every parameter and goes straight to reflection, so the pay, share and checkLogin
     * routing in execute is bypassed here.
     */
    public void onHookComplete(JSONObject params) {
        this.key_params = params;
        this.executeImplements();

    }

    /**
     * 发送回调接口到runtime中
     */
    public void sendToRuntime(JSONObject result) {
        // The error text is shown to the user, and the result is still forwarded below.
        if (result != null && result.has("errorMessage")) {
            try {
                EgretNativeUI.showErrorTips(result.getString("errorMessage"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // For action "share", module "social" and result {"result":"-1"}, the "nest" interface
        // receives an object with action "share", module "social" and data {"result":"-1"}; data
        // is left out when result is null.
        JSONObject params = new JSONObject();
        try {
            params.put("action", this.action);
            params.put("module", this.moduleName);

            if (result != null) {
                params.put("data", result);
            }
            gameEngine.callEgretInterface("nest", params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
