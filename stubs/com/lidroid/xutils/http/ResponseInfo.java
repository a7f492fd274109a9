// Small stand-in for xUtils' HTTP part (com.lidroid.xutils), written for this project: only the
// members the app uses. The answer of a successful request.
package com.lidroid.xutils.http;

public class ResponseInfo<T> {

    /** The response body as a String. */
    public T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
