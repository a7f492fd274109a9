package model;

import java.io.Serializable;
import java.util.List;

/**
 * The products (service packs) of the patient's doctors, filled with gson from the msg_data of
 * doctor_products/list: {"doctor_products":[{"product_name":"...","product_level":"1",
 * "product_icon_id":"...","call_duration":30,"start_time":"...","end_time":"...",
 * "period_end_date":"..."}]}.
 */
public class DoctorProducts implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when msg_data has no "doctor_products" key. An empty array gives an empty list.
	 */
	private List<DoctorProductInfo> doctor_products;

	public List<DoctorProductInfo> getDoctor_products() {
		return doctor_products;
	}
}
