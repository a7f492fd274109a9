package com.valbedor.heartmark.business;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务请求回调: HttpRequestUtil 把服务的应答 (code, reason, msg_data) 交给 onResponse,
 * 网络或解析失败交给 onError. 两者都在主线程上调用.
 */
public abstract class HttpServiceHandler<T> {

	private static Logger logger = LoggerFactory.getLogger(HttpServiceHandler.class);

	/**
	 * Subclasses pass results to this handler. It is held as given.
	 */
	protected DataHandler<T> dataHandler;

	public HttpServiceHandler(DataHandler<T> dataHandler) {
		this.dataHandler = dataHandler;
	}

	public DataHandler<T> getDataHandler() {
		return dataHandler;
	}

	/**
	 * 服务的应答, code 为 1 表示成功
	 * @param code
	 * @param reason
	 * @param msgData 应答中的 msg_data, 没有时为 null
	 */
	public abstract void onResponse(int code, String reason, JSONObject msgData);

	/**
	 * 网络错误或无法解析的应答. 这里只记录日志; 需要通知调用者的子类自己调用数据处理回调.
	 * @param code
	 * @param reason
	 * @param ex
	 */
	public void onError(int code, String reason, Throwable ex) {
		// This only logs. A caller waiting on dataHandler hears nothing about the failure unless a
		// subclass overrides onError.
		logger.error("http error: code=" + String.valueOf(code) + ",reason=" + reason, ex);
	}
}
