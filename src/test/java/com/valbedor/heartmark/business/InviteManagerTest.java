/*
 * Checks InviteManager's invite call and its fetch of new invites and recommendations against a
 * mock v1 service, with doctor 42 (d42) signed in before each test. A successful invite stores the
 * patient under the doctor and marks the chat session with the new patient flag. The fetch finds
 * the latest accepted entry, sends its time as the read time, and then posts 603 to the invite
 * list handler. Whether the 603 carries the success flag depends on that read time update. Posted
 * messages are copied into a list, and requests are checked in the order they were sent.
 */
package com.valbedor.heartmark.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valbedor.heartmark.ServiceRule;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.chatcore.ChatDAO;

import common.db.Constants;

import java.util.ArrayList;
import java.util.List;

import model.Doctor;
import model.Patient;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InviteManagerTest {

	@Rule
	public ServiceRule service = new ServiceRule();

	private final Context context = AppContext.getAppContext();
	private final List<Message> messages = new ArrayList<Message>();

	@Before
	public void doctorLoggedIn() {
		Doctor doctor = new Doctor();
		doctor.setUserId(42);
		doctor.setDoctorId("d42");
		AppContext.getAppContext().setCurrentUser(doctor);
		AppContext.getAppContext().setNewInviteListHandle(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Copies the message, because the looper recycles the original once handleMessage
				// returns.
				messages.add(Message.obtain(msg));
			}
		});
	}

	@Test
	public void inviteSavesThePatientAndMarksTheSession() throws Exception {
		service.enqueueV1(1, "ok", "{\"patient\":{\"mobile\":13800000009,\"original_id\":9,\"patient_id\":\"9\","
				+ "\"nick_name\":\"张三\",\"age\":30,\"gender\":1,\"alpha\":\"Z\",\"tags\":[{\"tag_id\":\"3\",\"tag_text\":\"高血压\"}]}}");
		Got<Patient> got = new Got<Patient>();
		// The arguments are the doctor id and the invited phone number as a string.
		InviteManager.getInstance().invite(context, "d42", "13800000009", got);
		got.await();

		JSONObject body = sent(service.takeRequest(), "/v1/doctor/patients/invites/invite");
		assertEquals("d42", body.getString("doctor_id"));
		assertEquals("13800000009", body.getString("patient_phone"));
		assertEquals(1, got.code);
		assertEquals("张三", got.data.getUserInfo().getNickName());
		// The patient is stored under the current user's id, 42.
		List<Patient> stored = DoctorManager.getInstance().getAllPatientListfromDB(42);
		assertEquals(1, stored.size());
		assertEquals("9", stored.get(0).getPatientId());
		assertEquals(13800000009L, stored.get(0).getUserInfo().getMobile());
		assertTrue(stored.get(0).getJsonTags().contains("高血压"));
		// The chat session with patient 9 gets the new patient flag as its last message content.
		assertEquals(Constants.Counts.NEW_PATIENT_FLAG,
				ChatDAO.getInstance().getChatSession(42, 9).getLastMsgContent());

		// a patient without tags is saved too, with none
		service.enqueueV1(1, "ok", "{\"patient\":{\"original_id\":10,\"patient_id\":\"10\",\"nick_name\":\"李四\"}}");
		Got<Patient> untagged = new Got<Patient>();
		InviteManager.getInstance().invite(context, "d42", "13800000010", untagged);
		assertEquals("李四", untagged.await().data.getUserInfo().getNickName());
		// Both invited patients are now stored under the doctor.
		assertEquals(2, DoctorManager.getInstance().getAllPatientListfromDB(42).size());
	}

	@Test
	public void refusedOrOfflineInviteSavesNothing() throws Exception {
		// A code 2 reply is passed on with its code and null data.
		service.enqueueV1(2, "already invited", "{}");
		Got<Patient> refused = new Got<Patient>();
		InviteManager.getInstance().invite(context, "d42", "13800000009", refused);
		refused.await();
		assertEquals(2, refused.code);
		assertNull(refused.data);

		// No active network at all also counts as offline.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Got<Patient> offline = new Got<Patient>();
		InviteManager.getInstance().invite(context, "d42", "13800000009", offline);
		// The offline answer arrives without the test idling.
		assertEquals(10001, offline.code);
		assertNull(offline.data);
		// Only the refused invite reached the server.
		assertEquals(1, service.server.getRequestCount());
		// Neither call stored a patient, so the all query still gives null.
		assertNull(DoctorManager.getInstance().getAllPatientListfromDB(42));
	}

	@Test
	public void newInvitesSendTheReadTimeAndPost603() throws Exception {
		// Two invites. The second one's time, the later of the two, is sent as read_time.
		service.enqueueV1(1, "ok", "{\"invites\":[{\"invited_phone\":13800000008,\"status\":1,\"invited_time\":\"2026-11-30 08:00:00\"},"
				+ "{\"invited_phone\":13800000009,\"status\":2,\"invited_time\":\"2026-12-01 08:00:00\",\"patient\":{\"patient_id\":\"9\"}}]}");
		service.enqueueV1(1, "ok", "{}");
		// Returns at once; the list request and the read time update follow, and then one 603 is
		// posted.
		InviteManager.getInstance().getNewInvitesAndRecommendation(context, "d42");
		ServiceRule.idleUntil(() -> messages.size() == 1);

		assertEquals("d42", sent(service.takeRequest(), "/v1/doctor/patients/invites/list").getString("doctor_id"));
		JSONObject read = sent(service.takeRequest(), "/v1/doctor/patients/invites/update_read_time");
		assertEquals("d42", read.getString("doctor_id"));
		assertEquals("2026-12-01 08:00:00", read.getString("read_time"));
		assertEquals(603, messages.get(0).what);
		// The success flag is set only when the read time update succeeds, as the recommendations
		// test shows.
		assertTrue(messages.get(0).getData().getBoolean(Constants.Invite.GET_NEW_INVITE_LIST_SUCCESS));
	}

	@Test
	public void recommendationsNotRefusedBecomeInvites() throws Exception {
		String refused = "{\"accept\":\"false\",\"created_time\":\"2026-12-01 07:00:00\",\"patient\":{\"original_id\":8}}";
		// only a refused recommendation: no invite, so no read time and 603 without success
		service.enqueueV1(1, "ok", "{\"recommendations\":[" + refused + "]}");
		// With no invite, no read time request is made, and 603 is posted without the success
		// flag.
		InviteManager.getInstance().getNewInvitesAndRecommendation(context, "d42");
		ServiceRule.idleUntil(() -> messages.size() == 1);
		assertFalse(messages.get(0).getData().containsKey(Constants.Invite.GET_NEW_INVITE_LIST_SUCCESS));
		// Only the list request was made.
		assertEquals(1, service.server.getRequestCount());

		// no accept field: an invite, its created time is the read time
		service.enqueueV1(1, "ok", "{\"recommendations\":[" + refused
				+ ",{\"created_time\":\"2026-12-02 09:00:00\",\"patient\":{\"original_id\":9}}]}");
		// This reply answers the read time update that follows the second list request.
		service.enqueueV1(1, "ok", "{}");
		InviteManager.getInstance().getNewInvitesAndRecommendation(context, "d42");
		ServiceRule.idleUntil(() -> messages.size() == 2);
		// Skips the list request left over from the first round and this round's list request.
		service.takeRequest();
		service.takeRequest();
		assertEquals("2026-12-02 09:00:00", sent(service.takeRequest(), "/v1/doctor/patients/invites/update_read_time")
				.getString("read_time"));
		assertTrue(messages.get(1).getData().getBoolean(Constants.Invite.GET_NEW_INVITE_LIST_SUCCESS));

		// accept "true" is an invite too; a refused read time update gives 603 without success
		service.enqueueV1(1, "ok", "{\"recommendations\":[{\"accept\":\"true\",\"created_time\":\"2026-12-03 10:00:00\","
				+ "\"patient\":{\"original_id\":7}}]}");
		service.enqueueV1(0, "failed", "{}");
		InviteManager.getInstance().getNewInvitesAndRecommendation(context, "d42");
		ServiceRule.idleUntil(() -> messages.size() == 3);
		// Skips this round's list request, leaving the read time update.
		service.takeRequest();
		assertEquals("2026-12-03 10:00:00", ServiceRule.v1Body(service.takeRequest()).getString("read_time"));
		assertFalse(messages.get(2).getData().containsKey(Constants.Invite.GET_NEW_INVITE_LIST_SUCCESS));
	}

	/**
	 * Checks the whole request line of a POST sent through the proxy and returns the decoded v1
	 * body. NoticeManagerTest reuses it.
	 */
	static JSONObject sent(RecordedRequest request, String path) throws Exception {
		assertEquals("POST http://api.service.example.com/health_service" + path + " HTTP/1.1",
				request.getRequestLine());
		return ServiceRule.v1Body(request);
	}

}
