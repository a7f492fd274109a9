/*
 * Drives the patient-side manager calls against a mock server that answers in two shapes: v1
 * envelopes with code, reason and msg_data, and v3 Result objects with a Status and a ListInfo or
 * DetailInfo. Each test starts logged in as user 1001. call queues an answer, makes the request
 * with a Got handler, waits for it and records the request so that assertSent can check its path
 * and body keys. The tests also read back what the manager leaves behind: the saved patient in
 * preferences, notice and doctor rows in the database, caches on AppContext, handler messages and
 * popups on a started screen.
 */
package com.valbedor.heartmark.business;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.example.heartmark.R;
import com.valbedor.heartmark.ServiceRule;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.controller.doctor.DoctorListFragment;

import common.db.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import model.Doctor;
import model.DoctorProducts;
import model.LoginInfo;
import model.Notice;
import model.Patient;
import model.PayTypeUse;
import model.RattingDoctor;
import model.RemainDuration;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import util.TimeUtil;

/** The patient side (PatientManager, LoginManager) against the v1 and v3 services. */
@RunWith(RobolectricTestRunner.class)
public class PatientManagerTest {

	@Rule
	public ServiceRule service = new ServiceRule();

	private final PatientManager pm = PatientManager.getInstance();
	/**
	 * Copies of every message the collector handlers receive, in arrival order; tests index into
	 * it to check what and the counts.
	 */
	private final List<Message> messages = new ArrayList<>();
	private AppContext app;
	private Context ctx;
	private LoginInfo login;
	/**
	 * Request-line target and parsed body of the most recently taken request; assertSent reads
	 * both, so a take must come between the call and its check.
	 */
	private String lastUrl;
	private JSONObject lastBody;

	/**
	 * A full patient record that savePatient accepts; the partial-save test removes one field at a
	 * time from a fresh copy of it.
	 */
	private static final String PATIENT = q("{'user_id':1001,'profile_picture_thumbnail_id':'th1','nick_name':'张三',"
			+ "'location_code':'110000','mobile':13800000000,'gender':1,'patient_id':'1001','user_token':'ut',"
			+ "'access_token':'at','last_flag':1,'profile_picture_original_id':'or1','background_id':'bg1','birthday':'1990-01-02'}");

	/**
	 * As loginKeptAndRestored shows, LoginManager.save makes this LoginInfo the current user and
	 * exposes its id and token as the patient's id and access token.
	 */
	@Before
	public void logIn() {
		app = AppContext.getAppContext();
		ctx = app;
		login = new LoginInfo();
		login.setUserid("1001");
		login.setLogintoken("tok");
		LoginManager.save(login);
	}

	@Test
	public void loginKeptAndRestored() throws Exception {
		assertEquals("1001", app.getPatient().getPatientId());
		assertEquals("tok", app.getPatient().getAccessToken());
		assertSame(login, app.getCurrentUser());

		// Clearing the current user after the save forces getPatientFromPrefs to rebuild the
		// patient from preferences and install it as current user, with the numeric mobile read
		// back as a long.
		assertTrue(pm.savePatient(ctx, new JSONObject(PATIENT)));
		app.setCurrentUser(null); // the next start
		Patient restored = pm.getPatientFromPrefs(ctx);
		assertSame(restored, app.getCurrentUser());
		assertEquals("张三", restored.getNickName());
		assertEquals(13800000000L, restored.getMobile());
		assertEquals("at", restored.getAccessToken());

		Patient edited = new Patient();
		edited.setPatientId("1001");
		edited.setNickName("李四");
		edited.setBirthday("1991-03-04");
		// copy2ContextUser updates the object already installed as current user rather than
		// replacing it, so restored shows the new nick name and keeps the access token that edited
		// never had; the birthday also reaches the app's profile birthday.
		pm.copy2ContextUser(edited);
		assertEquals("李四", restored.getNickName());
		assertEquals("at", restored.getAccessToken());
		assertEquals("1991-03-04", app.getProfileBirthday());
	}

