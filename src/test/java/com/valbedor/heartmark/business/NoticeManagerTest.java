/*
 * Checks NoticeManager on both sides. A doctor lists notices, which are also cached in
 * preferences, reads a notice's receivers, and sends or adds notices. A patient fetches pages of
 * new notices. A non-empty page sends its first notice's time back as the read time, then posts
 * 650 to the notice list handler, carrying the page cursor only when that update succeeds. Each
 * test signs in the user it needs itself, and the patient login also installs a handler that
 * copies posted messages. Requests are checked with InviteManagerTest.sent in the order they were
 * sent.
 */
package com.valbedor.heartmark.business;

import static com.valbedor.heartmark.business.InviteManagerTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valbedor.heartmark.ServiceRule;
import com.valbedor.heartmark.application.AppContext;

import common.db.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Doctor;
import model.Notice;
import model.NoticeReceiver;
import model.Patient;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import util.SharedPreferencesUtils;
import util.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {

	@Rule
	public ServiceRule service = new ServiceRule();

	private final Context context = AppContext.getAppContext();
	/**
	 * The first notice is kept on this singleton, so the tests that check it set it first.
	 */
	private final NoticeManager manager = NoticeManager.getInstance();
	private final List<Message> messages = new ArrayList<Message>();

	private void doctorLoggedIn() {
		Doctor doctor = new Doctor();
		doctor.setUserId(42);
		AppContext.getAppContext().setCurrentUser(doctor);
	}

	private void patientLoggedIn() {
		Patient patient = new Patient();
		patient.setUserId(1001);
		AppContext.getAppContext().setCurrentUser(patient);
		// Copies each message, because the looper recycles the original after dispatch.
		AppContext.getAppContext().setNewNoticeListHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		});
	}

	@Test
	public void doctorNoticesReceiversSendAndAdd() throws Exception {
		doctorLoggedIn();
		service.enqueueV1(1, "ok", "{\"notices\":[{\"notice_id\":11,\"content\":\"周五停诊\",\"is_all\":\"true\","
				+ "\"created_time\":\"2026-12-01 08:00:00\"}]}");
		Got<List<Notice>> notices = new Got<List<Notice>>();
		// The notices reply is also cached in preferences under the user id key followed by
		// _notice.
		manager.getNoticesDoctor(context, "d42", notices);
		notices.await();
		assertEquals("d42", sent(service.takeRequest(), "/v1/doctor/notices/list").getString("doctor_id"));
		Notice notice = notices.data.get(0);
		assertEquals(11, notice.getNoticeId());
		assertEquals("周五停诊", notice.getContent());
		// created_time is parsed as UTC through TimeUtil.
		assertEquals(TimeUtil.getUtcDateTime("2026-12-01 08:00:00"), notice.getCreatedTime());
		String cached = SharedPreferencesUtils.getString(context, "{\"user_id\":\"42\"}_notice", "");
		assertEquals(11, new JSONObject(cached).getJSONArray("notices").getJSONObject(0).getInt("notice_id"));

		service.enqueueV1(1, "ok", "{\"receiver_names\":[\"张三\",\"李四\"]}");
		Got<List<String>> names = new Got<List<String>>();
		// The receiver id 5 goes out as the string "5" under notice_receiver_id.
		manager.getNoticesReceivers(context, "d42", 5, names);
		names.await();
		assertEquals("5", sent(service.takeRequest(), "/v1/doctor/notices/receivers/list").get("notice_receiver_id"));
		assertEquals(Arrays.asList("张三", "李四"), names.data);

		NoticeReceiver group = new NoticeReceiver();
		group.setType(1);
		group.setReceiveId(3);
		group.setReceiveName("高血压");
		service.enqueueV1(1, "ok", "{\"sent_fail_patients\":[{\"patient_id\":\"9\",\"original_id\":9,\"nick_name\":\"张三\"}]}");
		Got<List<Patient>> failed = new Got<List<Patient>>();
		// The overload with is_all and receivers posts to notices/send and hands back the patients
		// the send failed for.
		manager.addNoticeDoctor(context, "d42", "周五停诊", false, Arrays.asList(group), failed);
		failed.await();
		JSONObject send = sent(service.takeRequest(), "/v1/doctor/notices/send");
		assertEquals("周五停诊", send.getString("content"));
		// is_all goes out as a string, not a boolean.
		assertEquals("false", send.get("is_all"));
		JSONObject receiver = send.getJSONArray("receivers").getJSONObject(0);
		assertEquals(1, receiver.getInt("type"));
		// Sent receivers name the id receiver_id, while listed notices name it notice_receiver_id.
		assertEquals(3, receiver.getLong("receiver_id"));
		assertEquals("高血压", receiver.getString("receiver_name"));
		assertEquals("9", failed.data.get(0).getPatientId());
		// original_id fills the user id.
		assertEquals(9, failed.data.get(0).getUserInfo().getUserId());
		assertEquals("张三", failed.data.get(0).getUserInfo().getNickName());

		service.enqueueV1(1, "ok", "{\"notice_id\":12}");
		Got<JSONObject> added = new Got<JSONObject>();
		// The overload without is_all and receivers posts to notices/add and hands back the data
		// object.
		manager.addNoticeDoctor(context, "d42", "周六出诊", added);
		added.await();
		assertEquals("周六出诊", sent(service.takeRequest(), "/v1/doctor/notices/add").getString("content"));
		assertEquals(12, added.data.getInt("notice_id"));
	}

	@Test
	public void isAllAndReceivers() throws Exception {
		doctorLoggedIn();
		// only "false" makes a group notice with its receivers; anything else is to all
		service.enqueueV1(1, "ok", "{\"notices\":[{\"notice_id\":1,\"is_all\":\"false\",\"receivers\":"
				+ "[{\"type\":2,\"notice_receiver_id\":5,\"receiver_name\":\"糖尿病\"}]},{\"notice_id\":2}]}");
		Got<List<Notice>> notices = new Got<List<Notice>>();
		manager.getNoticesDoctor(context, "d42", notices);
		notices.await();
		assertFalse(notices.data.get(0).isAll());
		assertEquals(5, notices.data.get(0).getReceivers().get(0).getReceiveId());
		assertEquals("糖尿病", notices.data.get(0).getReceivers().get(0).getReceiveName());
		assertTrue(notices.data.get(1).isAll());

		// to all: is_all "true", no receivers key; no failed patients gives null
		service.enqueueV1(1, "ok", "{\"sent_fail_patients\":[]}");
		Got<List<Patient>> failed = new Got<List<Patient>>();
		// is_all true with an empty receiver list leaves the receivers key out.
		manager.addNoticeDoctor(context, "d42", "hi", true, new ArrayList<NoticeReceiver>(), failed);
		failed.await();
		// Skips the notices list request from the first half of the test.
		service.takeRequest();
		JSONObject send = ServiceRule.v1Body(service.takeRequest());
		assertEquals("true", send.get("is_all"));
		assertFalse(send.has("receivers"));
		assertEquals(1, failed.code);
		// An empty failed list gives null, not an empty list.
		assertNull(failed.data);

		// a refused send passes the code on with no patients
		service.enqueueV1(3, "refused", "{\"sent_fail_patients\":[{\"patient_id\":\"9\"}]}");
		Got<List<Patient>> refused = new Got<List<Patient>>();
		// A null receiver list is accepted when sending to all.
		manager.addNoticeDoctor(context, "d42", "hi", true, null, refused);
		refused.await();
		assertEquals(3, refused.code);
		assertNull(refused.data);
	}

	/**
	 * A page of two notices with cursor c2. The first, newer notice carries its doctor, and its
	 * created time is what goes back as the read time.
	 */
	private static final String PAGE = "{\"cursor\":\"c2\",\"notices\":[{\"notice_id\":1,\"content\":\"周五停诊\","
			+ "\"created_time\":\"2026-12-01 08:00:00\",\"doctor\":{\"doctor_id\":\"d42\",\"original_id\":42,"
			+ "\"nick_name\":\"王医生\",\"job_title\":\"主任医师\",\"teaching_title\":\"教授\",\"hospital_name\":\"协和医院\","
			+ "\"department_name\":\"心内科\"}},{\"notice_id\":2,\"created_time\":\"2026-11-30 08:00:00\"}]}";

	@Test
	public void patientNoticesSendTheReadTimeAndPost650AndAreCached() throws Exception {
		// Also installs the handler that collects the 650 messages.
		patientLoggedIn();
		// Cleared so the test can see the first page set it.
		manager.setFirstNotice(null);
		service.enqueueV1(1, "ok", PAGE);
		service.enqueueV1(1, "ok", "{}");
		// The arguments are patient id, page size and cursor, and cursor 0 is the first page.
		manager.getNewNoticePatient(context, "p1001", 10, 0);
		ServiceRule.idleUntil(() -> messages.size() == 1);

		JSONObject list = sent(service.takeRequest(), "/v1/patient/notices/list");
		// The cursor goes out as an int and request_number as a string.
		assertEquals(0, list.get("cursor"));
		assertEquals("p1001", list.get("patient_id"));
		assertEquals("10", list.get("request_number"));
		JSONObject read = sent(service.takeRequest(), "/v1/patient/notices/update_read_time");
		assertEquals("p1001", read.get("patient_id"));
		// The first notice's time, the newer of the two, is sent as the read time.
		assertEquals("2026-12-01 08:00:00", read.get("read_notice_time"));
		assertEquals(650, messages.get(0).what);
		assertTrue(messages.get(0).getData().getBoolean(Constants.Notice.GET_NEW_NOTICES_LIST_SUCCESS));
		assertEquals("c2", messages.get(0).getData().getString(Constants.Notice.NEW_NOTICES_CURSOR));
		// A first page with a successful read time update records its first notice.
		assertEquals(1, manager.getFirstNotice().getNoticeId());

		// The page is read back from the cache, each notice with its doctor parsed.
		List<Notice> cached = manager.getNoticeListFromCachePatient(context);
		assertEquals(2, cached.size());
		assertEquals("周五停诊", cached.get(0).getContent());
		Doctor doctor = cached.get(0).getDoctor();
		assertEquals("王医生", doctor.getUserInfo().getNickName());
		assertEquals("主任医师", doctor.getJobTitle());
		assertEquals("教授", doctor.getTeachingTitle());
		assertEquals("协和医院", doctor.getHospitalName());
		assertEquals("心内科", doctor.getDepartmentName());
	}

	@Test
	public void firstNoticeKeptUnlessFirstPageIsRead() throws Exception {
		patientLoggedIn();
		Notice first = new Notice();
		manager.setFirstNotice(first);

		// a later page: read time sent, its cursor posted, the first notice kept
		service.enqueueV1(1, "ok", PAGE.replace("c2", "c3"));
		service.enqueueV1(1, "ok", "{}");
		// Cursor 5 is not the first page, so the first notice set above stays in place.
		manager.getNewNoticePatient(context, "p1001", 10, 5);
		ServiceRule.idleUntil(() -> messages.size() == 1);
		assertEquals(5, ServiceRule.v1Body(service.takeRequest()).get("cursor"));
		assertEquals("c3", messages.get(0).getData().getString(Constants.Notice.NEW_NOTICES_CURSOR));
		assertEquals(first, manager.getFirstNotice());

		// the first page with the read time refused: 650 without data, first notice kept
		service.enqueueV1(1, "ok", PAGE);
		// Refuses the read time update for the first page.
		service.enqueueV1(0, "failed", "{}");
		manager.getNewNoticePatient(context, "p1001", 10, 0);
		ServiceRule.idleUntil(() -> messages.size() == 2);
		// No bundle is attached, so peekData gives null.
		assertNull(messages.get(1).peekData());
		assertEquals(first, manager.getFirstNotice());

		// no notices: no read time sent, 650 without data
		service.enqueueV1(1, "ok", "{\"notices\":[]}");
		manager.getNewNoticePatient(context, "p1001", 10, 0);
		ServiceRule.idleUntil(() -> messages.size() == 3);
		assertNull(messages.get(2).peekData());
		// Five requests in all: two for each page round and one for the empty round.
		assertEquals(5, service.server.getRequestCount());
	}
}
