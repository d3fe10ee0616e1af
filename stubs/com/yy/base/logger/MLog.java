// Stand-in for the app's base library (com.yy.base): written from this project's calls to it.
package com.yy.base.logger;

import android.util.Log;

/** The app's logger, writing to android.util.Log. */
public class MLog {
    public static void info(String tag, String format, Object... args) {
        Log.i(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, "", t);
    }
}
