// Small stand-in for xUtils' HTTP part (com.lidroid.xutils), written for this project: only the
// members the app uses. The failure of an HttpUtils request.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private int exceptionCode;

    public HttpException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public HttpException(int exceptionCode, String detailMessage) {
        super(detailMessage);
        this.exceptionCode = exceptionCode;
    }

    /** The HTTP status of the failed request, 0 when no answer arrived. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
