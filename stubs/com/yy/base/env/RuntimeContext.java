// Stand-in for the app's base library (com.yy.base): written from this project's calls to it.
package com.yy.base.env;

import android.content.Context;

/** Process-wide values that the app sets at start. */
public class RuntimeContext {
    /** The application context, set by the app before the download center is used. */
    public static Context sApplicationContext;
    /** Whether this is a debuggable build: turns on extra logging. */
    public static boolean sIsDebuggable;
}
