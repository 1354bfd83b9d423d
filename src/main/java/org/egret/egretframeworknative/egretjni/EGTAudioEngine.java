/*
 * Static facade that forwards background-music calls to one BackgroundMusicPlayer and sound-effect
 * calls to one EGTSound, both built by initEGTAudioEngine. Every forwarding method dereferences
 * these statics, so initEGTAudioEngine must run first, or the call throws NullPointerException.
 * Calling init again replaces both players.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.Context;

public class EGTAudioEngine {

	static BackgroundMusicPlayer musicPlayer;
	static EGTSound soundPlayer;

	public static void initEGTAudioEngine(Context context) {
		musicPlayer = new BackgroundMusicPlayer(context);
		soundPlayer = new EGTSound(context);
	}

	public static void preloadBackgroundMusic(String filePath) {
		musicPlayer.preload(filePath);
	}

	public static void playBackgroundMusic(String path, boolean isLoop) {
		musicPlayer.play(path, isLoop);
	}

	public static void stopBackgroundMusic() {
		musicPlayer.stop();
	}

	public static void pauseBackgroundMusic() {
		musicPlayer.pause();
	}

	public static void resumeBackgroundMusic() {
		musicPlayer.resume();
	}

	public static void rewindBackgroundMusic() {
		musicPlayer.rewind();
	}

	public static boolean isBackgroundMusicPlaying() {
		return musicPlayer.isPlaying();
	}

	/**
	 * The work runs on a new thread with an EndTask, so end returns before that work finishes.
	 */
	public static void end() {
		new Thread(new EndTask()).start();
	}

	public static void setBackgroundMusicVolume(float volume) {
		musicPlayer.setVolume(volume);
	}

	public static float getBackgroundMusicVolume() {
		return musicPlayer.getVolume();
	}

	/**
	 * Effect volume is set on EGTSound as a whole, separately from the background music volume.
	 */
	public static void setEffectsVolume(float volume) {
		soundPlayer.setEffectsVolume(volume);
	}

	public static float getEffectsVolume() {
		return soundPlayer.getEffectsVolume();
	}

	public static void preloadEffectAsync(String filePath, long callbackId) {
		soundPlayer.preloadEffectAsync(filePath, callbackId);
	}

	public static void preloadEffect(String filePath) {
		soundPlayer.preloadEffect(filePath);
	}

	public static void unloadEffect(String name) {
		soundPlayer.unloadEffect(name);
	}

	/**
	 * Returns the int that EGTSound.playEffect returns; pitch, pan and gain are passed through
	 * unchanged.
	 */
	public static int playEffect(String filePath, boolean loop, float pitch, float pan, float gain) {
		return soundPlayer.playEffect(filePath, loop, pitch, pan, gain);
	}

	public static void pauseEffect(int id) {
		soundPlayer.pauseEffect(id);
	}

	public static void resumeEffect(int id) {
		soundPlayer.resumeEffect(id);
	}

	public static void stopEffect(int id) {
		soundPlayer.stopEffect(id);
	}

	public static void pauseAllEffects() {
		soundPlayer.pauseAllEffects();
	}

	public static void resumeAllEffects() {
		soundPlayer.resumeAllEffects();
	}

	public static void stopAllEffects() {
		soundPlayer.stopAllEffects();
	}
}
