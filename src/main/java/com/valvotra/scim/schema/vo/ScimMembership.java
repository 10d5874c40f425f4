/*
 * Read-only view of a membership entry: value, display text, type string and resource.
 */
package com.valvotra.scim.schema.vo;

import com.valvotra.scim.ScimResource;

public interface ScimMembership {
	String getValue();
	String getDisplay();
    String getType();
    ScimResource getResource();
}
