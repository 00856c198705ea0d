package com.belnonex.pfu.cloudapi;

/**
 * The signed-in user of a cloud service, as filled by the API classes' getUser().
 */
public class CloudUser {

	/**
	 * The account's user name; the services give the e-mail address here.
	 */
	private String mUserName = "";

	private String mUserId = "";

	public CloudUser() {
	}

	public void setCloudType(String cloudType) {
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}

	public void setQuato(long quato) {
	}

	public String getmUserId() {
		return mUserId;
	}

	public void setmUserId(String userId) {
		mUserId = userId;
	}
}
