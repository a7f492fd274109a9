/*
 * Wraps the patient side of the app's server and local-database traffic behind one shared
 * instance. Requests go out in one of two ways: as xUtils form posts that carry a single "ht"
 * field of JSON text to ConstUtil.addressV3, or through HttpRequestUtil with a HttpServiceHandler
 * to the "health_service" address. Answers are parsed into model objects and passed to a
 * DataHandler as onData(code, reason, data). Notices and doctors are cached in the Notice and
 * Doctor tables, keyed by the logged-in patient's id, and each Doctor row's Status records the
 * relation state. The login data is kept in the "patient_login_config" preferences and set as
 * AppContext's current user. New notice and relation counts are announced to AppContext handlers
 * as messages 651 and 652.
 */
package com.valbedor.heartmark.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.example.heartmark.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.valbedor.heartmark.application.AppContext;
import com.valbedor.heartmark.controller.dialog.CommonPopUpWindow;
import com.valbedor.heartmark.db.DbQueryRunner;
import com.valbedor.heartmark.util.ConstUtil;
import com.valbedor.heartmark.util.HttpRequestUtil;
import com.valbedor.heartmark.util.SingManager;

import common.db.Constants;
import common.db.IConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import model.Counts;
import model.Doctor;
import model.DoctorProductInfo;
import model.DoctorProducts;
import model.FirstRatting;
import model.Notice;
import model.Patient;
import model.PayTypeUse;
import model.RattingInfo;
import model.RattingDoctor;
import model.Relation;
import model.RemainDuration;
import model.ResultData;
import model.Tag;
import model.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CheckNetUtil;
import util.JSONUtils;
import util.PinYinUtil;
import util.TimeUtil;

/**
 * Keeps no per-instance state; every method reads the patient, addresses and handlers from
 * AppContext, or the tables from DbQueryRunner, at the time it is called. The single instance
 * comes from getInstance.
 */
public class PatientManager {

    private static Logger logger = LoggerFactory.getLogger(PatientManager.class);

    /**
     * Private, so PatientManagerHolder is the only place an instance is built.
     */
    private PatientManager() {
    }

    /**
     * Returns 0 at once; the result comes later on the xUtils callback. Only an answer whose
     * Result.Status is the text "200" reaches datahandle. A non-empty list gives the handler its
     * first notice, and an empty list gives the first notice cached in AppContext, or null. Other
     * statuses and request failures never call the handler back.
     */
    public int getNoticeNewList(final DataHandler datahandle) {
        final Patient loginInfo = AppContext.getAppContext().getPatient();
        String methodUrl = "/doctor/getMyDoctorNewNoticeList";
        String url = ConstUtil.addressV3 + methodUrl;
        // With no patient logged in, UserID is sent as an empty string and the request is still
        // made.
        String userId = loginInfo == null ? "" : loginInfo.getPatientId();
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "ApplicationID", IConstants.ApplicationID);
        JSONUtils.addJSONParam(jsonObj, "UserID", userId);
        JSONUtils.addJSONParam(jsonObj, "DeviceID", IConstants.DeviceID);
        RequestParams params = new RequestParams();
        // The server reads all three fields from one form field named "ht" that holds the JSON
        // text, not from separate parameters.
        params.addBodyParameter("ht", jsonObj.toString());
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                url, params,
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        try {
                            // The body arrives as the callback's result object; it is cast to
                            // String and parsed as a whole JSON object.
                            JSONObject jsonObject = new JSONObject((String) responseInfo.result);
                            if (jsonObject.optJSONObject("Result").optString("Status").equals("200")) {
                                JSONArray jsonArray = jsonObject.optJSONObject("Result").optJSONArray("ListInfo");
                                // Parsing happens before the length check, so for an empty
                                // ListInfo this gives an empty list that is not used.
                                List<Notice> noticeList = parseNoticeList(jsonArray);
                                if (jsonArray.length() > 0) {
                                    // The rows are written before the handler runs, so a handler
                                    // that reads getNoticeListItem already sees this batch.
                                    saveNotice2Db(noticeList);
                                    // Passes the first notice in the server's order, not a newly
                                    // sorted one.
                                    datahandle.onData(1, "", noticeList.get(0));
                                    if(AppContext.getAppContext().getNewNoticeHandler() != null){
                                        Message msg = new Message();
                                        Bundle bundle = new Bundle();
                                        // 651 is the same "what" code that getCounts sends. The
                                        // bundle carries the size of this batch, so 3 notices in
                                        // ListInfo post a count of 3.
                                        msg.what = 651;
                                        bundle.putInt(Constants.Counts.NEW_NOTICE_COUNT, noticeList.size());
                                        msg.setData(bundle);
                                        AppContext.getAppContext().getNewNoticeHandler().sendMessage(msg);
                                    }
                                    // Stored so that a later call whose answer has an empty
                                    // ListInfo can still hand back the first of these notices.
                                    AppContext.getAppContext().setNoticeList(noticeList);
                                } else if (jsonArray.length() == 0) {
                                    // Falls back on the list kept by the last non-empty answer; if
                                    // none has been kept in AppContext, the handler receives null.
                                    List<Notice> notices = AppContext.getAppContext().getNoticeList();
                                    if (notices != null && notices.size() > 0) {
                                        datahandle.onData(1, "", notices.get(0));
                                    } else {
                                        datahandle.onData(1, "", null);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.e("error", "请求出现异常");
                    }
                });
        // The 0 is not a count or a status; it is returned before the request finishes.
        return 0;
    }

