/*
 * Keeps the signed-in doctor's profile and patient roster in step across the health service, the
 * app-wide AppContext and local storage. A login response is parsed into a Doctor, made the
 * current user and saved as raw JSON in SharedPreferences, so getDoctorFromPrefs can rebuild it
 * later. A second copy of the profile is cached under a per-user key. Fetched patient lists are
 * parsed, sorted by alpha, written to the Patient table and then read back into a map held by
 * AppContext. Asynchronous calls report to a DataHandler, with code 1 for success and 10001 when
 * the network check fails, while the blocking methods return their result or null. getCounts
 * starts follow-up work that updates stored relation statuses and VIP product columns and posts
 * messages to UI handlers.
 */
package com.valbedor.heartmark.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Message;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.chatcore.ChatDAO;
import com.valbedor.heartmark.db.DbQueryRunner;
import com.valbedor.heartmark.util.ConstUtil;
import com.valbedor.heartmark.util.HttpRequestUtil;

import common.db.IConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import model.Counts;
import model.Doctor;
import model.FirstRatting;
import model.ListPaging;
import model.Patient;
import model.ProductInfo;
import model.Relation;
import model.ResultData;
import model.Tag;
import model.UserInfo;
import model.VipPatient;
import model.VipResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CheckNetUtil;
import util.JSONUtils;
import util.PinYinUtil;
import util.SharedPreferencesUtils;
import util.TimeUtil;

public class DoctorManager {
	private static Logger logger = LoggerFactory.getLogger(DoctorManager.class);

	/**
	 * Private, so the holder below is the only place an instance is made, and every caller shares
	 * that one object.
	 */
	private DoctorManager() {
	}

	/**
	 * Returns the instance held by DoctorManagerHolder. The holder class is initialized on the
	 * first call here, and that is when the instance is constructed.
	 */
	public static DoctorManager getInstance() {
		return DoctorManagerHolder.manager;
	}

	/**
	 * Lazy-holder idiom: the JVM runs this class's static initializer once, the first time manager
	 * is read, so construction happens once without explicit locking.
	 */
	static class DoctorManagerHolder {
		static DoctorManager manager = new DoctorManager();
	}

