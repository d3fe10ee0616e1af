// Stand-in for the app's HTTP library (com.yy.mobile.http): written from this project's calls to it.
package com.yy.mobile.http;

import android.os.SystemClock;

import com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.DownloadRequest;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs requests on a background pool. */
public class RequestManager {
    private static final RequestManager sInstance = new RequestManager();
    private final ExecutorService mPool = Executors.newCachedThreadPool();

    public static RequestManager instance() {
        return sInstance;
    }

    public void submitRequest(final DownloadRequest request) {
        final long submitTime = SystemClock.elapsedRealtime();
        mPool.execute(new Runnable() {
            @Override
            public void run() {
                request.run(submitTime);
            }
        });
    }
}
