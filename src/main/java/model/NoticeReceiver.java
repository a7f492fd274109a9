/*
 * Describes one receiver of a doctor's group notice by type, id and name; a plain bean with no
 * checks.
 */
package model;

import java.io.Serializable;

/**
 * A receiver of a doctor's group notice: its type, id and name.
 */
public class NoticeReceiver implements Serializable {
	private static final long serialVersionUID = 1L;

	private int type;
	/**
	 * A long, wider than int ids such as Notice.doctorID.
	 */
	private long receiveId;
	private String receiveName;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getReceiveId() {
		return receiveId;
	}

	public void setReceiveId(long receiveId) {
		this.receiveId = receiveId;
	}

	public String getReceiveName() {
		return receiveName;
	}

	public void setReceiveName(String receiveName) {
		this.receiveName = receiveName;
	}
}
