package com.valbedor.heartmark.business.chatcore;

import com.valbedor.heartmark.application.AppContext;

import java.util.List;

import model.ChatSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current user's chat sessions for the session list.
 */
public class ChatManager {
	private static Logger logger = LoggerFactory.getLogger(ChatManager.class);

	private ChatManager() {
	}

	/**
	 * Same holder idiom as ChatDAO: created once, on first use.
	 */
	private static class ChatManagerHolder {
		private static ChatManager instance = new ChatManager();
	}

	public static ChatManager getInstance() {
		return ChatManagerHolder.instance;
	}

	/**
	 * The current user's sessions (empty when none); null when they cannot be read.
	 */
	public List<ChatSession> getChatSessions() {
		try {
			// Throws when no user is logged in. The exception is caught, so callers get null,
			// which differs from an empty list of sessions.
			long hostId = AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId();
			return ChatDAO.getInstance().getChatSessions(hostId);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return null;
	}

	/**
	 * The same, each with its peer's product icon id from the stored patients.
	 */
	public List<ChatSession> getChatSessionsWithProductIcon() {
		try {
			// Same failure rule as getChatSessions: null when there is no current user.
			long hostId = AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId();
			return ChatDAO.getInstance().getChatSessionsWithProductIcon(hostId);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return null;
	}
}