	@Test
	public void savePatientWithoutLastFlagOrBirthdayKeepsNothing() throws Exception {
		for (String field : new String[] { "last_flag", "birthday" }) {
			JSONObject partial = new JSONObject(PATIENT);
			partial.remove(field);
			// Either missing field makes savePatient return false with nothing changed: the
			// LoginInfo stays current and preferences yield a patient with no id rather than null.
			assertFalse(pm.savePatient(ctx, partial));
			assertSame(login, app.getCurrentUser());
			assertNull(pm.getPatientFromPrefs(ctx).getPatientId()); // nothing stored: an empty patient
		}
	}

	@Test
	public void noticesFromV3IntoDbHandlerAndCache() throws Exception {
		app.setNewNoticeHandler(collector());
		// The handler gets notice 1, the first ListInfo entry, though notice 2 is dated later;
		// message 651 carries the list size, 2, and the whole list becomes the app's notice cache.
		Got<Notice> newest = call(q("{'Result':{'Status':'200','ListInfo':[" + notice(1, "01") + "," + notice(2, "02") + "]}}"),
				g -> pm.getNoticeNewList(g));
		assertSent("/v3/doctor/getMyDoctorNewNoticeList", "UserID", "1001", "ApplicationID", "1", "DeviceID", "android");
		assertEquals(1, newest.data.getNoticeId());
		assertEquals(651, messages.get(0).what);
		assertEquals(2, messages.get(0).getData().getInt(Constants.Counts.NEW_NOTICE_COUNT));
		assertEquals(2, app.getNoticeList().size());

		Got<Notice> full = call(q("{'Result':{'Status':'200','ListInfo':[" + notice(3, "03") + "]}}"), g -> pm.getNoticeList(g));
		assertSent("/v3/doctor/getMyDoctorNoticeList", "UserID", "1001");
		assertEquals(3, full.data.getNoticeId());

		// The table now holds the notices of both calls, and DoctorAvatar is stored as each
		// notice's UniqueID.
		List<Notice> stored = pm.getNoticeListItem("1001");
		assertEquals(3, stored.size());
		assertEquals(3, stored.get(0).getNoticeId()); // newest first
		assertEquals("王医生", stored.get(0).getDoctorName());
		assertEquals("av7", stored.get(0).getUniqueID());
	}

	@Test
	public void emptyNoticeListFallsBackToCachedNotice() throws Exception {
		String empty = q("{'Result':{'Status':'200','ListInfo':[]}}");
		// An empty ListInfo gives the handler null while the cache is empty, but the cached first
		// notice once one is set; neither call writes a row.
		Got<Notice> none = call(empty, g -> pm.getNoticeNewList(g));
		assertNull(none.data);
		Notice cached = new Notice();
		app.setNoticeList(Collections.singletonList(cached));
		assertSame(cached, call(empty, g -> pm.getNoticeNewList(g)).data);
		assertTrue(pm.getNoticeListItem("1001").isEmpty());
	}

	@Test
	public void myDoctorsFromV3IntoDbAndCache() throws Exception {
		// Doctor 7 is in a relation (status 2) and doctor 8 only has status 1; both rows are
		// stored, DoctorID also filling the user id and TeachJobTitle becoming a text teaching
		// title.
		Got<List<Doctor>> got = doctors(list(doctor(7, "王医生", 2), doctor(8, "李医生", 1)));
		assertSent("/v3/doctor/getUserDoctorList", "UserID", "1001");
		assertEquals(2, got.data.size());

		List<Doctor> stored = pm.getDoctorListfromDB(1001);
		assertEquals("8", stored.get(0).getDoctorId()); // by Alpha: L before W
		Doctor wang = stored.get(1);
		assertEquals(7, wang.getUserId());
		assertEquals("王医生", wang.getNickName());
		assertEquals("协和", wang.getHospitalName());
		assertEquals("3", wang.getTeachingTitle());
		assertEquals(2, wang.getStatus());

		// getDoctorfromDB, loadAndCacheDoctors and getDoctorfromDBReplace see related doctors
		// only, while getAllDoctorListfromDB returns every row. updateDoctorRelation takes the
		// doctor id as a number or a string, and status 0 ends doctor 7's relation, leaving 8 as
		// the only cached key.
		assertNotNull(pm.getDoctorfromDB(7L));
		assertNull(pm.getDoctorfromDB(8L)); // status 1 is not a relation yet
		assertTrue(pm.updateDoctorRelation(1001L, 8L, 2));
		assertNotNull(pm.getDoctorfromDB(8L));
		assertTrue(pm.updateDoctorRelation(1001L, "7", 0));
		assertEquals(1, pm.loadAndCacheDoctors().size());
		assertEquals(Collections.singleton(8L), app.getCachePatientsMap().keySet());
		assertEquals(1, pm.getDoctorfromDBReplace(1001).size());
		assertEquals(2, pm.getAllDoctorListfromDB(1001).size());
		pm.deleteDoctors();
		assertTrue(pm.getAllDoctorListfromDB(1001).isEmpty());
	}

