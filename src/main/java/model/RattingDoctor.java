package model;

import java.io.Serializable;
import java.util.List;

/**
 * A page of the ratings given to a doctor, filled with gson from the msg_data of
 * ratings/to_doctor/list: {"rattings":[{"user_name":"...","text":"...","ratting_value":"5",
 * "created_time":"...","extra_info":"..."}]} (the same keys as a profile's first_ratting).
 */
public class RattingDoctor implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Matched to the "rattings" key by field name, so the spelling must stay; null when the key is
	 * missing.
	 */
	private List<FirstRatting> rattings;

	public List<FirstRatting> getRattings() {
		return rattings;
	}
}
