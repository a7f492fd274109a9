/*
 * Drives DoctorManager against the mock HTTP service held by ServiceRule under Robolectric. Each
 * test checks what a call sends and what it leaves in the local database, the AppContext user, the
 * preferences and the posted messages. Before each test, login() signs in doctor 500 (d500)
 * through saveDoctor. A test queues canned replies and then calls the manager, and the mock server
 * answers requests in the order the replies were queued, so that order must match the order the
 * manager sends. Asynchronous results land in a Got and are awaited, and sent() then takes the
 * recorded requests one by one to check their paths and JSON bodies.
 */
package com.valbedor.heartmark.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valbedor.heartmark.ServiceRule;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.chatcore.ChatDAO;
import com.valbedor.heartmark.db.DbQueryRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import model.Doctor;
import model.ListPaging;
import model.Patient;
import model.VipPatient;
import model.VipResponse;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import util.SharedPreferencesUtils;

/** The doctor side, DoctorManager called as the screens call it. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({ "unchecked", "rawtypes" })
public class DoctorManagerTest {

	// Holds the mock server. enqueueV1 queues a reply with a result code, a reason and a data
	// object, which reach the handler as code, reason and data.
	@Rule
	public ServiceRule service = new ServiceRule();

	// Prefix of the v1 endpoints. v3 paths start with /v3 instead, and sent() decodes their bodies
	// differently.
	private static final String H = "/health_service/v1";
	// The login reply. Its last_flag makes saveDoctor store the doctor and return true, and
	// enable_call_me is the string true.
	private static final String DOCTOR = "{\"user_id\":500,\"doctor_id\":\"d500\",\"nick_name\":\"李医生\",\"last_flag\":\"1\","
			+ "\"access_token\":\"tok\",\"enable_call_me\":\"true\",\"hospital_name\":\"一院\",\"mobile\":13800000000}";
	// A patient with one tag and a flat product_name, which ends up in the JoinProductName column.
	private static final String P12 = "{\"patient_id\":\"12\",\"original_id\":12,\"nick_name\":\"张三\",\"alpha\":\"ZS\","
			+ "\"mobile\":13900000012,\"profile_picture_thumbnail_id\":\"t12\",\"product_name\":\"VIP\","
			+ "\"tags\":[{\"tag_id\":1,\"tag_text\":\"高血压\"}]}";
	// A patient with an empty tag list whose product sits inside product_info. Its alpha LS sorts
	// it ahead of P12 (ZS).
	private static final String P13 = "{\"patient_id\":\"13\",\"original_id\":13,\"nick_name\":\"李四\",\"alpha\":\"LS\",\"tags\":[],"
			+ "\"product_info\":{\"product_name\":\"VIP\",\"product_icon_id\":\"i13\"}}";

	// The singleton under test; every test reaches the same instance.
	private final DoctorManager dm = DoctorManager.getInstance();
	private AppContext ctx;


	// Runs before each test, so each one starts with user 500 / doctor d500 as the current,
	// logged-in user.
	@Before
	public void login() throws Exception {
		ctx = AppContext.getAppContext();
		assertTrue(dm.saveDoctor(ctx, new JSONObject(DOCTOR)));
	}

	/** The next request: its endpoint is checked, its JSON returned. */
	private JSONObject sent(String path) throws Exception {
		// Requests come off the server in the order they were sent, so callers must check them in
		// that same order.
		RecordedRequest request = service.takeRequest();
		// proxied, the request line names the whole URL
		assertEquals(path, URI.create(request.getRequestLine().split(" ")[1]).getPath());
		// The path prefix picks the decoder: v3 and v1 bodies are wrapped differently by
		// ServiceRule.
		return path.startsWith("/v3") ? ServiceRule.v3Body(request) : ServiceRule.v1Body(request);
	}

	/** A column of the stored Patient row; null when there is no row or no value. */
	private static String stored(String column, String patientId) {
		// The PatientId is bound as a parameter, but the column name is spliced into the SQL text,
		// so callers pass only fixed column names.
		List rows = DbQueryRunner.getInstance().query("SELECT " + column + " from Patient where PatientId = ?",
				c -> c.getString(0), new String[] { patientId });
		// Only the first row's value is returned.
		return rows.isEmpty() ? null : (String) rows.get(0);
	}

	// Builds a patient whose user id and mobile derive from the id. For example, id "13" gives
	// user id 13 and mobile 13900000013, and the mobile lookup in storedPatients relies on that.
	private static Patient patient(String id, String alpha, int status) {
		Patient p = new Patient();
		p.setPatientId(id);
		p.setUserId(Long.parseLong(id));
		p.setNickName("n" + id);
		p.setAlpha(alpha);
		p.setMobile(13900000000L + Long.parseLong(id));
		p.setStatus(status);
		return p;
	}

	// Reduces patients to their ids, so order and content can be compared with a plain list.
	private static List<String> ids(List<Patient> patients) {
		List<String> ids = new ArrayList<>();
		for (Patient p : patients) {
			ids.add(p.getPatientId());
		}
		return ids;
	}

	@Test
	public void loginKeptAndRestored() {
		// This is the user that saveDoctor set in login().
		Doctor doctor = (Doctor) ctx.getCurrentUser();
		assertTrue(ctx.isLogin());
		assertEquals("d500", doctor.getDoctorId());
		assertEquals(500, doctor.getUserId());
		assertTrue(doctor.isEnableCallMe());
		// the next start: the doctor comes back from the preferences
		ctx.setCurrentUser(null);
		Doctor restored = dm.getDoctorFromPrefs(ctx);
		// getDoctorFromPrefs returns the restored doctor and also installs it as the context's
		// current user.
		assertSame(restored, ctx.getCurrentUser());
		assertEquals("李医生", restored.getNickName());
		assertEquals(13800000000L, restored.getMobile());
		assertEquals("一院", restored.getHospitalName());
		// a newer profile is copied onto the same user object
		Doctor newer = new Doctor();
		newer.setUserId(500);
		newer.setNickName("李主任");
		newer.setHospitalName("二院");
		newer.setOpenVip(true);
		// copy2ContextUser writes the newer fields onto the existing object instead of replacing
		// it, so anything holding the old reference sees the new values.
		dm.copy2ContextUser(newer);
		assertSame(restored, ctx.getCurrentUser());
		assertEquals("李主任", restored.getNickName());
		assertEquals("二院", restored.getHospitalName());
		assertTrue(restored.isOpenVip());
	}

	@Test
	public void patientListFromServiceIntoDb() throws Exception {
		ChatDAO.getInstance().getChatSession(500, 12); // an open chat with patient 12
		// total_count says 40 but only two patients come back; this test later checks that the
		// two, not the 40, becomes the doctor's total.
		service.enqueueV1(1, "ok", "{\"total_count\":40,\"cursor\":\"c1\",\"patients\":[" + P12 + "," + P13 + "]}");
		Got<List<Patient>> got = new Got<>();
		// The call is asynchronous; await idles the loopers until the handler has been called.
		dm.getPatientList(ctx, "d500", got);
		got.await();
		assertEquals(1, got.code);
		assertEquals(Arrays.asList("13", "12"), ids(got.data)); // sorted by alpha: LS before ZS
		assertEquals("d500", sent(H + "/doctor/patients/list").getString("doctor_id"));
		assertEquals(2, dm.getPatientListfromDB(500).size()); // listed as patients in a relation
		assertEquals("[{\"tag_id\":1,\"tag_text\":\"高血压\"}]", stored("TagsJSON", "12"));
		assertEquals("VIP", stored("JoinProductName", "12"));
		assertEquals(2, ((Doctor) ctx.getCurrentUser()).getTotalPatient()); // the list's size, not total_count
		// Saving the list also updates the chat session opened at the start with the patient's
		// thumbnail id.
		assertEquals("t12", ChatDAO.getInstance().getChatSession(500, 12).getPeerProfilePicId());

		// the paged sync fetch: one page into the DB and the cache
		ctx.setCachePatientsMap(null);
		service.enqueueV1(1, "ok", "{\"total_count\":40,\"cursor\":\"c2\",\"patients\":[" + P13 + "]}");
		// The blocking variant returns the page itself. request_number goes out as the string "20"
		// while the cursor stays the int 1.
		ListPaging page = dm.getPatientsSync(ctx, "d500", 20, 1);
		JSONObject body = sent(H + "/doctor/patients/list");
		assertEquals("20", body.getString("request_number"));
		assertEquals(1, body.getInt("cursor"));
		assertEquals("c2", page.getCursor());
		assertEquals(40, page.getTotal_count());
		// The page's own list holds only the patient that was fetched.
		assertEquals(Arrays.asList("13"), ids((List<Patient>) page.getObj()));
		// The cache, cleared above, comes back holding patient 12 from the earlier save as well as
		// 13, so it is not built from this page alone.
		assertEquals(new HashSet<>(Arrays.asList(12L, 13L)), ctx.getCachePatientsMap().keySet());
	}

	@Test
	public void storedPatients() {
		// Rows are saved under the current user, doctor 500, and the queries below filter on that
		// id.
		dm.savePatients2DB(Arrays.asList(patient("12", "ZS", 2), patient("13", "LS", 2)));
		// The list is ordered by alpha, not by insertion order.
		assertEquals(Arrays.asList("13", "12"), ids(dm.getPatientListfromDB(500)));
		assertEquals(2, dm.getPatientCountfromDB(500));
		assertEquals(2, dm.getAllPatientListfromDB(500).size());
		assertEquals("n12", dm.getPatientfromDB(12L).getNickName());
		// The String overload looks a patient up by mobile number.
		assertEquals("13", dm.getPatientfromDB("13900000013").getPatientId());

		// Update methods return true on success, and tags are stored as the raw JSON string.
		assertTrue(dm.updatePatientJsonTag(500, 12, "[{\"tag_id\":2}]"));
		assertTrue(dm.updatePatientVip(12, "VIP", "i12"));
		// Status 3 keeps patient 13 in getPatientListfromDB, but the count falls from 2 to 1
		// because it counts status 2 only.
		assertTrue(dm.updatePatientRelation(500, 13L, 3));
		assertEquals("[{\"tag_id\":2}]", dm.getPatientfromDB(12L).getJsonTags());
		// Index 1 is patient 12, since 13 (LS) sorts first.
		assertEquals("i12", dm.getPatientListfromDB(500).get(1).product_icon_id);
		assertEquals(1, dm.getPatientCountfromDB(500));
		assertTrue(dm.updatePatientRelation(500, "12", 1)); // by the service's patient id
		// Patient 12 now has status 1, which the single lookup does not return.
		assertNull(dm.getPatientfromDB(12L));
		// Only patient 13 is loaded, and the context cache is rebuilt keyed by user id.
		assertEquals(Arrays.asList("13"), ids(dm.loadAndCachePatients()));
		assertEquals(new HashSet<>(Arrays.asList(13L)), ctx.getCachePatientsMap().keySet());
	}

	@Test
	public void statusFiltersOfTheQueries() {
		// 0 no relation, 1 new relation, 2 patient, 3 released; one row of another doctor
		dm.savePatients2DB(Arrays.asList(patient("10", "A", 0), patient("11", "B", 1), patient("12", "C", 2), patient("13", "D", 3)));
		// Rows take the current user's id when they are saved, so switching the user puts patient
		// 14 under doctor 501.
		ctx.getCurrentUser().setUserId(501);
		dm.savePatients2DB(Arrays.asList(patient("14", "E", 2)));
		ctx.getCurrentUser().setUserId(500);
		// The list query keeps statuses 2 and 3, the count keeps status 2, and the all query keeps
		// every status of this doctor.
		assertEquals(Arrays.asList("12", "13"), ids(dm.getPatientListfromDB(500)));
		assertEquals(1, dm.getPatientCountfromDB(500));
		assertEquals(Arrays.asList("10", "11", "12", "13"), ids(dm.getAllPatientListfromDB(500)));
		// Single lookups skip status 1 but return status 3. The mobile lookup of patient 10 also
		// gives null for status 0.
		assertNull(dm.getPatientfromDB(11L));
		assertEquals("13", dm.getPatientfromDB(13L).getPatientId());
		assertNull(dm.getPatientfromDB("13900000010"));
		// An unknown doctor gives null lists rather than empty ones, and a count of 0.
		assertNull(dm.getPatientListfromDB(502));
		assertEquals(0, dm.getPatientCountfromDB(502));
		assertNull(dm.getAllPatientListfromDB(502));
	}

	@Test
	public void patientDetailSyncAndAsync() throws Exception {
		// The sync call returns the parsed patient directly and also stores it, as the thumbnail
		// column read back shows.
		service.enqueueV1(1, "ok", "{\"patient\":" + P12 + "}");
		assertEquals("张三", dm.getPatientDetailSync(ctx, "d500", "12").getNickName());
		JSONObject body = sent(H + "/doctor/patients/get_info");
		assertEquals("d500", body.getString("doctor_id"));
		assertEquals("12", body.getString("patient_id"));
		assertEquals("t12", stored("ProfilePictureThumbnailId", "12"));

		service.enqueueV1(1, "ok", "{\"patient\":" + P13 + "}");
		Got<Patient> got = new Got<>();
		// The async variant reports through the handler and stores the icon taken from
		// product_info.
		dm.getPatientDetailAsync(ctx, "d500", "13", got);
		got.await();
		assertEquals(1, got.code);
		assertEquals("李四", got.data.getNickName());
		assertEquals("i13", got.data.product_icon_id);
		assertEquals("13", sent(H + "/doctor/patients/get_info").getString("patient_id"));
		assertEquals("i13", stored("JoinProductIconId", "13"));
	}

	@Test
	public void doctorProfileFromV3AndCache() throws Exception {
		// A v3 reply: the status and the profile sit under Result, with capitalised keys.
		service.enqueue("{\"Result\":{\"Status\":\"200\",\"DetailInfo\":{\"DoctorID\":\"700\",\"DoctorName\":\"王医生\","
				+ "\"Gender\":\"1\",\"MedicalJobTitle\":\"主任\",\"HospitalID\":9,\"HospitalName\":\"人民医院\","
				+ "\"DepartmentID\":4,\"TotalPatient\":88,\"Tags\":[\"冠心病\",\"高血压\"]}}}");
		Got<Doctor> got = new Got<>();
		// The arguments are the profile's doctor id and the asking user's id, sent as DoctorID and
		// UserID.
		dm.getDoctorInfo(ctx, "700", "500", got);
		got.await();
		Doctor doctor = got.data;
		assertEquals(1, got.code);
		assertEquals(9, doctor.getHospitalId()); // read from "HospitalID"
		assertEquals("人民医院", doctor.getHospitalName());
		assertEquals(88, doctor.getTotalPatient());
		assertEquals("高血压", doctor.getTags().get(1).getTagText());
		// The doctor id also becomes the user id. Alpha is filled in even though the reply carries
		// no alpha key.
		assertEquals(700, doctor.getUserId());
		assertEquals(1, doctor.getGender());
		assertEquals("W", doctor.getAlpha());
		JSONObject ht = sent("/v3/doctor/getDoctorProfile");
		assertEquals("700", ht.getString("DoctorID"));
		assertEquals("500", ht.getString("UserID"));
		// ApplicationID is added to the request by the manager; the test never supplies it.
		assertEquals("1", ht.getString("ApplicationID"));
		// a reply without Result gives no profile, and the callback does not throw
		service.enqueue("{\"Status\":\"200\"}");
		// The same Got is reused, so calls staying at 1 proves this reply reached no handler.
		dm.getDoctorInfo(ctx, "700", "500", got);
		sent("/v3/doctor/getDoctorProfile");
		// No callback is expected here, so the test idles for a fixed time instead of awaiting
		// one.
		ServiceRule.idleFor(300);
		assertEquals(1, got.calls);

		// the cached v1 profile of the current doctor
		SharedPreferencesUtils.saveString(ctx, "{\"user_id\":\"500\"}_doctorInfo", "{\"doctor_id\":\"d500\",\"original_id\":500,"
				+ "\"hospital_name\":\"二院\",\"open_service\":\"true\",\"tags\":[{\"tag_id\":3,\"tag_text\":\"心衰\"}],"
				+ "\"ratting_info\":{\"composite_grade\":\"4.8\"},\"first_ratting\":{\"text\":\"好\"}}");
		// The cache key is the user id as JSON followed by _doctorInfo. getDoctorFromCache copies
		// the cached profile onto the current user object, which stays the same instance.
		Doctor current = (Doctor) ctx.getCurrentUser();
		assertEquals("二院", dm.getDoctorFromCache().getHospitalName());
		assertSame(current, ctx.getCurrentUser());
		assertEquals("二院", current.getHospitalName());
		// open_service "true" sets openVip. ratting_info and first_ratting fill the composite
		// grade and the first rating.
		assertTrue(current.isOpenVip());
		assertEquals("心衰", current.getTags().get(0).getTagText());
		assertEquals("4.8", current.getComposite_grade());
		assertEquals("好", current.getFirstRatting().getText());
	}

	@Test
	public void releaseCallMePictureInfoBlock() throws Exception {
		// Five replies for five calls. The first four carry n, so each handler's data can be
		// matched to its reply by position.
		for (int i = 0; i < 4; i++) {
			service.enqueueV1(1, "ok", "{\"n\":" + i + "}");
		}
		service.enqueueV1(1, "ok", "{}");
		Got[] got = { new Got(), new Got(), new Got(), new Got(), new Got() };
		Doctor edit = new Doctor();
		edit.setDoctorId("d500");
		edit.setNickName("李主任");
		edit.setHospitalId(9);
		edit.setJobTitle("主任医师");
		// Each call is awaited before the next one starts, which keeps requests and replies paired
		// in this order.
		dm.release(ctx, "d500", "12", got[0]);
		got[0].await();
		dm.enableCallMe(ctx, "d500", false, got[1]);
		got[1].await();
		dm.updateDoctorHeader(ctx, "d500", "obj9", got[2]);
		got[2].await();
		dm.updateDoctorInfo(ctx, edit, got[3]);
		got[3].await();
		// blockUser takes the peer's user id and sends the current user's id from the context as
		// user_id.
		dm.blockUser(ctx, 12, got[4]);
		got[4].await();
		// Each handler gets the reply's data object as it was sent.
		for (int i = 0; i < 4; i++) {
			assertEquals(1, got[i].code);
			assertEquals(i, ((JSONObject) got[i].data).getInt("n"));
		}
		assertEquals(1, got[4].code);
		assertEquals("12", sent(H + "/doctor/patients/release").getString("patient_id"));
		// The boolean goes out as the string "false".
		assertEquals("false", sent(H + "/doctor/enable_call_me").getString("enable_call_me"));
		assertEquals("obj9", sent(H + "/doctor/profile/picture/update").getString("object_id"));
		JSONObject info = sent(H + "/doctor/update_info");
		assertEquals("李主任", info.getString("nick_name"));
		// hospital_id goes out as a number, not a string.
		assertEquals(9, info.getInt("hospital_id"));
		assertEquals("主任医师", info.getString("job_title"));
		JSONObject block = sent(H + "/chat/blocked_users/add");
		assertEquals("500", block.getString("user_id"));
		assertEquals("12", block.getString("blocked_user_id"));
	}

	@Test
	public void newRelationsAndNewVipPatients() throws Exception {
		// Patient 12 starts as status 2, so the relation history can mark it released.
		dm.savePatients2DB(Arrays.asList(patient("12", "ZS", 2)));
		List<Integer> posted = new ArrayList<>();
		// One main-looper handler records each message's what. It is installed as both the count
		// handler and the notice handler.
		Handler collect = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
			}
		};
		ctx.setNewCountDoctorHandle(collect);
		ctx.setNewNoticeHandler(collect); // 606 goes to both
		// Four replies, in request order: counts, relation history, the read time update and the
		// new VIP patients.
		service.enqueueV1(1, "ok", "{\"new_relation_count\":2,\"new_vip_count\":1}");
		// change_type 1 adds patient 13 together with its profile, and change_type 2 releases
		// patient 12.
		service.enqueueV1(1, "ok", "{\"relation_historys\":[{\"change_type\":1,\"patient_id\":\"13\","
				+ "\"relation_change_time\":\"2026-12-02 10:00:00\",\"patient\":{\"patient_id\":\"13\",\"original_id\":13,"
				+ "\"nick_name\":\"李四\"}},{\"change_type\":2,\"patient_id\":\"12\",\"relation_change_time\":\"2026-12-01 09:00:00\"}]}");
		service.enqueueV1(1, "ok", "{}");
		service.enqueueV1(1, "ok", "{\"new_vip_patients\":[{\"patient\":{\"original_id\":12},\"product_name\":\"金卡\","
				+ "\"product_icon_id\":\"i12\"}]}");
		// getCounts returns at once and chains the further requests itself, so the test waits on
		// the posted messages instead.
		dm.getCounts(ctx, "d500");
		// The test waits for three messages: 602 once, and 606 twice because 606 reaches both
		// handlers.
		ServiceRule.idleUntil(() -> posted.size() >= 3);
		// Sorting makes the check independent of the order the messages were posted.
		Collections.sort(posted);
		assertEquals(Arrays.asList(602, 606, 606), posted);
		assertEquals("d500", sent(H + "/doctor/counts").getString("doctor_id"));
		sent(H + "/doctor/relation_change_history");
		// The newer of the two change times is the one sent as read_relation_time.
		assertEquals("2026-12-02 10:00:00", sent(H + "/doctor/update_read_relation_time").getString("read_relation_time"));
		sent(H + "/doctor/new_vip_patients/list");
		// history saved: 13 joined (row and chat session), 12 left (status 3)
		assertEquals("李四", stored("NickName", "13"));
		assertEquals(13, ChatDAO.getInstance().getChatSessions(500).get(0).getPeerId());
		// The Status column is read back as text.
		assertEquals("3", stored("Status", "12"));
		// The VIP reply matches patient 12 by original_id and stores its product name.
		assertEquals("金卡", stored("JoinProductName", "12"));
	}

	@Test
	public void vipServiceOpenAndDetail() throws Exception {
		service.enqueueV1(1, "ok", "{\"service_id\":7}");
		Got<JSONObject> open = new Got<>();
		// openVip sends the current doctor id from the context, and the handler gets the data
		// object as it came.
		dm.openVip(ctx, open);
		assertEquals(7, open.await().data.getInt("service_id"));
		assertEquals("d500", sent(H + "/doctor/vip_serivce/open").getString("doctor_id"));

		service.enqueueV1(1, "ok", "{\"vip_patients\":[{\"patient\":{\"original_id\":12},\"product_name\":\"金卡\"}]}");
		Got<VipResponse> detail = new Got<>();
		// getVipDetail parses the data into a VipResponse.
		dm.getVipDetail(ctx, detail);
		VipPatient.NewVipPatient item = detail.await().data.getVip_patients().get(0);
		assertEquals(12, item.patient.original_id);
		assertEquals("金卡", item.product_name);
		assertEquals("d500", sent(H + "/doctor/vip_service/detail").getString("doctor_id"));

		// With code 0, getVipDetail passes the code on with null data, although the reply carries
		// data.
		service.enqueueV1(0, "no", "{\"vip_patients\":[]}");
		Got<VipResponse> refused = new Got<>();
		dm.getVipDetail(ctx, refused);
		VipResponse none = refused.await().data;
		assertNull(none);
		assertEquals(0, refused.code);
	}

	@Test
	public void offlineGives10001AndSendsNothing() throws Exception {
		// The shadow reports a disconnected Wi-Fi network, so each call below answers without any
		// request being sent.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// Each of the seven handlers must be called exactly once with 10001 and no data, before
		// the test idles at all.
		Got[] got = { new Got(), new Got(), new Got(), new Got(), new Got(), new Got(), new Got() };
		dm.getPatientList(ctx, "d500", got[0]);
		dm.getPatientDetailAsync(ctx, "d500", "12", got[1]);
		dm.getDoctorInfo(ctx, "700", "500", got[2]);
		dm.release(ctx, "d500", "12", got[3]);
		dm.enableCallMe(ctx, "d500", true, got[4]);
		dm.updateDoctorHeader(ctx, "d500", "obj9", got[5]);
		dm.updateDoctorInfo(ctx, new Doctor(), got[6]);
		for (Got g : got) {
			assertEquals(1, g.calls);
			assertEquals(10001, g.code);
			assertNull(g.data);
		}
		// getCounts takes no handler. The sync calls report being offline as null or false
		// instead.
		dm.getCounts(ctx, "d500");
		assertNull(dm.getRelationChangeHistory(ctx, "d500"));
		assertNull(dm.getNewVipPatients(ctx, "d500"));
		assertFalse(dm.updateReadRelationTime(ctx, "d500", new Date()));
		// Not one request reached the server.
		assertEquals(0, service.server.getRequestCount());
	}

	@Test
	public void failureCodesReachTheHandler() throws Exception {
		// A code other than 1 reaches the handler with its reason and null data, and the list is
		// not saved.
		service.enqueueV1(0, "denied", "{\"patients\":[" + P12 + "]}");
		Got<List<Patient>> list = new Got<>();
		dm.getPatientList(ctx, "d500", list);
		assertEquals(0, list.await().code);
		assertEquals("denied", list.reason);
		assertNull(list.data);
		assertNull(dm.getAllPatientListfromDB(500)); // nothing saved

		service.enqueueV1(2, "no", "{\"n\":1}");
		Got release = new Got();
		dm.release(ctx, "d500", "12", release);
		assertEquals(2, release.await().code);
		assertNull(release.data);

		service.server.enqueue(new MockResponse().setResponseCode(500)); // transport failure: HTTP status, no data
		Got info = new Got();
		dm.updateDoctorInfo(ctx, new Doctor(), info);
		// With a transport failure, the HTTP status itself, 500, is passed as the code.
		assertEquals(500, info.await().code);
		assertNull(info.data);

		service.enqueueV1(3, "closed", "{\"why\":\"x\"}"); // VIP calls pass the failure's data on
		Got<JSONObject> open = new Got<>();
		dm.openVip(ctx, open);
		assertEquals(3, open.await().code);
		assertEquals("x", open.data.getString("why"));

		// updateReadRelationTime turns a refused reply into false.
		service.enqueueV1(0, "no", "{}");
		assertFalse(dm.updateReadRelationTime(ctx, "d500", new Date()));
	}

	@Test
	public void missingFields() throws Exception {
		assertNull(dm.getDoctorFromCache()); // nothing cached yet
		// a login without last_flag: user and login state set, nothing stored; only "true" enables call-me
		assertFalse(dm.saveDoctor(ctx, new JSONObject("{\"user_id\":501,\"enable_call_me\":\"1\"}")));
		assertEquals(501, ctx.getCurrentUser().getUserId());
		assertFalse(((Doctor) ctx.getCurrentUser()).isEnableCallMe());
		// The preferences still hold doctor 500 from login, since this save stored nothing.
		assertEquals(500, dm.getDoctorFromPrefs(ctx).getUserId());

		// patient detail without tags: sync null, async success code with null, nothing saved
		String noTags = "{\"patient\":{\"patient_id\":\"12\",\"original_id\":12}}";
		// Without tags the patient is not parsed: the sync call gives null, and the async one code
		// 1 with null data.
		service.enqueueV1(1, "ok", noTags);
		assertNull(dm.getPatientDetailSync(ctx, "d500", "12"));
		service.enqueueV1(1, "ok", noTags);
		Got<Patient> detail = new Got<>();
		dm.getPatientDetailAsync(ctx, "d500", "12", detail);
		assertEquals(1, detail.await().code);
		assertNull(detail.data);

		// a list entry lacking tags is kept, with no tags
		((Doctor) ctx.getCurrentUser()).setTotalPatient(9);
		// Entry 14 has only an id and no alpha, yet it sorts ahead of ZS and is stored with an
		// empty tag array.
		service.enqueueV1(1, "ok", "{\"total_count\":5,\"patients\":[" + P12 + ",{\"patient_id\":\"14\"}]}");
		Got<List<Patient>> list = new Got<>();
		dm.getPatientList(ctx, "d500", list);
		assertEquals(1, list.await().code);
		assertEquals(Arrays.asList("14", "12"), ids(list.data));
		// The total becomes the list size, 2, overriding both the earlier 9 and total_count 5.
		assertEquals(2, ((Doctor) ctx.getCurrentUser()).getTotalPatient());
		assertEquals("[]", stored("TagsJSON", "14"));
	}
}
