/*
 * Sends doctor–patient invitation requests to the health_service endpoints. invite posts a doctor
 * id and phone asynchronously, turns a successful "patient" reply into a Patient, saves it and
 * flags the existing chat session before calling back through the caller's DataHandler.
 * getNewInvitesAndRecommendation runs on a background thread: it fetches the invite and
 * recommendation lists, takes the invited time of the first status-2 invite, posts it as the read
 * time, and reports the result as message 603 to the application's new-invite handler. Each
 * request checks the network first and is skipped when it is down.
 */
package com.valbedor.heartmark.business;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;

import com.welsanex.library.R;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.business.chatcore.ChatDAO;
import com.valbedor.heartmark.util.HttpRequestUtil;

import common.db.Constants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.ChatSession;
import model.Doctor;
import model.Invite;
import model.InviteAndRecommendation;
import model.Patient;
import model.Recommendation;
import model.ResultData;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CheckNetUtil;
import util.JSONUtils;
import util.TimeUtil;

/**
 * Stateless singleton apart from its logger. Every public method works through AppContext for the
 * current user and the service address.
 */
public class InviteManager {

	private static Logger logger = LoggerFactory.getLogger(InviteManager.class);

	private InviteManager() {
	}

	/**
	 * The holder class is loaded only when getInstance first touches it, and JVM class
	 * initialization creates the single instance once, even across threads.
	 */
	static class InviteManagerHolder {
		static InviteManager manager = new InviteManager();
	}

	public static InviteManager getInstance() {
		return InviteManagerHolder.manager;
	}

