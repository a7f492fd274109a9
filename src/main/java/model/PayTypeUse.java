package model;

import java.io.Serializable;
import java.util.List;

/**
 * The pay channels the patient has already used, filled with gson from the msg_data of
 * pay_type_used/list: {"pay_type_used":[1,2]} (the same numbers as pay_channel of an order).
 */
public class PayTypeUse implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Named as the JSON key because gson matches by field name; null when the key is absent.
	 */
	private List<Integer> pay_type_used;

	public List<Integer> getPay_type_used() {
		return pay_type_used;
	}
}
