/*
 * Holds a user's enterprise attributes, which here are just an optional manager id. none() gives
 * an instance with no manager, and isDefined reports whether the manager id is set.
 */
package com.valvotra.scim.schema.vo;

import io.vavr.control.Option;

import java.util.Objects;

public class ScimUserEnterpriseAttrs {
    
    private final Option<String> managerId;

    /**
     * managerId is not null-checked, so pass Option.none() for no manager.
     */
    public ScimUserEnterpriseAttrs(Option<String> managerId) {
        this.managerId = managerId;
    }
    
    public static ScimUserEnterpriseAttrs none() {
        return new ScimUserEnterpriseAttrs(Option.none());
    }
    
    public boolean isDefined() {
        return managerId.isDefined();
    }
    
    public Option<String> getManagerId() {
        return managerId;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ScimUserEnterpriseAttrs that = (ScimUserEnterpriseAttrs) o;
        return managerId.equals(that.managerId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(managerId);
    }

    @Override
    public String toString() {
        return "ScimUserEnterpriseAttrs{managerId=" + managerId + '}';
    }

}
