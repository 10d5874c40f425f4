package com.valvotra.scim.schema.marshaller;

/**
 * Filter for response attributes: decides whether an attribute is included in a response.
 */
public interface ResponseAttributeFilter {
    /**
     * Returns true when the named attribute should be written to the response.
     */
    boolean accept(String attributeName);
}
