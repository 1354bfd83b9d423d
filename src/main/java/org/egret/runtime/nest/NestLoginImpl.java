/*
 * Answers both user calls through the proxy's callback with the same failure JSON, so callers
 * always see a failed login.
 */
package org.egret.runtime.nest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "user" module of a build with no channel SDK: there is no login, so checkLogin and login
 * both answer {"result":"-1"}.
 */
public class NestLoginImpl {

    private void answerFailure(NestProxy proxy) {
        // The result is the string "-1", not a number, and a new object is built for each call.
        JSONObject result = new JSONObject();
        try {
            result.put("result", "-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        proxy.invokeCallback(result);
    }

    public void checkLogin(NestProxy proxy) {
        answerFailure(proxy);
    }

    public void login(NestProxy proxy) {
        answerFailure(proxy);
    }
}
