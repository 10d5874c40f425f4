/*
 * Drives the SCIM request validator with JSON bodies built from string fragments, then checks
 * either the parsed request or the error types it returns. Valid bodies are read back through the
 * request getters. Invalid ones mostly go through a helper that insists on exactly one error, so
 * each case changes a single field of an otherwise valid body. Replace requests add a URL
 * identifier that must agree with any id in the payload.
 */
package com.valvotra.scim.schema;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.validation.ScimRequestValidatorV2;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.Seq;
import io.vavr.control.Option;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Create and replace validation, one bad field at a time.
 */
class ValidationTest {

    private static final ScimRequestValidatorV2 VALIDATOR = new ScimRequestValidatorV2();
    /**
     * A JSON member without enclosing braces, so callers splice it into a body with commas; its
     * given and family names feed the "Ann Lee" check below.
     */
    private static final String NAME = "\"name\":{\"givenName\":\"Ann\",\"familyName\":\"Lee\"}";
    /**
     * The second address carries primary:true, which the valid-user test relies on to show that
     * the primary entry, not the first, becomes the user's email.
     */
    private static final String EMAILS = "\"emails\":[{\"value\":\"a@x.org\"},{\"value\":\"b@x.org\",\"primary\":true}]";

    /**
     * Always returns Some, since a constructed JSONObject is never null; absent bodies are passed
     * as Option.none() directly.
     */
    private static Option<JSONObject> body(String json) {
        return Option.of(new JSONObject(json));
    }

    private static ValidationError userError(String json) {
        Seq<ValidationError> errors = VALIDATOR.validateCreateUserRequest(body(json)).getError();
        // Passing the error list as the failure message prints every error when the count is not
        // 1, which exposes a second, unintended fault in the test body.
        assertEquals(1, errors.size(), errors.toString());
        return errors.head();
    }

    @Test
    void validUserReadsItsFields() {
        // The apostrophe and hyphen in userName are expected to pass, unlike the space refused in
        // the next test.
        CreateUserRequest user = VALIDATOR.validateCreateUserRequest(body("{\"userName\":\"o'neil-x\"," + NAME + "," + EMAILS
                + ",\"groups\":[{\"value\":\"g-1\",\"type\":\"direct\"}]}")).get();
        // The formatted name is expected to join givenName and familyName with one space.
        assertEquals("Ann Lee", user.getName().getFormatted());
        assertEquals("b@x.org", user.getEmail().get());
        // The body has no active field, so true here is the default.
        assertTrue(user.isActive());
        assertTrue(user.getExternalId().isEmpty());
        assertTrue(user.getUserType().isEmpty());
        assertEquals("g-1", user.getGroups().head().getValue());
    }

    @Test
    void badUserFieldsAreRefused() {
        // Each body differs from a valid one in one place: a space in userName is a value error,
        // while a missing or malformed name, emails entry, manager object or group type is a
        // syntax error.
        assertEquals(ScimErrorType.INVALID_VALUE, userError("{\"userName\":\"a b\"," + NAME + "," + EMAILS + "}").getErrorType());
        assertEquals(ScimErrorType.INVALID_SYNTAX, userError("{\"userName\":\"ann\"," + EMAILS + "}").getErrorType());
        assertEquals(ScimErrorType.INVALID_SYNTAX, userError("{\"userName\":\"ann\"," + NAME + "}").getErrorType());
        assertEquals(ScimErrorType.INVALID_SYNTAX, userError("{\"userName\":\"ann\"," + NAME + ",\"emails\":[{\"primary\":true}]}").getErrorType());
        assertEquals(ScimErrorType.INVALID_SYNTAX, userError("{\"userName\":\"ann\"," + NAME + ",\"emails\":[\"a@x.org\"]}").getErrorType());
        assertEquals(ScimErrorType.INVALID_SYNTAX, userError("{\"userName\":\"ann\",\"name\":{}," + EMAILS + "}").getErrorType());
        assertEquals(ScimErrorType.INVALID_SYNTAX, userError("{\"userName\":\"ann\"," + NAME + "," + EMAILS
                + ",\"urn:ietf:params:scim:schemas:extension:enterprise:2.0:User\":{\"manager\":{}}}").getErrorType());
        assertEquals(ScimErrorType.INVALID_SYNTAX, userError("{\"userName\":\"ann\"," + NAME + "," + EMAILS
                + ",\"groups\":[{\"value\":\"g-1\",\"type\":\"indirect\"}]}").getErrorType());
        // A space in userName plus a missing name give two errors, so validation collects faults
        // instead of stopping at the first.
        assertEquals(2, VALIDATOR.validateCreateUserRequest(body("{\"userName\":\"a b\"," + EMAILS + "}")).getError().size());
        assertEquals(ScimErrorType.INVALID_SYNTAX, VALIDATOR.validateCreateUserRequest(Option.none()).getError().head().getErrorType());
    }

    @Test
    void groups() {
        CreateGroupRequest group = VALIDATOR.validateCreateGroupRequest(body("{\"displayName\":\"R&D (Team) / Ops\","
                + "\"members\":[{\"value\":\"u-1\"},{\"value\":\"g-2\",\"type\":\"Group\"}]}")).get();
        assertTrue(group.getExternalId().isEmpty());
        // Index 1 is the member typed "Group"; the first member has no type.
        assertTrue(group.getMembers().get(1).isGroup());
        // '#' is refused as INVALID_VALUE, while '&', parentheses, a slash and spaces in the name
        // above are accepted.
        assertEquals(ScimErrorType.INVALID_VALUE, VALIDATOR.validateCreateGroupRequest(body("{\"displayName\":\"a#b\"}")).getError().head().getErrorType());
        assertEquals(ScimErrorType.INVALID_SYNTAX, VALIDATOR.validateCreateGroupRequest(body(
                "{\"displayName\":\"Staff\",\"members\":[{\"value\":\"u-1\",\"type\":\"Robot\"}]}")).getError().head().getErrorType());
    }

    @Test
    void replaceChecksTheIdAndTheBody() {
        String user = "{\"id\":\"xyz\",\"userName\":\"ann\"," + NAME + "," + EMAILS + "}";
        // URL id "abc" against payload id "xyz"; the exact description is asserted next, so
        // rewording it breaks this test.
        ValidationError mismatch = VALIDATOR.validateReplaceUserRequest(body(user), "abc", Option.none()).getError().head();
        assertEquals(ScimErrorType.INVALID_SYNTAX, mismatch.getErrorType());
        assertEquals("id 'xyz' in payload does not match URL resource identifier (abc)", mismatch.getDescription());
        // The same body with a matching URL id and a third argument present succeeds and keeps the
        // payload id.
        assertEquals("xyz", VALIDATOR.validateReplaceUserRequest(body(user), "xyz", Option.of("W/\"1\"")).get().getId());

        ValidationError empty = VALIDATOR.validateReplaceUserRequest(Option.none(), "abc", Option.none()).getError().head();
        assertTrue(empty.getDescription().contains("Empty JSON request body"));
        // A missing group body also yields exactly one error.
        assertEquals(1, VALIDATOR.validateReplaceGroupRequest(Option.none(), "abc", Option.none()).getError().size());
        // The body carries no id, yet the URL id "a b" alone is refused as INVALID_VALUE.
        assertEquals(ScimErrorType.INVALID_VALUE, VALIDATOR.validateReplaceGroupRequest(body("{\"displayName\":\"x\"}"), "a b", Option.none())
                .getError().head().getErrorType());
    }
}
