// Stand-in for the app's base library (com.yy.base): written from this project's calls to it.
package com.yy.base.utils;

/** MD5 of a file. */
public class MD5Utils {
    /** Lower-case hex MD5 of the file's bytes. */
    public static String getFileMd5String(String path) throws Exception {
        return SHAUtils.digestFile(path, "MD5");
    }
}
