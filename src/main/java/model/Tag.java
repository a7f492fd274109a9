/*
 * Holds a doctor's tag as a serializable bean: id, text and patient count can be read and written,
 * while creator id, creation time and deleted flag can only be set.
 */
package model;

import java.io.Serializable;
import java.util.Date;

/**
 * A tag a doctor puts on patients. Its JSON form (TagManager) is
 * {"tag_id":"3","tag_text":"x","patient_count":2}.
 */
public class Tag implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a long, whereas the JSON form in the class comment carries tag_id as quoted text
	 * ("3"), so the two forms differ in type.
	 */
	private long tagId;
	private String tagText;
	private int patientCount;
	private long creatorId;
	private Date createdTime;
	private boolean deleted;

	public long getTagId() {
		return tagId;
	}

	public void setTagId(long tagId) {
		this.tagId = tagId;
	}

	public String getTagText() {
		return tagText;
	}

	public void setTagText(String tagText) {
		this.tagText = tagText;
	}

	public int getPatientCount() {
		return patientCount;
	}

	public void setPatientCount(int patientCount) {
		this.patientCount = patientCount;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
