package model;

/**
 * The login answer: user id, login token and password. The field names are the JSON keys, so the
 * bean can be filled with gson as well as with the setters.
 */
public class LoginInfo extends UserInfo {
	private static final long serialVersionUID = 1L;

	/**
	 * The lower-case names are the JSON keys "userid" and "logintoken". Renaming a field stops
	 * gson from filling it.
	 */
	private String userid;
	private String logintoken;
	private String password;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getLogintoken() {
		return logintoken;
	}

	public void setLogintoken(String logintoken) {
		this.logintoken = logintoken;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
