package com.valvotra.scim.schema.requests;

import java.util.function.Function;

/**
 * A build up of users to be Added/Replaced/Removed from specified group
 */
public interface MembershipRequest {

    <T> T fold(Function<AddMembershipRequest, T> onAdd,
               Function<RemoveMembershipRequest, T> onRemove,
               Function<ReplaceMembersRequest, T> onReplace);
}
