/*
 * Holds one lazily created, process-wide map of named options; callers set, read and clear it
 * through the single instance.
 */
package org.egret.egretframeworknative.engine;

import java.util.HashMap;

/**
 * Process-wide options of the runtime, keyed by name (e.g. "egret.runtime.egretRoot"). The host
 * sets them before game_engine_init; a game config's customParams add to them.
 */
public class GameOptions {
    private static GameOptions instance;
    private final HashMap<String, Object> options = new HashMap<String, Object>();

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized GameOptions getInstance() {
        if (instance == null) {
            instance = new GameOptions();
        }
        return instance;
    }

    /**
     * Removes every option.
     */
    public void init() {
        this.options.clear();
    }

    public void setOption(String key, Object value) {
        this.options.put(key, value);
    }

    public Object getOption(String key) {
        return this.options.get(key);
    }

    /**
     * The option's toString(), or null when it is not set.
     */
    public String getStringOption(String key) {
        Object value = this.options.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the live map, not a copy, so puts or removes through it change the options every
     * caller sees.
     */
    public HashMap<String, Object> getOptions() {
        return this.options;
    }
}
