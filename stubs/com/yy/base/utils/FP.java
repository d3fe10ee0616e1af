// Stand-in for the app's base library (com.yy.base): written from this project's calls to it.
package com.yy.base.utils;

import java.util.Map;

/** Small helpers on collections. */
public class FP {
    public static boolean empty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
