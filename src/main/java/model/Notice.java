package model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A notice: a patient's notice from one of the doctors (doctor id, name and avatar id, record
 * time as text) or a doctor's own notice (created time, to all or to receivers), with the page
 * cursor of the list it came in.
 */
public class Notice implements Serializable {
	private static final long serialVersionUID = 1L;

	private int noticeId;
	private String content;
	private int doctorID;
	private String doctorName;
	/**
	 * A patient's notice carries its time here as text, while a doctor's notice uses createdTime.
	 * Check which one is set before showing or sorting by time.
	 */
	private String recordCreateTime;
	private String uniqueID;
	/**
	 * When all is false, the receivers list names who got the notice. The list is null until set.
	 */
	private boolean all;
	private Date createdTime;
	private List<NoticeReceiver> receivers;
	private String cursor;
	/**
	 * Null until set. It is not synced with doctorID or doctorName, so setting one does not change
	 * the others.
	 */
	private Doctor doctor;

	public int getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(int noticeId) {
		this.noticeId = noticeId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getDoctorID() {
		return doctorID;
	}

	public void setDoctorID(int doctorID) {
		this.doctorID = doctorID;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public String getRecordCreateTime() {
		return recordCreateTime;
	}

	public void setRecordCreateTime(String recordCreateTime) {
		this.recordCreateTime = recordCreateTime;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public List<NoticeReceiver> getReceivers() {
		return receivers;
	}

	public void setReceivers(List<NoticeReceiver> receivers) {
		this.receivers = receivers;
	}

	public String getCursor() {
		return cursor;
	}

	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

	public Doctor getDoctor() {
		return doctor;
	}

	public void setDoctor(Doctor doctor) {
		this.doctor = doctor;
	}
}
