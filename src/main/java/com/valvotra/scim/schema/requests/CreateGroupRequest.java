package com.valvotra.scim.schema.requests;

import com.valvotra.scim.schema.vo.ScimGroupMember;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

/**
 * RFC 7644 - 3.2.  Creating Resources
 *
 * In addition to these attributes, the "Group" resource contains a
 * "members" attribute (which lists the internal identifiers of groups
 * and users that belong to the group).
 */
public class CreateGroupRequest {

    private final String externalId; // Optional

    private final String displayName;

    private final List<ScimGroupMember> members;

    public CreateGroupRequest(String externalId,
                              String displayName,
                              List<ScimGroupMember> members) {
        this.externalId = externalId;
        // displayName and members are required and throw NullPointerException when null.
        // externalId may be null and is exposed as an Option.
        this.displayName = Objects.requireNonNull(displayName);
        this.members = Objects.requireNonNull(members);
    }

    /**
     * Copy constructor
     */
    public CreateGroupRequest(CreateGroupRequest other) {
        this.externalId = other.externalId;
        this.displayName = other.displayName;
        // Fields are copied by reference with no new null checks. The source passed the same
        // checks at construction, and a null source throws.
        this.members = other.members;
    }

    public Option<String> getExternalId() {
        // A null externalId becomes Option.none().
        return Option.of(externalId);
    }

    /**
     * @return Required
     */
    public String getDisplayName() {
        return displayName;
    }

    public List<ScimGroupMember> getMembers() {
        return members;
    }

}
