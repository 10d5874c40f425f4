/*
 * Membership change that removes the listed users from group gid. Its fold always dispatches to
 * the onRemove branch.
 */
package com.valvotra.scim.schema.requests;

import io.vavr.collection.List;

import java.util.function.Function;

public class RemoveMembershipRequest implements MembershipRequest {

    public final String gid;

    public final List<String> uids;

    public RemoveMembershipRequest(String gid, List<String> uids) {
        this.gid = gid;
        this.uids = uids;
    }

    @Override
    public <T> T fold(Function<AddMembershipRequest, T> onAdd,
                      Function<RemoveMembershipRequest, T> onRemove,
                      Function<ReplaceMembersRequest, T> onReplace) {
        return onRemove.apply(this);
    }
}
