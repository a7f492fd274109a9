/*
 * Holds one row of the chat session list as a plain serializable bean: the ids of the session,
 * host and peer, how the peer is shown, the last message and the count of new messages. Each field
 * has a plain getter and setter with no checks.
 */
package model;

import java.io.Serializable;

/**
 * A chat session of the host user (the one logged in) with one peer, as the session list shows it.
 */
public class ChatSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private long sessionId;
	private long hostId;
	private long peerId;
	private String peerName;
	private String peerProfilePicId;
	/**
	 * Starts as "", so a new session shows empty text rather than null until a message is set;
	 * setLastMsgContent(null) still stores null.
	 */
	private String lastMsgContent = "";
	/**
	 * Kept as the text given, not parsed or checked here.
	 */
	private String lastMsgTime;
	/**
	 * Starts at 0; nothing in this class keeps it non-negative or resets it.
	 */
	private int newMsgCount;
	private String productIconId;

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public long getHostId() {
		return hostId;
	}

	public void setHostId(long hostId) {
		this.hostId = hostId;
	}

	public long getPeerId() {
		return peerId;
	}

	public void setPeerId(long peerId) {
		this.peerId = peerId;
	}

	public String getPeerName() {
		return peerName;
	}

	public void setPeerName(String peerName) {
		this.peerName = peerName;
	}

	public String getPeerProfilePicId() {
		return peerProfilePicId;
	}

	public void setPeerProfilePicId(String peerProfilePicId) {
		this.peerProfilePicId = peerProfilePicId;
	}

	public String getLastMsgContent() {
		return lastMsgContent;
	}

	public void setLastMsgContent(String lastMsgContent) {
		this.lastMsgContent = lastMsgContent;
	}

	public String getLastMsgTime() {
		return lastMsgTime;
	}

	public void setLastMsgTime(String lastMsgTime) {
		this.lastMsgTime = lastMsgTime;
	}

	public int getNewMsgCount() {
		return newMsgCount;
	}

	public void setNewMsgCount(int newMsgCount) {
		this.newMsgCount = newMsgCount;
	}

	public String getProductIconId() {
		return productIconId;
	}

	public void setProductIconId(String productIconId) {
		this.productIconId = productIconId;
	}
}
