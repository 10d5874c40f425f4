/*
 * Carries one validation failure as a SCIM error type plus a text description. Its factory methods
 * build common failures already wrapped in an invalid vavr Validation. Each factory returns either
 * a single error or a one-element sequence, matching the two error shapes the validators return.
 */
package com.valvotra.scim.schema.validation;

import static com.valvotra.scim.ScimErrorType.INVALID_SYNTAX;
import static com.valvotra.scim.ScimErrorType.INVALID_VALUE;
import static io.vavr.control.Validation.invalid;

import com.valvotra.scim.ScimErrorType;

import io.vavr.API;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Validation;

public class ValidationError {

    private final ScimErrorType errorType;
    private final String description;

    /**
     * Prefixes the description with the attribute name: ("op", "bad") gives "'op' is missing or
     * invalid: bad".
     */
    public ValidationError(ScimErrorType errorType,
            String attributeName, String description) {
        this(errorType, String.format("'%s' is missing or invalid: %s", attributeName, description));
    }

    public ValidationError(ScimErrorType errorType, String description) {
        this.errorType = errorType;
        this.description = description;
    }

    public ScimErrorType getErrorType() {
        return errorType;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "ValidationError{" +
                "errorType=" + errorType +
                ", description='" + description + '\'' +
                '}';
    }

    public static <T> Validation<ValidationError, T> invalidAttribute(
            String attributeName, String description) {
        ValidationError ve = new ValidationError(INVALID_VALUE, attributeName, description);
        return invalid(ve);
    }

    /**
     * Reports INVALID_VALUE like invalidAttribute, but in the Seq shape used by checks that
     * collect several errors.
     */
    public static <T> Validation<Seq<ValidationError>, T> invalidAttributeSeq(
            String attributeName, String description) {
        ValidationError ve = new ValidationError(INVALID_VALUE, attributeName, description);
        return invalid(API.Seq(ve));
    }

    /**
     * Reported as INVALID_SYNTAX. The message names the payload's id first, then the URL's.
     */
    public static <T> Validation<ValidationError, T> resourceIdMismatch(
            String attributeName, String resourceId, String jsonId) {
        // With attributeName "id", resourceId "42" and jsonId "7", the message reads "id '7' in
        // payload does not match URL resource identifier (42)".
        ValidationError ve = new ValidationError(INVALID_SYNTAX,
                String.format("%s '%s' in payload does not match URL resource identifier (%s)",
                        attributeName, jsonId, resourceId));
        return invalid(ve);
    }

    public static <T> Validation<ValidationError, T> requiredAttributeMissing(String attributeName) {
        ValidationError ve = new ValidationError(INVALID_SYNTAX,
                String.format("'%s' is required but was not found in JSON fragment", attributeName));
        return invalid(ve);
    }

    /**
     * Uses the Seq error shape, the same one the create and replace methods of
     * ScimRequestValidator return.
     */
    public static <T> Validation<Seq<ValidationError>, T> emptyBody() {
        ValidationError ve = new ValidationError(INVALID_SYNTAX,
                "Empty JSON request body");
        return invalid(List.of(ve));
    }
}
