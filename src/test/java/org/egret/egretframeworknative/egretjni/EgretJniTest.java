/*
 * Robolectric tests that drive BitmapTool, ImageHeader, the EGTAudioEngine music and effect
 * players and PluginHelper, then check two things: Robolectric shadow state (MediaPlayer,
 * SoundPool, bitmaps) and the native calls logged by EngineStub. setUp runs before every test and
 * puts the shared static state back to a known start. It clears the call log, gives FileTool the
 * application's assets, turns 565 compression off and initializes the audio engine. Calls that
 * answer on other threads are waited for with EngineStub.await and never read at once.
 */
package org.egret.egretframeworknative.egretjni;

import static org.egret.egretframeworknative.egretjni.EGTAudioEngine.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import java.lang.reflect.Method;
import java.nio.file.Files;
import org.egret.egretframeworknative.*;
import org.egret.stub.EngineStub;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

/** Images (src/test/assets/images), audio and plugin info for the engine. */
@RunWith(RobolectricTestRunner.class)
public class EgretJniTest {
    @Before public void setUp() {
        // Clearing first means each awaited prefix can match only calls made by this test; the
        // first use of EngineStub also loads the native library through its static initializer.
        EngineStub.clear();
        FileTool.setAssetManager(RuntimeEnvironment.getApplication().getAssets());
        // The flag outlives a test, and bitmapsDecodeFromFileAndAssets turns it on, so it is reset
        // here.
        BitmapTool.setCompressImageTo565(false);
        initEGTAudioEngine(RuntimeEnvironment.getApplication());
    }

    /**
     * Copies bytes to a fresh temp file and returns its absolute path, so BitmapTool and
     * ImageHeader read through the file system rather than through the asset manager.
     */
    private static String file(byte[] content) throws Exception {
        return Files.write(Files.createTempFile("img", null), content).toString();
    }

    private static Bitmap decode(String path) {
        return BitmapTool.createWithFile(path).bitmap;
    }

    @Test public void bitmapsDecodeFromFileAndAssets() throws Exception {
        assertEquals(3, decode(file(FileTool.getAssetManager().open("images/rgb.png").readAllBytes())).getWidth());
        // A path that exists neither on disk nor among the assets gives a null bitmap, not an
        // exception.
        assertNull(decode("/no/such.png"));
        BitmapTool.setCompressImageTo565(true);
        // With 565 on, the opaque JPEG drops to RGB_565 while rgba.png, which has alpha, keeps
        // ARGB_8888.
        assertEquals(Bitmap.Config.RGB_565, decode("images/photo.jpg").getConfig());
        assertEquals(Bitmap.Config.ARGB_8888, decode("images/rgba.png").getConfig());
    }