	@Test
	public void doctorListRefreshEndsDroppedDoctorsAndFailureEndsAll() throws Exception {
		// Rows start as 7:2 and 8:1; the second list brings doctor 9 with a UniqueID and Age, and
		// doctor 6 with an empty phone number.
		doctors(list(doctor(7, "王医生", 2), doctor(8, "李医生", 1)));
		// a doctor without a phone number is kept
		doctors(list(doctor(9, "张医生", 2).replace("'Status'", "'UniqueID':'u9','Age':50,'Status'"),
				doctor(6, "白医生", 2).replace("13900000006", "")));
		// Rows come back in alpha order of the names (B, L, W, Z), and status 3 marks an ended
		// relation.
		assertEquals("6:2 8:1 7:3 9:2 ", statuses()); // saveDoctors2DB ends the older related rows only

		// A Status of 500 that still has a ListInfo calls no handler and changes no row, so the
		// test waits a fixed 300 ms instead of waiting on the handler.
		service.enqueue(q("{'Result':{'Status':'500','ListInfo':[]}}"));
		Got<List<Doctor>> ignored = new Got<>();
		pm.getDoctorList(ctx, "1001", ignored);
		service.takeRequest();
		ServiceRule.idleFor(300);
		assertFalse(ignored.called());
		assertEquals("6:2 8:1 7:3 9:2 ", statuses());

		// Without ListInfo the handler is called with null, and every row is set to 3, including
		// doctor 8 at status 1.
		Got<List<Doctor>> fallback = doctors(q("{'Result':{'Status':'500'}}"));
		assertTrue(fallback.called());
		assertNull(fallback.data);
		assertEquals("6:3 8:3 7:3 9:3 ", statuses());
		Doctor zhang = pm.getAllDoctorListfromDB(1001).get(3); // ended, the rest of its row kept
		assertEquals("u9", zhang.getUserInfo().getProfilePictureThumbnailId());
		assertEquals(50, zhang.getUserInfo().getAge());
	}

	@Test
	public void doctorDetailSyncFromV3AndAsyncSaved() throws Exception {
		// The sync call returns the parsed doctor itself, so its request is taken only afterwards.
		// The alpha W comes from the name because the answer carries none, and the Tags strings
		// become Tag objects.
		service.enqueue(q("{'Result':{'Status':'200','DetailInfo':{'DoctorID':'7','DoctorName':'王医生','HospitalName':'协和','Tags':['高血压']}}}"));
		Doctor sync = pm.getDoctorDetailSync(ctx, "1001", "7");
		take();
		assertSent("/v3/doctor/getDoctorProfile", "DoctorID", "7", "UserID", "1001");
		assertEquals("王医生", sync.getDoctorName());
		assertEquals(7, sync.getUserId());
		assertEquals("W", sync.getAlpha());
		assertEquals("高血压", sync.getTags().get(0).getTagText());

		// Both doctors are listed with status 2 first, so saving doctor 7's detail must leave
		// doctor 8's row as it was.
		doctors(list(doctor(7, "王医生", 2), doctor(8, "李医生", 2)));
		Got<Doctor> async = call(v1(DETAIL), g -> pm.getDoctorDetailAsync(ctx, "1001", "7", g));
		assertSent("/health_service/v1/patient/doctors/get_info", "patient_id", "1001", "doctor_id", "7");
		// The string 'true' of enable_call_me is read as a boolean.
		assertTrue(async.data.isEnableCallMe());
		assertEquals("协和", async.data.getHospitalName());
		assertEquals(7, async.data.getUserId());
		assertEquals("8:2 7:2 ", statuses()); // saved, the other doctor still in a relation
		Doctor listed = pm.getDoctorfromDB(7L); // and listed by name
		assertEquals("王医生", listed.getNickName());
	}

