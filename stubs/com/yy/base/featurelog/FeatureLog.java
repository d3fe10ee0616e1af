// Stand-in for the app's base library (com.yy.base): written from this project's calls to it.
package com.yy.base.featurelog;

import android.util.Log;

/** Log of one feature's events, writing to android.util.Log. */
public class FeatureLog {
    public static void i(String tag, String format, Object... args) {
        Log.i(tag, args.length == 0 ? format : String.format(format, args));
    }
}
