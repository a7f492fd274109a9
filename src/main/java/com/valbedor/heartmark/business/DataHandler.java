package com.valbedor.heartmark.business;

/**
 * 数据处理回调接口
 */
public interface DataHandler<T> {
	
	/**
	 * 获得数据
	 * @param code
	 * @param reason
	 * @param data
	 */
	void onData(int code, String reason, T data);
}