	@Test
	public void patientInfoReleaseAndUpdates() throws Exception {
		app.setProfileBirthday("1990-01-02");
		Got<Patient> info = call(v1("{'patient':{'patient_id':'1001','original_id':1001,'nick_name':'张三','gender':1,'mobile':13800000000}}"),
				g -> pm.getPatientInfo(ctx, "1001", g));
		assertSent("/health_service/v1/patient/get_info", "patient_id", "1001");
		assertEquals("张三", info.data.getNickName());
		// The answer carries no birthday, so the patient takes the one set on the app just before
		// the call.
		assertEquals("1990-01-02", info.data.getBirthday());

		assertEquals(1, call(v1("{}"), g -> pm.release(ctx, "1001", "7", g)).code);
		// lastUrl is the request-line target, here the full URL, so this check also covers the
		// scheme and host.
		assertSent("http://api.service.example/v1/patient/doctors/release", "doctor_id", "7", "patient_id", "1001", "applicationID", "1");
		call(v1("{}"), g -> pm.updatePatientHeader(ctx, "1001", "obj9", g));
		assertSent("/v1/patient/profile/picture/update", "patient_id", "1001", "object_id", "obj9");
		Patient p = new Patient();
		p.setPatientId("1001");
		p.setNickName("李四");
		p.setGender(2);
		p.setBirthday("1991-03-04");
		p.setLocationCode("110000");
		assertEquals(1, call(v1("{}"), g -> pm.updatePatientInfo(ctx, p, g)).code);
		// assertSent compares string forms, so the int gender 2 matches whether it was sent as a
		// number or as a string.
		assertSent("/v1/patient/update_info", "nick_name", "李四", "gender", 2, "birthday", "1991-03-04", "location_code", "110000");
	}

	@Test
	public void failedAnswersGiveHandlerNoData() throws Exception {
		// An HTTP 500 with an empty body reaches the handler as code 500 with no data.
		Got<Object> failed = call("", g -> pm.release(ctx, "1001", "7", g), 500);
		assertEquals(500, failed.code);
		assertNull(failed.data);
		Got<Doctor> noRatings = call(v1(DETAIL.replace(",'ratting_info':{'composite_grade':4.5}", "")),
				g -> pm.getDoctorDetailAsync(ctx, "1001", "7", g));
		assertNull(noRatings.data);
		// The v1 answer with code 0 is queued here, so call gets null and queues nothing more; the
		// handler sees code 0 and no data.
		service.enqueueV1(0, "no", "{}");
		Got<RemainDuration> remain = call(null, g -> pm.getRemainDuration(ctx, "1001", "7", g));
		assertEquals(0, remain.code);
		assertNull(remain.data);

		// With no active network the handler already has code 10001 when getPatientInfo returns,
		// and the server count stays at the three requests answered above.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Got<Patient> offline = new Got<>();
		pm.getPatientInfo(ctx, "1001", offline);
		assertEquals(10001, offline.code);
		assertEquals(3, service.server.getRequestCount());
	}

