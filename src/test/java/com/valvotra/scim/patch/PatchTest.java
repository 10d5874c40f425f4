/*
 * Builds PatchOperations through ScimRequestValidatorV2 and applies them in order with
 * ScimPatchHandler to a JSON user or group. op validates and unwraps one operation, so an invalid
 * one fails inside op. apply returns a Validation holding either the patched JSON or the errors.
 * For groups, splitOutMembershipOp divides operations into plain patches (Left) and membership
 * requests (Right), and a Left can still be applied to group JSON.
 */
package com.valvotra.scim.patch;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.validation.ScimRequestValidatorV2;
import com.valvotra.scim.schema.validation.ValidationError;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Validation;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * PATCH operations, validated as the v2 validator does and applied by ScimPatchHandler.
 */
class PatchTest {

    /**
     * Two emails with different types let filters pick out one of them.
     */
    private static final String USER = "{\"userName\":\"bob\",\"active\":true,\"name\":{\"givenName\":\"Bob\"},"
            + "\"emails\":[{\"value\":\"a@x.org\",\"type\":\"work\"},{\"value\":\"b@x.org\",\"type\":\"home\"}]}";

    private static PatchOperation op(String json) {
        // get throws when validation fails, so only operations expected to be valid go through
        // here.
        return new ScimRequestValidatorV2().validatePatchOperation(new JSONObject(json)).get();
    }

    private static Validation<Seq<ValidationError>, JSONObject> apply(String resource, String... ops) {
        return new ScimPatchHandler(new JSONObject(resource)).applyOperations(List.of(ops).map(PatchTest::op));
    }

    private static JSONObject patched(String... ops) {
        return apply(USER, ops).get();
    }

    @Test
    void plainPaths() {
        // The operations run in order: add with an array appends to emails, giving 2 + 1 = 3, and
        // remove deletes the givenName key.
        JSONObject json = patched("{\"op\":\"replace\",\"path\":\"active\",\"value\":false}",
                "{\"op\":\"add\",\"path\":\"name.familyName\",\"value\":\"Lee\"}",
                "{\"op\":\"add\",\"path\":\"emails\",\"value\":[{\"value\":\"c@x.org\"}]}",
                "{\"op\":\"remove\",\"path\":\"name.givenName\"}");
        assertFalse(json.getBoolean("active"));
        assertEquals("Lee", json.getJSONObject("name").getString("familyName"));
        assertFalse(json.getJSONObject("name").has("givenName"));
        assertEquals(3, json.getJSONArray("emails").length());
        // Replacing a sub-attribute that is not there gives the same familyName as adding it.
        assertEquals(json.getJSONObject("name").getString("familyName"),
                patched("{\"op\":\"replace\",\"path\":\"name.familyName\",\"value\":\"Lee\"}").getJSONObject("name").getString("familyName"));
    }

    @Test
    void filteredPaths() {
        // The filtered replace changes only the work email's value; the filtered remove then drops
        // the home email, leaving 1.
        JSONObject json = patched("{\"op\":\"replace\",\"path\":\"emails[type eq \\\"work\\\"].value\",\"value\":\"w@x.org\"}",
                "{\"op\":\"remove\",\"path\":\"emails[type eq \\\"home\\\"]\"}");
        assertEquals(1, json.getJSONArray("emails").length());
        assertEquals("w@x.org", json.getJSONArray("emails").getJSONObject(0).getString("value"));

        // Remove with a value array deletes the equal elements, so the remaining email moves to
        // index 0.
        JSONObject removedByValue = patched("{\"op\":\"remove\",\"path\":\"emails\",\"value\":[{\"value\":\"a@x.org\"}]}");
        assertEquals("b@x.org", removedByValue.getJSONArray("emails").getJSONObject(0).getString("value"));

        // A filter that matches no element makes replace fail with NO_TARGET instead of adding
        // anything.
        Seq<ValidationError> errors = apply(USER, "{\"op\":\"replace\",\"path\":\"emails[type eq \\\"none\\\"].value\",\"value\":\"x\"}").getError();
        assertEquals(ScimErrorType.NO_TARGET, errors.head().getErrorType());
    }

    @Test
    void withoutAPathActsOnTheResource() {
        // With no path, the value's keys are merged into the resource; the supplied "id" does not
        // appear afterwards, and no "$" key is left behind.
        JSONObject json = patched("{\"op\":\"replace\",\"value\":{\"active\":false,\"id\":\"other\"}}",
                "{\"op\":\"add\",\"value\":{\"userType\":\"Staff\",\"emails\":[{\"value\":\"c@x.org\"}]}}");
        assertFalse(json.getBoolean("active"));
        assertFalse(json.has("id"));
        assertFalse(json.has("$"));
        assertEquals("Staff", json.getString("userType"));
        // An add without a path also appends to emails: 2 + 1 = 3.
        assertEquals(3, json.getJSONArray("emails").length());
    }

