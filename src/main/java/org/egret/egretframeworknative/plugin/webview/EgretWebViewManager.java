/*
 * Registers a script interface named EgretWebView with the engine when the host is created and
 * parses each call's JSON into open or close. At most one WebView is held: open makes it on first
 * use, close removes and destroys it. The context from onCreate builds the WebView and, cast to
 * Activity, receives it as full-screen content, so onCreate must come before any open.
 */
package org.egret.egretframeworknative.plugin.webview;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

import org.egret.egretframeworknative.LifecycleListener;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens a WebView over the game for the script's "EgretWebView" interface:
 * {"action":"open","url":"..."} shows the page, {"action":"close"} removes it. The host
 * Activity's pause, resume and destroy reach the open WebView.
 */
public class EgretWebViewManager implements LifecycleListener {

    private static final String TAG = "EgretWebView";

    private EgretGameEngineBase gameEngine;
    private Context context;
    private WebView webView;

    public EgretWebViewManager(EgretGameEngineBase gameEngine) {
        this.gameEngine = gameEngine;
    }

    /**
     * Runs on the UI thread, as every script interface callback does. A second open loads the
     * new url into the WebView already shown.
     */
    void open(String url) {
        if (webView == null) {
            webView = new WebView(context);
            // A plain WebViewClient keeps link loads inside this WebView instead of handing them
            // to another app.
            webView.setWebViewClient(new WebViewClient());
            ((Activity) context).addContentView(webView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        webView.loadUrl(url);
    }

    void close() {
        if (webView != null) {
            // The WebView leaves its parent before destroy, and the field is nulled after, so a
            // later open builds a fresh one.
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onCreate(Context context) {
        this.context = context;
        // The map holds one entry keyed by TAG whose value has a public callBack(String) taking
        // the JSON text; a missing action, or a missing url on open, is logged and the call
        // dropped.
        HashMap callInterfaces = new HashMap();
        callInterfaces.put(TAG, new Object() {
            public void callBack(String content) {
                try {
                    JSONObject json = new JSONObject(content);
                    String action = json.getString("action");
                    if ("open".equals(action)) {
                        open(json.getString("url"));
                    } else if ("close".equals(action)) {
                        close();
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "bad call: " + content);
                }
            }
        });
        gameEngine.setRuntimeInterfaceSet(callInterfaces);
    }

    @Override
    public void onDestory() {
        close();
    }

    @Override
    public void onPause() {
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
    }
}