	@Test
	public void countsNewRelationPopupsAndReadTime() throws Exception {
		Activity screen = startScreen();
		app.setNewNoticeHandler(collector());
		app.setNewRelationHandle(collector());
		// Three answers in the order getCounts uses them: the counts, the v3 relation history
		// fetched because new_relation_count is 1, then the read-time update.
		service.enqueueV1(1, "ok", q("{'new_notice_count':2,'new_relation_count':1}"));
		service.enqueue(q("{'Result':{'Status':200,'ListInfo':[{'DoctorID':'7','DoctorName':'王医生'},{'DoctorID':'8','DoctorName':'李医生'}]}}"));
		service.enqueueV1(1, "ok", "{}");
		pm.getCounts(ctx, "1001");
		// Waits for both messages, 651 for notices and 652 for relations, before taking the three
		// recorded requests in order.
		ServiceRule.idleUntil(() -> messages.size() == 2);
		take();
		assertSent("/v1/patient/counts", "patient_id", "1001");
		take();
		assertSent("/v3/user/getMyDoctorRelationHistory", "UserID", "1001", "LoginToken", "tok");
		take();
		assertSent("/v1/patient/update_read_relation_time", "patient_id", "1001");
		// read_relation_time must be a UTC date-time string that TimeUtil can parse.
		assertNotNull(TimeUtil.getUtcDateTime(lastBody.getString("read_relation_time")));
		assertEquals(651, messages.get(0).what);
		assertEquals(2, messages.get(0).getData().getInt(Constants.Counts.NEW_NOTICE_COUNT));
		assertEquals(652, messages.get(1).what);

		// There is one popup per history entry, titled with the doctor's name, and both doctors
		// are saved; clicking the first popup's right button dismisses it.
		List<View> shown = popups(screen);
		assertEquals("王医生", ((TextView) shown.get(0).findViewById(R.id.txt_title)).getText().toString());
		assertEquals("李医生", ((TextView) shown.get(1).findViewById(R.id.txt_title)).getText().toString());
		assertEquals(2, pm.getDoctorListfromDB(1001).size());
		shown.get(0).findViewById(R.id.btn_right).performClick();
		assertEquals(1, popups(screen).size());
	}

	@Test
	public void relationHistoryMissingADoctorIdShowsNothing() throws Exception {
		Activity screen = startScreen();
		app.setNewNoticeHandler(collector());
		// Zero counts also send no 651 message, so messages must stay empty.
		service.enqueueV1(1, "ok", q("{'new_notice_count':0,'new_relation_count':0}"));
		pm.getCounts(ctx, "1001");
		// The history is then fetched directly; one entry lacks a DoctorID, and the whole answer
		// is dropped: no popup and no row, not even for doctor 7.
		service.enqueue(q("{'Result':{'Status':200,'ListInfo':[{'DoctorID':'7','DoctorName':'王医生'},{'DoctorName':'无号'}]}}"));
		pm.getRelationChangeHistory(ctx, "1001");
		service.takeRequest();
		service.takeRequest();
		ServiceRule.idleFor(300);
		assertEquals(2, service.server.getRequestCount()); // no relation fetch for a zero count
		assertTrue(messages.isEmpty());
		assertTrue(popups(screen).isEmpty());
		assertTrue(pm.getAllDoctorListfromDB(1001).isEmpty());
	}

