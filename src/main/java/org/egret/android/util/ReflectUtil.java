/*
 * Calls a public method by reflection. hasMethod and invokeMethod both go through findMethod,
 * which gives null for a null target or a missing method. invokeMethod then does nothing in that
 * case.
 */
package org.egret.android.util;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Looks up and calls a public method by exact name and parameter types (null means none), also on
 * objects of non-public classes. Failures are logged, not thrown.
 */
public class ReflectUtil {
    private static final String TAG = "ReflectUtil";

    public static boolean hasMethod(Object target, String name, Class[] types) {
        return findMethod(target, name, types) != null;
    }

    /**
     * Does nothing when target is null or has no such method.
     */
    public static void invokeMethod(Object target, String name, Class[] types, Object[] args) {
        Method method = findMethod(target, name, types);
        if (method == null) {
            return;
        }
        try {
            // A public method declared in a non-public class, such as an anonymous one, throws
            // IllegalAccessException on invoke unless it is made accessible first.
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (Exception e) {
            // Exceptions thrown inside the called method arrive wrapped in
            // InvocationTargetException and are logged here rather than thrown.
            Log.e(TAG, "invoke " + name + " failed", e);
        }
    }

    private static Method findMethod(Object target, String name, Class[] types) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod sees only public methods, inherited ones included, and the parameter types
            // must match exactly.
            return target.getClass().getMethod(name, types);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
