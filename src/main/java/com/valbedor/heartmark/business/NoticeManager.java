/*
 * Wraps the health service's notice endpoints for doctors and patients behind one lazily created
 * singleton. Doctor calls check connectivity, post a JSON request asynchronously and turn the
 * reply into a callback on the caller's DataHandler. In those callbacks code 1 means success and
 * 10001 means no network. Patient notices are fetched synchronously inside a background task,
 * which then marks them read and reports the outcome as a Handler message. Both notice lists cache
 * the raw reply JSON in shared preferences under one per-user key, and the patient cache reader
 * parses it back later.
 */
package com.valbedor.heartmark.business;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.welsanex.library.R;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.util.HttpRequestUtil;

import common.db.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.Doctor;
import model.Notice;
import model.NoticeReceiver;
import model.Patient;
import model.ResultData;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CheckNetUtil;
import util.JSONUtils;
import util.SharedPreferencesUtils;
import util.TimeUtil;

public class NoticeManager {
	private static Logger logger = LoggerFactory.getLogger(NoticeManager.class);
	/**
	 * Static, so one value is shared by every reference; the instance setter below writes this
	 * static field, and a successful doctor list fetch resets it to the empty string.
	 */
	private static String lastContent = "";
	/**
	 * Set only by getNewNoticePatient, when the cursor 0 page is fetched and its read time is
	 * updated; stays null until then.
	 */
	private Notice firstNotice;

	/**
	 * Private so getInstance is the only way to obtain the object.
	 */
	private NoticeManager() {
	}

	public void setFirstNotice(Notice firstNotice) {
		this.firstNotice = firstNotice;
	}

	public Notice getFirstNotice() {
		return firstNotice;
	}

	public String getLastContent() {
		return lastContent;
	}

	public void setLastContent(String lastContent) {
		NoticeManager.lastContent = lastContent;
	}

	public static NoticeManager getInstance() {
		return NoticeManagerHolder.manager;
	}

	/**
	 * Holder idiom: manager is built when this class is first loaded, which happens on the first
	 * getInstance call, and class initialization makes that creation happen once even across
	 * threads.
	 */
	static class NoticeManagerHolder {
		static NoticeManager manager = new NoticeManager();
	}

