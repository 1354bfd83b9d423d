/*
 * An Activity that hosts EgretGameEngineBase. onCreate sets the options, loading view and
 * listeners, initializes the engine with this Activity, shows the engine's view and registers the
 * "example" script interface. The pause, resume and destroy lifecycle steps are forwarded to the
 * engine. Every callback appends a line to the static seen list, which ExampleRunner clears before
 * a run and reads afterward.
 */
package org.egret.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.egret.egretframeworknative.engine.EgretGameEngineBase;

/**
 * Example host: an Activity that embeds the runtime as a game app does, and keeps what it sees.
 */
public class ExampleActivity extends Activity {
    /**
     * Static, so it can still be read after the Activity is destroyed; it is not emptied here.
     */
    public static final List<String> seen = new ArrayList<>();
    EgretGameEngineBase engine;

    /** The loading view: shows the game zip's progress as text. */
    public static class LoadingView extends TextView {
        public LoadingView(Context context) {
            super(context);
        }

        public void onGameZipUpdateProgress(float percent) {
            // Rounds to a whole number, so a percent of 42.6 shows "loading 43%", and that exact
            // text is recorded.
            setText(String.format("loading %.0f%%", percent));
            seen.add(getText().toString());
        }

        public void onGameZipUpdateSuccess() {
            seen.add("loading view: success");
        }

        public void onGameZipUpdateError() {
            seen.add("loading view: error");
        }
    }

    /** Engine, error and script-interface listener. */
    public static class Listener {
        public void onEngineExit() {
            seen.add("onEngineExit");
        }

        /**
         * Only the message is recorded; line and url are ignored, and the same holds for
         * onRuntimeError.
         */
        public void onJsError(String msg, int line, String url) {
            seen.add("onJsError " + msg);
        }

        public void onGameCrash(String msg) {
            seen.add("onGameCrash " + msg);
        }

        public void onRuntimeError(String msg, int line, String url) {
            seen.add("onRuntimeError " + msg);
        }

        /**
         * Receives what the script side sends over the "example" interface; ExampleRunner sends
         * {"score":10}.
         */
        public void callBack(String content) {
            seen.add("script says " + content);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EgretGameEngineBase();
        HashMap<String, Object> options = new HashMap<>();
        // Taken from the launching intent; a missing extra gives null.
        options.put("egret.runtime.egretRoot", getIntent().getStringExtra("egretRoot"));
        options.put("egret.runtime.gameId", "1001");
        options.put("egret.runtime.spid", "9392");
        // Options, loading view and both listeners are all set before game_engine_init, and the
        // view is requested only after init.
        engine.game_engine_set_options(options);
        engine.game_engine_set_loading_view(new LoadingView(this));
        // One instance serves as engine listener, error listener and the "example" interface.
        Listener listener = new Listener();
        engine.game_engine_set_engine_listener(listener);
        engine.game_engine_set_error_listener(listener);
        engine.game_engine_init(this);
        setContentView(engine.game_engine_get_view());
        engine.setRuntimeInterface("example", listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        engine.game_engine_onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        engine.game_engine_onResume();
    }

    @Override
    protected void onDestroy() {
        // The engine is stopped before the Activity's own teardown runs.
        engine.game_engine_onStop();
        super.onDestroy();
    }
}
