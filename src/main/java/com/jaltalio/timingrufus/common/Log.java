/*
 * Forwards debug, warning and error messages to android.util.Log. The overloads that take a Class
 * log under its simple name, so a caller can pass its own class instead of a tag string.
 */
package com.jaltalio.timingrufus.common;

/**
 * Hands on to android.util.Log; a Class tag logs under the class's simple name.
 */
public class Log {

    public static void d(Class<?> tag, String message) {
        d(tag.getSimpleName(), message);
    }

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void w(Class<?> tag, String message) {
        android.util.Log.w(tag.getSimpleName(), message);
    }

    public static void e(Class<?> tag, String message, Throwable ex) {
        e(tag.getSimpleName(), message, ex);
    }

    public static void e(String tag, String message, Throwable ex) {
        android.util.Log.e(tag, message, ex);
    }
}
