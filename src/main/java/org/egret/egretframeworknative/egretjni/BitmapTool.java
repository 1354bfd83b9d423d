/*
 * Decodes image files or assets into Bitmaps for native code, either synchronously through
 * createWithFile or asynchronously by id. createWithFileAsync lazily creates the singleton and
 * queues a LoadTask in pendingLoaders, starting a loader thread on first use. loadingLoop drains
 * workingLoaders in order, sleeps 10 ms, then swaps the two lists so newly queued tasks run on the
 * next pass. Each load is handed to nativeLoadTextureCallBack with its id and path.
 */
package org.egret.egretframeworknative.egretjni;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.egret.egretframeworknative.RuntimeContext;

public class BitmapTool {
    private static  BitmapTool instance;
    private static final String TAG = "BitmapTool";
    private static boolean compressTo565 = false;
    /**
     * Set when the first task starts the thread and cleared by dispose; loadingLoop checks it
     * between tasks, after sleeping and before each swap.
     */
    private boolean isLoadingLoopRun = false;
    private ArrayList<LoadTask> pendingLoaders = new ArrayList<LoadTask>();
    private ArrayList<LoadTask> workingLoaders = new ArrayList<LoadTask>();

    /**
     * The list is locked only for the add; the swap in loadingLoop takes the same lock, so a task
     * lands in whichever list is pending at that moment.
     */
    private void addBitmapLoader(LoadTask loadTask) {
        synchronized (pendingLoaders) {
            pendingLoaders.add(loadTask);
        }
        if (!isLoadingLoopRun) {
            isLoadingLoopRun = true;
            new Thread(new LoadingLoopTask(this)).start();
        }
    }


    private static void createInstance() {
        instance = new BitmapTool();
    }

    private static native void nativeLoadTextureCallBack(int id, boolean limitedDynamicAtlas, String url, EGTBitmapWrapper bitmapWrapper);

    private static void createWithFileAsync(int id, String path) {
        if (instance == null) {
            createInstance();
        }
        instance.addBitmapLoader(new LoadTask(id, path));
    }

    /**
     * Clears the static reference before disposing, so a later async request creates a fresh
     * instance and loader thread while the old loop winds down.
     */
    public static  void releaaseBitmapTool() {
        BitmapTool lastInstance = instance;
        instance = null;
        if (lastInstance != null) {
            lastInstance.dispose();
        }
    }

    public static EGTBitmapWrapper createWithFile(String path) {
        InputStream inputStream = null;
        AssetManager assetManager = FileTool.getAssetManager();
        ImageHeader header = null;
        Bitmap bitmap = null;
        // The header is read only when 565 compression is on, because it is needed only to tell
        // whether the image has alpha.
        if (compressTo565) {
            header = new ImageHeader(path);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With compression on, an image whose header shows no alpha gets RGB_565; one with alpha,
        // or any image with compression off, gets ARGB_8888.
        if (compressTo565 && header != null && !header.hasAlpha()) {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        } else {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        }
        try {
            // A leading slash marks an absolute file path; anything else is opened as an asset
            // through FileTool's AssetManager.
            if (path.startsWith("/")) {
                inputStream = new FileInputStream(new File(path));
            } else {
                inputStream = assetManager.open(path);
            }
            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            if (bitmap == null) {
                RuntimeContext.error(TAG, "image createWithFile fail: " + path);
            } else {
                Bitmap.Config config = bitmap.getConfig();
                // A decoded bitmap with no reported config is copied into a known one, RGB_565 or
                // ARGB_8888 depending on the flag.
                if (config == null) {
                    bitmap = bitmap.copy(compressTo565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888, false);
                }
                if (header != null && bitmap.hasAlpha() != header.hasAlpha()) {
                    RuntimeContext.error(TAG, "image analize error : image name = " + path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // A wrapper is returned even when decoding failed, holding a null bitmap and the options
        // used.
        return new EGTBitmapWrapper(bitmap, options);
    }

    /**
     * Runs on the loader thread and holds workingLoaders locked while loading, so the swap waits
     * for the current batch while new tasks can still enter pendingLoaders.
     */
    final void loadingLoop() {
        while (isLoadingLoopRun) {
            synchronized (workingLoaders) {
                while (!workingLoaders.isEmpty()) {
                    if (!isLoadingLoopRun) {
                        return;
                    }
                    LoadTask loader = workingLoaders.get(0);
                    loader.load();
                    // The head is removed only after its load finishes, so tasks run strictly in
                    // queue order.
                    workingLoaders.remove(0);
                }
            }
            try {
                Thread.sleep(10L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (!isLoadingLoopRun) {
                break;
            }
            // Swap the pending and working queues.
            synchronized (pendingLoaders) {
                synchronized (workingLoaders) {
                    ArrayList<LoadTask> temp = workingLoaders;
                    workingLoaders = pendingLoaders;
                    pendingLoaders = temp;
                }
            }
        }
    }

    public static void setCompressImageTo565(boolean compress) {
        compressTo565 = compress;
    }

    public void dispose() {
        isLoadingLoopRun = false;
    }

    /**
     * One queued load; cancelled is checked before decoding, and a cancelled task is skipped
     * without any callback.
     */
    final static class LoadTask {
        boolean cancelled = false;
        int id;
        String path;

        public LoadTask(int id, String path) {
            this.id = id;
            this.path = path;
        }

        public void load() {
            if (cancelled) {
                return;
            }
            EGTBitmapWrapper bitmapWrapper = BitmapTool.createWithFile(path);
            BitmapTool.nativeLoadTextureCallBack(id, bitmapWrapper != null, path, bitmapWrapper);
        }
    }
}
