/*
 * Thin static wrappers over android.util.Log: log and logf write at info level, logf formatting
 * with String.format first, and logx logs an error with its throwable.
 */
package com.vallalix.android.pgcommon;

import android.util.Log;

/**
 * The library's logging, written to android.util.Log.
 */
public class PGLog {

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logf(String tag, String format, Object... args) {
        Log.i(tag, String.format(format, args));
    }

    public static void logx(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
