package com.yy.mobile.backgroundprocess.services.downloadcenter.base;

import com.yy.base.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * One file to download, described by values under keys such as "url", "path", "priority" and
 * "dgroup", and by extend strings such as "speedlimit". Tasks are told apart by identity.
 */
public class DownloadTask {
    /**
     * Every value is kept as text: putInt and putLong store decimal digits, so getString on such a
     * key gives those digits.
     */
    private final Map<String, String> mValues = new HashMap<String, String>();
    private final Map<String, String> mExtend = new HashMap<String, String>();
    private final Map<String, Object> mProcessLocalInfo = new HashMap<String, Object>();

    /** The value at key, or 0 when it is unset or not a number. */
    public int getInt(String key) {
        return StringUtils.parseInt(mValues.get(key));
    }

    /** The value at key, or 0 when it is unset or not a number. */
    public long getLong(String key) {
        return StringUtils.parseLong(mValues.get(key), 0);
    }

    public String getString(String key) {
        return mValues.get(key);
    }

    public void putInt(String key, int value) {
        mValues.put(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        mValues.put(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public String getExtendString(String key) {
        return mExtend.get(key);
    }

    public void putExtendString(String key, String value) {
        mExtend.put(key, value);
    }

    /** Whether the extend string at key is "true". */
    public boolean getExtendBoolean(String key) {
        // Any case of "true" counts; an unset or other value gives false.
        return Boolean.parseBoolean(mExtend.get(key));
    }

    /** Values kept for this process only, such as the "errorinfo" records. */
    public Map<String, Object> getProcessLocalInfo() {
        // This is the map itself, so changes by callers show in every later call.
        return mProcessLocalInfo;
    }
}
