package common.db;

/**
 * Keys of the message bundles the managers send to the screens' handlers, and the marker text a
 * chat session carries for a newly joined patient.
 */
public class Constants {

	/**
	 * A key must match between the manager that puts it into the bundle and the handler that reads
	 * it. A mismatch silently reads the default value, e.g. 0 or false.
	 */
	public static class Counts {
		/** int: number of new notices (message 651) */
		public static final String NEW_NOTICE_COUNT = "new_notice_count";
		/** last message content of a chat session whose peer is a newly joined patient */
		public static final String NEW_PATIENT_FLAG = "[新病人]";
	}

	public static class Invite {
		/** boolean: the new invite list was fetched (message 603) */
		public static final String GET_NEW_INVITE_LIST_SUCCESS = "get_new_invite_list_success";
	}

	public static class Notice {
		/** boolean: the new notice list was fetched (message 650) */
		public static final String GET_NEW_NOTICES_LIST_SUCCESS = "get_new_notices_list_success";
		/** String: the paging cursor of that list */
		public static final String NEW_NOTICES_CURSOR = "new_notices_cursor";
	}
}
