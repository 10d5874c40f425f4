/*
 * Holds the fields of a user-creation request. The username, name and groups are required, and the
 * email, externalId and userType are optional. The optional fields are stored as nullable fields
 * and exposed as vavr Options. The copy constructor lets ReplaceUserRequest reuse an already
 * parsed create request.
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

/**
 * A request to create a user
 *
 * RFC 7643 for information about the attributes
 *
 * Immutable
 */
public class CreateUserRequest {

    private final String userName;

    private final String email;

    private final String externalId;

    private final String userType;

    private final ScimName name;

    private final boolean active;

    private final List<ScimUserGroup> groups;

    private final ScimUserEnterpriseAttrs enterpriseAttrs;

    public CreateUserRequest(String userName,
                             String email,
                             String externalId,
                             ScimName name,
                             List<ScimUserGroup> groups,
                             boolean active) {
        // The short form fills in empty enterprise attributes and no userType, so callers without
        // those fields still get a complete object.
        this(userName, email, externalId, name, groups, active, ScimUserEnterpriseAttrs.none(), null);
    }

    public CreateUserRequest(String userName,
                             String email,
                             String externalId,
                             ScimName name,
                             List<ScimUserGroup> groups,
                             boolean active,
                             ScimUserEnterpriseAttrs enterpriseAttrs,
                             String userType) {
        // The three required fields fail fast with a NullPointerException at construction, so the
        // getters for them never return null.
        this.userName = Objects.requireNonNull(userName);
        this.name = Objects.requireNonNull(name);
        this.groups = Objects.requireNonNull(groups);
        // The optional fields accept null. The getters below turn null into Option.none().
        this.externalId = externalId;
        this.email = email;
        this.active = active;
        this.enterpriseAttrs = enterpriseAttrs;
        this.userType = userType;
    }

    /**
     * Copy constructor
     */
    public CreateUserRequest(CreateUserRequest other) {
        // Copies through the full constructor, so the same null checks run again. The field values
        // are shared with the source object, not duplicated.
        this(other.userName,
                other.email,
                other.externalId,
                other.name,
                other.groups,
                other.active,
                other.enterpriseAttrs,
                other.userType);
    }

    /**
     * The main identifier for the user; Cannot be null
     */
    public String getUserName() {
        return userName;
    }

    public ScimName getName() {
        return name;
    }

    public Option<String> getEmail() {
        // Option.of maps a null email to none, and any other value to some.
        return Option.of(email);
    }

    public Option<String> getExternalId() {
        return Option.of(externalId);
    }

    public Option<String> getUserType() {
        return Option.of(userType);
    }

    /**
     * The primitive boolean means a create request always states whether the user is active. There
     * is no unset case here.
     */
    public boolean isActive() {
        return active;
    }

    public List<ScimUserGroup> getGroups() {
        return groups;
    }

    public ScimUserEnterpriseAttrs getEnterpriseAttrs() {
        return enterpriseAttrs;
    }
}
