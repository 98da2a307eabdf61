/*
 * Holds notification settings meant to be shared by other services: the multi-app-with-project-ID
 * switch, two badge flags and a retry count. The lifecycle is inherited unchanged, so values come
 * only from the setters, and NotificationBuilderService reads the multi-app flag during its own
 * start.
 */
package com.talrifen.xpush.service.notification;

import com.talrifen.xpush.service.notification.constants.Constants;

import jp.ossc.nimbus.core.ServiceBase;

public class NotificationAttributeCommonService extends ServiceBase {
	
	boolean isMultiAppWithProjectID = false;
	boolean badge = false;
	boolean isBadgeOnlyStateZero = false;
	
	/**
	 * Starts at the shared default from Constants until setRetries replaces it; no range is
	 * enforced.
	 */
	int retries = Constants.DEFAULT_RETRIES;
	
	public void setIsMultiAppWithProjectID(boolean isMultiAppWithProjectID) {
		this.isMultiAppWithProjectID = isMultiAppWithProjectID;
	}
	public boolean getIsMultiAppWithProjectID() {
		return isMultiAppWithProjectID;
	}

	public void setBadge(boolean badge) {
		this.badge = badge;
	}
	public boolean getBadge() {
		return badge;
	}

	public void setIsBadgeOnlyStateZero(boolean isBadgeOnlyStateZero) {
		this.isBadgeOnlyStateZero = isBadgeOnlyStateZero;
	}
	
	public boolean getIsBadgeOnlyStateZero() {
		return isBadgeOnlyStateZero;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}
	
	public int getRetries() {
		return retries;
	}

	
}
