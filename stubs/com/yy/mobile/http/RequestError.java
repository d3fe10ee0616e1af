// Stand-in for the app's HTTP library (com.yy.mobile.http): written from this project's calls to it.
package com.yy.mobile.http;

/** A request that failed, with the host that answered and the HTTP client that was used. */
public class RequestError extends Exception {
    public String mRealRequestHost;
    public String mNetworkLibType;

    public RequestError(String message, int errorCode, int statusCode) {
        super(message + " (error " + errorCode + ", status " + statusCode + ")");
    }

    /** An error caused by cause: its message is cause.toString(). */
    public RequestError(Throwable cause) {
        super(cause);
    }

    public RequestError networkLibType(String networkLibType) {
        mNetworkLibType = networkLibType;
        return this;
    }

    public RequestError realRequestHost(String realRequestHost) {
        mRealRequestHost = realRequestHost;
        return this;
    }
}
