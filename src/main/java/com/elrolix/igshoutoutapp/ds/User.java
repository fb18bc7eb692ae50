/*
 * A mutable holder for the signed-in user: AppConstants.clearOffUser blanks every field on logout,
 * and the action bar reads the balance when it is built.
 */
package com.elrolix.igshoutoutapp.ds;

/**
 * The signed-in user, filled from the sign-in reply's user_details.
 */
public class User {

	/**
	 * The string fields are null until set and empty strings after clearOffUser.
	 */
	private String mUserID;
	private String mEmailID;
	private String mName;
	private String mFullName;
	private String mType;
	/**
	 * A string shown after "$" in the action bar; after clearOffUser it is "", so the bar would
	 * show "$" alone.
	 */
	private String mCoinsBalance;
	private String mStatus;
	private String mTimezoneID;
	private String mKik;
	private String instagramName;
	/**
	 * A boxed Boolean defaulting to false; clearOffUser sets it back to false.
	 */
	private Boolean isNotificationEnabled = false;

	public String getmUserID() {
		return mUserID;
	}

	public void setmUserID(String mUserID) {
		this.mUserID = mUserID;
	}

	public String getmEmailID() {
		return mEmailID;
	}

	public void setmEmailID(String mEmailID) {
		this.mEmailID = mEmailID;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public void setmFullName(String mFullName) {
		this.mFullName = mFullName;
	}

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public String getmCoinsBalance() {
		return mCoinsBalance;
	}

	public void setmCoinsBalance(String mCoinsBalance) {
		this.mCoinsBalance = mCoinsBalance;
	}

	public void setmStatus(String mStatus) {
		this.mStatus = mStatus;
	}

	public void setmTimezoneID(String mTimezoneID) {
		this.mTimezoneID = mTimezoneID;
	}

	public void setmKik(String mKik) {
		this.mKik = mKik;
	}

	public String getInstagramName() {
		return instagramName;
	}

	public void setInstagramName(String instagramName) {
		this.instagramName = instagramName;
	}

	public Boolean getIsNotificationEnabled() {
		return isNotificationEnabled;
	}

	public void setIsNotificationEnabled(Boolean isNotificationEnabled) {
		this.isNotificationEnabled = isNotificationEnabled;
	}
}
