/*
 * Models a SCIM group as the common attributes from ScimObject plus a display name and a member
 * list. It can become a group-typed ScimGroupMember for another group's member list, or a
 * ScimUserGroup entry. Equality and hashing, and so the inherited weak ETag, depend on the common
 * attributes and display name only.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import io.vavr.collection.List;

import java.util.Objects;

public class ScimGroup extends ScimObject {

    private final String displayName;
    private final List<ScimGroupMember> members;

    public ScimGroup(ScimCommonAttr commonAttr,
            String displayName, List<ScimGroupMember> members) {
        super(commonAttr);
        this.displayName = displayName;
        this.members = members;
    }

	@Override
	public ScimResource getResourceType() {
		return ScimResource.GROUPS;
	}

	public String getDisplayName() {
        return displayName;
    }

    public List<ScimGroupMember> getMembers() {
        return members;
    }

    /**
     * The display name must be non-null here, because ScimGroupMember rejects a null display with
     * NullPointerException.
     */
    public ScimGroupMember toScimGroupMember() {
        return new ScimGroupMember(commonAttr.getId(), displayName, ScimResource.GROUPS);
    }

    public ScimUserGroup toScimUserGroup() {
        return new ScimUserGroup(commonAttr.getId(), displayName);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimGroup scimGroup = (ScimGroup) o;
        return commonAttr.equals(scimGroup.commonAttr) &&
                displayName.equals(scimGroup.displayName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(commonAttr, displayName);
    }

    @Override
    public String toString() {
        return "ScimGroup{" +
                "commonAttr=" + commonAttr +
                ", displayName='" + displayName + '\'' +
                ", members=" + members +
                '}';
    }
}
