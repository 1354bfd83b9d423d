/*
 * Plays one background track with a MediaPlayer. preload builds a player through createPlayer,
 * replacing the old one unless the path is the same. play, pause, resume and stop move it between
 * states tracked by the paused and stopped flags, and end releases it. currentPath is set exactly
 * while a player exists, so rewind can replay it. A failed load leaves no player.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import org.egret.egretframeworknative.RuntimeContext;

/**
 * Plays one background music track with a MediaPlayer. Paths starting with "/" are files, others
 * assets. A track that fails to load leaves no player, and the calls that need one do nothing.
 */
public class BackgroundMusicPlayer {
    private static final String TAG = "BackgroundMusicPlayer";
    private final Context context;
    /**
     * Null when no track is loaded. The flags below describe this player's state and are reset by
     * end.
     */
    MediaPlayer mediaPlayer;
    private String currentPath;
    private boolean paused = false;
    /**
     * Set once stop has been called, until play prepares the player again.
     */
    private boolean stopped = false;
    /**
     * Kept apart from the player so that a volume set before any track loads applies to each new
     * player.
     */
    private float volume = 1.0f;

    public BackgroundMusicPlayer(Context context) {
        this.context = context;
    }

    /**
     * Prepares the track unless it is the current one; the previous player is released.
     */
    public void preload(String path) {
        // The same path keeps the existing player as it is, paused or stopped included, rather
        // than loading the track again.
        if (mediaPlayer != null && path.equals(currentPath)) {
            return;
        }
        end();
        mediaPlayer = createPlayer(path);
        if (mediaPlayer != null) {
            currentPath = path;
        }
    }

    public void play(String path, boolean loop) {
        preload(path);
        if (mediaPlayer == null) {
            return;
        }
        try {
            if (stopped) {
                // A stopped MediaPlayer must be prepared again before it can start.
                mediaPlayer.prepare();
                stopped = false;
            }
            mediaPlayer.setLooping(loop);
            // Rewinds to the start, so play on a paused or playing track starts it over instead of
            // continuing.
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            paused = false;
        } catch (Exception e) {
            RuntimeContext.error(TAG, "play fail: " + path + " " + e);
        }
    }

    public void stop() {
        if (mediaPlayer != null && !stopped) {
            mediaPlayer.stop();
            stopped = true;
            paused = false;
        }
    }

    public void pause() {
        // Marks paused only when it was really playing, so resume never starts a track that was
        // stopped or never played.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
        }
    }

    public void resume() {
        if (mediaPlayer != null && paused) {
            mediaPlayer.start();
            paused = false;
        }
    }

    /**
     * Plays the current track again from its start, keeping its looping.
     */
    public void rewind() {
        if (mediaPlayer != null) {
            // currentPath is non-null whenever mediaPlayer is, so preload inside play keeps this
            // player.
            play(currentPath, mediaPlayer.isLooping());
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Releases the player; a later play or preload makes a new one.
     */
    public void end() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentPath = null;
        paused = false;
        stopped = false;
    }

    private MediaPlayer createPlayer(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            if (path.startsWith("/")) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor afd = context.getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            // Prepared synchronously, so the player can start as soon as this returns.
            player.prepare();
            player.setVolume(volume, volume);
            return player;
        } catch (Exception e) {
            RuntimeContext.error(TAG, "music load fail: " + path + " " + e);
            // Released on failure so the half-set player's resources are freed.
            player.release();
            return null;
        }
    }
}
