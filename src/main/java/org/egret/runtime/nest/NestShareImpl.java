/*
 * Routes every share call to NestDelegate's shareError with an empty JSON object.
 */
package org.egret.runtime.nest;

import org.json.JSONObject;

/**
 * The "share" module of a build with no channel SDK: there is nothing to share to, so share ends
 * in the share error.
 */
public class NestShareImpl {

    public void share(NestProxy proxy) {
        NestDelegate.instance.shareError(proxy, new JSONObject());
    }
}
