package com.valvotra.scim;

/**
 * HTTP statuses the SCIM endpoints answer with.
 */
public enum ScimResponseCode {
    OK(200),
    CREATED(201),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    NOT_FOUND(404),
    METHOD_NOT_ALLOWED(405),
    CONFLICT(409),
    PRECONDITION_FAILED(412),
    INTERNAL_SERVER_ERROR(500),
    NOT_IMPLEMENTED(501);

    private final int intValue;

    ScimResponseCode(int intValue) {
        this.intValue = intValue;
    }

    public int intValue() {
        return intValue;
    }

    /**
     * The status as text, e.g. "404", as the v2 error "status" is written.
     */
    public String stringValue() {
        return String.valueOf(intValue);
    }
}
