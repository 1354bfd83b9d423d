/*
 * Plays short sound effects with a SoundPool. preloadEffect loads each path once and caches its
 * sound id. playEffect plays the sound and records the stream id under the path, which lets
 * unloadEffect, stopAllEffects and setEffectsVolume reach live streams. preloadEffectAsync and the
 * load listener share pendingCallbacks and loadedIds under that map's lock, because the listener
 * runs on a SoundPool callback thread and each async request must be answered exactly once.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.egret.egretframeworknative.RuntimeContext;

/**
 * Plays sound effects with a SoundPool. Paths starting with "/" are files, others assets. Sounds
 * are loaded once per path; the stream ids playEffect returns are kept per path so that unload and
 * the all-effects calls reach them.
 */
public class EGTSound {
    private static final String TAG = "EGTSound";
    /**
     * At most five streams play at the same time.
     */
    private static final int MAX_STREAMS = 5;
    private final Context context;
    SoundPool soundPool;
    private final HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
    final HashMap<String, ArrayList<Integer>> streamIds = new HashMap<String, ArrayList<Integer>>();
    /** Callback ids waiting for their sound to load, by sound id. */
    private final HashMap<Integer, ArrayList<Long>> pendingCallbacks = new HashMap<Integer, ArrayList<Long>>();
    /**
     * Sound ids whose load has finished, successfully or not, so later async requests can answer
     * at once.
     */
    private final HashSet<Integer> loadedIds = new HashSet<Integer>();
    private float volume = 1.0f;

    static native void nativePreloadEffectAsyncCallback(long callbackId);

    public EGTSound(Context context) {
        this.context = context;
        soundPool = new SoundPool.Builder().setMaxStreams(MAX_STREAMS).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                ArrayList<Long> callbackIds;
                // Marking the id loaded and taking its waiters happen under one lock, matching
                // preloadEffectAsync, so a request can't slip between the two.
                synchronized (pendingCallbacks) {
                    loadedIds.add(sampleId);
                    callbackIds = pendingCallbacks.remove(sampleId);
                }
                // The engine is answered whatever the status, so it never waits for a failed load.
                if (callbackIds != null) {
                    for (Long callbackId : callbackIds) {
                        // Called outside the lock, so native code that calls back into this object
                        // can't deadlock on it.
                        nativePreloadEffectAsyncCallback(callbackId);
                    }
                }
            }
        });
    }

    /**
     * Returns the sound id, or 0 when the sound cannot be loaded.
     */
    public int preloadEffect(String path) {
        // Later calls for a path return the cached id without loading it again.
        Integer soundId = soundIds.get(path);
        if (soundId != null) {
            return soundId;
        }
        int id = 0;
        try {
            if (path.startsWith("/")) {
                id = soundPool.load(path, 1);
            } else {
                AssetFileDescriptor afd = context.getAssets().openFd(path);
                id = soundPool.load(afd, 1);
                afd.close();
            }
        } catch (Exception e) {
            RuntimeContext.error(TAG, "effect load fail: " + path + " " + e);
        }
        // A failed load is not cached, so the next call for that path tries again.
        if (id != 0) {
            soundIds.put(path, id);
        }
        return id;
    }

    /**
     * The engine gets callbackId back once the sound has loaded; at once when it was loaded before
     * or cannot be loaded.
     */
    public void preloadEffectAsync(String path, long callbackId) {
        // Loading and checking under the lock means the listener either ran already, leaving the
        // id in loadedIds and answering at once below, or runs later and finds this request
        // waiting.
        synchronized (pendingCallbacks) {
            int id = preloadEffect(path);
            if (id != 0 && !loadedIds.contains(id)) {
                ArrayList<Long> callbackIds = pendingCallbacks.get(id);
                if (callbackIds == null) {
                    callbackIds = new ArrayList<Long>();
                    pendingCallbacks.put(id, callbackIds);
                }
                callbackIds.add(callbackId);
                return;
            }
        }
        // Reached when the id is 0 or already loaded, so the engine gets its answer without
        // waiting.
        nativePreloadEffectAsyncCallback(callbackId);
    }

    public void unloadEffect(String path) {
        ArrayList<Integer> streams = streamIds.remove(path);
        if (streams != null) {
            for (Integer streamId : streams) {
                soundPool.stop(streamId);
            }
        }
        Integer soundId = soundIds.remove(path);
        if (soundId != null) {
            // Its streams are stopped first, so nothing keeps playing a sound that is gone.
            soundPool.unload(soundId);
        }
    }

    /**
     * pitch is the playback rate; pan (-1 left to 1 right) and gain set the two volumes. Returns
     * the stream id, 0 when the sound cannot be played.
     */
    public int playEffect(String path, boolean loop, float pitch, float pan, float gain) {
        int soundId = preloadEffect(path);
        if (soundId == 0) {
            return 0;
        }
        // Pan lowers only the far side. For example, pan 0.5 with gain 1 and volume 1 gives left
        // 0.5 and right 1, and pan -0.25 gives left 1 and right 0.75.
        float left = volume * gain * (pan > 0 ? 1 - pan : 1);
        float right = volume * gain * (pan < 0 ? 1 + pan : 1);
        // Priority 1 is used, and loop -1 repeats until stopped.
        int streamId = soundPool.play(soundId, left, right, 1, loop ? -1 : 0, pitch);
        // play returns 0 when it can't start a stream, and such an id is not recorded.
        if (streamId != 0) {
            ArrayList<Integer> streams = streamIds.get(path);
            if (streams == null) {
                streams = new ArrayList<Integer>();
                streamIds.put(path, streams);
            }
            streams.add(streamId);
        }
        return streamId;
    }

    public void pauseEffect(int streamId) {
        soundPool.pause(streamId);
    }

    public void resumeEffect(int streamId) {
        soundPool.resume(streamId);
    }

    public void stopEffect(int streamId) {
        soundPool.stop(streamId);
        for (ArrayList<Integer> streams : streamIds.values()) {
            // Integer.valueOf makes this remove the matching value rather than the element at
            // index streamId.
            streams.remove(Integer.valueOf(streamId));
        }
    }

    public void pauseAllEffects() {
        // autoPause and autoResume act on every active stream, including ones not kept in
        // streamIds.
        soundPool.autoPause();
    }

    public void resumeAllEffects() {
        soundPool.autoResume();
    }

    public void stopAllEffects() {
        for (ArrayList<Integer> streams : streamIds.values()) {
            for (Integer streamId : streams) {
                soundPool.stop(streamId);
            }
        }
        // After this the lists are empty, so unload and the volume call no longer reach these
        // streams.
        streamIds.clear();
    }

    /**
     * Also applied to the effects playing now.
     */
    public void setEffectsVolume(float volume) {
        this.volume = volume;
        for (ArrayList<Integer> streams : streamIds.values()) {
            for (Integer streamId : streams) {
                // Each recorded stream gets the new volume on both sides.
                soundPool.setVolume(streamId, volume, volume);
            }
        }
    }

    public float getEffectsVolume() {
        return volume;
    }

    /**
     * Releases the pool; the object is not used after this.
     */
    public void end() {
        soundPool.release();
        soundIds.clear();
        streamIds.clear();
        synchronized (pendingCallbacks) {
            // Pending callbacks are dropped without an answer.
            pendingCallbacks.clear();
            loadedIds.clear();
        }
    }
}
