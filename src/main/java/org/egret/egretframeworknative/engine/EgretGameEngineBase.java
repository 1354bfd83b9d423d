/*
 * Exposes the native game runtime to a host app through the game_engine_* methods. Options are
 * stored in the GameOptions singleton, so they must be set before game_engine_init. That method
 * loads the native libraries according to egret.runtime.libraryLoaderType, registers this object
 * as the runtime listener, enables the interface bridge and starts the EgretRuntime.
 * game_engine_get_view then supplies the frame layout that the splash controller and posted
 * interface calls depend on. Host listeners are untyped objects: each is accepted only if
 * reflection finds the required method names and signatures, and it is invoked the same way.
 */
package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.egret.android.util.FileUtil;
import org.egret.android.util.ReflectUtil;
import org.egret.bridge.core.RuntimeInterfaceBridge;
import org.egret.egretframeworknative.EgretRuntime;
import org.egret.egretframeworknative.EgretRuntimeCollecter;
import org.egret.egretframeworknative.RuntimeContext;
import org.egret.egretframeworknative.gamesourcetool.EgretGameZipManager;
import org.egret.runtime.nest.Nest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class EgretGameEngineBase implements EgretRuntimeCollecter.EgretRuntimeListener
{
    static final String TAG = EgretGameEngineBase.class.getName();
    /**
     * Created with the engine and never reassigned; the lifecycle methods forward to it.
     */
    private EgretRuntime egretRuntime = new EgretRuntime();
    /**
     * Set by game_engine_get_view and cleared on runtime exit or stop; while it is null,
     * callEgretInterface drops its calls.
     */
    FrameLayout framelayout;
    /**
     * Set before loading starts, so the libraries are attempted at most once per instance, even
     * when that attempt fails.
     */
    private boolean soLoaded;
    private SplashController splashController;

    Object engineListener;
    /**
     * Static, so one error listener serves every instance and the static onJsError; it is cleared
     * after a runtime crash.
     */
    private static Object errorListener;
    private EgretGameFetcher gameFetcher;
    private static final String EGRET_JSON = "egret.json";


    /**
     * Each check asks ReflectUtil whether the object has the named method with exactly these
     * parameter types. Callers register a listener only when every required method is found;
     * otherwise the call is ignored without notice.
     */
    private boolean hasOnEngineExit(Object callback) {
        return ReflectUtil.hasMethod(callback, GameEngineMethod.ON_ENGINE_EXIT, null);
    }

    private boolean hasOnGameCrash(Object callback) {
        return ReflectUtil.hasMethod(callback, GameEngineMethod.ON_GAME_CRASH, new Class[] {String.class});
    }

    private boolean hasOnJsError(Object callback) {
        return ReflectUtil.hasMethod(callback, GameEngineMethod.ON_JS_ERROR, new Class[] {String.class, int.class, String.class});
    }

    private boolean hasOnLoadingViewError(View view) {
        return ReflectUtil.hasMethod(view, GameEngineMethod.ON_GAME_ZIP_UPDATE_ERROR, null);
    }

    private boolean hasOnLoadingViewProgress(View view) {
        return ReflectUtil.hasMethod(view, GameEngineMethod.ON_GAME_ZIP_UPDATE_PROGRESS, new Class[] {float.class});
    }

    private boolean hasOnLoadingViewSuccess(View view) {
        return ReflectUtil.hasMethod(view, GameEngineMethod.ON_GAME_ZIP_UPDATE_SUCCESS, null);
    }

    private boolean hasOnRuntimeError(Object callback) {
        return ReflectUtil.hasMethod(callback, GameEngineMethod.ON_RUNTIME_ERROR, new Class[] {String.class, int.class, String.class});
    }


    /**
     * Tries the path from the egret.runtime.sopath option first, and reads egret.json under the
     * given root only when that option yields no usable path.
     */
    private boolean loadSo(String egretRoot) {
        return this.loadSoByLocal() || this.loadSoByFile(egretRoot);
    }

    private boolean loadSoByLocal() {
        String soFile = "";

        try {
            // A non-String option value is caught and logged, and the literal string "null" is
            // treated like no value; errors thrown by System.load are not caught here.
            soFile = (String)this.game_engine_get_option("egret.runtime.sopath");
        } catch (Exception e) {
            RuntimeContext.debug(TAG, "none egret.runtime.sopath");
        }

        boolean success = false;
        if(soFile != null && !soFile.isEmpty() && !"null".equals(soFile)) {
            RuntimeContext.debug(TAG, "load from " + soFile);
            System.load(soFile);
            success = true;
        }

        return success;
    }



    /**
     * Loads each listed library from soRoot in the order egret.json gives them, and returns false
     * at the first missing file; libraries loaded before that stay loaded. An empty or unreadable
     * list also gives false.
     */
    private boolean loadSoByFile(String soRoot) {
        RuntimeContext.debug(TAG, "try to load so from " + soRoot);
        ArrayList<String> soList = this.readSoConfigFile(soRoot);
        if(soList != null && !soList.isEmpty()) {
            for (String soFile : soList) {
                File file = new File(soRoot, soFile);

                if (!file.exists()) {
                    RuntimeContext.error(TAG, "unable to find " + file.getAbsolutePath());
                    return false;
                }

                RuntimeContext.debug(TAG, "try to load library: " + file.getAbsolutePath());
                System.load(file.getAbsolutePath());
            }

        } else {
            RuntimeContext.error(TAG, "soList isEmpty ");
            return false;
        }
        return true;
    }



    // Collects the library names listed under runtime.library in egret.json; ".so.zip" entries lose the ".zip".
    private ArrayList<String> readSoConfigFile(String soFileRoot) {
        ArrayList<String> soList = null;
        File file = new File(soFileRoot, EGRET_JSON);
        String content = FileUtil.readString(file);
        if(content != null && !content.isEmpty()) {
            try {
                soList = new ArrayList<>();
                JSONObject json = new JSONObject(new JSONTokener(content));
                // Expects {"runtime":{"library":[{"name":...}]}}; a name such as libfoo.so.zip
                // becomes libfoo.so, and names ending in neither suffix are skipped. Any parse or
                // type error returns null rather than a partial list, as does a missing or empty
                // egret.json.
                JSONArray libraryList = json.getJSONObject("runtime").getJSONArray("library");

                for(int i = 0; i < libraryList.length(); ++i) {
                    JSONObject libraryItem = (JSONObject)libraryList.get(i);
                    String libraryName = libraryItem.getString("name");
                    if(libraryName.endsWith(".so.zip")) {
                        soList.add(libraryName.substring(0, libraryName.length() - ".zip".length()));
                    } else if(libraryName.endsWith(".so")) {
                        soList.add(libraryName);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                soList = null;
            }
        } else {
            RuntimeContext.error(TAG, "unable to find " + file.getAbsolutePath());
        }

        return soList;
    }


    public EgretGameEngineBase() {
        // Initializes the shared options and hands the splash controller to the zip manager as
        // soon as the engine exists, before any init call.
        GameOptions.getInstance().init();
        this.soLoaded = false;
        this.splashController = new SplashController();
        EgretGameZipManager.setSplashController(this.splashController);
    }

    public void game_engine_init(Context context) {


        RuntimeContext.enabled = true;
        EgretNativeUI.init(context);
        GameOptions options = GameOptions.getInstance();
        RuntimeContext.info(TAG, "game_engine_init");
        Iterator<?> iterator = options.getOptions().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry) iterator.next();
            RuntimeContext.debug(TAG, pairs.getKey() + ": " + pairs.getValue());
        }
        String loaderType = options.getStringOption("egret.runtime.libraryLoaderType");
        int loadType = 0;
        if(loaderType != null) {
            // A non-numeric loader type throws NumberFormatException here; a missing one means
            // type 0, which takes the default branch.
            loadType = Integer.parseInt(loaderType);
        }

        if(!this.soLoaded) {
            this.soLoaded = true;
            // 1 loads nothing, 2 loads the libraries from a directory, any other type loads libegret
            switch(loadType) {
                case 1:
                    break;
                case 2:
                    String libraryRoot = options.getStringOption("egret.runtime.libraryRoot");
                    // egret.runtime.libraryRoot takes precedence; without it, the libraries and
                    // egret.json are looked for under egret.runtime.egretRoot.
                    if(!this.loadSo(libraryRoot == null?options.getStringOption("egret.runtime.egretRoot"):libraryRoot)) {
                        RuntimeContext.error(TAG, "fails to load egret libraries");
                        // On failure init stops here, so no runtime listener is registered and the
                        // EgretRuntime is never initialized.
                        return;
                    }
                    break;
                default:
                    System.loadLibrary("egret");
            }
        }

        EgretRuntimeCollecter.setEgretRuntimeListener(this, context);
        enableEgretRuntimeInterface();
        this.egretRuntime.init(context, this);
    }


    public View game_engine_get_view()
    {
        // Each call binds the splash controller to the runtime's current frame layout; this must
        // happen before loading views or interface calls are used.
        this.framelayout = egretRuntime.getFrameLayout();
        this.splashController.init(framelayout, this);
        return this.framelayout;
    }

    @Override
    public void onEgretRuntimeExit(Context context){
        RuntimeContext.info("EgretGameEngine", "onEgretRuntimeExit ");
        // The host's onEngineExit is posted to the UI thread, while the layout reference is
        // dropped at once, so interface calls made after exit are discarded.
        EgretNativeUI.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onRuntimeExit();
            }
        });
        framelayout=null;
    }

    final void onRuntimeExit(){
        ReflectUtil.invokeMethod(this.engineListener, GameEngineMethod.ON_ENGINE_EXIT, null, null);
    }

    @Override
    public void onEgretRuntimeCrash(Context context,String msg)
    {
        RuntimeContext.error(TAG, msg);
        onGameCrash(msg);
        // The crash is forwarded to the error listener, which is then cleared for all instances;
        // later JS and runtime errors reach no listener until one is registered again.
        errorListener = null;
    }

    @Override
    public void finalize() throws Throwable {
        RuntimeContext.info("EgretGameEngine", "EgretGameEngine finalize");
        // Clears the layout's children only if the engine is collected before exit or stop has
        // dropped the reference.
        if(framelayout!=null){
            framelayout.removeAllViews();
            framelayout=null;
        }
        super.finalize();
    }

    public void game_engine_destory() {
        if(egretRuntime!=null){
            egretRuntime.destroy();
        }
    }

    public void game_engine_delete_cache() {
        if(egretRuntime!=null){
            egretRuntime.deleteCache();
        }
    }

    public Object game_engine_get_option(String key) {
        return GameOptions.getInstance().getOption(key);
    }

    public void game_engine_onPause() {
        RuntimeContext.info("EgretGameEngine", "-------handleOnPause");
        if(egretRuntime!=null){
            egretRuntime.onPause();
        }
    }

    public void game_engine_onResume() {
        if(egretRuntime!=null){
            egretRuntime.onResume();
        }
    }

    public void game_engine_onStop() {
        // Teardown order: the splash controller is detached from the zip manager, the bridge is
        // released, the controller is disposed, and the runtime is stopped last. Afterwards
        // splashController is null, so the loading-view and reload callbacks must not run on this
        // instance again.
        RuntimeContext.enabled = false;
        RuntimeContext.info(TAG, " game_engine_onStop 0");
        EgretGameZipManager.setSplashController(null);
        RuntimeContext.info(TAG, " game_engine_onStop 1");
        RuntimeInterfaceBridge.release();
        RuntimeContext.info(TAG, " game_engine_onStop 2");

        if(this.framelayout != null) {
            this.framelayout = null;
        }

        if(this.splashController != null) {
            this.splashController.dispose();
            this.splashController = null;
        }

        EgretNativeUI.destoryLoadingBar();

        if(egretRuntime!=null){
            egretRuntime.stop();
        }
        System.gc();
    }

    public void game_engine_set_engine_listener(Object listenerObj) {
        // A listener without onEngineExit() is ignored and the previous one is kept.
        if(this.hasOnEngineExit(listenerObj)) {
            this.engineListener = listenerObj;
        }
    }


    public void game_engine_set_game_zip_update_listener(Object listenerObj) {
    }

    /**
     * Static so it can be called without an engine instance; it logs the error as "message:
     * line:url" and forwards it to the shared error listener.
     */
    public static void onJsError(String msg, int line, String url) {
        RuntimeContext.error(TAG, msg + ": " + line + ":" + url);
        ReflectUtil.invokeMethod(errorListener, GameEngineMethod.ON_JS_ERROR, new Class[]{String.class, int.class, String.class}, new Object[] {msg, line, url});
    }

    /**
     * Each call replaces the fetcher, so only the newest one can be stopped.
     */
    public void game_engine_start_pull_game(Context context, String url, String basePath, String gameDir, String subPath, Object callbackObj) {
        this.gameFetcher = new EgretGameFetcher(context,url, subPath);
        this.gameFetcher.fetch(basePath, gameDir, callbackObj);
    }

    public void game_engine_stop_pull_game() {
        // Requires a prior game_engine_start_pull_game, because the fetcher is null before any
        // start and after a previous stop.
        this.gameFetcher.stop();
        this.gameFetcher = null;
    }

    public void game_engine_set_loading_view(View loadingView) {
        RuntimeContext.debug("EgretGameEngineBase", "game_engine_set_loading_view view=" + loadingView);
        // The view must have all three zip-update methods (error and success with no arguments,
        // progress with a float); otherwise it is not used.
        if(this.hasOnLoadingViewError(loadingView) && this.hasOnLoadingViewSuccess(loadingView) && this.hasOnLoadingViewProgress(loadingView)) {
            RuntimeContext.debug("EgretGameEngineBase", "    -----success");
            this.splashController.setLoadingView(loadingView);
        }
    }

    public void game_engine_set_error_listener(Object listener) {
        // All three error methods must be present; setErrorListener also ignores null, so this
        // call never clears an existing listener.
        if(this.hasOnJsError(listener) && this.hasOnGameCrash(listener) && this.hasOnRuntimeError(listener)) {
            this.setErrorListener(listener);
        }
    }

    public void setErrorListener(Object errorListener) {
        if(errorListener != null) {
            EgretGameEngineBase.errorListener = errorListener;
        }
    }

    public void enableEgretRuntimeInterface(){
        RuntimeInterfaceBridge.getInstance().enable();
    }

    @Deprecated
    public void run() {
        this.enableEgretRuntimeInterface();
    }

    @Deprecated
    public void call(String interfaceName, String jsonParam) {
        this.callEgretInterface(interfaceName, jsonParam);
    }

    public void callEgretInterface(String interfaceName, String jsonParam) {
        // Posting to the layout runs the bridge call on the UI thread; before
        // game_engine_get_view, or after exit or stop, the call is dropped silently.
        if(this.framelayout != null) {
            this.framelayout.post(new CallInterfaceRunnable(interfaceName, jsonParam));
        }
    }

    public void setRuntimeInterface(String interfaceName, Object callbackObj) {
        // The object needs a callBack(String) method, which is invoked by reflection whenever the
        // bridge calls back.
        RuntimeInterfaceBridge.getInstance().setInterface(interfaceName, new ReflectiveCallback(callbackObj));
    }

    public void setRuntimeInterfaceSet(HashMap callbackSet) {
        if(callbackSet != null) {
            Iterator<?> iterator = callbackSet.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry pairs = (Map.Entry)iterator.next();
                // Keys must be Strings; any other key type throws ClassCastException.
                this.setRuntimeInterface((String)pairs.getKey(), pairs.getValue());
            }
        }

    }


    @Deprecated
    public void addCallBack(String interfaceName, Object callbackObj) {
        this.setRuntimeInterface(interfaceName, callbackObj);
    }

    @Deprecated
    public void game_engine_set_secret_key(String secretKey) {
        GameOptions.getInstance().setOption("egret.runtime.password", secretKey);
    }

    public void game_engine_set_options(HashMap options) {
        GameOptions gameOptions = GameOptions.getInstance();
        RuntimeContext.debug(TAG, "game_engine_set_options");
        Iterator<?> iterator = options.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry pairs = (Map.Entry)iterator.next();
            RuntimeContext.debug(TAG, pairs.getKey() + ": " + pairs.getValue());
            // Keys must be Strings, and values are stored as given; game_engine_init reads them
            // later, so they must be set first.
            gameOptions.setOption((String) pairs.getKey(), pairs.getValue());
        }

    }

    public Object getComponent(String url) {
        // The url is ignored; every call returns the Nest singleton.
        return Nest.getInstance();
    }

    public void reloadGame() {
        if(this.egretRuntime!=null){
            this.egretRuntime.reload();
        }
    }


    /**
     * Method names looked up by reflection on host listeners and loading views.
     */
    public class GameEngineMethod {
        public static final String ON_GAME_ZIP_UPDATE_SUCCESS = "onGameZipUpdateSuccess";
        public static final String ON_GAME_ZIP_UPDATE_ERROR = "onGameZipUpdateError";
        public static final String ON_GAME_ZIP_UPDATE_PROGRESS = "onGameZipUpdateProgress";
        public static final String ON_ENGINE_EXIT = "onEngineExit";
        public static final String ON_JS_ERROR = "onJsError";
        public static final String ON_GAME_CRASH = "onGameCrash";
        public static final String ON_RUNTIME_ERROR = "onRuntimeError";
    }
    public void onGameCrash(String message)
    {
        ReflectUtil.invokeMethod(errorListener, GameEngineMethod.ON_GAME_CRASH, new Class[]{String.class}, new Object[]{message});
    }
    public void onRuntimeError(String msg, int line, String url) {
        ReflectUtil.invokeMethod(errorListener, GameEngineMethod.ON_RUNTIME_ERROR, new Class[]{String.class, int.class, String.class}, new Object[] {msg, line, url});
    }

    @Override
    public void onReloadStart() {
        this.splashController.addLoadingView();
        this.splashController.onLoadingViewProgress(1.0F);
    }

    @Override
    public void onReloadProgress(float percent) {
        RuntimeContext.info(TAG, "onReloadProgress percent = " + percent + "%");
        this.splashController.onLoadingViewProgress(percent);
    }

    @Override
    public void onReloadComplete(boolean isSuccess) {
        RuntimeContext.info(TAG, "onReloadComplete isSuccess = " + isSuccess);
        splashController.removeLoadingView();
    }

    private interface ICallback {
        public void callBack(String content);
    }

    private class CallInterfaceRunnable implements Runnable {
        final String content;
        final String interfaceName;

        public void run() {
            RuntimeInterfaceBridge.getInstance().callInterface(this.interfaceName, this.content);
        }

        CallInterfaceRunnable(String interfaceName, String content) {
            this.interfaceName = interfaceName;
            this.content = content;
        }
    }

    // Forwards calls to the registered object's callBack(String) method on the UI thread.
    class ReflectiveCallback implements ICallback {
        final Object object;

        public void callBack(String content) {
            // Posts through the engine's layout so the reflective call runs on the UI thread; the
            // layout must already have been set by game_engine_get_view.
            EgretGameEngineBase.this.framelayout.post(new CallBackRunnable(content));
        }

        ReflectiveCallback(Object object) {
            this.object = object;
        }

        class CallBackRunnable implements Runnable {
            final String content;

            public void run() {
                Class[] types = new Class[]{String.class};
                Object[] args = new Object[]{content};
                ReflectUtil.invokeMethod(object, "callBack", types, args);
            }

            CallBackRunnable(String content) {
                this.content = content;
            }
        }
    }

}
