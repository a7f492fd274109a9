package model;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of a doctor's relation change history: change type 1 = a patient joined (the
 * patient comes with it), 2 = a patient left.
 */
public class Relation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only 1 and 2 are described, but the setter takes any int, and nothing ties patient to the
	 * type.
	 */
	private int changeType;
	private String patientId;
	private Date relationChangeTime;
	private Patient patient;

	public int getChangeType() {
		return changeType;
	}

	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	public Date getRelationChangeTime() {
		return relationChangeTime;
	}

	public void setRelationChangeTime(Date relationChangeTime) {
		this.relationChangeTime = relationChangeTime;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}
}
