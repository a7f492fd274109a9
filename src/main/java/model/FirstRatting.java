package model;

import java.io.Serializable;

/**
 * The newest rating of a doctor, as the doctor profile carries it under "first_ratting".
 * The field names are the JSON keys.
 */
public class FirstRatting implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Every field is null until set or filled.
	 */
	private String user_name;
	private String text;
	/**
	 * The value is text, e.g. "5", and must be parsed before any numeric use.
	 */
	private String ratting_value;
	private String created_time;
	private String extra_info;

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getRatting_value() {
		return ratting_value;
	}

	public void setRatting_value(String ratting_value) {
		this.ratting_value = ratting_value;
	}

	public String getCreated_time() {
		return created_time;
	}

	public void setCreated_time(String created_time) {
		this.created_time = created_time;
	}

	public String getExtra_info() {
		return extra_info;
	}

	public void setExtra_info(String extra_info) {
		this.extra_info = extra_info;
	}
}
