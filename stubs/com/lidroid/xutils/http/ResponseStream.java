// Small stand-in for xUtils' HTTP part (com.lidroid.xutils), written for this project: only the
// members the app uses. The answer of HttpUtils.sendSync.
package com.lidroid.xutils.http;

import java.io.IOException;

public class ResponseStream {

    private final String body;

    public ResponseStream(String body) {
        this.body = body;
    }

    public String readString() throws IOException {
        return body;
    }
}
