package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error;

import com.yy.mobile.http.RequestError;

/** A resumed download's ETag differs from the one seen before: the file changed on the server. */
public class EtagError extends RequestError {
    /**
     * DownloadRequest passes the HTTP status as both codes.
     */
    public EtagError(String message, int errorCode, int statusCode) {
        super(message, errorCode, statusCode);
    }
}
