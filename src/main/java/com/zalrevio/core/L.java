/*
 * Thin static wrappers that pass debug and error messages to android.util.Log unchanged.
 */
package com.zalrevio.core;

import android.util.Log;

/**
 * 日志工具
 */
public class L {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
