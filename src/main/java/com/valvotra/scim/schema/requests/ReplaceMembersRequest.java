/*
 * Membership change that sets the users of group gid to the listed ids. Its fold always dispatches
 * to the onReplace branch.
 */
package com.valvotra.scim.schema.requests;

import io.vavr.collection.List;

import java.util.function.Function;

public class ReplaceMembersRequest implements MembershipRequest {

    public final String gid;

    public final List<String> userIds;

    public ReplaceMembersRequest(String gid, List<String> userIds) {
        this.gid = gid;
        this.userIds = userIds;
    }

    @Override
    public <T> T fold(Function<AddMembershipRequest, T> onAdd,
                      Function<RemoveMembershipRequest, T> onRemove,
                      Function<ReplaceMembersRequest, T> onReplace) {
        return onReplace.apply(this);
    }
}
