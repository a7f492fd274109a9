/*
 * Carries four counters of new items, each an int that starts at 0 and holds just what is set; no
 * total or other value is derived here.
 */
package model;

import java.io.Serializable;

/**
 * The new-item counts the services report (counts requests of doctor and patient).
 */
public class Counts implements Serializable {
	/**
	 * Fixed serialization version, so serialized instances stay readable as long as the fields
	 * remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int newInvitedPatientCount;
	private int newRelationCount;
	private int newRecommendationCount;
	private int newNoticeCount;

	public int getNewInvitedPatientCount() {
		return newInvitedPatientCount;
	}

	public void setNewInvitedPatientCount(int newInvitedPatientCount) {
		this.newInvitedPatientCount = newInvitedPatientCount;
	}

	public int getNewRelationCount() {
		return newRelationCount;
	}

	public void setNewRelationCount(int newRelationCount) {
		this.newRelationCount = newRelationCount;
	}

	public int getNewRecommendationCount() {
		return newRecommendationCount;
	}

	public void setNewRecommendationCount(int newRecommendationCount) {
		this.newRecommendationCount = newRecommendationCount;
	}

	public int getNewNoticeCount() {
		return newNoticeCount;
	}

	public void setNewNoticeCount(int newNoticeCount) {
		this.newNoticeCount = newNoticeCount;
	}
}
