package com.yy.mobile.backgroundprocess.services.downloadcenter.service.downloadcenter.request.error;

import com.yy.mobile.http.RequestError;

/** The downloaded archive could not be extracted. */
public class UnzipError extends RequestError {
    /**
     * The cause, such as the out-of-folder IOException from DownloadUtil.unzip, is kept as it is.
     */
    public UnzipError(Throwable cause) {
        super(cause);
    }
}