    /**
     * Sends the same request form to the full-list endpoint. It calls back only for Status "200"
     * with at least one notice, and it hands over the first notice before saving the batch. It
     * neither posts message 651 nor updates AppContext's notice list. Unlike getNoticeNewList it
     * reads the patient id without a null check, so a patient must be logged in.
     */
    public int getNoticeList(final DataHandler datahandle) {
        final Patient loginInfo = AppContext.getAppContext().getPatient();
        String methodUrl = "/doctor/getMyDoctorNoticeList";
        String url = ConstUtil.addressV3 + methodUrl;
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "ApplicationID", IConstants.ApplicationID);
        JSONUtils.addJSONParam(jsonObj, "UserID", loginInfo.getPatientId());
        JSONUtils.addJSONParam(jsonObj, "DeviceID", IConstants.DeviceID);
        RequestParams params = new RequestParams();
        params.addBodyParameter("ht", jsonObj.toString());
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                url, params,
                new RequestCallBack<Object>() {
                    @Override
                    public void onSuccess(ResponseInfo<Object> responseInfo) {
                        try {
                            JSONObject jsonObject = new JSONObject((String) responseInfo.result);
                            if (jsonObject.optJSONObject("Result").optString("Status").equals("200")) {
                                JSONArray jsonArray = jsonObject.optJSONObject("Result").optJSONArray("ListInfo");
                                if (jsonArray.length() > 0) {
                                    List<Notice> noticeList = parseNoticeList(jsonArray);
                                    datahandle.onData(1, "", noticeList.get(0));
                                    saveNotice2Db(noticeList);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Log.e("error", "请求出现异常");
                    }
                });
        return 0;
    }

    /**
     * Reads at most 70 notices stored for one host, highest RecordCreateTime first by SQLite's
     * ordering of the stored values. hostId is the patient id that saveNotice2Db writes into
     * HostID.
     */
    public List<Notice> getNoticeListItem(String hostId){
        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        String sql = "select * from Notice where HostID=? order by RecordCreateTime desc limit 70";
        String[] params = {hostId};
        List<Notice> list = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
            @Override
            public Object handle(Cursor c) {
                Notice notice = new Notice();
                notice.setContent(c.getString(c.getColumnIndex("Content")));
                notice.setDoctorID(c.getInt(c.getColumnIndex("DoctorID")));
                notice.setDoctorName(c.getString(c.getColumnIndex("DoctorName")));
                notice.setNoticeId(c.getInt(c.getColumnIndex("NoticeID")));
                notice.setRecordCreateTime(c.getString(c.getColumnIndex("RecordCreateTime")));
                // UniqueID holds what parseNoticeList copied from the server's DoctorAvatar field.
                notice.setUniqueID(c.getString(c.getColumnIndex("UniqueID")));
                return notice;
            }
        },params);
        return  list;
    }

    /**
     * Writes every notice in one transaction, with HostID set to the current patient's id and
     * SynTime set to an empty string. REPLACE overwrites a row whose unique key clashes with the
     * new one; which columns form that key is set by the table schema. A null or empty list writes
     * nothing and opens no transaction.
     */
    private void saveNotice2Db(List<Notice> notices)
    {
        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        if( notices != null && notices.size() > 0 )
        {
            try{
                queryRunner.beginTransaction();
                for( int i=0; i<notices.size(); i++ )
                {
                    Notice notice = notices.get(i);
                    // The patient is fetched again for each row; all rows of one call take the
                    // same HostID.
                    Patient patient = AppContext.getInstance().getPatient();
                    String sql = "REPLACE into Notice (Content, DoctorID, NoticeID, RecordCreateTime, UniqueID, HostID, DoctorName, SynTime) "
                            + " values(?,?,?,?,?,?,?,?)";
                    Object[] params = new Object[]{notice.getContent(), notice.getDoctorID(), notice.getNoticeId(),notice.getRecordCreateTime(), notice.getUniqueID(), patient.getPatientId(), notice.getDoctorName(), ""};
                    // An exception from any row jumps to the catch, so setTransactionSuccessful is
                    // skipped for the whole batch.
                    queryRunner.update(sql, params);
                }

                queryRunner.setTransactionSuccessful();

                logger.debug("saveNoticeList2DB replace " + String.valueOf(notices.size()) + " records");
            }
            catch(Exception ex)
            {
                logger.error(ex.toString(), ex);
            }
            finally
            {
                // In finally, so the transaction is closed whether the batch succeeded or failed.
                queryRunner.endTransaction();
            }

        }

    }

    /**
     *1.解析公告列表json数据
     * @param  jsonArray  json数据格式
     * @return
     */
    private List<Notice> parseNoticeList(JSONArray jsonArray) {
        // Builds one Notice per array element. Missing keys give "" from optString and 0 from
        // optInt. A null element throws inside the try and is skipped, so the result can be
        // shorter than the array. A null array throws here, outside any try.
        List<Notice> noticeList = new ArrayList<Notice>();
        for(int i = 0; i < jsonArray.length(); i++){
            Notice notice = new Notice();
            try {
                org.json.JSONObject jsonObject = jsonArray.optJSONObject(i);
                notice.setContent(jsonObject.optString("Content"));
                notice.setDoctorID(jsonObject.optInt("DoctorID"));
                notice.setDoctorName(jsonObject.optString("DoctorName"));
                notice.setNoticeId(jsonObject.optInt("NoticeID"));
                notice.setRecordCreateTime(jsonObject.optString("RecordCreateTime"));
                // The notice's UniqueID is filled from the DoctorAvatar field, not from a field
                // named UniqueID.
                notice.setUniqueID(jsonObject.optString("DoctorAvatar"));
                noticeList.add(notice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return noticeList;
    }

    /**
     * Holder idiom: the JVM initializes PatientManagerHolder once, on the first call, and class
     * initialization runs only once even when first calls happen on several threads.
     */
    public static PatientManager getInstance() {
        return PatientManagerHolder.patientManager;
    }

    /** save the patient login info to shared preferences
     *
     * @param context
     * @param msgData
     * @return true mean is save success
     */
    public boolean savePatient(Context context, JSONObject msgData)
    {
        // The parsed patient is set as the current user before the preferences are written. Login
        // data that does not parse leaves the current user and the preferences as they were.
        boolean bSave = true;
        Patient patient = null;
        patient = parseJsonPatient(msgData);
        if (patient == null) {
            return false;
        }
        // The user is replaced before the preferences are touched, so a failure in the block below
        // returns false even though AppContext already holds the new patient.
        setAppContextUser(patient);

        try {
            SharedPreferences userPrefs = context.getSharedPreferences(
                    "patient_login_config",
                    Context.MODE_PRIVATE
            );

            SharedPreferences.Editor editor = userPrefs.edit();

            // Clears the offline-login flag only when the code has got this far inside the try.
            AppContext.getAppContext().setLoginOffLine(false);

            editor.putBoolean("isLogin", true);
            editor.putString("user_info", msgData.toString());
            // last_flag is always present here, because parseJsonPatient already required it with
            // getInt; getString returns its text form, so 2 is stored as "2".
            editor.putString("last_flag", msgData.getString("last_flag"));

            // apply queues the disk write and reports no error, so a true result means only that
            // the editor was filled.
            editor.apply();
        }
        catch(Exception ex)
        {
            bSave = false;
            logger.error(ex.toString(), ex);
        }
        return bSave;
    }

    /**
     * 读取本地保存的用户登录信息
     * @return  Patient
     */
    public Patient getPatientFromPrefs(Context context) {
        // There are three outcomes. If stored login JSON parses, the patient is returned and set
        // as current user. If nothing is stored, an empty new Patient is returned and the current
        // user is left alone. If the stored text is not JSON, the result is null. Stored JSON that
        // lacks a field parseJsonPatient needs also gives null, and that null is set as the
        // current user.
        Patient patient = null;
        String strUserPrefsInfo = null;
        try{
            SharedPreferences userPrefs = context.getSharedPreferences(
                    "patient_login_config",
                    Context.MODE_PRIVATE
            );

            if( userPrefs == null )
                return null;

            strUserPrefsInfo = userPrefs.getString(
                    "user_info",
                    null
            );

            if( strUserPrefsInfo != null ) {
                JSONObject msgData = new JSONObject(strUserPrefsInfo);
                patient = parseJsonPatient(msgData);
                setAppContextUser(patient);
            }
            else
            {
                patient = new Patient();
            }
        }
        catch(Exception ex)
        {
            patient = null;
            logger.error(ex.toString(), ex);
        }
        return  patient;
    }

    /**
     * Exceptions from AppContext are logged and swallowed, so callers cannot tell whether the user
     * was set.
     */
    public void setAppContextUser(Patient patient)
    {
        try{
            AppContext.getAppContext().setCurrentUser(patient);
        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * Copies the profile fields of newPatient onto the Patient object AppContext already holds,
     * changing it in place, so other holders of that object see the new values. User and access
     * tokens are not copied, so the current ones remain. It requires a current user that is a
     * Patient with a UserInfo; otherwise the cast or getUserInfo fails.
     */
    public void copy2ContextUser(Patient newPatient)
    {
        Patient contextPatient = (Patient)AppContext.getAppContext().getCurrentUser();
        UserInfo userInfo = contextPatient.getUserInfo();
        userInfo.setUserId(newPatient.getUserInfo().getUserId());
        userInfo.setProfilePictureThumbnailId(newPatient.getUserInfo().getProfilePictureThumbnailId());
        userInfo.setNickName(newPatient.getUserInfo().getNickName());
        userInfo.setLocationCode(newPatient.getUserInfo().getLocationCode());
        userInfo.setMobile(newPatient.getUserInfo().getMobile());
        userInfo.setGender(newPatient.getUserInfo().getGender());
        contextPatient.setPatientId(newPatient.getPatientId());
        contextPatient.setLastFlag(newPatient.getLastFlag());
        contextPatient.setProfilePicOriginalId(newPatient.getProfilePicOriginalId());
        contextPatient.setBackgroundImageId(newPatient.getBackgroundImageId());
        contextPatient.setBirthday(newPatient.getBirthday());
        AppContext.getAppContext().setProfileBirthday(newPatient.getBirthday());
    }

    /**
     * Uses the throwing get* calls, so one missing or wrongly typed field makes the whole result
     * null. For example, "mobile":"abc" fails in getLong and null is returned.
     */
    private Patient parseJsonPatient(JSONObject msgData) {
        Patient patient = null;
        try {
            patient = new Patient();

            UserInfo userInfo = patient.getUserInfo();
            userInfo.setUserId(msgData.getLong("user_id"));
            userInfo.setProfilePictureThumbnailId(msgData.getString("profile_picture_thumbnail_id"));
            userInfo.setNickName(msgData.getString("nick_name"));
            userInfo.setLocationCode(msgData.getString("location_code"));
            userInfo.setMobile(msgData.getLong("mobile"));
            userInfo.setGender(msgData.getInt("gender"));

            patient.setPatientId(msgData.getString("patient_id"));
            patient.setUserToken(msgData.getString("user_token"));
            patient.setAccessToken(msgData.getString("access_token"));
            patient.setLastFlag(msgData.getInt("last_flag"));
            patient.setProfilePicOriginalId(msgData.getString("profile_picture_original_id"));
            patient.setBackgroundImageId(msgData.getString("background_id"));
            patient.setBirthday(msgData.getString("birthday"));
            // This is the last statement in the try, so AppContext's birthday changes only when
            // every field above parsed.
            AppContext.getAppContext().setProfileBirthday(msgData.getString("birthday"));

        } catch (Exception e) {
            logger.error(e.toString(), e);
            patient = null;
        }

        return patient;
    }

    /**
     * Returns null for null input, for a missing or empty "doctors" array (getJSONArray throws
     * when the key is missing), or when any element fails. Otherwise it returns the doctors sorted
     * by their alpha field.
     */
    private List<Doctor> parseJsonDoctorList(JSONObject msgData) {
        List<Doctor> doctorList = null;
        if (msgData == null)
            return doctorList;

        JSONArray jsonArrayDoctors = null;

        try {
            //the first level node must be named  doctors
            jsonArrayDoctors = msgData.getJSONArray("doctors");
            if (jsonArrayDoctors == null)
                return doctorList;

            if (jsonArrayDoctors.length() <= 0)
                return doctorList;

            doctorList = new ArrayList<Doctor>();
            for (int i = 0; i < jsonArrayDoctors.length(); i++) {
                JSONObject jsonDoctor = jsonArrayDoctors.optJSONObject(i);
                Doctor doctor = new Doctor();
                UserInfo userInfo = doctor.getUserInfo();

                userInfo.setUserId(jsonDoctor.optLong("original_id"));
                doctor.setDoctorId(jsonDoctor.optString("doctor_id"));
                userInfo.setNickName(jsonDoctor.optString("nick_name"));
                // This field uses getString, so one doctor without a thumbnail id throws and makes
                // the whole list null, while the other fields fall back to defaults.
                userInfo.setProfilePictureThumbnailId(jsonDoctor.getString("profile_picture_thumbnail_id"));
                userInfo.setAge(jsonDoctor.optInt("age"));
                userInfo.setGender(jsonDoctor.optInt("gender"));
                userInfo.setLocationCode(jsonDoctor.optString("location_code"));
                userInfo.setAlpha(jsonDoctor.optString("alpha"));

                doctor.setJobTitle(jsonDoctor.optString("job_title"));
                doctor.setTeachingTitle(jsonDoctor.optString("teaching_title"));
                doctor.setHospitalName(jsonDoctor.optString("hospital_name"));
                doctor.setDepartmentName(jsonDoctor.optString("department_name"));
                doctor.setProduct_level(jsonDoctor.optInt("product_level"));
                doctor.setProduct_name(jsonDoctor.optString("product_name"));
                doctor.setProduct_icon_id(jsonDoctor.optString("product_icon_id"));
                doctorList.add(doctor);
            }

            if( doctorList.size() > 0 ) {
                // Compares the alpha strings as Java strings; a missing alpha is "" and sorts
                // first.
                Collections.sort(doctorList, new Comparator<Doctor>() {
                    public int compare(Doctor obj1, Doctor obj2) {
                        return obj1.getUserInfo().getAlpha().compareTo(obj2.getUserInfo().getAlpha());
                    }
                });
            }
        }
        catch(Exception ex)
        {
            logger.error(ex.getMessage());
            doctorList = null;
        }

        return doctorList;
    }

    /** get the doctor list from db
     *
     * @param   hostUserId
     * @return
     */
    public List<Doctor> getDoctorListfromDB(final long hostUserId)
    {
        // Returns the host's doctors whose Status is 1, 2 or 3, ordered by Alpha, which is the
        // pinyin initial saveDoctors2DB writes. Any exception gives an empty list rather than
        // null.
        List<Doctor> doctorList = null;
        try {
            String sql = "SELECT * from Doctor where HostUserId = ? and (Status = ? or Status = ? or Status=?) order by Alpha";
            // Every argument is passed as text, including the host id and the three Status values,
            // since the query takes a String array.
            String[] args = new String[]{String.valueOf(hostUserId), "2", "1","3"};

            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            doctorList = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle (Cursor c) {
                    Doctor doctor = new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();

                    userInfo.setUserId( c.getLong(c.getColumnIndex( "OriginalId")));
                    userInfo.setNickName( c.getString(c.getColumnIndex( "NickName")));
                    userInfo.setProfilePictureThumbnailId( c.getString(c.getColumnIndex( "ProfilePictureThumbnailId")));
                    userInfo.setAge( c.getInt(c.getColumnIndex( "Age")));
                    userInfo.setGender( c.getInt(c.getColumnIndex( "Gender")));
                    userInfo.setLocationCode( c.getString(c.getColumnIndex( "LocationCode")));
                    userInfo.setAlpha( c.getString(c.getColumnIndex( "Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex( "UpdateTime")));
                    doctor.setDoctorId(c.getString(c.getColumnIndex("DoctorId")));
                    doctor.setJobTitle(c.getString(c.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle(c.getString(c.getColumnIndex("TeachingTitle")));
                    // HospitialName and DeptmentName are the table's own column names, spelled the
                    // same way in every insert and select here.
                    doctor.setHospitalName(c.getString(c.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName(c.getString(c.getColumnIndex("DeptmentName")));
                    // The product level is kept in the ServiceProductId column, which
                    // saveDoctors2DB fills from getProduct_level.
                    doctor.setProduct_level(c.getInt(c.getColumnIndex("ServiceProductId")));
                    doctor.setProduct_name(c.getString(c.getColumnIndex("ServiceProductName")));
                    doctor.setProduct_icon_id(c.getString(c.getColumnIndex("ServiceProductIconId")));
                    // The relation time is stored as text and converted back to a date with
                    // TimeUtil.getUtcDateTime.
                    doctor.setCreatedRelationTime(TimeUtil.getUtcDateTime(c.getString(c.getColumnIndex("CreatedRelationTime"))));
                    doctor.setStatus(c.getInt(c.getColumnIndex("Status")));
                    doctor.setUserInfo(userInfo);

                    return doctor;
                }
            }, args);

            logger.debug("getDoctorListfromDB get " + String.valueOf(doctorList.size()) + " records");
        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
            doctorList = new ArrayList<Doctor>();
        }
        return doctorList;
    }

    /** get the doctor list from db
     *
     * @param   hostUserId
     * @return
     */
    public List<Doctor> getAllDoctorListfromDB(final long hostUserId)
    {
        // Same mapping as getDoctorListfromDB but with no Status filter, so rows of ended
        // relations are included. The product columns and CreatedRelationTime are not read, and
        // every row is written to the debug log. Any exception gives an empty list.
        List<Doctor> doctorList = null;
        try {
            String sql = "SELECT * from Doctor where HostUserId = ?  order by Alpha";
            String[] args = new String[]{String.valueOf(hostUserId)};

            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            doctorList = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle (Cursor c) {
                    Doctor doctor = new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();

                    userInfo.setUserId( c.getLong(c.getColumnIndex( "OriginalId")));
                    userInfo.setNickName( c.getString(c.getColumnIndex( "NickName")));
                    userInfo.setProfilePictureThumbnailId( c.getString(c.getColumnIndex( "ProfilePictureThumbnailId")));
                    userInfo.setAge( c.getInt(c.getColumnIndex( "Age")));
                    userInfo.setGender( c.getInt(c.getColumnIndex( "Gender")));
                    userInfo.setLocationCode( c.getString(c.getColumnIndex( "LocationCode")));
                    userInfo.setAlpha( c.getString(c.getColumnIndex( "Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex( "UpdateTime")));
                    doctor.setDoctorId(c.getString(c.getColumnIndex("DoctorId")));
                    doctor.setJobTitle(c.getString(c.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle(c.getString(c.getColumnIndex("TeachingTitle")));
                    doctor.setHospitalName(c.getString(c.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName(c.getString(c.getColumnIndex("DeptmentName")));
                    doctor.setStatus(c.getInt(c.getColumnIndex("Status")));

                    logger.debug(doctor.toString() + userInfo.toString());
                    return doctor;
                }
            }, args);

            logger.debug("getDoctorListfromDB get " + String.valueOf(doctorList.size()) + " records");
        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
            doctorList = new ArrayList<Doctor>();
        }
        return doctorList;
    }

    /**
     * Posts the patient's id to getUserDoctorList. With Status "200", ListInfo is parsed, saved
     * and handed over as the new list. With another status and no ListInfo, every cached doctor of
     * the patient is marked ended and the handler gets null. Another status with ListInfo present,
     * or a failed request, never calls the handler back.
     */
    public void getDoctorList(Context context, final String patientId, final DataHandler<List<Doctor>> dataHandler) {
        String address = ConstUtil.addressV3+"/doctor/getUserDoctorList";
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "ApplicationID", IConstants.ApplicationID);
        JSONUtils.addJSONParam(jsonObj, "UserID", patientId);
        JSONUtils.addJSONParam(jsonObj, "DeviceID", IConstants.DeviceID);
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("ht",jsonObj.toString());
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, address, requestParams, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                try {
                    JSONObject jsonObject = new JSONObject((String) responseInfo.result);
                    // Read before the status check; optJSONArray gives null when the key is
                    // absent, which selects the branch below.
                    JSONArray jsonArray = jsonObject.optJSONObject("Result").optJSONArray("ListInfo");
                    if(jsonObject.optJSONObject("Result").optString("Status").equals("200")){
                        List<Doctor> doctors = parseData(jsonArray);
                        // saveDoctors2DB also moves any Status 2 row that is older than this batch
                        // to Status 3, so a doctor missing from the new list ends up ended in the
                        // table before the handler runs.
                        saveDoctors2DB(doctors);
                        dataHandler.onData(1, "", doctors);
                    }else {
                        if(jsonArray == null){
                            // patientId must be numeric text here. For example, "1024" reads the
                            // rows whose HostUserId is 1024.
                            List<Doctor> doctors = getDoctorfromDBReplace(Long.valueOf(patientId));
                            if(doctors == null){
                                dataHandler.onData(1,"",null);
                            }else {
                                for (Doctor doctor:doctors) {
                                    // The effect is that every cached doctor ends with Status 3: a
                                    // doctor at 2 becomes 3, and one already at 3 stays at 3.
                                    if(!String.valueOf(doctor.getStatus()).equals("3")){
                                        doctor.setStatus(3);
                                    }
                                    // Saved one at a time, so saveDoctors2DB's bulk Status update
                                    // does not run; the single-row REPLACE also leaves the
                                    // ServiceProduct columns at their column defaults.
                                    saveDoctor2DB(doctor);
                                }
                                // The handler gets null even though the cached rows were found and
                                // rewritten.
                                dataHandler.onData(1,"",null);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                Log.e("error", "请求出现异常");
            }
        });
    }

    /**
     * 解析医生列表json数据
     * @param jsonArray
     *
     * */
    private List<Doctor> parseData(JSONArray jsonArray){
        // Builds one Doctor, with its own UserInfo, per array element; an element that throws is
        // skipped. optInt turns a missing number into 0, so a missing DoctorID becomes "0".
        List<Doctor> doctorList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++){
            Doctor doctor = new Doctor();
            UserInfo userInfo = new UserInfo();
            try {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                doctor.setAge(jsonObject.optInt("Age"));//年龄
                doctor.setRecordCreateTime(jsonObject.optString("RecordCreateTime"));//记录创建时间
                doctor.setUniqueID(jsonObject.optString("UniqueID"));//头像
                doctor.setDoctorName(jsonObject.optString("DoctorName"));//医生名字

                // The numeric TeachJobTitle is stored as text, for example 3 becomes "3" and a
                // missing value becomes "0".
                doctor.setTeachingTitle(String.valueOf(jsonObject.optInt("TeachJobTitle")));
                doctor.setParentInstitutionID(jsonObject.optString("ParentInstitutionID"));

                doctor.setStatus(jsonObject.optInt("Status"));//状态
                doctor.setHospitalName(jsonObject.optString("HospitalName"));//所在医院名字
                doctor.setBirthday(jsonObject.optString("Birthday"));//生日

                doctor.setHospitalId(jsonObject.optInt("HospitalID"));//所在医院Id
                doctor.setGender(jsonObject.optInt("Gender"));//性别
                doctor.setDoctorId(String.valueOf (jsonObject.optInt("DoctorID")));//医生id

                doctor.setMobilePhone(jsonObject.optString("MobilePhone"));
                doctor.setDepartmentId(jsonObject.optInt("DepartmentID"));//所在的科室Id
                doctor.setDepartmentName(jsonObject.optString("DepartmentName"));//所在的科室名字

                doctor.setJobTitle(jsonObject.optString("JobTitle"));//职位
                // The id string came from optInt, so Long.valueOf always parses it.
                userInfo.setUserId(Long.valueOf(doctor.getDoctorId()));
                userInfo.setNickName(doctor.getDoctorName());
                userInfo.setGender(doctor.getGender());
                // An empty or non-numeric MobilePhone gives mobile 0; the doctor stays in the list.
                userInfo.setMobile(jsonObject.optLong("MobilePhone"));
                userInfo.setAge(doctor.getAge());
                userInfo.setProfilePictureThumbnailId(doctor.getUniqueID());
                // The location is not read from the JSON, so it is whatever the new Doctor holds
                // by default.
                userInfo.setLocationCode(doctor.getLocation());
                doctor.setUserInfo(userInfo);
                doctorList.add(doctor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return doctorList;
    }
    /** save into local DB
     *
     * @param doctors
     * @return
     */
    public boolean saveDoctors2DB(List<Doctor> doctors) {
        // This one timestamp goes into every row's UpdateTime and is also the cut-off for the
        // stale update below, so rows written by this call are never older than it.
        long currentTime = (new Date()).getTime();

        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        if (doctors != null && doctors.size() > 0) {
            try {
                queryRunner.beginTransaction();
                for (int i = 0; i < doctors.size(); i++) {
                    Doctor doctor = doctors.get(i);
                    UserInfo userInfo = doctor.getUserInfo();
                    // Alpha is the first character of PinYinUtil.getAleph of the name;
                    // getDoctorListfromDB orders by it. An empty name leaves alpha as parseData
                    // left it.
                    if(!doctor.getDoctorName().isEmpty()){
                        userInfo.setAlpha((PinYinUtil.getAleph(doctor.getDoctorName())).substring(0, 1));
                    }
                    String sql = " REPLACE into Doctor (OriginalId, HostUserId, DoctorId, NickName, ProfilePictureThumbnailId, Age, Gender, LocationCode, Alpha, UpdateTime, HospitialName,DeptmentName,JobTitle,TeachingTitle, Status,CreatedRelationTime,ServiceProductId,ServiceProductName,ServiceProductIconId)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    // OriginalId and DoctorId both receive the doctor id, and HostUserId the
                    // current patient's id, so the two updateDoctorRelation overloads match the
                    // same row.
                    Object[] params = new Object[]{doctor.getDoctorId(), AppContext.getAppContext().getPatient().getPatientId(),
                            doctor.getDoctorId(), doctor.getDoctorName(), userInfo.getProfilePictureThumbnailId(), String.valueOf(userInfo.getAge()), String.valueOf(userInfo.getGender()),
                            userInfo.getLocationCode(), userInfo.getAlpha(), String.valueOf(currentTime), doctor.getHospitalName(),doctor.getDepartmentName(),doctor.getJobTitle(),doctor.getTeachingTitle(), doctor.getStatus(), doctor.getCreatedRelationTime(), doctor.getProduct_level(), doctor.getProduct_name(), doctor.getProduct_icon_id()};
                    queryRunner.update(sql, params);
                }
                // Reached only when every row was written; an exception from any row skips it, and
                // endTransaction in finally closes the transaction either way.
                queryRunner.setTransactionSuccessful();

                logger.debug("savePatientList2DB replace " + String.valueOf(doctors.size()) + " records");
            } catch (Exception ex) {
                logger.error(ex.toString(), ex);
            } finally {
                queryRunner.endTransaction();
            }

        }
        try{
            // Runs even for a null or empty list. It changes rows with Status 2 whose UpdateTime
            // is before this call's stamp to 3, across every HostUserId. For example, with rows A
            // and B at Status 2 and a new list holding only A, A gets the new stamp and B becomes
            // 3.
            String sql = "UPDATE Doctor SET Status=? WHERE Status=? AND UpdateTime<?";
            Object[] params = new Object[]{"3", "2", currentTime};
            int updatedRows = queryRunner.update(sql, params);
            Log.i("saveDoctors2DB", "" + updatedRows);
        }
        catch(Exception ex) {
            logger.error(ex.toString(), ex);
        }
        // Always true; failures are only logged.
        return true;
    }

    public boolean saveDoctor2DB(Doctor doctor)
    {
        // Writes one row without a transaction and without the ServiceProduct columns; REPLACE
        // therefore leaves those columns at their defaults for that row. Returns false for a null
        // doctor or a failed write.
        boolean bSave = true;
        long currentTime = (new Date()).getTime();

        DbQueryRunner queryRunner = DbQueryRunner.getInstance();

        if( doctor != null )
        {
            try{
                UserInfo userInfo = doctor.getUserInfo();

                String sql = " REPLACE into Doctor ( OriginalId, HostUserId, DoctorId, NickName, ProfilePictureThumbnailId, Age, Gender, LocationCode, Alpha, UpdateTime, HospitialName,DeptmentName,JobTitle,TeachingTitle, Status,CreatedRelationTime)  values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                Object[] params = new Object[]{doctor.getDoctorId(), AppContext.getAppContext().getPatient().getPatientId(),
                        doctor.getDoctorId(), doctor.getDoctorName(), userInfo.getProfilePictureThumbnailId(), String.valueOf(userInfo.getAge()), String.valueOf(userInfo.getGender()),
                        userInfo.getLocationCode(), userInfo.getAlpha(), String.valueOf(currentTime), doctor.getHospitalName(),doctor.getDepartmentName(),doctor.getJobTitle(),doctor.getTeachingTitle(), doctor.getStatus(),doctor.getCreatedRelationTime()};
                queryRunner.update(sql,params);
            }
            catch(Exception ex) {
                bSave = false;
                logger.error(ex.toString(), ex);
            }
        }
        else {
            bSave = false;
        }


        return bSave;
    }


    /** get doctor list from DB
     *
     * @param originalId
     * @return
     */
    public Doctor getDoctorfromDB(final long originalId){
        // Matches the DoctorId column against the text of the id, with Status 2 or 3, across all
        // hosts. It returns the first row or null, and null also on any exception. The UserInfo
        // userId is the argument, not read from the row.
        Doctor result = null;
        try {
            String sql = "SELECT * from Doctor where DoctorId = ? And (Status = ? or Status=?) ";
            String[] args = new String[]{String.valueOf(originalId), "2","3"};
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            List<Doctor> doctors = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle (Cursor c) {
                    Doctor doctor = new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();

                    userInfo.setUserId(originalId);
                    userInfo.setNickName( c.getString(c.getColumnIndex( "NickName")));
                    userInfo.setProfilePictureThumbnailId( c.getString(c.getColumnIndex( "ProfilePictureThumbnailId")));
                    userInfo.setAge( c.getInt(c.getColumnIndex( "Age")));
                    userInfo.setGender( c.getInt(c.getColumnIndex( "Gender")));
                    userInfo.setLocationCode( c.getString(c.getColumnIndex( "LocationCode")));
                    userInfo.setAlpha( c.getString(c.getColumnIndex( "Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex( "UpdateTime")));
                    doctor.setDoctorId(c.getString(c.getColumnIndex("DoctorId")));
                    doctor.setStatus(c.getInt(c.getColumnIndex("Status")));
                    doctor.setHospitalName(c.getString(c.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName(c.getString(c.getColumnIndex("DeptmentName")));
                    doctor.setJobTitle(c.getString(c.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle(c.getString(c.getColumnIndex("TeachingTitle")));

                    logger.debug(userInfo.toString());
                    return doctor;
                }
            }, args);

            logger.debug("getDoctorfromDB get " + String.valueOf(doctors.size()) + " records");

            if( doctors.size() <= 0 )
                result = null;
            else
                result = doctors.get(0);
        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
            result = null;
        }

        return result;
    }

    /**从数据库获取关系中的医生列表
     *
     * @param originalId
     * @return 医生列表，没有记录时为null
     */
    public List<Doctor> getDoctorfromDBReplace(final long originalId){
        // Returns the host's doctors with Status 1, 2 or 3, the most recently updated first. Each
        // UserInfo userId is set to the host id passed in, not to the row's OriginalId, and the
        // doctor name comes from NickName. An empty result is turned into null, as it is on any
        // exception.
        List<Doctor> doctors = null;
        try {
            String sql = "SELECT * from Doctor where HostUserId = ? And (Status = ? or Status=? or Status =?) order by UpdateTime desc  ";
            String[] args = new String[]{String.valueOf(originalId), "2","3","1"};
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            doctors = queryRunner.query(sql, new DbQueryRunner.RowHandler()  {
                @Override
                public Object handle (Cursor c) {
                    Doctor doctor = new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();
                    userInfo.setUserId(originalId);
                    userInfo.setNickName( c.getString(c.getColumnIndex( "NickName")));
                    userInfo.setProfilePictureThumbnailId( c.getString(c.getColumnIndex( "ProfilePictureThumbnailId")));
                    userInfo.setAge( c.getInt(c.getColumnIndex( "Age")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex( "UpdateTime")));
                    userInfo.setGender( c.getInt(c.getColumnIndex( "Gender")));
                    userInfo.setLocationCode( c.getString(c.getColumnIndex( "LocationCode")));
                    userInfo.setAlpha( c.getString(c.getColumnIndex( "Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex( "UpdateTime")));
                    doctor.setDoctorId(c.getString(c.getColumnIndex("DoctorId")));
                    doctor.setStatus(c.getInt(c.getColumnIndex("Status")));
                    doctor.setHospitalName(c.getString(c.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName(c.getString(c.getColumnIndex("DeptmentName")));
                    doctor.setDoctorName(c.getString(c.getColumnIndex("NickName")));
                    doctor.setJobTitle(c.getString(c.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle(c.getString(c.getColumnIndex("TeachingTitle")));
                    doctor.setCreatedRelationTime(TimeUtil.getUtcDateTime(c.getString(c.getColumnIndex("CreatedRelationTime"))));


                    doctor.setUserInfo(userInfo);
                    logger.debug(userInfo.toString());
                    return  doctor;
                }
            }, args);
            logger.debug("getDoctorfromDB get " + String.valueOf(doctors.size()) + " records");
            if( doctors.size() <= 0 )
                doctors = null;
        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
            doctors = null;
        }
        return doctors;
    }

    /** get doctor from db
     *
     * @param
     * @return
     */
    public Doctor getDoctorfromDB(final String account) {
        // Looks a doctor up by the Mobile column with Status 2 or 3 and returns the first match or
        // null; any exception also gives null.
        Doctor result = null;
        try {
            String sql = "SELECT * from Doctor where Mobile = ? And (Status = ? or Status=?) ";
            String[] args = new String[]{String.valueOf(account), "2", "3"};
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            List<Doctor> doctors = queryRunner.query(sql, new DbQueryRunner.RowHandler() {
                @Override
                public Object handle(Cursor c) {
                    Doctor doctor = new Doctor();
                    UserInfo userInfo = doctor.getUserInfo();

                    userInfo.setUserId(c.getLong(c.getColumnIndex("OriginalId")));
                    userInfo.setNickName(c.getString(c.getColumnIndex("NickName")));
                    userInfo.setProfilePictureThumbnailId(c.getString(c.getColumnIndex("ProfilePictureThumbnailId")));
                    userInfo.setAge(c.getInt(c.getColumnIndex("Age")));
                    userInfo.setGender(c.getInt(c.getColumnIndex("Gender")));
                    userInfo.setLocationCode(c.getString(c.getColumnIndex("LocationCode")));
                    userInfo.setAlpha(c.getString(c.getColumnIndex("Alpha")));
                    userInfo.setUpdateTime(c.getString(c.getColumnIndex("UpdateTime")));
                    doctor.setDoctorId(c.getString(c.getColumnIndex("DoctorId")));
                    doctor.setStatus(c.getInt(c.getColumnIndex("Status")));
                    doctor.setHospitalName(c.getString(c.getColumnIndex("HospitialName")));
                    doctor.setDepartmentName(c.getString(c.getColumnIndex("DeptmentName")));
                    doctor.setJobTitle(c.getString(c.getColumnIndex("JobTitle")));
                    doctor.setTeachingTitle(c.getString(c.getColumnIndex("TeachingTitle")));
                    return doctor;
                }
            }, args);

            logger.debug("getDoctorfromDB get " + String.valueOf(doctors.size()) + " records");

            if (doctors.size() <= 0)
                result = null;
            else
                result = doctors.get(0);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
            result = null;
        }

        return result;
    }


    /**
     * Blocks the calling thread with sendSync until the server answers, so it belongs off the main
     * thread. It returns null for a null stream, a missing DetailInfo, or an HTTP, IO or JSON
     * exception.
     */
    public Doctor getDoctorDetailSync(final Context context,String patientId, String doctorIdOrUserId)
    {
        String methodUrl = "/doctor/getDoctorProfile";
        String address = ConstUtil.addressV3+methodUrl;
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "DoctorID", doctorIdOrUserId);
        JSONUtils.addJSONParam(jsonObj, "UserID", patientId);
        JSONUtils.addJSONParam(jsonObj, "ApplicationID",IConstants.ApplicationID);
        JSONUtils.addJSONParam(jsonObj, "DeviceID", IConstants.DeviceID);
        RequestParams params = new RequestParams();
        params.addBodyParameter("ht",jsonObj.toString());
        //向 webservice 发起请求
        HttpUtils http = new HttpUtils();
        try {
            ResponseStream reValue = http.sendSync(HttpRequest.HttpMethod.POST, address, params);
            if(reValue==null)
                return null;
            //读取 webservice 返回值
            String responseText = reValue.readString();
            JSONObject obj = null;
            //获取 json 对象
            JSONObject jsonob = new JSONObject(responseText);
            obj = jsonob.optJSONObject("Result").optJSONObject("DetailInfo");
            // A null DetailInfo makes parseDoctorDetail return null, which falls through to the
            // final return null.
            Doctor doctor = parseDoctorDetail(obj);
            if(doctor!=null)
                return doctor;
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null only for null input; otherwise it fills a Doctor from the detail JSON, with ""
     * or 0 for missing fields.
     */
    private Doctor parseDoctorDetail(JSONObject jsonDoctorDetail) {
        Doctor doctor = null;
        if (jsonDoctorDetail == null) {
            return doctor;
        } else {
            UserInfo userInfo = new UserInfo();
            doctor = new Doctor();

            doctor.setAreaID(jsonDoctorDetail.optString("AreaName"));
            doctor.setDoctorId(jsonDoctorDetail.optString("DoctorID"));
            doctor.setDoctorName(jsonDoctorDetail.optString("DoctorName"));
            // The detail answer's Gender is taken as a string and handed to the Doctor's string
            // setter.
            doctor.setGender(jsonDoctorDetail.optString("Gender"));
            doctor.setJobTitle(jsonDoctorDetail.optString("JobTitle"));
            doctor.setMedicalJobTitle(jsonDoctorDetail.optString("MedicalJobTitle"));
            doctor.setTeachingTitle(jsonDoctorDetail.optString("TeachJobTitle"));
            doctor.setEducation(jsonDoctorDetail.optString("Education"));
            doctor.setDepartment(jsonDoctorDetail.optString("Department"));
            doctor.setHospitalId(jsonDoctorDetail.optInt("HospitalID"));
            doctor.setHospitalName(jsonDoctorDetail.optString("HospitalName"));
            doctor.setDepartmentId(jsonDoctorDetail.optInt("DepartmentID"));
            doctor.setDepartmentName(jsonDoctorDetail.optString("DepartmentName"));
            doctor.setTotalPatient(jsonDoctorDetail.optInt("TotalPatient"));
            doctor.setSkill(jsonDoctorDetail.optString("Skill"));
            doctor.setResume(jsonDoctorDetail.optString("Resume"));
            doctor.setAvatar(jsonDoctorDetail.optString("Avatar"));
            doctor.setTotalPatient(jsonDoctorDetail.optInt("TotalPatient"));
            doctor.setRelationStatus(jsonDoctorDetail.optString("RelationStatus"));
            doctor.setUserRelationStatus(jsonDoctorDetail.optString("UserRelationStatus"));
            doctor.setDoctorRelationStatus(jsonDoctorDetail.optString("DoctorRelationStatus"));
            // DoctorID must be numeric text; Long.valueOf throws NumberFormatException otherwise,
            // and that exception leaves this method.
            userInfo.setUserId(Long.valueOf(doctor.getDoctorId()));
            userInfo.setNickName(doctor.getDoctorName());
            userInfo.setGender(doctor.getGender());
            // With no mobile phone on the doctor, the text "00000" is parsed, so the stored mobile
            // is 0.
            userInfo.setMobile(Long.valueOf(doctor.getMobilePhone() == null ? "00000" : doctor.getMobilePhone()));
            userInfo.setAge(doctor.getAge());
            userInfo.setProfilePictureThumbnailId(doctor.getAvatar());
            userInfo.setLocationCode(doctor.getLocation());
            // Same pinyin-initial rule as saveDoctors2DB, so a doctor built here sorts the same
            // way once saved.
            if(!doctor.getDoctorName().isEmpty()){
                userInfo.setAlpha((PinYinUtil.getAleph(doctor.getDoctorName())).substring(0, 1));
            }
            doctor.setUserInfo(userInfo);

            JSONArray jsonTags = jsonDoctorDetail.optJSONArray("Tags");
            if(jsonTags != null){
                List<Tag> tags = new ArrayList<Tag>();
                for (int i = 0; i < jsonTags.length(); i++) {
                    Tag tag = new Tag();
                    try {
                        // A tag whose element cannot be read is still added, just without text.
                        tag.setTagText((String) jsonTags.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    tags.add(tag);
                }
                doctor.setTags(tags);
            }



            jsonDoctorDetail.optJSONArray("Service");


        }
        return doctor;
    }

    /**
     * get doctorDetail
     * @param doctorIdOrUserId doctorid or userid?
     */
    public void getDoctorDetailAsync(Context context, String patientId, String doctorIdOrUserId, DataHandler<Doctor> dataHandler) {

        // Uses the health_service address and its own snake_case keys. With code 1 and a non-null
        // msgData, the doctor is built, saved with saveDoctor2DB and handed over. Any exception
        // while building gives the handler null, and so does a code other than 1. With no handler,
        // nothing is parsed or saved.
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/doctors/get_info";
        String url = address + methodUrl;
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
        JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorIdOrUserId);

        HttpServiceHandler<Doctor> httpServiceHandler = new HttpServiceHandler<Doctor>(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData)
            {
                if( code == 1 )
                {
                    if( getDataHandler() != null && msgData != null )
                    {
                        try {
                            JSONObject jsonDoctorDetail = msgData.optJSONObject("doctor");
                            Doctor doctor = new Doctor();
                            doctor.setDoctorId(jsonDoctorDetail.optString("doctor_id"));
                            // Compared as text, so both a JSON true and the string "true" enable
                            // calling me; any other value or a missing key disables it.
                            String callMe = jsonDoctorDetail.optString("enable_call_me");
                            if(callMe.equals("true")) {
                                doctor.setEnableCallMe(true);
                            }else{
                                doctor.setEnableCallMe(false);
                            }
                            doctor.setHospitalId(jsonDoctorDetail.optInt("hospital_id"));
                            doctor.setHospitalName(jsonDoctorDetail.optString("hospital_name"));
                            doctor.setDepartmentId(jsonDoctorDetail.optInt("department_id"));
                            doctor.setDepartmentName(jsonDoctorDetail.optString("department_name"));
                            doctor.setJobTitle(jsonDoctorDetail.optString("job_title"));
                            doctor.setTeachingTitle(jsonDoctorDetail.optString("teaching_title"));
                            doctor.setExperience(jsonDoctorDetail.optString("experience"));
                            doctor.setProfilePicOriginalId(jsonDoctorDetail.optString("profile_picture_original_id"));

                            List<Tag> tags = TagManager.getInstance().parseStringTags(jsonDoctorDetail.optString("tags"));
                            doctor.setTags(tags);
                            // The server's key is spelled "created_realtion_time"; the spelling
                            // must match for the time to be read.
                            doctor.setCreatedRelationTime(TimeUtil.getUtcDateTime(jsonDoctorDetail.optString("created_realtion_time")));
                            doctor.setTotalPatient(jsonDoctorDetail.optInt("total_patient"));
                            doctor.setOpen_service(jsonDoctorDetail.optBoolean("open_service"));
                            JSONObject productInfoObject = jsonDoctorDetail.optJSONObject("product_info");
                            if(productInfoObject != null){
                                DoctorProductInfo doctorProductInfo = new DoctorProductInfo();
                                doctorProductInfo.setCall_duration(productInfoObject.optInt("call_duration"));
                                doctorProductInfo.setPeriod_end_date(productInfoObject.optString("period_end_date"));
                                doctorProductInfo.setProduct_name(productInfoObject.optString("product_name"));
                                doctorProductInfo.setStart_time(productInfoObject.optString("start_time"));
                                doctorProductInfo.setEnd_time(productInfoObject.optString("end_time"));
                                doctorProductInfo.setProduct_level(productInfoObject.optString("product_level"));
                                doctorProductInfo.setProduct_icon_id(productInfoObject.optString("product_icon_id"));
                                doctor.setProduct_info(doctorProductInfo);
                            }

                            // ratting_info is required: without it optDouble is called on null,
                            // the catch runs, and the handler receives null.
                            JSONObject rattingInfoObject = jsonDoctorDetail.optJSONObject("ratting_info");
                            RattingInfo rattingInfo = new RattingInfo();
                            rattingInfo.setComposite_grade(rattingInfoObject.optDouble("composite_grade"));
                            rattingInfo.setNumber(rattingInfoObject.optString("number"));
                            JSONObject firstRattingObject = rattingInfoObject.optJSONObject("first_ratting");
                            // first_ratting is optional; without it the rating info simply has no
                            // first rating.
                            if (firstRattingObject != null) {
                                FirstRatting firstRatting = new FirstRatting();
                                firstRatting.setCreated_time(firstRattingObject.optString("created_time"));
                                firstRatting.setExtra_info(firstRattingObject.optString("extra_info"));
                                firstRatting.setRatting_value((firstRattingObject.optString("ratting_value")));
                                firstRatting.setText(firstRattingObject.optString("text"));
                                firstRatting.setUser_name(firstRattingObject.optString("user_name"));
                                rattingInfo.setFirst_ratting(firstRatting);
                            }
                            doctor.setRattingInfo(rattingInfo);

                            doctor.setDoctorName(jsonDoctorDetail.optString("nick_name"));
                            UserInfo userInfo = doctor.getUserInfo();
                            userInfo.setUserId(jsonDoctorDetail.optLong("original_id"));
                            userInfo.setNickName(jsonDoctorDetail.optString("nick_name"));
                            userInfo.setProfilePictureThumbnailId(jsonDoctorDetail.optString("profile_picture_thumbnail_id"));
                            userInfo.setGender(jsonDoctorDetail.optInt("gender"));
                            userInfo.setAge(jsonDoctorDetail.optInt("age"));
                            userInfo.setMobile(jsonDoctorDetail.optLong("mobile"));
                            userInfo.setLocationCode(jsonDoctorDetail.optString("location_code"));
                            userInfo.setAlpha(jsonDoctorDetail.optString("alpha"));

                            // Saved alone: saveDoctors2DB's Status 2 to 3 update is for a whole
                            // doctor list, and would end every other doctor.
                            saveDoctor2DB(doctor);

                            dataHandler.onData(code, reason, doctor);
                        }
                        catch(Exception ex)
                        {
                            if( getDataHandler() != null )
                            {
                                dataHandler.onData(code, reason, null);
                            }
                        }
                    }
                }
                else
                {
                    if( getDataHandler() != null )
                    {
                        dataHandler.onData(code, reason, null);
                    }
                }
            }
        };

        HttpRequestUtil.sendRequestAsync( url, jsonObj, context, httpServiceHandler );
    }


    /** get patient info from server
     *
     * @param context
     * @param patientId
     * @param dataHandler
     */
    public void getPatientInfo(Context context, String patientId, DataHandler<Patient> dataHandler) {
        // Checks the network before building anything; with no network the handler gets code 10001
        // at once and no request is sent.
        if( !CheckNetUtil.checkNetWork(context) ) {
            if( dataHandler != null ) {
                dataHandler.onData(10001, "network is unreachable", null);
            }
            return;
        }

        try {
            HttpServiceHandler<Patient> httpServiceHandler = new HttpServiceHandler<Patient>(dataHandler) {
                @Override
                public void onResponse(int code, String reason, JSONObject msgData)
                {
                    if( code == 1 )
                    {
                        if( getDataHandler() != null )
                        {
                            JSONObject jsonPatientDetail = msgData.optJSONObject("patient");
                            // A code-1 answer without a "patient" object is logged, and the
                            // handler is never called.
                            if( jsonPatientDetail == null )
                            {
                                logger.error("json error! no patient data");
                                return;
                            }

                                Patient patient = new Patient();
                                patient.setPatientId(jsonPatientDetail.optString("patient_id"));
                                patient.setProfilePicOriginalId(jsonPatientDetail.optString
                                        ("profile_picture_original_id"));
                                UserInfo userInfo = patient.getUserInfo();
                                userInfo.setUserId(jsonPatientDetail.optLong("original_id"));
                                userInfo.setNickName(jsonPatientDetail.optString("nick_name"));
                                userInfo.setProfilePictureThumbnailId(jsonPatientDetail.optString("profile_picture_thumbnail_id"));
                                userInfo.setGender(jsonPatientDetail.optInt("gender"));
                                userInfo.setAge(jsonPatientDetail.optInt("age"));
                                userInfo.setMobile(jsonPatientDetail.optLong("mobile"));
                                userInfo.setLocationCode(jsonPatientDetail.optString("location_code"));

                                // The birthday comes from AppContext's stored profile birthday,
                                // not from the server answer.
                                patient.setBirthday(AppContext.getAppContext().getProfileBirthday());
                            dataHandler.onData(code, reason, patient);
                        }
                    }
                    else
                    {
                        if( getDataHandler() != null )
                        {
                            dataHandler.onData(code, reason, null);
                        }
                    }
                }
            };

            String address = AppContext.getAppContext().getServiceAddress("health_service");
            String methodUrl = "/v1/patient/get_info";
            String url = address + methodUrl;
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);

            HttpRequestUtil.sendRequestAsync( url, jsonObj, context, httpServiceHandler );
        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
        }
    }

    /** release the relation between patient and doctor
     *
     * @param context
     * @param patientId
     */
    public void release(Context context, String patientId, String doctorId, DataHandler dataHandler) {
        // Asks the server to release the relation. With code 1 the handler gets the raw msgData;
        // another code, or an error through onError, gives it null. It does not change the Doctor
        // table; updateDoctorRelation does that separately. An exception while setting up is only
        // logged.
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(10001, "network is unreachable", null);
                }
                return;
            }

            HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                @Override
                public void onResponse(int code, String reason, JSONObject msgData) {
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
                    // The base handling runs first, then the code and reason are passed on with
                    // null data.
                    super.onError(code, reason, ex);
                    logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(code, reason, null);
                    }
                }
            };

            String address = "http://api.service.example";
            String methodUrl = "/v1/patient/doctors/release";
            String url = address + methodUrl;
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "doctor_id", doctorId);
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
            JSONUtils.addJSONParam(jsonObj, "applicationID", IConstants.ApplicationID);
            HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * Same pattern as release, sending patient_id and the uploaded picture's object_id to the
     * picture-update endpoint. No network gives code 10001 at once.
     */
    public void updatePatientHeader(Context context, String patientId, String objectId, DataHandler dataHandler )
    {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(10001, "network is unreachable", null);
                }
                return;
            }

            HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                @Override
                public void onResponse(int code, String reason, JSONObject msgData) {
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
                    logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(code, reason, null);
                    }
                }
            };

            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String methodUrl = "/v1/patient/profile/picture/update";
            String url = urlService + methodUrl;
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
            JSONUtils.addJSONParam(jsonObj, "object_id", objectId);

            HttpRequestUtil.sendRequestAsync(url, jsonObj, context, httpServiceHandler);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
        }
    }

        /**
         * Sends the patient's nick name, gender, birthday and location code; the handler gets the
         * raw answer on code 1 and null otherwise. No network gives code 10001 at once.
         */
        public void updatePatientInfo(Context context, Patient patient, DataHandler dataHandler )
    {
        try {
            if (!CheckNetUtil.checkNetWork(context)) {
                if (dataHandler != null) {
                    dataHandler.onData(10001, "network is unreachable", null);
                }
                return;
            }

            HttpServiceHandler httpServiceHandler = new HttpServiceHandler(dataHandler) {
                @Override
                public void onResponse(int code, String reason, JSONObject msgData) {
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
                    logger.error("code=" + String.valueOf(code) + ",resson=" + reason);
                    if (getDataHandler() != null) {
                        getDataHandler().onData(code, reason, null);
                    }
                }
            };

            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String methodUrl = "/v1/patient/update_info";
            String url = urlService + methodUrl;
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patient.getPatientId());
            JSONUtils.addJSONParam(jsonObj, "nick_name", patient.getUserInfo().getNickName());
            JSONUtils.addJSONParam(jsonObj, "gender", patient.getUserInfo().getGender());
            JSONUtils.addJSONParam(jsonObj, "birthday", patient.getBirthday());
            JSONUtils.addJSONParam(jsonObj, "location_code", patient.getUserInfo().getLocationCode());

            HttpRequestUtil.sendRequestAsync( url, jsonObj, context, httpServiceHandler );

        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * Blocks on sendRequestSync, so it belongs off the main thread. A null result or null data
     * returns quietly. For example, counts of 2 notices and 0 relations post message 651 with 2
     * and fetch no relations.
     */
    public void getCounts(Context context, String patientId) {
        try{
            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String methodUrl = "/v1/patient/counts";
            String url = urlService + methodUrl;
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);

            ResultData resultData = HttpRequestUtil.sendRequestSync( url, jsonObj, context );
            if( resultData == null )
            {
                return;
            }

            JSONObject msgData = resultData.getJsonObject();
            if(msgData == null )
            {
                return;
            }

            Counts counts = new Counts();
            counts.setNewNoticeCount(msgData.optInt("new_notice_count"));
            counts.setNewRelationCount(msgData.optInt("new_relation_count"));

            if( counts.getNewNoticeCount() > 0 )
            {
                if( AppContext.getAppContext().getNewNoticeHandler() != null ) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    msg.what = 651;
                    bundle.putInt(Constants.Counts.NEW_NOTICE_COUNT, counts.getNewNoticeCount());
                    msg.setData(bundle);
                    AppContext.getAppContext().getNewNoticeHandler().sendMessage(msg);
                }
            }

            // Any new relation starts the background fetch of the relation history.
            if( counts.getNewRelationCount() > 0 )
            {
                getNewRelations(context, patientId);
            }
        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
        }
    }

    /**
     * Runs the history fetch on an AsyncTask thread, where getRelationChangeHistory waits for its
     * answer. Message 652 is sent only if the server accepts the new read time.
     */
    public void getNewRelations(Context context, String patientId) {
        AsyncTask task = new AsyncTask<Object, Void, List<Relation>>(){
            @Override
            protected List<Relation> doInBackground(Object... params) {
                List<Relation> relations=null;
                Context context = (Context) params[0];
                String patientId = (String) params[1];
                // A null context or patient id ends the task with a null result before any
                // request.
                if(context==null||patientId==null)
                    return relations;
                relations = getRelationChangeHistory(context, patientId);
                if(relations!=null&&relations.size()>0){
                    // Every relation built by getRelationChangeHistory carries the moment its
                    // answer was handled, so the first one's time is the read time sent.
                    boolean bResult = updateReadRelationTime(context, patientId, relations.get(0).getRelationChangeTime());
                    if( bResult )
                    {
                        Message msg = new Message();
                        msg.what = 652;
                        if( AppContext.getAppContext().getNewRelationHandle() != null ) {
                            AppContext.getAppContext().getNewRelationHandle().sendMessage(msg);
                        }
                    }
                }
                return relations;
            }

            @Override
            protected void onPostExecute(List<Relation> relations){
                if(relations==null||relations.size()<=0)
                    return;
                AppContext appContext = AppContext.getAppContext();
                for(Relation item:relations){
                    if(appContext.isShowingRecommendNotificationUI())//屏蔽新进入请求的提示
                        break;
                    if(item.getChangeType() == 1){
                    }else if(item.getChangeType() == 2){
                    }
                }
            }
        };
        task.execute(context, patientId);
    }

    private void unfriendDialog2(String nickName){

    }

    private void unfriendDialog(Relation relation)
    {
    }

    /**
     * @param context
     * @param patientId
     * @return
     */
    public List<Relation> getRelationChangeHistory(Context context,String patientId){
        // Sends the patient's access token as LoginToken with the V3 form post. With Status 200 it
        // turns on the voice reminder, saves the doctors, and shows one invitation pop-up per
        // doctor, closed by its right button. It returns one Relation per doctor, or null when
        // there are none.
        String url = ConstUtil.addressV3+"/user/getMyDoctorRelationHistory";
        JSONObject jsonObj = new JSONObject();
        JSONUtils.addJSONParam(jsonObj, "UserID", patientId);
        JSONUtils.addJSONParam(jsonObj, "DeviceID", IConstants.DeviceID);
        JSONUtils.addJSONParam(jsonObj, "ApplicationID",IConstants.ApplicationID );
        JSONUtils.addJSONParam(jsonObj, "LoginToken", AppContext.getAppContext().getPatient().getAccessToken());
        RequestParams params = new RequestParams();
        params.addBodyParameter("ht", jsonObj.toString());
        final List<Relation> relations = new ArrayList<Relation>();
        // Counted down on both success (in finally) and failure, so a waiting caller is always
        // released once the callback runs.
        final CountDownLatch answered = new CountDownLatch(1);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<Object>() {
            @Override
            public void onSuccess(ResponseInfo<Object> responseInfo) {
                try {
                    JSONObject jsonResult = new JSONObject((String) responseInfo.result);
                    jsonResult = jsonResult.optJSONObject("Result");
                    if(jsonResult.optInt("Status") == 200){
                        SingManager.getInstance().setVoiceReminder();
                        List<Doctor> doctorsRelations = PatientManager.this.parseJsonRelationChangeHistory(jsonResult);
                        // Called even when parsing gave null; then only saveDoctors2DB's Status 2
                        // to 3 update runs, ending every Status 2 row older than now.
                        PatientManager.getInstance().saveDoctors2DB(doctorsRelations);
                        if(doctorsRelations != null && doctorsRelations.size() > 0){
                            CommonPopUpWindow tip;
                            for (Doctor item:doctorsRelations ){
                                if(AppContext.getAppContext().getCurrentActivity() != null){
                                    // The current activity hosts the pop-up when there is one, and
                                    // the common activity otherwise.
                                    tip = new CommonPopUpWindow(AppContext.getAppContext().getCurrentActivity(),R.layout.popwindow_invite_notify);
                                }else {
                                    tip = new CommonPopUpWindow(AppContext.getAppContext().getCommonActivity(),R.layout.popwindow_invite_notify);
                                }
                                TextView textView = (TextView)tip.getPopView().findViewById(R.id.txt_title);
                                textView.setText(item.getDoctorName());
                                final CommonPopUpWindow finalTip = tip;
                                tip.registerClick(R.id.btn_right, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finalTip.dismiss();
                                    }
                                });
                                // One relation a doctor; the history carries no change time, so
                                // the time it was read is the one marked as read.
                                Relation relation = new Relation();
                                relation.setRelationChangeTime(new Date());
                                relations.add(relation);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    answered.countDown();
                }
            }

            @Override
            public void onFailure(HttpException e, String s) {
                logger.debug("服务器返回出错，请求最新变更消息失败");
                answered.countDown();
            }
        });
        // The answer comes on the main thread. Off it (as getNewRelations calls this) the answer
        // is awaited and its relations returned; on it, the answer is handled later and null is
        // returned.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                answered.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // An empty list becomes null, which is what the callers test for.
        return relations.isEmpty() ? null : relations;
    }




    /**
     * parse relation change history
     * @param msgData
     * @return
     */
    private List<Doctor> parseJsonRelationChangeHistory(JSONObject msgData) {
        // Returns null for a missing or empty ListInfo. Unlike parseData, one failing element,
        // such as a non-numeric DoctorID in Long.valueOf, makes the whole result null rather than
        // being skipped.
        List<Doctor> list = null;
        try {
            JSONArray relationsJson = msgData.optJSONArray("ListInfo");
            if( relationsJson == null || relationsJson.length() == 0 )
                return list;

            list = new ArrayList<Doctor>();
            for( int i=0; i<relationsJson.length(); i++ ) {
                JSONObject jsonRelation = relationsJson.optJSONObject(i);
                UserInfo userInfo = new UserInfo();
                Doctor doctor = new Doctor();
                doctor.setAreaID(jsonRelation.optString("AreaName"));
                doctor.setDoctorId(jsonRelation.optString("DoctorID"));
                doctor.setDoctorName(jsonRelation.optString("DoctorName"));
                doctor.setGender(jsonRelation.optString("Gender"));
                doctor.setJobTitle(jsonRelation.optString("JobTitle"));
                doctor.setMedicalJobTitle(jsonRelation.optString("MedicalJobTitle"));
                doctor.setTeachingTitle(jsonRelation.optString("TeachJobTitle"));
                doctor.setEducation(jsonRelation.optString("Education"));
                doctor.setDepartment(jsonRelation.optString("Department"));
                doctor.setHospitalId(jsonRelation.optInt("HospitalID"));
                doctor.setHospitalName(jsonRelation.optString("HospitalName"));
                doctor.setDepartmentId(jsonRelation.optInt("DepartmentID"));
                doctor.setDepartmentName(jsonRelation.optString("DepartmentName"));
                doctor.setTotalPatient(jsonRelation.optInt("TotalPatient"));
                doctor.setSkill(jsonRelation.optString("Skill"));
                doctor.setResume(jsonRelation.optString("Resume"));
                doctor.setAvatar(jsonRelation.optString("Avatar"));
                doctor.setTotalPatient(jsonRelation.optInt("TotalPatient"));
                doctor.setRelationStatus(jsonRelation.optString("RelationStatus"));
                userInfo.setUserId(Long.valueOf(doctor.getDoctorId()));
                userInfo.setNickName(doctor.getDoctorName());
                userInfo.setGender(doctor.getGender());
                userInfo.setMobile(Long.valueOf(doctor.getMobilePhone() == null ? "00000" : doctor.getMobilePhone()));
                userInfo.setAge(doctor.getAge());
                userInfo.setProfilePictureThumbnailId(doctor.getUniqueID());
                userInfo.setLocationCode(doctor.getLocation());
                doctor.setUserInfo(userInfo);
                list.add(doctor);

            }
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
            list = null;
        }
        return list;
    }

    /**set the patient latest recommend notification read time
     *
     * @param context
     * @param patientId
     */
    public boolean updateReadRelationTime(Context context, String patientId, Date lastInvitedTime )
    {
        // Blocks on sendRequestSync and returns true only when a result comes back with code 1; a
        // null result or any exception gives false. The time is sent formatted by
        // TimeUtil.formatToUtcDateTime.
        boolean bResult = true;

        try {
            String urlService = AppContext.getAppContext().getServiceAddress("health_service");
            String methodUrl = "/v1/patient/update_read_relation_time";
            String url = urlService + methodUrl;
            JSONObject jsonObj = new JSONObject();
            JSONUtils.addJSONParam(jsonObj, "patient_id", patientId);
            JSONUtils.addJSONParam(jsonObj, "read_relation_time", TimeUtil.formatToUtcDateTime(lastInvitedTime));

            ResultData resultData = HttpRequestUtil.sendRequestSync(url, jsonObj, context);
            if (resultData == null) {
                bResult = false;
            } else {
                if (resultData.getCode() == 1) {
                    bResult = true;
                } else {
                    bResult = false;
                }
            }
        }
        catch(Exception ex)
        {
            logger.error(ex.toString(), ex);
            bResult = false;
        }

        return bResult;
    }

    /**
     * Sets Status on rows matching OriginalId and host. It returns true whenever no exception is
     * thrown, even if no row matched, since the update count is not checked.
     */
    public boolean updateDoctorRelation(final long hostUserId,long originalId, int relation)
    {
        boolean bUpdated = true;
        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            String sql = "UPDATE Doctor SET Status=? WHERE OriginalId=? And HostUserId = ?";
            Object[] params = new Object[]{relation, originalId,hostUserId};
            queryRunner.update(sql, params);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
            bUpdated = false;
        }

        return bUpdated;
    }

    /**
     * Same as the other overload but matches the DoctorId column; saves write the same id into
     * both columns.
     */
    public boolean updateDoctorRelation(final long hostUserId,String doctorId, int relation)
    {
        boolean bUpdated = true;

        try {
            DbQueryRunner queryRunner = DbQueryRunner.getInstance();
            String sql = "UPDATE Doctor SET Status=? WHERE DoctorId=? And HostUserId = ?";
            Object[] params = new Object[]{relation, doctorId,hostUserId};
            queryRunner.update(sql, params);
        } catch (Exception ex) {
            logger.error(ex.toString(), ex);
            bUpdated = false;
        }

        return bUpdated;
    }


    /**
     * Deletes every doctor row of every host. There is no try, so a failure propagates; otherwise
     * it returns true.
     */
    public boolean deleteDoctors()
    {
        DbQueryRunner queryRunner = DbQueryRunner.getInstance();
        queryRunner.update("DELETE FROM Doctor",new Object[0]);
        return true;
    }
    /**
     * get doctor pack from server
     * @param context
     * @param patient_id
     * @param dataHandler
     */
    public void getDoctorProducts(Context context,String patient_id, DataHandler dataHandler) {
        // Only a code-1 answer reaches the handler, with msgData mapped to DoctorProducts by
        // JSONUtils.json2Bean. Other codes and errors are left to the base HttpServiceHandler.
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        String addressservice = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/doctor_products/list";
        String url = addressservice + methodUrl;
        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                if (1 == code) {
                    DoctorProducts doctorProducts = JSONUtils.json2Bean(msgData.toString(), DoctorProducts.class);
                    dataHandler.onData(code, "", doctorProducts);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable ex) {
                super.onError(code, reason, ex);
            }
        };
        HttpRequestUtil.sendRequestAsync(url, reqJson, context, httpHandler);
    }
    /**
     * 提交病人的评价
     * @param context
     * @param patient_id
     * @param doctor_id
     * @param grade
     * @param text
     * @param dataHandler
     */
    public void setPatientRate(Context context,String patient_id,String doctor_id,String grade,String text,String extra_info,DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "grade", grade);
        JSONUtils.addJSONParam(reqJson, "text", text);
        JSONUtils.addJSONParam(reqJson, "extra_info", extra_info);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/ratings/create";
        String url = address + methodUrl;
        // sendSimpleRequestAsync passes the answer straight to dataHandler with no parsing here.
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson, context, dataHandler);
    }

    /**
     *
     * 提交病人的投诉
     */
    public void setPatientComplain(Context context,String patient_id,String doctor_id,JSONArray reason_ids,String description,DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        // reason_codes is sent as a JSON array, not as text.
        JSONUtils.addJSONParam(reqJson, "reason_codes", reason_ids);
        JSONUtils.addJSONParam(reqJson, "description", description);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/complain";
        String url = address + methodUrl;
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson, context, dataHandler);
    }

    /**
     * 创建订单
     * @param context
     * @param patient_id
     * @param doctor_id
     *
     * @param dataHandler
     */
    public void setOrderCreate(Context context,String patient_id,String doctor_id,int product_id,String product_name,int product_number,int pay_channel,DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "product_id", product_id);
        JSONUtils.addJSONParam(reqJson, "product_name", product_name);
        JSONUtils.addJSONParam(reqJson, "product_number", product_number);
        JSONUtils.addJSONParam(reqJson, "pay_channel", pay_channel);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/order/create";
        String url = address + methodUrl;
        // Code 1 passes the raw msgData; onError passes an empty string as data rather than null,
        // and other codes do not call back.
        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                if (1 == code) {
                    dataHandler.onData(code, reason, msgData);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable ex) {
                super.onError(code, reason, ex);
                dataHandler.onData(code, reason, "");
            }
        };
        HttpRequestUtil.sendRequestAsync(url, reqJson,context, httpHandler);
    }
    /**
     * 更改病人的订单
     * @param context
     * @param patient_id
     * @param doctor_id
     * @param product_id
     * @param product_name
     * @param product_number
     * @param dataHandler
     */
    public void setPatientChangeOrder(Context context,String patient_id,String doctor_id,String product_id,String product_name,String product_number,DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "product_id", product_id);
        JSONUtils.addJSONParam(reqJson, "product_name", product_name);
        JSONUtils.addJSONParam(reqJson, "product_number", product_number);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/patient_plan/change";
        String url = address + methodUrl;
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson,context, dataHandler);
    }

    /**
     * 获取对医生的评价列表
     * @param context
     * @param doctor_id
     * @param rating_id
     * @param request_number
     * @param dataHandler
     */
    public void getToDoctorList(Context context,String doctor_id,String rating_id,String request_number,DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "rating_id", rating_id);
        JSONUtils.addJSONParam(reqJson, "request_number", request_number);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/ratings/to_doctor/list";
        String url = address + methodUrl;
        // Code 1 maps the answer to RattingDoctor and reports "success" as the reason; onError
        // passes the error with null.
        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                if (1 == code) {
                    RattingDoctor rattingDoctor = JSONUtils.json2Bean(msgData.toString(), RattingDoctor.class);
                    dataHandler.onData(code, "success", rattingDoctor);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable ex) {
                super.onError(code, reason, ex);
                dataHandler.onData(code,reason,null);
            }
        };
        HttpRequestUtil.sendRequestAsync(url, reqJson,context, httpHandler);
    }

    /**
     *
     * @param context
     * @param doctor_id
     * @param patient_id
     * @param call_type
     * @param dataHandler
     */
    public void getCallPrepare(Context context,String doctor_id,String patient_id,int call_type,DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "call_type", call_type);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/call/prepare";
        String url = address + methodUrl;
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson,context, dataHandler);
    }

    /**
     *
     * @param context
     * @param doctor_id
     * @param patient_id
     * @param rating
     * @param product_icon_id
     * @param product_name
     * @param rating_text
     * @param patient_diseases
     * @param dataHandler
     */
    public void setMarkNum(Context context,String doctor_id,String patient_id,String rating,String product_icon_id,String product_name,String rating_text,String patient_diseases,DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "rating", rating);
        JSONUtils.addJSONParam(reqJson, "product_icon_id", product_icon_id);
        JSONUtils.addJSONParam(reqJson, "product_name", product_name);
        JSONUtils.addJSONParam(reqJson, "rating_text", rating_text);
        JSONUtils.addJSONParam(reqJson, "patient_diseases", patient_diseases);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/ratings/to_doctor/add";
        String url = address + methodUrl;
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson,context, dataHandler);
    }

    public void getRatingToDoctorState(Context context, String doctor_id, String patient_id, DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/ratings/to_doctor/check";
        String url = address + methodUrl;
        HttpRequestUtil.sendSimpleRequestAsync(url, reqJson,context, dataHandler);
    }

    /**
     * Sends bank details, reason codes and the password with sendRequestAsyncEncrypted instead of
     * the plain sender. Only code 1 reaches the handler, with the raw answer.
     */
    public void terminalService(Context context, String doctor_id, String patient_id, String bank_name,String bank_account_number, String name_on_card,JSONArray reason_codes,String reason_memo,String password,DataHandler dataHandler ){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "doctor_id", doctor_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "bank_name", bank_name);
        JSONUtils.addJSONParam(reqJson, "bank_account_number", bank_account_number);
        JSONUtils.addJSONParam(reqJson, "name_on_card", name_on_card);
        JSONUtils.addJSONParam(reqJson, "reason_codes", reason_codes);
        JSONUtils.addJSONParam(reqJson, "reason_memo", reason_memo);
        JSONUtils.addJSONParam(reqJson, "password", password);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/patient_plan/unsub";
        String url = address + methodUrl;
        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                if(1 == code){
                    dataHandler.onData(code,"",msgData);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable ex) {
                super.onError(code, reason, ex);
            }
        };
        HttpRequestUtil.sendRequestAsyncEncrypted(url, reqJson,context, httpHandler);
    }

    /**
     * Uses the same encrypted sender and the same code-1-only callback as terminalService, for a
     * refund request.
     */
    public void patientRefundService(Context context,String back_amount,String withdrew_order_id,String patient_id, String bank_name, String bank_account_number, String name_on_card, String password,DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "back_amount", back_amount);
        JSONUtils.addJSONParam(reqJson, "withdrew_order_id", withdrew_order_id);
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "bank_name", bank_name);
        JSONUtils.addJSONParam(reqJson, "bank_account_number", bank_account_number);
        JSONUtils.addJSONParam(reqJson, "name_on_card", name_on_card);
        JSONUtils.addJSONParam(reqJson, "password", password);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/refund";
        String url = address + methodUrl;
        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                if(1 == code){
                    dataHandler.onData(code,"",msgData);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable ex) {
                super.onError(code, reason, ex);
            }
        };
        HttpRequestUtil.sendRequestAsyncEncrypted(url, reqJson,context, httpHandler);
    }

    /**
     * Loads the patient's active doctors (Status 1 to 3) and stores them in AppContext through
     * setCachePatientsMap, keyed by UserInfo userId, which is the OriginalId column. The patient
     * id must be numeric text. A null list leaves the cached map untouched.
     */
    public List<Doctor> loadAndCacheDoctors() {
        HashMap cacheDoctorsMap = new HashMap();
        List<Doctor> temp = getDoctorListfromDB(Long.valueOf(AppContext.getAppContext().getPatient().getPatientId()));
        if( temp != null ) {
            for(Doctor item : temp)
            {
                cacheDoctorsMap.put(item.getUserInfo().getUserId(), item);
            }

            AppContext.getAppContext().setCachePatientsMap(cacheDoctorsMap);
        }
        return  temp;
    }

    // 获取已使用的支付服务列表
    public void getPayTypeUse(Context context, String patient_id, DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/pay_type_used/list";
        String url = address + methodUrl;
        // Only code 1 reaches the handler, with msgData mapped to PayTypeUse; other codes and
        // errors go only to the base handler.
        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                if ( 1 == code) {
                    PayTypeUse payTypeUse = JSONUtils.json2Bean(msgData.toString(), PayTypeUse.class);
                    dataHandler.onData(code, "", payTypeUse);
                }
            }
            @Override
            public void onError(int code, String reason, Throwable ex) {
                super.onError(code, reason, ex);
            }
        };
        HttpRequestUtil.sendRequestAsync(url, reqJson,context, httpHandler);
    }
    /**
     * check the remain Duration
     * @param context
     * @param patient_id
     * @param doctor_id
     * @param dataHandler
     */
    public void getRemainDuration(Context context, String patient_id, String doctor_id, DataHandler dataHandler){
        JSONObject reqJson = new JSONObject();
        JSONUtils.addJSONParam(reqJson, "patient_id", patient_id);
        JSONUtils.addJSONParam(reqJson, "doctor_id",doctor_id);
        String address = AppContext.getAppContext().getServiceAddress("health_service");
        String methodUrl = "/v1/patient/call/remain_duration";
        String url = address + methodUrl;
        // Every code from onResponse reaches the handler: code 1 with msgData mapped to
        // RemainDuration, any other code with null.
        HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
            @Override
            public void onResponse(int code, String reason, JSONObject msgData) {
                if ( 1 == code ) {
                    RemainDuration remainDuration = JSONUtils.json2Bean(msgData.toString(), RemainDuration.class);
                    dataHandler.onData(code, "", remainDuration);
                }else{
                    dataHandler.onData(code,"",null);
                }

            }
            @Override
            public void onError(int code, String reason, Throwable ex) {
                super.onError(code, reason, ex);
            }
        };
        HttpRequestUtil.sendRequestAsync(url, reqJson,context, httpHandler);
    }

    /**
     *查看余额
     */
