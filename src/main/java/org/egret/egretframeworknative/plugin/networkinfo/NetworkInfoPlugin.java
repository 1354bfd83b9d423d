/*
 * Reports the device's network type to the game engine as a JSON message under this plugin's tag.
 * The type is one of the strings "wifi", "mobile", "none" or "unknown". onCreate stores the
 * context and registers a callback object with the engine. Both registerNetStateReceiver and the
 * type lookup use that stored context, so onCreate must run first. onDestory unregisters the
 * receiver that registerNetStateReceiver created.
 */
package org.egret.egretframeworknative.plugin.networkinfo;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import org.egret.egretframeworknative.LifecycleListener;
import org.egret.egretframeworknative.engine.EgretGameEngineBase;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkInfoPlugin implements LifecycleListener {

	private String TAG = "egret.networkInfo";
	private Context context;

	private EgretGameEngineBase gameEngine;
	private ConnectivityBroadcastReceiver receiver;

	private static String WIFI = "wifi";
		private static String  UNKNOWN= "unknown";
		private static String  MOBILE= "mobile";
		private static String  NONE= "none";

	public NetworkInfoPlugin(EgretGameEngineBase gameEngine) {
		this.gameEngine = gameEngine;
	}

	/**
	 * Picks the first CONNECTED entry in the order getAllNetworkInfo returns. The result is null
	 * when the manager is null or nothing is connected.
	 */
	private NetworkInfo getAvailableNetworkInfo(ConnectivityManager cm, Context context) {
		NetworkInfo info = null;
		if (cm == null) {
			info = null;
		} else {
			NetworkInfo[] infos = cm.getAllNetworkInfo();
			if (infos != null) {
				for (int i = 0; i < infos.length; i++) {
					if (infos[i].getState() == NetworkInfo.State.CONNECTED) {
						info = infos[i];
						break;
					}
				}
			}
		}
		return info;
	}
	/**
	 * Returns null without the ACCESS_NETWORK_STATE permission, which getNetWorkType then reports
	 * as "unknown".
	 */
	private  ConnectivityManager getConnectivityManager(Context context){
		ConnectivityManager cm = null;
		if (context.getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {

			cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}else {
			Log.w("NetworkInfoPlugin", "未提供指定的权限");
		}
		return cm;
	}
		/**
		 * Any connected type other than TYPE_WIFI counts as "mobile". For example, a connected
		 * mobile entry with Wi-Fi off gives "mobile", while no connected entry at all gives
		 * "none".
		 */
		public String getNetWorkType() {
		 String netWorkType = UNKNOWN;
		ConnectivityManager cm = getConnectivityManager(context);
		if(cm == null){
			netWorkType = UNKNOWN;
		}
		else {
			NetworkInfo networkInfo = getAvailableNetworkInfo(cm, context);
			if(networkInfo == null){
				netWorkType = NONE;
			}
			else {
				if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					netWorkType = WIFI;
				} else {
					netWorkType = MOBILE;
				}
			}
		}
		return netWorkType;
	}

	public Object invokeMethod(Context context, String methodName, Bundle params) {
		return null;
	}

	/**
	 * Sends a payload such as {"action":"getNetworkInfo","data":"wifi"}. If building the JSON
	 * fails, the error is printed and nothing is sent.
	 */
	public void notifyCurrentNetworkInfo() {
		String netWorkType = getNetWorkType();
		JSONObject callbackJson = new JSONObject();
		try {
			callbackJson.put("action", "getNetworkInfo");
			callbackJson.put("data", netWorkType);
			gameEngine.callEgretInterface(TAG, callbackJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Context context) {
		this.context = context;
		// The map holds a single entry keyed by TAG, and that key is the same tag used for the
		// outgoing calls.
		HashMap callInterfaces = new HashMap();
		callInterfaces.put(TAG, new EgretNetworkInfoCallback(this));
		gameEngine.setRuntimeInterfaceSet(callInterfaces);
	}

	@Override
	public void onDestory() {
		if (this.context != null) {
			if (receiver != null) {
				context.unregisterReceiver(receiver);
			}
		}
	}

	/**
	 * Has the same shape as notifyCurrentNetworkInfo, but uses the action
	 * "listenNetworkInfoChanged".
	 */
	public void onNetworkChange() {
		String netWorkType = getNetWorkType();
		JSONObject callbackJson = new JSONObject();
		try {
			callbackJson.put("action", "listenNetworkInfoChanged");
			callbackJson.put("data", netWorkType);
			gameEngine.callEgretInterface(TAG, callbackJson.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {
	}

	private String currentNetworkInfo = "init";

	/**
	 * The stored context must be set by onCreate first. A second call replaces the receiver field,
	 * so onDestory unregisters only the latest receiver.
	 */
	public void registerNetStateReceiver() {
		receiver = new ConnectivityBroadcastReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiver, filter);
	}

}
