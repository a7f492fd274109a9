package com.valbedor.heartmark.business.chatcore;

import android.database.Cursor;

import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.db.DbQueryRunner;

import java.util.List;

import model.ChatSession;
import model.Patient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ChatSession table: one session per host user and peer.
 */
public class ChatDAO {
	private static Logger logger = LoggerFactory.getLogger(ChatDAO.class);

	private ChatDAO() {
	}

	/**
	 * The holder class is initialised on the first getInstance call. JVM class initialisation
	 * makes the single creation thread-safe without a lock.
	 */
	private static class ChatDAOHolder {
		private static ChatDAO instance = new ChatDAO();
	}

	public static ChatDAO getInstance() {
		return ChatDAOHolder.instance;
	}

	/**
	 * withProductIcon may be true only when the query selects a ProductIconId column. Otherwise
	 * getColumnIndex returns -1 and reading that column fails.
	 */
	private static class ChatSessionRowHandler implements DbQueryRunner.RowHandler {
		private final boolean withProductIcon;

		ChatSessionRowHandler(boolean withProductIcon) {
			this.withProductIcon = withProductIcon;
		}

		@Override
		public Object handle(Cursor c) {
			ChatSession session = new ChatSession();
			session.setSessionId(c.getLong(c.getColumnIndex("SessionId")));
			session.setHostId(c.getLong(c.getColumnIndex("HostId")));
			session.setPeerId(c.getLong(c.getColumnIndex("PeerId")));
			session.setPeerName(c.getString(c.getColumnIndex("PeerName")));
			session.setPeerProfilePicId(c.getString(c.getColumnIndex("PeerProfilePicId")));
			session.setLastMsgContent(c.getString(c.getColumnIndex("LastMsgContent")));
			session.setLastMsgTime(c.getString(c.getColumnIndex("LastMsgTime")));
			session.setNewMsgCount(c.getInt(c.getColumnIndex("NewMsgCount")));
			if (withProductIcon) {
				session.setProductIconId(c.getString(c.getColumnIndex("ProductIconId")));
			}
			return session;
		}
	}

	/**
	 * The session of host and peer; when there is none yet it is opened, with the peer's name and
	 * picture taken from the host's stored patient when there is one. null on a database error.
	 */
	public ChatSession getChatSession(long hostId, long peerId) {
		try {
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			String sql = "SELECT * from ChatSession where HostId = ? and PeerId = ?";
			String[] params = new String[] { String.valueOf(hostId), String.valueOf(peerId) };
			// rawQuery takes only string parameters. The INTEGER affinity of HostId and PeerId
			// makes SQLite compare them as numbers.
			List<ChatSession> sessions = queryRunner.query(sql, new ChatSessionRowHandler(false), params);
			if (sessions.size() > 0) {
				return sessions.get(0);
			}

			// Each subselect gives NULL when the host has no Patient row for the peer, so the
			// session is still opened, with no name or picture. LastMsgContent starts as '' and
			// NewMsgCount as 0 from the column defaults.
			String insertSql = "INSERT INTO ChatSession (HostId, PeerId, PeerName, PeerProfilePicId) values(?, ?, "
					+ "(SELECT NickName from Patient where HostUserId = ? and OriginalId = ?), "
					+ "(SELECT ProfilePictureThumbnailId from Patient where HostUserId = ? and OriginalId = ?))";
			// If a session for the same pair was inserted first, UNIQUE (HostId, PeerId) makes
			// this insert throw, and the method returns null.
			queryRunner.update(insertSql, new Object[] { hostId, peerId, hostId, peerId, hostId, peerId });

			// Read back to get the SessionId assigned by AUTOINCREMENT, together with the column
			// defaults.
			sessions = queryRunner.query(sql, new ChatSessionRowHandler(false), params);
			if (sessions.size() > 0) {
				return sessions.get(0);
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return null;
	}

	/**
	 * Stores the session's peer, last message and unread count.
	 */
	public boolean updateChatSession(ChatSession session) {
		try {
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			String sql = "UPDATE ChatSession SET PeerName = ?, PeerProfilePicId = ?, LastMsgContent = ?, "
					+ "LastMsgTime = ?, NewMsgCount = ? WHERE SessionId = ?";
			// Parameter order follows the SET list, with SessionId last for the WHERE clause.
			// HostId and PeerId are never changed.
			queryRunner.update(sql, new Object[] { session.getPeerName(),
					session.getPeerProfilePicId(), session.getLastMsgContent(),
					session.getLastMsgTime(), session.getNewMsgCount(),
					session.getSessionId() });
			// Returns true even when no row has this SessionId, because the changed-row count is
			// not checked.
			return true;
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return false;
	}

	/**
	 * There is no message store in this program: the session's history is its last message and
	 * unread count, and clearing it removes the session, so it leaves the session list.
	 */
	public boolean clearChatHistoryBySession(long sessionId) {
		try {
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			// After the delete, getChatSession for the same host and peer opens a fresh session
			// with a new SessionId.
			queryRunner.update("DELETE FROM ChatSession WHERE SessionId = ?",
					new Object[] { sessionId });
			logger.debug("clearChatHistoryBySession");
			return true;
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return false;
	}

	/**
	 * Sets the peer picture of the current user's sessions with these patients to the patients'
	 * thumbnail ids.
	 */
	public void updatePatientProfilePicId(List<Patient> patients) {
		// A null or empty list returns before any transaction is begun.
		if (patients == null || patients.size() <= 0) {
			return;
		}
		try {
			// With no logged-in user this throws. The exception is caught below and nothing is
			// updated.
			long hostId = AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId();
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			String sql = "UPDATE ChatSession SET PeerProfilePicId = ? WHERE HostId = ? and PeerId = ?";
			// One transaction covers all patients. If any update throws, setTransactionSuccessful
			// is skipped and endTransaction rolls everything back.
			queryRunner.beginTransaction();
			try {
				for (int i = 0; i < patients.size(); i++) {
					Patient patient = patients.get(i);
					queryRunner.update(sql, new Object[] {
							patient.getUserInfo().getProfilePictureThumbnailId(),
							hostId, patient.getUserInfo().getUserId() });
				}
				queryRunner.setTransactionSuccessful();
			} finally {
				// Runs in finally so the transaction is always ended, even when an update throws.
				queryRunner.endTransaction();
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * The host's sessions, latest message first; empty when there are none.
	 */
	public List<ChatSession> getChatSessions(long hostId) {
		// SessionId desc orders sessions with equal LastMsgTime, newest session first. LastMsgTime
		// is text and compared as text. NULL times sort last in descending order.
		String sql = "SELECT * from ChatSession where HostId = ? order by LastMsgTime desc, SessionId desc";
		return DbQueryRunner.getInstance().query(sql, new ChatSessionRowHandler(false),
				new String[] { String.valueOf(hostId) });
	}

	/**
	 * The same, each with the product icon id of the peer's row in the host's Patient table.
	 */
	public List<ChatSession> getChatSessionsWithProductIcon(long hostId) {
		// The left join keeps sessions whose peer has no Patient row; their ProductIconId is NULL.
		// The alias is the column name the row handler reads.
		String sql = "SELECT s.*, p.JoinProductIconId as ProductIconId from ChatSession s "
				+ "left join Patient p on p.HostUserId = s.HostId and p.OriginalId = s.PeerId "
				+ "where s.HostId = ? order by s.LastMsgTime desc, s.SessionId desc";
		return DbQueryRunner.getInstance().query(sql, new ChatSessionRowHandler(true),
				new String[] { String.valueOf(hostId) });
	}
}
