/*
 * Tests TagManager's v1 calls and its local tag table while a doctor with user id 42 is logged in.
 * Each service test queues an answer, makes the call with a Got handler, awaits it and reads the
 * request through InviteManagerTest.sent. The table and JSON tests call the manager directly, and
 * texts turns tag lists into short strings for comparison.
 */
package com.valbedor.heartmark.business;

import static com.valbedor.heartmark.business.InviteManagerTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.valbedor.heartmark.ServiceRule;
import com.valbedor.heartmark.application.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.Doctor;
import model.Patient;
import model.Tag;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagManagerTest {

	@Rule
	public ServiceRule service = new ServiceRule();

	private final Context context = AppContext.getAppContext();
	private final TagManager manager = TagManager.getInstance();

	@Before
	public void doctorLoggedIn() {
		Doctor doctor = new Doctor();
		doctor.setUserId(42);
		AppContext.getAppContext().setCurrentUser(doctor);
	}

	private static Tag tag(long id, String text, int count) {
		Tag tag = new Tag();
		tag.setTagId(id);
		tag.setTagText(text);
		tag.setPatientCount(count);
		return tag;
	}

	/**
	 * Each tag as id:text:count separated by spaces; trim drops the last space, so an empty list
	 * gives an empty string.
	 */
	private static String texts(List<Tag> tags) {
		StringBuilder text = new StringBuilder();
		for (Tag tag : tags) {
			text.append(tag.getTagId()).append(':').append(tag.getTagText()).append(':').append(tag.getPatientCount()).append(' ');
		}
		return text.toString().trim();
	}

	@Test
	public void tagCallsOnTheService() throws Exception {
		service.enqueueV1(1, "ok", "{}");
		Got<Object> doctorTags = new Got<Object>();
		// Only the tag texts go out, as a string array; their ids and counts are not sent.
		manager.updateDoctorTags(context, "d42", Arrays.asList(tag(0, "高血压", 0), tag(0, "糖尿病", 0)), doctorTags);
		doctorTags.await();
		JSONObject body = sent(service.takeRequest(), "/v1/doctor/self_tags/batch_update");
		assertEquals("d42", body.get("doctor_id"));
		assertEquals("[\"高血压\",\"糖尿病\"]", body.getJSONArray("tags").toString());
		assertEquals(1, doctorTags.code);

		Patient patient = new Patient();
		patient.setPatientId("9");
		service.enqueueV1(1, "ok", "{}");
		Got<Object> patientTags = new Got<Object>();
		manager.updatePatientTags(context, "d42", patient, Arrays.asList(tag(0, "高血压", 0)), patientTags);
		patientTags.await();
		body = sent(service.takeRequest(), "/v1/doctor/patient_tags/batch_update");
		assertEquals("9", body.get("patient_id"));
		assertEquals("[\"高血压\"]", body.getJSONArray("tags").toString());
		// The handler gets back the same Patient object that was passed in.
		assertSame(patient, patientTags.data);

		// The string tag_id "3" is read as a number, and the list is also written to the table.
		service.enqueueV1(1, "ok", "{\"tags\":[{\"tag_id\":\"3\",\"tag_text\":\"高血压\",\"patient_count\":2}]}");
		Got<List<Tag>> list = new Got<List<Tag>>();
		manager.getPatientTags(context, "d42", list);
		list.await();
		assertEquals("d42", sent(service.takeRequest(), "/v1/doctor/patient_tags/list").get("doctor_id"));
		assertEquals("3:高血压:2", texts(list.data));
		assertEquals("3:高血压:2", texts(manager.getTagsFromDB(42)));

		service.enqueueV1(1, "ok", "{\"patients\":[{\"original_id\":9,\"patient_id\":\"9\",\"nick_name\":\"张三\",\"tags\":[]}]}");
		Got<List<Patient>> patients = new Got<List<Patient>>();
		manager.getPatientsByTag(context, "d42", 3, patients);
		patients.await();
		assertEquals("3", sent(service.takeRequest(), "/v1/doctor/patient_tags/relation_patients/list").get("tag_id"));
		assertEquals("张三", patients.data.get(0).getUserInfo().getNickName());

		service.enqueueV1(1, "ok", "{\"tag\":{\"tag_id\":3,\"tag_text\":\"高血压病\",\"patient_count\":2}}");
		Got<Tag> renamed = new Got<Tag>();
		// The handler's tag comes from the answer, which is why its count is 2 rather than the 0
		// sent.
		manager.updateTagText(context, "d42", tag(3, "高血压病", 0), Arrays.asList("9"), renamed);
		renamed.await();
		body = sent(service.takeRequest(), "/v1/doctor/patient_tags/update");
		assertEquals("3", body.get("tag_id"));
		assertEquals("高血压病", body.get("tag_text"));
		assertEquals("[\"9\"]", body.getJSONArray("patient_ids").toString());
		assertEquals("3:高血压病:2", texts(Arrays.asList(renamed.data)));
	}

	@Test
	public void newTagSentWithEmptyIdAndRefusedListLeavesTheTable() throws Exception {
		service.enqueueV1(1, "ok", "{\"tag\":{\"tag_id\":8,\"tag_text\":\"新标签\"}}");
		Got<Tag> created = new Got<Tag>();
		// Id 0 goes out as an empty tag_id, and null patient ids go out as an empty array.
		manager.updateTagText(context, "d42", tag(0, "新标签", 0), null, created);
		created.await();
		JSONObject body = ServiceRule.v1Body(service.takeRequest());
		assertEquals("", body.get("tag_id"));
		assertEquals(0, body.getJSONArray("patient_ids").length());
		assertEquals(8, created.data.getTagId());

		// Code 0 gives null data even though tags are present, and the table stays empty.
		service.enqueueV1(0, "failed", "{\"tags\":[{\"tag_id\":\"3\",\"tag_text\":\"高血压\"}]}");
		Got<List<Tag>> list = new Got<List<Tag>>();
		manager.getPatientTags(context, "d42", list);
		list.await();
		assertEquals(0, list.code);
		assertNull(list.data);
		assertNull(manager.getTagsFromDB(42));
	}

	@Test
	public void tagTableAndJson() throws Exception {
		manager.replaceTags2DB(42, Arrays.asList(tag(3, "高血压", 2), tag(5, "糖尿病", 1)));
		// Replacing updates tag 3's text and count by id but keeps tag 5, and tags stored under
		// user 7 stay out of user 42's list.
		manager.replaceTags2DB(42, Arrays.asList(tag(3, "高血压病", 4)));
		manager.replaceTags2DB(7, Arrays.asList(tag(9, "别人的", 0)));
		// A null id takes the next id over the whole table: the highest is 9, user 7's tag, so the
		// new tag gets 10 with count 0.
		manager.addTags2DB(42, "新标签", null);
		assertEquals(10, manager.getLastTagId());
		assertEquals("3:高血压病:4 5:糖尿病:1 10:新标签:0", texts(manager.getTagsFromDB(42)));
		manager.deleteTagFromDBbyTagId(3);
		manager.deleteTagFromDBbyTagText("新标签");
		assertEquals("5:糖尿病:1", texts(manager.getTagsFromDB(42)));

		String json = manager.generateJsonTags(Arrays.asList(tag(3, "高血压", 2), tag(5, "糖尿病", 0)));
		JSONObject first = new JSONArray(json).getJSONObject(0);
		// generateJsonTags writes tag_id as a string and patient_count as a number, and
		// parseJsonTags reads that form back.
		assertEquals("3", first.get("tag_id"));
		assertEquals(2, first.get("patient_count"));
		assertEquals("3:高血压:2 5:糖尿病:0", texts(manager.parseJsonTags(json)));
		// Plain strings get ids from their positions, 0 and 1, and count 0.
		assertEquals("0:高血压:0 1:糖尿病:0", texts(manager.parseStringTags("[\"高血压\",\"糖尿病\"]")));
	}

	@Test
	public void malformedTagJsonAndEmptyTable() {
		// An empty table gives 0 as the last id and null, not an empty list, for the tags.
		assertEquals(0, manager.getLastTagId());
		assertNull(manager.getTagsFromDB(42));
		// parseJsonTags returns null for unreadable JSON, an empty array, items that are not
		// objects, or any item whose id or count cannot be read; a missing text or count reads as
		// empty text and 0.
		assertNull(manager.parseJsonTags("not json"));
		assertNull(manager.parseJsonTags("[]"));
		assertNull(manager.parseJsonTags("[\"高血压\"]"));
		assertNull(manager.parseJsonTags("[{\"tag_id\":\"3\"},{\"tag_id\":\"x\"}]"));
		assertNull(manager.parseJsonTags("[{\"tag_id\":\"3\",\"patient_count\":\"many\"}]"));
		assertEquals("3::0", texts(manager.parseJsonTags("[{\"tag_id\":\"3\"}]")));
		assertNull(manager.parseStringTags("{\"tag\":1}"));
		// An empty tag list gives an empty string, not [].
		assertEquals("", manager.generateJsonTags(new ArrayList<Tag>()));
	}
}