    @Test public void asyncBitmapReachesEngineUntilReleased() throws Exception {
        Method async = BitmapTool.class.getDeclaredMethod("createWithFileAsync", int.class, String.class);
        async.setAccessible(true); // the engine calls it through JNI
        // The receiver is null because the method is static; 7 is the request id the engine gets
        // back as the callback's first argument.
        async.invoke(null, 7, "images/rgb.png");
        assertEquals("nativeLoadTextureCallBack(7,true,images/rgb.png)", EngineStub.await("nativeLoad", 5000));
        // The loader thread is found by scanning every live thread for a frame of LoadingLoopTask,
        // so it must still be looping after the load above.
        Thread loop = null;
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals(LoadingLoopTask.class.getName())) loop = t;
        // The assertion is that releaaseBitmapTool ends that loop: join waits at most 2 s and the
        // thread must then be dead.
        BitmapTool.releaaseBitmapTool();
        loop.join(2000);
        assertFalse(loop.isAlive());
    }

    @Test public void imageHeaderReadsSizeAndAlpha() throws Exception {
        // The JPEG and the palette PNG without a transparency chunk both end in alphaState 1,
        // while the palette PNG with one reports alpha with state 0. A file that starts with a GIF
        // signature yields zeros throughout.
        Object[][] cases = {{"images/rgb.png", 3, 2, false, 0}, {"images/palette.png", 2, 3, false, 1},
                {"images/palette_trns.png", 2, 3, true, 0}, {"images/rgba.png", 4, 1, true, 0},
                {"images/photo.jpg", 0, 0, false, 1}, {file("GIF89a....".getBytes()), 0, 0, false, 0}};
        for (Object[] c : cases) { // path, width, height, alpha, alphaState
            ImageHeader h = new ImageHeader((String) c[0]);
            assertArrayEquals((String) c[0], new Object[]{c[1], c[2], c[3], c[4]}, new Object[]{h.width, h.height, h.hasAlpha(), h.alphaState});
        }
    }

    @Test public void musicPlaysPausesAndEnds() throws Exception {
        // Registers a 1000 ms clip with no preparation delay, so the shadow can prepare /m.mp3.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/m.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        preloadBackgroundMusic("/m.mp3");
        MediaPlayer player = musicPlayer.mediaPlayer;
        // With ASSERT, any MediaPlayer call made in a state where Android forbids it fails the
        // test, so the steps below also check call order.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        playBackgroundMusic("/m.mp3", true);
        // Playing the path that was preloaded reuses the same prepared player instead of making a
        // new one.
        assertTrue(player == musicPlayer.mediaPlayer && player.isLooping() && isBackgroundMusicPlaying());
        pauseBackgroundMusic();
        assertFalse(isBackgroundMusicPlaying());
        resumeBackgroundMusic();
        assertTrue(isBackgroundMusicPlaying());
        stopBackgroundMusic();
        assertFalse(isBackgroundMusicPlaying());
        // After stop, rewind starts playback again, as the check two lines down shows.
        rewindBackgroundMusic();
        setBackgroundMusicVolume(0.25f);
        // The volume getter must agree with what was pushed to the player's left channel.
        assertTrue(isBackgroundMusicPlaying() && getBackgroundMusicVolume() == shadowOf(player).getLeftVolume());
        // This provider answers for any source, so paths never registered with addMediaInfo can
        // still be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        playBackgroundMusic("images/rgb.png", false); // a stored asset: the shadow player decodes nothing
        assertTrue(isBackgroundMusicPlaying());
        // Release happens off this thread. The loop polls up to 200 × 10 ms = 2 s for
        // musicPlayer.mediaPlayer to become null, then checks that the old player reached END.
        end();
        for (int i = 0; i < 200 && musicPlayer.mediaPlayer != null; i++) Thread.sleep(10);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test public void effectsPlayWithTheirStreamIds() {
        ShadowSoundPool pool = shadowOf(soundPlayer.soundPool);
        preloadEffectAsync("/e.ogg", 42);
        preloadEffectAsync("/e.ogg", 43); // still loading: waits too
        // A zero timeout checks the log just once: no callback may come before the pool reports
        // the load.
        assertNull(EngineStub.await("nativePreload", 0));
        // Reports the load as SoundPool would, which must release both waiting requests, 42 and
        // 43.
        pool.notifyPathLoaded("/e.ogg", true);
        assertEquals("nativePreloadEffectAsyncCallback(42)", EngineStub.await("nativePreload", 1000));
        assertNotNull(EngineStub.await("nativePreloadEffectAsyncCallback(43)", 1000));
        setEffectsVolume(0.5f);
        // Expected values: right volume 0.8 × effects volume 0.5 = 0.4, and the left gets half
        // that, 0.2, for the 0.5 argument. The rate is 1.5, and looping gives SoundPool's -1,
        // which means repeat forever.
        int id = playEffect("/e.ogg", true, 1.5f, 0.5f, 0.8f);
        ShadowSoundPool.Playback p = pool.getPathPlaybacks("/e.ogg").get(0);
        assertArrayEquals(new float[]{.5f, 1.5f, .2f, .4f, -1},
                new float[]{getEffectsVolume(), p.rate, p.leftVolume, p.rightVolume, p.loop}, 1e-6f);
        stopEffect(id);
        // streamIds maps a path to the stream ids still playing; stopping one removes only that
        // id.
        assertFalse(soundPlayer.streamIds.get("/e.ogg").contains(id));
        playEffect("/e.ogg", false, 1, 0, 1);
        stopAllEffects();
        // stopAllEffects leaves no entry at all, not just empty id lists.
        assertTrue(soundPlayer.streamIds.isEmpty());
        // Unloading drops the SoundPool id, so preloading the same path again yields a different
        // one.
        int soundId = soundPlayer.preloadEffect("/e.ogg");
        unloadEffect("/e.ogg");
        assertNotEquals(soundId, soundPlayer.preloadEffect("/e.ogg"));
    }

    @Test public void pluginInfoReachesEngineOnGLThread() {
        RuntimeContext.init(); // process-wide: disposed below
        PluginHelper.sendPluginInfo("dropped"); // no GL view to queue it on
        // Registering a GL2JNIView under "ui_handler" gives PluginHelper a view to queue on, and
        // the info then reaches the engine.
        RuntimeContext.putObject("ui_handler", new GL2JNIView(RuntimeEnvironment.getApplication()));
        PluginHelper.sendPluginInfo("{\"a\":1}");
        assertEquals("nativeRecivePluginInfo({\"a\":1})", EngineStub.await("nativeRecivePluginInfo", 5000));
        // The message sent before the view existed is dropped, not held and delivered later.
        assertFalse(EngineStub.calls().contains("nativeRecivePluginInfo(dropped)"));
        RuntimeContext.dispose();
    }
}
