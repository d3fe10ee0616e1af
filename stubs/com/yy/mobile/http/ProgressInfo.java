// Stand-in for the app's HTTP library (com.yy.mobile.http): written from this project's calls to it.
package com.yy.mobile.http;

/** How far a download is: bytes done of the total, which is -1 when unknown. */
public class ProgressInfo {
    private final long mProgress;
    private final long mTotal;

    public ProgressInfo(long progress, long total) {
        mProgress = progress;
        mTotal = total;
    }

    public long getProgress() {
        return mProgress;
    }

    public long getTotal() {
        return mTotal;
    }
}