	@Test
	public void productsOrdersAndBalance() throws Exception {
		Got<DoctorProducts> products = call(v1("{'doctor_products':[{'product_name':'月卡','call_duration':30}]}"),
				g -> pm.getDoctorProducts(ctx, "1001", g));
		assertSent("/v1/patient/doctor_products/list", "patient_id", "1001");
		assertEquals("月卡", products.data.getDoctor_products().get(0).getProduct_name());

		Got<JSONObject> order = call(v1("{'order_id':'o1'}"), g -> pm.setOrderCreate(ctx, "1001", "7", 2, "月卡", 1, 3, g));
		assertSent("/v1/patient/order/create", "doctor_id", "7", "product_id", 2, "product_number", 1, "pay_channel", 3);
		assertEquals("o1", order.data.optString("order_id"));
		call(v1("{}"), g -> pm.setPatientChangeOrder(ctx, "1001", "7", "3", "年卡", "1", g));
		assertSent("/v1/patient/patient_plan/change", "product_id", "3", "product_name", "年卡");

		Got<PayTypeUse> used = call(v1("{'pay_type_used':[1,2]}"), g -> pm.getPayTypeUse(ctx, "1001", g));
		assertSent("/v1/patient/pay_type_used/list", "patient_id", "1001");
		assertEquals(List.of(1, 2), used.data.getPay_type_used());
		Got<RemainDuration> remain = call(v1("{'remain_duration':30}"), g -> pm.getRemainDuration(ctx, "1001", "7", g));
		assertSent("/v1/patient/call/remain_duration", "doctor_id", "7");
		assertEquals(30, remain.data.getRemain_duration());
		// getCashBack hands back the back_amount string itself as data.
		Got<String> balance = call(v1("{'back_amount':'12.50'}"), g -> pm.getCashBack(ctx, "7", "1001", g));
		assertSent("/v1/patient/back_amount/get", "doctor_id", "7", "patient_id", "1001");
		assertEquals("12.50", balance.data);
	}

	@Test
	public void ratingsComplaintsAndCalls() throws Exception {
		assertEquals(1, call(v1("{}"), g -> pm.setPatientRate(ctx, "1001", "7", "5", "好", "x", g)).code);
		assertSent("/v1/ratings/create", "grade", "5", "text", "好", "extra_info", "x");
		JSONArray reasons = new JSONArray(List.of(1, 2));
		call(v1("{}"), g -> pm.setPatientComplain(ctx, "1001", "7", reasons, "迟到", g));
		assertSent("/v1/patient/complain", "reason_codes", "[1,2]", "description", "迟到");
		Got<RattingDoctor> list = call(v1("{'rattings':[{'user_name':'张三','ratting_value':'5'}]}"),
				g -> pm.getToDoctorList(ctx, "7", "0", "20", g));
		assertSent("/v1/ratings/to_doctor/list", "doctor_id", "7", "rating_id", "0", "request_number", "20");
		assertEquals("张三", list.data.getRattings().get(0).getUser_name());
		Got<JSONObject> prepare = call(v1("{'call_id':'c1'}"), g -> pm.getCallPrepare(ctx, "7", "1001", 2, g));
		assertSent("/v1/call/prepare", "doctor_id", "7", "call_type", 2);
		assertEquals("c1", prepare.data.optString("call_id"));
		call(v1("{}"), g -> pm.setMarkNum(ctx, "7", "1001", "4", "icon", "月卡", "好", "高血压", g));
		assertSent("/v1/ratings/to_doctor/add", "rating", "4", "patient_diseases", "高血压");
		Got<JSONObject> state = call(v1("{'rated':true}"), g -> pm.getRatingToDoctorState(ctx, "7", "1001", g));
		assertSent("/v1/ratings/to_doctor/check", "doctor_id", "7", "patient_id", "1001");
		assertTrue(state.data.optBoolean("rated"));
	}

	// ---- support ----

	private static final String DETAIL = "{'doctor':{'doctor_id':'7','original_id':7,'nick_name':'王医生','alpha':'W','enable_call_me':'true',"
			+ "'hospital_name':'协和','product_info':{'product_name':'月卡'},'ratting_info':{'composite_grade':4.5}}}";


	/**
	 * Lets JSON literals use single quotes: every single quote becomes a double quote, so texts
	 * built with it cannot hold an apostrophe.
	 */
	static String q(String json) {
		return json.replace('\'', '"');
	}

	/**
	 * Wraps msg_data in a successful v1 envelope, code 1 and reason ok.
	 */
	static String v1(String msgData) {
		return q("{'code':1,'reason':'ok','msg_data':" + msgData + "}");
	}

	/**
	 * A v3 notice from doctor 7; day must be two digits, as in "01", to form a valid date.
	 */
	static String notice(int id, String day) {
		return "{'NoticeID':" + id + ",'DoctorID':7,'DoctorName':'王医生','Content':'门诊','RecordCreateTime':'2026-12-" + day
				+ " 08:00:00','DoctorAvatar':'av7'}";
	}

