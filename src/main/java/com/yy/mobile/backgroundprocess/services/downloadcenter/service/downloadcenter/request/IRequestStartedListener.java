package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request;

/** Hears that a request has connected and is about to receive its body. */
public interface IRequestStartedListener {
    /**
     * Called on the download thread; a request canceled during connect never calls it.
     */
    void onStarted(DownloadRequest request);
}