	/**
	 * Installs the given Doctor as AppContext's current user. Many methods below read that user
	 * back, several of them casting it to Doctor, so it must be set before they run. Any exception
	 * from the context is logged and swallowed.
	 */
	public void setAppContextUser(Doctor doctor) {
		try {
			AppContext.getAppContext().setCurrentUser(doctor);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * Copies newDoctor's profile fields into the Doctor and UserInfo objects already installed as
	 * current user, so code holding those objects sees the new values. Tokens are not copied. The
	 * whole copy sits in one try: if the current user is missing or is not a Doctor, or newDoctor
	 * has no UserInfo, the exception is logged and any fields set before it stay changed.
	 */
	public void copy2ContextUser(Doctor newDoctor) {
		try {
			Doctor doctor = (Doctor) AppContext.getAppContext()
					.getCurrentUser();
			UserInfo userInfo = doctor.getUserInfo();
			userInfo.setUserId(newDoctor.getUserInfo().getUserId());
			userInfo.setProfilePictureThumbnailId(newDoctor.getUserInfo()
					.getProfilePictureThumbnailId());
			userInfo.setNickName(newDoctor.getUserInfo().getNickName());
			userInfo.setLocationCode(newDoctor.getUserInfo().getLocationCode());
			userInfo.setMobile(newDoctor.getUserInfo().getMobile());
			userInfo.setGender(newDoctor.getUserInfo().getGender());
			doctor.setDoctorId(newDoctor.getDoctorId());
			doctor.setLastFlag(newDoctor.getLastFlag());
			doctor.setProfilePicOriginalId(newDoctor.getProfilePicOriginalId());
			doctor.setBackgroundImageId(newDoctor.getBackgroundImageId());
			doctor.setBirthday(newDoctor.getBirthday());
			doctor.setHospitalId(newDoctor.getHospitalId());
			doctor.setHospitalName(newDoctor.getHospitalName());
			doctor.setDepartmentId(newDoctor.getDepartmentId());
			doctor.setDepartmentName(newDoctor.getDepartmentName());
			doctor.setEnableCallMe(newDoctor.isEnableCallMe());
			doctor.setTags(newDoctor.getTags());
			doctor.setJobTitle(newDoctor.getJobTitle());
			doctor.setTeachingTitle(newDoctor.getTeachingTitle());
			doctor.setTotalPatient(newDoctor.getTotalPatient());
			doctor.setOpenVip(newDoctor.isOpenVip());
			doctor.setComposite_grade(newDoctor.getComposite_grade());
			doctor.setGrade_number(newDoctor.getGrade_number());
			// The rating is copied into a fresh FirstRatting only when newDoctor has one. When it
			// has none, the current user's existing rating is kept, not cleared.
			if (newDoctor.getFirstRatting() != null) {
				FirstRatting firstRatting = new FirstRatting();
				firstRatting.setUser_name(newDoctor.getFirstRatting()
						.getUser_name());
				firstRatting.setText(newDoctor.getFirstRatting().getText());
				firstRatting.setRatting_value(newDoctor.getFirstRatting()
						.getRatting_value());
				firstRatting.setCreated_time(newDoctor.getFirstRatting()
						.getCreated_time());
				firstRatting.setExtra_info(newDoctor.getFirstRatting()
						.getExtra_info());
				doctor.setFirstRatting(firstRatting);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Builds a Doctor from a login-style JSON object using the opt getters, so a missing key gives
	 * 0 for numbers and an empty string for text instead of throwing. Null is returned only when
	 * something inside throws, and saveDoctor and getDoctorFromPrefs then pass that null on to
	 * setAppContextUser.
	 */
	private Doctor parseJsonDoctor(JSONObject msgData) {
		Doctor doctor = null;
		try {
			doctor = new Doctor();
			UserInfo userInfo = doctor.getUserInfo();
			userInfo.setUserId(msgData.optLong("user_id"));
			userInfo.setProfilePictureThumbnailId(msgData
					.optString("profile_picture_thumbnail_id"));
			userInfo.setNickName(msgData.optString("nick_name"));
			userInfo.setLocationCode(msgData.optString("location_code"));
			userInfo.setMobile(msgData.optLong("mobile"));
			userInfo.setGender(msgData.optInt("gender"));
			doctor.setDoctorId(msgData.optString("doctor_id"));
			doctor.setLastFlag(msgData.optInt("last_flag"));
			doctor.setProfilePicOriginalId(msgData
					.optString("profile_picture_original_id"));
			doctor.setBackgroundImageId(msgData.optString("background_id"));
			doctor.setBirthday(msgData.optString("birthday"));
			doctor.setHospitalId(msgData.optInt("hospital_id"));
			doctor.setHospitalName(msgData.optString("hospital_name"));
			doctor.setDepartmentId(msgData.optInt("department_id"));
			doctor.setDepartmentName(msgData.optString("department_name"));
			doctor.setUserToken(msgData.optString("user_token"));
			doctor.setAccessToken(msgData.optString("access_token"));
			// optString also turns a JSON boolean into its text, so both the boolean true and the
			// string true enable calls. Any other value, or a missing key, disables them.
			doctor.setEnableCallMe(msgData.optString("enable_call_me").equals(
					"true"));
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			return null;
		}
		return doctor;
	}

	/**
	 * Handles a successful login response. The parsed Doctor becomes the current user and the app
	 * is marked logged in and online before the preferences write, so a false return still leaves
	 * that in-memory state changed.
	 */
	public boolean saveDoctor(Context context, JSONObject msgData) {
		Doctor doctor = parseJsonDoctor(msgData);

		setAppContextUser(doctor);

		AppContext.getAppContext().setLogin(true);

		try {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"doctor_login_config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPrefs.edit();
			AppContext.getAppContext().setLoginOffLine(false);
			editor.putBoolean("isLogin", true);
			// The whole response text is stored rather than the parsed Doctor, so
			// getDoctorFromPrefs can run parseJsonDoctor on it again later, tokens included.
			editor.putString("user_info", msgData.toString());
			// getString throws when last_flag is absent. Control then jumps to the catch before
			// apply, so nothing is written to the preferences file in that case.
			editor.putString("last_flag", msgData.getString("last_flag"));
			editor.apply();
		} catch (Exception e) {
			// 保存用户信息出错
			logger.error(e.toString(), e);
			return false;
		}
		return true;
	}

	/**
	 * Restores the login that saveDoctor stored: the saved text is parsed again and installed as
	 * the current user. With nothing stored, a blank Doctor is returned and AppContext is not
	 * touched. Stored text that is not valid JSON makes the constructor throw, and null is
	 * returned.
	 */
	public Doctor getDoctorFromPrefs(Context context) {
		Doctor doctor = null;
		try {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"doctor_login_config", Context.MODE_PRIVATE);
			if (sharedPrefs == null) {
				return null;
			}
			String userInfoJson = sharedPrefs.getString("user_info", null);
			if (userInfoJson != null) {
				doctor = parseJsonDoctor(new JSONObject(userInfoJson));
				setAppContextUser(doctor);
			} else {
				doctor = new Doctor();
			}

		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			return null;
		}
		return doctor;
	}

	/**
	 * Blocking fetch of one page of the doctor's patients. The page metadata is mapped into
	 * ListPaging, the parsed and sorted patients are written to the database, the AppContext cache
	 * is rebuilt from the database, and the list becomes the page's object. Null is returned when
	 * the network check fails, no ResultData comes back, the page holds no patients, or anything
	 * throws.
	 */
	public ListPaging getPatientsSync(Context context, String doctorId,
			int requestNumber, int cursor) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				return null;
			}
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/patients/list";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			// request_number is sent as text, while cursor is sent as an int.
			JSONUtils.addJSONParam(jsonObj, "request_number",
					String.valueOf(requestNumber));
			JSONUtils.addJSONParam(jsonObj, "cursor", cursor);
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);
			if (resultData != null) {
				JSONObject msgData = resultData.getJsonObject();
				ListPaging paging = JSONUtils.json2Bean(msgData.toString(),
						ListPaging.class);
				List<Patient> patients = parseJsonPatientList(msgData);
				// The save must come before loadAndCachePatients, because the cache is read back
				// from the Patient table. In the reverse order the cache would hold the previous
				// rows.
				savePatients2DB(patients);
				getInstance().loadAndCachePatients();// 每次成功后都更新cache
				paging.setObj(patients);
				// An empty page has still run the save and the cache refresh above, but it returns
				// null instead of a paging object with an empty list.
				if (patients != null && patients.size() != 0) {
					return paging;
				}
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return null;
	}

	/**
	 * Builds the per-user part of a preference key from the JSON text of the user id.
	 * saveDoctorInfo2Cache and getDoctorFromCache both append _doctorInfo to it, so they have to
	 * keep using the same base to find each other's data.
	 */
	private String getKey(long userId) {
		JSONObject jsonObj = new JSONObject();
		JSONUtils.addJSONParam(jsonObj, "user_id", String.valueOf(userId));
		return jsonObj.toString();
	}


	/**
	 * Asynchronous full-roster fetch that sends only doctor_id. When the network check fails, the
	 * handler gets code 10001 at once and no request is sent. Otherwise the outcome reaches the
	 * handler through the HttpServiceHandler callbacks below.
	 */
	public void getPatientList(Context context, String doctorId,
			DataHandler<List<Patient>> dataHandler) {
		try {

			// 判断网络是否可达
			if (!CheckNetUtil.checkNetWork(context)) {
				if(dataHandler != null) {
					dataHandler.onData(10001, "network is unreachable", null);
				}
				return;
			}

			HttpServiceHandler<List<Patient>> httpServiceHandler = new HttpServiceHandler<List<Patient>>(
					dataHandler) {
				@SuppressWarnings("unchecked")
				@Override
				public void onResponse(int code, String reason,
						JSONObject msgData) {
					if (code == 1) {
						try {
							// On code 1 the work is done only when a handler is present. With no
							// handler, nothing is parsed, saved or counted.
							if (getDataHandler() != null) {
								List<Patient> patients = parseJsonPatientList(msgData);
								// 保存到数据库
								savePatients2DB(patients);
								ChatDAO.getInstance().updatePatientProfilePicId(
										patients);
								// This replaces the total_count that parseJsonPatientList just
								// stored. The doctor's total becomes the size of the returned
								// list, for example 3 when three patients come back, or 0 when the
								// list is null.
								if (patients != null && patients.size() > 0) {
									((Doctor) AppContext.getAppContext()
											.getCurrentUser())
											.setTotalPatient(patients.size());
								} else {
									((Doctor) AppContext.getAppContext()
											.getCurrentUser()).setTotalPatient(0);
								}
								// If parsing or saving throws, the exception is only logged, and
								// the handler is not called for this response.
								getDataHandler().onData(code, reason, patients);
							}
						} catch (Exception ex) {
							logger.error(ex.toString(), ex);
						}
					} else {
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}

					}
				}

				// After the base class has handled the error, the handler receives the error code
				// and reason with null data.
				@Override
				public void onError(int code, String reason, Throwable ex) {
					super.onError(code, reason, ex);
					logger.error("code=" + String.valueOf(code) + ",resson="
							+ reason);
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, null);
					}
				}
			};
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/patients/list";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * Turns a patient-list response into Patient objects sorted by alpha. As a side effect it
	 * stores total_count on the current Doctor, even when the array turns out to be empty. Null is
	 * returned for null input, a missing or empty patients array, or any exception, including a
	 * current user that is not a Doctor.
	 */
	private List<Patient> parseJsonPatientList(JSONObject msgData) {
		if (msgData == null) {
			return null;
		}

		List<Patient> patients = null;
		try {
			// A missing total_count sets the doctor's total to 0.
			int totalPatient = msgData.optInt("total_count");
			((Doctor) AppContext.getAppContext().getCurrentUser())
					.setTotalPatient(totalPatient);
			JSONArray jsonPatients = msgData.optJSONArray("patients");
			if (jsonPatients == null) {
				return null;
			}
			if (jsonPatients.length() <= 0) {
				return null;
			}
			patients = new ArrayList<Patient>();
			// The cursor sits at the top level of the response, so every patient from one page
			// carries the same cursor text.
			String cursor = msgData.optString("cursor");
			for (int i = 0; i < jsonPatients.length(); i++) {
				// optJSONObject gives null for an element that is not an object. The next call on
				// it then throws, and the catch discards the whole list, not just that element.
				JSONObject jsonPatientDetail = jsonPatients.optJSONObject(i);
				Patient patient = new Patient();
				UserInfo userInfo = patient.getUserInfo();
				userInfo.setUserId(jsonPatientDetail.optLong("original_id"));
				patient.setCursor(cursor);
				patient.setPatientId(jsonPatientDetail.optString("patient_id"));
				JSONArray jsonTags = jsonPatientDetail.optJSONArray("tags");
				// The tags array is kept as its raw JSON text and stored in the TagsJSON column; a
				// patient without one is kept with no tags.
				patient.setJsonTags(jsonTags == null ? null : jsonTags.toString());
				patient.setCreatedRelationTime(TimeUtil
						.getUtcDateTime(jsonPatientDetail
								.optString("created_realtion_time")));
				userInfo.setNickName(jsonPatientDetail.optString("nick_name"));
				userInfo.setProfilePictureThumbnailId(jsonPatientDetail
						.optString("profile_picture_thumbnail_id"));

				userInfo.setAge(jsonPatientDetail.optInt("age"));
				userInfo.setGender(jsonPatientDetail.optInt("gender"));
				userInfo.setMobile(jsonPatientDetail.optLong("mobile"));
				userInfo.setLocationCode(jsonPatientDetail
						.optString("location_code"));
				userInfo.setAlpha(jsonPatientDetail.optString("alpha"));
				patient.product_level = jsonPatientDetail.optInt("product_level");
				patient.product_name = jsonPatientDetail.optString("product_name");
				patient.product_icon_id = jsonPatientDetail.optString("product_icon_id");
				userInfo.productIconId =patient.product_icon_id;
				patients.add(patient);
			}

			if (patients.size() > 0) {
				// Sorting uses String.compareTo on alpha, which is case-sensitive and compares
				// UTF-16 code units. A patient without alpha gets the empty string and sorts
				// first.
				Collections.sort(patients, new Comparator<Patient>() {
					@Override
					public int compare(Patient patient1, Patient patient2) {
						return patient1.getUserInfo().getAlpha()
								.compareTo(patient2.getUserInfo().getAlpha());
					}

				});
			}
		} catch (Exception ex) {
			// On any failure the partly built list is dropped, so callers get null and not a
			// partial roster.
			patients = null;
			logger.error(ex.getMessage());
		}
		return patients;
	}

	/**
	 * 屏蔽病人
	 * @param context
	 * @param userId
	 * @param dataHandler
	 */
	public void blockUser(Context context, long userId, DataHandler dataHandler) {
		// The request is sent without a network check and uses AppContext as its Context. Only
		// code 1 reaches the handler, with an empty string as the data. Other codes are only
		// logged, and a null handler makes onData throw inside the try, which is logged as well.
		HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
	            try {
		            if (code == 1) {
			            this.dataHandler.onData(1, "successed ", "");
		            } else {
			            logger.error(reason, reason);
		            }
	            } catch (Exception ex) {
		            logger.error(ex.toString(), ex);
	            }
            }
		};

