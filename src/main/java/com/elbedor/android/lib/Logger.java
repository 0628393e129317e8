/*
 * Every level (v, d, i, w, e) has the same four overloads: message only, tag and message, tag and
 * throwable, and all three. Each one forwards straight to the matching android.util.Log call after
 * two substitutions: a null tag becomes DEFAULT_TAG and a null message becomes the text "null".
 * The class keeps no state.
 */
package com.elbedor.android.lib;

import android.util.Log;

/**
 * The app's logger: a thin wrapper over android.util.Log with a default tag.
 */
public class Logger {

    public static final String DEFAULT_TAG = "Elbedor";

    private Logger() {
    }

    /**
     * Replaces only null; an empty tag is passed to Log unchanged.
     */
    private static String tag(String tag) {
        return tag != null ? tag : DEFAULT_TAG;
    }

    /**
     * Lets callers pass possibly null values directly; "null" matches what string concatenation
     * would print.
     */
    private static String msg(String msg) {
        return msg != null ? msg : "null";
    }

    /**
     * The message-only overloads always use DEFAULT_TAG.
     */
    public static void v(String msg) {
        Log.v(DEFAULT_TAG, msg(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag(tag), msg(msg));
    }

    /**
     * The throwable-only overloads log an empty message with the stack trace attached.
     */
    public static void v(String tag, Throwable t) {
        Log.v(tag(tag), "", t);
    }

    public static void v(String tag, String msg, Throwable t) {
        Log.v(tag(tag), msg(msg), t);
    }

    public static void d(String msg) {
        Log.d(DEFAULT_TAG, msg(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag(tag), msg(msg));
    }

    public static void d(String tag, Throwable t) {
        Log.d(tag(tag), "", t);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag(tag), msg(msg), t);
    }

    public static void i(String msg) {
        Log.i(DEFAULT_TAG, msg(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag(tag), msg(msg));
    }

    public static void i(String tag, Throwable t) {
        Log.i(tag(tag), "", t);
    }

    public static void i(String tag, String msg, Throwable t) {
        Log.i(tag(tag), msg(msg), t);
    }

    public static void w(String msg) {
        Log.w(DEFAULT_TAG, msg(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag(tag), msg(msg));
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag(tag), "", t);
    }

    public static void w(String tag, String msg, Throwable t) {
        Log.w(tag(tag), msg(msg), t);
    }

    public static void e(String msg) {
        Log.e(DEFAULT_TAG, msg(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag(tag), msg(msg));
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag(tag), "", t);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag(tag), msg(msg), t);
    }
}
