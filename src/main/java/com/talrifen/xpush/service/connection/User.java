/*
 * Value class that pairs a user ID with a project ID. equals and hashCode both use the two fields
 * and treat null as an ordinary value, so instances can serve as hash map keys, and Serializable
 * lets them be serialized.
 */
package com.talrifen.xpush.service.connection;

import java.io.Serializable;

/**
 * An online user: the key of the cluster-wide user map. Both user ID and project ID take part in
 * equality.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	private String userID;
	private String projectID;

	public String getUserID() {
		return userID;
	}

	public void setUserID(String userID) {
		this.userID = userID;
	}

	public String getProjectID() {
		return projectID;
	}

	public void setProjectID(String projectID) {
		this.projectID = projectID;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: with projectID null and userID "a", result becomes 31*1+0 = 31, then 31*31+97 =
		// 1058.
		result = prime * result + ((projectID == null) ? 0 : projectID.hashCode());
		result = prime * result + ((userID == null) ? 0 : userID.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The instanceof test lets a subclass instance equal a User that has the same two fields.
		if (!(obj instanceof User))
			return false;
		User other = (User) obj;
		if (projectID == null) {
			if (other.projectID != null)
				return false;
		} else if (!projectID.equals(other.projectID))
			return false;
		if (userID == null) {
			if (other.userID != null)
				return false;
		} else if (!userID.equals(other.userID))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "User [userID=" + userID + ", projectID=" + projectID + "]";
	}
}
