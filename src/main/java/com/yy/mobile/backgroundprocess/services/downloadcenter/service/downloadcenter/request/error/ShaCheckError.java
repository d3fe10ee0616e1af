package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error;

import com.yy.mobile.http.RequestError;

/** The downloaded file's hash differs from the one the server gave. */
public class ShaCheckError extends RequestError {
    /**
     * The tests expect it when the hash named by "etagkey" doesn't match the ETag.
     */
    public ShaCheckError(String message, int errorCode, int statusCode) {
        super(message, errorCode, statusCode);
    }
}
