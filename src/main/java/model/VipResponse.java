package model;

import java.io.Serializable;
import java.util.List;

/**
 * The itemized list of the doctor's VIP service, filled with gson from the msg_data of
 * vip_service/detail: {"vip_patients":[{"patient":{"original_id":12},"product_name":"...",
 * "product_icon_id":"..."}]}.
 */
public class VipResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The same entry type as VipPatient, under the vip_patients key; renaming either field breaks
	 * the gson match.
	 */
	private List<VipPatient.NewVipPatient> vip_patients;

	public List<VipPatient.NewVipPatient> getVip_patients() {
		return vip_patients;
	}
}
