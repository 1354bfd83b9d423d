/*
 * Stops the audio engine on whichever thread runs it, ending the music player before the effects
 * pool.
 */
package org.egret.egretframeworknative.egretjni;

/**
 * Ends EGTAudioEngine's music player and effects pool, releasing both.
 */
final class EndTask implements Runnable {

    @Override
    public void run() {
        EGTAudioEngine.musicPlayer.end();
        EGTAudioEngine.soundPlayer.end();
    }
}
