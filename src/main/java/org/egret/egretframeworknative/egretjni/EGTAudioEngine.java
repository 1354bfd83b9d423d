package org.egret.egretframeworknative.egretjni;

import android.content.Context;

/**
 * Static front for background music and sound effects. initEGTAudioEngine must run first, because
 * every other method dereferences the players it creates.
 */
public class EGTAudioEngine {

	static BackgroundMusicPlayer _egtmusic;
	static EGTSound _egtsound;

	public static void initEGTAudioEngine(Context context) {
		_egtmusic = new BackgroundMusicPlayer(context);
		_egtsound = new EGTSound(context);
	}

	public static void preloadBackgroundMusic(String filePath) {
		_egtmusic.preload(filePath);
	}

	public static void playBackgroundMusic(String path, boolean isLoop) {
		_egtmusic.play(path, isLoop);
	}

	public static void stopBackgroundMusic() {
		_egtmusic.stop();
	}

	public static void pauseBackgroundMusic() {
		_egtmusic.pause();
	}

	public static void resumeBackgroundMusic() {
		_egtmusic.resume();
	}

	public static void rewindBackgroundMusic() {
		_egtmusic.rewind();
	}

	public static boolean isBackgroundMusicPlaying() {
		return _egtmusic.isPlaying();
	}

	public static void end() {
		// EndTask runs on a new thread, so end() returns at once.
		new Thread(new EndTask()).start();
	}

	public static void setBackgroundMusicVolume(float volume) {
		_egtmusic.setVolume(volume);
	}

	public static float getBackgroundMusicVolume() {
		return _egtmusic.getVolume();
	}

	public static void setEffectsVolume(float volume) {
		_egtsound.setEffectsVolume(volume);
	}

	public static float getEffectsVolume() {
		return _egtsound.getEffectsVolume();
	}

	/**
	 * callbackId is passed unchanged to EGTSound.
	 */
	public static void preloadEffectAsync(String filePath, long callbackId) {
		_egtsound.preloadEffectAsync(filePath, callbackId);
	}

	public static void preloadEffect(String filePath) {
		_egtsound.preloadEffect(filePath);
	}

	public static void unloadEffect(String name) {
		_egtsound.unloadEffect(name);
	}

	public static int playEffect(String filePath, boolean loop, float pitch, float pan, float gain) {
		// The returned id is what pauseEffect, resumeEffect and stopEffect expect.
		return _egtsound.playEffect(filePath, loop, pitch, pan, gain);
	}

	public static void pauseEffect(int id) {
		_egtsound.pauseEffect(id);
	}

	public static void resumeEffect(int id) {
		_egtsound.resumeEffect(id);
	}

	public static void stopEffect(int id) {
		_egtsound.stopEffect(id);
	}

	public static void pauseAllEffects() {
		_egtsound.pauseAllEffects();
	}

	public static void resumeAllEffects() {
		_egtsound.resumeAllEffects();
	}

	public static void stopAllEffects() {
		_egtsound.stopAllEffects();
	}
}
