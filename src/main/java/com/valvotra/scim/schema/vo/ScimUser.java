/*
 * Models a SCIM user as common attributes plus user name, email, active flag, group list,
 * enterprise attributes, name and an optional user type. Only the user name and group list are
 * null-checked, so email, name, enterprise attributes and userType may be null. Equality and
 * hashing use the common attributes, user name, email, name and active flag, so the inherited weak
 * ETag changes only when one of those changes.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

public class ScimUser extends ScimObject {

    private final String userName;
    private final String email;
    private final boolean active;
    private final List<ScimUserGroup> groups;
    private final ScimUserEnterpriseAttrs enterpriseAttr;
    private final ScimName name;
    private final Option<String> userType;
 

    public ScimUser(ScimCommonAttr commonAttr, ScimName name, 
            String userName, String email, boolean active, ScimUserEnterpriseAttrs enterpriseAttrs,
            List<ScimUserGroup> groups, Option<String> userType) {
        super(commonAttr);
        // A null user name or group list throws NullPointerException at construction; an empty
        // group list is allowed.
        this.userName = Objects.requireNonNull(userName);
        this.groups = Objects.requireNonNull(groups);
        this.email = email;
        this.name = name;
        this.active = active;
        this.enterpriseAttr = enterpriseAttrs;
        this.userType = userType;
    }

    public String getUserName() {
        return userName;
    }

    public String getEmail() {
        return email;
    }

    public ScimName getName() {
        return name;
    }

    public Option<String> getUserType() {
        return userType;
    }

    public List<ScimUserGroup> getGroups() {
        return groups;
    }

    public boolean isActive() {
        return active;
    }

    public ScimUserEnterpriseAttrs getEnterpriseAttr() {
        return enterpriseAttr;
    }

    /**
     * Builds a member entry with the id as value and the user name as display; the two-argument
     * ScimGroupMember constructor sets the type to USERS.
     */
    public ScimGroupMember toScimGroupMember() {
        return new ScimGroupMember(commonAttr.getId(), userName);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimUser scimUser = (ScimUser) o;
        return commonAttr.equals(scimUser.commonAttr) &&
                userName.equals(scimUser.userName) &&
                Objects.equals(email, scimUser.email) &&
                Objects.equals(name, scimUser.name) &&
                active == scimUser.active;

    }

    @Override
    public int hashCode() {
        // Groups, enterprise attributes and userType stay out of the hash, as they do in equals.
        return Objects.hash(commonAttr, userName, email, name, active);
    }

    @Override
    public ScimResource getResourceType() {
        return ScimResource.USERS;
    }
    
    @Override
    public String toString() {
        return "ScimUser{" +
                "userName='" + userName + '\'' +
                ", email='" + email + '\'' +
                ", name='" + name + '\'' +
                ", active='" + active + '\'' +
                ", groups=" + groups +
                ", scimCommon=" + commonAttr +
                '}';
    }
}
