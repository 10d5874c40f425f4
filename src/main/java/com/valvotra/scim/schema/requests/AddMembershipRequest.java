package com.valvotra.scim.schema.requests;

import io.vavr.collection.List;

import java.util.function.Function;

/**
 * Patch request to add Members
 * Declares an aggregation of one or more users to a group
 */
public class AddMembershipRequest implements MembershipRequest {

    public final String gid;

    public final List<String> uids;

    public AddMembershipRequest(String gid, List<String> uids) {
        this.gid = gid;
        this.uids = uids;
    }

    /**
     * Always takes the add branch. The remove and replace functions are never called.
     */
    @Override
    public <T> T fold(Function<AddMembershipRequest, T> onAdd,
                      Function<RemoveMembershipRequest, T> onRemove,
                      Function<ReplaceMembersRequest, T> onReplace) {
        return onAdd.apply(this);
    }
}
