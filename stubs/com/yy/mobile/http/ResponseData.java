// Stand-in for the app's HTTP library (com.yy.mobile.http): written from this project's calls to it.
package com.yy.mobile.http;

/** What a response tells beside its body: the host that answered and the HTTP client used. */
public class ResponseData {
    public final String mRealRequestHost;
    public final String mNetworkLibType;

    public ResponseData(String realRequestHost, String networkLibType) {
        mRealRequestHost = realRequestHost;
        mNetworkLibType = networkLibType;
    }
}
