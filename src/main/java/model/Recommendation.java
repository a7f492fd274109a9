/*
 * Holds one recommended patient as a serializable bean with setters only. It records the
 * recommendation's id, type, creation time and accept flag, who made it (user id, nickname and
 * user type), the message they left, and the Patient object itself.
 */
package model;

import java.io.Serializable;
import java.util.Date;

/**
 * A patient recommended to a doctor and not yet invited.
 */
public class Recommendation implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean accept;
	private Date createdTime;
	/**
	 * A long, while the recommending user's id below is kept as a string.
	 */
	private long recommendationId;
	private int type;
	private String recommendationUserId;
	private String recommendationUserNickName;
	private int recommendationUserType;
	private String leaveMessage;
	/**
	 * The whole Patient is held, not only its id, so serializing a Recommendation writes the
	 * patient too; if Patient were not Serializable, writing a Recommendation with a non-null
	 * patient would throw NotSerializableException.
	 */
	private Patient patient;

	public void setAccept(boolean accept) {
		this.accept = accept;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public void setRecommendationId(long recommendationId) {
		this.recommendationId = recommendationId;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setRecommendationUserId(String recommendationUserId) {
		this.recommendationUserId = recommendationUserId;
	}

	public void setRecommendationUserNickName(String recommendationUserNickName) {
		this.recommendationUserNickName = recommendationUserNickName;
	}

	public void setRecommendationUserType(int recommendationUserType) {
		this.recommendationUserType = recommendationUserType;
	}

	public void setLeaveMessage(String leaveMessage) {
		this.leaveMessage = leaveMessage;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}
}
