// Stand-in for the app's base library (com.yy.base): written from this project's calls to it.
package com.yy.base.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/** SHA-1 of a file. */
public class SHAUtils {
    /** Lower-case hex SHA-1 of the file's bytes. */
    public static String getFileSHAString(String path) throws Exception {
        return digestFile(path, "SHA-1");
    }

    static String digestFile(String path, String algorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