	/**
	 * A v3 doctor row whose phone number ends with the id, so doctor(6, ...) carries 13900000006,
	 * which the refresh test blanks by replacing it.
	 */
	static String doctor(int id, String name, int status) {
		return "{'DoctorID':" + id + ",'DoctorName':'" + name + "','MobilePhone':'1390000000" + id + "','Status':" + status
				+ ",'HospitalName':'协和','TeachJobTitle':3}";
	}

	/**
	 * A successful v3 list answer, Status '200', with the given doctors as ListInfo.
	 */
	static String list(String... doctors) {
		return q("{'Result':{'Status':'200','ListInfo':[" + String.join(",", doctors) + "]}}");
	}

	private Got<List<Doctor>> doctors(String answer) throws Exception {
		return call(answer, g -> pm.getDoctorList(ctx, "1001", g));
	}

	private <T> Got<T> call(String answer, Consumer<Got<T>> request) throws Exception {
		return call(answer, request, 200);
	}

	/** Answers the next request (unless answer is null), makes the call, waits for its handler, takes the request. */
	private <T> Got<T> call(String answer, Consumer<Got<T>> request, int status) throws Exception {
		// A null answer means the test has already queued a response, for example through
		// enqueueV1.
		if (answer != null) {
			service.server.enqueue(new okhttp3.mockwebserver.MockResponse().setResponseCode(status).setBody(answer));
		}
		Got<T> got = new Got<>();
		request.accept(got);
		ServiceRule.idleUntil(() -> got.called());
		// The request is taken only after the handler has run, so lastUrl and lastBody always
		// belong to this call.
		take();
		return got;
	}

	private void take() throws Exception {
		RecordedRequest req = service.takeRequest();
		// The second token of the request line is the target, a path or, for some calls, the full
		// URL.
		lastUrl = req.getRequestLine().split(" ")[1];
		// String.valueOf turns a missing header into "null", so any body without the form content
		// type is read as v1 JSON, and form bodies are read as v3.
		boolean form = String.valueOf(req.getHeader("Content-Type")).startsWith("application/x-www-form-urlencoded");
		lastBody = form ? ServiceRule.v3Body(req) : ServiceRule.v1Body(req);
	}

	/**
	 * keyValues alternates keys and expected values; both sides are compared as strings, and a key
	 * missing from the body gives "null".
	 */
	private void assertSent(String path, Object... keyValues) {
		assertTrue(lastUrl, lastUrl.endsWith(path));
		for (int i = 0; i < keyValues.length; i += 2) {
			assertEquals(String.valueOf(keyValues[i + 1]), String.valueOf(lastBody.opt((String) keyValues[i])));
		}
	}

	private Handler collector() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain copies the message because the looper recycles the original once
				// handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
	}

	/**
	 * Id:status pairs of every stored row for patient 1001, each followed by a space, in the order
	 * getAllDoctorListfromDB returns them.
	 */
	private String statuses() {
		StringBuilder s = new StringBuilder();
		for (Doctor d : pm.getAllDoctorListfromDB(1001)) {
			s.append(d.getDoctorId()).append(':').append(d.getStatus()).append(' ');
		}
		return s.toString();
	}

	/** A screen in front, as the doctor list opens in CommonActivity. */
	private Activity startScreen() {
		// The extra names the fragment CommonActivity shows; setup takes the activity to resumed
		// so popups can attach to its window.
		Intent intent = new Intent(ctx, CommonActivity.class).putExtra("__param_target_fragment",
				DoctorListFragment.class.getName());
		return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
	}

	/** The invite popups shown over the screen. */
	private static List<View> popups(Activity screen) {
		List<View> shown = new ArrayList<>();
		// Robolectric's window manager shadow lists every attached view, and only views that
		// contain a txt_title count as popups.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
			if (v.findViewById(R.id.txt_title) != null) {
				shown.add(v);
			}
		}
		return shown;
	}
}
