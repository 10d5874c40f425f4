package com.valvotra.scim;

/**
 * SCIM error types, the "scimType" detail of an error response (RFC 7644, section 3.12).
 */
public enum ScimErrorType {
    INVALID_FILTER("invalidFilter"),
    TOO_MANY("tooMany"),
    UNIQUENESS("uniqueness"),
    INVALID_SYNTAX("invalidSyntax"),
    INVALID_PATH("invalidPath"),
    NO_TARGET("noTarget"),
    INVALID_VALUE("invalidValue");

    private final String stringValue;

    ScimErrorType(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * The spelling written on the wire, e.g. "invalidFilter".
     */
    public String stringValue() {
        return stringValue;
    }
}
