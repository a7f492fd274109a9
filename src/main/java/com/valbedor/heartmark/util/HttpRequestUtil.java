/*
 * Sends a JSON body by HTTP POST and splits the JSON answer into a code, a reason text and the
 * msg_data object. Every public entry point ends in post, which opens the connection, writes the
 * body and parses the reply. The asynchronous methods go through sendAsync, which runs post on a
 * new thread for each call and posts the outcome to the main looper, so handler callbacks run on
 * the main thread, while sendRequestSync returns a ResultData on the calling thread. A non-200
 * status is raised as HttpStatusException so that its status can become the error code.
 */
package com.valbedor.heartmark.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valbedor.heartmark.business.DataHandler;
import com.valbedor.heartmark.business.HttpServiceHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import model.ResultData;

/**
 * v1 服务请求: 以 JSON 请求体 POST 到服务地址, 应答为 {"code":1,"reason":"...","msg_data":{...}}.
 * 异步请求在后台线程执行, 回调在主线程.
 */
public class HttpRequestUtil {

	private static Logger logger = LoggerFactory.getLogger(HttpRequestUtil.class);

	/** 网络失败或应答无法解析时使用的错误码 (HTTP 错误时使用 HTTP 状态码) */
	private static final int ERROR_CODE = -1;

	/**
	 * Both values are milliseconds: 15 s to open the connection and 30 s of silence while reading;
	 * either expiry is an IOException and so ends as ERROR_CODE.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private HttpRequestUtil() {
	}

	/**
	 * 异步请求, 结果在主线程交给 onResponse, 失败交给 onError
	 */
	public static void sendRequestAsync(final String url, final JSONObject req,
			Context ctx, final HttpServiceHandler handler) {
		sendAsync(url, req, handler);
	}

	/**
	 * 同步请求, 不可在主线程调用. 网络失败或应答无法解析时返回 null.
	 */
	public static ResultData sendRequestSync(String url, JSONObject req, Context ctx) {
		try {
			// A reply without an int "code" throws JSONException here and also ends in null;
			// reason and msg_data are optional, with optString giving "" and optJSONObject giving
			// null when the key is missing.
			JSONObject response = post(url, req);
			ResultData resultData = new ResultData();
			resultData.setCode(response.getInt("code"));
			resultData.setReason(response.optString("reason"));
			resultData.setJsonObject(response.optJSONObject("msg_data"));
			return resultData;
		} catch (HttpStatusException ex) {
			logger.error("request " + url + " failed: " + ex.getMessage());
		} catch (Exception ex) {
			logger.error("request " + url + " failed", ex);
		}
		return null;
	}

	/**
	 * 异步请求, 结果 (code, reason, msg_data) 在主线程直接交给数据处理回调, 失败时数据为 null
	 */
	public static void sendSimpleRequestAsync(String url, JSONObject req,
			Context ctx, final DataHandler dataHandler) {
		// Success and failure both end in onData; on failure the data is null and the code and
		// reason come from sendAsync, e.g. -1 and the exception text after a timeout.
		sendAsync(url, req, new HttpServiceHandler(dataHandler) {
			@Override
			public void onResponse(int code, String reason, JSONObject msgData) {
				if (getDataHandler() != null) {
					getDataHandler().onData(code, reason, msgData);
				}
			}

			@Override
			public void onError(int code, String reason, Throwable ex) {
				// The base class's onError runs first, then the data handler is told.
				super.onError(code, reason, ex);
				if (getDataHandler() != null) {
					getDataHandler().onData(code, reason, null);
				}
			}
		});
	}

	/**
	 * 与 sendRequestAsync 相同, 但经 HTTPS 发送到同一地址
	 */
	public static void sendRequestAsyncEncrypted(String url, JSONObject req,
			Context ctx, HttpServiceHandler handler) {
		String httpsUrl = url;
		if (url.startsWith("http://")) {
			httpsUrl = "https://" + url.substring("http://".length());
		}
		sendAsync(httpsUrl, req, handler);
	}

	private static void sendAsync(final String url, final JSONObject req,
			final HttpServiceHandler handler) {
		// Created on the calling thread but bound to the main looper, so the worker thread can
		// post to the main thread whatever thread called in.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Exactly one branch sets the outcome: success leaves error null, any failure sets
				// it, and that null test later picks onResponse or onError. An HTTP 404 gives code
				// 404 and a reason of "HTTP 404 " plus the server's status message; a network or
				// parse failure gives -1 and the exception text.
				int code;
				String reason;
				JSONObject msgData = null;
				Throwable error = null;
				try {
					JSONObject response = post(url, req);
					code = response.getInt("code");
					reason = response.optString("reason");
					msgData = response.optJSONObject("msg_data");
				} catch (HttpStatusException ex) {
					code = ex.status;
					reason = ex.getMessage();
					error = ex;
				} catch (Exception ex) {
					code = ERROR_CODE;
					reason = ex.toString();
					error = ex;
				}
				// Copied into final locals because the anonymous Runnable can only capture final
				// values.
				final int fCode = code;
				final String fReason = reason;
				final JSONObject fMsgData = msgData;
				final Throwable fError = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// With a null handler the request is still sent; its outcome is dropped on
						// the main thread.
						if (handler == null) {
							return;
						}
						if (fError != null) {
							handler.onError(fCode, fReason, fError);
						} else {
							handler.onResponse(fCode, fReason, fMsgData);
						}
					}
				});
			}
		}, "HttpRequestUtil").start();
	}

	/**
	 * POST 请求体并返回应答的 JSON
	 */
	private static JSONObject post(String url, JSONObject req) throws IOException,
			JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			// A null request sends "{}". The fixed Content-Length is the UTF-8 byte count, not the
			// char count, because non-ASCII text has more bytes than chars.
			byte[] body = (req == null ? "{}" : req.toString()).getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
			// getResponseCode completes the request and reads the status line; only 200 counts as
			// success, so other 2xx codes are raised as HttpStatusException too.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new HttpStatusException(status, "HTTP " + status + " "
						+ conn.getResponseMessage());
			}
			InputStream in = conn.getInputStream();
			try {
				return new JSONObject(readString(in));
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, success or exception, after the streams have been closed.
			conn.disconnect();
		}
	}

	private static String readString(InputStream in) throws IOException {
		// Collects the whole stream in 4096-byte chunks and decodes once at the end, so a
		// multi-byte UTF-8 character split across two chunks still decodes correctly.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] bytes = new byte[4096];
		int n;
		while ((n = in.read(bytes)) != -1) {
			buffer.write(bytes, 0, n);
		}
		return new String(buffer.toByteArray(), "UTF-8");
	}

	/** 服务返回了非 200 的 HTTP 状态 */
	private static class HttpStatusException extends IOException {
		/**
		 * The HTTP status; sendAsync passes it to onError as the code instead of ERROR_CODE.
		 */
		final int status;

		HttpStatusException(int status, String message) {
			super(message);
			this.status = status;
		}
	}
}
