/*
 * Answers every pay call at once through the proxy's callback with a failure JSON whose result is
 * the string "-1".
 */
package org.egret.runtime.nest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "iap" module of a build with no channel SDK: there is no payment, so pay answers
 * {"result":"-1"}.
 */
public class NestPayImpl {

    public void pay(NestProxy proxy) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", "-1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        proxy.invokeCallback(result);
    }
}
