/*
 * Forwards messages to android.util.Log: log writes at info level and d at debug level, both with
 * the caller's tag.
 */
package com.galtenor.assetsonly.util;

import android.util.Log;

/**
 * 乐变SDK的日志输出.
 */
public class Logger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
