/*
 * Collects partial changes to one group for a PATCH. The id is fixed at construction. Each setter
 * returns this, so calls can be chained. A field that is never set stays null, and its getter
 * reports it as Option.none().
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.schema.vo.ScimUserGroup;

import io.vavr.collection.List;
import io.vavr.control.Option;

/**
 * RFC 7644 - 3.5.2.  Modifying with PATCH
 *
 * Only the elements that were set are present; the rest are empty.
 */
public class PatchGroupRequest {

    private final String id;

    private String externalId;

    private String displayName;

    /**
     * Setting an empty list gives Some(empty), which differs from never calling the setter (none).
     */
    private List<ScimUserGroup> memberships;

    public PatchGroupRequest(String id) {
        this.id = id;
    }

    public PatchGroupRequest setExternalId(String externalId) {
        this.externalId = externalId;
        return this;
    }

    public PatchGroupRequest setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public PatchGroupRequest setMemberships(List<ScimUserGroup> memberships) {
        this.memberships = memberships;
        return this;
    }

    public String getId() {
        return id;
    }

    public Option<String> getExternalId() {
        return Option.of(externalId);
    }

    public Option<String> getDisplayName() {
        // Passing null to a setter looks the same here as never setting the field.
        return Option.of(displayName);
    }

    public Option<List<ScimUserGroup>> getMemberships() {
        return Option.of(memberships);
    }
}
