/*
 * Provides the attribute-level checks that AbstractRequestValidator composes: body presence,
 * character rules for names, descriptions and ids, the structured name, memberships, choice of a
 * primary multi-value entry and the enterprise manager reference. Most checks return a vavr
 * Validation holding either the parsed value or one ValidationError; the per-entry membership
 * checks return a sequence of errors so two fields can fail at once, and validateMemberships
 * reduces those to a single error. The string checks share isValidAlphanumericExtra, which strips
 * an allowed set of punctuation and then requires what remains to be non-empty letters or digits.
 */
package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimResource;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.schema.vo.ScimGroupMember;
import com.valvotra.scim.schema.vo.ScimMembership;
import com.valvotra.scim.schema.vo.ScimName;
import com.valvotra.scim.schema.vo.ScimUserEnterpriseAttrs;
import com.valvotra.scim.schema.vo.ScimUserGroup;
import com.valvotra.scim.util.JsonUtils;

import io.vavr.Function1;
import io.vavr.Tuple2;
import io.vavr.Value;
import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.collection.Stream;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import java.util.function.Predicate;

import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FragmentValidator {

    private static final Logger log = LoggerFactory.getLogger(FragmentValidator.class);
    private final ScimVersion version;

    public FragmentValidator(ScimVersion version) {
        this.version = version;
    }

    public Validation<ValidationError, JSONObject> validateBody(Option<JSONObject> maybeBody, List<String> requiredSchema) {
        // The map produces a nested Validation and flatMap(a -> a) flattens it; since
        // validateSchema returns valid in every case, only an absent body makes this invalid.
        return maybeBody.toValidation(new ValidationError(ScimErrorType.INVALID_SYNTAX, "$", "Empty JSON request body"))
                .map(json -> validateSchema(json, requiredSchema).map(ignored -> json)).flatMap(a -> a);
    }

    public Validation<ValidationError, String> validateDescription(String attrName, JSONObject json) {
        var value = json.optString(attrName);
        // Besides letters and digits this allows - @ _ . / + space, parentheses, double quote, &
        // and |; e.g. "Sales (EU) & Ops" passes.
        if (!isValidAlphanumericExtra(value, "[-@_\\./+ )(\"&|]")) {
            return ValidationError.invalidAttribute(attrName, value);
        }
        return Validation.valid(value);
    }

    public Validation<ValidationError, String> validateGroupName(String attrName, JSONObject json) {
        return validateDescription(attrName, json);
    }

    public Validation<ValidationError, String> validateName(String attrName, JSONObject json) {
        var value = json.optString(attrName);
        // Allows only - @ _ . and apostrophe as extras, so "o'neil.j@x" passes but a name
        // containing a space fails.
        if (!isValidAlphanumericExtra(value, "[-@_\\.']")) {
            return ValidationError.invalidAttribute(attrName, value);
        }
        return Validation.valid(value);
    }

    public Validation<ValidationError, String> validateId(String attributeName, JSONObject json) {
        var value = json.optString(attributeName);
        if (!isValidId(value)) {
            return ValidationError.invalidAttribute(attributeName, value);
        }
        return Validation.valid(value);
    }

    private boolean isValidId(String value) {
        return isValidAlphanumericExtra(value, "[-_]");
    }

    /**
     * StringUtils.isAlphanumeric is false for an empty string, so a value made only of allowed
     * punctuation fails: "--" strips to "" and is rejected, while "a-b" strips to "ab" and passes.
     * Letters and digits are judged by Character.isLetterOrDigit, so non-ASCII letters count as
     * letters.
     */
    public boolean isValidAlphanumericExtra(String value, String extraAllowableRegex) {
        return StringUtils.isAlphanumeric(RegExUtils.removeAll(value, extraAllowableRegex));
    }

    public Validation<ValidationError, String> validateResourceId(String resourceId, JSONObject json) {
        var jsonId = json.optString("id");
        // The id from the request is checked first, with the same character rule as other ids.
        if (!isValidId(resourceId)) {
            return ValidationError.invalidAttribute("id", resourceId);
        }
        // A blank or absent body id is accepted; a non-blank one must equal the request id
        // exactly, e.g. "abc" against "abd" gives a mismatch error.
        if (StringUtils.isNotBlank(jsonId) && !StringUtils.equals(resourceId, jsonId)) {
            return ValidationError.resourceIdMismatch("id", resourceId, jsonId);
        }
        return Validation.valid(resourceId);
    }

    public Validation<ValidationError, ScimName> validateScimName(JSONObject json) {
        var nameJson = json.optJSONObject("name");
        // The name object is required even though all of its parts may be empty.
        if (nameJson == null) {
            return ValidationError.requiredAttributeMissing("name");
        }
        // displayName is read from the top-level object, not from inside name.
        var displayName = json.optString("displayName");

        var familyName = nameJson.optString("familyName");
        var middleName = nameJson.optString("middleName");
        var givenName = nameJson.optString("givenName");
        // When formatted is absent it defaults to given and family name joined by a space; if both
        // are empty the result is " ", which trimToNull turns into null.
        var formatted = nameJson.optString("formatted", StringUtils.trimToNull(givenName + " " + familyName));

        // Any exception from the ScimName constructor becomes an INVALID_SYNTAX error on "name"
        // carrying the exception message.
        return Try.of(() -> new ScimName(formatted, familyName, givenName, displayName, middleName)).toValidation()
                .mapError(t -> new ValidationError(ScimErrorType.INVALID_SYNTAX, "name", "Invalid name: " + t.getMessage()));

    }

    /**
     * An absent "schemas" array is treated as an empty list, so it is logged like any other
     * mismatch.
     */
    public Validation<ValidationError, Void> validateSchema(JSONObject json, Seq<String> requiredSchema) {
        List<String> schemas = Option.of(json.optJSONArray("schemas")).map(JsonUtils::stringStream).map(Value::toList)
                .getOrElse(List.empty());
        // Missing schemas are only logged, not rejected
        if (!schemas.containsAll(requiredSchema)) {
            log.debug("Missing required schemas, found {}, expected {}", schemas.mkString(), requiredSchema.mkString());
        }
        return Validation.valid(null);
    }

    public <T extends ScimMembership> Validation<ValidationError, List<T>> validateMemberships(
            JSONArray memberships,
            Function1<JSONObject, Validation<Seq<ValidationError>, T>> membershipValidator
    ) {
        // An absent array means no memberships rather than an error.
        if (memberships == null) {
            return Validation.valid(List.empty());
        }

        // Every entry is validated before partitioning, so one bad entry does not stop the others
        // from being checked.
        Tuple2<Stream<Validation<Seq<ValidationError>, T>>, Stream<Validation<Seq<ValidationError>, T>>> partitions = JsonUtils
                .jsonObjectStream(memberships)
                .map(json -> membershipValidator.apply(json))
                .partition(Validation::isValid);

        // Only the first error of the first invalid entry is kept; the rest are dropped.
        var firstValidationError =
                partitions._2.headOption().map(invalid -> invalid.getError().head());

        if (firstValidationError.isDefined()) {
            var v = firstValidationError.get();
            // The result uses the two-argument ValidationError, so the inner error's attribute is
            // not carried over, only its type and description.
            return Validation.invalid(new ValidationError(v.getErrorType(), "Errors in memberships: " + v.getDescription()));
        }

        return Validation.valid(partitions._1.map(Validation::get).toList());
    }

    public Validation<Seq<ValidationError>, ScimGroupMember> validateGroupMember(JSONObject json) {
        Validation<ValidationError, String> valueValidation = validateId("value", json);
        Validation<ValidationError, ScimResource> resourceValidation =
                Option.of(json.optString("type", null))
                        .map(type -> ScimResource.fromTypeString(type)
                                .toValidation(new ValidationError(ScimErrorType.INVALID_SYNTAX,
                                        type + " is not a valid group member type")))
                        .getOrElse(Validation.valid(ScimResource.USERS));
        String displayName = json.optString("display");

        // Errors in value and type are reported together.
        return valueValidation.combine(resourceValidation)
                .ap((value, resource) -> new ScimGroupMember(value, displayName, resource));
    }

    public Validation<Seq<ValidationError>, ScimUserGroup> validateUserGroup(JSONObject json) {

        Validation<ValidationError, String> valueValidation = validateId("value", json);
        Validation<ValidationError, ScimUserGroup.Type> typeValidation =
                Option.of(json.optString("type", null))
                        .map(type -> Try.of(() -> ScimUserGroup.Type.fromTypeString(type))
                                .filter(t -> t == ScimUserGroup.Type.DIRECT)
                                .toValidation()
                                .mapError(t -> new ValidationError(ScimErrorType.INVALID_SYNTAX, "Not a valid type for user modification: " + type)))
                        .getOrElse(Validation.valid(ScimUserGroup.Type.DIRECT));

        // Returns before the value check, so a bad type hides any error in value.
        if (typeValidation.isInvalid()) {
            return Validation.invalid(List.of(typeValidation.getError()));
        }

        String displayName = json.optString("display");
        return valueValidation.combine(typeValidation)
                .ap((value, type) -> new ScimUserGroup(value, displayName, type));
    }

    public Option<String> findMultiValuePrimary(JSONArray array) {
        // Gives the value of the first object whose primary is true; non-object entries are
        // skipped, and a matching entry with no value gives none.
        return findMultiValue(array, obj -> obj.optBoolean("primary", false));
    }

    /**
     * Picks the first entry marked primary, or else falls back to the first entry. It gives none
     * for a null or empty array, or when the entry picked is not an object or has no value.
     */
    public Option<String> findMultiValuePrimaryWithFallback(JSONArray array) {
        return findMultiValueWithFallback(array, obj -> obj.optBoolean("primary", false));
    }

    private static Option<String> findMultiValue(JSONArray array, Predicate<JSONObject> pred) {
        if (array == null || array.length() == 0) {
            return Option.none();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && pred.test(obj)) {
                return Option.of(obj.optString("value", null));
            }
        }
        return Option.none();
    }

    private static Option<String> findMultiValueWithFallback(JSONArray array, Predicate<JSONObject> pred) {
        if (array == null || array.length() == 0) {
            return Option.none();
        }
        // For example [{"value":"a"},{"value":"b","primary":true}] gives "b", while
        // [{"value":"a"},{"value":"b"}] falls through to index 0 and gives "a".
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj != null && pred.test(obj)) {
                return Option.of(obj.optString("value", null));
            }
        }
        return Option.of(array.optJSONObject(0)).flatMap(obj -> Option.of(obj.optString("value", null)));
    }

    public Validation<ValidationError, ScimUserEnterpriseAttrs> validateUserEnterpriseAttrs(JSONObject json) {
        // Looks only in the enterprise extension object; with no extension or no manager the user
        // has no enterprise attributes and is valid.
        JSONObject container = json.optJSONObject("urn:ietf:params:scim:schemas:extension:enterprise:2.0:User");
        if (container == null) {
            return Validation.valid(ScimUserEnterpriseAttrs.none());
        }
        JSONObject manager = container.optJSONObject("manager");
        if (manager == null) {
            return Validation.valid(ScimUserEnterpriseAttrs.none());
        }
        Option<String> managerId = Option.of(manager.optString("value", null));
        // A manager object present without a value is rejected rather than ignored.
        if (managerId.isEmpty()) {
            return ValidationError.requiredAttributeMissing("manager.value");
        }
        return Validation.valid(new ScimUserEnterpriseAttrs(managerId));
    }

}
