/*
 * Holds a doctor's profile: identity, hospital and department, titles, ratings, product and
 * relation data, and tokens. Most fields have a plain getter and setter with no checks. The only
 * logic is setGender(String), which turns text into the int gender and hands it to the inherited
 * setter, plus the defaults: doctorName starts as "" and status as 2. toString shows a fixed
 * subset of the fields.
 */
package model;

import java.util.Date;
import java.util.List;

/**
 * A doctor: the user fields of UserInfo plus the profile of the doctor. The gender is the
 * inherited int; setGender(String) takes the text form some services send.
 */
public class Doctor extends UserInfo {
	/**
	 * Fixed serialization version, so serialized doctors stay readable as long as the fields
	 * remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The doctor's id is text, while hospitalId and departmentId are ints.
	 */
	private String doctorId;
	/**
	 * Starts as "", so a new doctor's name shows as empty text rather than null;
	 * setDoctorName(null) still stores null.
	 */
	private String doctorName = "";
	private int lastFlag;
	private String profilePicOriginalId;
	private String backgroundImageId;
	private String birthday;
	/**
	 * Stays 0 until set, as does departmentId; 0 is also what an int field holds when a value was
	 * never given.
	 */
	private int hospitalId;
	private String hospitalName;
	private int departmentId;
	private String departmentName;
	private boolean enableCallMe;
	/**
	 * Null until setTags is called; the list is stored as given, not copied, so later changes to
	 * it show through getTags.
	 */
	private List<Tag> tags;
	private String jobTitle;
	private String teachingTitle;
	private String medicalJobTitle;
	/**
	 * Stays 0 until set; nothing here checks that it is non-negative.
	 */
	private int totalPatient;
	private boolean openVip;
	private boolean open_service;
	private String composite_grade;
	private String grade_number;
	private FirstRatting firstRatting;
	private RattingInfo rattingInfo;
	private DoctorProductInfo product_info;
	private String userToken;
	private String accessToken;
	private String areaID;
	private String education;
	private String department;
	private String skill;
	private String resume;
	private String avatar;
	private String relationStatus;
	private String userRelationStatus;
	private String doctorRelationStatus;
	private String mobilePhone;
	private String uniqueID;
	private String location;
	private String experience;
	private String recordCreateTime;
	private String parentInstitutionID;
	/** 2: in a relation with the patient, as the doctors from the service's answers are; as in Patient. */
	private int status = 2;
	/**
	 * An int here, while DoctorProductInfo keeps product_level as text, so comparing the two needs
	 * a conversion.
	 */
	private int product_level;
	private String product_name;
	private String product_icon_id;
	/**
	 * Kept by reference: changing the passed Date afterwards changes this doctor's value too, and
	 * getCreatedRelationTime returns the same object.
	 */
	private Date createdRelationTime;

	/**
	 * Sets the inherited gender from its decimal text, e.g. "1"; an empty or non-numeric text
	 * gives 0.
	 */
	public void setGender(String gender) {
		// Trims before matching and parsing, so " 2 " gives 2 and "-1" gives -1; a null, "" or
		// "male" gives 0. A digit string too long for an int still matches the pattern, and then
		// parseInt throws NumberFormatException.
		int value = 0;
		if (gender != null && gender.trim().matches("-?\\d+")) {
			value = Integer.parseInt(gender.trim());
		}
		// Overload resolution picks the inherited setGender(int) for an int argument, so this call
		// does not come back into this method.
		setGender(value);
	}

	public String getDoctorId() {
		return doctorId;
	}

	public void setDoctorId(String doctorId) {
		this.doctorId = doctorId;
	}

	public String getDoctorName() {
		return doctorName;
	}

	public void setDoctorName(String doctorName) {
		this.doctorName = doctorName;
	}

	public int getLastFlag() {
		return lastFlag;
	}

	public void setLastFlag(int lastFlag) {
		this.lastFlag = lastFlag;
	}

	public String getProfilePicOriginalId() {
		return profilePicOriginalId;
	}

	public void setProfilePicOriginalId(String profilePicOriginalId) {
		this.profilePicOriginalId = profilePicOriginalId;
	}

	public String getBackgroundImageId() {
		return backgroundImageId;
	}

