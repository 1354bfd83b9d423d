/*
 * Static entry points for native code. The Java methods look up the GameLoader stored under
 * game_loader in RuntimeContext, or the GL2JNIView instance, and do nothing when it is absent; the
 * native methods are implemented outside Java.
 */
package org.egret.android.gameloader;

import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.RuntimeContext;

public class JniShell {
    public static native void setGameUpdateUrl(String codeUrl, String updateUrl);

    public static void startGame() {
        GameLoader gameLoader = (GameLoader) RuntimeContext.getObject("game_loader");
        if (gameLoader != null) {
            gameLoader.startGame();
        }
    }

    public static void reloadGame() {
        if (GL2JNIView.instance != null) {
            GL2JNIView.instance.reload();
        }
    }

    public static void download(String url, String fileName) {
        GameLoader gameLoader = (GameLoader) RuntimeContext.getObject("game_loader");
        if (gameLoader != null) {
            // fileName is passed on as the folder the game is saved into, not as a file name.
            gameLoader.download(url, fileName);
        }
    }

    public static void unzip(String fileName, String versionPath) {
        GameLoader gameLoader = (GameLoader) RuntimeContext.getObject("game_loader");
        if (gameLoader != null) {
            gameLoader.unzipAndLoad(fileName, versionPath);
        }
    }

    public static native String encode(String pwd);

    public static native void nativeOnDownloadGameZipFailed();

    public static native void nativeOnDownloadGameZipSuccess();
}
