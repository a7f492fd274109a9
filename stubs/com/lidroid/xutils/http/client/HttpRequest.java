// Small stand-in for xUtils' HTTP part (com.lidroid.xutils), written for this project: only the
// members the app uses. Holds the request method enum.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    /**
     * Only POST; xUtils also defines GET, PUT, DELETE.
     */
    public enum HttpMethod {
        POST
    }
}
