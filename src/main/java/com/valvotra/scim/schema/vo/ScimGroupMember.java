/*
 * Represents one entry in a group's member list: the member's id as value, a display string, and
 * whether the member is a user or a group. The constructors accept only USERS or GROUPS and
 * require a non-null value and display. Members sort by value alone, while equality also compares
 * display and resource.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import java.util.Objects;

public class ScimGroupMember implements ScimMembership,
        Comparable<ScimGroupMember> {

    private String value;
    private String display;
    private final ScimResource resource;

    // TODO: Maybe some validation on display name ?
    public ScimGroupMember(String value, String display) {
        this(value, display, ScimResource.USERS);
    }

    public ScimGroupMember(String value, String display, ScimResource resource) {
        // A null resource fails both comparisons, so it raises IllegalArgumentException here
        // before requireNonNull is reached.
        if (resource != ScimResource.USERS && resource != ScimResource.GROUPS) {
            throw new IllegalArgumentException(
                    "Invalid member resource type: " + resource);
        }
        this.value = Objects.requireNonNull(value);
        this.display = Objects.requireNonNull(display);
        this.resource = Objects.requireNonNull(resource);
    }

    public boolean isGroup() {
        return resource == ScimResource.GROUPS;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDisplay() {
        return display;
    }

    @Override
    public String getType() {
        return resource.typeString();
    }

    @Override
    public ScimResource getResource() {
        return resource;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimGroupMember that = (ScimGroupMember) o;
        return value.equals(that.value) &&
                display.equals(that.display) &&
                resource == that.resource;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, display, resource);
    }

    @Override
    public String toString() {
        return "ScimGroupMember{" +
                "value='" + value + '\'' +
                ", display='" + display + '\'' +
                ", resource=" + resource +
                '}';
    }

    @Override
    public int compareTo(ScimGroupMember o) {
        // Because only value is compared, members that differ only in display or resource compare
        // as 0 even though equals returns false, so a sorted set keeps just one of them.
        return getValue().compareTo(o.getValue());
    }
}
