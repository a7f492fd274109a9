package model;

import java.io.Serializable;

/**
 * The product (service plan) a patient has joined, as the doctor's patient detail reports it.
 */
public class ProductInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Public fields named as the JSON keys; the time and duration values stay as text, with
	 * nothing here converting them.
	 */
	public int product_level;
	public String product_name;
	public String period_end_time;
	public String end_time;
	public String call_duration;
	public String product_icon_id;
}
