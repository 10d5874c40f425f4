/*
 * Holds one SCIM patch operation: its type, the parsed path, the raw path text and the value.
 * Before the operation is applied generically, splitOutMembershipOp can turn an operation on a
 * members path into a membership request for a group. When the operation should go through the
 * generic patch instead, that method returns the operation itself as the left side. The nested
 * Type enum exposes fold, so each caller supplies one branch per operation type instead of
 * switching on the type.
 */
package com.valvotra.scim.patch;

import com.atlassian.json.jsonorg.JSONArray;
import com.valvotra.scim.filter.ScimFilterParser;
import com.valvotra.scim.schema.requests.AddMembershipRequest;
import com.valvotra.scim.schema.requests.MembershipRequest;
import com.valvotra.scim.schema.requests.RemoveMembershipRequest;
import com.valvotra.scim.schema.requests.ReplaceMembersRequest;
import com.valvotra.scim.schema.validation.ValidationError;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Either;
import io.vavr.control.Option;
import io.vavr.control.Validation;

import java.util.Objects;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation of a SCIM Patch operation.
 *
 */
public class PatchOperation {
    /**
     * Parsed path, visited by JsonPatchAttributeVisitor; it must not be null.
     */
    private final ScimFilterParser.PatchPathContext ppc;
    private final Type type;
    private static final Logger log = LoggerFactory.getLogger(PatchOperation.class);
    /**
     * Original path text. splitOutMembershipOp matches on it, while toString prints the parsed
     * path instead.
     */
    private final String rawPath;
    /**
     * Payload of the operation, whose expected shape depends on the path and type; a members
     * operation, for example, expects an array of {value:<userId>} objects.
     */
    private final Object value;

    /**
     * Type and parsed path are required and throw NullPointerException when null; the raw path and
     * value are stored as given.
     */
    public PatchOperation(Type type, ScimFilterParser.PatchPathContext ppc, String rawPath, Object value) {
        this.type = Objects.requireNonNull(type);
        this.ppc = Objects.requireNonNull(ppc);
        this.rawPath = rawPath;
        this.value = value;
    }

    public Type getType() {
        return type;
    }

    public ScimFilterParser.PatchPathContext getPath() {
        return ppc;
    }

    public String getRawPath() {
        return rawPath;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Any raw path containing the substring members takes the membership branch, so both members
     * and members[value eq "u1"] do; other paths come back unchanged as the left side. A right
     * side holds a membership request for group gid, and an invalid result carries a single error
     * on the value attribute.
     */
    public Validation<Seq<ValidationError>, Either<PatchOperation, MembershipRequest>> splitOutMembershipOp(String gid) {
        if(rawPath.contains("members"))
        {
            return type.fold(
                    ()->{
                        if (value instanceof JSONArray) {

                            // Collects the value string of each array entry and drops empty ones.
                            // For example, [{"value":"u1"},{"value":""}] gives [u1], and an ADD
                            // with only blank entries is rejected.
                            final List<String> values = JsonUtils.jsonObjectStream(value)
                                    .map(jsonObj -> jsonObj.optString("value"))
                                    .filter(value -> value.length() > 0)
                                    .toList();
                            if (values.isEmpty()) {
                                return ValidationError.invalidAttributeSeq("value", "The 'value' field must contain an array with userids {value:<userId>}");
                            }
                            return Validation.valid(Either.right(new AddMembershipRequest(gid, values)));
                        } else {
                            return ValidationError.invalidAttributeSeq("value", "The 'value' field must contain an array with userids {value:<userId>}");

                        }
                    },
                    ()->{
                        // The user id comes from the path. For members[value eq "u1"],
                        // substringAfter gives u1"] and substringBefore then gives u1. If the
                        // filter text is absent, substringAfter returns "".
                        String userId = StringUtils.substringBefore(StringUtils.substringAfter(rawPath, "value eq \""),"\"]");
                        // Another filter on members goes through the generic patch, which removes
                        // just the members it matches; a plain "members" path means all of them.
                        if (userId.isEmpty() && !StringUtils.equals(rawPath, "members")) {
                            return Validation.valid(Either.left(this));
                        }
                        // With a plain members path the ids come from the value. If the value
                        // yields none, the request replaces the membership with an empty list,
                        // which removes every member; otherwise only the listed ids are removed.
                        if(userId.isEmpty()) {

                            final List<String> values = JsonUtils.jsonObjectStream(value)
                                    .map(jsonObj -> jsonObj.optString("value"))
                                    .filter(value -> value.length() > 0)
                                    .toList();
                            if (values.isEmpty()) {
                                return Validation.valid(Either.right(new ReplaceMembersRequest(gid, List.empty())));
                            }

                            return Validation.valid(Either.right(new RemoveMembershipRequest(gid, values)));
                        } else {
                            // A filtered path such as members[value eq "u1"] removes only u1,
                            // whatever the value holds.
                            return Validation.valid(Either.right(new RemoveMembershipRequest(gid, List.of(userId))));
                        }

                    },
                    ()-> {
                        // A REPLACE with an empty or all-blank array is still accepted. It yields
                        // a replacement with no members, which empties the group; only a non-array
                        // value is rejected.
                        if (value instanceof JSONArray) {
                            final List<String> values = JsonUtils.jsonObjectStream(value)
                                    .map(jsonObj -> jsonObj.optString("value"))
                                    .filter(value -> value.length() > 0)
                                    .toList();
                            if (values.isEmpty()) {
                                log.debug("The 'value' field is empty");
                            }

                            return Validation.valid(Either.right(new ReplaceMembersRequest(gid, values)));
                        } else {

                            return ValidationError.invalidAttributeSeq("value", "The 'value' field must contain an array with userids {value:<userId>}");

                        }
                    });

        } else {
            return Validation.valid(Either.left(this));
        }

    }


    /**
     * Prints the text of the parsed path, not rawPath.
     */
    @Override
    public String toString() {
        return "PatchOperation{" +
                "type=" + type +
                ", path='" + ppc.getText() + '\'' +
                ", value=" + value +
                '}';
    }

    /**
     * Each constant calls only its own supplier and returns that result, so callers pass lazy
     * branches and only the matching one runs.
     */
    public enum Type {
        ADD {
            @Override
            public <T> T fold(Supplier<T> onAdd, Supplier<T> onRemove, Supplier<T> onReplace) {
                return onAdd.get();
            }
        },

        REMOVE {
            @Override
            public <T> T fold(Supplier<T> onAdd, Supplier<T> onRemove, Supplier<T> onReplace) {
                return onRemove.get();
            }
        },

        REPLACE {
            @Override
            public <T> T fold(Supplier<T> onAdd, Supplier<T> onRemove, Supplier<T> onReplace) {
                return onReplace.get();
            }
        };

        /**
         * Branches are passed in the order add, remove, replace.
         */
        public abstract <T> T fold(Supplier<T> onAdd, Supplier<T> onRemove, Supplier<T> onReplace);
    }
}
