/*
 * Holds small JSON helpers: typed overloads that add one key to an org.json object and log a
 * failure instead of throwing, and a gson conversion of JSON text to a bean.
 */
package util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;

/**
 * JSON 工具
 */
public class JSONUtils {

	private static Logger logger = LoggerFactory.getLogger(JSONUtils.class);

	/**
	 * Every overload funnels into put, so callers need no try block; a failing put is only logged
	 * and never reaches the caller.
	 */
	public static void addJSONParam(JSONObject json, String name, String value) {
		put(json, name, value);
	}

	public static void addJSONParam(JSONObject json, String name, int value) {
		put(json, name, value);
	}

	public static void addJSONParam(JSONObject json, String name, long value) {
		put(json, name, value);
	}

	public static void addJSONParam(JSONObject json, String name, JSONArray value) {
		put(json, name, value);
	}

	private static void put(JSONObject json, String name, Object value) {
		try {
			json.put(name, value);
		} catch (JSONException e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * JSON 文本转为对象 (gson, 字段名与 JSON 键相同)
	 */
	public static <T> T json2Bean(String json, Class<T> clazz) {
		// A new Gson is built on each call. Null text gives null, and malformed JSON throws gson's
		// JsonSyntaxException to the caller.
		return new Gson().fromJson(json, clazz);
	}
}