	/**
	 * Asks the service for a doctor's notice list and answers through dataHandler on the network
	 * callback. Without connectivity it answers right away with code 10001 and the localized
	 * unreachable text, and sends nothing.
	 */
	public void getNoticesDoctor(final Context context, String doctorId,
			DataHandler<List<Notice>> dataHandler) {

		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler
							.onData(
									10001,
									context.getString(R.string.network_is_unreachable),
									null);
				}
			} else {
				HttpServiceHandler<List<Notice>> httpServiceHandler = new HttpServiceHandler<List<Notice>>(
						dataHandler) {
					@Override
					public void onResponse(int code, String reason,
							JSONObject msgData) {
						// On code 1 the list is parsed, the raw reply is cached and lastContent is
						// cleared before the handler is called. The parser gives null instead of
						// an empty list when the reply has no notices, and an exception on this
						// path is only logged, so the handler then gets no callback.
						if (code == 1) {
							try {
								List<Notice> notices = parseJsonNoticesDoctor(msgData);
								saveNotices2CacheDoctor(context, msgData);
								NoticeManager.lastContent = "";
								dataHandler.onData(code, reason, notices);
							} catch (Exception e) {
								logger.error(e.toString()
										+ " parse notice json failed");
							}

						} else {
							// error
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, null);
							}
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						// The base class handles the error first; then the code is logged and
						// forwarded with null data, the same shape as a non-success reply.
						super.onError(code, reason, e);
						logger.error("code=" + String.valueOf(code) + ",resson="
								+ reason);
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/notices/list";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
				HttpRequestUtil.sendRequestAsync(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			// Failures while building or sending the request are only logged; the handler is not
			// called in that case.
			logger.error(e.toString(), e);
		}
	}

	/**
	 * 异步获取消息收到列表
	 * 
	 * @param context
	 * @param doctorId
	 * @param receiveId
	 *            通知接收者编号
	 * @param dataHandler
	 */
	public void getNoticesReceivers(final Context context, String doctorId,
			long receiveId, DataHandler<List<String>> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler
							.onData(
									10001,
									context.getString(R.string.network_is_unreachable),
									null);
				}
			} else {
				HttpServiceHandler<List<String>> httpServiceHandler = new HttpServiceHandler<List<String>>(
						dataHandler) {
					@Override
					public void onResponse(int code, String reason,
							JSONObject msgData) {
						// Each element of receiver_names is turned into a string with toString. A
						// missing or empty array yields an empty list, not null, so the handler
						// can tell it apart from failure.
						if (code == 1) {
							try {
								List<String> receiveNames = new ArrayList<String>();
								JSONArray msgNames = msgData
										.optJSONArray("receiver_names");
								if (null != msgNames && msgNames.length() > 0) {
									for (int i = 0; i < msgNames.length(); i++) {
										String receiveName = msgNames.get(i)
												.toString();
										receiveNames.add(receiveName);
									}
								}

								dataHandler.onData(code, reason, receiveNames);
							} catch (Exception e) {
								logger.error(e.toString()
										+ " parse notice json failed");
							}

						} else {
							// error
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, null);
							}
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + String.valueOf(code) + ",resson="
								+ reason);
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/notices/receivers/list";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
				// The receiver id is sent as a decimal string, for example 7 becomes "7".
				JSONUtils.addJSONParam(jsonObj, "notice_receiver_id",
						String.valueOf(receiveId));
				HttpRequestUtil.sendRequestAsync(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Sends a notice to the doctor's patients and reports those it could not reach: the handler
	 * gets null data when no failures are listed, and a list of Patient objects otherwise.
	 */
	public void addNoticeDoctor(final Context context, String doctorId,
			String content, boolean isAll,List<NoticeReceiver> receivers,
			DataHandler<List<Patient>> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler
							.onData(
									10001,
									context.getString(R.string.network_is_unreachable),
									null);
				}
			} else {
				HttpServiceHandler<List<Patient>> httpServiceHandler = new HttpServiceHandler<List<Patient>>(
						dataHandler) {
					@Override
					public void onResponse(int code, String reason,
							JSONObject msgData) {
						if (code == 1) {
							if (getDataHandler() != null) {
								JSONArray jsonArray;
								try {
									// getJSONArray throws when sent_fail_patients is absent; the
									// catch below then reports code 1 with null, the same as an
									// empty array.
									jsonArray = msgData.getJSONArray("sent_fail_patients");
									if(jsonArray==null || jsonArray.length()==0){
										getDataHandler().onData(code, reason, null);
									}else{
										ArrayList<Patient> patients = new ArrayList<Patient>();
										for(int i=0;i<jsonArray.length();i++){
											Patient patient = new Patient();
											JSONObject jsonObject = (JSONObject) jsonArray.get(i);
											patient.setPatientId(jsonObject.optString("patient_id"));
											// original_id becomes the user id and nick_name the
											// display name; patient_id is kept as a string.
											patient.getUserInfo().setUserId(jsonObject.optLong("original_id"));
											patient.getUserInfo().setNickName(jsonObject.optString("nick_name"));
											patients.add(patient);
										}
										getDataHandler().onData(code, reason, patients);
									}
								} catch (Exception e) {
									logger.error(e.getMessage() ,e);
									getDataHandler().onData(code, reason, null);
								}

							}
						} else {
							// error
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, null);
							}
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + String.valueOf(code) + ",resson="
								+ reason);
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/notices/send";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
				JSONUtils.addJSONParam(jsonObj, "content", content);
				// is_all travels as the text "true" or "false", not a JSON boolean, matching how
				// parseJsonNoticesDoctor compares it.
				if(isAll){
					JSONUtils.addJSONParam(jsonObj, "is_all", "true");
				}else{
					JSONUtils.addJSONParam(jsonObj, "is_all", "false");
				}
				// The receivers key is sent only for a non-empty list; null and empty lists both
				// omit it. Each entry carries type, receiver_id and receiver_name.
				if(receivers!=null && receivers.size()>0){
					JSONArray jsonArray = new JSONArray();
					JSONUtils.addJSONParam(jsonObj, "receivers", jsonArray);
					for(int i = 0;i<receivers.size();i++){
						JSONObject jsonReceive = new JSONObject();
						jsonReceive.put("type", receivers.get(i).getType());
						jsonReceive.put("receiver_id", receivers.get(i).getReceiveId());
						jsonReceive.put("receiver_name", receivers.get(i).getReceiveName());
						jsonArray.put(jsonReceive);
					}
				}
				HttpRequestUtil.sendRequestAsync(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Simpler overload that posts only doctor id and content to the add endpoint. It forwards the
	 * raw reply object for success and error codes alike, and null only from onError.
	 */
	public void addNoticeDoctor(final Context context, String doctorId,
			String content,  DataHandler<JSONObject> dataHandler) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler
							.onData(
									10001,
									context.getString(R.string.network_is_unreachable),
									null);
				}
			} else {
				HttpServiceHandler<JSONObject> httpServiceHandler = new HttpServiceHandler<JSONObject>(
						dataHandler) {
					@Override
					public void onResponse(int code, String reason,
							JSONObject msgData) {
						if (code == 1) {
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						} else {
							// error
							if (getDataHandler() != null) {
								getDataHandler().onData(code, reason, msgData);
							}
						}
					}

					@Override
					public void onError(int code, String reason, Throwable e) {
						super.onError(code, reason, e);
						logger.error("code=" + String.valueOf(code) + ",resson="
								+ reason);
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				};
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/doctor/notices/add";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
				JSONUtils.addJSONParam(jsonObj, "content", content);
				HttpRequestUtil.sendRequestAsync(url, jsonObj,
						context, httpServiceHandler);
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Returns null, not an empty list, when notices is missing or empty, and null on any
	 * exception, which discards notices already parsed.
	 */
	private List<Notice> parseJsonNoticesDoctor(JSONObject msgData) {
		try {
			List<Notice> notices = null;
			JSONArray noticesJson = msgData.optJSONArray("notices");

			if (noticesJson == null || noticesJson.length() == 0) {
				return null;
			}

			notices = new ArrayList<Notice>();

			for (int i = 0; i < noticesJson.length(); i++) {
				JSONObject jsonNotice = noticesJson.optJSONObject(i);
				Notice notice = new Notice();

				notice.setNoticeId(jsonNotice.optInt("notice_id"));
				notice.setContent(jsonNotice.optString("content"));
				String createTime = jsonNotice.optString("created_time");
				// Only the exact string "false" marks a group notice; "true", any other text, or a
				// missing key (optString gives "") counts as sent to all.
				if(jsonNotice.optString("is_all").equals("false")){
					notice.setAll(false);
				}else{
					notice.setAll(true);
				}
				
				// An empty created_time leaves the creation time unset on the notice.
				if (!createTime.equals("")) {
					notice.setCreatedTime(TimeUtil.getUtcDateTime(createTime));
				}
				//如果是针对组的群发信息
				if(!notice.isAll()){
					// Receivers are read only for group notices, each id coming from
					// notice_receiver_id; the list stays unset when the array is missing or empty.
					JSONArray receivesJson = jsonNotice.optJSONArray("receivers");
					if(!(receivesJson == null || receivesJson.length() == 0)){
						List<NoticeReceiver> receivers = new ArrayList<NoticeReceiver>();
						for(int j=0;j < receivesJson.length();j++){
							JSONObject jsonReceive = receivesJson.optJSONObject(j);
							NoticeReceiver receiver = new NoticeReceiver();
							receiver.setType(jsonReceive.optInt("type"));
							receiver.setReceiveId(jsonReceive.optLong("notice_receiver_id"));
							receiver.setReceiveName(jsonReceive.optString("receiver_name"));
							receivers.add(receiver);
						}
						notice.setReceivers(receivers);
					}
					
				}

				notices.add(notice);
			}

			return notices;
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return null;
		}
	}
	

	/**
	 * Stores the whole reply text under the same key that saveNotices2CachePatient uses, so for
	 * one user the latest doctor or patient list overwrites the other.
	 */
	private void saveNotices2CacheDoctor(Context context, JSONObject msgData) {
		long userId = AppContext.getAppContext().getCurrentUser().getUserInfo()
				.getUserId();
		String key = getKey(userId);
		key = key + "_notice";
		SharedPreferencesUtils.saveString(context, key, msgData.toString());
	}

	

	/**
	 * Fetches a page of patient notices in an AsyncTask and posts the outcome to the app's
	 * new-notice Handler instead of returning it. context, patientId and noticeNum are passed
	 * through execute and read back from params, while cursor is captured from the enclosing call.
	 */
	public void getNewNoticePatient(final Context context,
			final String patientId, final Integer noticeNum,final int cursor) {
		new AsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground(Object... params) {
				Context context = (Context) params[0];
				String patientId = (String) params[1];
				Integer noticeNum = (Integer) params[2];

				// Null arguments skip the request and post a failure message.
				if (context != null && patientId != null && noticeNum != null) {
					List<Notice> notices = getNoticesPatientSync(context,
							patientId, noticeNum,cursor);
					// Success is reported only when the fetch returned notices and the read-time
					// update, stamped with the first notice's creation time, got code 1; every
					// other path posts one failure message.
					if (notices != null && notices.size() > 0) {
						boolean res = NoticeManager.getInstance()
								.updateReadNoticeTime(context, patientId,
										notices.get(0).getCreatedTime());
						if (res) {
							SendNewNoticesMessage(true, notices.get(0).getCursor());
							// Only the first page, cursor 0, replaces firstNotice; later pages
							// leave it alone.
							if(cursor == 0){
								NoticeManager.this.setFirstNotice(notices.get(0));
							}
							
							return null;
						}

					}
					SendNewNoticesMessage(false,null);
				} else {
					SendNewNoticesMessage(false,null);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void object) {
				super.onPostExecute(object);
				
			}

			// Each message uses what 650. A success message carries a bundle with the success flag
			// and the reply cursor; a failure message carries no bundle, so a missing bundle means
			// failure. Nothing is sent when no handler is registered.
			private void SendNewNoticesMessage(boolean success, String cursorStr) {
				if (AppContext.getAppContext().getNewNoticeListHandler() != null) {
					Message msg = new Message();
					msg.what = 650;
					if (success) {
						Bundle bundle = new Bundle();
						bundle.putBoolean(
								Constants.Notice.GET_NEW_NOTICES_LIST_SUCCESS,
								success);
						bundle.putString(
								Constants.Notice.NEW_NOTICES_CURSOR,
								cursorStr);
						msg.setData(bundle);
					}

					AppContext.getInstance().getNewNoticeListHandler()
							.sendMessage(msg);
				}
			}
		}.execute(context, patientId, noticeNum);
	}

	

	/**
	 * Blocks until the reply arrives, so it runs from doInBackground. cursor is sent as a number
	 * and request_number as a string. Returns null for no network, no result, an empty list or an
	 * exception, so callers cannot tell these apart.
	 */
	private List<Notice> getNoticesPatientSync(final Context context,
			String patientId, int noticeNum, int cursor) {

		try {
			List<Notice> notices = null;
			if (!CheckNetUtil.checkNetWork(context)) {
				return null;
			} else {
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/patient/notices/list";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "cursor", cursor);
				JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
				JSONUtils.addJSONParam(jsonObj, "request_number",
						String.valueOf(noticeNum));
				ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj,
						context);
				if (resultData != null) {
					JSONObject msgData = resultData.getJsonObject();
					notices = parseJsonNoticesPatient(msgData);
					// The reply is cached even when it holds no notices, replacing the earlier
					// cached list.
					saveNotices2CachePatient(context, msgData);
					if (notices == null || notices.size() == 0) {
						return null;
					} else {
						return notices;
					}

				} else {
					return null;
				}
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}

		return null;

	}

	/**
	 * Synchronous; returns true only when the service answers with code 1, and false for no
	 * network, no result, another code or an exception.
	 */
	public boolean updateReadNoticeTime(final Context context,
			String patientId, Date readNoticeTime) {
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				return false;
			} else {
				String urlService = AppContext.getAppContext()
						.getServiceAddress("health_service");
				String url = urlService + "/v1/patient/notices/update_read_time";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
				JSONUtils.addJSONParam(jsonObj, "read_notice_time", TimeUtil
						.formatToUtcDateTime(readNoticeTime));
				ResultData resultData  = HttpRequestUtil.sendRequestSync(url, jsonObj,
						context);
				if(resultData==null){
					return false;
				}
				if(resultData.getCode()==1){
					return true;
				}
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}

		return false;

	}

	private List<Notice> parseJsonNoticesPatient(JSONObject msgData) {
		try {
			List<Notice> notices = null;
			JSONArray noticesJson = msgData.optJSONArray("notices");

			if (noticesJson == null || noticesJson.length() == 0) {
				return null;
			}

			notices = new ArrayList<Notice>();

			// The cursor sits at the top level of the reply, so every notice in one page gets the
			// same cursor value; the success message in getNewNoticePatient reads it from the
			// first notice.
			String cursorValue = msgData.optString("cursor");
			for (int i = 0; i < noticesJson.length(); i++) {

				JSONObject jsonNotice = noticesJson.optJSONObject(i);
				Notice notice = new Notice();
				notice.setCursor(cursorValue);
				notice.setNoticeId(jsonNotice.optInt("notice_id"));
				notice.setContent(jsonNotice.optString("content"));
				String createTime = jsonNotice.optString("created_time");
				if (!createTime.equals("")) {
					notice.setCreatedTime(TimeUtil.getUtcDateTime(createTime));
				}
				// Doctor details are optional; without a doctor object the notice's doctor is left
				// unset.
				JSONObject jsonDoctor = jsonNotice.optJSONObject("doctor");
				if (jsonDoctor != null) {
					Doctor doctor = new Doctor();
					UserInfo userInfo = doctor.getUserInfo();
					doctor.setDoctorId(jsonDoctor.optString("doctor_id"));
					doctor.setProfilePicOriginalId(jsonDoctor
							.optString("profile_picture_original_id"));
					doctor.setJobTitle(jsonDoctor.optString("job_title"));
					doctor.setTeachingTitle(jsonDoctor.optString("teaching_title"));
					doctor.setHospitalName(jsonDoctor.optString("hospital_name"));
					doctor.setDepartmentName(jsonDoctor.optString("department_name"));
					userInfo.setUserId(jsonDoctor.optLong("original_id"));
					userInfo.setNickName(jsonDoctor.optString("nick_name"));
					userInfo.setProfilePictureThumbnailId(jsonDoctor
							.optString("profile_picture_thumbnail_id"));
					userInfo.setGender(jsonDoctor.optInt("gender"));
					userInfo.setAge(jsonDoctor.optInt("age"));
					userInfo.setLocationCode(jsonDoctor
							.optString("location_code"));
					userInfo.setAlpha(jsonDoctor.optString("alpha"));

					notice.setDoctor(doctor);
				}
				notices.add(notice);
			}
			return notices;
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return null;
		}
	}

	private void saveNotices2CachePatient(Context context, JSONObject msgData) {
		long userId = AppContext.getAppContext().getCurrentUser().getUserInfo()
				.getUserId();
		String key = getKey(userId);
		key = key + "_notice";
		SharedPreferencesUtils.saveString(context, key, msgData.toString());
	}

	/**
	 * Reads the cached reply without any network access and parses it with the patient parser.
	 * Returns null when nothing is cached, the text is not valid JSON, or it holds no notices.
	 */
	public List<Notice> getNoticeListFromCachePatient(Context context) {
		List<Notice> notices = null;
		JSONObject msgData = getNoticesJsonFromCachePatient(context);
		if (msgData != null) {
			notices = parseJsonNoticesPatient(msgData);
		}
		return notices;
	}

	private JSONObject getNoticesJsonFromCachePatient(Context context) {
		long userId = AppContext.getAppContext().getCurrentUser().getUserInfo()
				.getUserId();

		String key = getKey(userId);
		key = key + "_notice";

		// The default empty string stands for no cached entry and maps to null below.
		String value = SharedPreferencesUtils.getString(context, key, "");
		try {
			return value.length() == 0 ? null : new JSONObject(value);
		} catch (Exception e) {
			logger.error(e.toString(), e);
			return null;
		}
	}

	/**
	 * Builds the per-user cache prefix as the text of a one-field JSON object holding user_id as a
	 * string; callers append _notice. For user 42 the prefix is the serialized object with user_id
	 * "42".
	 */
	private String getKey(long userId) {
		JSONObject jsonObj = new JSONObject();
		JSONUtils.addJSONParam(jsonObj, "user_id", String.valueOf(userId));

		return jsonObj.toString();
	}

}
