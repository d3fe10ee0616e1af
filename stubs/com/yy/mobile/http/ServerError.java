// Stand-in for the app's HTTP library (com.yy.mobile.http): written from this project's calls to it.
package com.yy.mobile.http;

/** The server answered with an HTTP status of 400 or more. */
public class ServerError extends RequestError {
    public ServerError(String message, int errorCode, int statusCode) {
        super(message, errorCode, statusCode);
    }
}
