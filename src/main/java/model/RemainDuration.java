package model;

import java.io.Serializable;

/**
 * The call time the patient has left with a doctor, filled with gson from the msg_data of
 * call/remain_duration: {"remain_duration":30}.
 */
public class RemainDuration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when the key is missing, since gson leaves a primitive field at its default.
	 */
	private int remain_duration;

	public int getRemain_duration() {
		return remain_duration;
	}
}
