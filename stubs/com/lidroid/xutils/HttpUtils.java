// Small stand-in for xUtils' HTTP part (com.lidroid.xutils), written for this project: only the
// members the app uses. Sends the body parameters as an application/x-www-form-urlencoded (UTF-8)
// POST with HttpURLConnection (so the JVM's proxy settings apply); send runs off the main thread
// and calls back on the main thread, sendSync runs on the calling thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the request with HttpURLConnection, on a new thread for each send call, whose outcome is
 * posted to a main-looper Handler, or on the caller's thread for sendSync; request turns an
 * IOException or a status of 300 or more into HttpException. Unlike xUtils, whose send returns an
 * HttpHandler, send here returns nothing, and onSuccess gets the body String cast to T whatever T
 * is.
 */
public class HttpUtils {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    public <T> void send(final HttpRequest.HttpMethod method, final String url,
            final RequestParams params, final RequestCallBack<T> callBack) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = null;
                HttpException error = null;
                try {
                    body = request(method, url, params);
                } catch (HttpException e) {
                    error = e;
                }
                final String fBody = body;
                final HttpException fError = error;
                mainHandler.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void run() {
                        if (callBack == null) {
                            return;
                        }
                        if (fError != null) {
                            callBack.onFailure(fError, fError.getMessage());
                        } else {
                            callBack.onSuccess(new ResponseInfo<T>((T) fBody));
                        }
                    }
                });
            }
        }, "HttpUtils").start();
    }

    public ResponseStream sendSync(HttpRequest.HttpMethod method, String url,
            RequestParams params) throws HttpException {
        return new ResponseStream(request(method, url, params));
    }

    /** Sends the request; the answer's body, or HttpException for a failure or a status >= 300. */
    private static String request(HttpRequest.HttpMethod method, String url,
            RequestParams params) throws HttpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method.name());
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            byte[] body = (params == null ? "" : params.getFormBody()).getBytes("UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = conn.getResponseCode();
            if (status >= 300) {
                throw new HttpException(status, conn.getResponseMessage());
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] bytes = new byte[4096];
                int n;
                while ((n = in.read(bytes)) != -1) {
                    buffer.write(bytes, 0, n);
                }
                return new String(buffer.toByteArray(), "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new HttpException(e.toString(), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
