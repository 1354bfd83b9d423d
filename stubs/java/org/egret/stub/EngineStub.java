/*
 * Keeps, in order, the calls the native library reports through record, folding repeated frame
 * draws into one; tests copy, clear or poll it.
 */
package org.egret.stub;

import java.util.ArrayList;
import java.util.List;

/**
 * Java face of the stand-in engine (stubs/egret_stub.c): holds the calls that the project made into
 * the engine's native methods, recorded as "name(arg,arg,...)", for tests and the example.
 */
public final class EngineStub {
    private static final List<String> calls = new ArrayList<>();

    static {
        System.loadLibrary("egret");
    }

    private EngineStub() {
    }

    // Called by the stand-in library; a frame drawn again after a frame is not recorded again.
    private static void record(String call) {
        synchronized (calls) {
            if (!(call.equals("nativeOnDrawFrame()") && !calls.isEmpty() && calls.get(calls.size() - 1).equals(call))) {
                calls.add(call);
            }
        }
    }

    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clear() {
        synchronized (calls) {
            calls.clear();
        }
    }

    /**
     * Returns the first recorded call that starts with prefix, waiting up to timeoutMs for it;
     * null if none arrives.
     */
    public static String await(String prefix, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (String call : calls()) {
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
