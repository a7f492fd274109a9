/*
 * Holds app-wide state in the single Application object. onCreate stores it in a static field so
 * that managers, DAOs and screens reach it through getAppContext (getInstance returns the same
 * object), and it starts the shared image loader with default settings. BaseFragmentActivity
 * records the current and common activities here. Screens register Handlers here, and other code
 * looks them up and sends messages only when one is present. The fields start unset, so each
 * getter returns null or false until a setter is called.
 */
package com.valbedor.heartmark.application;

import android.app.Application;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;
import java.util.Map;

import model.Notice;
import model.Patient;
import model.UserInfo;

/**
 * The application: holds the logged-in user, the handlers that screens register for the managers'
 * messages, small caches and the service addresses.
 */
public class AppContext extends Application {

	/**
	 * Set in onCreate and null before it runs, so any static access earlier than Application
	 * creation gets null.
	 */
	private static AppContext instance;

	private UserInfo currentUser;
	private Patient patient;
	private boolean login;
	private boolean loginOffLine;
	private boolean showingRecommendNotificationUI;
	private String profileBirthday;
	/**
	 * Notice cache; NoticeListFragment sets it back to null once the list has been shown.
	 */
	private List<Notice> noticeList;
	/**
	 * Values of any type keyed by Long, so callers must cast what they read.
	 */
	private Map<Long, ?> cachePatientsMap;

	/**
	 * BaseFragmentActivity sets this in onResume and clears it in onDestroy only if it still
	 * points at that activity, so it can be null between screens.
	 */
	private FragmentActivity currentActivity;
	/**
	 * Set only when a CommonActivity is created, and cleared by that same activity's onDestroy.
	 */
	private FragmentActivity commonActivity;

	/**
	 * Each Handler field is a slot that a screen fills while it wants messages; readers must check
	 * for null before sending, as NoticeListFragment does.
	 */
	private Handler chatSessionHandler;
	private Handler newNoticeHandler;
	private Handler newNoticeListHandler;
	private Handler newCountDoctorHandle;
	private Handler newRelationHandle;
	private Handler newInviteListHandle;
	private Handler newTipsHomeHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before anything calls getAppContext; DbQueryRunner.getInstance compares its
		// context with this object and opens a new runner when the application changes.
		instance = this;
		// Every displayImage call, such as those in ChatSessionAdapter, depends on this init
		// having run first.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public static AppContext getAppContext() {
		return instance;
	}

	public static AppContext getInstance() {
		return instance;
	}

	/**
	 * The same ImageLoader singleton that onCreate initialised.
	 */
	public static ImageLoader getImageLoader() {
		return ImageLoader.getInstance();
	}

	/**
	 * The address of a back-end service, kept as a string resource named after the service.
	 */
	public String getServiceAddress(String name) {
		// getIdentifier finds a string resource by name and returns 0 when there is none, which
		// yields null here; for example, "image_service" resolves to the string resource of that
		// name.
		int id = getResources().getIdentifier(name, "string", getPackageName());
		return id == 0 ? null : getString(id);
	}

	public UserInfo getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(UserInfo currentUser) {
		this.currentUser = currentUser;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}

	public boolean isLoginOffLine() {
		return loginOffLine;
	}

	public void setLoginOffLine(boolean loginOffLine) {
		this.loginOffLine = loginOffLine;
	}

	public boolean isShowingRecommendNotificationUI() {
		return showingRecommendNotificationUI;
	}

	public void setShowingRecommendNotificationUI(boolean showingRecommendNotificationUI) {
		this.showingRecommendNotificationUI = showingRecommendNotificationUI;
	}

	public String getProfileBirthday() {
		return profileBirthday;
	}

	public void setProfileBirthday(String profileBirthday) {
		this.profileBirthday = profileBirthday;
	}

	public List<Notice> getNoticeList() {
		return noticeList;
	}

	public void setNoticeList(List<Notice> noticeList) {
		this.noticeList = noticeList;
	}

	public Map<Long, ?> getCachePatientsMap() {
		return cachePatientsMap;
	}

	public void setCachePatientsMap(Map<Long, ?> cachePatientsMap) {
		this.cachePatientsMap = cachePatientsMap;
	}

	public FragmentActivity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(FragmentActivity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public FragmentActivity getCommonActivity() {
		return commonActivity;
	}

	public void setCommonActivity(FragmentActivity commonActivity) {
		this.commonActivity = commonActivity;
	}

	public Handler getChatSessionHandler() {
		return chatSessionHandler;
	}

	public void setChatSessionHandler(Handler chatSessionHandler) {
		this.chatSessionHandler = chatSessionHandler;
	}

	public Handler getNewNoticeHandler() {
		return newNoticeHandler;
	}

	public void setNewNoticeHandler(Handler newNoticeHandler) {
		this.newNoticeHandler = newNoticeHandler;
	}

	public Handler getNewNoticeListHandler() {
		return newNoticeListHandler;
	}

	public void setNewNoticeListHandler(Handler newNoticeListHandler) {
		this.newNoticeListHandler = newNoticeListHandler;
	}

	public Handler getNewCountDoctorHandle() {
		return newCountDoctorHandle;
	}

	public void setNewCountDoctorHandle(Handler newCountDoctorHandle) {
		this.newCountDoctorHandle = newCountDoctorHandle;
	}

	public Handler getNewRelationHandle() {
		return newRelationHandle;
	}

	public void setNewRelationHandle(Handler newRelationHandle) {
		this.newRelationHandle = newRelationHandle;
	}

	public Handler getNewInviteListHandle() {
		return newInviteListHandle;
	}

	public void setNewInviteListHandle(Handler newInviteListHandle) {
		this.newInviteListHandle = newInviteListHandle;
	}

	public Handler getNewTipsHomeHandler() {
		return newTipsHomeHandler;
	}

	public void setNewTipsHomeHandler(Handler newTipsHomeHandler) {
		this.newTipsHomeHandler = newTipsHomeHandler;
	}
}