	public void setBackgroundImageId(String backgroundImageId) {
		this.backgroundImageId = backgroundImageId;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public int getHospitalId() {
		return hospitalId;
	}

	public void setHospitalId(int hospitalId) {
		this.hospitalId = hospitalId;
	}

	public String getHospitalName() {
		return hospitalName;
	}

	public void setHospitalName(String hospitalName) {
		this.hospitalName = hospitalName;
	}

	public int getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(int departmentId) {
		this.departmentId = departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	/**
	 * False until set, like openVip.
	 */
	public boolean isEnableCallMe() {
		return enableCallMe;
	}

	public void setEnableCallMe(boolean enableCallMe) {
		this.enableCallMe = enableCallMe;
	}

	/**
	 * Returns the stored list itself, or null when none was set.
	 */
	public List<Tag> getTags() {
		return tags;
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getTeachingTitle() {
		return teachingTitle;
	}

	public void setTeachingTitle(String teachingTitle) {
		this.teachingTitle = teachingTitle;
	}

	public void setMedicalJobTitle(String medicalJobTitle) {
		this.medicalJobTitle = medicalJobTitle;
	}

	public int getTotalPatient() {
		return totalPatient;
	}

	public void setTotalPatient(int totalPatient) {
		this.totalPatient = totalPatient;
	}

	public boolean isOpenVip() {
		return openVip;
	}

	public void setOpenVip(boolean openVip) {
		this.openVip = openVip;
	}

	public void setOpen_service(boolean open_service) {
		this.open_service = open_service;
	}

	public String getComposite_grade() {
		return composite_grade;
	}

	public void setComposite_grade(String composite_grade) {
		this.composite_grade = composite_grade;
	}

	public String getGrade_number() {
		return grade_number;
	}

	public void setGrade_number(String grade_number) {
		this.grade_number = grade_number;
	}

	public FirstRatting getFirstRatting() {
		return firstRatting;
	}

	public void setFirstRatting(FirstRatting firstRatting) {
		this.firstRatting = firstRatting;
	}

	public void setRattingInfo(RattingInfo rattingInfo) {
		this.rattingInfo = rattingInfo;
	}

	public void setProduct_info(DoctorProductInfo product_info) {
		this.product_info = product_info;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setAreaID(String areaID) {
		this.areaID = areaID;
	}

	public void setEducation(String education) {
		this.education = education;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setSkill(String skill) {
		this.skill = skill;
	}

	public void setResume(String resume) {
		this.resume = resume;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public void setRelationStatus(String relationStatus) {
		this.relationStatus = relationStatus;
	}

	public void setUserRelationStatus(String userRelationStatus) {
		this.userRelationStatus = userRelationStatus;
	}

	public void setDoctorRelationStatus(String doctorRelationStatus) {
		this.doctorRelationStatus = doctorRelationStatus;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getLocation() {
		return location;
	}

	public String getExperience() {
		return experience;
	}

	public void setExperience(String experience) {
		this.experience = experience;
	}

	public void setRecordCreateTime(String recordCreateTime) {
		this.recordCreateTime = recordCreateTime;
	}

	public void setParentInstitutionID(String parentInstitutionID) {
		this.parentInstitutionID = parentInstitutionID;
	}

	/**
	 * Returns 2 unless setStatus changed it.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getProduct_level() {
		return product_level;
	}

	public void setProduct_level(int product_level) {
		this.product_level = product_level;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProduct_icon_id() {
		return product_icon_id;
	}

	public void setProduct_icon_id(String product_icon_id) {
		this.product_icon_id = product_icon_id;
	}

	/**
	 * Returns the stored Date itself, not a copy, so changing it changes this doctor.
	 */
	public Date getCreatedRelationTime() {
		return createdRelationTime;
	}

	public void setCreatedRelationTime(Date createdRelationTime) {
		this.createdRelationTime = createdRelationTime;
	}

	@Override
	public String toString() {
		// Lists only these fields; tokens, phone and the inherited UserInfo fields are left out
		// (Patient.toString, by contrast, appends super.toString). A null value prints as "null".
		return "Doctor [doctorId=" + doctorId + ", doctorName=" + doctorName
				+ ", status=" + status + ", hospitalId=" + hospitalId
				+ ", hospitalName=" + hospitalName + ", departmentId=" + departmentId
				+ ", departmentName=" + departmentName + ", jobTitle=" + jobTitle
				+ ", teachingTitle=" + teachingTitle + ", totalPatient=" + totalPatient
				+ ", enableCallMe=" + enableCallMe + ", openVip=" + openVip
				+ ", product_level=" + product_level + ", product_name=" + product_name
				+ ", product_icon_id=" + product_icon_id
				+ ", createdRelationTime=" + createdRelationTime + "]";
	}
}
