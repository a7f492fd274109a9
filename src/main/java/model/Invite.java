/*
 * A serializable invite record: the user id, the invited phone number, the status, a read flag,
 * the time of the invite and the patient.
 */
package model;

import java.io.Serializable;
import java.util.Date;

/**
 * A doctor's invitation of a patient by phone; status 2 means the patient accepted.
 */
public class Invite implements Serializable {
	private static final long serialVersionUID = 1L;

	private long userId;
	/**
	 * Held as a long, so a leading zero or a "+" of a phone number can't be kept.
	 */
	private long invitedPhone;
	private long status;
	private boolean read;
	private Date invitedTime;
	/**
	 * Null until setPatient is called.
	 */
	private Patient patient;

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public void setInvitedPhone(long invitedPhone) {
		this.invitedPhone = invitedPhone;
	}

	public long getStatus() {
		return status;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Date getInvitedTime() {
		return invitedTime;
	}

	public void setInvitedTime(Date invitedTime) {
		this.invitedTime = invitedTime;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}
}
