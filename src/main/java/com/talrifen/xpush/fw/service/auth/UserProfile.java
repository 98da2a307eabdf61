/*
 * A serializable bean of three strings, any of which may be null: the no-argument and two-argument
 * constructors leave fields unset, and each setter replaces a value without checks.
 */
package com.talrifen.xpush.fw.service.auth;

import java.io.Serializable;

/**
 * The authenticated user of a connection: project id, user id and password.
 */
public class UserProfile implements Serializable {
    /**
     * An explicit version keeps serialized profiles compatible across builds while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String projectID;
    private String id;
    private String password;

    public UserProfile() {
    }

    /**
     * Leaves projectID null until setProjectID is called.
     */
    public UserProfile(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public UserProfile(String projectID, String id, String password) {
        this.projectID = projectID;
        this.id = id;
        this.password = password;
    }

    public String getProjectID() {
        return projectID;
    }

    public void setProjectID(String projectID) {
        this.projectID = projectID;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
