package model;

import java.io.Serializable;
import java.util.List;

/**
 * The doctor's new VIP patients, filled with gson from the msg_data of new_vip_patients/list:
 * {"new_vip_patients":[{"patient":{"original_id":12},"product_name":"...","product_icon_id":"..."}]}.
 */
public class VipPatient implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Filled by name; null when the key is absent, and an entry's patient can be null too.
	 */
	public List<NewVipPatient> new_vip_patients;

	/**
	 * A patient who has newly joined one of the doctor's products.
	 */
	public static class NewVipPatient implements Serializable {
		private static final long serialVersionUID = 1L;

		public VipPatientInfo patient;
		public String product_name;
		public String product_icon_id;
	}

	/**
	 * The patient of a NewVipPatient; original_id is the patient's user id.
	 */
	public static class VipPatientInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public long original_id;
	}
}