    @Test
    void invalidOperationsAreRefused() {
        ScimRequestValidatorV2 validator = new ScimRequestValidatorV2();
        // Remove without a path, an unknown "move", add without a value, and an unbalanced "[" are
        // all refused at validation.
        assertEquals(ScimErrorType.NO_TARGET, validator.validatePatchOperation(new JSONObject("{\"op\":\"remove\"}")).getError().getErrorType());
        assertEquals(ScimErrorType.INVALID_VALUE, validator.validatePatchOperation(new JSONObject("{\"op\":\"move\",\"value\":1}")).getError().getErrorType());
        assertEquals(ScimErrorType.INVALID_VALUE, validator.validatePatchOperation(new JSONObject("{\"op\":\"add\",\"path\":\"a\"}")).getError().getErrorType());
        assertEquals(ScimErrorType.INVALID_PATH, validator.validatePatchOperation(new JSONObject("{\"op\":\"add\",\"path\":\"a[\",\"value\":1}")).getError().getErrorType());
        // A string for emails passes validation and fails only when applied, with INVALID_VALUE.
        assertEquals(ScimErrorType.INVALID_VALUE, apply(USER, "{\"op\":\"replace\",\"path\":\"emails\",\"value\":\"x\"}").getError().head().getErrorType());
    }

    private static Either<PatchOperation, MembershipRequest> split(String json) {
        return op(json).splitOutMembershipOp("g1").get();
    }

    /**
     * Add and remove requests carry uids and replace carries userIds; fold reads whichever is
     * present.
     */
    private static List<String> ids(MembershipRequest request) {
        return request.fold(add -> add.uids, remove -> remove.uids, replace -> replace.userIds);
    }

    @Test
    void membershipOperationsAreSplitOut() {
        // Members without a "value" are skipped, so only "u1" remains.
        MembershipRequest add = split("{\"op\":\"add\",\"path\":\"members\",\"value\":[{\"value\":\"u1\"},{\"display\":\"x\"}]}").get();
        assertEquals(List.of("u1"), ids(add));
        MembershipRequest remove = split("{\"op\":\"remove\",\"path\":\"members[value eq \\\"u2\\\"]\"}").get();
        assertEquals("remove", remove.fold(a -> "add", r -> "remove", r -> "replace"));
        assertEquals(List.of("u2"), ids(remove));
        // Removing all members with no filter becomes a replace with an empty list.
        MembershipRequest removeAll = split("{\"op\":\"remove\",\"path\":\"members\"}").get();
        assertEquals("replace", removeAll.fold(a -> "add", r -> "remove", r -> "replace"));
        assertTrue(ids(removeAll).isEmpty());
        // The empty member object is dropped, leaving "u3".
        assertEquals(List.of("u3"), ids(split("{\"op\":\"replace\",\"path\":\"members\",\"value\":[{\"value\":\"u3\"},{}]}").get()));

        // A filter on display cannot name user ids, so it stays a plain patch (Left), as does any
        // non-members path.
        assertTrue(split("{\"op\":\"remove\",\"path\":\"members[display eq \\\"Bob\\\"]\"}").isLeft());
        assertTrue(split("{\"op\":\"replace\",\"path\":\"displayName\",\"value\":\"x\"}").isLeft());
        // An add whose members all lack "value" is invalid, unlike the mixed list above.
        assertTrue(op("{\"op\":\"add\",\"path\":\"members\",\"value\":[{}]}").splitOutMembershipOp("g1").isInvalid());
    }

    @Test
    void filteredMemberRemovalTakesOnlyTheMatches() {
        String group = "{\"displayName\":\"Staff\",\"members\":[{\"value\":\"u1\",\"display\":\"Bob\"},{\"value\":\"u2\",\"display\":\"Ann\"}]}";
        PatchOperation remove = split("{\"op\":\"remove\",\"path\":\"members[display eq \\\"Bob\\\"]\"}").getLeft();
        // Applied as a plain patch, the display filter removes only Bob's entry and leaves u2.
        JSONObject json = new ScimPatchHandler(new JSONObject(group)).applyOperations(List.of(remove)).get();
        assertEquals(1, json.getJSONArray("members").length());
        assertEquals("u2", json.getJSONArray("members").getJSONObject(0).getString("value"));
    }
}
