/*
 * Collects partial changes to one user for a PATCH. The id and optional If-Match value are fixed
 * at construction, and chained setters fill in the rest. Scalar fields stay null until set and are
 * read back as Options. Membership changes are always lists, empty by default, plus a flag that
 * clears all memberships before the added ones apply.
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUserGroup;

import io.vavr.collection.List;
import io.vavr.control.Option;

/**
 * Fragment like resource to control updates to a user
 *
 * It is a build-up of supported change requests
 */
public class PatchUserRequest {

    private final String id;

    /**
     * Already wrapped by the caller, so it is returned as is and not rewrapped.
     */
    private final Option<String> ifMatch;

    private String userName;

    private String email;

    private String password;

    // Active/Inactive users
    private Boolean active;

    private ScimName name;

    /**
     * Defaulting to empty lists lets consumers iterate without checking for absence. Here, "no
     * change" and "empty change" look the same.
     */
    private List<ScimUserGroup> addedMemberships = List.empty();

    private List<ScimUserGroup> removedMemberships = List.empty();

    // true: removes all memberships before applying added
    // false: simple remove
    private boolean clearMemberships = false;

    public PatchUserRequest(String id, Option<String> ifMatch) {
        this.id = id;
        this.ifMatch = ifMatch;
    }

    public PatchUserRequest setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    public PatchUserRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public PatchUserRequest setScimName(ScimName name) {
        this.name = name;
        return this;
    }

    public PatchUserRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    /**
     * The primitive argument is autoboxed, so once called the field can never be null again.
     */
    public PatchUserRequest setActive(boolean active) {
        this.active = active;
        return this;
    }

    public PatchUserRequest setClearMemberships(boolean clearMemberships) {
        this.clearMemberships = clearMemberships;
        return this;
    }

    public PatchUserRequest setAddedMemberships(List<ScimUserGroup> addedMemberships) {
        this.addedMemberships = addedMemberships;
        return this;
    }

    public PatchUserRequest setRemovedMemberships(List<ScimUserGroup> removedMemberships) {
        this.removedMemberships = removedMemberships;
        return this;
    }

    public String getId() {
        return id;
    }

    public Option<String> getIfMatch() {
        return ifMatch;
    }

    public Option<ScimName> getName() {
        return Option.of(name);
    }

    public Option<String> getUserName() {
        return Option.of(userName);
    }

    public Option<String> getEmail() {
        return Option.of(email);
    }

    public Option<String> getPassword() {
        return Option.of(password);
    }

    /**
     * Returns exactly the same value as getActive below.
     */
    public Option<Boolean> isActive() {
        return Option.of(active);
    }

    public List<ScimUserGroup> getAddedMemberships() {
        return addedMemberships;
    }

    public List<ScimUserGroup> getRemovedMemberships() {
        return removedMemberships;
    }

    public Option<Boolean> getActive() {
        return Option.of(active);
    }

    public boolean isClearMemberships() {
        return clearMemberships;
    }
}
