/*
 * Performs the network side of the Nest modules for a NestProxy: app info before login, login and
 * pay requests, sharing and friend-list upload. Requests run on new threads that show a loading
 * bar, fetch through NetClass2, decode the reply and decrypt it with the embedded public key. The
 * thread then resumes the proxy with onHookComplete or reports failure with invokeCallback or
 * sendToRuntime. State lives in the single static instance: init stores the ids every request
 * uses, login stores credentials, and checkLogin stores the app info. init must run before the
 * other methods, since several start by comparing egretSpId.
 */
package org.egret.runtime.nest;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.egret.android.util.CryptoUtil;
import org.egret.android.util.DigestUtil;
import org.egret.egretframeworknative.RuntimeContext;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.egret.egretframeworknative.engine.GameOptions;
import org.json.JSONException;
import org.json.JSONObject;

public class NestDelegate {
    public static NestDelegate instance = new NestDelegate();
    private static final String TAG = "NestDelegate";

    private String egretAppId;
    private String egretSpId;
    /**
     * Package-visible. pay and uploadFriendsList insert it into their URLs, and no method in this
     * class assigns it.
     */
    String egretUserId;

    private final String SP_ID_WEIBO = "10675";
    private final String NEST_VERSION_TWO = "2";
    /**
     * The hex form of the public key used to decrypt every server reply; hexToBytes converts it on
     * each use.
     */
    private final static String RSA_PUBLIC_KEY_CHANNEL = "30819f300d06092a864886f70d010101050003818d0030818902818100f6e74560577e55ab47b4afae01075304dba1588efedc53ae0fdae170162a63942b937e0e1101a53bf2a9122248d91a9e50173130cb058eceb54ac6d89c9e7d98306f36e7bd2edd77957ff05ed50c8653fc6e28f94257309c1eb550915b5202fce95f74ce6097b378a9bba4538289eb85dad3fd7658fb26be23c8b98dabf6f8070203010001";
    /**
     * Values written to the "result" key of replies sent back to the script.
     */
    private final static String STATUS_ERROR = "-1";
    private final static String STATUS_SUCCESS = "0";
    private String userId;
    private String appKey;
    private String sign;
    /**
     * Appended to the share text in share(); no method in this class assigns it.
     */
    private String gameUrl;
    private String accessToken;
    private JSONObject appInfo;


