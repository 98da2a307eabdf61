/*
 * Plain holder for one failed device: its token, user ID, OS name and version, error code, and
 * project and bundle IDs. Every field is a String with a getter and a setter. None is validated,
 * and each stays null until it is set, so a reader must allow for null in any of them.
 */
package com.talrifen.xpush.service.EtcService.type;

/**
 * A device whose notification failed, as read from t_mobile; projectID and bundleID are set only
 * for multi-project messages.
 */
public class DeviceInfo {
	private String token;
	private String userID;
	private String osVersion;
	private String os;
	private String errorCode;
	private String projectID;
	private String bundleID;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getProjectID() {
		return projectID;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	public String getBundleID() {
		return bundleID;
	}

	public void setBundleID(String bundleID) {
		this.bundleID = bundleID;
	}

	@Override
	public String toString() {
		// Lists all seven fields and prints unset ones as "null", so a whole DeviceInfo can go
		// into a log line without checks.
		return "DeviceInfo [token=" + token + ", userID=" + userID + ", osVersion=" + osVersion + ", os=" + os + ", errorCode=" + errorCode
				+ ", projectID=" + projectID + ", bundleID=" + bundleID + "]";
	}
}
