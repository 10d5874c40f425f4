/*
 * Describes a full PUT replacement of a group: all fields of a create request plus the required
 * group id and an optional If-Match value. The second constructor reuses an already built create
 * request through the parent's copy constructor.
 */
package com.valvotra.scim.schema.requests;

import com.valvotra.scim.schema.vo.ScimGroupMember;

import io.vavr.collection.List;
import io.vavr.control.Option;

import java.util.Objects;

/**
 * RFC 7644 - 3.5.1.  Replacing with PUT
 *
 * All attributes must be present to replace
 *
 */
public class ReplaceGroupRequest extends CreateGroupRequest {

    private final String id;

    private final Option<String> ifMatch;

    public ReplaceGroupRequest(String id,
                               String externalId,
                               String displayName,
                               List<ScimGroupMember> members,
                               Option<String> ifMatch) {
        // The parent constructor rejects a null displayName or members before the id is checked.
        super(externalId, displayName, members);
        this.id = Objects.requireNonNull(id);
        this.ifMatch = ifMatch;
    }

    /**
     * Builds on a copy of an existing create request
     */
    public ReplaceGroupRequest(CreateGroupRequest createGroupRequest,
                               String id,
                               Option<String> ifMatch) {
        // The parent copy constructor copies the fields directly without rechecking them. The
        // checks from when the source was built still hold.
        super(createGroupRequest);
        // A null id throws a NullPointerException in both constructors, so getId never returns
        // null.
        this.id = Objects.requireNonNull(id);
        this.ifMatch = ifMatch;
    }

    /**
     * @return Required
     */
    public String getId() {
        return id;
    }

    /**
     * Optional
     */
    public Option<String> getIfMatch() { return ifMatch; }
}