	// 邀请患者
	public void invite(Context context, String doctorId, String phone, DataHandler<Patient> dataHandler) {
		try {
			// When offline, no request is sent and the caller gets code 10001 with the localized
			// network-unreachable text and null data.
			if (!CheckNetUtil.checkNetWork(context)) {
				if (dataHandler != null) {
					dataHandler.onData(10001,
							context.getString(R.string.network_is_unreachable), null);
				}
				return;
			}
			// The anonymous handler carries the caller's DataHandler, which may be null. Every
			// callback path therefore checks getDataHandler() before reporting.
			HttpServiceHandler<Patient> httpServiceHandler = new HttpServiceHandler<Patient>(
					dataHandler) {
				@Override
				public void onResponse(int code, String reason, JSONObject msgData) {
					// The server uses code 1 for success. Any other code is passed through to the
					// caller with its reason and null data.
					if (code == 1) {// 请求成功
						if (getDataHandler() != null) {
							try {
								JSONObject jsonPatient = msgData.optJSONObject("patient");
								// When the success reply has no "patient" object, nothing is
								// reported back to the caller.
								if (jsonPatient != null) {
									Patient patient = new Patient();
									patient.getUserInfo().setMobile(jsonPatient.optLong("mobile"));
									// The patient's original_id becomes the user id, which is used
									// below to find the doctor–patient chat session. Missing
									// numeric fields read as 0.
									patient.getUserInfo().setUserId(jsonPatient.optLong("original_id"));
									patient.setPatientId(jsonPatient.optString("patient_id"));
									patient.getUserInfo().setNickName(jsonPatient.optString("nick_name"));
									patient.getUserInfo().setAge(jsonPatient.optInt("age"));
									patient.setProfilePicOriginalId(jsonPatient
											.optString("profile_picture_original_id"));
									patient.getUserInfo().setProfilePictureThumbnailId(
											jsonPatient.optString("profile_picture_thumbnail_id"));
									patient.getUserInfo().setGender(jsonPatient.optInt("gender"));
									patient.getUserInfo().setAlpha(jsonPatient.optString("alpha"));
									// A patient without a "tags" array is stored with no tags.
									patient.setJsonTags(jsonPatient.optString("tags"));

									//保存到数据库
									ArrayList<Patient> patients = new ArrayList<Patient>();
									patients.add(patient);
									// DoctorManager stores patients as a list, so the single
									// invited patient is wrapped in a one-element list.
									DoctorManager.getInstance().savePatients2DB(patients);

									//更新session
									long doctorUserId = AppContext.getAppContext()
											.getCurrentUser().getUserInfo().getUserId();
									long patientUserId = patient.getUserInfo().getUserId();
									// The session is looked up by the signed-in doctor's user id
									// and the patient's user id. Only an existing session is
									// changed: its last message content is replaced by
									// NEW_PATIENT_FLAG and written back.
									ChatSession chatSession = ChatDAO.getInstance()
											.getChatSession(doctorUserId,
													patientUserId);
									if (chatSession != null) {
										chatSession
												.setLastMsgContent(Constants.Counts.NEW_PATIENT_FLAG);
										ChatDAO.getInstance().updateChatSession(chatSession);
									}

									// Called only after the database save and the session update,
									// so the caller sees a patient that is already stored.
									getDataHandler().onData(code, reason, patient);
								}
							} catch (Exception e) {
								// Parsing or storage failures go through onError, so the caller
								// gets the same code with the exception text and null data.
								onError(code, e.toString(), e);
							}
						}
					} else {
						if (getDataHandler() != null) {
							getDataHandler().onData(code, reason, null);
						}
					}
				}

				@Override
				public void onError(int code, String reason, Throwable e) {
					super.onError(code, reason, e);
					logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
					if (getDataHandler() != null) {
						getDataHandler().onData(code, reason, null);
					}
				}
			};
			// For example, the invite URL is the health_service base address with
			// "/v1/doctor/patients/invites/invite" appended.
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/patients/invites/invite";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			JSONUtils.addJSONParam(jsonObj, "patient_phone", phone);
			// The answer arrives later through httpServiceHandler. An exception thrown before this
			// point is only logged, and the caller is never called back.
			HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	/**
	 * Blocking call that returns true only when the network is up and the server answers code 1.
	 * The read time is sent as a UTC string. Any exception, including a null result from the
	 * request, gives false.
	 */
	public boolean updateTimeReadedNewInvite(Context context, String doctorId, Date lastInvitedTime) {
		boolean success = false;
		try {
			if (!CheckNetUtil.checkNetWork(context)) {
				return success;
			}
			String urlService = AppContext.getAppContext().getServiceAddress(
					"health_service");
			String url = urlService + "/v1/doctor/patients/invites/update_read_time";
			JSONObject jsonObj = new JSONObject();
			JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
			JSONUtils.addJSONParam(jsonObj, "read_time", TimeUtil.formatToUtcDateTime(lastInvitedTime));
			ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
			if (resultData.getCode() == 1) {
				success = true;
			}

		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return success;
	}

	// 异步获得新邀请和推荐
	public void getNewInvitesAndRecommendation(final Context context, final String doctorId) {
		// context and doctorId reach the task through execute as params[0] and params[1]. Inside
		// doInBackground they shadow the captured finals of the same names.
		new AsyncTask<Object, Void, Void>() {

			@Override
			protected Void doInBackground(Object... params) {
				Context context = (Context) params[0];
				String doctorId = (String) params[1];
				// A null argument is reported as a failure message without any request being sent.
				if ((context == null) || doctorId == null) {
					SendNewInvitesMessage(false);
					return null;
				}
				// The list request uses the current user's doctor id, read by casting the current
				// user to Doctor. The doctorId argument is used only for the read-time update
				// below.
				InviteAndRecommendation inviteAndRecommendation = InviteManager
						.getInstance()
						.getInvitesAndRecommendationSync(context,
								((Doctor) AppContext.getAppContext().getCurrentUser()).getDoctorId());
				if (inviteAndRecommendation != null	&& inviteAndRecommendation.getInviteList() != null
						&& inviteAndRecommendation.getInviteList().size() > 0) {
					// For example, with invites [status 1 at t1, status 2 at t2], t2 is posted as
					// the read time.
					Date invitedTime = getInvitedTime(inviteAndRecommendation.getInviteList());
					if (invitedTime != null) {
						boolean success = InviteManager
								.getInstance()
								.updateTimeReadedNewInvite(context, doctorId, invitedTime);
						// Success is reported only when an invite with a time was found and the
						// server accepted the read time. Every other path ends in the failure
						// message.
						if (success) {
							SendNewInvitesMessage(true);
							return null;
						}
					}
				}
				SendNewInvitesMessage(false);
				return null;
			}

			@Override
			protected void onPostExecute(Void object) {
				super.onPostExecute(object);
			}

			// Sends what=603 only if a handler is registered. The GET_NEW_INVITE_LIST_SUCCESS flag
			// is attached only on success, so on failure the receiver finds the key absent rather
			// than false.
			void SendNewInvitesMessage(boolean success) {
				if (AppContext.getInstance().getNewInviteListHandle() != null) {
					Message msg = new Message();
					msg.what = 603;
					if (success) {
						Bundle bundle = new Bundle();
						bundle.putBoolean(Constants.Invite.GET_NEW_INVITE_LIST_SUCCESS, success);
						msg.setData(bundle);
					}
					AppContext.getInstance().getNewInviteListHandle().sendMessage(msg);
				}
			}
		}.execute(context, doctorId);
	}

	/**
	 * Blocking fetch of the invite list. It returns null when offline, when the request yields no
	 * result, or when parsing fails. The request body and the parser both use the current user's
	 * ids.
	 */
	private InviteAndRecommendation getInvitesAndRecommendationSync(Context context,
			String doctorId) {
		InviteAndRecommendation inviteAndRecommendation = null;

		try {
			if (CheckNetUtil.checkNetWork(context)) {
				String urlService = AppContext.getAppContext().getServiceAddress(
						"health_service");
				String url = urlService + "/v1/doctor/patients/invites/list";
				JSONObject jsonObj = new JSONObject();
				JSONUtils.addJSONParam(jsonObj, "doctor_id", ((Doctor) AppContext.getAppContext()
						.getCurrentUser()).getDoctorId());
				ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
				if (resultData != null) {
					JSONObject msgData = resultData.getJsonObject();
					inviteAndRecommendation = parseJsonInvitesAndRecommendations(AppContext
							.getAppContext().getCurrentUser().getUserInfo().getUserId(), msgData);
				}
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return inviteAndRecommendation;
	}

	/**
	 * Merges two arrays into one result. Recommendations whose accept is "false" become
	 * Recommendation objects, and any other accept value becomes a status-2 Invite. Entries of the
	 * "invites" array are all added as invites, ahead of none of the recommendation-derived ones.
	 */
	private InviteAndRecommendation parseJsonInvitesAndRecommendations(long doctorUserId, JSONObject msgData) {
		try {
			InviteAndRecommendation inviteAndRecommendation = new InviteAndRecommendation();
			List<Invite> invites = new ArrayList<Invite>();
			List<Recommendation> recommendations = new ArrayList<Recommendation>();

			JSONArray recommendationsJson = msgData.optJSONArray("recommendations");

			if (recommendationsJson != null && recommendationsJson.length() != 0)
			{
				for (int i = 0; i < recommendationsJson.length(); i++) {
					// A non-object element makes jsonRecommendation null. The exception that
					// follows aborts the whole parse, and the method returns null.
					JSONObject jsonRecommendation = recommendationsJson.optJSONObject(i);
					String accept = jsonRecommendation.optString("accept");

					Recommendation recommendation = new Recommendation();

					JSONObject jsonPatient = jsonRecommendation.optJSONObject("patient");
					Patient patient = null;
					if (jsonPatient != null) {
						patient = new Patient();
						UserInfo userInfo = patient.getUserInfo();
						userInfo.setUserId(jsonPatient.optLong("original_id"));
						userInfo.setLocationCode(jsonPatient.optString("location_code"));
						userInfo.setMobile(jsonPatient.optLong("mobile"));
						userInfo.setAlpha(jsonPatient.optString("alpha"));
						patient.setJsonTags(jsonPatient.optString("tags"));
						patient.setPatientId(jsonPatient.optString("patient_id"));
						patient.getUserInfo().setNickName(jsonPatient.optString("nick_name"));
						patient.getUserInfo().setAge(jsonPatient.optInt("age"));
						patient.getUserInfo().setProfilePictureThumbnailId(
								jsonPatient.optString("profile_picture_thumbnail_id"));
						patient.setProfilePicOriginalId(jsonPatient
								.optString("profile_picture_original_id"));
						patient.getUserInfo().setGender(jsonPatient.optInt("gender"));
					}
					String recommendationTime = jsonRecommendation.optString("created_time");
					// optString turns a JSON boolean false into "false". A missing accept key
					// gives "", which falls into the invited branch.
					if (accept.equals("false"))// 未邀请
					{
						recommendation.setAccept(false);
						// The created time is parsed only when the field is present, so a
						// recommendation without it keeps no created time.
						if(!recommendationTime.equals("")) {
							recommendation.setCreatedTime(TimeUtil.getUtcDateTime(recommendationTime));
						}
						recommendation.setRecommendationId(jsonRecommendation.optLong("recommendation_id"));
						recommendation.setType(jsonRecommendation.optInt("type"));
						recommendation.setRecommendationUserId(jsonRecommendation.optString("recommendation_user_id"));
						recommendation.setRecommendationUserNickName(jsonRecommendation.optString("recommendation_user_nick_name"));
						recommendation.setRecommendationUserType(jsonRecommendation.optInt("recommendation_user_type"));
						recommendation.setLeaveMessage(jsonRecommendation.optString("leave_message"));
						
						// A recommendation without a patient object is dropped. The invited branch
						// below drops such entries the same way.
						if (patient != null) {
							recommendation.setPatient(patient);
							recommendations.add(recommendation);
						}

					} else// 已邀请
					{
						Invite invite = new Invite();
						// Status 2 is the value getInvitedTime looks for. Because these invites
						// are added before the "invites" array, they are also searched first.
						invite.setStatus(2L);
						if (patient != null) {
							invite.setInvitedPhone(patient.getUserInfo().getMobile());
							invite.setInvitedTime(TimeUtil.getUtcDateTime(recommendationTime));
							invite.setPatient(patient);
							invites.add(invite);
						}
					}
				}
			}

			JSONArray invitesJson = msgData.optJSONArray("invites");
			if (invitesJson != null && invitesJson.length() != 0) {

				for (int i = 0; i < invitesJson.length(); i++) {
					JSONObject jsonInvite = invitesJson.optJSONObject(i);
					Invite invite = new Invite();
					// Each entry is tagged with the signed-in doctor's user id and added even when
					// it has no patient object.
					invite.setUserId(doctorUserId);
					invite.setInvitedPhone(jsonInvite.optLong("invited_phone"));
					invite.setStatus(jsonInvite.optInt("status"));
					invite.setRead(jsonInvite.optBoolean("is_read"));
					String invitedTime = jsonInvite.optString("invited_time");
					if (!invitedTime.equals("")) {
						invite.setInvitedTime(TimeUtil.getUtcDateTime(invitedTime));
					}

					JSONObject jsonPatient = jsonInvite.optJSONObject("patient");
					if (jsonPatient != null) {
						Patient patient = new Patient();
						patient.setPatientId(jsonPatient.optString("patient_id"));
						patient.getUserInfo().setNickName(jsonPatient.optString("nick_name"));
						patient.getUserInfo().setAge(jsonPatient.optInt("age"));
						patient.getUserInfo().setProfilePictureThumbnailId(
								jsonPatient.optString("profile_picture_thumbnail_id"));
						patient.setProfilePicOriginalId(jsonPatient
								.optString("profile_picture_original_id"));
						patient.getUserInfo().setGender(jsonPatient.optInt("gender"));
						invite.setPatient(patient);
					}
					invites.add(invite);
				}
			}

			// Empty lists are stored as null, so callers must check for null;
			// getNewInvitesAndRecommendation checks both null and size.
			if (invites != null && invites.size() > 0) {
				inviteAndRecommendation.setInviteList(invites);
			} else {
				inviteAndRecommendation.setInviteList(null);
			}
			if (recommendations != null && recommendations.size() > 0) {
				inviteAndRecommendation.setRecommendationList(recommendations);
			} else {
				inviteAndRecommendation.setRecommendationList(null);
			}
			return inviteAndRecommendation;
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		// Reached only after an exception, since the try block always returns a result otherwise.
		return null;
	}

	private List<Invite> parseJsonInvites(long doctorUserId, JSONObject msgData) {

		try {
			JSONArray invitesJson = msgData.optJSONArray("invites");
			if (invitesJson != null && invitesJson.length() != 0) {
				List<Invite> invites = new ArrayList<Invite>();
				for (int i = 0; i < invitesJson.length(); i++) {
					JSONObject jsonInvite = invitesJson.optJSONObject(i);
					Invite invite = new Invite();
					invite.setUserId(doctorUserId);
					invite.setInvitedPhone(jsonInvite.optLong("invited_phone"));
					invite.setStatus(jsonInvite.optInt("status"));
					invite.setRead(jsonInvite.optBoolean("is_read"));
					String invitedTime = jsonInvite.optString("invited_time");
					if (!invitedTime.equals("")) {
						invite.setInvitedTime(TimeUtil.getUtcDateTime(invitedTime));
					}

					JSONObject jsonPatient = jsonInvite.optJSONObject("patient");
					if (jsonPatient != null) {
						Patient patient = new Patient();
						patient.setPatientId(jsonPatient.optString("patient_id"));
						patient.getUserInfo().setNickName(jsonPatient.optString("nick_name"));
						patient.getUserInfo().setAge(jsonPatient.optInt("age"));
						patient.getUserInfo().setProfilePictureThumbnailId(
								jsonPatient.optString("profile_picture_thumbnail_id"));
						patient.setProfilePicOriginalId(jsonPatient
								.optString("profile_picture_original_id"));
						patient.getUserInfo().setGender(jsonPatient.optInt("gender"));
						invite.setPatient(patient);
					}
					invites.add(invite);
				}

				return invites;
			}
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
		return null;
	}

	private String getKey(long doctorUserId) {
		JSONObject jsonObj = new JSONObject();
		JSONUtils.addJSONParam(jsonObj, "doctor_id", String.valueOf(doctorUserId));
		return jsonObj.toString();
	}

	// 获得第一个已邀请记录的受邀时间
	private Date getInvitedTime(List<Invite> invites) {
		// Scans the list in order and returns the invited time of the first status-2 invite that
		// has one. For example, [(2, no time), (1, t1), (2, t2)] gives t2. With no match it
		// returns null.
		if (invites == null) {
			return null;
		}
		for (int j = 0; j < invites.size(); j++) {
			if (invites.get(j).getStatus() == 2L
					&& invites.get(j).getInvitedTime() != null) {
				return invites.get(j).getInvitedTime();
			}
		}
		return null;
	}
}
