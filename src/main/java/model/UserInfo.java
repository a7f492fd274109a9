/*
 * Holds the common user fields and lets a holder read or replace them as one group. getUserInfo
 * hands out this same object, and setUserInfo copies every field from another instance. Because no
 * copy is returned, passing the result of getUserInfo back to setUserInfo does nothing, and a
 * caller that edits the returned object edits this user.
 */
package model;

import java.io.Serializable;

/**
 * The user fields shared by Doctor, Patient and LoginInfo. getUserInfo() returns this object, so
 * writes through it change the user itself.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private long userId;
	private String nickName;
	private String profilePictureThumbnailId;
	private String locationCode;
	private long mobile;
	private int gender;
	private int age;
	private String alpha;
	/**
	 * A string with a setter but no getter; it is still copied by setUserInfo and printed by
	 * toString.
	 */
	private String updateTime;
	/**
	 * The only public field. It has no getter or setter, but setUserInfo copies it and toString
	 * prints it like the private ones.
	 */
	public String productIconId;

	public UserInfo getUserInfo() {
		return this;
	}

	/**
	 * Copies the user fields of the given object onto this one; copying an object onto itself
	 * changes nothing.
	 */
	public void setUserInfo(UserInfo userInfo) {
		// A null source leaves all fields as they were instead of throwing a NullPointerException.
		if (userInfo == null || userInfo == this) {
			return;
		}
		// Copies field by field: primitives by value and strings by reference, which is enough
		// because String is immutable, so afterwards the two objects share nothing that can
		// change.
		this.userId = userInfo.userId;
		this.nickName = userInfo.nickName;
		this.profilePictureThumbnailId = userInfo.profilePictureThumbnailId;
		this.locationCode = userInfo.locationCode;
		this.mobile = userInfo.mobile;
		this.gender = userInfo.gender;
		this.age = userInfo.age;
		this.alpha = userInfo.alpha;
		this.updateTime = userInfo.updateTime;
		this.productIconId = userInfo.productIconId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getProfilePictureThumbnailId() {
		return profilePictureThumbnailId;
	}

	public void setProfilePictureThumbnailId(String profilePictureThumbnailId) {
		this.profilePictureThumbnailId = profilePictureThumbnailId;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public long getMobile() {
		return mobile;
	}

	public void setMobile(long mobile) {
		this.mobile = mobile;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public String getAlpha() {
		return alpha;
	}

	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public String toString() {
		// Prints all ten fields in declaration order; a null string shows as the text null.
		return "UserInfo [userId=" + userId + ", nickName=" + nickName
				+ ", profilePictureThumbnailId=" + profilePictureThumbnailId
				+ ", locationCode=" + locationCode + ", mobile=" + mobile
				+ ", gender=" + gender + ", age=" + age + ", alpha=" + alpha
				+ ", updateTime=" + updateTime + ", productIconId=" + productIconId + "]";
	}
}
