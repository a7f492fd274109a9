package model;

import java.util.Date;

/**
 * A patient: the user fields of UserInfo plus the patient's own data. The tags are kept as the
 * JSON text of a tag array, the form TagManager generates and parses.
 */
public class Patient extends UserInfo {
	private static final long serialVersionUID = 1L;

	private String patientId;
	/**
	 * Stored unchecked. Text that is not a valid tag array only fails when it is parsed.
	 */
	private String jsonTags;
	private String cursor;
	private Date createdRelationTime;
	/** 2: in a relation with the doctor, as the service's patients are; 1 and 3 come from relation changes. */
	private int status = 2;
	private String profilePicOriginalId;
	private String accessToken;
	private String userToken;
	private String password;
	private String lastRelationChangeTime;
	private int lastFlag;
	private String backgroundImageId;
	private String birthday;
	/**
	 * Kept apart from the public product_level, product_name and product_icon_id. Setting one does
	 * not update the others.
	 */
	private ProductInfo productInfo;

	/**
	 * Public and without accessors, so these are read and set directly. Doctor keeps the same data
	 * behind getters and setters.
	 */
	public int product_level;
	public String product_name;
	public String product_icon_id;

	public String getPatientId() {
		return patientId;
	}

	public void setPatientId(String patientId) {
		this.patientId = patientId;
	}

	/**
	 * When no tags are set yet (null or empty text), an empty tag array "[]" is created and kept,
	 * so the result is never null or empty.
	 */
	public String getJsonTags() {
		// The getter writes the field. After the first call, toString shows jsonTags=[] instead of
		// jsonTags=null.
		if (jsonTags == null || jsonTags.isEmpty()) {
			// "[]" is an empty JSON array, so a tag parser gets a valid empty list.
			jsonTags = "[]";
		}
		return jsonTags;
	}

	public void setJsonTags(String jsonTags) {
		this.jsonTags = jsonTags;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	public Date getCreatedRelationTime() {
		return createdRelationTime;
	}

	public void setCreatedRelationTime(Date createdRelationTime) {
		this.createdRelationTime = createdRelationTime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getProfilePicOriginalId() {
		return profilePicOriginalId;
	}

	public void setProfilePicOriginalId(String profilePicOriginalId) {
		this.profilePicOriginalId = profilePicOriginalId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setLastRelationChangeTime(String lastRelationChangeTime) {
		this.lastRelationChangeTime = lastRelationChangeTime;
	}

	public int getLastFlag() {
		return lastFlag;
	}

	public void setLastFlag(int lastFlag) {
		this.lastFlag = lastFlag;
	}

	public String getBackgroundImageId() {
		return backgroundImageId;
	}

	public void setBackgroundImageId(String backgroundImageId) {
		this.backgroundImageId = backgroundImageId;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setProductInfo(ProductInfo productInfo) {
		this.productInfo = productInfo;
	}

	@Override
	public String toString() {
		// The inherited UserInfo fields are appended through super.toString(). accessToken,
		// userToken, password and productInfo are left out.
		return "Patient [patientId=" + patientId + ", jsonTags=" + jsonTags
				+ ", cursor=" + cursor + ", createdRelationTime=" + createdRelationTime
				+ ", status=" + status + ", profilePicOriginalId=" + profilePicOriginalId
				+ ", lastFlag=" + lastFlag + ", backgroundImageId=" + backgroundImageId
				+ ", birthday=" + birthday + ", product_level=" + product_level
				+ ", product_name=" + product_name + ", product_icon_id=" + product_icon_id
				+ ", " + super.toString() + "]";
	}
}
