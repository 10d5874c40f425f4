/*
 * Turns incoming SCIM requests into typed search, create and replace requests for users and
 * groups, returning either the request or the validation errors found. Search validation fills in
 * paging defaults and parses the optional filter. Create validation first requires a JSON body,
 * then runs independent attribute checks on the shared FragmentValidator and combines them so that
 * all failing checks are reported together. Replace validation reruns the create path and adds a
 * check of the resource id taken from the request, merging both error lists into one.
 */
package com.valvotra.scim.schema.validation;

import com.atlassian.json.jsonorg.JSONObject;
import com.valvotra.scim.ScimErrorType;
import com.valvotra.scim.ScimQueryParams;
import com.valvotra.scim.ScimRequest;
import com.valvotra.scim.ScimRequestContext;
import com.valvotra.scim.ScimVersion;
import com.valvotra.scim.filter.ScimFilter;
import com.valvotra.scim.schema.requests.CreateGroupRequest;
import com.valvotra.scim.schema.requests.CreateUserRequest;
import com.valvotra.scim.schema.requests.ReplaceGroupRequest;
import com.valvotra.scim.schema.requests.ReplaceUserRequest;
import com.valvotra.scim.schema.requests.SearchRequest;

import io.vavr.collection.List;
import io.vavr.collection.Seq;
import io.vavr.control.Option;
import io.vavr.control.Try;
import io.vavr.control.Validation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractRequestValidator implements ScimRequestValidator {

    private static final Logger log = LoggerFactory.getLogger(AbstractRequestValidator.class);

    /**
     * Used as the page size only when the query has no count; a count that is supplied is passed
     * through as given.
     */
    static final int DEFAULT_MAX_PAGE_SIZE = 50;

    /**
     * Shared by every validate method and built with the same SCIM version as this validator.
     */
    final FragmentValidator fv;
    private final ScimVersion version;

    public AbstractRequestValidator(ScimVersion version) {
        this.version = version;
        this.fv = new FragmentValidator(version);
    }

    ScimVersion scimVersion() {
        return version;
    }

    @Override
    public Validation<ValidationError, SearchRequest> validateSearchRequest(ScimRequestContext ctx) {
        var qry = ctx.getScimRequest().getQueryParams();
        // Neither count nor startIndex is range-checked here, so zero or negative values reach
        // SearchRequest unchanged.
        var count = qry.count().getOrElse(DEFAULT_MAX_PAGE_SIZE);
        // Defaults to 1, so a query with no paging parameters becomes startIndex 1 and count 50.
        var startIndex = qry.startIndex().getOrElse(1);
        // Only the filter can make a search invalid.
        return validateScimFilter(qry).map(maybeFilter -> new SearchRequest(startIndex, count, maybeFilter));
    }

    /**
     * An absent filter is valid and yields none; a filter string that makes the ScimFilter
     * constructor throw is logged at debug and becomes an INVALID_FILTER error carrying the
     * exception message.
     */
    Validation<ValidationError, Option<ScimFilter>> validateScimFilter(ScimQueryParams qry) {
        return qry.filter()
                .<Validation<ValidationError, Option<ScimFilter>>>fold(
                        () -> Validation.valid(Option.none()),
                        filterString -> Try.of(() -> new ScimFilter(filterString))
                                .onFailure(throwable -> log.debug("Invalid SCIM filter '{}': {}", filterString, throwable.getMessage()))
                                .toValidation().map(Option::of).mapError(throwable -> new ValidationError(ScimErrorType.INVALID_FILTER, throwable.getMessage())));
    }

    @Override
    public Validation<Seq<ValidationError>, CreateUserRequest> validateCreateUserRequest(ScimRequest request) {
        return validateCreateUserRequest(request.getJsonBody());
    }

    @Override
    public Validation<Seq<ValidationError>, CreateUserRequest> validateCreateUserRequest(Option<JSONObject> maybeBody) {

        // The first branch requires the 1.0 core schema and the second the 2.0 User schema;
        // validateSchema only logs a mismatch, so validateBody fails only when the body is absent.
        final List<String> requiredSchema = scimVersion().fold(
                () -> List.of("urn:scim:schemas:core:1.0"),
                () -> List.of("urn:ietf:params:scim:schemas:core:2.0:User"));

        var bodyValidation = fv.validateBody(maybeBody, requiredSchema);
        // Returns early because every later check needs the JSON object; the single body error is
        // wrapped in a one-element list to match the return type.
        if (bodyValidation.isInvalid()) {
            return Validation.invalid(List.of(bodyValidation.getError()));
        }

        // Acquire validated JSON object
        var json = bodyValidation.get();
        // A client-supplied id is only logged and never reaches the CreateUserRequest.
        Option.of(json.optString("id", null)).peek(id -> log.debug("Ignoring id '{}' in user creation request", id));

        var nameValidation = fv.validateScimName(json);
        var userNameValidation = fv.validateName("userName", json);
        // Takes the primary email, or else the first entry; with no usable entry the request
        // fails, so an email value is required.
        var emailValidation = fv.findMultiValuePrimaryWithFallback(json.optJSONArray("emails"))
                .toValidation(new ValidationError(ScimErrorType.INVALID_SYNTAX, "emails", "Found no email address designated as primary"));
        var enterpriseAttrsValidation = fv.validateUserEnterpriseAttrs(json);

        // active defaults to true; an absent userType or externalId is none.
        var active = json.optBoolean("active", true);
        var userType = json.optString("userType", null);
        var externalId = json.optString("externalId", null);

        // Each "groups" entry is checked by validateUserGroup, and validateMemberships reports at
        // most one error for the whole array.
        var membershipsValidation = fv.validateMemberships(json.optJSONArray("groups"), fv::validateUserGroup);

        // combine accumulates errors from all five checks, so a bad userName and a missing email
        // come back together; the lambda parameters follow the combine order.
        return userNameValidation.combine(emailValidation)
                .combine(nameValidation)
                .combine(membershipsValidation)
                .combine(enterpriseAttrsValidation)
                .ap((userName, email, name, memberships, enterpriseAttrs) -> new CreateUserRequest(userName, email, externalId, name,
                        memberships, active, enterpriseAttrs, userType));


    }

    @Override
    public Validation<Seq<ValidationError>, ReplaceUserRequest> validateReplaceUserRequest(ScimRequest request) {
        // Without a resource id the body is not examined and the result is the single "ResourceID
        // is required" error.
        return request.getResourceId()
                .map(rid -> validateReplaceUserRequest(request.getJsonBody(), rid, request.getScimHeaders().getIfMatch()))
                .getOrElse(Validation.invalid(List.of(new ValidationError(ScimErrorType.INVALID_SYNTAX,
                        "ResourceID is required"))));
    }

    @Override
    public Validation<Seq<ValidationError>, ReplaceUserRequest> validateReplaceUserRequest(
            Option<JSONObject> maybeBody, String uid, Option<String> maybeIfMatch) {

        // Reuses the full create validation; the body id it ignores is checked against the
        // resource id below instead.
        var createUserRequest = validateCreateUserRequest(maybeBody);
        // An absent body becomes an empty object so the resource id is still checked; the
        // missing-body error itself comes from the create validation.
        var json = maybeBody.getOrElse(JSONObject::new);
        // Wraps the single error in a list so both sides of combine carry a sequence of errors.
        Validation<Seq<ValidationError>, String> idValidation = fv.validateResourceId(uid, json).mapError(List::of);
        // ap yields a sequence of error sequences, which mapError flattens in order: create errors
        // [e1, e2] and id error [e3] become [e1, e2, e3].
        return createUserRequest.combine(idValidation)
                .ap((create, id) -> new ReplaceUserRequest(create, id, maybeIfMatch))
                .mapError(seq -> seq.foldLeft(List.empty(), List::appendAll));
    }

    @Override
    public Validation<Seq<ValidationError>, CreateGroupRequest> validateCreateGroupRequest(ScimRequest request) {
        return validateCreateGroupRequest(request.getJsonBody());
    }

    @Override
    public Validation<Seq<ValidationError>, CreateGroupRequest> validateCreateGroupRequest(Option<JSONObject> maybeBody) {

        // Same schema rule as for users, with the 2.0 Group schema in the second branch.
        final List<String> requiredSchema = scimVersion().fold(
                () -> List.of("urn:scim:schemas:core:1.0"),
                () -> List.of("urn:ietf:params:scim:schemas:core:2.0:Group"));

        var bodyValidation = fv.validateBody(maybeBody, requiredSchema);
        if (bodyValidation.isInvalid()) {
            return Validation.invalid(List.of(bodyValidation.getError()));
        }

        // Acquire validated JSON object
        var json = bodyValidation.get();
        Option.of(json.optString("id", null)).peek(id -> log.debug("Ignoring id '{}' in group creation request", id));

        // displayName is held to the description character rules, so an absent or empty
        // displayName fails.
        var groupNameValidation = fv.validateGroupName("displayName", json);
        // Each "members" entry is checked by validateGroupMember; an absent array gives no
        // members.
        var membersValidation = fv.validateMemberships(json.optJSONArray("members"), fv::validateGroupMember);
        var externalId = json.optString("externalId", null);

        return groupNameValidation.combine(membersValidation)
                .ap((groupName, memberships) -> new CreateGroupRequest(externalId, groupName, memberships));

    }

    @Override
    public Validation<Seq<ValidationError>, ReplaceGroupRequest> validateReplaceGroupRequest(ScimRequest request) {
        return request.getResourceId()
                .map(rid -> validateReplaceGroupRequest(request.getJsonBody(), rid, request.getScimHeaders().getIfMatch()))
                .getOrElse(Validation.invalid(List.of(new ValidationError(ScimErrorType.INVALID_SYNTAX,
                        "ResourceID is required"))));
    }

    @Override
    public Validation<Seq<ValidationError>, ReplaceGroupRequest> validateReplaceGroupRequest(
            Option<JSONObject> maybeBody, String gid, Option<String> maybeIfMatch) {

        var createGroupRequests = validateCreateGroupRequest(maybeBody);
        var json = maybeBody.getOrElse(JSONObject::new);
        // Same id check and error flattening as validateReplaceUserRequest, applied to the group
        // id.
        Validation<Seq<ValidationError>, String> idValidation = fv.validateResourceId(gid, json).mapError(List::of);
        return createGroupRequests.combine(idValidation)
                .ap((create, id) -> new ReplaceGroupRequest(create, id, maybeIfMatch))
                .mapError(seq -> seq.foldLeft(List.empty(), List::appendAll));
    }
}
