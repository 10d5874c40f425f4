/*
 * Immutable entry of a user's group list: a required group id, an optional display name and a
 * membership type that defaults to direct. getType returns the JSON spelling held by the nested
 * enum, and Type.fromTypeString maps such a spelling back, so reading and writing JSON go through
 * the same strings.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * A group the user belongs to, as listed in the user's "groups" attribute.
 */
public class ScimUserGroup implements ScimMembership {

    private final String value;
    private final String display;
    private final Type type;

    public ScimUserGroup(String value, String display) {
        this(value, display, Type.DIRECT);
    }

    public ScimUserGroup(String value, String display, Type type) {
        this.value = Objects.requireNonNull(value);
        // Only display may be null, which is why equals compares it with Objects.equals while
        // value is compared directly.
        this.display = display;
        this.type = Objects.requireNonNull(type);
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getDisplay() {
        return display;
    }

    /**
     * The type as written in JSON, e.g. "direct".
     */
    @Override
    public String getType() {
        return type.typeString;
    }

    @Override
    public ScimResource getResource() {
        // The same for every instance: these memberships always refer to group resources.
        return ScimResource.GROUPS;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScimUserGroup that = (ScimUserGroup) o;
        return value.equals(that.value) && Objects.equals(display, that.display) && type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, display, type);
    }

    @Override
    public String toString() {
        return "ScimUserGroup{value='" + value + "', display='" + display + "', type=" + type + '}';
    }

    public enum Type {
        DIRECT("direct"),
        INDIRECT("indirect");

        private final String typeString;

        Type(String typeString) {
            this.typeString = typeString;
        }

        /**
         * Matches ignoring case; an unknown type throws IllegalArgumentException.
         */
        public static Type fromTypeString(String type) {
            // Compares without regard to case, so "Direct" and "INDIRECT" both match; a null
            // argument matches neither constant and reaches the throw.
            for (Type t : values()) {
                if (StringUtils.equalsIgnoreCase(t.typeString, type)) {
                    return t;
                }
            }
            throw new IllegalArgumentException("Unknown membership type '" + type + "'");
        }
    }
}
