package org.egret.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Java face of the stand-in engine (stubs/egret_stub.c): reads and clears the calls that the
 * project made into the engine's native methods, recorded as "name(arg,arg,...)".
 */
public final class EngineStub {
    static {
        System.loadLibrary("egret");
    }

    private static native String[] nativeCalls();

    private static native void nativeClear();

    private EngineStub() {
    }

    public static List<String> calls() {
        return new ArrayList<>(Arrays.asList(nativeCalls()));
    }

    public static void clear() {
        nativeClear();
    }

    /**
     * Returns the first recorded call that starts with prefix, waiting up to timeoutMs for it;
     * null if none arrives.
     */
    public static String await(String prefix, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String call : nativeCalls()) {
                if (call.startsWith(prefix)) {
                    return call;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