public void getCashBack(Context context,String doctor_id,String patient_id,DataHandler dataHandler){
    JSONObject reqJson = new JSONObject();
    JSONUtils.addJSONParam(reqJson, "doctor_id",doctor_id);
    JSONUtils.addJSONParam(reqJson, "patient_id",patient_id);

    String address = AppContext.getAppContext().getServiceAddress("health_service");
    String methodUrl = "/v1/patient/back_amount/get";
    String url = address + methodUrl;
    HttpServiceHandler httpHandler = new HttpServiceHandler(dataHandler) {
        @Override
        public void onResponse(int code, String reason, JSONObject msgData) {
            // Code 1 gives the back_amount as text; if the key is missing, getString throws, the
            // trace is printed, and the handler is not called.
            if ( 1 == code ) {
                   try {
                        String relValue = msgData.getString("back_amount");
                        dataHandler.onData(code,"",relValue);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }else{
                dataHandler.onData(code,"",null);
            }

        }
        @Override
        public void onError(int code, String reason, Throwable ex) {
            super.onError(code, reason, ex);
        }
    };
    HttpRequestUtil.sendRequestAsync(url, reqJson,context, httpHandler);
}

    /**
     * Holds the single instance; it is built when getInstance first touches this class.
     */
    static class PatientManagerHolder
    {
        static PatientManager patientManager = new PatientManager();
    }
}
