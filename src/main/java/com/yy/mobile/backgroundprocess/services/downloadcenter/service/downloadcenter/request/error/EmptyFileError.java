package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error;

import com.yy.mobile.http.RequestError;

/** The downloaded file is missing or empty. */
public class EmptyFileError extends RequestError {
    /**
     * Both codes go to RequestError unchanged.
     */
    public EmptyFileError(String message, int errorCode, int statusCode) {
        super(message, errorCode, statusCode);
    }
}