		JSONObject reqJson = new JSONObject();
		// The blocking user is the current user from AppContext, so it must be set before this
		// call.
		JSONUtils.addJSONParam(reqJson, "user_id", String.valueOf(AppContext
				.getAppContext().getCurrentUser().getUserInfo().getUserId()));
		JSONUtils.addJSONParam(reqJson, "blocked_user_id", String.valueOf(userId));
		String url = AppContext.getAppContext().getServiceAddress("health_service")  + "/v1/chat/blocked_users/add";
		HttpRequestUtil.sendRequestAsync(url, reqJson,
				AppContext.getAppContext(), httpHandler);
	}

	/**
	 * Writes a batch of patients with REPLACE. Null or empty input returns true before any
	 * transaction begins, so there is nothing to end. Every row's HostUserId is the current user's
	 * id, which ties these rows to the HostUserId filters in the queries below.
	 */
	public boolean savePatients2DB(List<Patient> patients) {
		// Taken once, so every row in a batch shares the same millisecond UpdateTime.
		long lastUpdateTime = new java.util.Date().getTime(); // 生成保持时间：上次数据的更新时间
		DbQueryRunner queryRunner = DbQueryRunner.getInstance();
		if (patients == null || patients.size() <= 0) {
			return true;
		}

		try {
			// All rows are written in one transaction; if any row throws, setTransactionSuccessful
			// is skipped, endTransaction in finally discards the whole batch and false is
			// returned.
			queryRunner.beginTransaction();
			for (int i = 0; i < patients.size(); i++) {
				Patient patient = patients.get(i);
				UserInfo userInfo = patient.getUserInfo();
				// In SQLite, REPLACE deletes any row that clashes on a primary or unique key and
				// then inserts the new one. Whether repeated fetches overwrite rows or add new
				// ones therefore depends on the table's unique constraints.
				String insertSql = " REPLACE into Patient ( JoinProductName, JoinProductIconId ,OriginalId, HostUserId, PatientId, NickName, ProfilePictureThumbnailId, "
						+ "Age, Gender, Mobile, LocationCode, Alpha, UpdateTime,CreatedRelationTime, TagsJSON, Status) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				// The values follow the sixteen column names in order. Adding a column means
				// adding a placeholder and a value at the same position. Null tags are stored as
				// an empty string.
				queryRunner.update(
						insertSql,
						new Object[] {
								patient.product_name,
								patient.product_icon_id,
								patient.getPatientId(),
								AppContext.getAppContext().getCurrentUser()
										.getUserInfo().getUserId(),
								patient.getPatientId(), userInfo.getNickName(),
								userInfo.getProfilePictureThumbnailId(),
								userInfo.getAge(), userInfo.getGender(),
								userInfo.getMobile(),
								userInfo.getLocationCode(),
								userInfo.getAlpha(), lastUpdateTime,
								patient.getCreatedRelationTime(),
								patient.getJsonTags() == null ? "" : patient
										.getJsonTags(), patient.getStatus() });
			}
			queryRunner.setTransactionSuccessful();
			logger.debug("savePatientList2DB replace "
					+ String.valueOf(patients.size()) + " records");
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			return false;
		} finally {
			queryRunner.endTransaction();
		}
		return true;
	}

	/**
	 * Single-row form of savePatients2DB, without a transaction and without the two product
	 * columns. Because REPLACE deletes the clashing row before inserting, product values held by a
	 * replaced row are not kept. A null patient returns false, whereas the batch form returns true
	 * for null input.
	 */
	public boolean savePatient2DB(Patient patient) {
		long lastUpdateTime = new java.util.Date().getTime(); // 生成保持时间：上次数据的更新时间
		DbQueryRunner queryRunner = DbQueryRunner.getInstance();
		try {
			if (patient == null) {
				return false;
			}
			UserInfo userInfo = patient.getUserInfo();
			String insertSql = " REPLACE into Patient ( OriginalId, HostUserId, PatientId, NickName, ProfilePictureThumbnailId, "
					+ "Age, Gender, Mobile, LocationCode, Alpha, UpdateTime,CreatedRelationTime, TagsJSON, Status) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
			queryRunner.update(
					insertSql,
					new Object[] {
							patient.getPatientId(),
							AppContext.getAppContext().getCurrentUser()
									.getUserInfo().getUserId(),
							patient.getPatientId(), userInfo.getNickName(),
							userInfo.getProfilePictureThumbnailId(),
							userInfo.getAge(), userInfo.getGender(),
							userInfo.getMobile(), userInfo.getLocationCode(),
							userInfo.getAlpha(), lastUpdateTime,
							patient.getCreatedRelationTime(),
							patient.getJsonTags() == null ? "" : patient
									.getJsonTags(), patient.getStatus() });

		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			return false;
		}
		return true;
	}

	/**
	 * 拿到自己最后的病人列表
	 * 
	 */
	public List<Patient> getPatientListfromDB(long hostUserId) {
		// Returns this host's patients whose Status is 2 or 3, ordered by Alpha in SQL. An empty
		// result comes back as null rather than an empty list, and so does any error.
		// loadAndCachePatients checks for that null and keeps the previous cache.
		List<Patient> patients = null;
		try {
			String querySql = "SELECT * from Patient where HostUserId = ? and (Status = ? or Status = ?) order by Alpha";
			String[] params = new String[] { String.valueOf(hostUserId),
					"2",
					"3" };
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			patients = (List<Patient>) queryRunner.query(querySql,
					new DbQueryRunner.RowHandler() {
						public Object handle(Cursor cursor) {
							Patient patient = new Patient();
							UserInfo userInfo = patient.getUserInfo();
							userInfo.setUserId(cursor.getLong(cursor
									.getColumnIndex("OriginalId")));
							userInfo.setNickName(cursor.getString(cursor
									.getColumnIndex("NickName")));
							userInfo.setProfilePictureThumbnailId(cursor
									.getString(cursor
											.getColumnIndex("ProfilePictureThumbnailId")));

							userInfo.setAge(cursor.getInt(cursor
									.getColumnIndex("Age")));
							userInfo.setGender(cursor.getInt(cursor
									.getColumnIndex("Gender")));
							userInfo.setMobile(cursor.getLong(cursor
									.getColumnIndex("Mobile")));
							userInfo.setLocationCode(cursor.getString(cursor
									.getColumnIndex("LocationCode")));
							userInfo.setAlpha(cursor.getString(cursor
									.getColumnIndex("Alpha")));
							userInfo.setUpdateTime(cursor.getString(cursor
									.getColumnIndex("UpdateTime")));

							patient.setPatientId(cursor.getString(cursor
									.getColumnIndex("PatientId")));
							patient.setJsonTags(cursor.getString(cursor
									.getColumnIndex("TagsJSON")));
							patient.setStatus(cursor.getInt(cursor
									.getColumnIndex("Status")));
							patient.product_name = cursor.getString(cursor
									.getColumnIndex("JoinProductName"));
							patient.product_icon_id = cursor.getString(cursor
									.getColumnIndex("JoinProductIconId"));
							logger.debug(patient.toString());
							return patient;
						}
					}, params);
			logger.debug("getPatientListfromDB get "
					+ String.valueOf(patients.size()) + " records");
			if (patients.size() <= 0) {
				return null;
			}
		} catch (Exception ex) {
			patients = null;
			logger.error(ex.toString(), ex);
		}
		return patients;

	}

	/**
	 * 获取病人数量数据
	 * 
	 */
	public int getPatientCountfromDB(long hostUserId) {
		int patientCount = 0;
		try {
			// Counts only Status 2, while the list query above also takes Status 3. For example, 5
			// rows with Status 2 and 2 rows with Status 3 give a count of 5 here and a list of 7
			// there.
			String querySql = "SELECT count(*) as patientCount from Patient where HostUserId = ? and Status = ?";
			String[] params = new String[] { String.valueOf(hostUserId),
					"2" };
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			List<Integer> patientCounts = (List<Integer>) queryRunner.query(
					querySql, new DbQueryRunner.RowHandler() {
						public Object handle(Cursor cursor) {
							return cursor.getInt(cursor
									.getColumnIndex("patientCount"));
						}
					}, params);
			// count(*) returns one row, so the size check only guards the get. Errors also give 0.
			if (patientCounts.size() <= 0) {
				return patientCount;
			} else {
				patientCount = patientCounts.get(0);
			}
		} catch (Exception ex) {
			patientCount = 0;
			logger.error(ex.toString(), ex);
		}
		return patientCount;
	}

	public List<Patient> getAllPatientListfromDB(long hostUserId) {
		List<Patient> patients = null;
		try {
			// There is no Status filter here, so rows of every status for this host are returned.
			// Unlike getPatientListfromDB, the product columns are not read, so product_name and
			// product_icon_id are not filled from the table.
			String querySql = "SELECT * from Patient where HostUserId = ? order by Alpha";
			String[] params = new String[] { String.valueOf(hostUserId) };
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			patients = (List<Patient>) queryRunner.query(querySql,
					new DbQueryRunner.RowHandler() {
						public Object handle(Cursor cursor) {
							Patient patient = new Patient();
							UserInfo userInfo = patient.getUserInfo();
							userInfo.setUserId(cursor.getLong(cursor
									.getColumnIndex("OriginalId")));
							userInfo.setNickName(cursor.getString(cursor
									.getColumnIndex("NickName")));
							userInfo.setProfilePictureThumbnailId(cursor
									.getString(cursor
											.getColumnIndex("ProfilePictureThumbnailId")));

							userInfo.setAge(cursor.getInt(cursor
									.getColumnIndex("Age")));
							userInfo.setGender(cursor.getInt(cursor
									.getColumnIndex("Gender")));
							userInfo.setMobile(cursor.getLong(cursor
									.getColumnIndex("Mobile")));
							userInfo.setLocationCode(cursor.getString(cursor
									.getColumnIndex("LocationCode")));
							userInfo.setAlpha(cursor.getString(cursor
									.getColumnIndex("Alpha")));
							userInfo.setUpdateTime(cursor.getString(cursor
									.getColumnIndex("UpdateTime")));

							patient.setPatientId(cursor.getString(cursor
									.getColumnIndex("PatientId")));
							patient.setJsonTags(cursor.getString(cursor
									.getColumnIndex("TagsJSON")));
							patient.setStatus(cursor.getInt(cursor
									.getColumnIndex("Status")));
							logger.debug(patient.toString());
							return patient;
						}
					}, params);
			logger.debug("getPatientListfromDB get "
					+ String.valueOf(patients.size()) + " records");
			if (patients.size() <= 0) {
				return null;
			}
		} catch (Exception ex) {
			patients = null;
			logger.error(ex.toString(), ex);
		}
		return patients;
	}

	public Patient getPatientfromDB(long originalId) {
		Patient patient = null;
		try {
			// Matches on OriginalId with Status 2 or 3 across all hosts, since HostUserId is not
			// in the filter. When several rows match, ORDER BY Alpha decides which row comes
			// first.
			String querySql = "SELECT * from Patient where OriginalId = ? And (Status = ? or Status = ?)  order by Alpha";
			String[] params = new String[] { String.valueOf(originalId),
					"2",
					"3" };
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			List<Patient> patients = (List<Patient>) queryRunner.query(
					querySql, new DbQueryRunner.RowHandler() {
						public Object handle(Cursor cursor) {
							Patient patient = new Patient();
							UserInfo userInfo = patient.getUserInfo();
							userInfo.setUserId(cursor.getLong(cursor
									.getColumnIndex("OriginalId")));
							userInfo.setNickName(cursor.getString(cursor
									.getColumnIndex("NickName")));
							userInfo.setProfilePictureThumbnailId(cursor.getString(cursor  .getColumnIndex("ProfilePictureThumbnailId")));
							userInfo.setAge(cursor.getInt(cursor
									.getColumnIndex("Age")));
							userInfo.setGender(cursor.getInt(cursor
									.getColumnIndex("Gender")));
							userInfo.setMobile(cursor.getLong(cursor
									.getColumnIndex("Mobile")));
							userInfo.setLocationCode(cursor.getString(cursor
									.getColumnIndex("LocationCode")));
							userInfo.setAlpha(cursor.getString(cursor .getColumnIndex("Alpha")));
							userInfo.setUpdateTime(cursor.getString(cursor .getColumnIndex("UpdateTime")));

							patient.setPatientId(cursor.getString(cursor .getColumnIndex("PatientId")));
							patient.setJsonTags(cursor.getString(cursor .getColumnIndex("TagsJSON")));
							patient.setStatus(cursor.getInt(cursor
									.getColumnIndex("Status")));
							return patient;
						}
					}, params);
			logger.debug("getPatientfromDB get "
					+ String.valueOf(patients.size()) + " records");
			if (patients.size() <= 0) {
				return null;
			}
			// Only the first row is returned; any further matches are ignored.
			patient = patients.get(0);

		} catch (Exception ex) {
			patient = null;
			logger.error(ex.toString(), ex);
		}
		return patient;

	}

	/**
	 * 从数据库里查找Patient-根据账号来查找
	 *
	 */
	public Patient getPatientfromDB(String Account) {
		Patient patient = null;
		try {
			// Looks the patient up by the Mobile column, with the account text as the parameter.
			// As in the overload above, it searches all hosts, takes only Status 2 or 3, and
			// returns the first row by Alpha.
			String querySql = "SELECT * from Patient where Mobile = ? And (Status = ? or Status = ?)  order by Alpha";
			String[] params = new String[] { String.valueOf(Account),
					"2",
					"3" };
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			List<Patient> patients = (List<Patient>) queryRunner.query(
					querySql, new DbQueryRunner.RowHandler() {
						public Object handle(Cursor cursor) {
							Patient patient = new Patient();
							UserInfo userInfo = patient.getUserInfo();
							userInfo.setUserId(cursor.getLong(cursor
									.getColumnIndex("OriginalId")));
							userInfo.setNickName(cursor.getString(cursor
									.getColumnIndex("NickName")));
							userInfo.setProfilePictureThumbnailId(cursor.getString(cursor
											.getColumnIndex("ProfilePictureThumbnailId")));
							userInfo.setAge(cursor.getInt(cursor
									.getColumnIndex("Age")));
							userInfo.setGender(cursor.getInt(cursor
									.getColumnIndex("Gender")));
							userInfo.setMobile(cursor.getLong(cursor
									.getColumnIndex("Mobile")));
							userInfo.setLocationCode(cursor.getString(cursor
									.getColumnIndex("LocationCode")));
							userInfo.setAlpha(cursor.getString(cursor
									.getColumnIndex("Alpha")));
							userInfo.setUpdateTime(cursor.getString(cursor
									.getColumnIndex("UpdateTime")));

							patient.setPatientId(cursor.getString(cursor
									.getColumnIndex("PatientId")));
							patient.setJsonTags(cursor.getString(cursor
									.getColumnIndex("TagsJSON")));
							patient.setStatus(cursor.getInt(cursor
									.getColumnIndex("Status")));
							return patient;
						}
					}, params);
			logger.debug("getPatientfromDB get "
					+ String.valueOf(patients.size()) + " records");
			if (patients.size() <= 0) {
				return null;
			}
			patient = patients.get(0);

		} catch (Exception ex) {
			patient = null;
			logger.error(ex.toString(), ex);
		}
		return patient;

	}

	/**
	 * 更新Patient的Tag信息
	 */
	public boolean updatePatientJsonTag(long hostUserId, long originalId,
			String jsonTag) {
		// true means only that no exception was thrown. An UPDATE that matches no row, for an
		// unknown patient or another host, still returns true.
		boolean success = true;
		try {
			// 更新
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			String UpdateSql = "UPDATE Patient SET TagsJSON=? WHERE OriginalId=? And HostUserId = ?";
			Object[] params = new Object[] { jsonTag, originalId, hostUserId };
			queryRunner.update(UpdateSql, params);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			success = false;
		}
		return success;
	}

	public boolean updatePatientRelation(long hostUserId, long originalId,
			int relation) {
		// Same success rule as updatePatientJsonTag. The row is matched by OriginalId within the
		// given host.
		boolean success = true;
		try {
			// 更新
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			String UpdateSql = "UPDATE Patient SET Status=? WHERE OriginalId=? And HostUserId = ?";
			Object[] params = new Object[] { relation, originalId, hostUserId };
			queryRunner.update(UpdateSql, params);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			success = false;
		}
		return success;
	}

	/**
	 * 更新病人产品信息
	 * 
	 * @param originalId
	 * @param productName
	 * @param productIconId
	 * @return
	 */
	public boolean updatePatientVip(long originalId, String productName,
			String productIconId) {
		boolean success = true;
		try {
			// 更新
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			// The host comes from the current Doctor instead of a parameter, so only the signed-in
			// doctor's row is touched. If the current user is not a Doctor, the cast throws and
			// false is returned.
			String UpdateSql = "UPDATE Patient SET JoinProductName=?, JoinProductIconId = ? WHERE OriginalId=? And HostUserId = ?";
			Doctor doctor = (Doctor) AppContext.getAppContext()
					.getCurrentUser();
			Object[] params = new Object[] { productName, productIconId,
					originalId, doctor.getUserInfo().getUserId() };
			queryRunner.update(UpdateSql, params);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			success = false;
		}
		return success;
	}

	public boolean updatePatientRelation(long hostUserId, String patientId,
			int relation) {
		boolean success = true;
		try {
			// 更新
			DbQueryRunner queryRunner = DbQueryRunner.getInstance();
			// Overload keyed by the server's PatientId text instead of OriginalId. saveRelation
			// uses this one.
			String UpdateSql = "UPDATE Patient SET Status=? WHERE PatientId=? And HostUserId = ?";
			Object[] params = new Object[] { relation, patientId, hostUserId };
			queryRunner.update(UpdateSql, params);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
			success = false;
		}
		return success;
	}

	/**
	 * 同步获取病人的资料
	 * 
	 * @param context
	 * @param doctorId
	 * @param patientIdOrUserId
	 * @return
	 */
	public Patient getPatientDetailSync(Context context, String doctorId,
			String patientIdOrUserId) {
		try {
			// Blocking detail fetch with no network check. The patient is saved through
			// savePatients2DB, so its row gets a new UpdateTime. Unlike the opt getters,
			// getJSONArray throws when tags is missing, which sends control to the catch before
			// anything is saved and null is returned.
			String url = AppContext.getAppContext().getServiceAddress(
					"health_service");
			url = url + "/v1/doctor/patients/get_info";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			JSONUtils.addJSONParam(jsonObj, "patient_id", patientIdOrUserId);
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);
			if (resultData != null) {
				JSONObject jsonPatient = resultData.getJsonObject();
				if (jsonPatient != null) {
					// A response without a patient object gives null here, so the next call throws
					// and control ends in the catch.
					JSONObject jsonPatientDetail = jsonPatient
							.optJSONObject("patient");
					Patient patient = new Patient();
					patient.setPatientId(jsonPatientDetail
							.optString("patient_id"));
					UserInfo userInfo = patient.getUserInfo();
					userInfo.setUserId(jsonPatientDetail.optLong("original_id"));
					userInfo.setNickName(jsonPatientDetail
							.optString("nick_name"));
					userInfo.setProfilePictureThumbnailId(jsonPatientDetail
							.optString("profile_picture_thumbnail_id"));
					userInfo.setAlpha(jsonPatientDetail.optString("alpha"));
					userInfo.setGender(jsonPatientDetail.optInt("gender"));
					userInfo.setAge(jsonPatientDetail.optInt("age"));
					userInfo.setMobile(jsonPatientDetail.optLong("mobile"));
					userInfo.setLocationCode(jsonPatientDetail
							.optString("location_code"));
					patient.setProfilePicOriginalId(jsonPatientDetail
							.optString("profile_picture_original_id"));
					patient.setJsonTags(jsonPatientDetail.getJSONArray("tags")
							.toString());
					
					ArrayList<Patient> patients = new ArrayList<Patient>();
					patients.add(patient);
					savePatients2DB(patients);

					return patient;
				}
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return null;
	}

	/**
	 * 异步获取病人的资料
	 * 
	 * @param context
	 * @param doctorId
	 * @param patientIdOrUserId
	 * @param dataHandler
	 */
	public void getPatientDetailAsync(Context context, String doctorId,
			String patientIdOrUserId, final DataHandler<Patient> dataHandler) {
		// 判断网络是否可达
		if (!CheckNetUtil.checkNetWork(context)) {
			if (dataHandler != null) {
				dataHandler.onData(10001, "network is unreachable", null);
			}
			return;
		}

		// Parses the same patient fields as getPatientDetailSync plus product_info, saves the row
		// and passes the patient to the handler. Code 1 with null data produces no handler call at
		// all.
		HttpServiceHandler<Patient> httpServiceHandler = new HttpServiceHandler<Patient>(
				dataHandler) {

			@Override
			public void onResponse(int code, String reason, JSONObject msgData) {
				if (code == 1) {
					if (this.getDataHandler() != null && msgData != null) {
						try {
							JSONObject jsonPatientDetail = msgData
									.optJSONObject("patient");
							Patient patient = new Patient();
							patient.setPatientId(jsonPatientDetail
									.optString("patient_id"));
							UserInfo userInfo = patient.getUserInfo();
							userInfo.setUserId(jsonPatientDetail
									.optLong("original_id"));
							userInfo.setNickName(jsonPatientDetail
									.optString("nick_name"));
							userInfo.setProfilePictureThumbnailId(jsonPatientDetail
									.optString("profile_picture_thumbnail_id"));
							userInfo.setAlpha(jsonPatientDetail
									.optString("alpha"));
							userInfo.setGender(jsonPatientDetail
									.optInt("gender"));
							userInfo.setAge(jsonPatientDetail.optInt("age"));
							userInfo.setMobile(jsonPatientDetail
									.optLong("mobile"));
							userInfo.setLocationCode(jsonPatientDetail
									.optString("location_code"));
							patient.setProfilePicOriginalId(jsonPatientDetail
									.optString("profile_picture_original_id"));
							// getJSONArray throws when there is no tags array. Control then lands
							// in the catch below, which reports code 1 with null data.
							patient.setJsonTags(jsonPatientDetail.getJSONArray(
									"tags").toString());
							
							//patient_product_info
							JSONObject jsonProductDetail = jsonPatientDetail.optJSONObject("product_info");
							// Product details are kept only when product_info is present. Its icon
							// id is also copied onto the patient, so savePatients2DB writes it to
							// JoinProductIconId, while the patient's product_name is not set from
							// it.
							if(jsonProductDetail != null){
								ProductInfo productInfo = new ProductInfo();
								productInfo.product_level = jsonProductDetail.optInt("product_level");
								productInfo.product_name = jsonProductDetail.optString("product_name");
								productInfo.period_end_time = jsonProductDetail.optString("period_end_time");
								productInfo.end_time = jsonProductDetail.optString("end_time");
								productInfo.call_duration = jsonProductDetail.optString("call_duration");
								productInfo.product_icon_id = jsonProductDetail.optString("product_icon_id");
								patient.product_icon_id = jsonProductDetail.optString("product_icon_id");
								patient.setProductInfo(productInfo);
							}
							
							ArrayList<Patient> patients = new ArrayList<Patient>();
							patients.add(patient);
							savePatients2DB(patients);

							dataHandler.onData(code, reason, patient);

						} catch (Exception ex) {
							// If the handler's own onData throws in the try above, it is called a
							// second time here with null data.
							if (this.getDataHandler() != null) {
								dataHandler.onData(code, reason, null);
							}
						}
					}

				} else {
					if (this.getDataHandler() != null) {
						dataHandler.onData(code, reason, null);
					}

				}
			}

		};
		String url = AppContext.getAppContext().getServiceAddress(
				"health_service");
		url = url + "/v1/doctor/patients/get_info";
		JSONObject jsonObj = new JSONObject();
		JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
		JSONUtils.addJSONParam(jsonObj, "patient_id", patientIdOrUserId);
		HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
				httpServiceHandler);
	}

	/**
	 * 获取医生信息接口
	 * 
	 */
	public void getDoctorInfo(Context context, String doctorId, String userId, final DataHandler<Doctor> dataHandler) {
		// 判断网络是否可达
		if (!CheckNetUtil.checkNetWork(context)) {
			if (dataHandler != null) {
				dataHandler.onData(10001, "network is unreachable", null);
			}
			return;
		}
		// This endpoint works differently from the rest. The URL comes from ConstUtil.addressV3,
		// the keys are capitalised, and the JSON text is sent as a single form field named ht in a
		// POST through xUtils HttpUtils rather than HttpRequestUtil.
		String url = ConstUtil.addressV3 + "/doctor/getDoctorProfile";
		JSONObject jsonObj = new JSONObject();
		JSONUtils.addJSONParam(jsonObj, "DoctorID", doctorId);
		JSONUtils.addJSONParam(jsonObj, "UserID", userId);
		JSONUtils.addJSONParam(jsonObj, "ApplicationID",
				IConstants.ApplicationID);
		JSONUtils.addJSONParam(jsonObj, "DeviceID", IConstants.DeviceID);

		RequestParams params = new RequestParams();
		params.addBodyParameter("ht", jsonObj.toString());

		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, url, params,
				new RequestCallBack<Object>() {

					@Override
					public void onSuccess(ResponseInfo<Object> responseInfo) {
						try {
							JSONObject jsonObject = new JSONObject(
									(String) responseInfo.result);
							// A missing Result object makes the next line throw. A missing
							// DetailInfo makes parseDoctorDetail return null. In both cases the
							// handler is not called.
							JSONObject jsonResult = jsonObject
									.optJSONObject("Result");
							Doctor doctor = parseDoctorDetail(jsonResult
									.optJSONObject("DetailInfo"));
							if (doctor != null)
								dataHandler.onData(1, "", doctor);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						logger.debug("返回异常");
						if (dataHandler != null) {
							dataHandler.onData(10001, "network is unreachable", null);
						}
					}
				});
	}

	/**
	 * Maps the capitalised profile keys into a Doctor, then builds a new UserInfo from the
	 * Doctor's own getters and replaces the UserInfo it started with. Null input gives null.
	 */
	private Doctor parseDoctorDetail(JSONObject jsonDoctorDetail) {
		if (jsonDoctorDetail == null) {
			return null;
		}
		UserInfo userInfo = new UserInfo();
		Doctor doctor = new Doctor();
		doctor.setAreaID(jsonDoctorDetail.optString("AreaName"));
		doctor.setDoctorId(jsonDoctorDetail.optString("DoctorID"));
		doctor.setDoctorName(jsonDoctorDetail.optString("DoctorName"));
		doctor.setGender(jsonDoctorDetail.optString("Gender"));
		doctor.setJobTitle(jsonDoctorDetail.optString("JobTitle"));// 职称
		doctor.setMedicalJobTitle(jsonDoctorDetail
				.optString("MedicalJobTitle"));// 医生级别
		doctor.setTeachingTitle(jsonDoctorDetail.optString("TeachJobTitle"));// 科内职称
		doctor.setEducation(jsonDoctorDetail.optString("Education"));// 教育背景
		doctor.setDepartment(jsonDoctorDetail.optString("Department"));// 科室
		doctor.setHospitalId(jsonDoctorDetail.optInt("HospitalID"));// 医院id
		doctor.setHospitalName(jsonDoctorDetail.optString("HospitalName"));// 医院名
		doctor.setDepartmentId(jsonDoctorDetail.optInt("DepartmentID"));// 科室id
		doctor.setDepartmentName(jsonDoctorDetail.optString("DepartmentName"));// 科室名
		doctor.setTotalPatient(jsonDoctorDetail.optInt("TotalPatient"));
		doctor.setSkill(jsonDoctorDetail.optString("Skill"));// 专长
		doctor.setResume(jsonDoctorDetail.optString("Resume"));
		doctor.setAvatar(jsonDoctorDetail.optString("Avatar"));

		doctor.setTotalPatient(jsonDoctorDetail.optInt("TotalPatient"));
		doctor.setRelationStatus(jsonDoctorDetail.optString("RelationStatus"));
		doctor.setUserRelationStatus(jsonDoctorDetail
				.optString("UserRelationStatus"));
		doctor.setDoctorRelationStatus(jsonDoctorDetail
				.optString("DoctorRelationStatus"));

		// DoctorID has to be decimal text, because Long.valueOf throws NumberFormatException
		// otherwise. That exception is not caught in this method and ends up in the catch in
		// getDoctorInfo's onSuccess.
		userInfo.setUserId(Long.valueOf(doctor.getDoctorId()));
		userInfo.setNickName(doctor.getDoctorName());
		userInfo.setGender(doctor.getGender());
		// MobilePhone is not read from the JSON in this method, so its value comes from the
		// Doctor's own state. When it is null, the fallback text parses to 0.
		userInfo.setMobile(Long.valueOf(doctor.getMobilePhone() == null ? "00000"
				: doctor.getMobilePhone()));
		userInfo.setAge(doctor.getAge());
		userInfo.setProfilePictureThumbnailId(doctor.getUniqueID());
		userInfo.setLocationCode(doctor.getLocation());
		// Alpha is the first character of PinYinUtil.getAleph applied to the name. It is left
		// unset when the name is empty.
		if (!doctor.getDoctorName().isEmpty()) {
			userInfo.setAlpha(PinYinUtil.getAleph(doctor.getDoctorName())
					.substring(0, 1));
		}
		doctor.setUserInfo(userInfo);

		// Each Tags entry is cast to String and wrapped in a Tag. If reading one index raises
		// JSONException, the stack trace is printed and an empty Tag is still added.
		JSONArray jsonTags = jsonDoctorDetail.optJSONArray("Tags");
		if (jsonTags != null) {
			List<Tag> tags = new ArrayList<Tag>();
			for (int i = 0; i < jsonTags.length(); i++) {
				Tag tag = new Tag();
				try {
					tag.setTagText((String) jsonTags.get(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tags.add(tag);
			}
			doctor.setTags(tags);
		}

		jsonDoctorDetail.optJSONArray("Service");
		return doctor;
	}

	/**
	 * Maps the lower-case profile keys into a Doctor, including rating data; this is the form
	 * getDoctorFromCache reads back. Unlike parseDoctorDetail, it fills the Doctor's existing
	 * UserInfo and hands tag parsing to TagManager as raw array text.
	 */
	private Doctor parseDoctorInfo(JSONObject jsonDoctorDetail) {
		Doctor doctor = new Doctor();
		doctor.setDoctorId(jsonDoctorDetail.optString("doctor_id"));
		doctor.setProfilePicOriginalId(jsonDoctorDetail
				.optString("profile_picture_original_id"));
		doctor.setHospitalId(jsonDoctorDetail.optInt("hospital_id"));
		doctor.setHospitalName(jsonDoctorDetail.optString("hospital_name"));
		doctor.setDepartmentId(jsonDoctorDetail.optInt("department_id"));
		doctor.setDepartmentName(jsonDoctorDetail.optString("department_name"));
		doctor.setJobTitle(jsonDoctorDetail.optString("job_title"));
		doctor.setTeachingTitle(jsonDoctorDetail.optString("teaching_title"));
		doctor.setExperience(jsonDoctorDetail.optString("experience"));
		doctor.setTotalPatient(jsonDoctorDetail.optInt("total_patient"));
		if (jsonDoctorDetail.optString("enable_call_me").equals("true")) {
			
			doctor.setEnableCallMe(true);
		}
		else{
			doctor.setEnableCallMe(false);
		}

		UserInfo userInfo = doctor.getUserInfo();
		userInfo.setUserId(jsonDoctorDetail.optLong("original_id"));
		userInfo.setNickName(jsonDoctorDetail.optString("nick_name"));
		userInfo.setProfilePictureThumbnailId(jsonDoctorDetail
				.optString("profile_picture_thumbnail_id"));
		userInfo.setGender(jsonDoctorDetail.optInt("gender"));
		userInfo.setAge(jsonDoctorDetail.optInt("age"));
		userInfo.setMobile(jsonDoctorDetail.optLong("mobile"));
		userInfo.setLocationCode(jsonDoctorDetail.optString("location_code"));
		userInfo.setAlpha(jsonDoctorDetail.optString("alpha"));

		JSONArray jsonTags = jsonDoctorDetail.optJSONArray("tags");
		if (jsonTags != null) {
			List<Tag> tags = TagManager.getInstance().parseJsonTags(
					jsonTags.toString());
			doctor.setTags(tags);
		}
		// open_service uses the same text comparison, so a missing key leaves VIP off.
		doctor.setOpenVip(jsonDoctorDetail.optString("open_service").equals(
				"true"));

		// 医生的评价信息
		JSONObject msgRattingInfo = jsonDoctorDetail.optJSONObject("ratting_info");
		// first_ratting is read from the doctor object itself, not from inside ratting_info, but
		// only when ratting_info is present. Without ratting_info, no grade, count or first rating
		// is set.
		if(msgRattingInfo != null){
			doctor.setComposite_grade(msgRattingInfo.optString("composite_grade"));
			doctor.setGrade_number(msgRattingInfo.optString("number"));
			//RattingDetail
			JSONObject firstRattingInfo = jsonDoctorDetail.optJSONObject("first_ratting");
			if(firstRattingInfo != null){
				FirstRatting firstRatting = new FirstRatting();
				firstRatting.setUser_name(firstRattingInfo.optString("user_name"));
				firstRatting.setText(firstRattingInfo.optString("text"));
				firstRatting.setRatting_value(firstRattingInfo.optString("ratting_value"));
				firstRatting.setCreated_time(firstRattingInfo.optString("created_time"));
				firstRatting.setExtra_info(firstRattingInfo.optString("extra_info"));
				doctor.setFirstRatting(firstRatting);
			}
		}
		
		return doctor;
	}

	/**
	 * Stores the raw profile JSON under the current user's key, in the form parseDoctorInfo
	 * expects when getDoctorFromCache reads it back.
	 */
	private void saveDoctorInfo2Cache(JSONObject msgData) {
		// 生成key
		String key = getKey(AppContext.getAppContext().getCurrentUser()
				.getUserInfo().getUserId());
		key += "_doctorInfo";
		SharedPreferencesUtils.saveString(AppContext.getAppContext(), key,
				msgData.toString());
	}

	/**
	 * Rebuilds the cached profile for the current user and merges it into the in-memory current
	 * Doctor. When nothing is cached, the default text is not a JSON object, so the constructor
	 * throws and null is returned.
	 */
	public Doctor getDoctorFromCache() {
		// 生成key
		String key = getKey(AppContext.getAppContext().getCurrentUser()
				.getUserInfo().getUserId());
		key += "_doctorInfo";
		String value = SharedPreferencesUtils.getString(AppContext
				.getAppContext(), key, "");
		JSONObject msgData;
		try {
			msgData = new JSONObject(value);
			if (msgData != null) {
				Doctor doctor = parseDoctorInfo(msgData);
				// copy2ContextUser changes only the fields it copies. Tokens and any other fields
				// of the current user stay as they were.
				copy2ContextUser(doctor);
				return doctor;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 出院
	 * 
	 * @param context
	 * @param doctorId
	 * @param patientId
	 * @param dataHandler
	 */
	public void release(Context context, String doctorId,
			String patientId, DataHandler dataHandler) {
		// Posts doctor_id and patient_id to the release endpoint. This method and the three
		// request methods after it share one handler shape: code 1 forwards the response data, any
		// other code or an error forwards null, and a failed network check gives 10001 without
		// sending anything.
		try {
			// 判断网络是否可达
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(10001, "network is unreachable", null);
				}
				return;
			}
			HttpServiceHandler httpServiceHandler = new HttpServiceHandler(
					dataHandler) {
				@Override
				public void onResponse(int code, String reason,
						JSONObject msgData) {
					if (code == 1) {
						try {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						} catch (Exception ex) {
							logger.error(ex.toString(), ex);
						}
					} else {
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}

					}
				}

				@Override
				public void onError(int code, String reason, Throwable ex) {
					super.onError(code, reason, ex);
					logger.error("code=" + String.valueOf(code) + ",resson="
							+ reason);
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, null);
					}
				}
			};
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/patients/release";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);

			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	public void enableCallMe(Context context, String doctorId,
			boolean enableCallMe, DataHandler dataHandler) {
		try {
			// 判断网络是否可达
			if (!CheckNetUtil.checkNetWork(context)) {
				if(dataHandler != null) {
					dataHandler.onData(10001, "network is unreachable", null);
				}
				return;
			}

			HttpServiceHandler httpServiceHandler = new HttpServiceHandler(
					dataHandler) {
				@Override
				public void onResponse(int code, String reason,
						JSONObject msgData) {
					if (code == 1) {
						try {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						} catch (Exception ex) {
							logger.error(ex.toString(), ex);
						}
					} else {
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}

					}
				}

				@Override
				public void onError(int code, String reason, Throwable ex) {
					super.onError(code, reason, ex);
					logger.error("code=" + String.valueOf(code) + ",resson="
							+ reason);
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, null);
					}
				}
			};
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/enable_call_me";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			// The flag is sent as the text true or false, which matches how enable_call_me is read
			// back in parseJsonDoctor and parseDoctorInfo.
			if (enableCallMe) {
				JSONUtils.addJSONParam(jsonObj, "enable_call_me", "true");
			} else {
				JSONUtils.addJSONParam(jsonObj, "enable_call_me", "false");
			}
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * Sends the given object id as the doctor's new profile picture. The local Doctor is not
	 * updated in this method.
	 */
	public void updateDoctorHeader(Context context, String doctorId,
			String objectId, DataHandler dataHandler) {
		try {
			// 判断网络是否可达
			if (!CheckNetUtil.checkNetWork(context)) {
				if(dataHandler != null) {
					dataHandler.onData(10001, "network is unreachable", null);
				}
				return;
			}

			HttpServiceHandler httpServiceHandler = new HttpServiceHandler(
					dataHandler) {
				@Override
				public void onResponse(int code, String reason,
						JSONObject msgData) {
					if (code == 1) {
						try {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						} catch (Exception ex) {
							logger.error(ex.toString(), ex);
						}
					} else {
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}

					}
				}

				@Override
				public void onError(int code, String reason, Throwable ex) {
					super.onError(code, reason, ex);
					logger.error("code=" + String.valueOf(code) + ",resson="
							+ reason);
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, null);
					}
				}
			};
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/profile/picture/update";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			JSONUtils.addJSONParam(jsonObj, "object_id", objectId);
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * Only the fields listed below are sent. The passed Doctor is only read, and AppContext's
	 * current user is left unchanged.
	 */
	public void updateDoctorInfo(Context context, Doctor doctor,
			DataHandler dataHandler) {
		try {
			// 判断网络是否可达
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(10001, "network is unreachable", null);
				}
				return;
			}

			HttpServiceHandler httpServiceHandler = new HttpServiceHandler(
					dataHandler) {
				@Override
				public void onResponse(int code, String reason,
						JSONObject msgData) {
					if (code == 1) {
						try {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						} catch (Exception ex) {
							logger.error(ex.toString(), ex);
						}
					} else {
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}

					}
				}

				@Override
				public void onError(int code, String reason, Throwable ex) {
					super.onError(code, reason, ex);
					logger.error("code=" + String.valueOf(code) + ",resson="
							+ reason);
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, null);
					}
				}
			};
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/update_info";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctor.getDoctorId());
			JSONUtils.addJSONParam(jsonObj, "nick_name", doctor.getUserInfo()
					.getNickName());
			JSONUtils.addJSONParam(jsonObj, "hospital_id",
					doctor.getHospitalId());
			JSONUtils.addJSONParam(jsonObj, "department_id",
					doctor.getDepartmentId());
			JSONUtils.addJSONParam(jsonObj, "job_title", doctor.getJobTitle());
			JSONUtils.addJSONParam(jsonObj, "teaching_title",
					doctor.getTeachingTitle());
			JSONUtils
					.addJSONParam(jsonObj, "experience", doctor.getExperience());
			JSONUtils.addJSONParam(jsonObj, "location_code", doctor
					.getUserInfo().getLocationCode());
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * Blocking poll of the doctor's pending counts that returns nothing. A positive relation count
	 * starts getNewRelations and a positive new_vip_count starts handleNewVipPatients, each on its
	 * own AsyncTask, so this method can return before their work is done. A failed network check
	 * or missing data ends it without any report.
	 */
	public void getCounts(Context context, String doctorId) {
		if (!CheckNetUtil.checkNetWork(context)) {
			return;
		}
		try {
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/counts";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);
			if (resultData != null) {
				JSONObject msgData = resultData.getJsonObject();
				if (msgData != null) {
					Counts counts = new Counts();
					counts.setNewInvitedPatientCount(msgData
							.optInt("new_invited_patient_count"));
					counts.setNewRelationCount(msgData
							.optInt("new_relation_count"));
					counts.setNewRecommendationCount(msgData
							.optInt("new_recommendation_count"));
					if (counts.getNewRelationCount() > 0) {
						getNewRelations(context, doctorId);
					}
					if (counts.getNewRecommendationCount() > 0) {
					}
					// new_vip_count is read straight from the response instead of being stored in
					// Counts.
					if (msgData.optInt("new_vip_count") > 0) {
						handleNewVipPatients(context, doctorId);
					}
					if (counts.getNewInvitedPatientCount() > 0) {
					}
				}
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * 获取新更新新关系
	 * 
	 * @param context
	 * @param doctorId
	 */
	private void getNewRelations(final Context context, final String doctorId) {
		// The background step fetches the relation history, which also writes the status changes
		// to the database. It then tells the server the relations were read up to the first
		// entry's change time. Message 602 is sent to the count handler only if that call
		// succeeds.
		new AsyncTask<Object, Void, Void>() {
			@Override
			protected Void doInBackground(Object... params) {
				// The arguments come through execute and shadow the outer method's final
				// parameters. If either is null, the work is skipped.
				Context context = (Context) params[0];
				String doctorId = (String) params[1];
				if (context != null && doctorId != null) {
					List<Relation> relations = DoctorManager.this
							.getRelationChangeHistory(context, doctorId);
					if (relations != null && relations.size() > 0) {
						// Index 0 supplies the read time, so the order of the server's list
						// decides which time is acknowledged.
						boolean isSuccess = updateReadRelationTime(context,
								doctorId, relations.get(0)
										.getRelationChangeTime());
						if (isSuccess) {
							Message msg = new Message();
							msg.what = 602;
							if (AppContext.getAppContext()
									.getNewCountDoctorHandle() != null)
								AppContext.getAppContext()
										.getNewCountDoctorHandle()
										.sendMessage(msg);
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void object) {
				super.onPostExecute(object);
			}
		}.execute(context, doctorId);
	}

	/**
	 * 开通新VIP
	 * 
	 * @param context
	 * @param doctorId
	 */
	private void handleNewVipPatients(final Context context, final String doctorId) {
		// Fetches new VIP patients in doInBackground, then in onPostExecute, on the main thread,
		// updates their product columns and notifies the UI handlers.
		new AsyncTask<Object, Void, List<VipPatient.NewVipPatient>>() {
			@Override
			protected List<VipPatient.NewVipPatient> doInBackground(
					Object... params) {
				Context context = (Context) params[0];
				String doctorId = (String) params[1];
				if (context != null && doctorId != null) {
					return DoctorManager.this
							.getNewVipPatients(context, doctorId);
				} else {
					return null;
				}
			}

			@Override
			protected void onPostExecute(
					List<VipPatient.NewVipPatient> newVipPatients) {
				if (newVipPatients != null && newVipPatients.size() > 0) {
					// 更新病人的新产品并通知界面
					AppContext appContext = AppContext.getAppContext();
					for (VipPatient.NewVipPatient item : newVipPatients) {
						// An item without a patient, product name or icon id ends the loop, so
						// every item after it is skipped too.
						if (item.patient == null || item.product_name == null
								|| item.product_icon_id == null) {
							break;
						}
						// The showing flag is set before the first update, so the next item finds
						// it set and the loop stops. At most one item is applied per call, and
						// none when the flag was already set.
						if (appContext.isShowingRecommendNotificationUI()) {
							break;
						}
						appContext.setShowingRecommendNotificationUI(true);
						// Only the product columns change, keyed by the patient's original_id
						// under the current doctor.
						updatePatientVip(item.patient.original_id,
								item.product_name, item.product_icon_id);
						Message msg = new Message();
						// Message 606 goes to both handlers when both are present, each in its own
						// copy: a message can be queued only once.
						msg.what = 606;
						if (AppContext.getAppContext().getNewCountDoctorHandle() != null)
							AppContext.getAppContext()
									.getNewCountDoctorHandle().sendMessage(Message.obtain(msg));
						if (AppContext.getAppContext().getNewNoticeHandler() != null)
							AppContext.getAppContext().getNewNoticeHandler()
									.sendMessage(msg);						
					}
				}

			}
		}.execute(context, doctorId);
	}

	/**
	 * Blocking fetch mapped into VipPatient with JSONUtils.json2Bean. Null is returned for no
	 * network, no data, an empty list or an error, so callers cannot tell these cases apart.
	 */
	public List<VipPatient.NewVipPatient> getNewVipPatients(Context context,
			String doctorId) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				return null;
			}
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/new_vip_patients/list";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);
			if (resultData != null) {
				JSONObject msgData = resultData.getJsonObject();
				VipPatient vipPatient = JSONUtils.json2Bean(
						msgData.toString(), VipPatient.class);
				List<VipPatient.NewVipPatient> new_vip_patients = vipPatient.new_vip_patients;
				if (new_vip_patients != null && new_vip_patients.size() > 0) {
					return new_vip_patients;
				}
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return null;
	}

	/**
	 * Blocking fetch of relation changes. A non-empty result is applied to the database through
	 * saveRelation before it is returned, so the caller receives changes that are already stored.
	 */
	public List<Relation> getRelationChangeHistory(Context context,
			String doctorId) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				return null;
			}

			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/relation_change_history";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);
			if (resultData != null) {
				JSONObject msgData = resultData.getJsonObject();
				List<Relation> relations = parseJsonRelationChangeHistory(msgData);
				if (relations != null && relations.size() > 0) {
					saveRelation(relations);
					return relations;
				}
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return null;
	}

	/**
	 * 与用户的关系有所改变，更新关系
	 * 
	 * @param relations
	 */
	private void saveRelation(List<Relation> relations) {
		if (relations == null) {
			return;
		}
		// Changes are applied from the last entry to the first, so for a patient listed twice, the
		// entry nearer the front runs last. With a type 2 entry at index 0 and a type 1 entry at
		// index 3, the type 2 change runs last and leaves Status 3.
		for (int i = relations.size() - 1; i >= 0; i--) {
			Relation relation = relations.get(i);
			// change_type 2 sets Status 3 for the matching PatientId under the current doctor.
			// change_type 1 sets Status 1, then asks ChatDAO for the chat session of the pair and
			// saves the patient's full row. Any other type is ignored.
			if (relation.getChangeType() == 2) {
				updatePatientRelation(AppContext.getAppContext()
						.getCurrentUser().getUserInfo().getUserId(), relation
						.getPatientId(), 3);
			} else if (relation.getChangeType() == 1) {
				updatePatientRelation(AppContext.getAppContext()
						.getCurrentUser().getUserInfo().getUserId(), relation
						.getPatientId(), 1);
				long doctorId = AppContext.getAppContext().getCurrentUser()
						.getUserInfo().getUserId();
				long patientId = relation.getPatient().getUserInfo()
						.getUserId();
				ChatDAO.getInstance().getChatSession(doctorId, patientId);
				savePatient2DB(relation.getPatient());
			}

		}
	}

	/**
	 * Parses relation_historys into Relation objects in server order. Only change_type 1 entries
	 * carry a Patient, and that patient's created relation time is the change time. Null is
	 * returned for a missing or empty array or any error, which also drops entries already parsed.
	 */
	private List<Relation> parseJsonRelationChangeHistory(JSONObject msgData) {
		List<Relation> datas = null;
		try {
			JSONArray jsonRelations = msgData.optJSONArray("relation_historys");
			if (jsonRelations == null) {
				return null;
			}
			if (jsonRelations.length() == 0) {
				return null;
			}
			datas = new ArrayList<Relation>();
			for (int i = 0; i < jsonRelations.length(); i++) {
				JSONObject jsonRelation = jsonRelations.optJSONObject(i);
				Relation relation = new Relation();
				relation.setChangeType(jsonRelation.optInt("change_type"));
				relation.setPatientId(jsonRelation.optString("patient_id"));
				String relation_change_time = jsonRelation
						.optString("relation_change_time");
				// An empty relation_change_time leaves the change time unset instead of passing
				// empty text to TimeUtil.
				if (!relation_change_time.equals("")) {
					relation.setRelationChangeTime(TimeUtil
							.getUtcDateTime(relation_change_time));
				}
				if (relation.getChangeType() == 1) {
					JSONObject jsonPatient = jsonRelation
							.optJSONObject("patient");
					if (jsonPatient != null) {
						Patient patient = new Patient();
						patient.setPatientId(jsonPatient.optString("patient_id"));
						patient.setCreatedRelationTime(relation
								.getRelationChangeTime());

						UserInfo userInfo = patient.getUserInfo();
						userInfo.setUserId(jsonPatient.optLong("original_id"));
						userInfo.setNickName(jsonPatient.optString("nick_name"));

						userInfo.setProfilePictureThumbnailId(jsonPatient
								.optString("profile_picture_thumbnail_id"));
						userInfo.setGender(jsonPatient.optInt("gender"));
						userInfo.setAge(jsonPatient.optInt("age"));
						userInfo.setLocationCode(jsonPatient
								.optString("location_code"));
						userInfo.setAlpha(jsonPatient.optString("alpha"));
						userInfo.setMobile(jsonPatient.optLong("mobile"));
						patient.setProfilePicOriginalId(jsonPatient
								.optString("profile_picture_original_id"));

						relation.setPatient(patient);
					}
				}

				datas.add(relation);
			}

		} catch (Exception ex) {
			datas = null;
			logger.error(ex.toString(), ex);
		}
		return datas;
	}

	/**
	 * Tells the server the doctor has read relations up to the given time, formatted as UTC text
	 * by TimeUtil. Returns true only when the response code is 1; no network, a null result or any
	 * exception gives false.
	 */
	public boolean updateReadRelationTime(Context context, String doctorId,
			java.util.Date lastInvitedTime) {
		boolean isSuccess = false;
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				return false;
			}
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/update_read_relation_time";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			JSONUtils.addJSONParam(jsonObj, "read_relation_time",
					TimeUtil.formatToUtcDateTime(lastInvitedTime));
			ResultData resultData = HttpRequestUtil.sendRequestSync(url,
					jsonObj, context);
			if (resultData.getCode() == 1) {
				isSuccess = true;
			}
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
		return isSuccess;
	}

	/**
	 * 开通vip服务
	 * 
	 * @param context
	 * @param dataHandler
	 */
	public void openVip(Context context, DataHandler<JSONObject> dataHandler) {

		try {
			// Asks the server to open VIP service for the current Doctor, with no network check.
			// Unlike the other handlers in this class, a failure code still passes on whatever
			// data the server sent; only onError gives null.
			HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(dataHandler){

				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					if(code==1) {
						try {
							if(getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						}
						catch(Exception ex) {
							logger.error(ex.toString(), ex);
						}
					}
					else {
						if(getDataHandler() != null) {
							getDataHandler().onData(code, reason, msgData);
						}
					}
				}
				
			     @Override  
				    public void onError(int code, String reason, Throwable ex) {  
			         super.onError(code, reason, ex);
			         logger.error("code=" + String.valueOf(code) +",resson="+reason);
			         if(getDataHandler() != null) {
				    	getDataHandler().onData(code, reason, null);
				     }
			     }  				
			};
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/vip_serivce/open";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(
					jsonObj,
					"doctor_id",
					((Doctor) AppContext.getAppContext().getCurrentUser())
							.getDoctorId());
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}

	/**
	 * 取VIP数据详单
	 * 
	 * @param context
	 * @param dataHandler
	 */
	public void getVipDetail(Context context, DataHandler<VipResponse> dataHandler) {
		
		try {
			// Fetches the VIP details for the current Doctor and maps code 1 data into VipResponse
			// with JSONUtils.json2Bean. Code 1 with null data gives no callback, and a mapping
			// exception is only logged, so in both cases the handler is not called.
			HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler){

				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					if(code==1) {
						try {
							if(getDataHandler() != null && msgData != null) {
								VipResponse vipResponse = JSONUtils.json2Bean(msgData.toString(), VipResponse.class);
								getDataHandler().onData(code, reason, vipResponse);
							}
						}
						catch(Exception ex) {
							logger.error(ex.toString(), ex);
						}
					}
					else {
						// A failure code comes with no data.
						if(getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				}
				
			     @Override  
				    public void onError(int code, String reason, Throwable ex) {  
			         super.onError(code, reason, ex);
			         logger.error("code=" + String.valueOf(code) +",resson="+reason);
			         if(getDataHandler() != null) {
				    	getDataHandler().onData(code, reason, null);
				     }
			     }  				
			};
			String urlService = AppContext.getAppContext().getServiceAddress("health_service");
			String url = urlService + "/v1/doctor/vip_service/detail";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(
					jsonObj,
					"doctor_id",
					((Doctor) AppContext.getAppContext().getCurrentUser())
							.getDoctorId());
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context,
					httpServiceHandler);
		} catch (Exception ex) {
			logger.error(ex.toString(), ex);
		}
	}
	
	/**
	 * Rebuilds the AppContext patient map from the database, keyed by user id and limited to the
	 * current user's Status 2 or 3 rows, and returns the rows it read. When the query gives null,
	 * for no rows or an error, the previous map is left in AppContext.
	 */
	public List<Patient> loadAndCachePatients() {
		HashMap<Long,Patient> cachePatientsMap = new HashMap<Long,Patient>();
		List<Patient> tempPatients = DoctorManager.getInstance().getPatientListfromDB(AppContext.getAppContext().getCurrentUser().getUserInfo().getUserId());
		if(tempPatients!=null) {
			for(Patient item:tempPatients) {
				// The map is fully built before setCachePatientsMap installs it. When two rows
				// share a user id, the one later in Alpha order replaces the earlier one.
				cachePatientsMap.put(item.getUserInfo().getUserId(), item);
			}
			AppContext.getAppContext().setCachePatientsMap(cachePatientsMap);
		}
		return tempPatients;
	}
}
