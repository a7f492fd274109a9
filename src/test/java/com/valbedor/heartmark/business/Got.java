/*
 * Records a DataHandler's last code, reason and data and counts its calls, so tests can wait for
 * an asynchronous callback and catch any extra one.
 */
package com.valbedor.heartmark.business;

import com.valbedor.heartmark.ServiceRule;

/** Test support: what a screen's data handler got. */
class Got<T> implements DataHandler<T> {
	int calls;
	int code;
	String reason;
	T data;

	@Override
	public void onData(int code, String reason, T data) {
		calls++;
		this.code = code;
		this.reason = reason;
		this.data = data;
	}

	boolean called() {
		return calls > 0;
	}

	/**
	 * This waits for the first call only, so a Got that was already called returns at once.
	 */
	Got<T> await() throws Exception {
		ServiceRule.idleUntil(() -> calls > 0);
		return this;
	}
}
