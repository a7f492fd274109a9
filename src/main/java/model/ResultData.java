package model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The answer of a synchronous service request: the envelope's code and reason, and its msg_data
 * object.
 */
public class ResultData implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * After the bean is deserialized, getJsonObject() returns null, so read msg_data before the
	 * bean is serialized.
	 */
	private int code;
	private String reason;
	// JSONObject is not Serializable, so it is left out when the bean is serialized.
	private transient JSONObject jsonObject;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public JSONObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
	}
}
