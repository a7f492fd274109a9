/*
 * A plain serializable bean of one product's fields, each with a getter and setter and no checks.
 * Times and dates stay as the text given; only call_duration is a number.
 */
package model;

import java.io.Serializable;

/**
 * The product (service plan) a patient holds with a doctor, as the patient's doctor detail
 * reports it under "product_info". The field names are the JSON keys.
 */
public class DoctorProductInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The only numeric field; it stays 0 when no value was set, so 0 can't be told apart from a
	 * missing duration.
	 */
	private int call_duration;
	private String period_end_date;
	private String product_name;
	private String start_time;
	private String end_time;
	/**
	 * Text here, e.g. "1", while Doctor and Patient keep product_level as an int, so comparing the
	 * two needs a conversion.
	 */
	private String product_level;
	private String product_icon_id;

	public int getCall_duration() {
		return call_duration;
	}

	public void setCall_duration(int call_duration) {
		this.call_duration = call_duration;
	}

	public String getPeriod_end_date() {
		return period_end_date;
	}

	public void setPeriod_end_date(String period_end_date) {
		this.period_end_date = period_end_date;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getStart_time() {
		return start_time;
	}

	public void setStart_time(String start_time) {
		this.start_time = start_time;
	}

	public String getEnd_time() {
		return end_time;
	}

	public void setEnd_time(String end_time) {
		this.end_time = end_time;
	}

	public String getProduct_level() {
		return product_level;
	}

	public void setProduct_level(String product_level) {
		this.product_level = product_level;
	}

	public String getProduct_icon_id() {
		return product_icon_id;
	}

	public void setProduct_icon_id(String product_icon_id) {
		this.product_icon_id = product_icon_id;
	}
}
