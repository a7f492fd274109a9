/*
 * Stores a login result in AppContext, both as a new Patient session object and as the current
 * user.
 */
package com.valbedor.heartmark.business;

import com.valbedor.heartmark.application.AppContext;

import java.util.Date;

import model.LoginInfo;
import model.Patient;

public class LoginManager {

	/**
	 * Copies the token, password and user id into a fresh Patient and always returns true.
	 */
	public static boolean save(LoginInfo loginInfo) {
		Patient patient = new Patient();
		patient.setAccessToken(loginInfo.getLogintoken());
		patient.setPassword(loginInfo.getPassword());
		patient.setLastRelationChangeTime("");
		patient.setPatientId(loginInfo.getUserid());
		patient.getJsonTags();//如果是空的话就生成一个
		patient.setCreatedRelationTime(new Date());
		patient.setStatus(0);
		AppContext.getAppContext().setPatient(patient);

		AppContext.getAppContext().setCurrentUser(loginInfo);
		return true;
	}
}