    /**
     * Keeps only the "data" object, and for SP_ID_WEIBO overwrites its "appUrl" with
     * "channelAppUrl". On a JSON error appInfo keeps whatever was parsed last: the whole reply if
     * "data" is missing, the data object if "channelAppUrl" is missing, or null if the text is not
     * JSON.
     */
    final void setAppInfoParams(String response) {
        Log.d(TAG, "appInfo:" + response);
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject(response);
            jsonObj = jsonObj.getJSONObject("data");

            if (egretSpId.equals(SP_ID_WEIBO)) {
                jsonObj.put("appUrl", jsonObj.getString("channelAppUrl"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        appInfo = jsonObj;
    }

    /**
     * Both share outcomes close the loading bar, set "result" on the given object, pass it to
     * invokeCallback and then show a message.
     */
    final void shareDone(final NestProxy proxy, JSONObject result) {
        try {
            EgretNativeUI.dismissLoadingBar();
            result.put("result", STATUS_SUCCESS);
            proxy.invokeCallback(result);
            EgretNativeUI.showErrorTips("分享完成");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    final void shareError(final NestProxy proxy, JSONObject result) {
        try {
            EgretNativeUI.dismissLoadingBar();
            result.put("result", STATUS_ERROR);
            proxy.invokeCallback(result);
            EgretNativeUI.showErrorTips("分享失败");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //检测登录请求域服务器的独特参数
    public void checkLogin(final NestProxy proxy) {
        // For this sp id the app-info request is skipped and the proxy continues at once with its
        // own params.
        if (egretSpId.equals("9392")) {
            proxy.onHookComplete(proxy.key_params);
        } else {
            // The path ends with the app id, "_" and the sp id, for example 123_456 for app 123
            // and sp 456.
            String getUrl = "https://api.gameplatform.example/games/www/getAppInfo.php/" + egretAppId + "_";
            final String url = getUrl + egretSpId;
            RuntimeContext.info(TAG, "egret checkLogin url:" + url);
            new Thread() {
                @Override
                public void run() {
                    EgretNativeUI.showLoadingBar("请求登录参数", "请稍候。。。");
                    NetClass2 netClass = new NetClass2();
                    String response = netClass.getRequest(url);
                    JSONObject error = new JSONObject();
                    try {

                        EgretNativeUI.dismissLoadingBar();
                        // The reply is decoded and then decrypted with the public key; a failure
                        // at any step goes to the catch, which reports result "-1" through
                        // invokeCallback.
                        byte[] publicKey = CryptoUtil.hexToBytes(RSA_PUBLIC_KEY_CHANNEL);
                        byte[] decrypted = CryptoUtil.decryptByPublicKey(CryptoUtil.decode(response), publicKey);
                        String appInfo = new String(decrypted, "UTF-8");
                        // setAppInfoParams handles its own JSON errors, so a decrypted text that
                        // is not JSON still continues the login, with appInfo left null.
                        setAppInfoParams(appInfo);
                        // Continues the proxy with its original params; the stored app info is
                        // read later through getAppInfoParams.
                        proxy.onHookComplete(proxy.key_params);

                    } catch (Exception e) {
                        e.printStackTrace();
                        EgretNativeUI.dismissLoadingBar();
                        try {
                            error.put("result", STATUS_ERROR);
                            proxy.invokeCallback(error);
                            EgretNativeUI.showErrorTips("获取登录参数失败");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }.start();

        }
    }

    public JSONObject getAppInfoParams() {
        return appInfo;
    }

    /**
     * Called from Nest.init; the values may be null or empty if the options were missing.
     */
    public void init(String appId, String spId) {
        egretAppId = appId;
        egretSpId = spId;
    }

    /**
     * 拼接登录参数并请求服务器
     */
    public void login(final NestProxy proxy, final JSONObject result) {
        try {
            // The token is read before the result check. If "access_token" is missing, the
            // JSONException also skips that check and execution falls through to building the URL.
            if (egretSpId.equals(SP_ID_WEIBO)) {
                accessToken = result.getString("access_token");
            }
            // Any result other than "0" goes straight back to the runtime without a network call.
            if (!result.getString("result").equals(STATUS_SUCCESS)) {
                proxy.sendToRuntime(result);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every key of the result, "result" included, becomes a query parameter in the iterator's
        // order. For example, {"result":"0","token":"a b"} gives "?result=0&token=a+b" before
        // "&runtime=1".
        Iterator iter = result.keys();

        String getUrl = "https://api.gameplatform.example/games/www/game.php/" + egretAppId + "_";
        String url = getUrl + egretSpId;
        boolean getFirst = true;
        while (iter.hasNext()) {
            if (getFirst) {
                url += "?";
                getFirst = false;
            } else {
                url += "&";
            }

            String key = iter.next().toString();
            try {
                url += key + "=" + Nest.toURLEncoded(result.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        url += "&runtime=1";

        try {
            // When "spLogin" is "1", the digest of "appId=" + sp id + "userId=" + userId + appKey
            // is added as sign, with no separators. For example, sp 456, user u1 and key k digest
            // "apmSj=020rehkVr=r8w". A missing userId or appKey keeps the value stored by an
            // earlier login.
            if (result.has("spLogin") && result.getString("spLogin").equals("1")) {

                if (result.has("userId")) {
                    userId = result.getString("userId");
                } else {
                    Log.e(TAG, "login param userId not found");
                }

                if (result.has("appKey")) {
                    appKey = result.getString("appKey");
                } else {
                    Log.e(TAG, "login param appKey not found");
                }

                sign = DigestUtil.digest(
                        "appId=" + egretSpId
                                + "userId=" + userId
                                + appKey
                );

                url += "&sign=" + sign;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RuntimeContext.info(TAG, "egret login url:" + url);

        final String loginUrl = url;
        new Thread() {
            @Override
            public void run() {
                EgretNativeUI.showLoadingBar("请求登录参数", "请稍候。。。");
                String response = new NetClass2().getRequest(loginUrl);
                // The bar is dismissed before decoding so that it closes on both the success and
                // failure paths.
                EgretNativeUI.dismissLoadingBar();
                try {
                    byte[] publicKey = CryptoUtil.hexToBytes(RSA_PUBLIC_KEY_CHANNEL);
                    byte[] decrypted = CryptoUtil.decryptByPublicKey(CryptoUtil.decode(response), publicKey);
                    String answer = new String(decrypted, "UTF-8");

                    JSONObject object = new JSONObject(answer);

                    // A "channelRet" reply is merged into the proxy params together with method
                    // "login" and the integer "channelId"; a missing channelId throws and takes
                    // the failure path. Without "channelRet", the proxy continues with its params
                    // unchanged.
                    if (object.has("channelRet")) {
                        JSONObject channelRet = object.getJSONObject("channelRet");
                        int channelId = object.getInt("channelId");
                        proxy.setParam("method", "login");
                        proxy.setParam(channelRet);
                        proxy.setParam("channelId", channelId);
                        proxy.onHookComplete(proxy.key_params);
                    } else {
                        proxy.onHookComplete(proxy.key_params);
                    }
                } catch (Exception e) {
                    // The caller's result object is reused: "message" and result "-1" are added
                    // before it is sent back.
                    e.printStackTrace();
                    Log.e(TAG, "登录失败:" + response);
                    try {
                        result.put("message", "登录失败");
                        result.put("result", STATUS_ERROR);
                    } catch (JSONException e1) {
                    }
                    proxy.sendToRuntime(result);
                }
            }
        }.start();
    }

    public void pay(final NestProxy proxy) {
        JSONObject param = proxy.key_params;
        // Nothing is sent when the proxy has no params. A missing "goodsId" throws, and the
        // exception is only logged, so no request is made and no reply is sent.
        if (param != null) {
            try {
                String goodsId = param.getString("goodsId");
                // Defaults: goodsNumber and serverId are "1" and ext is "".
                String goodsNumber = Nest.getStringFromJSON(param, "goodsNumber", "1");

                String serverId = Nest.getStringFromJSON(param, "serverId", "1");
                String ext = Nest.getStringFromJSON(param, "ext");

                // Values are inserted as given, unlike login, which encodes them; time is the
                // current epoch milliseconds.
                String getUrl = "https://api.gameplatform.example/games/api.php?action=pay.buy" + "&id=" + egretUserId + "&";
                getUrl += "appId=" + egretAppId + "&";
                getUrl += "goodsId=" + goodsId + "&";
                getUrl += "goodsNumber=" + goodsNumber + "&";
                getUrl += "serverId=" + serverId + "&";
                getUrl += "time=" + System.currentTimeMillis() + "&";
                getUrl += "ext=" + ext + "&";
                getUrl += "runtime=1";

                Object coopId = GameOptions.getInstance().getOption("egret.runtime.coop");
                // The "cps" coop option adds open and data parameters built from the app and sp
                // ids.
                if (coopId != null && coopId.equals("cps")) {
                    getUrl += "&open=egret&data=open_";
                    getUrl += egretAppId + "_" + egretSpId;
                }

                RuntimeContext.info(TAG, "egret pay url:" + getUrl);

                final String url = getUrl;
                new Thread() {
                    @Override
                    public void run() {
                        EgretNativeUI.showLoadingBar("请求支付参数", "请稍候。。。");
                        String response = new NetClass2().getRequest(url);
                        EgretNativeUI.dismissLoadingBar();
                        JSONObject result = new JSONObject();
                        try {
                            byte[] publicKey = CryptoUtil.hexToBytes(RSA_PUBLIC_KEY_CHANNEL);
                            byte[] decrypted = CryptoUtil.decryptByPublicKey(CryptoUtil.decode(response), publicKey);
                            String answer = new String(decrypted, "UTF-8");

                            JSONObject object = new JSONObject(answer);
                            // Unlike login, pay requires both "channelRet" and "channelId"; a
                            // reply without them takes the error path.
                            JSONObject channelRet = object.getJSONObject("channelRet");
                            int channelId = object.getInt("channelId");
                            proxy.setParam("method", "pay");
                            proxy.setParam(channelRet);
                            proxy.setParam("channelId", channelId);
                            proxy.onHookComplete(proxy.key_params);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(TAG, "登录失败:" + response);
                            try {
                                result.put("message", "登录失败");
                                result.put("result", STATUS_ERROR);
                            } catch (JSONException e1) {
                            }
                            proxy.sendToRuntime(result);
                        }
                    }
                }.start();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void share(final NestProxy proxy) {

        // The option is compared as text with NEST_VERSION_TWO.
        String version = GameOptions.getInstance().getOption("egret.runtime.nest").toString();

        final JSONObject result = new JSONObject();
        //新版本微博大域下就可以直接分享
        if (egretSpId.equals(SP_ID_WEIBO) && version.equals(NEST_VERSION_TWO)) {
            String status = "";
            JSONObject shareParams = proxy.key_params;
            if (shareParams == null) {
                shareError(proxy, result);
                return;
            }

            //获取分享文本
            status = Nest.getStringFromJSON(shareParams, "description", "") + gameUrl;

            try {
                final HttpPost httpRequest = new HttpPost(
                        "https://api.weibo.com/2/statuses/update.json");
                List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("access_token", accessToken));
                params.add(new BasicNameValuePair("status", status));
                // The entity is built on the caller's thread; its encoding exception is an
                // IOException and is handled by the outer catch.
                httpRequest.setEntity(new UrlEncodedFormEntity(params,
                        HTTP.UTF_8));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EgretNativeUI.showLoadingBar("请求分享参数", "请稍候。。。");
                            HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest);
                            // Success needs HTTP 200 and a JSON body without an "error" key; every
                            // other outcome, including thrown exceptions, calls shareError.
                            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                String strResult = EntityUtils.toString(httpResponse.getEntity());
                                JSONObject res = new JSONObject(strResult);

                                if (res.has("error")) {
                                    shareError(proxy, result);
                                } else {
                                    shareDone(proxy, result);
                                }
                            } else {
                                shareError(proxy, result);
                            }
                        } catch (ClientProtocolException e) {
                            e.printStackTrace();
                            shareError(proxy, result);
                        } catch (IOException e) {
                            e.printStackTrace();
                            shareError(proxy, result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            shareError(proxy, result);
                        }
                    }
                }).start();
            } catch (IOException e) {
                e.printStackTrace();
                shareError(proxy, result);
            }
        } else {
            //其他渠道或者是其他版本的微博
            if (EgretNativeUI.getNetStatus()) {
                proxy.onHookComplete(proxy.key_params);
            } else {
                shareError(proxy, result);
            }
        }
    }

    public void uploadFriendsList(JSONObject param) {
        String getUrl = null;

        try {
            // The friends array is serialized and URL-encoded. If "friends" is missing, getUrl
            // stays null and no request is sent.
            String friendsList = param.getJSONArray("friends").toString();
            friendsList = URLEncoder.encode(friendsList, "UTF-8");

            getUrl = "https://api.gameplatform.example/games/www/setFriendList.php?friendList=" + friendsList + "&";
            getUrl += "id=" + egretUserId + "&";
            getUrl += "appId=" + egretAppId;

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (getUrl != null) {
            // Uses the callback form of getRequest; the reply is only logged, and nothing is
            // reported to the script.
            new NetClass2().getRequest(getUrl, new IRequestCallBack() {
                @Override
                public void request(final String result) {
                    Log.d(TAG, "call friend info:" + result);
                }
            });
        }
    }
}
