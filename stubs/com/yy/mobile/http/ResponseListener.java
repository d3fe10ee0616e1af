// Stand-in for the app's HTTP library (com.yy.mobile.http): written from this project's calls to it.
package com.yy.mobile.http;

public interface ResponseListener {
    void onResponse(Object response);
}
